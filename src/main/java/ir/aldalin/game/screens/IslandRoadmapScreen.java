/*
 * Builds the roadmap for one selected letter: a vertically scrolling map with a flag and seven
 * mini-game pins. Letter data decides the background, the flag and which of two position tables is
 * used. Saved progress (<id>_unlocked_index) marks each pin as completed, active or locked, and
 * pins start at scale zero. Once the entry transition finishes, startEntranceAnimations scrolls to
 * the bottom, pops the pins in one after another and then plays the letter's voice line. Players
 * who have never seen the hand guide get a tapping hand over the active pin after 10 seconds
 * without a touch; a stage-wide touch listener resets that timer and hides the hand.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.LetterData;
import ir.aldalin.game.managers.AppAssets;
import ir.aldalin.game.screens.components.PinNode;

import java.util.ArrayList;

public class IslandRoadmapScreen extends BaseScreen {

    private String letterStringId;

    private Group mapGroup;
    private ScrollPane scrollPane;
    private ArrayList<PinNode> pinNodesList;

    /**
     * The one guide sound that may play at a time; a new clip, hide or dispose stops it.
     */
    private Sound currentSound;
    private long currentSoundId = -1;

    private float idleTimer = 0f;
    private boolean isIdleHandVisible = false;
    private Image handGuideImage;

    /**
     * Loaded from the profile preferences, so the idle hand is shown at most once across sessions.
     */
    private boolean hasSeenRoadmapHand = false;
    /**
     * Stays null when every pin is completed, which turns the idle guide off.
     */
    private PinNode activePin = null;

    private Music currentGuideMusic;

    /**
     * Positions are in logical map units for a 1080-wide map. buildStage scales them to the
     * on-screen map size.
     */
    private final Vector2 MAIN_FLAG_POSITION = new Vector2(570f, 1930f);
    private final Vector2 ARABIC_FLAG_POSITION = new Vector2(650f, 1785f);

    private final Vector2[] MAIN_PIN_POSITIONS = {new Vector2(376f, 216f), new Vector2(660f, 430f),
            new Vector2(590f, 750f), new Vector2(515f, 1100f), new Vector2(680f, 1250f),
            new Vector2(490f, 1390f), new Vector2(430f, 1710f)};
    private final Vector2[] ARABIC_PIN_POSITIONS = {new Vector2(400f, 190f), new Vector2(750f, 480f),
            new Vector2(250f, 720f), new Vector2(720f, 935f), new Vector2(250f, 1150f),
            new Vector2(640f, 1325f), new Vector2(300f, 1600f)};

    public IslandRoadmapScreen(AldalinGame game, String selectedLetterId) {
        super(game);
        this.letterStringId = selectedLetterId;
        this.pinNodesList = new ArrayList<>();

        if (game.saveManager != null) {
            game.saveManager.setLastSelectedLetterId(selectedLetterId);
        }

        hasSeenRoadmapHand = Gdx.app.getPreferences("aldalin_profile").getBoolean("has_seen_roadmap_hand", false);

        // Returning false leaves the touch free for whatever actor handles it, so this listener
        // only notes that the player is active.
        stage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                resetIdleTimer();
                return false;
            }
        });
    }

    /**
     * The clip is looked up by letter id, for example audio/roadmap/<letterStringId>.mp3.
     */
    private String getLetterVoicePath() {
        return "audio/roadmap/" + letterStringId + ".mp3";
    }

    @Override
    protected void buildStage() {
        if (game.globalHud != null) {
            game.globalHud.setNavigationMode("ui/btn_home.png", new Runnable() {
                @Override
                public void run() {
                    System.out.println("برگشت به منوی اصلی...");
                    MainMenuScreen targetScreen = new MainMenuScreen(game);
                    // Leaving for the main menu goes through the balloon transition, which is
                    // given both this screen and the target.
                    BalloonTransitionScreen transitionScreen = new BalloonTransitionScreen(game, IslandRoadmapScreen.this, targetScreen);
                    game.setScreen(transitionScreen);
                }
            });
        }

        String voicePath = getLetterVoicePath();
        // The voice clip is loaded synchronously here, if the file exists, so the welcome message
        // can play without waiting.
        if (Gdx.files.internal(voicePath).exists() && !AppAssets.manager.isLoaded(voicePath)) {
            AppAssets.manager.load(voicePath, Sound.class);
            AppAssets.manager.finishLoadingAsset(voicePath);
        }

        mapGroup = new Group();

        String bgPath = "ui/bg_island.jpg";
        String flagPath = null;
        boolean useArabicMap = false;

        // The first entry whose id matches is used. With no match, the default background and main
        // positions apply and no flag is drawn.
        for (LetterData data : AppAssets.lettersData) {
            if (data.id.equals(letterStringId)) {
                flagPath = data.mapPath;
                if ("arabic".equals(data.category)) {
                    bgPath = "ui/bg_island_ar.jpg";
                    useArabicMap = true;
                }
                break;
            }
        }

        Texture bgMapTex = AppAssets.manager.get(bgPath, Texture.class);
        Image bgMapImg = new Image(bgMapTex);

        float mapTrueLogicalWidth = 1080f;
        // Logical height keeps the texture's aspect ratio at width 1080. A 1080x3240 texture gives
        // 3240.
        float mapTrueLogicalHeight = (bgMapTex.getHeight() / (float) bgMapTex.getWidth()) * mapTrueLogicalWidth;

        float bgWidth = stage.getWidth();
        float bgHeight = (bgMapTex.getHeight() / (float) bgMapTex.getWidth()) * bgWidth;

        // The map is never shorter than the screen. When the height is raised, scaleY becomes
        // larger than scaleX and the map is stretched vertically.
        if (bgHeight < stage.getHeight()) {
            bgHeight = stage.getHeight();
        }

        // Continuing the example on a 720x1280 stage, bgHeight is 2160, so both scales are 0.667
        // and the pin at (376, 216) lands near (251, 144).
        float scaleX = bgWidth / mapTrueLogicalWidth;
        float scaleY = bgHeight / mapTrueLogicalHeight;

        bgMapImg.setSize(bgWidth, bgHeight);
        mapGroup.setSize(bgWidth, bgHeight);
        mapGroup.addActor(bgMapImg);

        if (flagPath != null && !flagPath.isEmpty() && AppAssets.manager.isLoaded(flagPath)) {
            Texture flagTex = AppAssets.manager.get(flagPath, Texture.class);
            Image flagImg = new Image(flagTex);
            flagImg.setSize(200f, 250f);

            Vector2 flagPos = useArabicMap ? ARABIC_FLAG_POSITION : MAIN_FLAG_POSITION;
            // The flag is centred horizontally on the scaled point, and its bottom edge sits on
            // that point.
            flagImg.setPosition(flagPos.x * scaleX - (flagImg.getWidth() / 2f), flagPos.y * scaleY);
            mapGroup.addActor(flagImg);
        }

        mapGroup.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // This prints the tapped point in map-group coordinates, written as a Vector2
                // constructor.
                System.out.println("مختصات کلیک شده برای پین: new Vector2(" + (int)x + ", " + (int)y + "),");
            }
        });

        Vector2[] targetPositions = useArabicMap ? ARABIC_PIN_POSITIONS : MAIN_PIN_POSITIONS;

        Preferences gameProgress = Gdx.app.getPreferences("aldalin_progress");
        // With an unlocked index of 2, pins 0 and 1 are completed, pin 2 is active and pins 3 to 6
        // are locked. An index of 7 or more leaves no active pin.
        int unlockedIndex = gameProgress.getInteger(letterStringId + "_unlocked_index", 0);

        for (int i = 0; i < targetPositions.length; i++) {
            // Game ids are 1-based, so the first pin launches <letterStringId>_game_1.
            String uniqueGameId = letterStringId + "_game_" + (i + 1);

            boolean isCompleted = (i < unlockedIndex);
            boolean isActive = (i == unlockedIndex);

            PinNode pin = new PinNode(uniqueGameId, isActive, isCompleted, new PinNode.PinClickListener() {
                @Override
                public void onPinClicked(String gameAssignedId) {
                    // Each listener keeps the flags from build time, so progress saved later shows
                    // only when the screen is rebuilt.
                    handlePinClick(gameAssignedId, isActive, isCompleted);
                }
            });

            pin.setPosition(targetPositions[i].x * scaleX - (pin.getWidth() / 2f), targetPositions[i].y * scaleY);
            pin.setOrigin(pin.getWidth() / 2f, pin.getHeight() / 2f);
            // A centred origin with scale 0 hides each pin until the entrance animation grows it
            // from its middle.
            pin.setScale(0f);

            mapGroup.addActor(pin);
            pinNodesList.add(pin);

            if (isActive) {
                activePin = pin;
            }
        }

        Table contentContainer = new Table();
        contentContainer.setFillParent(true);
        contentContainer.align(Align.bottom);

        scrollPane = new ScrollPane(mapGroup);
        // Only vertical scrolling is allowed, and the overscroll bounce is vertical only.
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setOverscroll(false, true);

        contentContainer.add(scrollPane).width(stage.getWidth()).height(stage.getHeight());
        stage.addActor(contentContainer);
    }

    private void playGuideAudio(String path) {
        if (path != null && Gdx.files.internal(path).exists()) {
            if (!AppAssets.manager.isLoaded(path)) {
                AppAssets.manager.load(path, Sound.class);
                AppAssets.manager.finishLoadingAsset(path);
            }
            // Stopping the previous clip keeps two guide lines from overlapping.
            if (currentSound != null) currentSound.stop();

            currentSound = AppAssets.manager.get(path, Sound.class);
            currentSoundId = currentSound.play(1.0f);

        }
    }

    public void resetIdleTimer() {
        idleTimer = 0f;
        if (isIdleHandVisible && handGuideImage != null) {
            handGuideImage.clearActions();
            // Existing actions are cleared first to stop the endless tapping loop. The image then
            // fades out over 0.2 seconds and removes itself from the map.
            handGuideImage.addAction(Actions.sequence(Actions.fadeOut(0.2f), Actions.removeActor()));
            isIdleHandVisible = false;
        }
    }

    private void showIdleGuide() {
        if (activePin == null) return;

        Preferences profilePrefs = Gdx.app.getPreferences("aldalin_profile");
        // The flag is saved when the hand first appears, not when it is tapped, so the guide will
        // not return in later sessions.
        profilePrefs.putBoolean("has_seen_roadmap_hand", true);
        profilePrefs.flush();
        hasSeenRoadmapHand = true;

        float fingerTipOffsetX = activePin.getWidth() / 2f;
        // Since 193 is the hand's height, the image's top edge sits at the pin's vertical centre
        // and its left edge at the pin's horizontal centre.
        float fingerTipOffsetY = (activePin.getHeight() / 2f) - 193f;

        float startX = activePin.getX() + fingerTipOffsetX;
        float startY = activePin.getY() + fingerTipOffsetY;

        // One hand image is created lazily and reused, and it is re-added to the map only after
        // resetIdleTimer has removed it.
        if (handGuideImage == null) {
            Texture handTex = AppAssets.manager.get("ui/handguid.png", Texture.class);
            handGuideImage = new Image(handTex);
            handGuideImage.setSize(100f, 193f);
            handGuideImage.setTouchable(Touchable.disabled);
        }

        handGuideImage.setPosition(startX, startY);
        handGuideImage.getColor().a = 1f;
        handGuideImage.clearActions();

        float tapDist = 15f;
        // This loops forever, moving 15 units down-left and back over 0.4 seconds each way to look
        // like a tap.
        handGuideImage.addAction(Actions.forever(
                Actions.sequence(
                        Actions.moveBy(-tapDist, -tapDist, 0.4f, Interpolation.sine),
                        Actions.moveBy(tapDist, tapDist, 0.4f, Interpolation.sine)
                )
        ));

        if (!handGuideImage.hasParent()) {
            mapGroup.addActor(handGuideImage);
        }

        isIdleHandVisible = true;
    }

    private void handlePinClick(String gameId, boolean isActive, boolean isCompleted) {

        if (AppAssets.manager.isLoaded("audio/assets/click.mp3")) {
            AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play(1.0f);
        }

        // Completed pins can be replayed. Only locked pins give the negative sound instead of a
        // game.
        if (isActive || isCompleted) {
            System.out.println("ورود به مینی‌گیم یکپارچه برای دسته‌بندی مشخص با شناسه: " + gameId);

            if (game.gameManager != null) {
                game.gameManager.launchMiniGame(game, letterStringId, gameId);
            }

        } else {
            playYouzinLockedMessage();
        }
    }

    public void startEntranceAnimations() {
        // layout must run first so that getMaxY reflects the map height. Scrolling to maxY shows
        // the bottom of the map, where the first pin sits.
        scrollPane.layout();
        scrollPane.setScrollY(scrollPane.getMaxY());

        float delay = 0f;
        float staggerInterval = 0.08f;

        for (int i = 0; i < pinNodesList.size(); i++) {
            PinNode pin = pinNodesList.get(i);
            pin.addAction(Actions.sequence(
                    Actions.delay(delay),
                    Actions.scaleTo(1.2f, 1.2f, 0.2f, Interpolation.swingOut),
                    Actions.scaleTo(1.0f, 1.0f, 0.1f)
            ));
            // Pin i starts after 0.08 * i seconds. With seven pins the delay ends at 0.56, so the
            // welcome voice is queued at 0.66 seconds.
            delay += staggerInterval;
        }

        stage.addAction(Actions.sequence(
                Actions.delay(delay + 0.1f),
                Actions.run(this::playYouzinWelcomeMessage)
        ));
    }

    private void playYouzinLockedMessage() {
        System.out.println("یوزین: اول درس‌های قبلی رو تموم کن!");
        if (AppAssets.manager.isLoaded("audio/assets/negative.mp3")) {
            AppAssets.manager.get("audio/assets/negative.mp3", Sound.class).play();
        }
    }

    private void playYouzinWelcomeMessage() {
        playGuideAudio(getLetterVoicePath());
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onTransitionCompleted() {
        super.onTransitionCompleted();
        // Running the animations only after the transition finishes lets the player see the pins
        // pop in.
        startEntranceAnimations();
    }

    @Override
    public void render(float delta) {
        // The light blue clear colour shows wherever the map does not cover the screen.
        Gdx.gl.glClearColor(0.85f, 0.92f, 1.0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        super.render(delta);

        // Once the guide has been shown, the timer stops counting, so the hand cannot come back in
        // this session either.
        if (!hasSeenRoadmapHand) {
            idleTimer += delta;
            if (idleTimer >= 10f && !isIdleHandVisible) {
                showIdleGuide();
            }
        }
    }

    @Override
    public void hide() {
        super.hide();
        // The guide voice is stopped both when the screen is hidden and when it is disposed.
        if (currentSound != null) {
            currentSound.stop();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        if (currentSound != null) {
            currentSound.stop();
        }
    }
}
