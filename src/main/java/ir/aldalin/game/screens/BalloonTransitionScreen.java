/*
 * Plays a transition in which 35 balloons rise over the screen, can be popped by touch, and
 * finally fly away before control passes to the next screen. For the first two seconds the
 * previous screen is drawn beneath the balloons; after that the next screen is shown once and
 * drawn instead. Leaving starts at five seconds or once no balloons remain. The switch itself runs
 * as a stage action 1.2 seconds later. isNextScreenLoaded and isTransitioning make sure these
 * one-time steps run only once.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.managers.AppAssets;

public class BalloonTransitionScreen extends BaseScreen {
    /**
     * May be null, in which case nothing is drawn under the balloons for the first two seconds.
     */
    private final Screen previousScreen;
    private final Screen nextScreen;
    private Group balloonGroup;
    /**
     * Seconds since the first render; it drives the two-second background switch and the
     * five-second automatic exit.
     */
    private float stateTime = 0;
    private boolean isNextScreenLoaded = false;

    private boolean isTransitioning = false;

    public BalloonTransitionScreen(AldalinGame game, Screen previousScreen, Screen nextScreen) {
        super(game);
        this.previousScreen = previousScreen;
        this.nextScreen = nextScreen;
    }

    @Override
    public void show() {
        super.show();
        // balloonGroup exists only after buildStage; bringing it to the front keeps the balloons
        // drawn over other stage actors.
        if (balloonGroup != null) {
            balloonGroup.toFront();
        }
    }

    @Override
    protected void buildStage() {
        Gdx.input.setInputProcessor(stage);

        // فقط فرزندان hudGroup لمس را دریافت می‌کنند
        hudGroup.setTouchable(Touchable.childrenOnly);
        balloonGroup = new Group();
        balloonGroup.setSize(stage.getWidth(), stage.getHeight());
        stage.addActor(balloonGroup);

        spawnBalloons();
    }

    private void spawnBalloons() {
        // بارگذاری تصاویر بادکنک‌ها پیش از استفاده
        for (int i = 1; i <= 6; i++) {
            String path = "images/badkonak/badkonak" + i + ".png";
            AppAssets.manager.load(path, Texture.class);
        }
        // The six textures queued above are ready once this returns, so the get calls below can
        // find them.
        AppAssets.manager.finishLoading(); // صبر تا پایان بارگذاری

        int cols = 5, rows = 7;

        // حاشیه‌های بیرون از لبه‌های صفحه
        float paddingX = 150f;
        float paddingTop = 200f;
        float paddingBottom = 350f;

        float totalWidth = stage.getWidth() + paddingX * 2;
        // Example: a 1000-wide stage gives totalWidth 1300 and cellWidth 260, so column 0 is
        // centred at x = -150 + 130 = -20, partly past the left edge.
        float totalHeight = stage.getHeight() + paddingTop + paddingBottom;

        float cellWidth = totalWidth / cols;
        float cellHeight = totalHeight / rows;

        int totalBalloons = 35;

        // ترتیب تصادفی تصاویر برای جلوگیری از تکرار پشت‌سرهم
        Array<Integer> uniqueIndices = new Array<>();
        for (int i = 1; i <= 6; i++) uniqueIndices.add(i);
        // Each block of six balloons uses every image once in a shuffled order; 35 balloons make
        // five full blocks plus five more.
        uniqueIndices.shuffle();

        for (int i = 0; i < totalBalloons; i++) {
            if (i > 0 && i % 6 == 0) {
                uniqueIndices.shuffle();
            }
            int id = uniqueIndices.get(i % 6);
            String path = "images/badkonak/badkonak" + id + ".png";

            Texture tex = AppAssets.manager.get(path, Texture.class);
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

            Image balloon = new Image(tex);

            float w = MathUtils.random(400f, 600f);
            // Height follows the texture's aspect ratio, so a balloon 500 wide drawn from a 200 by
            // 300 texture is 750 tall.
            float h = ((float) tex.getHeight() / tex.getWidth()) * w;
            balloon.setSize(w, h);
            balloon.setOrigin(Align.center);

            int col = i % cols;
            // Row 0 is at the bottom because y grows upward; i / 5 runs from 0 to 6 for 35
            // balloons, filling all seven rows.
            int row = i / cols;

            float finalX = -paddingX + (col * cellWidth) + (cellWidth / 2) - (w / 2) + MathUtils.random(-50f, 50f);
            float finalY = -paddingBottom + (row * cellHeight) + (cellHeight / 2) - (h / 2) + MathUtils.random(-50f, 50f);

            // مکان اولیه زیر لبه پایین صفحه
            balloon.setPosition(finalX, -h - 500f);

            float delay = MathUtils.random(0f, 1.2f);
            float riseDuration = MathUtils.random(1.2f, 1.8f);

            balloon.addAction(Actions.sequence(
                    Actions.delay(delay),
                    Actions.moveTo(finalX, finalY, riseDuration, Interpolation.swingOut),
                    Actions.forever(Actions.sequence(
                            Actions.moveBy(0, 30f, 1f, Interpolation.sine),
                            Actions.moveBy(0, -30f, 1f, Interpolation.sine)
                    ))
            ));

            // ترکاندن بادکنک با لمس
            balloon.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Clearing the listeners first means a second touch cannot pop the same
                    // balloon again.
                    balloon.clearListeners();
                    balloon.clearActions();

                    // Only get is called here, so the pop sound must already be loaded.
                    AppAssets.manager.get("audio/assets/pop.mp3", Sound.class).play(1.0f);

                    balloon.addAction(Actions.sequence(
                            Actions.parallel(
                                    Actions.scaleTo(1.5f, 1.5f, 0.1f),
                                    Actions.fadeOut(0.1f)
                            ),
                            Actions.removeActor()
                    ));
                    return true;
                }
            });

            balloonGroup.addActor(balloon);
        }

        // ترتیب رسم تصادفی بادکنک‌ها
        balloonGroup.getChildren().shuffle();
    }

    private void flyAwayAndFinish() {
        if (isTransitioning) return; // جلوگیری از اجرای دوباره
        isTransitioning = true;

        for (int i = 0; i < balloonGroup.getChildren().size; i++) {
            // Clearing stops the rise and the endless bobbing, so the upward move is the only
            // motion left.
            balloonGroup.getChildren().get(i).clearActions();
            balloonGroup.getChildren().get(i).addAction(
                    Actions.moveBy(0, stage.getHeight() + 400f, 1.2f, Interpolation.pow2In)
            );
        }
        stage.addAction(Actions.sequence(
                Actions.delay(1.2f),
                Actions.run(() -> {
                    // Input is dropped before the switch, so this stage gets no more touches.
                    Gdx.input.setInputProcessor(null);
                    game.setScreen(nextScreen);
                    if (nextScreen instanceof BaseScreen) {
                        ((BaseScreen) nextScreen).onTransitionCompleted();
                    }
                })
        ));
    }

    @Override
    public void render(float delta) {
        stateTime += delta;

        if (stateTime < 2.0f) {
            if (previousScreen != null) previousScreen.render(delta);
        } else {
            // Runs once at the two-second mark: the next screen is shown and sized, then input
            // goes back to this stage so the balloons stay touchable.
            if (!isNextScreenLoaded) {
                isNextScreenLoaded = true;
                nextScreen.show();
                nextScreen.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                Gdx.input.setInputProcessor(stage);
            }
            nextScreen.render(delta);
        }

        // The stage is drawn after the background screen, so the balloons appear on top.
        viewport.apply();
        stage.act(delta);
        stage.draw();

        // خروج خودکار پس از ۵ ثانیه یا وقتی همه بادکنک‌ها ترکیده‌اند
        if (isTransitioning == false && (stateTime >= 5.0f || balloonGroup.getChildren().isEmpty())) {
            flyAwayAndFinish();
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        if (previousScreen != null) previousScreen.resize(width, height);
        // Before the two-second mark the next screen has not been shown, so it is not resized.
        if (nextScreen != null && isNextScreenLoaded) {
            nextScreen.resize(width, height);
        }
    }
}
