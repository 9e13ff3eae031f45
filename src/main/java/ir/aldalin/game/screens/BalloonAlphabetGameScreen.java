/*
 * Runs a five-round balloon mini-game for a single letter, and each round's actors live in
 * balloonLayer. generateLevelData clears the previous round and turns stage input off, then the
 * next render call sees introStarted false and calls startCurrentRound, which picks the round's
 * builder. The rounds are a memory shuffle, a character jumping across balloon pairs to a top
 * bucket, rising balloons to tap, a spinning roulette balloon, and a cluster of balloons dragged
 * into a bucket. Most rounds share poppedCount and correctBalloonsToPop, while the jumping round
 * counts successfulJumps against targetJumps. Wrong choices call triggerMistake, and a finished
 * round calls onRoundWon.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.LetterData;
import ir.aldalin.game.managers.AppAssets;

/**
 * صفحه بازی باد کنک (Balloon Alphabet Game)
 */
public class BalloonAlphabetGameScreen extends BaseMiniGameScreen {

    // --- لایه های ظاهری و انیمیشن ---
    private Image bucketImage;
    /**
     * Level-up image that drops in at the end of the jumping round and is the last jump target; it
     * is built in setupGameUI but only attached to balloonLayer by spawnFinalBucket.
     */
    private Image topBucketImage;
    /**
     * Created anew by each generateJumpingRound; the platform click handler, jump handlers and
     * spawnFinalBucket all dereference it, so they only work after round 2 has started.
     */
    private JumpingCharacterActor mainCharacter;
    /**
     * Parent of every round's actors, cleared at each level reset; in the rising round it also
     * carries the repeating spawn action, which is cleared when that round is won.
     */
    private Group balloonLayer;
    /**
     * Background that is taller than the stage so the jumping round can slide it downward;
     * generateLevelData puts it back at the origin.
     */
    private Image bgImage;

    // --- منطق و شمارشگرها ---
    private int correctBalloonsToPop = 5;
    /**
     * Correct hits so far in the memory, rising, roulette and cluster rounds, compared with
     * correctBalloonsToPop, which startCurrentRound sets to 10 for round 3 and 5 for other rounds;
     * reset to zero in generateLevelData.
     */
    private int poppedCount = 0;
    /**
     * Letters used by getRandomCharacter when the letter data is missing or ten random picks found
     * nothing usable.
     */
    private final String[] fallbackLetters = {"آ", "ب", "پ", "ت", "ث", "ج", "چ", "ح", "خ", "د", "ر", "ز", "س", "ش", "ص", "ط", "ع", "ف", "ق", "ک", "گ", "ل", "م", "ن", "و", "ه", "ی"};

    // --- متغیرهای پرش و سطل ---

    private int successfulJumps = 0;
    /**
     * The jumping round needs four correct jumps before the final bucket appears, and the HUD
     * counter shows targetJumps minus successfulJumps.
     */
    private final int targetJumps = 4;
    /**
     * Enlarged drop zone around bucketImage, refreshed every frame in render while the bucket is
     * visible and tested by cluster balloons on drag stop.
     */
    private Rectangle bucketBounds;
    private Image handPointer;
    /**
     * Balloon the character currently stands on; on the next correct jump, or at the final bucket,
     * it is sent down off screen.
     */
    private PlatformBalloonActor previousBalloon;
    /**
     * The pair just spawned in the jumping round; showIdleGuide points at the target one and
     * handleCorrectJump drops the wrong one.
     */
    private PlatformBalloonActor currentTargetBalloon;
    private PlatformBalloonActor currentWrongBalloon;
    /**
     * Bottom-left position where the jumping character appears at the start of round 2.
     */
    private final float CHAR_START_X = 150;
    private final float CHAR_START_Y = 250;

    /**
     * Together with lastTargetWasLeft this counts how many pairs in a row had the correct balloon
     * on the same side, so spawnBalloonPair can cap the streak at two.
     */
    private int consecutiveSideCount = 0;
    private boolean lastTargetWasLeft = false;
    /**
     * Rising-round count of non-target balloons since the last target; at six the next balloon is
     * forced to be a target.
     */
    private int consecutiveNonTargets = 0;
    /**
     * X of the last rising balloon, or -1 before any has spawned, used to keep consecutive spawns
     * apart.
     */
    private float lastSpawnX = -1f;
    private final Array<Texture> ownTextures = new Array<>();

    /**
     * Passes a round count of 5 to the base class; each roundAudioPaths index i holds the guide
     * audio for round i+1, because render reads index currentRound - 1, and these writes need at
     * least five slots.
     */
    public BalloonAlphabetGameScreen(AldalinGame game, String letterId, String pinId, String gameType, GameMode gameMode, int difficultyLevel, int totalRounds) {
        super(game, letterId, pinId, gameType, gameMode, difficultyLevel, 5);

        roundAudioPaths[0] = "audio/rounds/balloon_memory.mp3";
        roundAudioPaths[1] = "audio/rounds/balloon_jumping.mp3";
        roundAudioPaths[2] = "audio/rounds/balloon_rising.mp3";
        roundAudioPaths[3] = "audio/rounds/balloon_roulette.mp3";
        roundAudioPaths[4] = "audio/rounds/balloon_cluster.mp3";
    }

    /**
     * بازنویسی متد ثبت خطا همراه با ثبت لاگ راند فعلی
     */
    @Override
    protected void triggerMistake() {
        super.triggerMistake();
        // Runs after the base mistake handling, so the log line is only written once the mistake
        // has been recorded there.
        Gdx.app.log("Aldalin_Score", "❌ خطا در بادکنک‌ها (راند " + currentRound + ") ثبت شد.");
    }

    @Override
    protected void setupHUD() {
        // The header is built with pinNumber forced to 1, and the caller's value is restored right
        // after, so only the HUD construction sees the change.
        int originalPin = this.pinNumber;
        this.pinNumber = 1; // هدر با پین ۱ ساخته می‌شود و مقدار قبلی برمی‌گردد
        super.setupHUD();
        this.pinNumber = originalPin;
    }

    /**
     * Loads a texture from an internal file when the path is non-blank and exists; otherwise, or
     * on a load exception, it returns a new 1x1 light gray texture, so callers always get a usable
     * texture; each one is kept in ownTextures and released in dispose.
     */
    private Texture createSafeTexture(String path) {
        if (path != null && !path.trim().isEmpty()) {
            try {
                if (Gdx.files.internal(path).exists()) { ownTextures.add(new Texture(path)); return ownTextures.peek(); }
            } catch (Exception ignored) {
                Gdx.app.log("ASSET_ERROR", "فایل پیدا نشد: " + path);
            }
        }
        // Placeholder texture; the Pixmap can be disposed once the Texture has been created from
        // it, because the texture keeps its own uploaded copy.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.LIGHT_GRAY);
        pixmap.fill();
        Texture tex = new Texture(pixmap);
        pixmap.dispose();
        ownTextures.add(tex);
        return tex;
    }

    /**
     * colorIndex is always drawn from 1 to 6 by callers; for example 3 maps to
     * images/badkonak/badkonak3.png. The asset manager's shared texture is used when loaded,
     * otherwise a fresh texture from createSafeTexture.
     */
    private Texture loadBalloonSafeTexture(int colorIndex) {
        String path = "images/badkonak/badkonak" + colorIndex + ".png";
        if (AppAssets.manager != null && AppAssets.manager.isLoaded(path)) {
            return AppAssets.manager.get(path, Texture.class);
        }
        return createSafeTexture(path);
    }

    private String getPicPathById(String id) {
        // Linear scan of the letter list by id; returns null when there is no list or no entry
        // matches, and createSafeTexture then falls back to the gray placeholder.
        if (AppAssets.lettersData == null) return null;
        for (LetterData data : AppAssets.lettersData) {
            if (data.id != null && data.id.equals(id)) return data.picPath;
        }
        return null;
    }

    private float getPicWidthById(String id) {
        // Width of the letter's picture, falling back to 135 when the list is absent, no id
        // matches, or the stored width is zero or negative.
        if (AppAssets.lettersData == null) return 135f;
        for (LetterData data : AppAssets.lettersData) {
            if (data.id != null && data.id.equals(id)) {
                if (data.picWidth > 0) return data.picWidth;
                return 135f;
            }
        }
        return 135f;
    }

