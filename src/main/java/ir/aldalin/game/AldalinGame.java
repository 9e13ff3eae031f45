/*
 * Central libGDX game object that owns the sprite batch, asset pool, save manager, game manager
 * and any platform services a launcher passes in. create builds the save manager first, hands it
 * to the game manager and opens the splash screen. render drives the active screen and adds
 * elapsed play time to the saved profile, while pause and dispose write the profile out. Launchers
 * report store updates through showUpdateBanner, which moves onto the render thread before it
 * touches any state.
 */
package ir.aldalin.game;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import ir.aldalin.game.managers.AppAssets;
import ir.aldalin.game.managers.BillingManager;
import ir.aldalin.game.managers.CloudAuthManager;
import ir.aldalin.game.managers.GameManager;
import ir.aldalin.game.managers.GlobalHud;
import ir.aldalin.game.managers.SaveManager;
import ir.aldalin.game.managers.SharedAssetPool;
import ir.aldalin.game.screens.MainMenuScreen;
import ir.aldalin.game.screens.SplashScreen;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AldalinGame extends Game {
    static {
        // Rewraps the standard streams as auto-flushing UTF-8 so non-ASCII log text prints intact;
        // if the encoding is refused, the old streams stay and only the stack trace is printed.
        try {
            System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8.name()));
            System.setErr(new PrintStream(System.err, true, StandardCharsets.UTF_8.name()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SharedAssetPool assetPool;
    public SpriteBatch batch;
    public GameManager gameManager;
    public SaveManager saveManager;

    /**
     * Set on the render thread by showUpdateBanner, which also stores the store name in
     * targetUpdateStore.
     */
    public boolean hasPendingUpdate = false;
    public String targetUpdateStore = "";
    public GlobalHud globalHud;

    private float totalPlayTimeAccumulator = 0;

    public String uniqueDeviceId = "Unknown";
    public BillingManager billingManager = null;
    public CloudAuthManager cloudManager = null;
    public AppStoreClient storeClient = null;
    public String osVersion = "Desktop/PC";

    /**
     * Desktop constructor: the platform services stay null and the ID is a fresh random UUID, so
     * it changes on every launch.
     */
    public AldalinGame() {
        this.uniqueDeviceId = "Desktop-ID-" + UUID.randomUUID().toString();
    }

    public AldalinGame(BillingManager billingManager, CloudAuthManager cloudManager, AppStoreClient storeClient, String osVersion, String uniqueDeviceId) {
        this.billingManager = billingManager;
        this.cloudManager = cloudManager;
        this.storeClient = storeClient;
        this.osVersion = osVersion;
        this.uniqueDeviceId = uniqueDeviceId;
    }

    @Override
    public void create() {
        batch = new SpriteBatch();
        assetPool = new SharedAssetPool();
        saveManager = new SaveManager(this.cloudManager);
        saveManager.recordSessionStart();
        gameManager = new GameManager(saveManager);

        // Catches the Android back key so it reaches the screens instead of closing the app.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        saveManager.setGameReference(this);

        if (billingManager != null) {
            billingManager.checkSubscriptionStatusAsync();
        }

        setScreen(new SplashScreen(this));
    }

    public void showUpdateBanner(long newVersion, String storeName) {
        // Launchers call this from their own threads, so the state change and the screen check are
        // posted to the render thread; if the main menu is not showing, only the flag is set.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                hasPendingUpdate = true;
                targetUpdateStore = storeName;
                Gdx.app.log("AldalinGame", "دستور نمایش بنر آپدیت دریافت شد. نسخه جدید: " + newVersion + " استور: " + storeName);

                if (getScreen() instanceof MainMenuScreen) {
                    ((MainMenuScreen) getScreen()).showUpdateDialog();
                }
            }
        });
    }

    @Override
    public void render() {
        super.render();
        if (saveManager != null && saveManager.profile != null) {
            // Credits whole seconds and keeps the remainder: frame deltas of 0.6 and 0.6 sum to
            // 1.2, so one second is added and 0.2 carries over, and a long frame adds at most one
            // second per frame.
            totalPlayTimeAccumulator += Gdx.graphics.getDeltaTime();
            if (totalPlayTimeAccumulator >= 1.0f) {
                saveManager.profile.engagement.totalPlayTimeSeconds += 1;
                totalPlayTimeAccumulator -= 1.0f;
            }
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (saveManager != null) {
            // Saves on pause because Android may kill the process afterwards without calling
            // dispose.
            saveManager.saveProfile();
            Gdx.app.log("AldalinGame", "بازی Pause شد، زمان ذخیره شد.");
        }
    }

    @Override
    public void dispose() {
        if (saveManager != null) saveManager.saveProfile();
        if (batch != null) batch.dispose();
        AppAssets.dispose();
        if (billingManager != null) billingManager.dispose();
        super.dispose();
    }

    public SharedAssetPool getAssetPool() { return assetPool; }
}
