/*
 * Sets up each screen's camera, a 1080×2400 ExtendViewport and a Stage that draws with the game's
 * shared batch. show makes the stage the input target every time, but only on the first call
 * builds content, moves the shared globalHud into hudGroup, builds the footer and adds hudGroup
 * last. render clears the frame, then acts and draws the stage. hide releases input, and dispose
 * frees the stage.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import ir.aldalin.game.AldalinGame;

public abstract class BaseScreen implements Screen {

    // ثابت‌های جهانی بازی (همه اسکرین‌ها از اینجا ارث‌بری می‌کنند)
    public static final float WORLD_WIDTH = 1080;
    public static final float WORLD_HEIGHT = 2400;

    /**
     * Keeps a screen that is shown again after hide from rebuilding its content or adding hudGroup
     * a second time.
     */
    private boolean isInitialized = false;

    protected final AldalinGame game;
    protected OrthographicCamera camera; // دوربین دو بعدی
    protected Viewport viewport;         // نمایشگر مجازی با مقیاس‌پذیری هوشمند
    protected Stage stage;               // صحنه اصلی بازی

    protected Group hudGroup;

    /**
     * Starts false; it becomes true only through onTransitionCompleted.
     */
    protected boolean hasPlayedIntroAudio = false;

    // سازنده پایه اسکرین‌ها
    public BaseScreen(AldalinGame game) {
        this.game = game;
        camera = new OrthographicCamera();
        // اکستند ویوپورت برای پر کردن خودکار فضای خالی لپ‌تاپ‌ها و تبلت‌ها بدون تخریب
        viewport = new ExtendViewport(WORLD_WIDTH, WORLD_HEIGHT, camera);
        stage = new Stage(viewport, game.batch);

        hudGroup = new Group();
        hudGroup.setSize(WORLD_WIDTH, WORLD_HEIGHT);
        hudGroup.setTouchable(Touchable.childrenOnly); // فقط فرزندان لمس را دریافت می‌کنند و بقیه لمس‌ها از گروه عبور می‌کنند
    }
    @Override
    public void show() {
        // Set on every show because hide clears the input processor.
        Gdx.input.setInputProcessor(stage);

        if (!isInitialized) {
            buildStage(); // ساخت محتوای اختصاصی هر صفحه

            // مدیریت هوشمند والد هدر:
            // اگر هدر قبلاً والدی دارد، اول ازش drop می کنیم (جداسازی)
            if (game.globalHud.getParent() != null) {
                game.globalHud.remove();
            }
            // حالا هدر تمیز است و والدجدید را قبول می کند
            hudGroup.addActor(game.globalHud);

            buildFooter(); // ساخت فوتر

            // Added after buildStage and buildFooter, so hudGroup draws above all screen content.
            stage.addActor(hudGroup);
            isInitialized = true;
        }
    }

    public void onTransitionCompleted() {
        hasPlayedIntroAudio = true;
    }

    // متد حلقه بازی
    @Override
    public void render(float delta) {
        // تنظیم رنگ پس زمینه صفحه (آبی آسمانی)
        Gdx.gl.glClearColor(0.9f, 0.95f, 1.0f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        stage.act(delta); // به‌روزرسانی انیمیشن‌ها
        stage.draw();     // نقاشی تصاویر روی صفحه نمایش
    }

    @Override
    public void resize(int width, int height) {
        // Passing true recentres the camera on the world after each resize.
        viewport.update(width, height, true); // تنظیم سایز ویوپورت در لحظه تغییر پنجره
    }

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public void hide() {
        Gdx.input.setInputProcessor(null);
    }

    @Override
    public void dispose() {
        // A Stage given an external batch does not dispose it, so the shared game.batch survives
        // this call.
        if (stage != null) stage.dispose();
    }

    // ساخت صفحه
    protected abstract void buildStage();

    /**
     * Runs before hudGroup is added to the stage; subclasses override it to add footer content.
     */
    protected void buildFooter() {
        // پیش‌فرض خالی است و کلاس‌های فرزند می‌توانند آن را بازنویسی کنند
    }
}
