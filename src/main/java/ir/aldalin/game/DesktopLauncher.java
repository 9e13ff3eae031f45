/*
 * Desktop start: opens the LWJGL3 window on the game's desktop constructor. The assets folder is
 * on the class path, so the game's internal paths resolve from any working folder.
 */
package ir.aldalin.game;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

public class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Aldalin");
        // Portrait window at half of the game's 1080x2400 virtual size.
        config.setWindowedMode(540, 1200);
        config.setForegroundFPS(60);
        config.useVsync(true);
        new Lwjgl3Application(new AldalinGame(), config);
    }
}
