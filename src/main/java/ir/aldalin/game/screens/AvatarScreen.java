/*
 * Runs a step-by-step avatar builder: the player picks a gender from two base images, then a skin
 * tone, hair style, hair color and glasses, and the result is saved to preferences before the game
 * moves to the main menu. The field currentStep is the shared state. selectGender moves it from 0
 * to 1, and nextStep and prevStep move it between 1 and 5. Each step rebuilds the option row
 * through a load*Options method, which clears the old buttons, lays out new ones and highlights
 * the current value. Skin and hair clicks re-texture the chosen avatar, while glasses clicks only
 * toggle a separate overlay image that render keeps aligned to it. Progress shows twice: as footer
 * nodes and a line set by updateProgressUI, and as a purple arc around the avatar that eases each
 * frame from currentProgress toward targetProgress.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.managers.AppAssets;

import java.util.ArrayList;

public class AvatarScreen extends BaseScreen {

    private Image btnNext, btnBack;
    private Image girlImage, boyImage;
    /**
     * selectedAvatarImage is whichever of girlImage or boyImage was picked. It stays null until
     * selectGender runs, and render checks for null before drawing the arc or syncing the glasses.
     */
    private Image localYouzin, selectedAvatarImage;
    private Image glassesOverlayImage, selectionRing, progressLine;
    private Group footerGroup;

    /**
     * Holds only the current step's buttons, in the order they are laid out. loadHairStyleOptions
     * relies on style i sitting at index i - 1.
     */
    private ArrayList<Image> currentOptionButtons = new ArrayList<>();
    /**
     * One node and one checkmark per step, five in all: gender, skin, hair style, hair color and
     * glasses.
     */
    private Image[] progressNodes = new Image[5];
    private Image[] checkmarks = new Image[5];

    private Music currentGuideMusic;
    /**
     * Stays false until the first frame in which this screen is the game's current screen. Until
     * then, taps on the gender images are ignored.
     */
    private boolean introStarted = false;

    /**
     * Step meanings: 0 gender, 1 skin, 2 hair style, 3 hair color, 4 glasses, 5 finished.
     */
    private int currentStep = 0;
    /**
     * Stays empty until a gender is picked. updateGlassesOverlay treats empty as "no avatar yet".
     */
    private String currentGender = "";
    /**
     * These four defaults are restored by returnToGenderSelection.
     */
    private String currentSkin = "l";
    private String currentHairColor = "b";
    private int currentHairStyle = 1;
    private boolean currentHasGlasses = false;

    // Smooth Progress Bar Variables
    private final float ANIMATION_DURATION = 0.6f;
    /**
     * Progress is in percent, where each step is worth 20, so five steps reach 100. progressDelay
     * holds the displayed value still until the avatar's move animation has ended.
     */
    private float currentProgress = 0f;
    private float targetProgress = 0f;
    private float progressDelay = 0f;

    /**
     * Once true, render stops drawing the arc and stops syncing the glasses while the final
     * animation plays.
     */
    private boolean isSetupComplete = false;

    // Draws the progress arc around the selected avatar
    private ShapeRenderer shapeRenderer;

    public AvatarScreen(AldalinGame game) {
        super(game);

        // Created once here and disposed in dispose.
        shapeRenderer = new ShapeRenderer();

        // This listener returns false from touchDown, so it never takes the touch for itself.
        stage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return false;
            }
        });
    }

    @Override
    protected void buildStage() {
        // Adds the background first so every later actor draws on top of it.
        Texture bgTex = AppAssets.manager.get("ui/bg_avatar.jpg", Texture.class);
        bgTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        Image bg = new Image(bgTex);
        bg.setFillParent(true);
        stage.addActor(bg);

        // Setup Youzin guide
        setupLocalYouzin();

        // Load Base Avatars
        girlImage = createFilteredImage("avatar/girl_lb1.png");
        boyImage = createFilteredImage("avatar/boy_lb1.png");

        // Each base avatar is 40% of the stage width, and its height keeps the texture's aspect
        // ratio. For example, a 1920-wide stage gives a width of 768, and a 500×600 texture then
        // gets a height of 921.6.
        float targetWidth = stage.getWidth() * 0.40f;
        girlImage.setSize(targetWidth, (girlImage.getHeight() / girlImage.getWidth()) * targetWidth);
        boyImage.setSize(targetWidth, (boyImage.getHeight() / boyImage.getWidth()) * targetWidth);

        // A center origin makes the 1.2 scale in selectGender grow the image about its middle.
        girlImage.setOrigin(Align.center);
        boyImage.setOrigin(Align.center);

        float centerY = stage.getHeight() / 2f;
        // The boy is centered at a quarter of the width and the girl at three quarters, both
        // centered vertically.
        boyImage.setPosition(stage.getWidth() * 0.25f - boyImage.getWidth() / 2f, centerY - boyImage.getHeight() / 2f);
        girlImage.setPosition(stage.getWidth() * 0.75f - girlImage.getWidth() / 2f, centerY - girlImage.getHeight() / 2f);

        // Glasses Overlay Setup
        glassesOverlayImage = new Image();
        // The overlay has no drawable until updateGlassesOverlay assigns one. Touch is disabled so
        // it never blocks clicks on the avatar beneath it.
        glassesOverlayImage.setVisible(false);
        glassesOverlayImage.setTouchable(Touchable.disabled);

        // Selection Ring Setup
        selectionRing = createFilteredImage("avatar/selection_ring.png");
        selectionRing.setOrigin(Align.center);
        selectionRing.setVisible(false);
        selectionRing.setTouchable(Touchable.disabled);

        // Listeners for Gender Selection
        girlImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!introStarted) return;
                AppAssets.manager.get("audio/assets/select.mp3", Sound.class).play(1f);
                // selectGender itself ignores calls once a gender has been chosen.
                selectGender("girl", girlImage, boyImage);
            }
        });

        boyImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!introStarted) return;
                AppAssets.manager.get("audio/assets/select.mp3", Sound.class).play(1f);
                selectGender("boy", boyImage, girlImage);
            }
        });

        // Actors draw in the order they are added, so the overlay and ring sit above both avatars.
        stage.addActor(boyImage);
        stage.addActor(girlImage);
        stage.addActor(glassesOverlayImage);
        stage.addActor(selectionRing);
    }

    private void setupLocalYouzin() {
        Texture youzinTex = AppAssets.manager.get("ui/youzinhelp.png", Texture.class);

        localYouzin = new Image(youzinTex);
        localYouzin.setOrigin(Align.center);
        // The guide is 200×200 and sits 60 pixels in from the top-left corner.
        localYouzin.setSize(200, 200);
        localYouzin.setPosition(60, stage.getHeight() - 200 - 60);

        String audioPath;
        // Players who have already saved an avatar hear a different guide clip than first-time
        // players.
        boolean isCreated = Gdx.app.getPreferences("aldalin_profile").getBoolean("isAvatarCreated", false);

        if (isCreated) {
            audioPath = "audio/rounds/avatarsecond.mp3";
        } else {
            audioPath = "audio/rounds/avatarfirst.mp3";
        }

        // If the clip is not loaded yet, it is loaded on demand, and finishLoadingAsset blocks
        // until that single asset is ready.
        if (!AppAssets.manager.isLoaded(audioPath)) {
            AppAssets.manager.load(audioPath, Music.class);
            AppAssets.manager.finishLoadingAsset(audioPath);
        }

        currentGuideMusic = AppAssets.manager.get(audioPath, Music.class);

        localYouzin.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                toggleGuideAudio();
            }
        });

        // The guide goes into hudGroup rather than straight onto the stage.
        hudGroup.addActor(localYouzin);
    }

    /**
     * Each call flips the guide between playing with a looping pulse and stopped at rest scale.
     */
    private void toggleGuideAudio() {
        if (currentGuideMusic == null) return;

        if (currentGuideMusic.isPlaying()) {
            currentGuideMusic.stop();
            // clearActions removes the endless pulse first; otherwise the pulse would fight the
            // scale-back.
            localYouzin.clearActions();
            localYouzin.addAction(Actions.scaleTo(1f, 1f, 0.2f));
        } else {
            currentGuideMusic.play();
            localYouzin.addAction(Actions.forever(Actions.sequence(
                Actions.scaleTo(1.10f, 1.10f, 0.4f, Interpolation.sine),
                Actions.scaleTo(1.00f, 1.00f, 0.4f, Interpolation.sine)
            )));
            // The listener is registered on every play, so the pulse also resets when the clip
            // ends on its own.
            currentGuideMusic.setOnCompletionListener(new Music.OnCompletionListener() {
                @Override
                public void onCompletion(Music music) {
                    localYouzin.clearActions();
                    localYouzin.addAction(Actions.scaleTo(1f, 1f, 0.2f));
                }
            });
        }
    }

    @Override
    public void show() {
        super.show();

        // Returning players get a home button that leads to the main menu through a balloon
        // transition. First-time players get no HUD controls, so finishing the avatar is their way
        // out.
        boolean isCreated = Gdx.app.getPreferences("aldalin_profile").getBoolean("isAvatarCreated", false);

        if (isCreated) {
            game.globalHud.setNavigationMode("ui/btn_home.png", new Runnable() {
                @Override
                public void run() {
                    game.setScreen(new BalloonTransitionScreen(game, AvatarScreen.this, new MainMenuScreen(game)));
                }
            });
        } else {
            game.globalHud.hideAll();
        }
    }

    /**
     * Returns false whenever a different screen object is the game's current screen.
     */
    private boolean checkBalloonsGone() { return game.getScreen() == this; }

    private void startIntroAfterBalloons() {
        // The check keeps toggleGuideAudio from stopping a clip that is already playing.
        if (currentGuideMusic != null && !currentGuideMusic.isPlaying()) {
            toggleGuideAudio();
        }
    }

    @Override
    public void render(float delta) {
        // Start Tutorial
        if (!introStarted && checkBalloonsGone()) {
            introStarted = true;
            startIntroAfterBalloons();
        }

        // Keep the glasses in sync with the main avatar during animations
        if (!isSetupComplete && selectedAvatarImage != null) {
            if (currentHasGlasses && glassesOverlayImage.isVisible()) {
                glassesOverlayImage.setPosition(selectedAvatarImage.getX(), selectedAvatarImage.getY());
                glassesOverlayImage.setScale(selectedAvatarImage.getScaleX(), selectedAvatarImage.getScaleY());
            }
        }

        // Move the displayed progress toward the target progress
        if (progressDelay > 0) {
            progressDelay -= delta;
        } else {
            if (currentProgress < targetProgress) {
                currentProgress += 60f * delta;
                if (currentProgress > targetProgress) currentProgress = targetProgress;
            } else if (currentProgress > targetProgress) {
                currentProgress -= 60f * delta;
                if (currentProgress < targetProgress) currentProgress = targetProgress;
            }
        }

        // The arc is drawn after the stage so it appears above the actors.
        super.render(delta);

        // Progress arc around the selected avatar
        if (!isSetupComplete && currentProgress > 0 && selectedAvatarImage != null) {
            // Using the stage camera's matrix puts the arc in the same coordinates as the actors.
            shapeRenderer.setProjectionMatrix(stage.getCamera().combined);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(Color.PURPLE);

            // The origin was set to the image's center, and scaling happens about the origin, so X
            // plus originX stays the visual center even while the image is scaled.
            float centerX = selectedAvatarImage.getX() + (selectedAvatarImage.getOriginX());
            float centerY = selectedAvatarImage.getY() + (selectedAvatarImage.getOriginY());

            // The radius is half the scaled width plus 25. For example, width 768 at scale 1.2
            // gives 460.8 + 25 = 485.8.
            float avatarRadius = (selectedAvatarImage.getWidth() * selectedAvatarImage.getScaleX()) / 2f;
            float radius = avatarRadius + 25f;

            // A negative sweep runs clockwise. Starting at 90° puts the start at the top, so 20%
            // becomes -72°, a fifth of a circle.
            float sweepDegrees = -(currentProgress / 100f) * 360f;

            drawThickArc(centerX, centerY, radius, 90f, sweepDegrees, 30f);

            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }
    }

    @Override
    protected void buildFooter() {
        // The footer starts at y -250, below the screen, then swings up to y 80 after half a
        // second.
        footerGroup = new Group();
        float sw = stage.getWidth();

        footerGroup.setSize(sw, 200);
        footerGroup.setPosition(0, -250);

        footerGroup.addAction(Actions.sequence(
            Actions.delay(0.5f),
            Actions.moveTo(0, 80, 1.2f, Interpolation.swingOut)
        ));

        btnNext = createFilteredImage("ui/btn_next.png");
        btnBack = createFilteredImage("ui/btn_back.png");

        btnNext.setOrigin(Align.center);
        btnBack.setOrigin(Align.center);

        float edgeGap = 60f;
        btnBack.setPosition(edgeGap, 0);
        btnNext.setPosition(sw - btnNext.getWidth() - edgeGap, 0);

        // Both buttons start dimmed and untouchable. updateProgressUI enables them once a step
        // between 1 and 4 is active.
        btnBack.getColor().a = 0.5f; btnBack.setTouchable(Touchable.disabled);
        btnNext.getColor().a = 0.5f; btnNext.setTouchable(Touchable.disabled);

        btnNext.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play(1f);
                nextStep();
            }
        });

        btnBack.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play(1f);
                prevStep();
            }
        });

        footerGroup.addActor(btnBack);
        footerGroup.addActor(btnNext);

        // Five nodes spaced 130 apart span 520 and are centered. For example, a 1920-wide stage
        // gives startX = 700, so node centers fall at 700, 830 and so on up to 1220.
        float nodeSpacing = 130f;
        float nodeSize = 70f;
        float totalWidth = nodeSpacing * 4;
        float startX = (sw - totalWidth) / 2f;

        Image progressBg = createFilteredImage("ui/progress_bg.png");
        float bgWidth = totalWidth + 130f;
        float bgHeight = 135f;
        progressBg.setSize(bgWidth, bgHeight);
        // The background is 650×135. The y value 15 - (135 - 120) / 2 = 7.5 centers it on a
        // 120-tall band that starts at 15.
        progressBg.setPosition((sw - bgWidth) / 2f, 15 - (bgHeight - 120f) / 2f);
        footerGroup.addActor(progressBg);

        progressLine = createFilteredImage("ui/progress_line.png");
        progressLine.setSize(0, 16);
        // The line starts with zero width at the first node's center. updateProgressUI grows it
        // toward later nodes.
        progressLine.setPosition(startX, 67);
        footerGroup.addActor(progressLine);

        for (int i = 0; i < 5; i++) {
            progressNodes[i] = createFilteredImage("ui/progress_node.png");
            progressNodes[i].setSize(nodeSize, nodeSize);
            progressNodes[i].setOrigin(Align.center);
            // Each node is shifted by half its size so it is centered on startX + 130·i.
            progressNodes[i].setPosition(startX + (nodeSpacing * i) - (nodeSize / 2f), 40);
            footerGroup.addActor(progressNodes[i]);

            checkmarks[i] = createFilteredImage("ui/progress_check.png");
            checkmarks[i].setSize(nodeSize, nodeSize);
            checkmarks[i].setOrigin(Align.center);
            // Checkmarks sit exactly over their nodes and stay hidden until that step is done.
            checkmarks[i].setPosition(progressNodes[i].getX(), progressNodes[i].getY());
            checkmarks[i].setVisible(false);
            footerGroup.addActor(checkmarks[i]);
        }

        hudGroup.addActor(footerGroup);
        // This first call sets up the step-0 look: node 0 enlarged and both buttons disabled.
        updateProgressUI();
    }

    private void updateProgressUI() {
        float spacing = 130f;
        // The line grows 130 per completed step and is capped at 4 steps (520), which ends at the
        // last node. For example, step 2 gives 260, reaching the third node.
        int steps = Math.min(currentStep, 4);
        float linetargetWidth = spacing * steps;

        progressLine.addAction(Actions.sizeTo(linetargetWidth, progressLine.getHeight(), 0.8f, Interpolation.sineOut));

        for (int i = 0; i < 5; i++) {
            if (i < currentStep) {
                // A checkmark only pops in when it first becomes visible, so repeated calls do not
                // replay the animation.
                if (!checkmarks[i].isVisible()) {
                    checkmarks[i].setVisible(true);
                    checkmarks[i].setScale(0);
                    checkmarks[i].addAction(Actions.scaleTo(1, 1, 0.5f, Interpolation.swingOut));
                }
                progressNodes[i].setScale(1f);
            } else if (i == currentStep) {
                checkmarks[i].setVisible(false);
                progressNodes[i].addAction(Actions.scaleTo(1.2f, 1.2f, 0.3f, Interpolation.swingOut));
            } else {
                checkmarks[i].setVisible(false);
                progressNodes[i].setScale(1f);
            }
        }

        // Both buttons are usable only on steps 1–4. At step 0 nothing has been chosen yet, and at
        // step 5 completion is already running.
        boolean canGoNext = currentStep > 0 && currentStep < 5;
        boolean canGoBack = currentStep > 0 && currentStep < 5;

        if (canGoNext) {
            btnNext.getColor().a = 1.0f;
            btnNext.setTouchable(Touchable.enabled);
        } else {
            btnNext.getColor().a = 0.5f;
            btnNext.setTouchable(Touchable.disabled);
        }

        if (canGoBack) {
            btnBack.getColor().a = 1.0f;
            btnBack.setTouchable(Touchable.enabled);
        } else {
            btnBack.getColor().a = 0.5f;
            btnBack.setTouchable(Touchable.disabled);
        }
    }

    private void selectGender(String genderStr, Image selectedImg, Image unselectedImg) {
        // Only works at step 0, so tapping the moved avatar again does nothing.
        if (currentStep > 0) return;
        currentGender = genderStr;
        selectedAvatarImage = selectedImg;
        currentStep = 1;

        // The arc is set to 20%, but progressDelay holds it back until the 0.6 s move animation
        // ends.
        targetProgress = 20f;
        progressDelay = ANIMATION_DURATION;

        // Clearing actions stops any leftover move or fade from returnToGenderSelection before the
        // new animations start.
        selectedImg.clearActions();
        unselectedImg.clearActions();
        // Bringing the avatar forward and then the overlay keeps the glasses drawn above the
        // avatar.
        selectedImg.toFront();
        glassesOverlayImage.toFront();

        // The chosen avatar moves to the horizontal center at 65% of the stage height and grows to
        // 1.2.
        // The fade-in brings back full opacity if a fade-in from returnToGenderSelection was cut
        // short by the clear above.
        selectedImg.addAction(Actions.parallel(
            Actions.moveTo(stage.getWidth() / 2f - selectedImg.getWidth() / 2f, (stage.getHeight() * 0.65f) - selectedImg.getHeight() / 2f, ANIMATION_DURATION),
            Actions.scaleTo(1.2f, 1.2f, ANIMATION_DURATION),
            Actions.fadeIn(ANIMATION_DURATION)
        ));
        unselectedImg.addAction(Actions.sequence(Actions.fadeOut(0.3f), Actions.visible(false)));

        // The skin options appear only after the move finishes, by running as a delayed stage
        // action, and only if Next or Back has not left step 1 in the meantime.
        stage.addAction(Actions.sequence(
            Actions.delay(ANIMATION_DURATION),
            Actions.run(() -> { if (currentStep == 1) loadSkinOptions(); })
        ));
        updateProgressUI();
    }

    private void nextStep() {
        if (currentStep == 1) {
            // Each forward step adds 20 to the arc's target and rebuilds the option row for the
            // next choice.
            currentStep = 2; targetProgress += 20f; loadHairStyleOptions();
        } else if (currentStep == 2) {
            currentStep = 3; targetProgress += 20f; loadHairColorOptions();
        } else if (currentStep == 3) {
            currentStep = 4; targetProgress += 20f; loadGlassesOptions();
        } else if (currentStep == 4) {
            // The last step refreshes the footer right away and finishes after 0.6 s. The return
            // skips a second updateProgressUI call.
            currentStep = 5; targetProgress += 20f; updateProgressUI();
            stage.addAction(Actions.sequence(Actions.delay(ANIMATION_DURATION), Actions.run(this::completeAvatarSetup)));
            return;
        }
        updateProgressUI();
    }

    private void prevStep() {
        // Step 1 goes back to gender selection. The other steps subtract 20 and rebuild the
        // previous row, where the value chosen earlier is highlighted again.
        if (currentStep == 1) returnToGenderSelection();
        else if (currentStep == 2) { currentStep = 1; targetProgress -= 20f; loadSkinOptions(); }
        else if (currentStep == 3) { currentStep = 2; targetProgress -= 20f; loadHairStyleOptions(); }
        else if (currentStep == 4) { currentStep = 3; targetProgress -= 20f; loadHairColorOptions(); }
        updateProgressUI();
    }

    /**
     * Resets every choice to its default. Setting targetProgress to 0 shrinks the arc until
     * render's currentProgress > 0 check stops drawing it.
     */
    private void returnToGenderSelection() {
        currentStep = 0;
        targetProgress = 0f;

        clearCurrentOptions();
        currentSkin = "l";
        currentHairColor = "b";
        currentHairStyle = 1;
        currentHasGlasses = false;
        glassesOverlayImage.setVisible(false);

        // The unselected image is worked out from currentGender here, before currentGender is
        // cleared further down.
        Image unselected = currentGender.equals("girl") ? boyImage : girlImage;

        float centerY = stage.getHeight() / 2f;
        float targetBoyX = stage.getWidth() * 0.25f - boyImage.getWidth() / 2f;
        float targetBoyY = centerY - boyImage.getHeight() / 2f;
        float targetGirlX = stage.getWidth() * 0.75f - girlImage.getWidth() / 2f;
        float targetGirlY = centerY - girlImage.getHeight() / 2f;

        // A Back within 0.3 s of the choice would still have the unselected image's fade-out and
        // hide pending; it is cleared first. Both images then move back to their buildStage
        // positions and scale 1 over the same 0.6 s.
        unselected.clearActions();
        boyImage.addAction(Actions.parallel(Actions.moveTo(targetBoyX, targetBoyY, ANIMATION_DURATION), Actions.scaleTo(1f, 1f, ANIMATION_DURATION)));
        girlImage.addAction(Actions.parallel(Actions.moveTo(targetGirlX, targetGirlY, ANIMATION_DURATION), Actions.scaleTo(1f, 1f, ANIMATION_DURATION)));

        unselected.setVisible(true);
        // The hidden image is made visible at alpha 0 so it can fade back in.
        unselected.getColor().a = 0f;
        unselected.addAction(Actions.fadeIn(ANIMATION_DURATION));

        Texture gTex = AppAssets.manager.get("avatar/girl_lb1.png", Texture.class);
        Texture bTex = AppAssets.manager.get("avatar/boy_lb1.png", Texture.class);
        // Skin and hair clicks swapped the chosen image's drawable, so both images get their base
        // textures back.
        girlImage.setDrawable(new TextureRegionDrawable(new TextureRegion(gTex)));
        boyImage.setDrawable(new TextureRegionDrawable(new TextureRegion(bTex)));

        currentGender = "";
        updateProgressUI();
    }

    private void completeAvatarSetup() {
        // Setting this first stops the arc and the glasses syncing while the old avatar fades out.
        isSetupComplete = true;

        Preferences prefs = Gdx.app.getPreferences("aldalin_profile");
        prefs.putString("gender", currentGender);
        prefs.putString("skin", currentSkin);
        prefs.putString("hairColor", currentHairColor);
        prefs.putInteger("hairStyle", currentHairStyle);
        prefs.putBoolean("hasGlasses", currentHasGlasses);
        prefs.putBoolean("isAvatarCreated", true);
        // flush writes the stored values. isAvatarCreated then changes which guide clip and
        // navigation later visits get.
        prefs.flush();

        if (game.globalHud != null) {
            game.globalHud.refreshAvatar();
        }

        // The footer fades out, then its touch is disabled so its buttons cannot trigger another
        // step.
        footerGroup.addAction(Actions.sequence(Actions.fadeOut(0.3f), Actions.touchable(Touchable.disabled)));

        clearCurrentOptions();

        // The old avatar grows to 1.8 while fading out, as the new combined avatar pops in.
        selectedAvatarImage.addAction(Actions.parallel(
            Actions.scaleTo(1.8f, 1.8f, 0.5f),
            Actions.fadeOut(0.5f)
        ));

        if (currentHasGlasses) {
            glassesOverlayImage.addAction(Actions.parallel(
                Actions.scaleTo(1.8f, 1.8f, 0.5f),
                Actions.fadeOut(0.5f)
            ));
        }

        // The final card is 18% of the stage width, square, and centered. The body and glasses
        // fill 90% of it with a 5% inset. For example, width 1920 gives 345.6, an element size of
        // 311.04 and an offset of 17.28.
        float combinedSize = stage.getWidth() * 0.18f;

        Group finalAvatarGroup = new Group();
        finalAvatarGroup.setSize(combinedSize, combinedSize);
        finalAvatarGroup.setOrigin(Align.center);
        finalAvatarGroup.setPosition((stage.getWidth() - combinedSize) / 2f, (stage.getHeight() - combinedSize) / 2f);

        Image profileBg = createFilteredImage("ui/profile_bg.png");
        profileBg.setSize(combinedSize, combinedSize);
        finalAvatarGroup.addActor(profileBg);

        Image bodyAvatar = createDynamicFilteredImage(AppAssets.getAvatarPath(currentGender, currentSkin, currentHairColor, currentHairStyle));
        float elementSize = combinedSize * 0.90f;
        bodyAvatar.setSize(elementSize, elementSize);
        float offset = combinedSize * 0.05f;
        bodyAvatar.setPosition(offset, offset);
        finalAvatarGroup.addActor(bodyAvatar);

        if (currentHasGlasses) {
            Image finalGlasses = createDynamicFilteredImage("avatar/" + currentGender + "glass.png");
            finalGlasses.setSize(elementSize, elementSize);
            finalGlasses.setPosition(offset, offset);
            finalAvatarGroup.addActor(finalGlasses);
        }

        // The card starts at scale 0 and swings up to 2.5 about its center. The whole sequence is
        // 0.2 + 0.7 + 1.5 = 2.4 s before the sound plays and the screen changes.
        finalAvatarGroup.setScale(0f);
        finalAvatarGroup.getColor().a = 1f;
        stage.addActor(finalAvatarGroup);

        finalAvatarGroup.addAction(Actions.sequence(
            Actions.delay(0.2f),
            Actions.scaleTo(2.5f, 2.5f, 0.7f, Interpolation.swingOut),
            Actions.delay(1.5f),
            Actions.run(() -> {
                AppAssets.manager.get("audio/assets/crowd.mp3", Sound.class).play(1f);
                game.setScreen(new BalloonTransitionScreen(game, AvatarScreen.this, new MainMenuScreen(game)));
            })
        ));
    }

    /**
     * Two buttons map to skin codes "l" and "d", and each click re-textures the avatar.
     */
    private void loadSkinOptions() {
        clearCurrentOptions();
        float size = getOptionButtonSize();

        Image btnSkinL = createFilteredImage("avatar/skin_light.png");
        Image btnSkinD = createFilteredImage("avatar/skin_dark.png");

        btnSkinL.setSize(size, size); btnSkinD.setSize(size, size);
        btnSkinL.setOrigin(Align.center); btnSkinD.setOrigin(Align.center);
        currentOptionButtons.add(btnSkinL); currentOptionButtons.add(btnSkinD);
        for (Image btn : currentOptionButtons) stage.addActor(btn);
        layoutOptionsCentered();

        btnSkinL.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                AppAssets.manager.get("audio/assets/select.mp3", Sound.class).play(1f);
                currentSkin = "l"; updateAvatarTexture(); highlightOption(btnSkinL);
            }
        });
        btnSkinD.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                AppAssets.manager.get("audio/assets/select.mp3", Sound.class).play(1f);
                currentSkin = "d"; updateAvatarTexture(); highlightOption(btnSkinD);
            }
        });

        // Highlighting the stored value makes a return to this step show the earlier choice.
        highlightOption(currentSkin.equals("l") ? btnSkinL : btnSkinD);
    }

    private void loadHairStyleOptions() {
        clearCurrentOptions();
        float size = getOptionButtonSize();

        for (int i = 1; i <= 6; i++) {
            // There are six styles, with image paths that depend on the gender. styleIndex is a
            // final copy of i so each listener keeps its own number.
            Image btnStyle = createDynamicFilteredImage("avatar/" + currentGender + "hair" + i + ".png");
            btnStyle.setSize(size, size); btnStyle.setOrigin(Align.center); final int styleIndex = i;
            btnStyle.addListener(new ClickListener() {
                @Override public void clicked(InputEvent event, float x, float y) {
                    AppAssets.manager.get("audio/assets/select.mp3", Sound.class).play(1f);
                    currentHairStyle = styleIndex; updateAvatarTexture(); highlightOption(btnStyle);
                }
            });
            currentOptionButtons.add(btnStyle); stage.addActor(btnStyle);
        }
        layoutOptionsCentered();
        // Buttons were added for styles 1 to 6 in order, so style n is at index n - 1. The range
        // check keeps get() inside the list.
        if (currentHairStyle >= 1 && currentHairStyle <= 6) highlightOption(currentOptionButtons.get(currentHairStyle - 1));
    }

    private void loadHairColorOptions() {
        clearCurrentOptions();
        float size = getOptionButtonSize();

        // The two arrays are parallel: the name picks the button image and the code is what gets
        // stored.
        String[] colorNames = {"black", "brown", "gold"};
        String[] colorCodes = {"b", "o", "g"};
        // Any code other than "b" or "o" maps to index 2.
        int activeIndex = currentHairColor.equals("b") ? 0 : (currentHairColor.equals("o") ? 1 : 2);

        for (int i = 0; i < 3; i++) {
            Image btnColor = createDynamicFilteredImage("avatar/hair" + colorNames[i] + ".png");
            btnColor.setSize(size, size); btnColor.setOrigin(Align.center); final String code = colorCodes[i];
            btnColor.addListener(new ClickListener() {
                @Override public void clicked(InputEvent event, float x, float y) {
                    AppAssets.manager.get("audio/assets/select.mp3", Sound.class).play(1f);
                    currentHairColor = code; updateAvatarTexture(); highlightOption(btnColor);
                }
            });
            currentOptionButtons.add(btnColor); stage.addActor(btnColor);
        }
        layoutOptionsCentered(); highlightOption(currentOptionButtons.get(activeIndex));
    }

    /**
     * Glasses clicks only show or hide the overlay and leave the body texture unchanged.
     */
    private void loadGlassesOptions() {
        clearCurrentOptions();
        float size = getOptionButtonSize();

        Image btnNo = createDynamicFilteredImage("avatar/glassno.png");
        Image btnYes = createDynamicFilteredImage("avatar/glassyes.png");

        btnNo.setSize(size, size); btnYes.setSize(size, size);
        btnNo.setOrigin(Align.center); btnYes.setOrigin(Align.center);
        currentOptionButtons.add(btnNo); currentOptionButtons.add(btnYes);
        for (Image btn : currentOptionButtons) stage.addActor(btn);
        layoutOptionsCentered();

        btnNo.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                AppAssets.manager.get("audio/assets/select.mp3", Sound.class).play(1f);
                currentHasGlasses = false; updateGlassesOverlay(); highlightOption(btnNo);
            }
        });
        btnYes.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                AppAssets.manager.get("audio/assets/select.mp3", Sound.class).play(1f);
                currentHasGlasses = true; updateGlassesOverlay(); highlightOption(btnYes);
            }
        });

        highlightOption(currentHasGlasses ? btnYes : btnNo);
    }

    /**
     * Lays the row out centered at 40% of the stage height. Every button is assumed to be as wide
     * as the first. Positions use the unscaled box, and highlight scaling then grows about each
     * button's center.
     */
    private void layoutOptionsCentered() {
        int count = currentOptionButtons.size();
        if (count == 0) return;

        float buttonSize = currentOptionButtons.get(0).getWidth();
        float spacing = 25f;

        // For example, six buttons 282.5 wide with 25 gaps total 1820, so on a 1920 stage startX
        // is 50.
        float totalWidth = (count * buttonSize) + ((count - 1) * spacing);
        float startX = (stage.getWidth() - totalWidth) / 2f;
        float y = stage.getHeight() * 0.40f;

        for (int i = 0; i < count; i++) {
            Image btn = currentOptionButtons.get(i);
            btn.setPosition(startX + (i * (buttonSize + spacing)), y);
            // Each relayout fades the buttons in from full transparency.
            btn.getColor().a = 0f;
            btn.addAction(Actions.fadeIn(0.3f));
        }
    }

    private void highlightOption(Image btnSelected) {
        // First every button goes back to scale 1, so only one option is enlarged at a time.
        for (Image btn : currentOptionButtons) btn.addAction(Actions.scaleTo(1f, 1f, 0.2f));

        btnSelected.addAction(Actions.scaleTo(1.15f, 1.15f, 0.2f));

        selectionRing.setVisible(true);
        // toFront puts the ring above option buttons added after it.
        selectionRing.toFront();

        // The ring is 1.15 times the button's size, matching the highlighted scale. It is centered
        // on the button's center and placed at once, while the button's scale takes 0.2 s.
        float ringWidth = btnSelected.getWidth() * 1.15f;
        float ringHeight = btnSelected.getHeight() * 1.15f;

        selectionRing.setSize(ringWidth, ringHeight);

        float centerX = btnSelected.getX() + (btnSelected.getWidth() / 2f);
        float centerY = btnSelected.getY() + (btnSelected.getHeight() / 2f);
        selectionRing.setPosition(centerX - (ringWidth / 2f), centerY - (ringHeight / 2f));
    }

    private void clearCurrentOptions() {
        // Removes the buttons from the stage and empties the list, so the next load starts with an
        // empty row.
        for (Image btn : currentOptionButtons) btn.remove();
        currentOptionButtons.clear();
        selectionRing.setVisible(false);
    }

    /**
     * Expects the texture to be loaded in the manager already. Linear filtering keeps scaled
     * images smooth.
     */
    private Image createFilteredImage(String path) {
        Texture tex = AppAssets.manager.get(path, Texture.class);
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return new Image(tex);
    }

    private Image createDynamicFilteredImage(String path) {
        // loadTextureNow is called first so that the get() below can find the path.
        AppAssets.loadTextureNow(path);
        Texture tex = AppAssets.manager.get(path, Texture.class);
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return new Image(tex);
    }

    /**
     * Sized so six buttons with 25-pixel gaps fill the width minus 100. For example, (1920 - 100 -
     * 125) / 6 = 282.5. Rows with fewer buttons use the same size and are simply narrower.
     */
    private float getOptionButtonSize() {
        float padding = 100f;
        float spacing = 25f;
        return (stage.getWidth() - padding - (spacing * 5)) / 6;
    }

    private void updateAvatarTexture() {
        // The avatar path comes from all four current values, so changing any one of them swaps
        // the whole image.
        String avatarPath = AppAssets.getAvatarPath(currentGender, currentSkin, currentHairColor, currentHairStyle);
        AppAssets.loadTextureNow(avatarPath);
        Texture tex = AppAssets.manager.get(avatarPath, Texture.class);
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        selectedAvatarImage.setDrawable(new TextureRegionDrawable(new TextureRegion(tex)));
        // The overlay is reapplied so it keeps matching the re-textured avatar.
        updateGlassesOverlay();
    }

    private void updateGlassesOverlay() {
        // Requires a chosen gender, glasses turned on and a selected avatar; otherwise the overlay
        // is hidden.
        if (currentHasGlasses && !currentGender.isEmpty() && selectedAvatarImage != null) {
            String glassesPath = "avatar/" + currentGender + "glass.png";
            AppAssets.loadTextureNow(glassesPath);

            Texture tex = AppAssets.manager.get(glassesPath, Texture.class);
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

            glassesOverlayImage.setDrawable(new TextureRegionDrawable(new TextureRegion(tex)));

            // Copying size, position, scale and origin makes the overlay transform exactly like
            // the avatar.
            glassesOverlayImage.setSize(selectedAvatarImage.getWidth(), selectedAvatarImage.getHeight());
            glassesOverlayImage.setPosition(selectedAvatarImage.getX(), selectedAvatarImage.getY());
            glassesOverlayImage.setScale(selectedAvatarImage.getScaleX(), selectedAvatarImage.getScaleY());
            glassesOverlayImage.setOrigin(selectedAvatarImage.getOriginX(), selectedAvatarImage.getOriginY());

            glassesOverlayImage.setVisible(true);
        } else {
            glassesOverlayImage.setVisible(false);
        }
    }

    /**
     * Draws a thick arc by stamping filled circles along it, with angles in degrees
     * counterclockwise from +x. There are 1.5 circles per degree, so a -72° sweep uses 108
     * segments and 109 circles because the loop includes the endpoint. Forcing at least one
     * segment avoids dividing by zero on tiny sweeps.
     */
    private void drawThickArc(float cx, float cy, float r, float startAngle, float sweepAngle, float thickness) {
        int segments = (int) (Math.abs(sweepAngle) * 1.5f);
        if (segments < 1) segments = 1;

        for (int i = 0; i <= segments; i++) {
            float angleDeg = startAngle + (sweepAngle * i / segments);
            float angleRad = (float) Math.toRadians(angleDeg);
            float x = cx + (float) Math.cos(angleRad) * r;
            float y = cy + (float) Math.sin(angleRad) * r;
            shapeRenderer.circle(x, y, thickness / 2f);
        }
    }

    @Override
    public void hide() {
        super.hide();
        // Stops the guide clip when the screen is hidden, so it does not carry on under the next
        // screen.
        if (currentGuideMusic != null && currentGuideMusic.isPlaying()) currentGuideMusic.stop();
    }

    @Override
    public void dispose() {
        super.dispose();
        if (currentGuideMusic != null && currentGuideMusic.isPlaying()) currentGuideMusic.stop();
        // The ShapeRenderer made in the constructor is disposed here. The music is only stopped,
        // since it came from the asset manager.
        if (shapeRenderer != null) shapeRenderer.dispose();
    }

}
