/*
 * Runs one memory round: the player sees target items on a banner for a short time, the banner
 * fades out, and then a grid mixes those targets with distractors for the player to tap.
 * generateLevelData sets the difficulty from currentRound, draws items without repeating a file
 * within the round, and fills both tables. render starts the fade timeline once, when this screen
 * is the game's current screen, and then counts idle time to show a hand hint. Correct taps raise
 * foundItems until it equals targetCount, which wins the round. Every item image gets its own
 * Texture, tracked in dynamicTextures and disposed on the next setup or on dispose.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.GameData;
import ir.aldalin.game.managers.AppAssets;
import ir.aldalin.game.managers.SharedAssetPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemoryRecallGameScreen extends BaseMiniGameScreen {

    private Table phase1Table; // آیتم‌های هدف
    private Table phase2Table; // گرید انتخاب
    /**
     * Click handlers and the idle hint both test membership with contains, so this list decides
     * which cards count as correct.
     */
    private List<GameData> targetItems; // آیتم‌هایی که باید انتخاب شوند
    private List<GameData> allOptions;  // تمام آیتم‌ها (هدف + مزاحم‌ها)

    /**
     * Both counts are set per difficulty band in generateLevelData; optionCount also picks the
     * grid's column count.
     */
    private int targetCount;
    private int optionCount;
    private float memorizeTime;
    /**
     * Reset at the start of each round; the round is won when it reaches targetCount.
     */
    private int foundItems = 0;

    // آرایه دینامیک برای مدیریت حافظه تصاویر جداگانه
    private Array<Texture> dynamicTextures = new Array<>();

    /**
     * Only slot 0 is set here; render plays the entry at currentRound - 1 and skips it when that
     * slot is null.
     */
    public MemoryRecallGameScreen(AldalinGame game, String letterId, String pinId, String gameType, GameMode mode, int difficultyLevel, int totalRounds) {
        super(game, letterId, pinId, gameType, mode, difficultyLevel, totalRounds);

        // تخصیص فایل صوتی بازی حافظه بازآفرینی
        this.roundAudioPaths[0] = "audio/rounds/memoryrecall.mp3";
    }

    /**
     * Adds a log line after the base class has recorded the mistake.
     */
    @Override
    protected void triggerMistake() {
        super.triggerMistake();
        Gdx.app.log("Aldalin_Score", "❌ خطا در بازی حافظه (راند " + currentRound + ") ثبت شد.");
    }

    @Override
    protected void setupGameUI() {
        // Runs first so the Textures from the previous build are disposed before new cards load
        // more.
        clearDynamicTextures(); // تمیزکاری تکسچرهای صفحه قبلی

        Texture bgTex = AppAssets.manager.get("ui/bg.jpg", Texture.class);
        Image bg = new Image(bgTex);
        bg.setFillParent(true);
        bg.setTouchable(Touchable.disabled);
        stage.addActor(bg);

        // Any touch anywhere marks the round as played and removes the hand hint. Returning false
        // means this listener does not claim the touch, so it gets no touchUp or drag events for
        // it.
        stage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                hasPlayedOnceInRound = true;
                isIdleHandVisible = false;
                resetIdleTimer();
                if (handGuideImage != null && handGuideImage.hasParent()) handGuideImage.remove();
                return false;
            }
        });

        phase1Table = new Table();
        Texture directionTex = AppAssets.manager.get("ui/direction_bg.png", Texture.class);
        phase1Table.setBackground(new TextureRegionDrawable(new TextureRegion(directionTex)));
        phase1Table.setSize(1015, 320); // اندازه بنر راهنما
        // Centres the banner, e.g. on a 1920-wide stage x = (1920 - 1015) / 2 = 452.5.
        phase1Table.setPosition((stage.getWidth() - 1015) / 2f, (stage.getHeight() - 320) / 2f);
        phase1Table.getColor().a = 0f; // پنهان‌سازی اولیه
        stage.addActor(phase1Table);

        phase2Table = new Table();
        Texture colorsortingTex = AppAssets.manager.get("ui/bg_colorsorting.png", Texture.class);
        phase2Table.setBackground(new TextureRegionDrawable(new TextureRegion(colorsortingTex)));
        phase2Table.setSize(1015, 530); // اندازه بنر گزینه‌ها
        phase2Table.setPosition((stage.getWidth() - 1015) / 2f, (stage.getHeight() - 530) / 2f);
        phase2Table.getColor().a = 0f; // پنهان‌سازی اولیه تا پایان مرحله حفظ
        // Keeps the grid untappable during the memorise phase; the fade timeline later switches it
        // to childrenOnly.
        phase2Table.setTouchable(Touchable.disabled);
        stage.addActor(phase2Table);
    }

    /**
     * Acts only once the grid is tappable. It points at the first enabled card holding a target;
     * found cards are disabled and skipped. If no such card remains, no hint is shown.
     */
    @Override
    protected void showIdleGuide() {
        if (phase2Table != null && phase2Table.getTouchable() != Touchable.disabled) {
            float targetX = stage.getWidth() / 2f;
            float targetY = stage.getHeight() / 2f;
            boolean foundTarget = false;

            // پیدا کردن کارت مربوط به یک تصویر هدف برای نشان دادن راهنما روی آن
            for (Actor a : phase2Table.getChildren()) {
                if (a instanceof Stack && a.getTouchable() == Touchable.enabled) {
                    Stack s = (Stack) a;
                    Object userData = s.getUserObject();
                    if (userData instanceof GameData && targetItems.contains(userData)) {
                        Vector2 pos = s.localToStageCoordinates(new Vector2(s.getWidth() / 2f, s.getHeight() / 2f));
                        targetX = pos.x;
                        targetY = pos.y;
                        foundTarget = true;
                        break;
                    }
                }
            }

            if (!foundTarget) return;

            // محاسبه موقعیت انگشت بر اساس سایز استاندارد تعریف شده
            float handW = 100f;
            float handH = 193f;
            // Puts the hand's top-centre on the card's centre, e.g. a centre of (960, 540) gives a
            // position of (910, 347).
            float absoluteTargetX = targetX - (handW / 2f);
            float absoluteTargetY = targetY - handH;

            if (handGuideImage == null) {
                Texture handTex = AppAssets.manager.get("ui/handguid.png", Texture.class);
                handGuideImage = new Image(handTex);
                handGuideImage.setSize(handW, handH);
                handGuideImage.setTouchable(Touchable.disabled);
            }

            handGuideImage.setPosition(absoluteTargetX, absoluteTargetY);
            handGuideImage.getColor().a = 1f;
            // Clearing first stops repeated calls from stacking bob loops on the hand.
            handGuideImage.clearActions();
            handGuideImage.addAction(Actions.forever(Actions.sequence(
                Actions.moveBy(-15, -15, 0.4f, Interpolation.sine),
                Actions.moveBy(15, 15, 0.4f, Interpolation.sine)
            )));

            if (!handGuideImage.hasParent()) stage.addActor(handGuideImage);
            handGuideImage.toFront();
            isIdleHandVisible = true;
        }
    }

    /**
     * True once the game's current screen is this screen, so the intro waits until the screen is
     * actually showing.
     */
    private boolean checkBalloonsGone() { return game.getScreen() == this; }

    @Override
    public void render(float delta) {
        super.render(delta);
        // introStarted makes the audio and the fade timeline start only once per round.
        if (!introStarted && checkBalloonsGone()) {
            introStarted = true;
            int roundIndex = currentRound - 1;
            if (roundIndex >= 0 && roundIndex < roundAudioPaths.length && roundAudioPaths[roundIndex] != null) playGuideAudio(roundAudioPaths[roundIndex]);
            startPhaseTransitions();
        }

        // The idle count only runs while the grid is childrenOnly, which is from the end of its
        // fade-in until the win disables it.
        if (introStarted && phase2Table != null && phase2Table.getTouchable() == Touchable.childrenOnly) {
            // After the first touch of the round the timer stops for good, so the hint appears at
            // most once unprompted.
            if (!isIdleHandVisible && !hasPlayedOnceInRound) {
                idleTimer += delta;
                // دقیقا ۱۰ ثانیه صبر کرده و انگشت را ظاهر می‌کند
                if (idleTimer >= 10f) showIdleGuide();
            }
        }
    }

    @Override
    protected void generateLevelData() {
        introStarted = false;
        hasPlayedOnceInRound = false;
        resetIdleTimer();

        academicType = "visual";
        cognitiveType = "memory";

        foundItems = 0;
        targetItems = new ArrayList<>();
        allOptions = new ArrayList<>();
        Array<String> usedFilesInRound = new Array<>();

        // Bands are rounds up to 3, 4 to 20, and 21 to 50; anything above 50 falls into the final
        // else with 4 targets among 8 options.
        boolean isEasy = currentRound <= 3;
        boolean isNormal = currentRound > 3 && currentRound <= 20;
        boolean isHard = currentRound > 20 && currentRound <= 50;

        if (isEasy) { targetCount = 1; optionCount = 6; memorizeTime = 4.0f; }
        else if (isNormal) { targetCount = 2; optionCount = 6; memorizeTime = 4.0f; }
        else if (isHard) { targetCount = 3; optionCount = 8; memorizeTime = 3.5f; }
        else { targetCount = 4; optionCount = 8; memorizeTime = 3.0f; }

        String selectedCategory = null;
        // Easy and normal rounds use one category for targets and distractors alike; hard rounds
        // pass null and pick a category per item.
        if (isEasy || isNormal) selectedCategory = SharedAssetPool.getRandomCategory();

        for (int i = 0; i < targetCount; i++) {
            GameData data = getValidRandomData(selectedCategory, isEasy || isNormal, usedFilesInRound);
            // A null result is dropped, so the list can end up shorter than targetCount.
            if (data != null) targetItems.add(data);
        }
        allOptions.addAll(targetItems);

        // For example, round 10 needs 6 - 2 = 4 distractors.
        int distractorsNeeded = optionCount - targetCount;
        for (int i = 0; i < distractorsNeeded; i++) {
            GameData data = getValidRandomData(selectedCategory, isEasy || isNormal, usedFilesInRound);
            if (data != null) allOptions.add(data);
        }
        // Shuffling mixes targets and distractors so grid positions vary between rounds.
        Collections.shuffle(allOptions);

        buildPhase1UI();
        buildPhase2UI();
    }

    /**
     * Tries the category pool up to 15 times. It then makes up to 20 random picks from the full
     * item list, ignoring category and skipping files already used. It records the chosen file so
     * later calls in the same round skip it, and returns null if every attempt fails.
     */
    private GameData getValidRandomData(String category, boolean useCategory, Array<String> usedFilesInRound) {
        GameData data = null;
        for (int i = 0; i < 15 && data == null; i++) {
            String catToUse = useCategory ? category : SharedAssetPool.getRandomCategory();
            String file = SharedAssetPool.getRandomAssetByCategory(catToUse, usedFilesInRound);
            if (file != null && !file.isEmpty()) data = getGameDataByFile(file);
        }
        if (data == null && SharedAssetPool.allItemsFromJson != null && SharedAssetPool.allItemsFromJson.size > 0) {
            for (int i = 0; i < 20; i++) {
                GameData fallbackData = SharedAssetPool.allItemsFromJson.random();
                if (fallbackData != null && fallbackData.file != null && !usedFilesInRound.contains(fallbackData.file, false)) { data = fallbackData; break; }
            }
        }
        if (data != null) usedFilesInRound.add(data.file);
        return data;
    }

    private void buildPhase1UI() {
        // Removes the previous round's cards before the new ones are added.
        phase1Table.clearChildren();
        for (GameData data : targetItems) {
            Stack itemBox = createItemBox(data, false);
            // سایز جعبه‌های هدف متناسب با بنر
            phase1Table.add(itemBox).size(236, 236).pad(10);
        }
        phase1Table.setTouchable(Touchable.disabled);
    }

    private void buildPhase2UI() {
        phase2Table.clearChildren();
        // Eight options give 4 columns in two rows; six give 3 columns in two rows.
        int columns = (optionCount == 8) ? 4 : 3; // برای 8 گزینه چهار ستونه می‌شویم تا گرید متراکم باشد

        for (int i = 0; i < allOptions.size(); i++) {
            GameData data = allOptions.get(i);
            Stack itemBox = createItemBox(data, true);
            // سایز کارت‌ها 236 پیکسل
            phase2Table.add(itemBox).size(236, 236).pad(10);
            // Starts a new row after every columns-th card, e.g. after indexes 2 and 5 when there
            // are 3 columns.
            if ((i + 1) % columns == 0) phase2Table.row();
        }
        // The counter starts at the full number of targets and counts down in handleCorrectChoice.
        updateRemainingTasksCounter(targetCount);
    }

    /**
     * Layers a white panel, the item image and, for grid cards, a hidden tick. The GameData is
     * stored as the user object so showIdleGuide can tell target cards apart.
     */
    private Stack createItemBox(GameData data, boolean isInteractive) {
        Stack stack = new Stack();
        stack.setUserObject(data);

        // کادر سفید زمینه کارت
        Texture panelTex = AppAssets.manager.get("ui/bg_panel_white.png", Texture.class);
        Image bgImg = new Image(panelTex);
        stack.add(bgImg);

        // تصویر آیتم با تکسچر داینامیک و Scaling مناسب
        Image img = new Image(getDynamicTexture(data.file));
        img.setScaling(Scaling.fit);
        img.setOrigin(Align.center);

        Table cont = new Table();
        cont.add(img).size(190, 190).center();
        stack.add(cont);

        if (isInteractive) {
            Texture tickTex = AppAssets.manager.get("ui/currectchoice.png", Texture.class);
            Image tickImg = new Image(tickTex);
            tickImg.setScaling(Scaling.stretch);
            tickImg.setVisible(false);
            stack.add(tickImg);

            stack.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The GameData captured from this card is checked against the round's targets
                    // on each click.
                    if (targetItems.contains(data)) {
                        handleCorrectChoice(stack, tickImg);
                    } else {
                        handleWrongChoice(stack);
                    }
                }
            });
        }
        return stack;
    }

    /**
     * Timeline: 0.5 s fade-in, the memorise time, then a 0.5 s fade-out. In round 1 the grid
     * starts fading in after 5 s and becomes tappable at 5.5 s.
     */
    private void startPhaseTransitions() {
        phase1Table.addAction(Actions.sequence(
            Actions.fadeIn(0.5f),
            Actions.delay(memorizeTime),
            Actions.fadeOut(0.5f),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                    phase2Table.addAction(Actions.sequence(
                        Actions.fadeIn(0.5f),
                        Actions.touchable(Touchable.childrenOnly)
                    ));
                    // The idle count restarts here so time spent memorising does not count towards
                    // the 10-second hint.
                    resetIdleTimer();
                }
            })
        ));
    }

    /**
     * Disabling the card after a correct tap stops a second tap on it from counting twice.
     */
    private void handleCorrectChoice(Stack card, Image tick) {
        AppAssets.manager.get("audio/assets/select.mp3", Sound.class).play();
        card.addAction(Actions.sequence(
            Actions.scaleTo(1.1f, 1.1f, 0.15f, Interpolation.pow2Out),
            Actions.scaleTo(1.0f, 1.0f, 0.15f, Interpolation.pow2In)
        ));
        tick.setVisible(true);
        card.setTouchable(Touchable.disabled);

        foundItems++;
        updateRemainingTasksCounter(targetCount - foundItems);

        if (foundItems == targetCount) {
            // Locks the whole grid during the one-second delay before onRoundWon so no further
            // taps register.
            phase2Table.setTouchable(Touchable.disabled);
            AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
            stage.addAction(Actions.sequence(
                Actions.delay(1.0f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        onRoundWon();
                    }
                })
            ));
        }
    }

    /**
     * Shakes the card 15 + 30 + 30 + 15 px over 0.3 s and ends where it started; the card stays
     * tappable.
     */
    private void handleWrongChoice(Stack card) {
        triggerMistake();
        card.addAction(Actions.sequence(
            Actions.moveBy(15, 0, 0.05f),
            Actions.moveBy(-30, 0, 0.1f),
            Actions.moveBy(30, 0, 0.1f),
            Actions.moveBy(-15, 0, 0.05f)
        ));
    }

    /**
     * Linear search that returns the first item whose file matches, or null when there is none.
     */
    private GameData getGameDataByFile(String fileName) {
        if (fileName == null || SharedAssetPool.allItemsFromJson == null) return null;
        for (GameData d : SharedAssetPool.allItemsFromJson) {
            if (d != null && d.file != null && d.file.equals(fileName)) return d;
        }
        return null;
    }

    private TextureRegionDrawable getDynamicTexture(String filePath) {
        Texture tex = new Texture(Gdx.files.internal(filePath));
        // Linear filtering keeps the image smooth when Scaling.fit shrinks it into the 190-pixel
        // cell.
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        dynamicTextures.add(tex);
        return new TextureRegionDrawable(new TextureRegion(tex));
    }

    /**
     * Disposes each tracked Texture and then empties the array, so a second call disposes nothing
     * twice.
     */
    private void clearDynamicTextures() {
        for (Texture t : dynamicTextures) {
            t.dispose();
        }
        dynamicTextures.clear();
    }

    /**
     * Frees the per-item Textures that the base dispose does not track.
     */
    @Override
    public void dispose() {
        super.dispose();
        clearDynamicTextures();
    }
}
