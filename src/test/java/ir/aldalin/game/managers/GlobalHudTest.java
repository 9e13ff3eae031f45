/*
 * Checks in a headless run of the full game that the global HUD's main-menu mode leaves the
 * trophy, the avatar group and the star group fully opaque. The class-wide setup waits until the
 * game has left the splash. Each test then drives game.globalHud on the render thread, reads its
 * private actors by reflection through part, and steps the HUD long enough for any fade started by
 * a mode switch to finish.
 */
package ir.aldalin.game.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.HeadlessGameRunner;
import ir.aldalin.game.screens.SplashScreen;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;

public class GlobalHudTest {
    private static AldalinGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = new AldalinGame();
        HeadlessGameRunner.start(game);
        // A non-splash screen means splash loading is done before any test touches game.globalHud;
        // the 60000 ms bound fails the run if that never happens.
        HeadlessGameRunner.waitFor(() -> game.getScreen() != null && !(game.getScreen() instanceof SplashScreen), 60000);
    }

    private static Actor part(String name) throws Exception {
        Field f = GlobalHud.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Actor) f.get(game.globalHud);
    }

    private static void act(GlobalHud hud) {
        // Twenty steps of 0.1 s advance the HUD's actions by 2 s, so alpha is checked after the
        // transitions have settled rather than midway.
        for (int i = 0; i < 20; i++) hud.act(0.1f);
    }

    @Test
    public void mainMenuModeShowsTheTrophy() throws Exception {
        HeadlessGameRunner.onRenderThread(() -> {
            game.globalHud.setMainMenuMode();
            act(game.globalHud);
            assertTrue(part("trophyImage").isVisible());
            assertEquals(1f, part("trophyImage").getColor().a, 0f);
            return null;
        });
    }

    @Test
    public void mainMenuModeRightAfterNavigationModeShowsAvatarAndStars() throws Exception {
        HeadlessGameRunner.onRenderThread(() -> {
            game.globalHud.setNavigationMode("ui/btn_home.png", null);
            // A single 0.1 s step leaves navigation mode's transitions unfinished when main-menu
            // mode takes over, which is the overlap this test covers.
            game.globalHud.act(0.1f);
            game.globalHud.setMainMenuMode();
            act(game.globalHud);
            assertEquals(1f, part("avatarGroup").getColor().a, 0f);
            assertEquals(1f, part("starGroup").getColor().a, 0f);
            return null;
        });
    }
}