    private float getPicHeightById(String id) {
        // Height of the letter's picture with the same fallbacks as the width lookup, using 292 as
        // the default.
        if (AppAssets.lettersData == null) return 292f;
        for (LetterData data : AppAssets.lettersData) {
            if (data.id != null && data.id.equals(id)) {
                if (data.picHeight > 0) return data.picHeight;
                return 292f;
            }
        }
        return 292f;
    }

    private String getTargetCharacter(String id) {
        // Returns the matching entry's character, a question mark when that entry has no
        // character, and the first fallback letter when the list is null or no id matches.
        if (AppAssets.lettersData == null) return "آ";
        for (LetterData data : AppAssets.lettersData) {
            if (data.id != null && data.id.equals(id)) {
                if (data.character != null) return data.character;
                return "؟";
            }
        }
        return "آ";
    }

    private String getRandomCharacter(String excludeId) {
        // Makes up to ten random picks from the letter list, skipping entries whose id is null or
        // equals excludeId and those without a character, then falls back to a random entry of
        // fallbackLetters, which is not filtered against the target.
        if (AppAssets.lettersData != null && !AppAssets.lettersData.isEmpty()) {
            for (int attempt = 0; attempt < 10; attempt++) {
                LetterData data = AppAssets.lettersData.get(MathUtils.random(AppAssets.lettersData.size() - 1));
                if (data.id != null && !data.id.equals(excludeId)) {
                    if (data.character != null) return data.character;
                }
            }
        }
        return fallbackLetters[MathUtils.random(fallbackLetters.length - 1)];
    }

