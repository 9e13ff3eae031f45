/*
 * Runs a five-round letter lesson on one scene2d stage: each round builds its own actors, waits
 * for the child to finish a task, then calls onRoundWon. generateLevelData picks the round from
 * currentRound and finds that letter's lesson data in the AppAssets lists by letterId; a round
 * with no data calls onRoundWon at once. render starts the round's guide clip once this screen is
 * the game's current screen, and drives an idle timer that shows a tapping hand. All rounds share
 * introStarted, hasPlayedOnceInRound and one currentLocalMusic slot. Multi-step timing is chained
 * through stage actions with delays and custom Actions that poll Music state.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.CatchLessonData;
import ir.aldalin.game.logic.GridLessonData;
import ir.aldalin.game.logic.HelperItem;
import ir.aldalin.game.logic.SortingLessonData;
import ir.aldalin.game.logic.TracingLessonData;
import ir.aldalin.game.logic.UnboxingData;
import ir.aldalin.game.managers.AppAssets;

import java.util.ArrayList;

/**
 * صحنه بازی کشف حروف - Letter Discovery Game Screen
 * مراحل (Rounds):
 * Round 1: جعبه جادویی و کشف حرف (Magic Box)
 * Round 2: انتخاب کارت درست برای تصویر (Visual Task)
 * Round 3: انداختن اشیاء درست در جعبه با درگ کردن (Object Match)
 * Round 4: گرفتن حروف درست با سبد (Catcher Basket)
 * Round 5: پیدا کردن حروف درست در جدول (Letter Grid)
 */
public class LetterDiscoveryGameScreen extends BaseMiniGameScreen {

    // ═══════════════════════════════════════════════════════════════════════════════════════════
    // عناصر رابط کاربری (UI Group Members)
    // ═══════════════════════════════════════════════════════════════════════════════════════════
    // برای هر مرحله گروه مجزایی تعریف می‌شود که مانند یک "صحنه" مستقل می‌آید و می‌رود.
    private Image panelLetterRound1, questionSlot, wordDisplayImage, bucket, catcherBasket;
    /**
     * Lid and base of the round-one box. The fourth tap throws the lid up and fades the base,
     * uncovering the letter images stacked between them.
     */
    private Image boxLid, boxBase;
    /**
     * One root group per round, plus autoTraceGroup for the auto-drawn letter shape. For rounds
     * three to five, showIdleGuide adds the round group's offset to a child's position to get
     * stage coordinates.
     */
    private Group boxGroup, visualTaskGroup, matchingMainGroup, catchMainGroup, gridMainGroup, autoTraceGroup;

    /** موسیقی محلی در حال پخش در مرحله جاری */
    private Music currentLocalMusic;

    /** شمارنده ضربه‌ها روی جعبه مرحله اول */
    private int unboxTapCount = 0;
    /**
     * Taps below this count only shake the box. The tap that brings unboxTapCount up to this value
     * opens it.
     */
    private final int MAX_UNBOX_TAPS = 4;

    /** آرایه‌هایی برای نگهداشتن حروف و تصاویر کمکی مرحله اول و ترسیم خودکار خط */
    private ArrayList<Image> outcomingLetters, helperImages;
    /**
     * For each letter image, x holds the start second and y the end second of its window in the
     * intro clip. Entries match outcomingLetters by index.
     */
    private ArrayList<Vector2> outcomingLettersTimings;
    /**
     * Brush centres added one by one during auto tracing, in autoTraceGroup's local space, and
     * drawn by the stroke canvas in insertion order.
     */
    private ArrayList<Vector2> autoTracePoints;
    /**
     * Runs parallel to autoTracePoints: the draw loop reads both lists at the same index, so they
     * must be filled and cleared together.
     */
    private ArrayList<Color> autoTraceColors;
    /**
     * A 150x150 white disc built once by createBrushTextures and reused for every helper's
     * tracing. The batch tint colours it.
     */
    private Texture autoBrushTexture;
    /** Textures loadTextureSafe read from files, one per path; released in dispose. */
    private final ObjectMap<String, Texture> fileTextures = new ObjectMap<>();
    /** The white confetti square, built on the first burst and released in dispose. */
    private Texture confettiTexture;
    private Group lettersContainer; // ظرف حروف جدول مرحله پنجم

    /** داده‌های درس هر مرحله */
    private UnboxingData currentUnboxingData;
    /**
     * Each of these is found by matching letterId against the AppAssets lists. setupUnboxingRound
     * resets only currentUnboxingData, so the others keep any earlier value when no entry matches.
     */
    private TracingLessonData currentTracingData;
    private SortingLessonData currentSortingData;
    private CatchLessonData currentCatchData;
    private GridLessonData currentGridData;

    // ═══════════════════════════════════════════════════════════════════════════════════════════
    // متغیرهای حالت و کنترل منطقی (State & Control Variables)
    // ═══════════════════════════════════════════════════════════════════════════════════════════
    private ArrayList<Image> visualOptions;

    // Round 3 (شناسایی و جور کردن)
    private int correctItemsFound, totalCorrectItems;
    /**
     * The round-three item the child last tapped. Only this item can be dragged, and only while
     * isDragEnabledForCurrent is true.
     */
    private Image currentlySelectedItem;
    /**
     * Set true when the selected item's clip ends, or at once if it has none. Set false on a new
     * selection, a wrong drop or a successful drop.
     */
    private boolean isDragEnabledForCurrent;

    // Round 4 (گرفتن حروف)
    private int catchScore;
    /**
     * Gates both the spawn/collision action and basket dragging. It turns false when the target
     * score is reached, so no further letters fall.
     */
    private boolean isCatchingActive;

    // Round 5 (جدول حروف)
    private int gridScore;
    /**
     * Correct cells the child must tap in round five. Each reshuffle also places only this many
     * minus the ones already found.
     */
    private final int TARGET_GRID_SCORE = 5;
    /**
     * Seconds left before the grid is reshuffled. setupGridRound and each timeout set it to
     * 12, and only the action built there reads it, so the constructor's 15 is replaced first.
     */
    private float roundTimer;
    /**
     * Turns false once the target is reached. This stops the countdown and makes the grid cells
     * ignore further taps.
     */
    private boolean isGridGameActive;

    /**
     * Passes every argument to the base screen, then creates the lists shared across rounds. It
     * fills roundAudioPaths slots 0 to 4, which render reads as currentRound - 1; round 1
     * therefore plays unboxing.mp3 and round 5 grid.mp3.
     */
    public LetterDiscoveryGameScreen(AldalinGame game, String letterId, String pinId, String gameType,
            GameMode gameMode, int difficultyLevel, int totalRounds) {
        super(game, letterId, pinId, gameType, gameMode, difficultyLevel, totalRounds);
        autoTracePoints = new ArrayList<>();
        autoTraceColors = new ArrayList<>();
        visualOptions = new ArrayList<>();
        roundTimer = 15.0f;

        // مسیر صدای راهنمای هر مرحله
        roundAudioPaths[0] = "audio/rounds/unboxing.mp3";
        roundAudioPaths[1] = "audio/rounds/sher.mp3";
        roundAudioPaths[2] = "audio/rounds/sorting.mp3";
        roundAudioPaths[3] = "audio/rounds/catch.mp3";
        roundAudioPaths[4] = "audio/rounds/grid.mp3";
    }

