/*
 * Fades in a splash image while the shared AppAssets manager loads in the background, and moves on
 * only when both the fade and the loading are finished. show queues the assets and starts the
 * animation, and render advances the manager each frame. Either event calls checkAndTransition,
 * which acts only once both flags are set: it creates the global HUD if needed, starts looping
 * background music if the music setting is on, and opens the avatar screen on first run or the
 * main menu otherwise, through a balloon transition.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ExtendViewport;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.managers.AppAssets;
import ir.aldalin.game.managers.GlobalHud;

public class SplashScreen implements Screen {
    private final AldalinGame game;
    private Stage stage;
    private Texture splashTex;
    /** Set when the fallback made splashTex itself, outside AppAssets.manager. */
    private boolean ownsSplashTex = false;

    /**
     * Set from two places, render and the fade action, so the transition waits for whichever
     * finishes last.
     */
    private boolean isAssetsLoaded = false;
    private boolean isAnimationFinished = false;

    public SplashScreen(AldalinGame game) {
        this.game = game;
    }

    @Override
    public void show() {
        AppAssets.load();
        // Virtual size of 1080x2400; ExtendViewport widens one side to fit other aspect ratios.
        stage = new Stage(new ExtendViewport(BaseScreen.WORLD_WIDTH, BaseScreen.WORLD_HEIGHT));



        // بارگذاری تصویر از مخزن
        try {
            // The splash image alone is loaded at once with finishLoadingAsset so it can show
            // while the rest keeps loading in render.
            if (!AppAssets.manager.isLoaded("ui/splash.jpg")) {
                AppAssets.manager.load("ui/splash.jpg", Texture.class);
                AppAssets.manager.finishLoadingAsset("ui/splash.jpg");
            }
            splashTex = AppAssets.manager.get("ui/splash.jpg", Texture.class);
        } catch (Exception e) {
            // بارگذاری مستقیم از فایل داخلی در صورت بروز خطا در مخزن
            splashTex = new Texture(Gdx.files.internal("ui/splash.jpg"));
            ownsSplashTex = true;
        }


        splashTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // ایجاد عکس و تنظیم اولیه وضعیت قبل از انیمیشن
        Image splashImage = new Image(splashTex);
        splashImage.setSize(768f, 768f);

        // قرار دادن تصویر دقیقاً روی مرکز صفحه مجازی
        splashImage.setOrigin(Align.center);
        // Align.center places the image's center on the stage center.
        splashImage.setPosition(stage.getWidth() / 2f, stage.getHeight() / 2f, Align.center);

        // Starting fully transparent lets fadeIn take alpha from 0 to 1.
        splashImage.getColor().a = 0f; // شروع کاملا شفاف
        stage.addActor(splashImage);

        // زمان‌بندی انیمیشن: فقط Fade In به مدت 0.8 ثانیه
        splashImage.addAction(Actions.sequence(
                Actions.fadeIn(0.8f),

                // پایان انیمیشن و بررسی امکان رفتن به صفحه بعد
                Actions.run(() -> {
                    isAnimationFinished = true;
                    checkAndTransition();
                })
        ));
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0.28f, 0.13f, 0.68f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // رویکرد غیر مسدود کننده (Non-blocking): هر فریم چک می‌کند تا منابع آماده شوند
        if (!isAssetsLoaded && AppAssets.manager.update()) {
            isAssetsLoaded = true;
            checkAndTransition();
        }

        stage.act(delta);
        stage.draw();
    }

    private void checkAndTransition() {
        // Each flag is set only once, so the body runs only on the second of the two calls.
        if (isAssetsLoaded && isAnimationFinished) {

            // ساخت نمونه از سربرگ سراسری
            if (game.globalHud == null) {
                // Created only if absent, so the HUD kept on the game is reused.
                game.globalHud = new GlobalHud(game);
            }

            // فعال‌سازی موزیک اصلی بازی
            try {
                // گرفتن موزیک پس‌زمینه از AppAssets
                Music bgMusic = AppAssets.manager.get("audio/assets/bg_music.mp3", Music.class);

                bgMusic.setLooping(true);   // پخش حلقه‌ای و بی‌وقفه
                bgMusic.setVolume(0.4f);    // تنظیم حجم ملایم

                // اگر در تنظیمات موزیک خاموش گذاشته شده باشد، پخش نشود
                Preferences prefs = Gdx.app.getPreferences("aldalin_settings");
                // Music defaults to on when the setting has never been saved.
                boolean isMusicOn = prefs.getBoolean("music_on", true);

                if (isMusicOn) {
                    bgMusic.play();
                }

            } catch (Exception e) {
                // مدیریت خطای امن: در صورت نبود فایل موسیقی، برنامه کرش نکند و ادامه دهد
                Gdx.app.log("SplashScreen", "موزیک پس\u200cزمینه یافت نشد.");
            }

            // هدایت کاربر بر اساس ساخته شدن آواتار
            boolean isCreated = Gdx.app.getPreferences("aldalin_profile").getBoolean("isAvatarCreated", false);

            if(isCreated) {
                // This screen is handed over as the outgoing screen for the balloon transition.
                game.setScreen(new BalloonTransitionScreen(game, this, new MainMenuScreen(game)));

            }else{

            // هدایت کاربر به صفحه انتخاب آواتار برای اولین بار
            game.setScreen(new BalloonTransitionScreen(game, this, new AvatarScreen(game)));
            }

        }
    }

    @Override
    public void resize(int width, int height) {
        // resize can arrive before show, when no stage exists yet.
        if (stage != null) {
            stage.getViewport().update(width, height, true);
        }
    }

    @Override
    public void dispose() {
        // The stage is released here, and the splash texture only if the fallback made it.
        if (stage != null) {
            stage.dispose();
        }
        if (ownsSplashTex) splashTex.dispose();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }
}
