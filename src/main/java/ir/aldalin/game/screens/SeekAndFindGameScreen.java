/*
 * Runs the seek-and-find mini-game: for the current letter and round it reads a JSON config, then
 * shows each sub-image of that round in turn in a centered 1000x1000 container, where the child
 * taps to find target points. generateLevelData loads the round config, and render starts the
 * image sequence once this screen is the game's active screen. While an image is on screen, render
 * adds to an idle timer that plays a warning sound at 7 seconds and shows a hand and orange ring
 * hint at 10 seconds. A tap inside a target's radius marks it found and plays a ring and label
 * animation, and a miss records a mistake. Once every target in an image is found, the next
 * sub-image follows after a delay, and after the last one onRoundWon is called.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.SeekAndFindData;
import ir.aldalin.game.managers.AppAssets;

public class SeekAndFindGameScreen extends BaseMiniGameScreen {
    /**
     * Entry for this letter and currentRound, or null when none matches, in which case
     * generateLevelData wins the round at once.
     */
    private SeekAndFindData.RoundData currentRoundConfig;
    /**
     * Targets of the sub-image now on screen; targetFoundStatus runs parallel to it by index and
     * is reallocated per sub-image, so found flags never carry over to the next image.
     */
    private Array<SeekAndFindData.TargetPoint> activeTargets;
    private boolean[] targetFoundStatus;
    /**
     * Number of true entries in targetFoundStatus; the image is complete when this reaches
     * activeTargets.size.
     */
    private int foundPointsCount = 0;
    /**
     * Holds all round content and is cleared in generateLevelData; currentImageContainer is
     * rebuilt for each sub-image, and target coordinates are read in its local space.
     */
    private Group roundRoot;
    private Group currentImageContainer;

    private boolean isTimingSoundPlayed = false; // کنترل پخش یکبار صدا
    private final float WARNING_THRESHOLD = 7f; // زمان پخش صدا زنگ
    /**
     * -1 means no warning instance is recorded, which stopTimingSound uses to skip the stop call.
     */
    private long timingSoundId = -1; // آیدی پخش صدا برای استاپ کردن

    private int currentImageIndex = 0;
    private boolean isHandShowing = false; // جلوگیری از نمایش همزمان دست‌ها

    /**
     * True from the moment an image is complete until the next sub-image is displayed; it blocks
     * taps, idle counting and hints during the shrink-out.
     */
    private boolean isRoundTransitioning = false;
    /**
     * Being larger than WARNING_THRESHOLD, in one idle stretch the warning sound starts before the
     * hint appears, and showIdleGuide then stops it.
     */
    private final float IDLE_THRESHOLD = 10f; // زمان انتظار (۱۰ ثانیه)

    private String currentRoundAudioPath = null;
    /**
     * Generated once on first use and shared by the found rings and the hint ring; dispose
     * releases it.
     */
    private Texture dashedCircleTexture;
    /**
     * The hint ring now shown, or null when no hint is visible.
     */
    private Image hintRing;



    public SeekAndFindGameScreen(AldalinGame game, String letterId, String pinId, String gameType,GameMode mode, int difficultyLevel, int totalRounds) {
        super(game, letterId, pinId, gameType,mode, difficultyLevel, totalRounds);
    }

    // --- ثبت خطا ---
    @Override
    protected void triggerMistake() {
        // The base class records the mistake; this override only adds a log line.
        super.triggerMistake();

        Gdx.app.log("Aldalin_Score", "❌ خطا در بگرد و پیدا کن (راند " + currentRound + ") ثبت شد.");
    }

    /**
     * Builds a 240x240 texture with a white dashed ring; white lets each Image tint it through
     * setColor.
     */
    private void createDashedCircleIfNeeded() {
        if (dashedCircleTexture != null) return;

        int size = 240; // سایز تکسچر
        int dashCount = 32; // تعداد بخش‌های خط‌چین/نقطه‌چین
        Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);

        float center = size / 2f;
        // Radius is 120 - 15 = 105, so the drawn band runs from 99 to 111 pixels, 12 pixels thick
        // and inside the 120-pixel half-size.
        float radius = (size / 2f) - 15f; // شعاع میانی حلقه

        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                float dx = x - center;
                float dy = y - center;
                float distance = (float) Math.sqrt(dx * dx + dy * dy);

                // فقط پیکسل‌هایی که در ضخامت حلقه قرار دارند
                if (distance > (radius - 6f) && distance < (radius + 6f)) {

                    // محاسبه زاویه پیکسل برای ساخت الگوی خط‌چین (Dashed)
                    float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
                    // atan2 returns -180..180 degrees; shifting into 0..360 keeps the segment
                    // index non-negative.
                    if (angle < 0) angle += 360f;

                    // With 32 segments each step is 11.25 degrees, and only even segments are
                    // drawn, giving 16 dashes and 16 gaps: a pixel at 5 degrees is in segment 0
                    // and drawn, one at 20 degrees is in segment 1 and left transparent.
                    float step = 360f / dashCount;
                    int segment = (int) (angle / step);

                    if (segment % 2 == 0) {

                        pixmap.drawPixel(x, y, Color.WHITE.toIntBits());
                    }
                }
            }
        }

        // The texture takes the pixel data from the pixmap, so the pixmap is disposed right after.
        dashedCircleTexture = new Texture(pixmap);
        pixmap.dispose();
    }

    @Override
    protected void setupGameUI() {
        Texture bgTexture = AppAssets.manager.get("ui/bg.jpg", Texture.class);
        Image bgImage = new Image(bgTexture);
        bgImage.setFillParent(true);
        // Untouchable so the background never takes taps meant for the image.
        bgImage.setTouchable(Touchable.disabled);
        stage.addActor(bgImage);
        // Every touch that reaches the stage root resets idle state, warning flag included, hides
        // the hint and stops the warning sound; returning false leaves the touch unclaimed by this
        // listener.
        stage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                hasPlayedOnceInRound = true;
                resetIdleTimer();
                isTimingSoundPlayed = false;
                hideHandGuide(); // حذف دست‌ها در حین استفاده بچه
                stopTimingSound(); // خاموش کردن صدای زنگ هشدار
                return false;
            }
        });

        // Sized to the stage so that sub-image containers can be centered inside it.
        roundRoot = new Group();
        roundRoot.setSize(stage.getWidth(), stage.getHeight());
        stage.addActor(roundRoot);
    }

    // شروع بازی تنها وقتی این صفحه، صفحه فعال بازی شده باشد
    private boolean checkBalloonsGone() {
        // Polled each frame by render until the intro has started.
        return game.getScreen() == this;
    }



    @Override
    public void render(float delta) {
        super.render(delta);
        // introStarted is reset in generateLevelData, so the sequence starts once per round; with
        // no config the round was already won and nothing is started.
        if (!introStarted && checkBalloonsGone()) {
            introStarted = true;
            if (currentRoundConfig != null) startImageSequence();
        }
        // The timer stops while an image is transitioning and while the hint is shown, so the hint
        // stays up without being shown again.
        if (introStarted && !isRoundTransitioning && !isHandShowing && activeTargets != null) {

            idleTimer += delta; // جمع زدن زمان (بر حسب ثانیه)

//logic for playing timing sound if child is idle for a while
            if (idleTimer >= WARNING_THRESHOLD && !isTimingSoundPlayed) {
                isTimingSoundPlayed = true;
                // The sound plays only if already loaded, and its id is kept so stopTimingSound
                // can stop that instance.
                if (AppAssets.manager.isLoaded("audio/assets/timing.mp3", Sound.class)) {
                    Sound timingSound = AppAssets.manager.get("audio/assets/timing.mp3", Sound.class);
                    timingSoundId = timingSound.play();
                }
            }

            // showIdleGuide sets isHandShowing, so on the next frame the outer check stops
            // counting and this is not reached again until the hint is hidden.
            if (idleTimer >= IDLE_THRESHOLD) {
                showIdleGuide();
            }

        }
    }




    @Override
    protected void generateLevelData() {
        // Resets per-round state and gives academicType and cognitiveType this game's fixed
        // values.
        introStarted = false;
        academicType = "visual";
        cognitiveType = "focus";
        roundRoot.clearChildren();
        isRoundTransitioning = false;
        currentImageIndex = 0;
        loadRoundDataFromConfig();
        // Missing config skips the round: onRoundWon is called, and render will not start the
        // sequence because the config stays null.
        if (currentRoundConfig == null) {
            System.out.println("خطا: دیتای راند " + currentRound + " برای حرف " + letterId + " یافت نشد!");
            onRoundWon();
        }

    }

    private void startImageSequence() {
        // Begins with the first sub-image; displaySubImage advances the index itself through
        // checkImageCompletion.
        currentImageIndex = 0;
        displaySubImage(0);
    }



    /**
     * Parses the whole JSON file on each call, ignoring unknown fields, and keeps the round whose
     * roundNumber equals currentRound.
     */
    private void loadRoundDataFromConfig() {
        Json json = new Json();
        json.setIgnoreUnknownFields(true);
        Array<SeekAndFindData> masterList = json.fromJson(Array.class, SeekAndFindData.class, Gdx.files.internal("data/seek_and_find.json"));
        currentRoundConfig = null;

        for (SeekAndFindData data : masterList) {
            if (data.letterId != null && data.letterId.equals(letterId)) {
                // حالا به دنبال راند مورد نظر می‌گردیم
                for (SeekAndFindData.RoundData rd : data.rounds) {
                    if (rd.roundNumber == currentRound) {
                        currentRoundConfig = rd;
                        break;
                    }
                }
                // The search stops at the first entry with this letterId, even when none of its
                // rounds match, leaving currentRoundConfig null.
                return;
            }
        }
    }

    /**
     * An index past the last sub-image ends the round; otherwise it resets idle state, installs
     * this image's targets, loads its assets and builds a fresh container with either a preview
     * flip or a plain entry.
     */
    private void displaySubImage(int index) {
        if (index >= currentRoundConfig.images.size) {
            onRoundWon();
            return;
        }


        this.isRoundTransitioning = false;
        this.idleTimer = 0f;
        this.isTimingSoundPlayed = false;
        this.timingSoundId = -1;
        hideHandGuide();

        SeekAndFindData.SubImageData subImg = currentRoundConfig.images.get(index);
        activeTargets = subImg.targetPoints;
        targetFoundStatus = new boolean[activeTargets.size];
        foundPointsCount = 0;
        // The counter starts at the full number of targets and is lowered on each hit.
        updateRemainingTasksCounter(activeTargets.size);
        this.currentRoundAudioPath = subImg.audioPrompt;

        // ذخیره مستقیم با استفاده از شماره راند در کل بازی
        if (currentRound - 1 >= 0 && currentRound - 1 < roundAudioPaths.length) {
            roundAudioPaths[currentRound - 1] = currentRoundAudioPath;
        }

        if (subImg.imagePath != null && !subImg.imagePath.isEmpty()) {
            if (!AppAssets.manager.isLoaded(subImg.imagePath, Texture.class)) {
                AppAssets.manager.load(subImg.imagePath, Texture.class);
            }
        }
        if (subImg.previewImage != null && !subImg.previewImage.isEmpty()) {
            if (!AppAssets.manager.isLoaded(subImg.previewImage, Texture.class)) {
                AppAssets.manager.load(subImg.previewImage, Texture.class); // نوع Texture
            }
        }
        // بارگذاری فایل صوتی سوال مخصوص این تصویر فرعی
        if (currentRoundAudioPath != null && !currentRoundAudioPath.isEmpty()) {
            if (!AppAssets.manager.isLoaded(currentRoundAudioPath, Music.class)) {
                AppAssets.manager.load(currentRoundAudioPath, Music.class);
            }
        }
        // Blocks until every queued asset is loaded, so the get calls below find the image,
        // preview and prompt ready.
        AppAssets.manager.finishLoading();

        // Removing the old container also drops its click listener, found rings and pending
        // actions.
        if (currentImageContainer != null) currentImageContainer.remove();
        currentImageContainer = new Group();

        // Targets are tested in this 1000x1000 local space; on a 1080-wide stage, for example, the
        // container's left edge sits at (1080 - 1000) / 2 = 40.
        float contSize = 1000f;

        currentImageContainer.setSize(contSize, contSize);

        currentImageContainer.setPosition(
                (stage.getWidth() - contSize) / 2f,
                (stage.getHeight() - contSize) / 2f
        );
        currentImageContainer.setOrigin(Align.center);
        roundRoot.addActor(currentImageContainer);

        // --- لیسنر کلیک روی تصویر ---
        currentImageContainer.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (isRoundTransitioning) return;
                handleImageTouch(x, y);
            }
        });

        // --- بررسی مسیر تصویر پیش‌نمایش (Preview) برای انیمیشن و صدا یا تصویر عادی ---
        if (subImg.previewImage != null && !subImg.previewImage.isEmpty()) {

            // Preview path: the container scales in, the prompt plays, the preview stays for 5
            // seconds, then the image flips to the question image and only then accepts taps.
            Texture pTex = AppAssets.manager.get(subImg.previewImage, Texture.class);

            final Image dynamicImg = new Image(pTex);


            // هم سایز با کانتینر کلی
            dynamicImg.setSize(contSize, contSize);
            dynamicImg.setOrigin(Align.center);

            // معرفی تصویر به کانتینر
            currentImageContainer.addActor(dynamicImg);
            // Untouchable during the preview so taps there count neither as hits nor as mistakes.
            currentImageContainer.setTouchable(Touchable.disabled);


            currentImageContainer.setScale(0f);

            // ورود تصویر، پخش صدای راهنما، سپس چرخش و جایگزینی با تصویر اصلی
            currentImageContainer.addAction(Actions.sequence(
                    Actions.scaleTo(1f, 1f, 0.5f, Interpolation.swingOut),
                    Actions.run(() -> playGuideAudio(currentRoundAudioPath)),

                    // --- مکث ۵ ثانیه‌ای روی تصویر پیش‌نمایش ---
                    Actions.delay(5.0f),

                    // انیمیشن چرخش کارت
                    Actions.run(() -> {
                        // چرخش عکس پیش‌نمایش به اندازه ۱۸۰ درجه
                        dynamicImg.addAction(Actions.sequence(
                                Actions.rotateBy(180f, 0.4f, Interpolation.sineIn),
                                Actions.run(() -> {
                                    // جایگزینی تصویر پیش‌نمایش با تصویر اصلی سوال
                                    Texture qTex = AppAssets.manager.get(
                                            subImg.imagePath,
                                            Texture.class);
                                    // The drawable is swapped after the first half-turn, so the
                                    // second half-turn brings the question image round.
                                    dynamicImg.setDrawable(new TextureRegionDrawable(qTex));
                                }),
                                // ادامه چرخش ۱۸۰ درجه دیگر
                                Actions.rotateBy(180f, 0.4f, Interpolation.sineOut),

                                // فعال‌سازی لمس کاربر
                                Actions.run(() -> {
                                    // Sets the rotation exactly back to 0 after the two
                                    // half-turns.
                                    dynamicImg.setRotation(0f);
                                    currentImageContainer.setTouchable(Touchable.enabled);
                                    // The entry, pause and flip take 0.5 + 5 + 0.8 = 6.3 seconds,
                                    // under the 7-second warning, and this reset starts idle time
                                    // from when the image becomes tappable.
                                    idleTimer = 0f;
                                    isTimingSoundPlayed = false;
                                })
                        ));
                    })
            ));
        }
        else {
            // بدون پیش‌نمایش: استفاده از تصویر تکی ساده
            Texture tex = AppAssets.manager.get(subImg.imagePath, Texture.class);
            // Without a preview the container is tappable at once, even while it scales in.
            Image img = new Image(tex);

            img.setSize(contSize, contSize);

            currentImageContainer.addActor(img);
            currentImageContainer.setTouchable(Touchable.enabled);

            currentImageContainer.setScale(0f);
            currentImageContainer.addAction(Actions.sequence(
                    Actions.scaleTo(1f, 1f, 0.5f, Interpolation.swingOut),
                    Actions.run(() -> playGuideAudio(currentRoundAudioPath))
            ));

        }




    }

    /**
     * Any tap resets idle state, then unfound targets are checked in list order and the first
     * whose circle holds the point is taken, so one tap finds at most one target even where
     * circles overlap: a target at (500, 400) with radius 60 is hit by a tap at (530, 440),
     * distance 50.
     */
    private void handleImageTouch(float tx, float ty) {
        this.idleTimer = 0f;
        this.isTimingSoundPlayed = false;
        stopTimingSound();
        hideHandGuide();
        boolean hasHit = false;

        // بررسی برخورد با تارگت‌های فعال
        for (int i = 0; i < activeTargets.size; i++) {
            // Found targets are skipped, so tapping one again counts as a miss unless another
            // unfound circle covers the point.
            if (targetFoundStatus[i]) continue;

            SeekAndFindData.TargetPoint tp = activeTargets.get(i);

            // اگر فاصله نقطه تاچ شده تا مرکز هدف کمتر یا مساوی شعاع آن بود، کاربر درست زده است.
            // vec2.dst() فاصله اقلیدسی بین دو مختصات کارتزین (x, y) را محاسبه می‌کند.
            float distance = Vector2.dst(tx, ty, tp.x, tp.y);

            if (distance <= tp.radius) {
                // کاربر با موفقیت هدف را پیدا کرد
                targetFoundStatus[i] = true;
                foundPointsCount++;
                updateRemainingTasksCounter(activeTargets.size - foundPointsCount);

                AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();

                spawnFoundAnimation(tp); // پخش انیمیشن حلقه و متن هدف
                // May start the move to the next sub-image when this was the last target.
                checkImageCompletion();

                hasHit = true;
                break; // خروج سریع از حلقه چون هدف پیدا شد و دیگر خطایی نیست
            }
        }

        // اگر با هیچکدام از اهداف تطابق نداشت، جریان خطا فعال می‌شود
        if (!hasHit) {
            triggerMistake();
        }
    }

    /**
     * Places a 240-pixel dashed ring centered on the target, tinted with random channels between
     * 0.2 and 1, spinning until its container is removed.
     */
    private void spawnFoundAnimation(SeekAndFindData.TargetPoint tp) {
        createDashedCircleIfNeeded();
        Image foundRing = new Image(dashedCircleTexture);

        float ringSize = 240f;
        foundRing.setSize(ringSize, ringSize);
        foundRing.setOrigin(Align.center);

        // Subtracting half the size, 120, centers the ring on the target point.
        foundRing.setPosition(tp.x - ringSize / 2f, tp.y - ringSize / 2f);
        foundRing.setColor(
                MathUtils.random(0.2f, 1f),
                MathUtils.random(0.2f, 1f),
                MathUtils.random(0.2f, 1f),
                1f
        );

        // --- انیمیشن انبساط حلقه ---
        foundRing.setScale(0f);
        foundRing.addAction(Actions.parallel(
                Actions.scaleTo(1f, 1f, 0.4f, Interpolation.swingOut),
                // چرخش خیلی آرام حلقه
                Actions.forever(Actions.rotateBy(360f, 4.0f))
        ));

        currentImageContainer.addActor(foundRing);

        // نمایش متن هدف پیدا شده
        if (tp.targetText != null && !tp.targetText.isEmpty()) {
            Label.LabelStyle fStyle = new Label.LabelStyle();
            fStyle.font = AppAssets.persianFont;
            fStyle.fontColor = new Color(1f, 0.84f, 0f, 1f); // رنگ طلایی (Golden)

            final Label lblTarget = new Label(tp.targetText, fStyle);
            lblTarget.pack();

            // Wrapping the label in a group with a centered origin makes the scale grow from the
            // target point.
            final Group labelContainer = new Group();
            labelContainer.setSize(lblTarget.getWidth(), lblTarget.getHeight());
            labelContainer.setOrigin(Align.center);

            // قرار دادن متن دقیقاً روی مرکز شیء پیدا شده
            labelContainer.setPosition(
                    tp.x - (labelContainer.getWidth() / 2f),
                    tp.y - (labelContainer.getHeight() / 2f)
            );

            lblTarget.setPosition(0, 0);
            labelContainer.addActor(lblTarget);
            labelContainer.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.scaleTo(1.8f, 1.8f, 1.5f, Interpolation.fade),
                            Actions.fadeOut(1.5f)
                    ),
                    Actions.removeActor()
            ));
            currentImageContainer.addActor(labelContainer);
        }
    }

    private void checkImageCompletion() {
        // When all targets are found it blocks input, waits 2 seconds so the found animation can
        // be seen, shrinks the image over 0.4 seconds and then shows the next index, which ends
        // the round after the last image.
        if (foundPointsCount >= activeTargets.size) {
            isRoundTransitioning = true;
            currentImageContainer.setTouchable(Touchable.disabled);

            // تصویر بعدی کمی دیرتر (۲ ثانیه) ظاهر شود
            currentImageContainer.addAction(Actions.sequence(
                    Actions.delay(2.0f), // مکث ۲ ثانیه تا انیمیشن پیدا شدن دیده شود
                    Actions.scaleTo(0.0F, 0.0F, 0.4F, Interpolation.swingIn), // جمع شدن عکس فعلی به سمت داخل
                    Actions.run(new Runnable() {
                        public void run() {
                            currentImageIndex++;
                            displaySubImage(currentImageIndex);
                        }
                    })
            ));
        }

    }


    /**
     * Guides the child to the first unfound target in list order with an orange ring and a pulsing
     * hand drawn inside the image container.
     */
    @Override
    protected void showIdleGuide() {
        // اگر از قبل دست‌ها هستند یا انیمیشن تغییر راند در حال اجراست، ادامه نده
        if (isHandShowing || isRoundTransitioning) return;

        // متوقف کردن فوری صدای هشدار زنگ (در صورت پخش شدن)
        stopTimingSound();

        // جستجوی اولین نقطه هدفِ پیدانشده برای نمایش راهنما
        SeekAndFindData.TargetPoint targetToGuide = null;
        for (int i = 0; i < activeTargets.size; i++) {
            if (!targetFoundStatus[i]) {
                targetToGuide = activeTargets.get(i);
                break;
            }
        }

        // Nothing is shown when every target is already found, and isHandShowing stays false.
        if (targetToGuide == null) return;

        // Set before building the hint so render stops counting idle time at once.
        isHandShowing = true;

        // --- نمایش حلقه راهنما روی هدف ---
        createDashedCircleIfNeeded();

        // ساخت یک تصویر مجزا برای هشدار راهنما
        hintRing = new Image(dashedCircleTexture);

        float ringSize = 240f;
        hintRing.setSize(ringSize, ringSize);

        hintRing.setOrigin(Align.center);

        // Centered like a found ring, but tinted orange and not spinning.
        hintRing.setPosition(targetToGuide.x - ringSize / 2f, targetToGuide.y - ringSize / 2f);
        hintRing.setColor(Color.ORANGE); // رنگ نارنجی برای جلب توجه بصری بهتر

        // شروع از اندازه صفر
        hintRing.setScale(0f);

        // انیمیشن انبساط حلقه
        hintRing.addAction(Actions.scaleTo(1f, 1f, 0.4f, Interpolation.swingOut));

        currentImageContainer.addActor(hintRing);
        // -----------------------------------------------------------------------------

        // نمایش دست راهنما داخل کانتینر تصویر
        if (handGuideImage == null) {
            Texture handTex = AppAssets.manager.get("ui/handguid.png", Texture.class);
            handGuideImage = new Image(handTex);
            handGuideImage.setSize(100f, 193f);
            handGuideImage.setTouchable(Touchable.disabled);
        }

        // قرار دادن نوک انگشت روی مرکز هدف
        handGuideImage.setPosition(targetToGuide.x - 20f, targetToGuide.y - 180f);

        // With position offset (-20, -180) and origin (20, 180), the point (20, 180) of the
        // 100x193 hand lies on the target, and the pulse scales around that point so it stays
        // fixed.
        handGuideImage.setOrigin(20f, 180f);
        // Clearing earlier actions keeps repeated hints from stacking pulse loops on the reused
        // hand.
        handGuideImage.clearActions();

        // تپش ملایم دست برای جلب توجه
        handGuideImage.addAction(Actions.forever(Actions.sequence(
                Actions.scaleTo(0.9f, 0.9f, 0.4f),
                Actions.scaleTo(1.0f, 1.0f, 0.4f)
        )));

        currentImageContainer.addActor(handGuideImage);
    }
    /**
     * Can be called when no hint is shown; the hand is kept for reuse while the ring is dropped
     * and rebuilt next time.
     */
    private void hideHandGuide() {
        isHandShowing = false; // بازگرداندن به حالت آماده برای هشدار مجدد

        if (handGuideImage != null) {
            handGuideImage.remove();
        }

        // پاک کردن حلقه راهنما
        if (hintRing != null) {
            hintRing.remove();
            hintRing = null;
        }
    }

    private void stopTimingSound() {
        // Stops only the instance recorded by render, and then clears the id.
        if (timingSoundId != -1 && AppAssets.manager.isLoaded("audio/assets/timing.mp3", Sound.class)) {
            Sound timingSound = AppAssets.manager.get("audio/assets/timing.mp3", Sound.class);
            timingSound.stop(timingSoundId);
            timingSoundId = -1; // بازنشانی آیدی پس از توقف صدا
        }
    }


    /**
     * Stops the warning when the screen is hidden, so it does not keep ringing on the next screen.
     */
    @Override public void hide() { super.hide(); stopTimingSound();
    }
    @Override public void dispose() {
        super.dispose();
        // Only the generated ring texture is disposed here; textures taken from AppAssets.manager
        // are left to it.
        if (dashedCircleTexture != null) dashedCircleTexture.dispose();
        stopTimingSound();
    }
}
