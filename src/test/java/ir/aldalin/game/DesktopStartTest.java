/*
 * Starts the full game headless and checks that its first screen is the splash screen.
 */
package ir.aldalin.game;

import static org.junit.Assert.assertTrue;

import ir.aldalin.game.screens.SplashScreen;

import org.junit.Test;

public class DesktopStartTest {
    @Test
    public void desktopGameOpensOnTheSplashScreen() throws Exception {
        AldalinGame game = new AldalinGame();
        HeadlessGameRunner.start(game);
        // Polls every 50 ms, for up to 20 s, until a screen is set.
        HeadlessGameRunner.waitFor(() -> game.getScreen() != null, 20000);
        assertTrue(HeadlessGameRunner.onRenderThread(() -> game.getScreen() instanceof SplashScreen));
    }
}