    /**
     * ساخت پس‌زمینه بازی که در سراسر مراحل ثابت است
     */
    @Override
    protected void setupGameUI() {
        // The background comes from AppAssets.manager, so it must already be loaded;
        // AssetManager.get throws for an asset that is not loaded.
        Texture bgTex = AppAssets.manager.get("ui/bg.jpg", Texture.class);
        Image bg = new Image(bgTex);
        bg.setFillParent(true);

        // Made untouchable so the full-screen image, added first, does not take hits meant for the
        // round actors added above it.
        bg.setTouchable(Touchable.disabled);
        stage.addActor(bg);

        // 🖐️ گرفتن لمس عمومی برای حذف راهنمای دست و ریست تایمر بیکاری
        stage.addListener(new InputListener() {
            // The listener sits on the stage root, so touchDowns on any actor bubble up to it.
            // Each one marks the round as played, which stops the idle hand for this round, and
            // restarts the idle count.
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                hasPlayedOnceInRound = true;
                isIdleHandVisible = false;
                resetIdleTimer();

                if (handGuideImage != null && handGuideImage.hasParent()) {
                    handGuideImage.remove(); // ناپدید شدن فوری نشانگر دست با اولین لمس
                }
                return false; // لمس به عنوان رسیدگی‌شده علامت نمی‌خورد
            }
        });
    }

    /**
     * Returns true only while the game is showing this screen. render uses it to hold back the
     * round intro until the screen is active.
     */
    private boolean checkBalloonsGone() {
        return (game.getScreen() == this);
    }

    // ─── ثبت خطا ─────────────────────────────────────────────────
    @Override
    protected void triggerMistake() {
        // The base handling runs first; the log line then records which round the mistake happened
        // in.
        super.triggerMistake();
        Gdx.app.log("Aldalin_Score",
                "❌ خطا در بازی کشف حروف (راند " + currentRound + ") ثبت شد.");
    }

    /**
     * Computes a stage-space target for the current round and places the hand so its top centre
     * sits on it, then loops a tap motion. If the round's target is not ready it returns without
     * setting isIdleHandVisible, so render calls it again on each later frame until the hand can
     * be placed.
     */
    @Override
    protected void showIdleGuide() {
        // تعیین مختصات دست راهنما بر روی المان هدف مرحله فعلی
        float targetX = 0;
        float targetY = 0;
        float stageW = stage.getWidth();
        float stageH = stage.getHeight();

        switch (currentRound) {
            case 1:
                // Round one stops pointing once the box has opened, because the opening tap
                // disables the group's touch.
                if (boxGroup == null || !boxGroup.isTouchable())
                    return;
                targetX = boxGroup.getX() + boxGroup.getWidth() / 2f;
                targetY = boxGroup.getY() + boxGroup.getHeight() / 2f;
                break;
            case 2:
                // Round two waits until the answer slot is revealed, then points at the stage
                // centre rather than at a particular card.
                if (questionSlot == null || !questionSlot.isVisible())
                    return;
                targetX = stageW / 2f;
                targetY = stageH / 2f;
                break;
            case 3:
                if (bucket == null || matchingMainGroup == null)
                    return;
                // The bucket, basket and letter container are children of their round group, so
                // the group's position is added to reach stage coordinates.
                targetX = bucket.getX() + bucket.getWidth() / 2f + matchingMainGroup.getX();
                targetY = bucket.getY() + bucket.getHeight() / 2f + matchingMainGroup.getY();
                break;
            case 4:
                if (catcherBasket == null || catchMainGroup == null)
                    return;
                targetX = catcherBasket.getX() + catcherBasket.getWidth() / 2f + catchMainGroup.getX();
                targetY = catcherBasket.getY() + catcherBasket.getHeight() / 2f + catchMainGroup.getY();
                break;
            case 5:
                if (lettersContainer == null || gridMainGroup == null)
                    return;
                targetX = lettersContainer.getX() + lettersContainer.getWidth() / 2f + gridMainGroup.getX();
                targetY = lettersContainer.getY() + lettersContainer.getHeight() / 2f + gridMainGroup.getY();
                break;
            default:
                return;
        }

        // 💡 نوک انگشت اشاره در بالای تصویر دست (100x193) روی هدف قرار می‌گیرد
        float handX = targetX - 50f;
        // Example: a target at (540, 960) puts the 100x193 hand at (490, 767), so the middle of
        // its top edge, the fingertip, lands on the target.
        float handY = targetY - 193f;

        if (handGuideImage == null) {
            Texture handTex = AppAssets.manager.get("ui/handguid.png", Texture.class);
            handGuideImage = new Image(handTex);
            handGuideImage.setSize(100f, 193f);
            handGuideImage.setTouchable(Touchable.disabled);
        }

        handGuideImage.setPosition(handX, handY);
        // Restores full alpha and clears earlier actions, so a repeat call does not stack a second
        // forever loop on the first.
        handGuideImage.getColor().a = 1f;
        handGuideImage.clearActions();

        // انیمیشن ضربه زدن (tap animation):
        handGuideImage.addAction(Actions.forever(Actions.sequence(
                Actions.moveBy(-15f, -15f, 0.4f, Interpolation.sine),
                Actions.moveBy(15f, 15f, 0.4f, Interpolation.sine))));

        // The image is created and added once; later calls only move it and restart the animation.
        if (!handGuideImage.hasParent()) {
            stage.addActor(handGuideImage);
        }

        // Order matters: the hand goes above the round actors, then both HUD layers go above the
        // hand.
        handGuideImage.toFront();
        if (hudGroup != null)
            hudGroup.toFront();
        if (game.globalHud != null)
            game.globalHud.toFront();

        // Keeps render from calling this every frame until a touch clears the flag.
        isIdleHandVisible = true;
    }

    @Override
    public void render(float delta) {
        super.render(delta);

        // شروع مرحله وقتی این صفحه، صفحه فعال بازی است
        if (!introStarted && checkBalloonsGone()) {
            // The intro runs once per round: generateLevelData and show reset introStarted, so the
            // first frame while this screen is current plays the guide clip. The box, round-three
            // items, basket and grid cells ignore input until then.
            introStarted = true;
            int roundIndex = currentRound - 1;
            // The bounds and null check stop a round outside 1 to 5, or an empty slot, from
            // playing anything.
            if (roundIndex >= 0 && roundIndex < roundAudioPaths.length && roundAudioPaths[roundIndex] != null) {
                playGuideAudio(roundAudioPaths[roundIndex]);
            }
        }

        // مدیریت تایمر بیکاری دست راهنما (Idle Guide Timer)
        if (introStarted && !isIdleHandVisible && !hasPlayedOnceInRound) {
            // Idle time counts only after the intro starts, while no hand is shown, and until the
            // first touch of the round. Example: ten seconds with no touch call showIdleGuide;
            // after any touch the hand does not return until the next round.
            idleTimer += delta;
            if (idleTimer >= 10f) { // 10 ثانیه بیکاری کودک
                showIdleGuide();
            }
        }
    }

    /**
     * ساخت محتوای مرحله بر اساس راند جاری بازی
     */
    @Override
    protected void generateLevelData() {
        // Resets the per-round flags before building, so the new round waits for its own intro and
        // starts a fresh idle count.
        introStarted = false;
        hasPlayedOnceInRound = false;
        resetIdleTimer();

        // academicType and cognitiveType are set for each round before its actors are built. A
        // currentRound outside 1 to 5 builds nothing and calls onRoundWon at once.
        switch (currentRound) {
            case 1:
                academicType = "reading";
                cognitiveType = "visualDiscrimination";
                setupUnboxingRound();
                break;
            case 2:
                academicType = "reading";
                cognitiveType = "visualDiscrimination";
                setupVisualTaskRound();
                break;
            case 3:
                academicType = "phonological";
                cognitiveType = "logic";
                setupObjectMatchingRound();
                break;
            case 4:
                academicType = "visual";
                cognitiveType = "motorSkills";
                setupCatchGameRound();
                break;
            case 5:
                academicType = "visual";
                cognitiveType = "focus";
                setupGridRound();
                break;
            default:
                onRoundWon();
                return;
        }

        // لایه‌های HUD روی تمام المان‌های مرحله جدید
        if (hudGroup != null)
            hudGroup.toFront();
        if (game.globalHud != null)
            game.globalHud.toFront();
    }

    /**
     * ساخت بافت دایره‌ای قلم برای ترسیم خودکار
     */
    private void createBrushTextures() {
        // Builds the brush once: a transparent 150x150 pixmap with a white disc of radius 75 at
        // its centre. The pixmap is disposed after upload, and linear filtering softens the disc's
        // edge when drawn.
        if (autoBrushTexture == null) {
            Pixmap p = new Pixmap(150, 150, Pixmap.Format.RGBA8888);
            p.setColor(1, 1, 1, 0f);
            p.fill();
            p.setColor(Color.WHITE);
            p.fillCircle(75, 75, 75);
            autoBrushTexture = new Texture(p);
            autoBrushTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            p.dispose();
        }
    }

    // MARK: - مرحله اول: جعبه شگفت‌انگیز و نمایش حروف (UnboxingRound)
    private void setupUnboxingRound() {
        // Round one resets the tap count and lists, then finds the tracing and unboxing data for
        // this letter. It builds a hidden letter panel and a box that grows from scale 0. Children
        // are added base first, then letters, then lid, so the lid covers the letters until it
        // flies off.
        unboxTapCount = 0;
        outcomingLetters = new ArrayList<>();
        outcomingLettersTimings = new ArrayList<>();
        helperImages = new ArrayList<>();
        currentUnboxingData = null;

        createBrushTextures();

        // داده ترسیم حرف جاری
        if (AppAssets.tracingDataList != null) {
            // Linear search by id; the first match wins.
            for (TracingLessonData data : AppAssets.tracingDataList) {
                if (letterId.equals(data.id)) {
                    currentTracingData = data;
                    break;
                }
            }
        }

        float stageW = stage.getWidth();
        float stageH = stage.getHeight();
        float panelSize = 1000f;

        panelLetterRound1 = new Image(AppAssets.manager.get("ui/bg_panel_letter.png", Texture.class));
        panelLetterRound1.setSize(panelSize, panelSize);
        // The panel is centred horizontally and set 290 below the stage centre. It stays invisible
        // at alpha 0 until the box opens.
        panelLetterRound1.setPosition(stageW / 2f - panelSize / 2f, stageH / 2f - 290f);
        panelLetterRound1.setOrigin(Align.center);
        panelLetterRound1.getColor().a = 0f;
        stage.addActor(panelLetterRound1);

        float boxSize = 700f;
        boxGroup = new Group();
        boxGroup.setSize(boxSize, boxSize);
        // The box is centred, then moved 300 lower. Its centre origin makes the elastic scale-in
        // grow from the middle.
        boxGroup.setPosition(stageW / 2f - boxSize / 2f, stageH / 2f - boxSize / 2f - 300f);
        boxGroup.setOrigin(Align.center);
        boxGroup.setScale(0f);
        boxGroup.addAction(Actions.scaleTo(1f, 1f, 1.2f, Interpolation.elasticOut));

        // داده جعبه حرف جاری
        if (AppAssets.unboxingDataList != null) {
            for (UnboxingData data : AppAssets.unboxingDataList) {
                if (letterId.equals(data.letterId)) {
                    currentUnboxingData = data;
                    break;
                }
            }
        }

        boxBase = new Image(AppAssets.manager.get("ui/box_base.png", Texture.class));
        boxBase.setSize(boxSize, boxSize);
        boxGroup.addActor(boxBase);

        // Each letter image starts at (200, 200) inside the 700 box, which centres a 300 image
        // (200 + 150 = 350). It is at scale 0, so it stays hidden until the box opens.
        if (currentUnboxingData != null && currentUnboxingData.letterImages != null
                && !currentUnboxingData.letterImages.isEmpty()) {
            for (int i = 0; i < currentUnboxingData.letterImages.size(); i++) {
                Texture lTex = loadTextureSafe(currentUnboxingData.letterImages.get(i));
                Image lImg = new Image(lTex);
                float targetSize = 300f;
                lImg.setSize(targetSize, targetSize);
                lImg.setPosition(200f, 200f);
                lImg.setOrigin(Align.center);
                lImg.setScale(0f);

                boxGroup.addActor(lImg);
                outcomingLetters.add(lImg);

                // بازه زمانی هر حرف در صدای معرفی: از شروع خودش تا شروع حرف بعدی
                float start = 0f;
                float end = 0f;
                // Example: imageStartTimes [1.0, 2.5] gives windows (1.0, 2.5) and (2.5, 5.5); the
                // last letter gets a fixed 3 seconds. Missing times leave the window at (0, 0).
                if (currentUnboxingData.imageStartTimes != null
                        && currentUnboxingData.imageStartTimes.size() > i) {
                    start = currentUnboxingData.imageStartTimes.get(i);
                    end = i + 1 < currentUnboxingData.imageStartTimes.size()
                            ? currentUnboxingData.imageStartTimes.get(i + 1)
                            : start + 3.0f;
                }
                outcomingLettersTimings.add(new Vector2(start, end));
            }
        } else {
            // With no letter images, one placeholder image with a (0, 0) window keeps the opening
            // and the later steps working on a one-item list.
            Texture lTex = AppAssets.manager.get("ui/target.png", Texture.class);
            Image lImg = new Image(lTex);
            float targetSize = 300f;
            lImg.setSize(targetSize, targetSize);
            lImg.setPosition(200f, 200f);
            lImg.setOrigin(Align.center);
            lImg.setScale(0f);

            boxGroup.addActor(lImg);
            outcomingLetters.add(lImg);
            outcomingLettersTimings.add(new Vector2(0, 0));
        }

        // The lid is added last so it draws over the letters stacked inside.
        boxLid = new Image(AppAssets.manager.get("ui/box_lid.png", Texture.class));
        boxLid.setSize(boxSize, boxSize);
        boxLid.setOrigin(Align.center);
        boxGroup.addActor(boxLid);

        stage.addActor(boxGroup);

        // کلیک کاربر
        boxGroup.addListener(new ClickListener() {
            // The ClickListener is on the group, so a tap anywhere on the base, letters or lid
            // counts as a box tap.
            public void clicked(InputEvent event, float x, float y) {
                handleBoxTap();
            }
        });

        // Round one shows a single remaining task, which the opening tap sets to 0.
        updateRemainingTasksCounter(1);
    }

    /**
     * Taps before the intro are ignored. With MAX_UNBOX_TAPS at 4, taps one to three play a click
     * and shake the box, and tap four opens it. After that the count no longer changes, and the
     * group is untouchable anyway.
     */
    private void handleBoxTap() {
        if (!introStarted)
            return;

        hasPlayedOnceInRound = true;

        if (unboxTapCount < MAX_UNBOX_TAPS) {
            unboxTapCount++;

            if (unboxTapCount < MAX_UNBOX_TAPS) {
                // صدای کلیک و تکان جعبه
                if (AppAssets.manager.isLoaded("audio/assets/click.mp3")) {
                    AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play();
                }
                // Clears any running box action so rapid taps restart the shake, first putting the
                // box back at its full size and start (as placed in setupUnboxingRound). The four
                // moves sum to zero, so a full shake returns the box to its start.
                boxGroup.clearActions();
                boxGroup.setScale(1f);
                boxGroup.setPosition(stage.getWidth() / 2f - 350f, stage.getHeight() / 2f - 350f - 300f);
                boxGroup.addAction(Actions.sequence(
                        Actions.moveBy(15f, 0f, 0.05f),
                        Actions.moveBy(-30f, 0f, 0.1f),
                        Actions.moveBy(30f, 0f, 0.1f),
                        Actions.moveBy(-15f, 0f, 0.05f)));
            } else {
                // آخرین ضربه: جعبه باز می‌شود
                boxGroup.setTouchable(Touchable.disabled);
                // Opening blocks further taps, marks the task done and stops the round's guide
                // clip before the effects start.
                updateRemainingTasksCounter(0);
                stopGuideAudio();

                if (AppAssets.manager.isLoaded("audio/assets/pop.mp3")) {
                    AppAssets.manager.get("audio/assets/pop.mp3", Sound.class).play();
                }

                // پرتاب درب جعبه به بالا
                boxLid.addAction(Actions.parallel(
                        Actions.moveBy(0, 700f, 0.8f, Interpolation.pow2Out),
                        Actions.rotateBy(180f, 0.8f),
                        Actions.fadeOut(0.6f)));
                boxBase.addAction(Actions.fadeOut(0.6f));

                // 350 is half the 700 box, so the confetti starts at the box centre in stage
                // coordinates.
                float centerX = boxGroup.getX() + 350f;
                float centerY = boxGroup.getY() + 350f;
                playConfettiEffect(centerX, centerY);

                if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) {
                    AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
                }

                panelLetterRound1.addAction(Actions.fadeIn(0.8f));

                // Letters fly up into a row centred on x 200 in box coordinates, 300 apart.
                // Example with three letters: totalW 600 and startX -100, so they land at x -100,
                // 200 and 500 at y 710, after delays of 0.2, 0.8 and 1.4 s.
                float duration = 0.8f;
                float delayInc = 0.6f;
                float currentDelay = 0.2f;
                int count = outcomingLetters.size();
                float baseX = 200f;
                float space = 300f;
                float totalW = (count - 1) * space;
                float startX = baseX - (totalW / 2f);

                // بیرون آمدن حروف از جعبه و چیدن آن‌ها در یک ردیف
                for (int i = 0; i < count; i++) {
                    Image letter = outcomingLetters.get(i);
                    float tx = startX + (i * space);
                    float ty = 710f;

                    // A single letter is shown larger, at 2.25 instead of 1.5. The highlight code
                    // later repeats this choice, so the two must stay in step.
                    float scale = (count == 1) ? 2.25f : 1.5f;
                    letter.addAction(Actions.sequence(
                            Actions.delay(currentDelay),
                            Actions.parallel(
                                    Actions.scaleTo(scale, scale, duration, Interpolation.elasticOut),
                                    Actions.moveTo(tx, ty, duration, Interpolation.elasticOut))));
                    // After the loop currentDelay equals 0.2 + 0.6 × count, for example 2.0 s for
                    // three letters. The extra second added below lets the last elastic move
                    // settle before the intro clip starts.
                    currentDelay += delayInc;
                }

                // پس از پایان انیمیشن حروف، صدای معرفی حرف پخش می‌شود
                stage.addAction(Actions.sequence(
                        Actions.delay(currentDelay + 1.0f),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                playLetterAudioAndWait();
                            }
                        })));
            }
        }
    }

    /**
     * پخش صدای معرفی حرف و برجسته کردن هر حرف در بازه زمانی خودش.
     */
    private void playLetterAudioAndWait() {
        // Plays the letter intro clip and, while it runs, lifts and enlarges the letter whose
        // window holds the playback position, dimming the rest. Every path reaches playHelpers
        // after a 2 s pause: no path, a missing file, a clip that has not started within 2 s, a
        // clip that ends, or an exception.
        final String audioPath = currentUnboxingData != null ? currentUnboxingData.letterIntroAudio : null;

        // playHelpers fades the panel, box and letters over 0.5 s, then waits that same 0.5 s
        // before starting helper item 0.
        Runnable playHelpers = new Runnable() {
            @Override
            public void run() {
                if (panelLetterRound1 != null) {
                    panelLetterRound1.addAction(Actions.fadeOut(0.5f));
                }
                if (boxGroup != null) {
                    boxGroup.addAction(Actions.fadeOut(0.5f));
                }
                for (Image l : outcomingLetters) {
                    l.addAction(Actions.fadeOut(0.5f));
                }

                stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        playHelpersSequence(0);
                    }
                })));
            }
        };

        if (audioPath == null || audioPath.trim().isEmpty()) {
            stage.addAction(Actions.sequence(Actions.delay(2.0f), Actions.run(playHelpers)));
            return;
        }

        try {
            final FileHandle file = Gdx.files.internal(audioPath);
            // A missing file skips the clip but keeps the same 2 s pause before the helpers.
            if (!file.exists()) {
                stage.addAction(Actions.sequence(Actions.delay(2.0f), Actions.run(playHelpers)));
                return;
            }

            // Only one local clip is tracked, so a clip that is still playing is stopped before
            // the field is pointed at the new one.
            if (currentLocalMusic != null && currentLocalMusic.isPlaying()) {
                currentLocalMusic.stop();
            }

            currentLocalMusic = Gdx.audio.newMusic(file);
            final Music letterMusic = currentLocalMusic;
            letterMusic.play();

            // This custom Action is polled each frame: returning false keeps it on the stage and
            // true removes it. It waits for isPlaying to turn true, gives up after 2 s of not
            // starting, and otherwise follows the position until playback stops.
            stage.addAction(new Action() {
                private float stateTime = 0f;
                private boolean hasStartedPlaying = false;
                private int lastActiveIndex = -1;

                @Override
                public boolean act(float delta) {
                    if (!hasStartedPlaying) {
                        if (letterMusic.isPlaying()) {
                            hasStartedPlaying = true;
                        } else {
                            stateTime += delta;
                            if (stateTime > 2.0f) {
                                letterMusic.dispose();
                                stage.addAction(Actions.sequence(
                                        Actions.delay(2.0f),
                                        Actions.run(playHelpers)));
                                return true;
                            }
                        }
                        return false;
                    }

                    if (letterMusic.isPlaying()) {
                        float currentPos = letterMusic.getPosition();
                        int activeIndex = -1;

                        // Finds the first letter whose window contains the position. Windows
                        // starting at 0, including the (0, 0) placeholders, never match. At a
                        // shared edge such as 2.5 s between (1.0, 2.5) and (2.5, 5.5), the earlier
                        // letter wins.
                        for (int i = 0; i < outcomingLetters.size(); i++) {
                            Vector2 timing = outcomingLettersTimings.get(i);
                            if (timing.x > 0 && currentPos >= timing.x && currentPos <= timing.y) {
                                activeIndex = i;
                                break;
                            }
                        }

                        // New actions are issued only when the active letter changes; otherwise
                        // the forever bob would restart on every frame.
                        if (activeIndex != lastActiveIndex) {
                            lastActiveIndex = activeIndex;

                            // Example: with several letters, normal scale is 1.5, active 2.025 and
                            // inactive 1.05. With one letter they are 2.25, 3.0375 and 1.575.
                            float normalScale = (outcomingLetters.size() == 1) ? 2.25f : 1.5f;
                            float activeScale = normalScale * 1.35f; // POP scale slightly by ~35%
                            float inactiveScale = normalScale * 0.7f; // dim by scaling down and darkening

                            float idleYOnRay = 710f;
                            float activeYOnRay = 760f; // 50px upwards from ray

                            for (int i = 0; i < outcomingLetters.size(); i++) {
                                Image letter = outcomingLetters.get(i);
                                // clearActions stops the previous bob and tween first, since the
                                // new tweens move to absolute positions.
                                letter.clearActions();

                                // While no window is active, every letter returns to the resting
                                // row at y 710, full white and at normal scale.
                                if (activeIndex == -1) {
                                    letter.addAction(Actions.parallel(
                                            Actions.moveTo(letter.getX(), idleYOnRay, 0.4f, Interpolation.smooth),
                                            Actions.color(Color.WHITE, 0.4f),
                                            Actions.scaleTo(normalScale, normalScale, 0.4f, Interpolation.smooth)));
                                } else {
                                    if (i == activeIndex) {
                                        // toFront keeps the enlarged letter above its neighbours.
                                        // It rises 50 px to 760, then bobs 15 px up and down until
                                        // the next change clears it.
                                        letter.toFront();
                                        letter.addAction(Actions.parallel(
                                                Actions.color(Color.WHITE, 0.3f),
                                                Actions.sequence(
                                                        Actions.moveTo(letter.getX(), activeYOnRay, 0.3f, Interpolation.pow2Out),
                                                        Actions.forever(Actions.sequence(
                                                                Actions.moveBy(0, 15f, 0.50f, Interpolation.sine),
                                                                Actions.moveBy(0, -15f, 0.50f, Interpolation.sine)))),
                                                Actions.scaleTo(activeScale, activeScale, 0.4f, Interpolation.elasticOut)));
                                    } else {
                                        // The other letters settle on the resting row, tinted grey
                                        // at 0.6 alpha and shrunk.
                                        letter.addAction(Actions.parallel(
                                                Actions.moveTo(letter.getX(), idleYOnRay, 0.4f, Interpolation.pow2Out),
                                                Actions.color(new Color(0.4f, 0.4f, 0.4f, 0.6f), 0.4f),
                                                Actions.scaleTo(inactiveScale, inactiveScale, 0.4f,
                                                        Interpolation.swingIn)));
                                    }
                                }
                            }
                        }
                        return false;
                    } else {
                        // Once playback stops, the letters return to the resting look, the clip is
                        // disposed and the helpers start 2 s later.
                        float scale = (outcomingLetters.size() == 1) ? 2.25f : 1.5f;
                        for (Image l : outcomingLetters) {
                            l.clearActions();
                            l.addAction(Actions.parallel(
                                    Actions.moveTo(l.getX(), 710f, 0.4f, Interpolation.smooth),
                                    Actions.color(Color.WHITE, 0.4f),
                                    Actions.scaleTo(scale, scale, 0.4f, Interpolation.smooth)));
                        }
                        letterMusic.dispose();
                        stage.addAction(Actions.sequence(
                                Actions.delay(2.0f),
                                Actions.run(playHelpers)));
                        return true;
                    }
                }
            });

        } catch (Exception e) {
            // Any exception while opening or playing the clip falls back to the same 2 s delay
            // before the helpers.
            stage.addAction(Actions.sequence(Actions.delay(2.0f), Actions.run(playHelpers)));
        }
    }

    /**
     * نمایش پشت سر هم آیتم‌های کمکی: تصویر، ترسیم خودکار شکل حرف و پخش صدای هر آیتم.
     * پس از آخرین آیتم، مرحله اول تمام می‌شود.
     */
    private void playHelpersSequence(int index) {
        // Shows helper items one at a time. Each item can auto-trace the letter shape, show an
        // image and play a clip, and proceedToNextItem calls this again with index + 1. Once index
        // passes the end of the list, or there is no list, round one exits.
        if (currentUnboxingData == null || currentUnboxingData.helpers == null
                || index >= currentUnboxingData.helpers.size()) {
            exitRoundOne();
            return;
        }

        // پاک کردن ترسیم آیتم قبلی
        if (autoTraceGroup != null) {
            autoTraceGroup.remove();
            autoTraceGroup = null;
        }
        // The trace lists are shared with the draw loop, so they are emptied before the new item
        // starts recording points.
        autoTracePoints.clear();
        autoTraceColors.clear();

        HelperItem help = currentUnboxingData.helpers.get(index);
        boolean hasImage = (help.imagePath != null && !help.imagePath.trim().isEmpty());

        // ترسیم خودکار نقطه به نقطه شکل حرف
        if (hasImage && currentTracingData != null && currentTracingData.shapes != null
                && currentTracingData.shapes.size > 0) {
            // Shapes cycle with the helper index; for example, three helpers over two shapes use
            // shapes 0, 1, 0. Only helpers that have an image are traced.
            int shapeIndex = index % currentTracingData.shapes.size;
            final TracingLessonData.TracingShape targetShape = currentTracingData.shapes.get(shapeIndex);

            autoTraceGroup = new Group();
            autoTraceGroup.setSize(1000f, 1000f);
            autoTraceGroup.setOrigin(Align.center);
            autoTraceGroup.setScale(1.0f);
            // A 1000x1000 group centred on the stage and raised 50 px; the recorded points are in
            // this space.
            autoTraceGroup.setPosition((stage.getWidth() - 1000f) / 2f, (stage.getHeight() - 1000f) / 2f + 50f);
            stage.addActor(autoTraceGroup);

            // Draws the brush disc centred on each recorded point, offset by half the 150 px
            // texture. It uses the point colour with the parent alpha, so fading the group fades
            // the strokes. The batch colour is reset to white afterwards so later actors are not
            // tinted.
            final com.badlogic.gdx.scenes.scene2d.Actor strokeCanvas = new com.badlogic.gdx.scenes.scene2d.Actor() {
                @Override
                public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {
                    for (int i = 0; i < autoTracePoints.size(); i++) {
                        Vector2 p = autoTracePoints.get(i);
                        Color c = autoTraceColors.get(i);
                        batch.setColor(c.r, c.g, c.b, parentAlpha);
                        batch.draw(autoBrushTexture, getX() + p.x - 75f, getY() + p.y - 75f);
                    }
                    batch.setColor(Color.WHITE);
                }
            };
            strokeCanvas.setSize(1000f, 1000f);
            autoTraceGroup.addActor(strokeCanvas);

            // The stroke outline image is added after the canvas, so it draws over the brush
            // marks.
            Image bgShape = new Image(loadTextureSafe(targetShape.strokeTexturePath));
            bgShape.setSize(1000f, 1000f);
            autoTraceGroup.addActor(bgShape);

            // One sequence reveals the points on a timer: each point waits 0.035 s and then
            // appends itself, and each stroke ends with a 0.2 s pause. Example: a 40-point stroke
            // takes 1.4 s plus the pause.
            SequenceAction animSeq = Actions.sequence();
            for (int sIdx = 0; sIdx < targetShape.strokes.size; sIdx++) {
                TracingLessonData.TracingStroke stroke = targetShape.strokes.get(sIdx);
                // Every stroke uses the same magenta tint.
                final Color strokeColor = Color.MAGENTA;

                for (int pIdx = 0; pIdx < stroke.points.size; pIdx++) {
                    final TracingLessonData.TracingPoint pt = stroke.points.get(pIdx);
                    animSeq.addAction(Actions.delay(0.035f));
                    animSeq.addAction(Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            autoTracePoints.add(new Vector2(pt.x, pt.y));
                            autoTraceColors.add(strokeColor);
                        }
                    }));
                }
                animSeq.addAction(Actions.delay(0.2f));
            }
            autoTraceGroup.addAction(animSeq);
        }

        // نمایش تصویر کمکی در پایین صفحه
        final Image helperImg;
        // The helper image, 500x188, starts centred at y 100 at scale 0, then pops to full size
        // while rising to y 250.
        if (hasImage) {
            Texture tex = loadTextureSafe(help.imagePath);
            helperImg = new Image(tex);
            float hw = 500f;
            float hh = 188f;
            helperImg.setSize(hw, hh);
            float tx = (stage.getWidth() - hw) / 2f;
            float ty = 100f;
            helperImg.setPosition(tx, ty);
            helperImg.setOrigin(Align.center);
            helperImg.setScale(0f);
            stage.addActor(helperImg);

            helperImg.addAction(Actions.parallel(
                    Actions.scaleTo(1f, 1f, 0.8f, Interpolation.elasticOut),
                    Actions.moveTo(tx, ty + 150f, 0.8f, Interpolation.elasticOut)));
        } else {
            helperImg = null;
        }

        // Recurses on the next index. Each call clears the previous item's trace at its start.
        Runnable nextHelper = new Runnable() {
            @Override
            public void run() {
                playHelpersSequence(index + 1);
            }
        };

        // Shrinks and removes the image and the current trace group, then runs the next helper
        // after the same 0.5 s. autoTraceGroup is read when this runs, not when it was built.
        Runnable proceedToNextItem = new Runnable() {
            @Override
            public void run() {
                // جمع شدن تصویر و ترسیم و رفتن به آیتم بعدی
                if (hasImage && helperImg != null) {
                    helperImg.addAction(Actions.sequence(
                            Actions.scaleTo(0f, 0f, 0.5f, Interpolation.swingIn),
                            Actions.removeActor()));
                }

                if (autoTraceGroup != null) {
                    autoTraceGroup.addAction(Actions.sequence(
                            Actions.scaleTo(0f, 0f, 0.5f, Interpolation.swingIn),
                            Actions.removeActor()));
                }

                stage.addAction(Actions.sequence(
                        Actions.delay(0.5f),
                        Actions.run(nextHelper)));
            }
        };

        String audioPath = help.audioPath;

        // پخش صدای آیتم کمکی
        if (audioPath == null || audioPath.isEmpty()) {
            // With no clip, the item stays for 3.5 s if it has an image (1.5 + 2.0) and 2.0 s if
            // it has none.
            float helperDuration = 2.0f;
            float displayTime = hasImage ? 1.5f : 0.0f;
            stage.addAction(Actions.sequence(
                    Actions.delay(displayTime),
                    Actions.delay(helperDuration),
                    Actions.run(proceedToNextItem)));
            return;
        }

        try {
            FileHandle file = Gdx.files.internal(audioPath);
            // A missing clip file moves on after 2 s with an image, or at once without one.
            if (!file.exists()) {
                float displayTime = hasImage ? 2.0f : 0.0f;
                stage.addAction(Actions.sequence(
                        Actions.delay(displayTime),
                        Actions.run(proceedToNextItem)));
                return;
            }

            if (currentLocalMusic != null && currentLocalMusic.isPlaying()) {
                currentLocalMusic.stop();
            }

            currentLocalMusic = Gdx.audio.newMusic(file);
            final Music helperMusic = currentLocalMusic;
            helperMusic.play();

            // Follows the same polling pattern as the letter clip. stateTime counts from the first
            // frame, and the action gives up if the clip has not started after 2 s; otherwise it
            // waits for playback to end. Both cases dispose the clip and move on after another 2
            // s.
            stage.addAction(new Action() {
                private float stateTime = 0f;
                private boolean hasStartedPlaying = false;

                @Override
                public boolean act(float delta) {
                    stateTime += delta;
                    if (!hasStartedPlaying) {
                        if (helperMusic.isPlaying()) {
                            hasStartedPlaying = true;
                        } else if (stateTime > 2.0f) {
                            helperMusic.dispose();
                            stage.addAction(Actions.sequence(
                                    Actions.delay(2.0f),
                                    Actions.run(proceedToNextItem)));
                            return true;
                        }
                        return false;
                    } else {
                        if (!helperMusic.isPlaying()) {
                            helperMusic.dispose();
                            stage.addAction(Actions.sequence(
                                    Actions.delay(2.0f),
                                    Actions.run(proceedToNextItem)));
                            return true;
                        }
                        return false;
                    }
                }
            });

        } catch (Exception e) {
            // Any exception while opening or playing the clip still advances to the next item
            // after 2 s.
            stage.addAction(Actions.sequence(Actions.delay(2.0f), Actions.run(proceedToNextItem)));
        }
    }

    /**
     * Plays the win sound and fades the round-one actors over 0.5 s. After 1.5 s it removes them
     * and calls onRoundWon, so the fades finish before removal.
     */
    private void exitRoundOne() {
        if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) {
            AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
        }

        // محو شدن المان‌های مرحله اول
        if (panelLetterRound1 != null)
            panelLetterRound1.addAction(Actions.fadeOut(0.5f));
        if (boxGroup != null)
            boxGroup.addAction(Actions.fadeOut(0.5f));
        if (helperImages != null) {
            for (Image img : helperImages) {
                img.addAction(Actions.fadeOut(0.5f));
            }
        }
        if (autoTraceGroup != null) {
            autoTraceGroup.addAction(Actions.fadeOut(0.5f));
        }

        // ▶️ پس از ۱.۵ ثانیه المان‌ها حذف می‌شوند و مرحله تمام می‌شود.
        stage.addAction(Actions.sequence(
                Actions.delay(1.5f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        if (panelLetterRound1 != null)
                            panelLetterRound1.remove();
                        if (boxGroup != null)
                            boxGroup.remove();
                        if (helperImages != null) {
                            for (Image img : helperImages)
                                img.remove();
                        }
                        if (autoTraceGroup != null)
                            autoTraceGroup.remove();

                        onRoundWon();
                    }
                })));
    }

    // MARK: - مرحله دوم: انتخاب کارت درست با درگ کردن (VisualTaskRound)
    private void setupVisualTaskRound() {
        // Round two reads the visualTask from this letter's unboxing entry. The search runs again
        // because round one may not have run on this screen, which leaves the field unset.
        if (AppAssets.unboxingDataList != null) {
            for (UnboxingData data : AppAssets.unboxingDataList) {
                if (letterId.equals(data.letterId)) {
                    currentUnboxingData = data;
                    break;
                }
            }
        }

        startVisualTask();
    }

    private void startVisualTask() {
        // With no visual task, the round ends through the normal exit animation.
        if (currentUnboxingData == null || currentUnboxingData.visualTask == null) {
            exitVisualTaskRound();
            return;
        }

        visualTaskGroup = new Group();
        visualTaskGroup.setSize(1015f, 1420f);
        stage.addActor(visualTaskGroup);

        float centerX = stage.getWidth() / 2f;
        float centerY = stage.getHeight() / 2f;

        // گروه تصویر اصلی و پانل پشت آن
        Group mainBoxGroup = new Group();
        float mainBoxSize = 500f;
        mainBoxGroup.setSize(mainBoxSize, mainBoxSize);
        // The 500 main box is centred on the stage, and the 400 image sits inside it with a 50 px
        // inset on every side.
        float mainX = centerX - mainBoxSize / 2f;
        float mainY = centerY - mainBoxSize / 2f;

        mainBoxGroup.setPosition(mainX, mainY);
        mainBoxGroup.setOrigin(Align.center);
        visualTaskGroup.addActor(mainBoxGroup);

        // پانل 500x500
        Image panelGray = new Image(AppAssets.manager.get("ui/bg_panel_500.png", Texture.class));
        panelGray.setSize(mainBoxSize, mainBoxSize);
        mainBoxGroup.addActor(panelGray);

        // تصویر اصلی سؤال
        Image mainImage = new Image(loadTextureSafe(currentUnboxingData.visualTask.mainImage));
        float imgSize = 400f;
        mainImage.setSize(imgSize, imgSize);
        float imgX = (mainBoxSize - imgSize) / 2f;
        float imgY = (mainBoxSize - imgSize) / 2f;
        mainImage.setPosition(imgX, imgY);
        mainBoxGroup.addActor(mainImage);

        mainBoxGroup.setScale(0f);
        mainBoxGroup.addAction(Actions.scaleTo(1f, 1f, 0.8f, Interpolation.elasticOut));

        // جایگاه پاسخ
        float slotW = 500f;
        float slotH = 188f;

        // The answer slot starts hidden at the main box's corner and only moves into place in
        // showVisualOptions.
        questionSlot = new Image(AppAssets.manager.get("ui/card_500.png", Texture.class));
        questionSlot.setSize(slotW, slotH);
        questionSlot.setPosition(mainX, mainY); // تا نمایش گزینه‌ها پشت پانل پنهان می‌ماند
        questionSlot.setZIndex(0);
        visualTaskGroup.addActor(questionSlot);

        questionSlot.setVisible(false);

        // ⏱️ گزینه‌ها پس از پایان صدای سؤال نمایش داده می‌شوند
        final String audioPath = currentUnboxingData.visualTask.audioPath;
        // The options appear only after the question clip ends: the action waits for isPlaying to
        // turn true, then false. With no path, or if opening the clip throws, they appear after 2
        // s.
        if (audioPath != null && !audioPath.isEmpty()) {
            try {
                if (currentLocalMusic != null && currentLocalMusic.isPlaying()) {
                    currentLocalMusic.stop();
                }
                Music taskMusic = Gdx.audio.newMusic(Gdx.files.internal(audioPath));
                currentLocalMusic = taskMusic;
                taskMusic.play();

                stage.addAction(new Action() {
                    boolean started = false;

                    @Override
                    public boolean act(float delta) {
                        if (!started && taskMusic.isPlaying())
                            started = true;
                        if (started && !taskMusic.isPlaying()) {
                            taskMusic.dispose();
                            showVisualOptions(centerX, centerY, mainBoxGroup);
                            return true;
                        }
                        return false;
                    }
                });
            } catch (Exception e) {
                stage.addAction(Actions.sequence(Actions.delay(2.0f), Actions.run(new Runnable() {
                    public void run() {
                        showVisualOptions(centerX, centerY, mainBoxGroup);
                    }
                })));
            }
        } else {
            stage.addAction(Actions.sequence(Actions.delay(2.0f), Actions.run(new Runnable() {
                public void run() {
                    showVisualOptions(centerX, centerY, mainBoxGroup);
                }
            })));
        }

        // Round two shows a single remaining task, set to 0 by the correct drop.
        updateRemainingTasksCounter(1);
    }

    /**
     * بالا بردن تصویر اصلی، نمایش جایگاه پاسخ و چیدن کارت‌های گزینه در ردیف‌های دوتایی
     */
    private void showVisualOptions(float centerX, float centerY, Group mainGroup) {
        // The main box moves 320 up. The slot slides to (centerX - 250, centerY - 148), which puts
        // the centre of its 500x188 box 54 px below the stage centre. toBack places it behind the
        // group's other children.
        mainGroup.addAction(Actions.moveBy(0, 320f, 0.8f, Interpolation.sineOut));

        // نمایش جایگاه پاسخ
        questionSlot.setVisible(true);
        questionSlot.toBack();
        questionSlot.addAction(Actions.moveTo(centerX - 250f, centerY - 148f, 0.8f, Interpolation.sineOut));

        visualOptions.clear();
        float optW = 500f;
        float optH = 188f;
        float spacing = 10f;
        // Example with three options: row 0 holds two cards in a 1010 px row starting at centerX -
        // 505, and row 1 holds one card at centerX - 250. finalY is topY - row × 208 - 188, so the
        // rows sit at centerY - 508 and centerY - 716.
        int count = currentUnboxingData.visualTask.options.size();

        float topY = centerY - 320.0f;

        for (int i = 0; i < count; i++) {
            final UnboxingData.VisualTaskOption opt = currentUnboxingData.visualTask.options.get(i);
            Texture tex = loadTextureSafe(opt.imagePath);

            final Image card = new Image(tex);
            card.setSize(optW, optH);

            // دو کارت در هر ردیف، ردیف‌ها وسط‌چین
            int col = i % 2;
            int row = i / 2;

            int itemsInRow = Math.min(2, count - row * 2);
            float rowWidth = itemsInRow * optW + (itemsInRow - 1) * spacing;
            float startX = centerX - rowWidth / 2f;

            float finalX = startX + col * (optW + spacing);
            float finalY = topY - row * (optH + 20f) - optH;

            // Each card starts 200 px below its place and transparent, then fades and rises in,
            // staggered by 0.2 s. Its home position is kept in userObject so it can snap back.
            card.setPosition(finalX, finalY - 200f);
            card.getColor().a = 0f;

            card.setUserObject(new Vector2(finalX, finalY));
            visualTaskGroup.addActor(card);
            visualOptions.add(card);

            card.addAction(Actions.sequence(
                    Actions.delay(i * 0.2f),
                    Actions.parallel(
                            Actions.fadeIn(0.5f),
                            Actions.moveTo(finalX, finalY, 0.6f, Interpolation.swingOut))));

            // While dragged, the card's centre follows the pointer; the stage position is
            // converted into the card's parent group space.
            card.addListener(new DragListener() {
                public void dragStart(InputEvent event, float x, float y, int pointer) {
                    // clearActions stops the entry or return animation so it cannot overwrite the
                    // drag position.
                    card.clearActions();
                    card.toFront();
                    card.addAction(Actions.scaleTo(1.1f, 1.1f, 0.15f));
                }

                public void drag(InputEvent event, float x, float y, int pointer) {
                    Vector2 stageCoord = new Vector2(event.getStageX(), event.getStageY());
                    Group parent = card.getParent();
                    Vector2 localCoord = parent.stageToLocalCoordinates(stageCoord);
                    card.setPosition(localCoord.x - card.getWidth() / 2f, localCoord.y - card.getHeight() / 2f);
                }

                public void dragStop(InputEvent event, float x, float y, int pointer) {
                    Vector2 originalPos = (Vector2) card.getUserObject();
                    float cardCenterX = card.getX() + card.getWidth() / 2f;
                    float cardCenterY = card.getY() + card.getHeight() / 2f;

                    float slotCenterX = questionSlot.getX() + questionSlot.getWidth() / 2f;
                    float slotCenterY = questionSlot.getY() + questionSlot.getHeight() / 2f;

                    // The drop test compares centres: within 150 px of the slot centre counts as a
                    // drop on the slot. Any other drop springs the card home.
                    float dist = Vector2.dst(slotCenterX, slotCenterY, cardCenterX, cardCenterY);

                    // رها شدن کارت نزدیک جایگاه پاسخ
                    if (dist < 150.0f) {
                        // A correct card snaps to the slot, the other cards fade and become
                        // untouchable, the slot fades, and the round exits after 3 s. A wrong card
                        // counts a mistake and springs home.
                        if (opt.isCorrect) {
                            if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) {
                                AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
                            }
                            updateRemainingTasksCounter(0);
                            card.setTouchable(Touchable.disabled);

                            card.addAction(Actions.parallel(
                                    Actions.moveTo(questionSlot.getX(), questionSlot.getY(), 0.3f,
                                            Interpolation.sine),
                                    Actions.scaleTo(1.0f, 1.0f, 0.3f)));

                            for (Image other : visualOptions) {
                                if (other != card) {
                                    other.setTouchable(Touchable.disabled);
                                    other.addAction(Actions.fadeOut(0.4f));
                                }
                            }
                            questionSlot.addAction(Actions.fadeOut(0.4f));

                            stage.addAction(Actions.sequence(
                                    Actions.delay(3.0f),
                                    Actions.run(new Runnable() {
                                        @Override
                                        public void run() {
                                            exitVisualTaskRound();
                                        }
                                    })));

                        } else {
                            triggerMistake();
                            card.addAction(Actions.parallel(
                                    Actions.moveTo(originalPos.x, originalPos.y, 0.4f, Interpolation.elasticOut),
                                    Actions.scaleTo(1.0f, 1.0f, 0.4f)));
                        }
                    } else {
                        card.addAction(Actions.parallel(
                                Actions.moveTo(originalPos.x, originalPos.y, 0.4f, Interpolation.swingOut),
                                Actions.scaleTo(1.0f, 1.0f, 0.4f)));
                    }
                }
            });
        }
    }

    /**
     * Shrinks the group over 0.8 s, then fades it over 0.5 s. At 1.5 s it removes the group and
     * calls onRoundWon. The missing-task path also ends here.
     */
    private void exitVisualTaskRound() {
        if (visualTaskGroup != null) {
            visualTaskGroup.addAction(Actions.sequence(
                    Actions.scaleTo(0f, 0f, 0.8f, Interpolation.swingIn),
                    Actions.fadeOut(0.5f)));
        }

        stage.addAction(Actions.sequence(
                Actions.delay(1.5f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        if (visualTaskGroup != null)
                            visualTaskGroup.remove();
                        onRoundWon();
                    }
                })));
    }

    /**
     * Returns the manager's texture when the path is already loaded there; otherwise it creates a
     * Texture from the internal file once per path and keeps it until dispose. A null or empty
     * path, or any exception while loading, gives ui/target.png.
     */
    private Texture loadTextureSafe(String path) {
        if (path == null || path.isEmpty())
            return AppAssets.manager.get("ui/target.png", Texture.class);
        try {
            // بافت از قبل بارگذاری‌شده در AssetManager
            if (AppAssets.manager.isLoaded(path, Texture.class)) {
                return AppAssets.manager.get(path, Texture.class);
            }
            // بارگذاری مستقیم از فایل
            if (!fileTextures.containsKey(path))
                fileTextures.put(path, new Texture(Gdx.files.internal(path)));
            return fileTextures.get(path);
        } catch (Exception e) {
            return AppAssets.manager.get("ui/target.png", Texture.class);
        }
    }

    /**
     * Builds one 20x20 white texture on the first call and shares it among 300 square particles;
     * the white base lets setColor give each square one of five colours. Each square is thrown by
     * a random offset of up to ±800 x and 300 to 1000 up over 0.6 to 1.2 s, spinning and fading,
     * then removed.
     */
    private void playConfettiEffect(float x, float y) {
        if (confettiTexture == null) {
            Pixmap p = new Pixmap(20, 20, Pixmap.Format.RGBA8888);
            p.setColor(1, 1, 1, 1);
            p.fill();
            confettiTexture = new Texture(p);
            p.dispose();
        }

        Color[] colors = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.MAGENTA };
        for (int i = 0; i < 300; i++) {
            Image part = new Image(confettiTexture);
            Color c = colors[MathUtils.random(colors.length - 1)];
            part.setColor(c);
            part.setPosition(x, y);
            part.setOrigin(Align.center);
            stage.addActor(part);

            float targetX = MathUtils.random(-800f, 800f);
            float targetY = MathUtils.random(300f, 1000f);
            float duration = MathUtils.random(0.6f, 1.2f);

            part.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.moveBy(targetX, targetY, duration, Interpolation.circleOut),
                            Actions.rotateBy(MathUtils.random(-360f, 360f), duration),
                            Actions.fadeOut(duration)),
                    Actions.removeActor()));
        }
    }

    // MARK: - مرحله سوم: جور کردن اشیاء درگ کردنی (Object Match Sorting)
    private void setupObjectMatchingRound() {
        // Round three resets the selection and builds a 1015x1420 group that grows in, holding a
        // 1000 panel, the bucket below it and a hidden word image at the top. It counts the
        // correct items for the counter, then lays all items out in a three-column grid.
        correctItemsFound = 0;
        totalCorrectItems = 0;
        currentlySelectedItem = null;
        isDragEnabledForCurrent = false;

        float centerX = stage.getWidth() / 2f;
        float centerY = stage.getHeight() / 2f;

        matchingMainGroup = new Group();
        matchingMainGroup.setSize(1015f, 1420f);
        // 507.5 and 710 are half the group's size, so the group is centred on the stage.
        matchingMainGroup.setPosition(centerX - 507.5f, centerY - 710.0f);
        matchingMainGroup.setOrigin(Align.center);
        matchingMainGroup.setScale(0f);
        matchingMainGroup.addAction(Actions.scaleTo(1f, 1f, 0.8f, Interpolation.elasticOut));
        stage.addActor(matchingMainGroup);

        if (AppAssets.sortingDataList != null) {
            for (SortingLessonData data : AppAssets.sortingDataList) {
                if (letterId.equals(data.id)) {
                    currentSortingData = data;
                    break;
                }
            }
        }

        // With no sorting data, or no item list, the round is skipped.
        if (currentSortingData == null || currentSortingData.items == null) {
            onRoundWon();
            return;
        }

        float gridW = 1000f;
        float gridH = 1000f;
        float gridX = 7.5f;
        float gridY = 210f;

        // پانل شبکه اشیاء
        Image panel4in4 = new Image(AppAssets.manager.get("ui/bg_panel_4in4.png", Texture.class));
        panel4in4.setSize(gridW, gridH);
        panel4in4.setPosition(gridX, gridY);
        matchingMainGroup.addActor(panel4in4);

        // جعبه مقصد زیر پانل
        float boxW = 400f;
        float boxH = 250f;
        // The bucket is centred under the panel at x 7.5 + 500 - 200 = 307.5, and at y -220, below
        // the group's own origin.
        float boxX = gridX + (gridW / 2f) - (boxW / 2f);
        float boxY = -220f;

        bucket = new Image(loadTextureSafe("ui/box.png"));
        bucket.setSize(boxW, boxH);
        bucket.setPosition(boxX, boxY);
        matchingMainGroup.addActor(bucket);

        wordDisplayImage = new Image();
        wordDisplayImage.setSize(500f, 188f);
        // x 257.5 centres the 500-wide word image in the 1015 group; it sits near the group's top.
        wordDisplayImage.setPosition(257.5f, 1400.0f - 70f);

        wordDisplayImage.setVisible(false);
        wordDisplayImage.setOrigin(Align.center);
        matchingMainGroup.addActor(wordDisplayImage);

        // Only correct items count toward the goal; the other items are distractors.
        for (SortingLessonData.SortingItem item : currentSortingData.items) {
            if (item.isCorrect)
                totalCorrectItems++;
        }
        updateRemainingTasksCounter(totalCorrectItems);

        // Items fill left to right starting from the top row: col steps 0, 1, 2 and row counts
        // down from 2. Example: item 0 lands at (92.5, 885), item 4 at (387.5, 590), item 8 at
        // (682.5, 295); a tenth item would go to row -1, at y 0.
        int col = 0;
        int row = 2;

        // چیدن اشیاء در شبکه سه‌ستونی از ردیف بالا
        for (int i = 0; i < currentSortingData.items.size; i++) {
            final SortingLessonData.SortingItem item = currentSortingData.items.get(i);

            Texture tex = loadTextureSafe(item.imagePath);
            // The filter is set on the texture itself, so it also applies anywhere else that
            // texture is drawn.
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

            final Image imgItem = new Image(tex);

            float imgSize = 240f;

            float targetX = 92.5f + col * 295f;
            float targetY = 295f + row * 295f;

            imgItem.setSize(imgSize, imgSize);
            imgItem.setPosition(targetX, targetY);
            imgItem.setOrigin(Align.center);
            // The home position is kept in userObject; wrong or far drops and reselection move the
            // item back there.
            imgItem.setUserObject(new Vector2(targetX, targetY));
            matchingMainGroup.addActor(imgItem);

            // Separates taps from drags with a 15 px threshold. touchDown records the start point,
            // and returning true is what lets libGDX deliver the drag and up events. touchDragged
            // only starts a drag on the selected item once its clip has finished. touchUp treats
            // any touch that never became a drag as a tap.
            imgItem.addListener(new InputListener() {
                float startTouchX, startTouchY;
                boolean isDragging = false;

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    if (!introStarted)
                        return false;

                    hasPlayedOnceInRound = true;

                    startTouchX = x;
                    startTouchY = y;
                    isDragging = false;
                    return true;
                }

                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    // فقط شیء انتخاب‌شده پس از پایان صدایش قابل درگ است
                    if (currentlySelectedItem == imgItem && isDragEnabledForCurrent) {
                        // The drag starts once the pointer has moved more than 15 px from where it
                        // went down; after that the item follows with its centre under the
                        // pointer.
                        if (!isDragging && Vector2.dst(startTouchX, startTouchY, x, y) > 15f) {
                            isDragging = true;
                            imgItem.toFront();
                            imgItem.clearActions();
                            imgItem.addAction(Actions.scaleTo(1.2f, 1.2f, 0.15f));
                        }

                        if (isDragging) {
                            Vector2 stageCoord = new Vector2(event.getStageX(), event.getStageY());
                            Group parent = imgItem.getParent();
                            Vector2 localCoord = parent.stageToLocalCoordinates(stageCoord);
                            imgItem.setPosition(localCoord.x - imgItem.getWidth() / 2f,
                                    localCoord.y - imgItem.getHeight() / 2f);
                        }
                    }
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    if (isDragging) {
                        isDragging = false;
                        Vector2 orig = (Vector2) imgItem.getUserObject();

                        // فاصله مرکز شیء تا مرکز جعبه
                        float bucketCenterX = bucket.getX() + bucket.getWidth() / 2f;
                        float bucketCenterY = bucket.getY() + bucket.getHeight() / 2f;
                        float itemCenterX = imgItem.getX() + imgItem.getWidth() / 2f;
                        float itemCenterY = imgItem.getY() + imgItem.getHeight() / 2f;
                        float dist = Vector2.dst(itemCenterX, itemCenterY, bucketCenterX, bucketCenterY);

                        // A drop within 300 px of the bucket centre counts. A correct item goes
                        // in. A wrong item counts a mistake, returns home, and clears the
                        // selection, drag permission and word image.
                        if (dist < 300.0f) {
                            if (item.isCorrect) {
                                animateDropSuccess(imgItem, item);
                            } else {
                                triggerMistake();
                                imgItem.addAction(Actions.parallel(
                                        Actions.moveTo(orig.x, orig.y, 0.5f, Interpolation.elasticOut),
                                        Actions.scaleTo(1.0f, 1.0f, 0.5f, Interpolation.elasticOut)));
                                imgItem.setColor(Color.WHITE);
                                currentlySelectedItem = null;
                                isDragEnabledForCurrent = false;
                                wordDisplayImage.setVisible(false);
                            }
                        } else {
                            // A drop far from the bucket returns the item home but keeps the
                            // selection and drag permission, so the child can try again without
                            // replaying the clip.
                            imgItem.addAction(Actions.parallel(
                                    Actions.moveTo(orig.x, orig.y, 0.4f, Interpolation.swingOut),
                                    Actions.scaleTo(1.0f, 1.0f, 0.4f, Interpolation.swingOut)));
                        }
                    } else {
                        // A touch that never became a drag selects the item.
                        handleItemTap(imgItem, item);
                    }
                }
            });

            col++;
            if (col > 2) {
                col = 0;
                row--;
            }
        }
    }

    /**
     * Restores the previous selection to its home position and colour, then greys the new item and
     * shows its word image. Dragging is enabled when the item's clip finishes. Tapping the already
     * selected item does nothing, so its clip is not restarted.
     */
    private void handleItemTap(final Image imgItem, final SortingLessonData.SortingItem item) {
        if (currentlySelectedItem == imgItem)
            return;

        if (currentlySelectedItem != null) {
            currentlySelectedItem.clearActions();
            Vector2 prevOrig = (Vector2) currentlySelectedItem.getUserObject();
            currentlySelectedItem.addAction(Actions.parallel(
                    Actions.scaleTo(1.0f, 1.0f, 0.3f),
                    Actions.moveTo(prevOrig.x, prevOrig.y, 0.3f)));
            currentlySelectedItem.setColor(Color.WHITE);
        }

        currentlySelectedItem = imgItem;
        isDragEnabledForCurrent = false;
        imgItem.setColor(Color.LIGHT_GRAY);
        imgItem.addAction(Actions.sequence(
                Actions.scaleTo(1.1f, 1.1f, 0.1f),
                Actions.scaleTo(1.0f, 1.0f, 0.1f)));

        if (item.wordImagePath != null) {
            wordDisplayImage.setDrawable(new TextureRegionDrawable(loadTextureSafe(item.wordImagePath)));
            wordDisplayImage.setVisible(true);
            wordDisplayImage.clearActions();
            wordDisplayImage.setScale(0f);
            wordDisplayImage.addAction(Actions.scaleTo(1f, 1f, 0.5f, Interpolation.elasticOut));
        }

        // درگ کردن پس از پایان صدای شیء فعال می‌شود
        if (item.audioPath != null) {
            // Completion unlocks dragging only if this item is still selected, so a clip from an
            // item the child moved away from cannot unlock it. If creating the clip throws,
            // dragging unlocks after 1 s with the same check.
            try {
                // A stopped clip never reaches its completion listener, so it is released here.
                if (currentLocalMusic != null && currentLocalMusic.isPlaying()) {
                    currentLocalMusic.stop();
                    currentLocalMusic.dispose();
                }
                currentLocalMusic = Gdx.audio.newMusic(Gdx.files.internal(item.audioPath));
                currentLocalMusic.setOnCompletionListener(new Music.OnCompletionListener() {
                    @Override
                    public void onCompletion(Music music) {
                        music.dispose();
                        if (currentlySelectedItem == imgItem) {
                            isDragEnabledForCurrent = true;
                            imgItem.setColor(Color.WHITE);
                            imgItem.addAction(Actions.sequence(
                                    Actions.moveBy(0, 15f, 0.15f),
                                    Actions.moveBy(0, -15f, 0.15f)));
                        }
                    }
                });
                currentLocalMusic.play();
            } catch (Exception e) {
                stage.addAction(Actions.sequence(Actions.delay(1.0f), Actions.run(new Runnable() {
                    public void run() {
                        if (currentlySelectedItem == imgItem) {
                            isDragEnabledForCurrent = true;
                            imgItem.setColor(Color.WHITE);
                        }
                    }
                })));
            }
        } else {
            // An item without a clip is draggable at once.
            isDragEnabledForCurrent = true;
            imgItem.setColor(Color.WHITE);
        }
    }

    /**
     * Disables the item, clears the selection and shrinks the item into the bucket. If the word
     * image is showing, a copy flies into the bucket while the original hides. When every correct
     * item is in, confetti plays, and 2.5 s later the group shrinks and onRoundWon runs.
     */
    private void animateDropSuccess(final Image imgItem, SortingLessonData.SortingItem item) {
        if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) {
            AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
        }

        imgItem.setTouchable(Touchable.disabled);
        currentlySelectedItem = null;
        isDragEnabledForCurrent = false;

        imgItem.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.moveTo(bucket.getX() + 80f, bucket.getY() + 150f, 0.6f, Interpolation.swingIn),
                        Actions.scaleTo(0f, 0f, 0.6f, Interpolation.swingIn)),
                Actions.removeActor()));

        if (wordDisplayImage.isVisible()) {
            // The copy shares the word's drawable, so the original can be hidden at once and
            // reused for the next selection.
            Image floatWord = new Image(wordDisplayImage.getDrawable());
            floatWord.setSize(500f, 188f);
            floatWord.setPosition(wordDisplayImage.getX(), wordDisplayImage.getY());
            floatWord.setOrigin(Align.center);
            matchingMainGroup.addActor(floatWord);
            wordDisplayImage.setVisible(false);

            floatWord.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.moveTo(bucket.getX() - 50f, bucket.getY() + 100f, 0.7f, Interpolation.swingIn),
                            Actions.scaleTo(0f, 0f, 0.7f, Interpolation.swingIn)),
                    Actions.removeActor()));
        }

        correctItemsFound++;
        updateRemainingTasksCounter(totalCorrectItems - correctItemsFound);

        if (correctItemsFound >= totalCorrectItems) {
            playConfettiEffect(bucket.getX() + 200f, bucket.getY() + 250f);

            stage.addAction(Actions.sequence(
                    Actions.delay(2.5f),
                    Actions.run(new Runnable() {
                        public void run() {
                            matchingMainGroup.addAction(Actions.sequence(
                                    Actions.scaleTo(0f, 0f, 0.8f, Interpolation.swingIn),
                                    Actions.run(new Runnable() {
                                        public void run() {
                                            onRoundWon();
                                        }
                                    })));
                        }
                    })));
        }
    }

    // MARK: - مرحله چهارم: گرفتن حروف با سبد (CatchRound)
    private void setupCatchGameRound() {
        // Round four puts a basket at the bottom of a centred group that the child drags sideways.
        // A forever action spawns a falling image every 1.2 s and checks catches every frame. It
        // does nothing until the intro starts or once isCatchingActive turns false.
        catchScore = 0;
        isCatchingActive = true;

        float centerX = stage.getWidth() / 2f;
        float centerY = stage.getHeight() / 2f;

        catchMainGroup = new Group();
        catchMainGroup.setSize(1015f, 1420f);
        catchMainGroup.setPosition(centerX - 507.5f, centerY - 710.0f);
        stage.addActor(catchMainGroup);

        if (AppAssets.catchDataList != null) {
            for (CatchLessonData data : AppAssets.catchDataList) {
                if (letterId.equals(data.id)) {
                    currentCatchData = data;
                    break;
                }
            }
        }

        // With no catch data, or no correct images, the round is skipped.
        if (currentCatchData == null || currentCatchData.correctImages == null) {
            onRoundWon();
            return;
        }

        float basketW = 400f;
        float basketH = 300f;
        // 507.5 - 200 = 307.5 centres the 400 px basket in the group.
        float basketX = 507.5f - (basketW / 2f);
        float basketY = 50f;

        catcherBasket = new Image(loadTextureSafe("ui/box2.png"));
        catcherBasket.setSize(basketW, basketH);
        catcherBasket.setPosition(basketX, basketY);
        catchMainGroup.addActor(catcherBasket);
        // toBack keeps the falling items drawn above the basket.
        catcherBasket.toBack();

        catcherBasket.addListener(new InputListener() {
            // Returning true is what delivers the drags; before the intro it returns false, so
            // drags are ignored.
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (!introStarted)
                    return false;
                hasPlayedOnceInRound = true;
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (!isCatchingActive)
                    return;
                Vector2 stageCoord = new Vector2(event.getStageX(), event.getStageY());
                Group parent = catcherBasket.getParent();
                Vector2 localCoord = parent.stageToLocalCoordinates(stageCoord);

                // سبد فقط افقی و داخل محدوده گروه حرکت می‌کند
                float newX = localCoord.x - (catcherBasket.getWidth() / 2f);
                // The basket's centre follows the finger. Example: x is clamped to 0 to 615 (1015
                // - 400), so the basket never leaves the group.
                if (newX < 0)
                    newX = 0;
                if (newX > 1015f - catcherBasket.getWidth())
                    newX = 1015f - catcherBasket.getWidth();
                catcherBasket.setX(newX);
            }
        });

        updateRemainingTasksCounter(currentCatchData.targetScore);

        // Once 1.2 s have gathered, spawnTimer resets to 0 rather than subtracting, so the time
        // past 1.2 s is dropped.
        Action catchLogic = new Action() {
            float spawnTimer = 0;

            @Override
            public boolean act(float delta) {
                if (!isCatchingActive || !introStarted)
                    return false;

                spawnTimer += delta;
                if (spawnTimer >= 1.2f) {
                    spawnTimer = 0;
                    spawnLetter();
                }
                checkCollisions();
                return false;
            }
        };

        // The wrapped action always returns false, so it keeps running for as long as the group is
        // on the stage.
        catchMainGroup.addAction(Actions.forever(catchLogic));
    }

    /**
     * Each spawn has a 10 percent chance of being a correct image. It picks at random from the
     * matching list and rerolls, up to 5 tries, while 2 or more falling items already use that
     * path. An empty list, or 5 failed tries, spawns nothing this tick.
     */
    private void spawnLetter() {
        boolean isCorrect = MathUtils.randomBoolean(0.10f);
        String imgPath = null;

        // Up to 5 attempts to pick an image that has fewer than 2 copies falling on screen
        for (int attempt = 0; attempt < 5; attempt++) {
            if (isCorrect && currentCatchData.correctImages.size > 0) {
                imgPath = currentCatchData.correctImages.random();
            } else if (!isCorrect && currentCatchData.wrongImages.size > 0) {
                imgPath = currentCatchData.wrongImages.random();
            }

            if (imgPath == null)
                break;

            int sameTypeCount = 0;
            for (com.badlogic.gdx.scenes.scene2d.Actor actor : catchMainGroup.getChildren()) {
                // Only items still named "falling" are counted. Caught items are renamed, so they
                // stop counting while they animate out.
                if ("falling".equals(actor.getName()) && actor.getUserObject() instanceof Object[]) {
                    Object[] userData = (Object[]) actor.getUserObject();
                    if (imgPath.equals(userData[1])) {
                        sameTypeCount++;
                    }
                }
            }

            if (sameTypeCount < 2) {
                break;
            }
            imgPath = null; // Reset path to re-roll
        }

        if (imgPath == null)
            return;

        Texture tex = loadTextureSafe(imgPath);
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        final Image item = new Image(tex);
        float letterSize = 270f;
        item.setSize(letterSize, letterSize);
        item.setOrigin(Align.center);

        // x from 50 to 745 keeps the 270 px image inside the 1015 group (745 + 270 = 1015); the
        // image starts at the group's top edge.
        float startX = MathUtils.random(50f, 745f);
        float startY = 1420f;

        item.setPosition(startX, startY);
        item.setRotation(MathUtils.random(-35f, 35f));
        item.setName("falling");

        // userObject layout: [0] whether the image is correct, [1] its path, [2] false.
        // spawnLetter reads [1] and checkCollisions reads [0].
        item.setUserObject(new Object[] { isCorrect, imgPath, false });

        catchMainGroup.addActor(item);
        item.toFront();

        // The item falls to y -200 over 2.5 to 4.8 s, drifting up to 80 px sideways and spinning,
        // then removes itself if not caught.
        float duration = MathUtils.random(2.5f, 4.8f);
        float spinAngle = MathUtils.random(-180f, 180f);
        float targetEndX = startX + MathUtils.random(-80f, 80f);

        item.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.moveTo(targetEndX, -200f, duration, Interpolation.linear),
                        Actions.rotateBy(spinAngle, duration, Interpolation.sine)),
                Actions.removeActor()));
    }

    /**
     * Example with the 400x300 basket at y 50: marginX is 60, so item centres between basket x +
     * 60 and x + 340 count. An item is caught when y + 40 ≤ 350 and y + 270 ≥ 200, that is, with y
     * between -70 and 310. Bounds ignore rotation. Renaming the item to "caught" before handling
     * means each one is counted once.
     */
    private void checkCollisions() {
        // Catch zone: a 280px wide strip centred on the basket
        float marginX = (catcherBasket.getWidth() - 280f) / 2f;
        float basketInnerLeft = catcherBasket.getX() + marginX;
        float basketInnerRight = (catcherBasket.getX() + catcherBasket.getWidth()) - marginX;
        float basketTopY = catcherBasket.getY() + catcherBasket.getHeight();
        float lowerHalfY = catcherBasket.getY() + (catcherBasket.getHeight() / 2f);

        for (com.badlogic.gdx.scenes.scene2d.Actor actor : catchMainGroup.getChildren()) {
            if (!"falling".equals(actor.getName()))
                continue;

            float itemCenterX = actor.getX() + actor.getWidth() / 2f;
            float itemBottomY = actor.getY() + 40f; // Catch if letter bottom crosses 40px above bottom edge

            if (itemCenterX >= basketInnerLeft && itemCenterX <= basketInnerRight) {
                // Check if entered basket active opening area (the top half of the basket)
                if (itemBottomY <= basketTopY && actor.getY() + actor.getHeight() >= lowerHalfY) {
                    actor.setName("caught");
                    boolean isCorrect = (Boolean) ((Object[]) actor.getUserObject())[0];
                    handleCatch((Image) actor, isCorrect);
                }
            }
        }
    }

    /**
     * clearActions stops the fall, so the item is animated from where it was caught. A correct
     * item dives toward the basket centre, to 500 px below the basket top, shrinking and fading
     * over 0.35 s, and the basket hops 20 px. Reaching the target score stops spawning, plays
     * confetti, and 2.5 s later shrinks the group and calls onRoundWon.
     */
    private void handleCatch(final Image item, final boolean isCorrect) {
        item.clearActions();
        item.toFront();

        if (isCorrect) {
            if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) {
                AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
            }

            // Letter dives into the basket while shrinking and fading
            item.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.moveTo(catcherBasket.getX() + catcherBasket.getWidth() / 2f - item.getWidth() / 2f,
                                    catcherBasket.getY() + catcherBasket.getHeight() - 500f, 0.35f,
                                    Interpolation.sineIn),
                            Actions.scaleTo(0f, 0f, 0.35f),
                            Actions.fadeOut(0.35f)),
                    Actions.removeActor()));

            catcherBasket.addAction(Actions.sequence(
                    Actions.moveBy(0, 20f, 0.1f),
                    Actions.moveBy(0, -20f, 0.1f)));

            catchScore++;
            updateRemainingTasksCounter(currentCatchData.targetScore - catchScore);

            if (catchScore >= currentCatchData.targetScore) {
                isCatchingActive = false;
                playConfettiEffect(catcherBasket.getX() + catcherBasket.getWidth() / 2f, catcherBasket.getY() + 200f);
                stage.addAction(Actions.sequence(
                        Actions.delay(2.5f),
                        Actions.run(new Runnable() {
                            public void run() {
                                catchMainGroup.addAction(Actions.sequence(
                                        Actions.scaleTo(0f, 0f, 0.6f, Interpolation.swingIn),
                                        Actions.run(new Runnable() {
                                            public void run() {
                                                onRoundWon();
                                            }
                                        })));
                            }
                        })));
            }
        } else {
            // A wrong item counts a mistake. It dips to 200 px below the basket top in 0.15 s,
            // then flies up 350 px with a random sideways offset, spinning and fading, while the
            // basket shakes.
            triggerMistake();
            // Wrong letter dips into the basket opening, then bounces up and out
            item.addAction(Actions.sequence(
                    Actions.moveTo(item.getX(), catcherBasket.getY() + catcherBasket.getHeight() - 200f, 0.15f,
                            Interpolation.sineIn),
                    Actions.parallel(
                            Actions.moveBy(MathUtils.random(-250f, 250f), 350f, 0.4f, Interpolation.pow2Out),
                            Actions.rotateBy(MathUtils.random(-360, 360), 0.4f),
                            Actions.fadeOut(0.4f)),
                    Actions.removeActor()));

            catcherBasket.addAction(Actions.sequence(
                    Actions.moveBy(15, 0, 0.05f),
                    Actions.moveBy(-30, 0, 0.1f),
                    Actions.moveBy(15, 0, 0.05f)));
        }
    }

    // MARK: - مرحله پنجم: پیدا کردن حروف درست در جدول (GridRound)
    private void setupGridRound() {
        // Round five asks the child to tap correct letter images in an NxN grid within 12 s. Each
        // timeout counts a mistake and reshuffles the grid. timingSoundPlayed is a one-element
        // array so the anonymous action can change it.
        gridScore = 0;
        roundTimer = 12.0f;
        isGridGameActive = true;
        boolean[] timingSoundPlayed = { false };

        float centerX = stage.getWidth() / 2f;
        float centerY = stage.getHeight() / 2f;

        gridMainGroup = new Group();
        gridMainGroup.setSize(1015f, 1420f);
        gridMainGroup.setPosition(centerX - 507.5f, centerY - 710.0f);
        stage.addActor(gridMainGroup);

        if (AppAssets.gridDataList != null) {
            for (GridLessonData data : AppAssets.gridDataList) {
                if (letterId.equals(data.id)) {
                    currentGridData = data;
                    break;
                }
            }
        }

        // With no grid data for this letter, the round is skipped.
        if (currentGridData == null) {
            onRoundWon();
            return;
        }

        float gridW = 1000f;
        float gridH = 1000f;
        float gridX = 7.5f;
        float gridY = 210f;

        // پانل پس‌زمینه جدول
        Image bgGrid = new Image(AppAssets.manager.get("ui/bg_panel_letter.png", Texture.class));
        bgGrid.setSize(gridW, gridH);
        bgGrid.setPosition(gridX, gridY);

        gridMainGroup.addActor(bgGrid);

        lettersContainer = new Group();
        // A 900 container with a 50 px margin inside the 1000 panel; populateGridLetters lays the
        // cells out over 900 px.
        lettersContainer.setSize(gridW - 100f, gridH - 100f);
        lettersContainer.setPosition(gridX + 50f, gridY + 50f);
        gridMainGroup.addActor(lettersContainer);

        populateGridLetters();

        updateRemainingTasksCounter(TARGET_GRID_SCORE);

        // Counts down only while the grid is active and after the intro. The warning sounds once
        // when 4 s remain, which is 8 s into each cycle. At 0 the timer returns to 12, the warning
        // is rearmed, a mistake is counted and a new grid is built.
        Action timerLogic = new Action() {
            @Override
            public boolean act(float delta) {
                if (isGridGameActive && introStarted) {
                    roundTimer -= delta;

                    // صدای هشدار در ۴ ثانیه آخر
                    if (roundTimer <= 4.0f && !timingSoundPlayed[0]) {
                        timingSoundPlayed[0] = true;
                        if (AppAssets.manager.isLoaded("audio/assets/timing.mp3")) {
                            AppAssets.manager.get("audio/assets/timing.mp3", Sound.class).play();
                        }
                    }

                    // پایان زمان: ثبت خطا و چیدن دوباره جدول
                    if (roundTimer <= 0f) {
                        roundTimer = 12.0f;
                        timingSoundPlayed[0] = false;
                        triggerMistake();
                        populateGridLetters();
                    }
                }
                return false;
            }
        };
        gridMainGroup.addAction(Actions.forever(timerLogic));
    }

    /**
     * Rebuilds the grid from scratch; clearChildren drops the old cells and their listeners. Grid
     * size depends on the letter's index in AppAssets.lettersData (0 if not found): 0 to 4 gives
     * 5, 5 to 9 gives 6, 10 to 19 gives 7, and higher gives 8. Example: index 12 gives a 7x7 grid
     * with cells of about 128.6 px and images about 116.6 px after padding.
     */
    private void populateGridLetters() {
        lettersContainer.clearChildren();

        // Grid size (NxN) grows with the position of the current letter in the lesson list
        int index = 0;
        if (AppAssets.lettersData != null) {
            for (int i = 0; i < AppAssets.lettersData.size(); i++) {
                if (AppAssets.lettersData.get(i).id != null && AppAssets.lettersData.get(i).id.equals(letterId)) {
                    index = i;
                    break;
                }
            }
        }

        int gridSize = 5;
        if (index < 5)
            gridSize = 5;
        else if (index < 10)
            gridSize = 6;
        else if (index < 20)
            gridSize = 7;
        else
            gridSize = 8;

        float containerSize = 900f;
        float cellSize = containerSize / gridSize;

        int totalCells = gridSize * gridSize;
        // Only the correct cells still needed are placed; after 3 finds, a reshuffle places 2. The
        // floor of 1 keeps at least one correct cell.
        int targetCorrectCount = TARGET_GRID_SCORE - gridScore;
        if (targetCorrectCount <= 0)
            targetCorrectCount = 1; // At least one correct letter

        // Shuffling every cell index and taking the first k picks k distinct random cells.
        Array<Integer> indices = new Array<>();
        for (int i = 0; i < totalCells; i++)
            indices.add(i);
        indices.shuffle();

        Array<Integer> correctIndices = new Array<>();
        for (int i = 0; i < targetCorrectCount && i < indices.size; i++)
            correctIndices.add(indices.get(i));

        int cellIndex = 0;
        for (int row = 0; row < gridSize; row++) {
            for (int col = 0; col < gridSize; col++) {
                // With identity set to false, contains compares the boxed Integers by equals
                // rather than by reference.
                boolean isCorrect = correctIndices.contains(cellIndex, false);
                cellIndex++;

                String texturePath = null;
                // A correct cell falls back to a wrong image, with isCorrect cleared, when there
                // are no correct images. With no images at all, the cell is left empty.
                if (isCorrect && currentGridData.correctLetterImages != null
                        && currentGridData.correctLetterImages.size > 0) {
                    texturePath = currentGridData.correctLetterImages.random();
                } else if (currentGridData.wrongLetterImages != null && currentGridData.wrongLetterImages.size > 0) {
                    texturePath = currentGridData.wrongLetterImages.random();
                    isCorrect = false;
                }

                if (texturePath == null)
                    continue;

                Texture tex = loadTextureSafe(texturePath);
                final Image cell = new Image(tex);

                // 6px padding around each cell
                float padding = 6f;
                cell.setSize(cellSize - padding * 2f, cellSize - padding * 2f);

                float cx = col * cellSize + padding;
                // Row 0 is placed at the top, because the y axis counts up from the bottom.
                float cy = (gridSize - 1 - row) * cellSize + padding;
                cell.setPosition(cx, cy);
                cell.setOrigin(Align.center);
                // The click handler reads this Boolean to decide between a find and a mistake.
                cell.setUserObject(isCorrect);

                cell.addListener(new ClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        if (!isGridGameActive || !introStarted)
                            return;
                        hasPlayedOnceInRound = true;

                        boolean isCorrectCell = (Boolean) cell.getUserObject();
                        // A correct tap raises the score, updates the counter, disables the cell
                        // and pops it away; at five finds the timer stops, confetti plays, and 2 s
                        // later the group shrinks before onRoundWon. A wrong tap counts a mistake
                        // and shakes the cell, which stays tappable.
                        if (isCorrectCell) {
                            if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) {
                                AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
                            }

                            gridScore++;
                            updateRemainingTasksCounter(TARGET_GRID_SCORE - gridScore);
                            cell.setTouchable(Touchable.disabled);
                            cell.addAction(Actions.sequence(
                                    Actions.scaleTo(1.4f, 1.4f, 0.1f),
                                    Actions.fadeOut(0.2f),
                                    Actions.removeActor()));

                            if (gridScore >= TARGET_GRID_SCORE) {
                                isGridGameActive = false;
                                playConfettiEffect(stage.getWidth() / 2f, stage.getHeight() / 2f);
                                stage.addAction(Actions.sequence(
                                        Actions.delay(2.0f),
                                        Actions.run(new Runnable() {
                                            public void run() {
                                                gridMainGroup.addAction(Actions.sequence(
                                                        Actions.scaleTo(0f, 0f, 0.6f, Interpolation.swingIn),
                                                        Actions.run(new Runnable() {
                                                            public void run() {
                                                                onRoundWon();
                                                            }
                                                        })));
                                            }
                                        })));
                            }
                        } else {
                            triggerMistake();
                            cell.addAction(Actions.sequence(
                                    Actions.moveBy(10, 0, 0.05f),
                                    Actions.moveBy(-20, 0, 0.1f),
                                    Actions.moveBy(10, 0, 0.05f)));
                        }
                    }
                });
                lettersContainer.addActor(cell);
            }
        }
    }

    /**
     * Clears introStarted so render replays the current round's guide clip when the screen is
     * shown again.
     */
    @Override
    public void show() {
        super.show();
        introStarted = false;
    }

    @Override
    public void hide() {
        // Stops the local clip when the screen is hidden; the clip is only released in dispose.
        super.hide();
        // 🔇 توقف موسیقی محلی هنگام خروج از صحنه
        if (currentLocalMusic != null && currentLocalMusic.isPlaying()) {
            currentLocalMusic.stop();
        }
    }

    @Override
    public void dispose() {
        // After the base cleanup, stops and disposes the last local clip and nulls the field, so a
        // later hide finds nothing to stop.
        super.dispose();
        // ✅ آزاد کردن موسیقی محلی
        if (currentLocalMusic != null) {
            if (currentLocalMusic.isPlaying()) {
                currentLocalMusic.stop();
            }
            currentLocalMusic.dispose();
            currentLocalMusic = null;
        }
        for (Texture t : fileTextures.values())
            t.dispose();
        fileTextures.clear();
        if (confettiTexture != null)
            confettiTexture.dispose();
        if (autoBrushTexture != null)
            autoBrushTexture.dispose();
    }
}