    @Override
    protected void setupGameUI() {
        try {
            // Background is created first and pushed to the back, so the bucket, balloon layer and
            // HUD added later draw over it.
            Texture bgTexture = createSafeTexture("ui/bg_balloonalphabet.jpg");
            bgImage = new Image(bgTexture);
            // Height is at least 3000 or 1.5 times the stage height; the overflow above the stage
            // is what handleCorrectJump scrolls through in four steps.
            float scrollHeight = Math.max(3000f, stage.getHeight() * 1.5f);
            bgImage.setSize(stage.getWidth(), scrollHeight);
            bgImage.setPosition(0, 0);
            bgImage.setTouchable(Touchable.disabled);
            stage.addActor(bgImage);
            bgImage.toBack();
        } catch (Exception ignored) {}

        // Stage-wide touch hook that marks the round as played, which stops the idle timer in
        // render, and removes any guide hand; it returns false so it never claims the touch and
        // the tapped actors still handle it.
        stage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                hasPlayedOnceInRound = true;
                isIdleHandVisible = false;
                resetIdleTimer();
                if (handGuideImage != null && handGuideImage.hasParent()) {
                    handGuideImage.remove();
                }
                return false;
            }
        });

        Texture textureBox;
        try {
            // Uses the manager's box texture when loaded, and builds one from file or a
            // placeholder otherwise, including when the lookup throws.
            textureBox = (AppAssets.manager != null && AppAssets.manager.isLoaded("ui/box.png")) ? AppAssets.manager.get("ui/box.png", Texture.class) : createSafeTexture("ui/box.png");
        } catch (Exception ignored) {
            textureBox = createSafeTexture("ui/box.png");
        }

        // 400x250 bucket centered horizontally at y 250, hidden until the cluster round and never
        // touchable, so taps pass through to balloons.
        bucketImage = new Image(textureBox);
        bucketImage.setSize(400, 250);
        bucketImage.setOrigin(Align.center);
        bucketImage.setPosition(stage.getWidth() / 2 - bucketImage.getWidth() / 2, 250);
        bucketImage.setVisible(false);
        bucketImage.setTouchable(Touchable.disabled);
        stage.addActor(bucketImage);

        bucketBounds = new Rectangle();

        // Added after the bucket, so balloons dragged over the bucket draw in front of it.
        balloonLayer = new Group();
        balloonLayer.setSize(stage.getWidth(), stage.getHeight());
        stage.addActor(balloonLayer);

        // --- افزودن هدرها و تنظیم دکمه نقشه راه ---
        if (hudGroup != null && !hudGroup.hasParent()) stage.addActor(hudGroup);
        // The shared HUD is attached to this stage only if it is not already on a stage.
        if (game.globalHud != null && !game.globalHud.hasParent()) {
            stage.addActor(game.globalHud);
        }
        if (game.globalHud != null) {
            // The roadmap button leaves the game through BalloonTransitionScreen, passing this
            // screen and a new IslandRoadmapScreen for the same letter.
            game.globalHud.setNavigationMode("ui/btn_roadmap.png", new Runnable() {
                @Override
                public void run() {
                    game.setScreen(new BalloonTransitionScreen(
                            game,
                            BalloonAlphabetGameScreen.this,
                            new IslandRoadmapScreen(game, letterId)
                    ));
                }
            });
        }



        Texture topTex;
        // 300x300 level-up image, kept hidden and off the stage until spawnFinalBucket adds it.
        topTex = AppAssets.manager.isLoaded("ui/levelup.png") ? AppAssets.manager.get("ui/levelup.png", Texture.class) : createSafeTexture("ui/levelup.png");
        topBucketImage = new Image(topTex);
        topBucketImage.setSize(300, 300);
        topBucketImage.setOrigin(Align.center);
        topBucketImage.setVisible(false);

        Texture handTex = createSafeTexture("ui/handguid.png");
        // Hint hand used by showHandHintForActor; it starts hidden and generateLevelData hides it
        // again on each reset.
        handPointer = new Image(handTex);
        handPointer.setVisible(false);
        stage.addActor(handPointer);
    }

    @Override
    protected void generateLevelData() {
        // Clearing introStarted lets the next render call start this round once;
        // hasPlayedOnceInRound false and a fresh idle timer re-arm the idle guide.
        this.introStarted = false;
        this.hasPlayedOnceInRound = false;
        resetIdleTimer();

        this.poppedCount = 0;
        this.consecutiveNonTargets = 0;
        this.lastSpawnX = -1f;

        // تنظیم مهارت‌های هر راند
        switch (currentRound) {
            // Skill tags recorded for each round; any round number outside 1 to 5 gets the visual
            // and logic pair.
            case 1: // حافظه
                academicType = "visual";
                cognitiveType = "memory";
                break;
            case 2: // بادکنک‌های پلکانی
                academicType = "reading";
                cognitiveType = "motorSkills";
                break;
            case 3: // بادکنک‌های بالارونده
                academicType = "visual";
                cognitiveType = "focus";
                break;
            case 4: // گردونه
                academicType = "visual";
                cognitiveType = "reaction";
                break;
            case 5: // خوشه بادکنک‌ها
                academicType = "visual";
                cognitiveType = "problemSolving";
                break;
            default:
                academicType = "visual";
                cognitiveType = "logic";
                break;
        }

        // Removes the previous round's actors; stage input stays off until the new round enables
        // it.
        balloonLayer.clearChildren();
        stage.getRoot().setTouchable(Touchable.disabled);

        bucketImage.setVisible(false);
        topBucketImage.setVisible(false);
        handPointer.setVisible(false);
        previousBalloon = null;
        currentTargetBalloon = null;
        currentWrongBalloon = null;

        // Undoes the downward scroll left over from a jumping round.
        if (bgImage != null) bgImage.setPosition(0, 0);
    }

    @Override
    public void render(float delta) {
        // Base rendering runs first, so the bucket bounds and the round start below act on the
        // frame already drawn.
        super.render(delta);

        if (bucketImage.isVisible()) {
            // Pads the bucket by 120 on every side; for example, a 400x250 bucket at (340, 250)
            // gives a drop rectangle from (220, 130) of size 640x490.
            bucketBounds.set(bucketImage.getX() - 120, bucketImage.getY() - 120, bucketImage.getWidth() + 240, bucketImage.getHeight() + 240);
        }

        // Starts the round only while this screen is the active one, and only once per round
        // because introStarted stays true until the next generateLevelData.
        if (!introStarted && game.getScreen() == this) {
            introStarted = true;
            int currentIndex = currentRound - 1;
            // Plays the round's guide audio only when the index falls inside the array and an
            // entry is set; the round starts either way.
            if (currentIndex >= 0 && currentIndex < roundAudioPaths.length && roundAudioPaths[currentIndex] != null) {
                playGuideAudio(roundAudioPaths[currentIndex]);
            }
            startCurrentRound();
        }

        // The idle timer only runs before the first touch of the round; after 10 seconds without
        // one it shows the guide, and the visible flag stops further calls.
        if (introStarted && !isIdleHandVisible && !hasPlayedOnceInRound) {
            idleTimer += delta;
            if (idleTimer >= 10f) {
                showIdleGuide();
            }
        }
    }

    @Override
    protected void showIdleGuide() {
        // Places the hint hand for the current round; round 3 shows no hand but still sets the
        // visible flag, so the idle timer stops anyway.
        float centerX = stage.getWidth() / 2;
        float centerY = stage.getHeight() / 2;

        switch (currentRound) {
            case 1:
                animateHandAt(centerX, centerY);
                break;
            case 2:
                if (topBucketImage != null && topBucketImage.isVisible()) {
                    // Offset 150 is half of the level-up image's 300 size, so the hand lands on
                    // its center; otherwise the hand goes near the current target balloon, or the
                    // screen center if there is none.
                    animateHandAt(topBucketImage.getX() + 150, topBucketImage.getY() + 150);
                } else if (currentTargetBalloon != null) {
                    animateHandAt(currentTargetBalloon.getX() + 100, currentTargetBalloon.getY() + 100);
                } else {
                    animateHandAt(centerX, centerY);
                }
                break;
            case 4:
                animateHandAt(centerX, centerY);
                break;
            case 5:
                animateHandAt(centerX, centerY - 200);
                break;
            case 3:
            default:
                break;
        }

        isIdleHandVisible = true;
    }

    private void startCurrentRound() {
        if (currentRound == 2) {
            // Sets the HUD counter: round 2 shows its 4 jumps and leaves correctBalloonsToPop
            // alone, round 3 needs 10 hits, and every other round needs 5.
            updateRemainingTasksCounter(targetJumps);
        } else if (currentRound == 3) {
            correctBalloonsToPop = 10;
            updateRemainingTasksCounter(10);
        } else {
            correctBalloonsToPop = 5;
            updateRemainingTasksCounter(5);
        }

        // Rounds 3 to 5 get input back after 2.5 seconds; rounds 1 and 2 turn it on themselves
        // when their intro animations finish.
        stage.addAction(Actions.sequence(Actions.delay(2.5f), Actions.run(() -> {
            if (currentRound != 1 && currentRound != 2) {
                stage.getRoot().setTouchable(Touchable.enabled);
            }
        })));

        switch (currentRound) {
            // Any round number outside 1 to 5 falls back to the memory round.
            case 1: generateMemoryRound(); break;
            case 2: generateJumpingRound(); break;
            case 3: generateRisingRound(); break;
            case 4: generateRouletteRound(); break;
            case 5: generateClusterRound(); break;
            default: generateMemoryRound(); break;
        }
    }

    // =========================================================================
    // مکانیک حافظه شوفل
    // =========================================================================

    private void generateMemoryRound() {
        // Builds one memory turn; it runs at the round start and again after each correct pick
        // until poppedCount reaches correctBalloonsToPop, each time clearing the layer and locking
        // input.
        balloonLayer.clearChildren();
        stage.getRoot().setTouchable(Touchable.disabled);

        // One balloon carries the target letter and two carry random other letters; shuffling
        // decides which slot the target starts in.
        String targetChar = getTargetCharacter(letterId);
        Array<ShuffleBalloonActor> balloonsArray = new Array<>();
        balloonsArray.add(new ShuffleBalloonActor(targetChar, true));
        balloonsArray.add(new ShuffleBalloonActor(getRandomCharacter(letterId), false));
        balloonsArray.add(new ShuffleBalloonActor(getRandomCharacter(letterId), false));
        balloonsArray.shuffle();

        float centerX = stage.getWidth() / 2f;
        float slotY = stage.getHeight() / 2f + 100f;

        // Slot spacing uses 85 percent of the balloon width to match the 0.85 scale the balloons
        // grow to, and an extra 20 px keeps neighbors apart.
        float spacing = balloonsArray.get(0).getWidth() * 0.85f;
        float balloonHeight = balloonsArray.get(0).getHeight();

        Vector2[] slots = {
                new Vector2(centerX - spacing - 20, slotY),
                new Vector2(centerX, slotY),
                new Vector2(centerX + spacing + 20, slotY)
        };

        for (int i = 0; i < 3; i++) {
            ShuffleBalloonActor balloon = balloonsArray.get(i);
            // Each balloon is centered on its slot; the height is read from the first balloon,
            // since all three use the same drawing layout.
            balloon.setPosition(slots[i].x - balloon.getWidth() / 2f, slots[i].y - balloonHeight / 2f);
            balloon.setScale(0f);
            balloon.addAction(Actions.scaleTo(0.85f, 0.85f, 0.6f, Interpolation.elasticOut));
            balloonLayer.addActor(balloon);
        }

        // Timeline: the letters stay visible for 3 seconds, fade out, and a 0.4 second pause
        // follows before shuffling.
        SequenceAction seq = Actions.sequence(
                Actions.delay(3.0f),
                Actions.run(() -> {
                    for (ShuffleBalloonActor b : balloonsArray) {
                        b.hideLetter();
                    }
                }),
                Actions.delay(0.4f)
        );

        // Four shuffle steps: each reorders the array and moves balloon j to slot j in 0.5
        // seconds, and the 0.6 second delay lets each move finish first, so interaction starts
        // about 5.8 seconds after the round is built.
        for (int i = 0; i < 4; i++) {
            seq = Actions.sequence(seq,
                    Actions.run(() -> {
                        balloonsArray.shuffle();
                        for (int j = 0; j < 3; j++) {
                            float targetX = slots[j].x - balloonsArray.get(j).getWidth() / 2f;
                            float targetY = slots[j].y - balloonHeight / 2f;
                            balloonsArray.get(j).addAction(Actions.moveTo(targetX, targetY, 0.5f, Interpolation.smooth));
                        }
                    }),
                    Actions.delay(0.6f)
            );
        }

        // Only after the last shuffle do the balloons show a question mark, accept taps, and turn
        // stage input back on.
        seq = Actions.sequence(seq,
                Actions.run(() -> {
                    for (ShuffleBalloonActor b : balloonsArray) {
                        b.showQuestionMark();
                        b.enableInteraction();
                    }
                    stage.getRoot().setTouchable(Touchable.enabled);
                })
        );

        // The timeline runs on the stage, so it is not removed when balloonLayer is cleared.
        stage.addAction(seq);
    }

    private void generateJumpingRound() {
        // Resets the jump count; the character uses the letter's own picture and stored size, with
        // defaults when the data is missing.
        successfulJumps = 0;
        String picPath = getPicPathById(letterId);
        float picWidth = getPicWidthById(letterId);
        float picHeight = getPicHeightById(letterId);

        // Starts at the fixed start position at scale 0 and springs up to full size.
        mainCharacter = new JumpingCharacterActor(picPath, picWidth, picHeight);
        mainCharacter.setPosition(CHAR_START_X, CHAR_START_Y);
        mainCharacter.setScale(0f);
        mainCharacter.addAction(Actions.scaleTo(1.0f, 1.0f, 0.6f, Interpolation.elasticOut));
        balloonLayer.addActor(mainCharacter);

        // The first balloon pair arrives 1.5 seconds after the character appears.
        stage.addAction(Actions.sequence(
                Actions.delay(1.5f),
                Actions.run(this::spawnBalloonPair)
        ));
    }

    private void spawnBalloonPair() {
        // Picks which side holds the correct balloon; for example, if the first two targets were
        // both left, the count is 2, so the third is forced right and the count resets to 1.
        String targetChar = getTargetCharacter(letterId);
        String wrongChar = getRandomCharacter(letterId);

        boolean targetIsLeft;
        if (successfulJumps == 0) {
            targetIsLeft = MathUtils.randomBoolean();
            consecutiveSideCount = 1;
        } else {
            if (consecutiveSideCount >= 2) {
                targetIsLeft = !lastTargetWasLeft;
            } else {
                targetIsLeft = MathUtils.randomBoolean();
            }
            if (targetIsLeft == lastTargetWasLeft) {
                consecutiveSideCount++;
            } else {
                consecutiveSideCount = 1;
            }
        }

        // Stored after the count update, so the next call compares against this pair's side.
        lastTargetWasLeft = targetIsLeft;

        // Balloon A always takes the left slot and B the right; the second constructor argument
        // marks which of the two is correct.
        PlatformBalloonActor balloonA = new PlatformBalloonActor(targetIsLeft ? targetChar : wrongChar, targetIsLeft);
        PlatformBalloonActor balloonB = new PlatformBalloonActor(targetIsLeft ? wrongChar : targetChar, !targetIsLeft);

        // Both slots assume balloons of equal width, since all balloon textures come from the same
        // set; A ends 10 px left of center and B starts 10 px right of it, leaving a 20 px gap.
        float balloonWidth = balloonA.getWidth();
        float requiredHalfGap = 10f;

        float targetXA = (stage.getWidth() / 2f) - balloonWidth - requiredHalfGap;
        float targetXB = (stage.getWidth() / 2f) + requiredHalfGap;

        float assignedTargetY;
        // The first pair sits lower, at the stage middle minus a third of a balloon's height;
        // later pairs sit at two thirds of the stage height minus half a balloon.
        if (successfulJumps == 0) {
            assignedTargetY = stage.getHeight() / 2f - (balloonA.getHeight() / 3f);
        } else {
            assignedTargetY = (stage.getHeight() * 2f / 3f) - (balloonA.getHeight() / 2f);
        }

        currentTargetBalloon = targetIsLeft ? balloonA : balloonB;
        currentWrongBalloon = targetIsLeft ? balloonB : balloonA;

        // Balloons fly in from beyond the right edge and rise 100 px into place, with B starting
        // 400 px further out.
        float startingXA = stage.getWidth() + 200f;
        float startingXB = stage.getWidth() + 600f;
        float startingY = assignedTargetY - 100f;

        balloonA.setPosition(startingXA, startingY);
        balloonB.setPosition(startingXB, startingY);

        balloonLayer.addActor(balloonA);
        balloonLayer.addActor(balloonB);

        balloonA.addAction(Actions.moveTo(targetXA, assignedTargetY, 0.8f, Interpolation.pow2Out));
        // Input comes back only when B arrives, since its 0.9 second move outlasts A's 0.8
        // seconds; this also ends the lock set by the previous tap.
        balloonB.addAction(Actions.sequence(
                Actions.moveTo(targetXB, assignedTargetY, 0.9f, Interpolation.pow2Out),
                Actions.run(() -> stage.getRoot().setTouchable(Touchable.enabled))
        ));
    }

    private void spawnFinalBucket() {
        // The level-up image starts 300 px above the stage top and bounces down to 400 px below
        // it.
        float finalBucketTargetY = stage.getHeight() - 400f;

        // It is added to balloonLayer only the first time, then brought in front with the
        // character above it.
        if (topBucketImage.getParent() == null) {
            balloonLayer.addActor(topBucketImage);
        }

        topBucketImage.setPosition(stage.getWidth() / 2 - topBucketImage.getWidth() / 2, stage.getHeight() + 300f);
        topBucketImage.setVisible(true);
        topBucketImage.toFront();
        mainCharacter.toFront();

        // It stays untouchable until it lands, and old listeners are cleared so a repeated spawn
        // never stacks click handlers.
        topBucketImage.setTouchable(Touchable.disabled);
        topBucketImage.clearListeners();
        topBucketImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The first tap locks both the image and the stage, so the final jump can only
                // start once.
                topBucketImage.setTouchable(Touchable.disabled);
                stage.getRoot().setTouchable(Touchable.disabled);

                balloonLayer.toFront();
                mainCharacter.toFront();

                // The character's center is aimed at the image's horizontal center, with its feet
                // at the image's vertical middle.
                float jumpTargetX = topBucketImage.getX() + topBucketImage.getWidth() / 2f - mainCharacter.getWidth() / 2f;
                float jumpTargetY = topBucketImage.getY() + topBucketImage.getHeight() / 2f;

                mainCharacter.jumpTo(jumpTargetX, jumpTargetY, true, () -> {
                    if (AppAssets.manager.isLoaded("audio/assets/pop.mp3")) {
                        AppAssets.manager.get("audio/assets/pop.mp3", Sound.class).play();
                    }

                    // On landing, the character shrinks to 0.2 while sinking 50 px and is then
                    // removed from the layer.
                    mainCharacter.addAction(Actions.sequence(
                            Actions.parallel(Actions.scaleTo(0.2f, 0.2f, 0.3f), Actions.moveBy(0, -50f, 0.3f)),
                            Actions.removeActor()
                    ));

                    if (previousBalloon != null) {
                        previousBalloon.addAction(Actions.moveBy(0, -stage.getHeight(), 0.8f, Interpolation.pow2In));
                    }

                    if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) {
                        AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
                    }

                    // The round ends one second after the landing, giving the win sound time to
                    // play.
                    stage.addAction(Actions.sequence(
                            Actions.delay(1.0f),
                            Actions.run(() -> onRoundWon())
                    ));
                });
            }
        });

        // Taps are enabled on the image and the stage only after its one-second bounce finishes.
        topBucketImage.addAction(Actions.sequence(
                Actions.moveTo(topBucketImage.getX(), finalBucketTargetY, 1.0f, Interpolation.bounceOut),
                Actions.run(() -> {
                    topBucketImage.setTouchable(Touchable.enabled);
                    stage.getRoot().setTouchable(Touchable.enabled);
                })
        ));
    }

    private void showHandHintForActor(Actor target, float offsetY) {
        // Clears earlier actions first, so repeated calls do not stack bobbing; the hand bobs 30
        // px up and down forever at offsetY above the target's bottom.
        handPointer.toFront();
        handPointer.setPosition(target.getX() + target.getWidth() / 2f - handPointer.getWidth() / 2f, target.getY() + offsetY);
        handPointer.setVisible(true);
        handPointer.clearActions();
        handPointer.addAction(Actions.forever(Actions.sequence(
                Actions.moveBy(0, 30f, 0.4f),
                Actions.moveBy(0, -30f, 0.4f)
        )));
    }

    private void handleCorrectJump(PlatformBalloonActor jumpedBalloon) {
        // Runs when a jump onto the correct balloon lands: the wrong balloon and the previous
        // platform fall a full stage height, and the new balloon becomes the previous one.
        if (AppAssets.manager.isLoaded("audio/assets/pop.mp3")) {
            AppAssets.manager.get("audio/assets/pop.mp3", Sound.class).play();
        }

        if (currentWrongBalloon != null) {
            currentWrongBalloon.addAction(Actions.moveBy(0, -stage.getHeight(), 0.8f, Interpolation.pow2In));
        }
        if (previousBalloon != null) {
            previousBalloon.addAction(Actions.moveBy(0, -stage.getHeight(), 0.8f, Interpolation.pow2In));
        }

        previousBalloon = jumpedBalloon;
        // successfulJumps has not been incremented yet, so the fraction runs 0, 1/3, 2/3, 1 over
        // the four jumps and moves the landing height from a third of the stage up to the middle
        // plus a third of a balloon.
        float jumpsFraction = successfulJumps / 3f;
        float charStartHeight = stage.getHeight() / 3f;
        float charTargetHeight = stage.getHeight() / 2f + jumpedBalloon.getHeight() / 3f;

        // The balloon and the character slide down so the balloon top meets that height; for
        // example, stage 1920, balloon height 600 at y 760 on jump 0: 640, so the shift is 1360 -
        // 640 = 720. Negative results are clamped to 0.
        float floorToPlatformDist = charStartHeight + jumpsFraction * (charTargetHeight - charStartHeight);
        float precisePlatformDist = (jumpedBalloon.getY() + jumpedBalloon.getHeight()) - floorToPlatformDist;
        if (precisePlatformDist < 0) precisePlatformDist = 0;

        // The background moves down a quarter of its overflow per jump; with height 3000 on a 1920
        // stage that is 270 px each, so four jumps use the full 1080 px.
        float overflowHeight = (bgImage.getHeight() - stage.getHeight());
        float exactNeededBgShift = overflowHeight / 4.0f;
        if (exactNeededBgShift < 0) exactNeededBgShift = 0;

        mainCharacter.addAction(Actions.moveBy(0, -precisePlatformDist, 0.5f, Interpolation.pow2Out));
        if (bgImage != null) {
            bgImage.addAction(Actions.moveBy(0, -exactNeededBgShift, 0.5f, Interpolation.pow2Out));
        }

        // The counter and next step wait until the platform settles; jumps 1 to 3 spawn a new pair
        // and the fourth brings the final bucket.
        jumpedBalloon.addAction(Actions.sequence(
                Actions.moveBy(0, -precisePlatformDist, 0.5f, Interpolation.pow2Out),
                Actions.run(() -> {
                    successfulJumps++;
                    updateRemainingTasksCounter(targetJumps - successfulJumps);
                    if (successfulJumps < targetJumps) {
                        spawnBalloonPair();
                    } else {
                        spawnFinalBucket();
                    }
                })
        ));
    }

    private void handleWrongJump(PlatformBalloonActor wrongBalloon) {
        // A wrong jump counts a mistake, shakes the balloon over 0.2 seconds, and jumpBack returns
        // the character and re-enables input.
        this.triggerMistake();
        wrongBalloon.addAction(Actions.sequence(
                Actions.moveBy(15f, 0, 0.05f), Actions.moveBy(-30f, 0, 0.05f), Actions.moveBy(30f, 0, 0.05f), Actions.moveBy(-15f, 0, 0.05f)
        ));
        mainCharacter.jumpBack();
    }

    private void generateRisingRound() {
        // The layer spawns one balloon every 0.9 seconds without end; handleCorrectTap clears
        // these layer actions when the round is won.
        balloonLayer.addAction(Actions.forever(Actions.sequence(Actions.delay(0.9f), Actions.run(() -> spawnSingleRisingBalloon()))));
    }

    private void spawnSingleRisingBalloon() {
        // The target chance is 15 percent, and after six non-targets in a row the seventh is
        // always a target; either way the streak counter is updated.
        String correctChar = getTargetCharacter(letterId);
        boolean isTarget = false;

        if (consecutiveNonTargets >= 6) {
            isTarget = true;
        } else {
            isTarget = MathUtils.randomBoolean(0.15f);
        }

        if (isTarget) consecutiveNonTargets = 0;
        else consecutiveNonTargets++;

        String charToShow = isTarget ? correctChar : getRandomCharacter(letterId);
        int colorIndex = MathUtils.random(1, 6);

        // X is drawn from 80 to the stage width minus 250 and redrawn while it falls within 180 px
        // of the last spawn, up to 15 draws; after that the last draw is kept even if close.
        float maxWidth = stage.getWidth() - 250f;
        float randomSpawnX = 80f;
        int rerollTries = 0;

        do {
            randomSpawnX = MathUtils.random(80f, maxWidth);
            rerollTries++;
        } while (Math.abs(randomSpawnX - lastSpawnX) < 180f && rerollTries < 15);

        lastSpawnX = randomSpawnX;

        // Each balloon starts 300 px below the bottom edge and climbs on its own.
        RisingBalloonActor risingBalloon = new RisingBalloonActor(charToShow, colorIndex, isTarget, randomSpawnX, -300f);
        balloonLayer.addActor(risingBalloon);
    }

    private void generateRouletteRound() {
        // A single balloon centered on the stage serves the whole round; it springs in from scale
        // 0 and counts its correct stops against correctBalloonsToPop.
        String actualTarget = getTargetCharacter(letterId);
        RouletteBalloonActor slotMachine = new RouletteBalloonActor(actualTarget);
        slotMachine.setPosition((stage.getWidth() - slotMachine.getWidth()) / 2, (stage.getHeight() - slotMachine.getHeight()) / 2);
        slotMachine.setScale(0f);
        slotMachine.addAction(Actions.scaleTo(1.0f, 1.0f, 0.6f, Interpolation.elasticOut));
        balloonLayer.addActor(slotMachine);
    }

    private void generateClusterRound() {
        // The bucket becomes visible, so render starts updating bucketBounds for the drops.
        bucketImage.setVisible(true);

        // Exactly correctBalloonsToPop of the 36 flags are targets, 5 in this round, and shuffling
        // scatters them through the cluster.
        Array<Boolean> contentFlags = new Array<>();
        for (int i = 0; i < correctBalloonsToPop; i++) contentFlags.add(true);
        for (int i = 0; i < 36 - correctBalloonsToPop; i++) contentFlags.add(false);
        contentFlags.shuffle();

        float centerX = stage.getWidth() / 2f;
        // The cluster is centered horizontally at 900 px below the stage top.
        float topSpawnY = stage.getHeight() - 900f;

        for (int i = 0; i < 36; i++) {
            boolean isTargetBalloon = contentFlags.get(i);
            String contentChar = isTargetBalloon ? getTargetCharacter(letterId) : getRandomCharacter(letterId);
            int colorIndex = MathUtils.random(1, 6);

            ClusterBalloonActor balloon = new ClusterBalloonActor(contentChar, colorIndex, isTargetBalloon);
            // Random polar offsets, with radius 0 to 500 and angle over a full turn, spread
            // balloons over an ellipse squashed to 0.9 vertically; a uniform radius puts more of
            // them near the center.
            float radius = MathUtils.random(0f, 500f);
            double theta = MathUtils.random(0f, MathUtils.PI2);

            float targetX = centerX + (float) (radius * Math.cos(theta));
            float targetY = topSpawnY + (float) (radius * 0.9f * Math.sin(theta));

            // The point is stored and used as the balloon's center, not its corner.
            balloon.setOriginalPosition(targetX, targetY);
            balloon.setScale(0f);
            // Each balloon waits up to 0.6 seconds before springing in, so the cluster appears
            // staggered.
            balloon.addAction(Actions.sequence(
                    Actions.delay(MathUtils.random(0f, 0.6f)),
                    Actions.scaleTo(1.0f, 1.0f, 0.45f, Interpolation.elasticOut)
            ));
            balloonLayer.addActor(balloon);
        }
    }

    /**
     * One memory balloon with a random color and a letter label; it bobs 10 px forever and ignores
     * taps until enableInteraction.
     */
    private class ShuffleBalloonActor extends Group {
        private boolean isTarget;
        private Image balloonBg;
        private Label letterLabel;

        public ShuffleBalloonActor(String character, boolean isTarget) {
            this.isTarget = isTarget;
            int colorIndex = MathUtils.random(1, 6);
            Texture tex = loadBalloonSafeTexture(colorIndex);
            balloonBg = new Image(tex);
            balloonBg.setOrigin(Align.center);
            setSize(balloonBg.getWidth(), balloonBg.getHeight());
            setOrigin(Align.center);
            addActor(balloonBg);

            Label.LabelStyle letterStyle = new Label.LabelStyle();
            letterStyle.font = AppAssets.persianFont;
            letterStyle.fontColor = Color.BLACK;
            letterLabel = new Label(character, letterStyle);
            letterLabel.setAlignment(Align.center);
            letterLabel.setFontScale(1.8f);
            // The label sits 110 px above the balloon's center, the same offset the other balloon
            // types use.
            letterLabel.setPosition(getWidth() / 2f, getHeight() / 2f + 110f, Align.center);
            addActor(letterLabel);

            addAction(Actions.forever(Actions.sequence(
                    Actions.moveBy(0, 10f, 1.0f, Interpolation.sineOut),
                    Actions.moveBy(0, -10f, 1.0f, Interpolation.sineIn)
            )));

            setTouchable(Touchable.disabled);
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Any tap locks the stage: a wrong pick unlocks it after its shake, and a
                    // correct pick leaves it locked until the next turn's shuffle ends.
                    stage.getRoot().setTouchable(Touchable.disabled);
                    if (isTarget) {
                        if (AppAssets.manager.isLoaded("audio/assets/pop.mp3")) AppAssets.manager.get("audio/assets/pop.mp3", Sound.class).play();
                        // The counter is updated at once, while the decision waits for the pop
                        // animation.
                        poppedCount++;
                        updateRemainingTasksCounter(correctBalloonsToPop - poppedCount);

                        addAction(Actions.sequence(
                                Actions.scaleTo(1.1f, 1.1f, 0.15f),
                                Actions.scaleTo(0.0f, 0.0f, 0.2f),
                                Actions.run(() -> {
                                    // After the pop, either the round is won or a new
                                    // three-balloon turn is built half a second later.
                                    if (poppedCount >= correctBalloonsToPop) {
                                        if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
                                        stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(() -> onRoundWon())));
                                    } else {
                                        stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(() -> generateMemoryRound())));
                                    }
                                }),
                                Actions.removeActor()
                        ));
                    } else {
                        // Wrong pick: a mistake is counted and a 15/30/30/15 px shake over 0.2
                        // seconds is played before input returns.
                        triggerMistake();
                        addAction(Actions.sequence(
                                Actions.moveBy(15f, 0, 0.05f), Actions.moveBy(-30f, 0, 0.05f), Actions.moveBy(30f, 0, 0.05f), Actions.moveBy(-15f, 0, 0.05f),
                                Actions.run(() -> stage.getRoot().setTouchable(Touchable.enabled))
                        ));
                    }
                }
            });
        }

        public void hideLetter() {
            // Fades the letter, then empties it and restores full alpha, so a later text change
            // would be visible at once.
            letterLabel.addAction(Actions.sequence(Actions.fadeOut(0.2f), Actions.run(() -> {
                letterLabel.setText("");
                letterLabel.getColor().a = 1f;
            })));
        }

        public void showQuestionMark() {
            // Starts from alpha 0 so the question mark fades in over 0.3 seconds.
            letterLabel.getColor().a = 0f;
            letterLabel.setText("؟");
            letterLabel.addAction(Actions.fadeIn(0.3f));
        }

        public void enableInteraction() {
            setTouchable(Touchable.enabled);
        }
    }

    /**
     * Roulette balloon driven by a state machine. A tap while idle pops it and starts spinning.
     * While spinning the letter and color change every 0.15 seconds for 15 steps, then it stops
     * for up to 1.8 seconds. A tap on a stopped target scores, and a tap on a non-target or while
     * spinning is a mistake. The penalty state blocks taps during animations.
     */
    private class RouletteBalloonActor extends Group {
        private static final int STATE_IDLE = 0;
        private static final int STATE_SPINNING = 1;
        private static final int STATE_STOPPED = 2;
        private static final int STATE_PENALTY = 3;

        /**
         * Id of the looping timing sound, or -1 when none is playing, so each stop call ends
         * exactly that instance.
         */
        private long loopingSoundId = -1;
        private int currentState = STATE_IDLE;
        private float stateTimer = 0f;
        private int spinCount = 0;
        private String targetChar;
        private boolean isCurrentCharTarget;
        private Image balloonBg;
        private Label letterLabel;

        public RouletteBalloonActor(String targetChar) {
            this.targetChar = targetChar;
            this.isCurrentCharTarget = true;
            // The balloon is half the stage width, with height kept in the texture's proportion;
            // for example, on a 1080 stage with a 400x600 texture, the scale is 1.35 and the
            // balloon is 540x810.
            float balloonDiameter = stage.getWidth() / 2f;
            Texture tex = loadBalloonSafeTexture(MathUtils.random(1, 6));
            float exactScale = balloonDiameter / tex.getWidth();
            float calculatedHeight = tex.getHeight() * exactScale;

            setSize(balloonDiameter, calculatedHeight);
            setOrigin(Align.center);
            balloonBg = new Image(tex);
            balloonBg.setSize(balloonDiameter, calculatedHeight);
            balloonBg.setOrigin(Align.center);
            addActor(balloonBg);

            Label.LabelStyle letterStyle = new Label.LabelStyle();
            letterStyle.font = AppAssets.persianFont;
            letterStyle.fontColor = Color.BLACK;
            letterLabel = new Label(targetChar, letterStyle);
            letterLabel.setAlignment(Align.center);
            letterLabel.setFontScale(2.5f);
            // The label's lift above center scales with the balloon: 55 px at texture size, 74.25
            // px at scale 1.35.
            letterLabel.setPosition(balloonDiameter / 2f, calculatedHeight / 2f + (exactScale * 55f), Align.center);
            addActor(letterLabel);

            float floatDuration = MathUtils.random(1.5f, 2.0f);
            addAction(Actions.forever(Actions.sequence(
                    Actions.parallel(Actions.moveBy(0, 20f, floatDuration, Interpolation.sineOut), Actions.rotateTo(3f, floatDuration, Interpolation.sine)),
                    Actions.parallel(Actions.moveBy(0, -20f, floatDuration, Interpolation.sineIn), Actions.rotateTo(-3f, floatDuration, Interpolation.sine))
            )));

            setTouchable(Touchable.enabled);
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The tap meaning depends on the state, and taps in the penalty state are
                    // ignored.
                    if (currentState == STATE_IDLE) popAndAutoSpin();
                    else if (currentState == STATE_STOPPED) checkReaction();
                    else if (currentState == STATE_SPINNING) handleWrong();
                }
            });
        }

        private void changeColorRandomly() {
            // Each call wraps a texture from the shared loader in a new drawable, with a random
            // color index from 1 to 6.
            int nextColor = MathUtils.random(1, 6);
            balloonBg.setDrawable(new TextureRegionDrawable(loadBalloonSafeTexture(nextColor)));
        }

        /**
         * Resets the timer and step count; any previous loop is stopped before a new one starts,
         * so loops never overlap.
         */
        private void startSpinning() {
            currentState = STATE_SPINNING;
            stateTimer = 0f;
            spinCount = 0;
            if (AppAssets.manager.isLoaded("audio/assets/timing.mp3")) {
                if (loopingSoundId != -1) AppAssets.manager.get("audio/assets/timing.mp3", Sound.class).stop(loopingSoundId);
                loopingSoundId = AppAssets.manager.get("audio/assets/timing.mp3", Sound.class).loop(0.4f);
            }
        }

        private void stopSpinning() {
            // Stops the spin sound, then shows the target with a 40 percent chance, otherwise
            // another letter, and gives the label a short 1.3x pulse.
            currentState = STATE_STOPPED;
            stateTimer = 0f;
            if (loopingSoundId != -1 && AppAssets.manager.isLoaded("audio/assets/timing.mp3")) {
                AppAssets.manager.get("audio/assets/timing.mp3", Sound.class).stop(loopingSoundId);
                loopingSoundId = -1;
            }
            isCurrentCharTarget = MathUtils.randomBoolean(0.40f);
            letterLabel.setText(isCurrentCharTarget ? targetChar : getRandomCharacter(letterId));
            letterLabel.clearActions();
            letterLabel.addAction(Actions.sequence(Actions.scaleTo(1.3f, 1.3f, 0.1f), Actions.scaleTo(1.0f, 1.0f, 0.1f)));
        }

        private void checkReaction() {
            if (isCurrentCharTarget) handleWin();
            else handleWrong();
        }

        private void handleWrong() {
            // Enters the penalty state, counts a mistake, changes color, shakes for 0.2 seconds,
            // waits 0.2 seconds, then spins again.
            currentState = STATE_PENALTY;
            triggerMistake();
            changeColorRandomly();
            addAction(Actions.sequence(
                    Actions.moveBy(20f, 0, 0.05f), Actions.moveBy(-40f, 0, 0.05f), Actions.moveBy(40f, 0, 0.05f), Actions.moveBy(-20f, 0, 0.05f),
                    Actions.delay(0.2f),
                    Actions.run(this::startSpinning)
            ));
        }

        private void popAndAutoSpin() {
            // Blocks taps while the balloon pops to scale 0, then swaps in a random color and
            // letter, springs back, and starts spinning.
            currentState = STATE_PENALTY;
            if (AppAssets.manager.isLoaded("audio/assets/pop.mp3")) AppAssets.manager.get("audio/assets/pop.mp3", Sound.class).play(1.0f);
            addAction(Actions.sequence(
                    Actions.scaleTo(1.3f, 1.3f, 0.1f), Actions.scaleTo(0.0f, 0.0f, 0.15f),
                    Actions.delay(0.3f),
                    Actions.run(() -> { changeColorRandomly(); letterLabel.setText(getRandomCharacter("")); }),
                    Actions.scaleTo(1.0f, 1.0f, 0.5f, Interpolation.elasticOut),
                    Actions.run(this::startSpinning)
            ));
        }

        private void handleWin() {
            // Counts the hit and silences the spin loop; before the last hit the balloon pops and
            // spins again.
            poppedCount++;
            updateRemainingTasksCounter(correctBalloonsToPop - poppedCount);
            if (loopingSoundId != -1 && AppAssets.manager.isLoaded("audio/assets/timing.mp3")) {
                AppAssets.manager.get("audio/assets/timing.mp3", Sound.class).stop(loopingSoundId);
                loopingSoundId = -1;
            }

            if (poppedCount >= correctBalloonsToPop) {
                // The final hit disables the balloon, pops it away, plays the win sound, and hands
                // the round over after half a second.
                currentState = STATE_PENALTY;
                setTouchable(Touchable.disabled);
                if (AppAssets.manager.isLoaded("audio/assets/pop.mp3")) AppAssets.manager.get("audio/assets/pop.mp3", Sound.class).play(1.0f);
                addAction(Actions.sequence(
                        Actions.scaleTo(1.4f, 1.4f, 0.15f), Actions.scaleTo(0.0f, 0.0f, 0.2f),
                        Actions.run(() -> {
                            if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
                            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(() -> onRoundWon())));
                        }),
                        Actions.removeActor()
                ));
            } else {
                popAndAutoSpin();
            }
        }

        @Override
        public void act(float delta) {
            // Base actions run first, so the timers below advance on the same frame delta.
            super.act(delta);
            if (currentState == STATE_SPINNING) {
                stateTimer += delta;
                // Every 0.15 seconds the label and color change; on the 15th step, about 2.25
                // seconds in, the spin stops.
                if (stateTimer >= 0.15f) {
                    stateTimer = 0f;
                    spinCount++;
                    letterLabel.setText(getRandomCharacter(""));
                    changeColorRandomly();
                    if (spinCount >= 15) stopSpinning();
                }
            } else if (currentState == STATE_STOPPED) {
                stateTimer += delta;
                if (stateTimer >= 1.8f) {
                    // If 1.8 seconds pass while stopped, a target that was not tapped counts as a
                    // mistake, and a non-target just starts a new spin without penalty.
                    if (isCurrentCharTarget) handleWrong();
                    else startSpinning();
                }
            }
        }
    }

    private class RisingBalloonActor extends Group {
        private boolean isTarget;

        public RisingBalloonActor(String character, int balloonImageIndex, boolean isTarget, float startX, float startY) {
            // A rising balloon with a random color and a letter; it starts where the spawner put
            // it and accepts taps at once.
            this.isTarget = isTarget;
            setPosition(startX, startY);
            Texture bgTex = loadBalloonSafeTexture(balloonImageIndex);
            Image balloon = new Image(bgTex);
            balloon.setOrigin(Align.center);
            setSize(balloon.getWidth(), balloon.getHeight());
            setOrigin(Align.center);
            addActor(balloon);

            Label.LabelStyle style = new Label.LabelStyle();
            style.font = AppAssets.persianFont;
            style.fontColor = Color.BLACK;
            Label letter = new Label(character, style);
            letter.setAlignment(Align.center);
            letter.setFontScale(2.0f);
            letter.setPosition(getWidth() / 2f, getHeight() / 2f + 110f, Align.center);
            addActor(letter);

            startMovingUp();
            setTouchable(Touchable.enabled);
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (isTarget) handleCorrectTap();
                    else handleWrongTap();
                }
            });
        }

        private void startMovingUp() {
            // Climbs to 300 px above the stage top in a fixed 10 seconds and removes itself, so
            // balloons that are not tapped clean themselves up.
            float topScreenY = stage.getHeight() + 300f;
            float movingDuration = 10.0f;
            addAction(Actions.sequence(
                    Actions.moveTo(getX(), topScreenY, movingDuration),
                    Actions.removeActor()
            ));

            // Each balloon swings at its own random angle of 2 to 6 degrees and period of 1.5 to
            // 2.5 seconds.
            float swingDur = MathUtils.random(1.5f, 2.5f);
            float swingAngle = MathUtils.random(2f, 6f);
            addAction(Actions.forever(Actions.sequence(
                    Actions.rotateTo(swingAngle, swingDur, Interpolation.sine),
                    Actions.rotateTo(-swingAngle, swingDur, Interpolation.sine)
            )));
        }

        private void handleCorrectTap() {
            // Clearing actions stops the climb and swing before the pop, and disabling stops
            // double taps.
            clearActions();
            setTouchable(Touchable.disabled);
            if (AppAssets.manager.isLoaded("audio/assets/pop.mp3")) AppAssets.manager.get("audio/assets/pop.mp3", Sound.class).play();
            addAction(Actions.sequence(Actions.scaleTo(1.3f, 1.3f, 0.15f), Actions.scaleTo(0.0f, 0.0f, 0.2f), Actions.removeActor()));

            poppedCount++;
            updateRemainingTasksCounter(correctBalloonsToPop - poppedCount);
            // On the last needed hit, spawning stops, pending stage actions are dropped, and the
            // round is won after one second.
            if (poppedCount >= correctBalloonsToPop) {
                balloonLayer.clearActions();
                if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
                stage.getRoot().clearActions();
                stage.addAction(Actions.sequence(Actions.delay(1.0f), Actions.run(() -> onRoundWon())));
            }
        }

        private void handleWrongTap() {
            // Wrong taps count a mistake and shake the balloon, but it keeps rising.
            triggerMistake();
            addAction(Actions.sequence(
                    Actions.moveBy(15f, 0, 0.05f), Actions.moveBy(-30f, 0, 0.05f), Actions.moveBy(30f, 0, 0.05f), Actions.moveBy(-15f, 0, 0.05f)
            ));
        }
    }

    /**
     * A balloon used as a jump platform: one of each pair is the target, and a tap sends the
     * character jumping onto it.
     */
    private class PlatformBalloonActor extends Group {
        private boolean isTarget;

        public PlatformBalloonActor(String character, boolean isTarget) {
            this.isTarget = isTarget;
            int randomStyleIndex = MathUtils.random(1, 6);
            Texture bgTex = loadBalloonSafeTexture(randomStyleIndex);
            Image balloon = new Image(bgTex);
            balloon.setOrigin(Align.center);
            setSize(balloon.getWidth(), balloon.getHeight());
            addActor(balloon);

            Label.LabelStyle style = new Label.LabelStyle();
            style.font = AppAssets.persianFont;
            style.fontColor = Color.BLACK;
            Label letter = new Label(character, style);
            letter.setAlignment(Align.center);
            letter.setFontScale(1.8f);
            letter.setPosition(getWidth() / 2f, getHeight() / 2f + 110f, Align.center);
            addActor(letter);

            addAction(Actions.forever(Actions.sequence(
                    Actions.moveBy(0, 15f, 1.0f, Interpolation.sineOut),
                    Actions.moveBy(0, -15f, 1.0f, Interpolation.sineIn)
            )));

            setTouchable(Touchable.enabled);
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The stage locks for the whole jump; it unlocks when the next pair arrives or
                    // when jumpBack finishes.
                    stage.getRoot().setTouchable(Touchable.disabled);
                    balloonLayer.toFront();
                    mainCharacter.toFront();
                    // The character is centered on the balloon and lands 30 px below its top edge.
                    float landX = getX() + getWidth() / 2f - mainCharacter.getWidth() / 2f;
                    float landY = getY() + getHeight() - 30f;

                    if (isTarget) {
                        // The correct balloon disables itself so it cannot be tapped again while
                        // the character stands on it.
                        setTouchable(Touchable.disabled);
                        mainCharacter.jumpTo(landX, landY, true, () -> handleCorrectJump(PlatformBalloonActor.this));
                    } else {
                        mainCharacter.jumpTo(landX, landY, false, () -> handleWrongJump(PlatformBalloonActor.this));
                    }
                }
            });
        }
    }

    /**
     * The jumping character: the group moves in a straight line while its inner image arcs up and
     * back, so the two together trace a hop.
     */
    private class JumpingCharacterActor extends Group {
        private Image charImage;
        private float startX, startY;

        public JumpingCharacterActor(String picPath, float width, float height) {
            Texture charTex = createSafeTexture(picPath);
            charImage = new Image(charTex);
            setSize(width, height);
            charImage.setSize(width, height);
            addActor(charImage);
            // Bottom origin makes the squash before a jump compress toward the feet.
            setOrigin(Align.bottom);
        }

        public void jumpTo(float targetX, float targetY, boolean isSuccess, Runnable onComplete) {
            // Saves the current position so jumpBack can return there after a wrong jump.
            startX = getX();
            startY = getY();
            float totalJumpDuration = 0.6f;
            float arcHeight = 250f;

            // A 0.25 second squash, then a 0.6 second straight move while the image rises 250 px
            // and falls back in two halves of the same length, then onComplete.
            addAction(Actions.sequence(
                    Actions.sequence(Actions.scaleTo(1.1f, 0.85f, 0.15f), Actions.scaleTo(1.0f, 1.0f, 0.1f)),
                    Actions.parallel(
                            Actions.run(() -> charImage.addAction(Actions.sequence(
                                    Actions.moveBy(0, arcHeight, totalJumpDuration / 2f, Interpolation.circleOut),
                                    Actions.moveBy(0, -arcHeight, totalJumpDuration / 2f, Interpolation.circleIn)
                            ))),
                            Actions.moveTo(targetX, targetY, totalJumpDuration)
                    ),
                    Actions.run(onComplete)
            ));
        }

        public void jumpBack() {
            // After a 0.5 second pause, the character squashes and hops back to the position saved
            // by the last jumpTo, then re-enables stage input.
            float returnDur = 0.6f;
            float tapPause = 0.5f;
            addAction(Actions.sequence(
                    Actions.delay(tapPause),
                    Actions.sequence(Actions.scaleTo(1.1f, 0.85f, 0.15f), Actions.scaleTo(1.0f, 1.0f, 0.1f)),
                    Actions.parallel(
                            Actions.run(() -> charImage.addAction(Actions.sequence(
                                    Actions.moveBy(0, 250f, returnDur / 2f, Interpolation.circleOut),
                                    Actions.moveBy(0, -250f, returnDur / 2f, Interpolation.circleIn)
                            ))),
                            Actions.moveTo(startX, startY, returnDur)
                    ),
                    Actions.run(() -> stage.getRoot().setTouchable(Touchable.enabled))
            ));
        }
    }

    /**
     * A draggable cluster balloon: dropped on the bucket it scores or is a mistake, and released
     * elsewhere it is thrown with its last drag speed.
     */
    private class ClusterBalloonActor extends Group {
        private String letter;
        private boolean isTarget;
        private float originalX, originalY;

        public ClusterBalloonActor(String letter, int balloonImageIndex, boolean isTarget) {
            this.letter = letter;
            this.isTarget = isTarget;
            Texture bgTex = loadBalloonSafeTexture(balloonImageIndex);
            Image bgImg = new Image(bgTex);
            bgImg.setOrigin(Align.center);
            setSize(bgImg.getWidth(), bgImg.getHeight());
            setOrigin(Align.center);
            addActor(bgImg);

            Label.LabelStyle style = new Label.LabelStyle();
            style.font = AppAssets.persianFont;
            style.fontColor = Color.BLACK;
            Label letterLabel = new Label(letter, style);
            letterLabel.setAlignment(Align.center);
            letterLabel.setFontScale(2.0f);
            letterLabel.setPosition(getWidth() / 2f, getHeight() / 2f + 110f, Align.center);
            addActor(letterLabel);

            float swingDur = MathUtils.random(1.5f, 2.5f);
            float swingAngle = MathUtils.random(2f, 5f);
            addAction(Actions.forever(Actions.sequence(
                    Actions.rotateTo(swingAngle, swingDur, Interpolation.sine),
                    Actions.rotateTo(-swingAngle, swingDur, Interpolation.sine)
            )));

            setTouchable(Touchable.enabled);
            addListener(new DragListener() {
                // vX and vY hold the position change of the last drag step, which dragStop uses as
                // the throw speed.
                private float vX = 0f, vY = 0f, lastX, lastY;

                @Override
                public void dragStart(InputEvent event, float x, float y, int pointer) {
                    // Picking up a balloon brings it to the front, stops its swing and any throw
                    // in progress, and enlarges it slightly.
                    toFront();
                    clearActions();
                    addAction(Actions.scaleTo(1.1f, 1.1f, 0.1f));
                    lastX = getX();
                    lastY = getY();
                }

                @Override
                public void drag(InputEvent event, float x, float y, int pointer) {
                    // The step change is measured before moving; x and y are local to the balloon,
                    // so moving by their offset from its center keeps the balloon centered under
                    // the finger.
                    float currentX = getX(), currentY = getY();
                    vX = currentX - lastX;
                    vY = currentY - lastY;
                    lastX = currentX;
                    lastY = currentY;
                    moveBy(x - getWidth() / 2f, y - getHeight() / 2f);
                }

                @Override
                public void dragStop(InputEvent event, float x, float y, int pointer) {
                    addAction(Actions.scaleTo(1.0f, 1.0f, 0.1f));
                    float centerX = getX() + getWidth() / 2f;
                    float centerY = getY() + getHeight() / 2f;

                    // Only the balloon's center is tested, against the enlarged bucket rectangle.
                    if (bucketBounds.contains(centerX, centerY)) {
                        if (isTarget) {
                            handleCorrectDrop();
                        } else {
                            handleWrongDrop();
                        }
                    } else {
                        // The throw travels 15 times the last drag step; for example, a 20 px step
                        // throws the balloon 300 px.
                        float throwFactor = 15f;
                        throwWithInertia(vX * throwFactor, vY * throwFactor);
                    }
                }
            });
        }

        public void setOriginalPosition(float x, float y) {
            this.originalX = x;
            this.originalY = y;
            setPosition(x, y, Align.center);
        }

        private void throwWithInertia(float velX, float velY) {
            // A throw landing more than 100 px outside the stage counts as off screen, but targets
            // are clamped back inside, so a needed balloon is never lost.
            float targetX = getX() + velX;
            float targetY = getY() + velY;
            boolean goesOff = false;

            if (targetX < -100 || targetX > stage.getWidth() + 100) goesOff = true;
            if (targetY < -100 || targetY > stage.getHeight() + 100) goesOff = true;

            if (isTarget && goesOff) {
                targetX = Math.max(50, Math.min(stage.getWidth() - getWidth() - 50, targetX));
                targetY = Math.max(200, Math.min(stage.getHeight() - getHeight() - 50, targetY));
                goesOff = false;
            }

            // Non-targets thrown off screen slide out, become untouchable, and are removed.
            if (goesOff) {
                clearActions();
                setTouchable(Touchable.disabled);
                addAction(Actions.sequence(
                        Actions.moveTo(targetX, targetY, 0.4f, Interpolation.pow2Out),
                        Actions.removeActor()
                ));
            } else {
                // Other throws land inside a margin of 50 px on the sides and top and 200 px at
                // the bottom, then start a new random swing.
                addAction(Actions.sequence(
                        Actions.moveTo(
                                Math.max(50, Math.min(stage.getWidth() - getWidth() - 50, targetX)),
                                Math.max(200, Math.min(stage.getHeight() - getHeight() - 50, targetY)),
                                0.4f, Interpolation.pow2Out
                        ),
                        Actions.run(() -> {
                            float swingDur = MathUtils.random(1.5f, 2.5f);
                            float swingAngle = MathUtils.random(2f, 5f);
                            addAction(Actions.forever(Actions.sequence(
                                    Actions.rotateTo(swingAngle, swingDur, Interpolation.sine),
                                    Actions.rotateTo(-swingAngle, swingDur, Interpolation.sine)
                            )));
                        })
                ));
            }
        }

        private void handleCorrectDrop() {
            // Stops all motion and taps, then pulls the balloon into the bucket while it shrinks
            // and fades over 0.35 seconds before removing it.
            clearActions();
            setTouchable(Touchable.disabled);
            if (AppAssets.manager.isLoaded("audio/assets/pop.mp3")) AppAssets.manager.get("audio/assets/pop.mp3", Sound.class).play();
            Action absorbAction = Actions.parallel(
                    Actions.moveTo(bucketImage.getX() + bucketImage.getWidth() / 2f - getWidth() / 2f, bucketImage.getY() + 50f, 0.35f, Interpolation.pow2In),
                    Actions.scaleTo(0.1f, 0.1f, 0.35f),
                    Actions.fadeOut(0.35f)
            );
            addAction(Actions.sequence(absorbAction, Actions.removeActor()));

            poppedCount++;
            updateRemainingTasksCounter(correctBalloonsToPop - poppedCount);
            // Once every target is in the bucket, the win sound plays and the round ends after one
            // second.
            if (poppedCount >= correctBalloonsToPop) {
                if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
                stage.addAction(Actions.sequence(Actions.delay(1.0f), Actions.run(() -> onRoundWon())));
            }
        }

        private void handleWrongDrop() {
            // A non-target dropped on the bucket counts a mistake and springs back toward its
            // stored original coordinates, which setOriginalPosition keeps as its centre.
            triggerMistake();
            addAction(Actions.moveToAligned(originalX, originalY, Align.center, 0.4f, Interpolation.elasticOut));
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        for (Texture t : ownTextures) t.dispose();
    }
}
