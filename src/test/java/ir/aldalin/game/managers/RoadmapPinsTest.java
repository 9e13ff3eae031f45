/*
 * Runs the whole game headless and checks, once the splash is done, that assets are loaded and
 * that every roadmap pin launches a mini-game which, when played out, lands on its own letter's
 * roadmap. A second test checks that the main menu's background comes from the selected letter's
 * story. Screen work runs inside HeadlessGameRunner.onRenderThread, and private fields and
 * onRoundWon are reached by reflection. Both tests share one game, so progress saved by earlier
 * pins carries over to later ones.
 */
package ir.aldalin.game.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FileTextureData;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.HeadlessGameRunner;
import ir.aldalin.game.logic.LetterData;
import ir.aldalin.game.logic.PinData;
import ir.aldalin.game.screens.BalloonTransitionScreen;
import ir.aldalin.game.screens.BaseMiniGameScreen;
import ir.aldalin.game.screens.ConfettiTransitionScreen;
import ir.aldalin.game.screens.IslandRoadmapScreen;
import ir.aldalin.game.screens.MainMenuScreen;
import ir.aldalin.game.screens.SplashScreen;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class RoadmapPinsTest {
    private static AldalinGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = new AldalinGame();
        HeadlessGameRunner.start(game);
        HeadlessGameRunner.waitFor(() -> game.getScreen() != null && !(game.getScreen() instanceof SplashScreen), 60000);
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void splashLoadsEverythingAndEveryPinOpensItsGame() throws Exception {
        HeadlessGameRunner.onRenderThread(() -> {
            // Zero queued assets confirms the splash drained the asset manager before anything
            // reads AppAssets.
            assertEquals(0, AppAssets.manager.getQueuedAssets());
            assertFalse(AppAssets.lettersData.isEmpty());
            assertFalse(AppAssets.assetsData.isEmpty());
            assertTrue("basic-block letter in the font", AppAssets.persianFont.getData().getGlyph('ب') != null);
            return null;
        });

        Set<String> types = new HashSet<>();
        // Each pin gets its own render-thread call; its game type is collected outside that call
        // so the distinct types can be counted after the loop.
        for (PinData pin : AppAssets.roadmapData) {
            types.add(pin.gameType);
            HeadlessGameRunner.onRenderThread(() -> {
                game.gameManager.launchMiniGame(game, pin.letterId, pin.pinId);
                assertTrue(pin.pinId, game.getScreen() instanceof BalloonTransitionScreen);
                // launchMiniGame shows a balloon transition first; the mini-game it leads to is
                // read from the private nextScreen and set directly, skipping the transition's
                // animation.
                Screen screen = (Screen) field(BalloonTransitionScreen.class, game.getScreen(), "nextScreen");
                assertTrue(pin.pinId, screen instanceof BaseMiniGameScreen);
                game.setScreen(screen);
                // Each round is built and shown, then ended through the screen's own win path.
                Method won = BaseMiniGameScreen.class.getDeclaredMethod("onRoundWon");
                won.setAccessible(true);
                // Up to eight rounds are forced: each gets 40 frames of 0.1 s (4 s) to build, then
                // onRoundWon is invoked if the mini-game is still current, and the loop stops as
                // soon as the finish replaces it.
                for (int round = 0; round < 8 && game.getScreen() == screen; round++) {
                    for (int i = 0; i < 40; i++) game.getScreen().render(0.1f);
                    if (game.getScreen() == screen) won.invoke(screen);
                }
                // Forty more frames give the finish path time to switch away from the mini-game.
                for (int i = 0; i < 40; i++) game.getScreen().render(0.1f);
                // A finished pin, the story pin included, returns to its own letter's roadmap.
                Screen after = game.getScreen();
                // A confetti transition is unwrapped to its nextScreen so the check sees the
                // roadmap it leads to.
                if (after instanceof ConfettiTransitionScreen) after = (Screen) field(ConfettiTransitionScreen.class, after, "nextScreen");
                assertTrue(pin.pinId + " finished", after instanceof IslandRoadmapScreen);
                assertEquals(pin.pinId, pin.letterId, field(IslandRoadmapScreen.class, after, "letterStringId"));
                return null;
            });
        }
        // Thirteen distinct gameType values across all pins shows the roadmap uses that many
        // different mini-games.
        assertEquals(13, types.size());
        // Every letter's seven pins were played in order, so each letter's progress reached its end.
        for (LetterData letter : AppAssets.lettersData) {
            // The index is read from the "aldalin_progress" preferences under the letter id plus
            // "_unlocked_index", defaulting to 0, so a letter never advanced fails with 0 instead
            // of 7.
            assertEquals(letter.id, 7, Gdx.app.getPreferences("aldalin_progress").getInteger(letter.id + "_unlocked_index", 0));
        }
    }

    @Test
    public void menuBackgroundFollowsTheChosenLettersStory() throws Exception {
        // Each pair holds a letter id and the background path expected for it; the id doubles as
        // the assertion message.
        for (String[] choice : new String[][]{{"beh", "images/story/story_1/round1_bg.png"}, {"theh", "images/story/alef/round1_bg.png"}}) {
            String shown = HeadlessGameRunner.onRenderThread(() -> {
                game.saveManager.setLastSelectedLetterId(choice[0]);
                MainMenuScreen menu = new MainMenuScreen(game);
                game.setScreen(menu);
                Texture bg = (Texture) field(MainMenuScreen.class, menu, "dynamicBgTexture");
                // The path comes from the texture's FileTextureData file handle, so this cast
                // holds only for a texture loaded from a file.
                return ((FileTextureData) bg.getTextureData()).getFileHandle().path();
            });
            // beh's story has a DISCOVERY round; theh has no story, so the menu falls back to alef's.
            assertEquals(choice[0], choice[1], shown);
        }
    }
}
