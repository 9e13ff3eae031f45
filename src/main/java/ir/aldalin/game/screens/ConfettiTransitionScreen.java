/*
 * Plays a confetti-and-flash transition between two screens. The previous screen keeps rendering
 * underneath while 400 colored strips fall. At the peak of a white flash the next screen is shown
 * and resized, and from then on it renders underneath instead. After 3.5 seconds finishTransition
 * passes control to the game through setScreen.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.managers.AppAssets;

public class ConfettiTransitionScreen extends BaseScreen {
    private final Screen previousScreen;
    private final Screen nextScreen;
    /**
     * Decides which screen render draws underneath, and keeps the next screen's show from running
     * twice.
     */
    private boolean isNextScreenLoaded = false;

    private Image flashLayer;
    private Texture whitePixel;
    private Group confettiGroup;

    public ConfettiTransitionScreen(AldalinGame game, Screen previousScreen, Screen nextScreen) {
        super(game);
        this.previousScreen = previousScreen;
        this.nextScreen = nextScreen;
    }

    @Override
    protected void buildStage() {
        // With no input processor, touches reach neither screen during the transition.
        Gdx.input.setInputProcessor(null);

        createBaseTexture();

        flashLayer = new Image(whitePixel);
        flashLayer.setFillParent(true);
        flashLayer.setColor(1f, 1f, 1f, 0f);
        stage.addActor(flashLayer);

        confettiGroup = new Group();
        confettiGroup.setSize(stage.getWidth(), stage.getHeight());
        stage.addActor(confettiGroup);

        if (AppAssets.manager.isLoaded("audio/assets/crowd.mp3")) {
            AppAssets.manager.get("audio/assets/crowd.mp3", Sound.class).play(1.0f);
        }

        spawnConfetti();

        // Timeline: wait 1 second, fade to opaque white by 1.3 seconds, swap screens behind the
        // flash, then fade the white out by 1.8 seconds.
        flashLayer.addAction(Actions.sequence(
                Actions.delay(1.0f),
                Actions.alpha(1.0f, 0.3f),
                Actions.run(() -> {
                    if (!isNextScreenLoaded) {
                        isNextScreenLoaded = true;
                        nextScreen.show();
                        nextScreen.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                    }
                }),
                Actions.alpha(0f, 0.5f)
        ));

        // 3.5 seconds outlasts the longest particle fall of 3.2 seconds.
        stage.addAction(Actions.sequence(
                Actions.delay(3.5f),
                Actions.run(this::finishTransition)
        ));
    }

    private void createBaseTexture() {
        // A 1x1 white texture that each image tints with its own color; the pixmap is freed after
        // upload.
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();
        whitePixel = new Texture(pm);
        pm.dispose();
    }

    private void spawnConfetti() {
        Color[] colors = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.ORANGE, Color.PINK};
        int particleCount = 400;

        for (int i = 0; i < particleCount; i++) {
            Image particle = new Image(whitePixel);
            particle.setColor(colors[MathUtils.random(0, colors.length - 1)]);

            float w = MathUtils.random(50f, 120f);
            float h = MathUtils.random(70f, 250f);
            particle.setSize(w, h);
            particle.setOrigin(Align.center);

            // Strips start across the width with a 100-pixel margin and 50 to 400 pixels above the
            // top. They fall to y = -400, drifting up to 400 pixels sideways and spinning 360 to
            // 1440 degrees.
            float startX = MathUtils.random(-100f, stage.getWidth() + 100f);
            float startY = stage.getHeight() + MathUtils.random(50, 400);
            particle.setPosition(startX, startY);

            float duration = MathUtils.random(1.5f, 3.2f);
            float endX = startX + MathUtils.random(-400f, 400f);
            float endY = -400f;

            particle.addAction(Actions.parallel(
                    Actions.moveTo(endX, endY, duration, Interpolation.sineIn),
                    Actions.rotateBy(MathUtils.random(360, 1440), duration)
            ));

            confettiGroup.addActor(particle);
        }
    }

    private void finishTransition() {
        // The roadmap's entrance animations start just before it becomes the active screen.
        if (nextScreen instanceof IslandRoadmapScreen) {
            ((IslandRoadmapScreen) nextScreen).startEntranceAnimations();
        }
        game.setScreen(nextScreen);
    }

    @Override
    public void render(float delta) {
        if (!isNextScreenLoaded) {
            if (previousScreen != null) {
                previousScreen.render(delta);
            }
        } else {
            nextScreen.render(delta);
        }

        // The viewport is reapplied because the underlying screen's render may have applied its
        // own.
        viewport.apply();
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void dispose() {
        super.dispose();
        // The white pixel belongs to this screen and is released here.
        if (whitePixel != null) whitePixel.dispose();
    }
}
