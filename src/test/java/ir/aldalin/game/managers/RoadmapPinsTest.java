package ir.aldalin.game.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Screen;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.HeadlessGameRunner;
import ir.aldalin.game.logic.PinData;
import ir.aldalin.game.screens.BalloonTransitionScreen;
import ir.aldalin.game.screens.BaseMiniGameScreen;
import ir.aldalin.game.screens.SplashScreen;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class RoadmapPinsTest {
    @Test
    public void splashLoadsEverythingAndEveryPinOpensItsGame() throws Exception {
        AldalinGame game = new AldalinGame();
        HeadlessGameRunner.start(game);
        HeadlessGameRunner.waitFor(() -> game.getScreen() != null && !(game.getScreen() instanceof SplashScreen), 60000);
        HeadlessGameRunner.onRenderThread(() -> {
            assertEquals(0, AppAssets.manager.getQueuedAssets());
            assertFalse(AppAssets.lettersData.isEmpty());
            assertFalse(AppAssets.assetsData.isEmpty());
            assertTrue("basic-block letter in the font", AppAssets.persianFont.getData().getGlyph('ب') != null);
            return null;
        });

        Set<String> types = new HashSet<>();
        for (PinData pin : AppAssets.roadmapData) {
            types.add(pin.gameType);
            HeadlessGameRunner.onRenderThread(() -> {
                game.gameManager.launchMiniGame(game, pin.letterId, pin.pinId);
                assertTrue(pin.pinId, game.getScreen() instanceof BalloonTransitionScreen);
                Field next = BalloonTransitionScreen.class.getDeclaredField("nextScreen");
                next.setAccessible(true);
                Screen screen = (Screen) next.get(game.getScreen());
                assertTrue(pin.pinId, screen instanceof BaseMiniGameScreen);
                game.setScreen(screen);
                // Each round is built and shown, then ended through the screen's own win path.
                Method won = BaseMiniGameScreen.class.getDeclaredMethod("onRoundWon");
                won.setAccessible(true);
                for (int round = 0; round < 8 && game.getScreen() == screen; round++) {
                    for (int i = 0; i < 40; i++) game.getScreen().render(0.1f);
                    if (game.getScreen() == screen) won.invoke(screen);
                }
                for (int i = 0; i < 40; i++) game.getScreen().render(0.1f);
                assertTrue(pin.pinId + " finished", game.getScreen() != screen);
                return null;
            });
        }
        assertEquals(13, types.size());
    }
}
