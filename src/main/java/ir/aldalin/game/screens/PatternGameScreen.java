/*
 * Runs a pattern-completion mini-game in which each round shows four image slots, one of them a
 * question mark, and three draggable answer images, and the player drags the right answer onto the
 * blank. generateLevelData picks a pattern type from the round and from the difficulty derived
 * from the level. It builds the data with the number or the category generator, then passes it to
 * buildQuestionVisuals. That method lays out the slots and registers the drag sources and the drop
 * target on one shared DragAndDrop. A drop disables touch on the whole stage until its animation
 * ends, and handleCorrectAnswer or handleWrongAnswer then re-enables it.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.GameData;
import ir.aldalin.game.managers.AppAssets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PatternGameScreen extends BaseMiniGameScreen {

    /**
     * Set once per screen from the level, and HARD is the only level that moves the blank away
     * from the last slot.
     */
    public enum Difficulty { EASY, MEDIUM, HARD }

    /**
     * Question group now on screen, kept so the next round can slide it out to the left before
     * replacing it.
     */
    private Group activeQuestionGroup;
    private Difficulty currentDifficulty;
    private Random random = new Random();
    /**
     * A single instance serves every option and blank, so the drag-actor offset set in dragStart
     * applies to every drag.
     */
    private final DragAndDrop dragAndDrop = new DragAndDrop();

    public PatternGameScreen(AldalinGame game, String letterId, String pinId, String gameType, GameMode mode, int difficultyLevel, int totalRounds) {
        super(game, letterId, pinId, gameType, mode, difficultyLevel, 5);
        this.currentDifficulty = getDifficultyForLevel(difficultyLevel);

        // Only the first entry is filled here, and render plays the entry for the current round
        // only when it is non-null.
        roundAudioPaths[0] = "audio/rounds/pattern.mp3";
    }

    @Override
    protected void triggerMistake() {
        super.triggerMistake();
        // Runs after the base mistake handling and logs the round in which the mistake happened.
        Gdx.app.log("Aldalin_Score", "❌ خطا در بازی الگوها (راند " + currentRound + ") ثبت شد.");
    }
    @Override
    protected void setupGameUI() {
        // The background texture is loaded synchronously on first use, so the get call below
        // cannot fail for a missing asset.
        if (!AppAssets.manager.isLoaded("ui/bg.jpg")) {
            AppAssets.manager.load("ui/bg.jpg", Texture.class);
            AppAssets.manager.finishLoadingAsset("ui/bg.jpg");
        }

        Texture bgTex = AppAssets.manager.get("ui/bg.jpg", Texture.class);
        Image background = new Image(bgTex);
        background.setFillParent(true);
        stage.addActor(background);
        // Sent to the back so that question groups added later always draw on top of it.
        background.toBack();

        stage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Any touch counts as play in this round, which stops the idle timer in render and
                // hides the hand guide.
                hasPlayedOnceInRound = true; isIdleHandVisible = false; resetIdleTimer();
                if (handGuideImage != null && handGuideImage.hasParent()) handGuideImage.remove();
                // Returning false leaves the touch unclaimed by this listener.
                return false;
            }
        });

        if (game.globalHud != null) {
            game.globalHud.setNavigationMode("ui/btn_roadmap.png", new Runnable() {
                @Override public void run() {
                    // Stops the guide clip before leaving, so it does not keep playing over the
                    // roadmap.
                    if (currentGuideMusic != null) currentGuideMusic.stop();
                    game.setScreen(new BalloonTransitionScreen(game, PatternGameScreen.this, new IslandRoadmapScreen(game, letterId)));
                }
            });
        }
    }

    private boolean checkBalloonsGone() {
        // True once the game's active screen is this one, and render uses it to hold back the
        // round intro until then.
        return game.getScreen() == this;
    }

    @Override public void render(float delta) {
        super.render(delta);
        // introStarted makes the guide clip play once per round, and generateLevelData clears it
        // so the next round plays its clip again.
        if (!introStarted && checkBalloonsGone()) {
            introStarted = true;
            // Rounds are 1-based and the clip array is 0-based, so round 1 reads index 0.
            int index = currentRound - 1;
            if (index >= 0 && index < roundAudioPaths.length && roundAudioPaths[index] != null) playGuideAudio(roundAudioPaths[index]);
        }
        if (introStarted && !isIdleHandVisible && !hasPlayedOnceInRound) {
            idleTimer += delta;
            // After 10 seconds of intro with no touch, the hand guide appears; isIdleHandVisible
            // then stops further accumulation.
            if (idleTimer >= 10f) showIdleGuide();
        }
    }

    /**
     * Points the hand at the centre of the options row, which buildQuestionVisuals places at 30%
     * of the stage height.
     */
    @Override protected void showIdleGuide() { animateHandAt(stage.getWidth() / 2f, stage.getHeight() * 0.3f); isIdleHandVisible = true; }

    @Override
    protected void generateLevelData() {
        // Resets the per-round intro and idle state before the new question is built.
        introStarted = false; hasPlayedOnceInRound = false; resetIdleTimer();
        academicType = "visual"; cognitiveType = "logic";
        // Drops the previous question's sources and targets, so only this round's are registered.
        dragAndDrop.clear();

        PatternType type = getPatternTypeForRound(currentRound, currentDifficulty);
        // Type names containing NUMBER go to the number generator, and all other types go to the
        // category generator.
        PatternResult result = (type != null && type.name().contains("NUMBER"))
                ? generateDynamicNumberPattern(type, currentDifficulty)
                : generateDynamicGenericPattern(type, currentDifficulty);

        Group newQuestionGroup = buildQuestionVisuals(result);

        if (activeQuestionGroup != null) {
            // The old group slides one stage width to the left over 0.4 s and then removes itself,
            // so it does not need to be tracked afterwards.
            activeQuestionGroup.addAction(Actions.sequence(
                    Actions.moveBy(-stage.getWidth(), 0, 0.4f, Interpolation.pow2In), Actions.removeActor()
            ));
        }

        // The new group starts transparent and one stage width to the right, then fades in and
        // slides to the origin over 0.5 s.
        newQuestionGroup.getColor().a = 0f;
        newQuestionGroup.setPosition(stage.getWidth(), 0);
        newQuestionGroup.addAction(Actions.parallel(
                Actions.fadeIn(0.4f), Actions.moveTo(0, 0, 0.5f, Interpolation.pow2Out)
        ));

        stage.addActor(newQuestionGroup);
        activeQuestionGroup = newQuestionGroup;
        // The HUD is raised after the new group is added so the question never covers it.
        if (hudGroup != null) hudGroup.toFront();

        updateRemainingTasksCounter(1);
    }

    /**
     * Looks up the file path for an asset id in the loaded asset list and returns an empty path
     * for a null id.
     */
    private String getFilePathById(String id) {
        if (id == null) return "";
        if (AppAssets.assetsData != null) {
            for (GameData data : AppAssets.assetsData) {
                if (id.equals(data.id)) return data.file;
            }
        }
        // اگر در فهرست نبود، مسیر دینامیک رو بر اساس ID میسازه (Fallback ایمن)
        return "images/numbers/" + id.replace("num_", "") + ".png";
    }

    private PatternResult generateDynamicNumberPattern(PatternType type, Difficulty diff) {
        Array<String> sequence = new Array<String>();
        Array<String> wrongOptions = new Array<String>();

        // Ascending runs start at 1 to 5 with step 1, descending runs start at 6 to 9 with step
        // -1, and skip runs start at 1 to 3 with step 2.
        int start = random.nextInt(5) + 1; int step = 1;
        if (type == PatternType.NUMBER_DESC) { start = random.nextInt(4) + 6; step = -1; }
        else if (type == PatternType.NUMBER_SKIP_ASC) { start = random.nextInt(3) + 1; step = 2; }

        // Below HARD the blank is always the fourth slot, and HARD picks any of the four.
        int blankIndex = 3; if (diff == Difficulty.HARD) blankIndex = random.nextInt(4);

        String correctAnswer = ""; int correctInt = 0;
        for (int i = 0; i < 4; i++) {
            // For example, a descending run starting at 7 gives 7, 6, 5, 4, so values here stay at
            // 3 or above.
            int val = start + (i * step); if (val <= 0) val = 1;
            // The blank slot shows the question mark, and the hidden number becomes both the
            // correct path and correctInt.
            if (i == blankIndex) { sequence.add("ui/question_mark.png"); correctAnswer = getFilePathById("num_" + val); correctInt = val; }
            else { sequence.add(getFilePathById("num_" + val)); }
        }

        List<Integer> options = new ArrayList<Integer>();
        // Draws two distinct numbers from 1 to 9 that differ from the answer, which stops the
        // options from repeating the correct image.
        while (options.size() < 2) {
            int r = random.nextInt(9) + 1;
            if (r != correctInt && !options.contains(r)) options.add(r);
        }
        wrongOptions.add(getFilePathById("num_" + options.get(0)));
        wrongOptions.add(getFilePathById("num_" + options.get(1)));

        return new PatternResult(sequence, correctAnswer, wrongOptions);
    }
    private PatternResult generateDynamicGenericPattern(PatternType type, Difficulty diff) {
        Array<String> sequence = new Array<String>();
        Array<String> wrongOptions = new Array<String>();

        // شمارش تعداد آیتم‌های هر دسته‌بندی
        java.util.Map<String, Integer> categoryCounts = new java.util.HashMap<String, Integer>();
        if (AppAssets.assetsData != null) {
            for (GameData d : AppAssets.assetsData) {
                if (d.category != null && !d.category.isEmpty()) {
                    int count = categoryCounts.containsKey(d.category) ? categoryCounts.get(d.category) : 0;
                    categoryCounts.put(d.category, count + 1);
                }
            }
        }

        // انتخاب دسته‌ای که حداقل ۳ عضو برای ساخت گزینه‌های متفاوت دارد
        List<String> validCategories = new ArrayList<String>();
        for (java.util.Map.Entry<String, Integer> entry : categoryCounts.entrySet()) {
            // A category qualifies only with at least three items, because the ABC pattern needs
            // three different ones.
            if (entry.getValue() >= 3) validCategories.add(entry.getKey());
        }
        // With no qualifying category, the round falls back to an ascending number pattern.
        if (validCategories.isEmpty()) return generateDynamicNumberPattern(PatternType.NUMBER_ASC, diff);

        String targetCategory = validCategories.get(random.nextInt(validCategories.size()));

        // استخراج ۳ آیتم متفاوت از همان دسته‌بندی انتخاب شده
        List<GameData> catItems = new ArrayList<GameData>();
        for (GameData d : AppAssets.assetsData) {
            if (targetCategory.equals(d.category)) catItems.add(d);
        }
        // Shuffling before taking the first three gives a random choice of three distinct entries.
        Collections.shuffle(catItems);

        GameData itemA = catItems.get(0);
        GameData itemB = catItems.get(1);
        GameData itemC = catItems.get(2);

        // ساخت دنباله بر اساس نوع الگو
        List<GameData> seq = new ArrayList<GameData>();
        // Types that are neither AABB nor ABC use ABAB; for example, with items A and B, ABAB
        // shows A, B, A, B.
        if (type == PatternType.GENERIC_AABB) {
            seq.add(itemA); seq.add(itemA); seq.add(itemB); seq.add(itemB);
        } else if (type == PatternType.GENERIC_ABC) {
            seq.add(itemA); seq.add(itemB); seq.add(itemC); seq.add(itemA);
        } else {
            // الگوی پیش‌فرض (ABAB)
            seq.add(itemA); seq.add(itemB); seq.add(itemA); seq.add(itemB);
        }

        int blankIndex = (diff == Difficulty.HARD) ? random.nextInt(4) : 3;
        // The correct answer is the item hidden at the blank, so in ABAB with the last slot blank
        // it is B.
        GameData correctItem = seq.get(blankIndex);
        String correctPath = correctItem.file;

        for (int i = 0; i < 4; i++) {
            if (i == blankIndex) sequence.add("ui/question_mark.png");
            else sequence.add(seq.get(i).file);
        }

        // انتخاب تصادفی گزینه‌های غلط از میان همه آیتم‌ها به جز پاسخ درست
        List<GameData> allItems = new ArrayList<GameData>(AppAssets.assetsData);
        allItems.remove(correctItem);
        Collections.shuffle(allItems);
        wrongOptions.add(allItems.get(0).file);
        wrongOptions.add(allItems.get(1).file);

        return new PatternResult(sequence, correctPath, wrongOptions);
    }

    private Group buildQuestionVisuals(PatternResult result) {
        // The root covers the whole stage so its children are placed in stage-sized coordinates.
        Group root = new Group(); root.setSize(stage.getWidth(), stage.getHeight());

        float slotSize = 140f; float gap = 30f;
        // For example, four 140-pixel slots with three 30-pixel gaps take 650 pixels, centred
        // horizontally at 60% of the stage height.
        float seqWidth = (result.displaySequence.size * slotSize) + ((result.displaySequence.size - 1) * gap);
        float startX = (stage.getWidth() - seqWidth) / 2f; float seqY = stage.getHeight() * 0.60f;

        for (int i = 0; i < result.displaySequence.size; i++) {
            String file = result.displaySequence.get(i);
            // Maps the bare "question_mark" name to the real texture path so the target check
            // below matches it.
            if (file.equals("question_mark")) file = "ui/question_mark.png";

            if (!AppAssets.manager.isLoaded(file)) { AppAssets.manager.load(file, Texture.class); AppAssets.manager.finishLoadingAsset(file); }
            Texture tex = AppAssets.manager.get(file, Texture.class); tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

            Image slot = new Image(tex); slot.setSize(slotSize, slotSize);
            slot.setPosition(startX + (i * (slotSize + gap)), seqY); root.addActor(slot);

            // Only the blank slot becomes a drop target.
            if (file.equals("ui/question_mark.png")) {
                dragAndDrop.addTarget(new DragAndDrop.Target(slot) {
                    // Accepts any payload over the blank, and correctness is decided in drop from
                    // the boolean that dragStart stores in the payload.
                    @Override public boolean drag(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) { return true; }
                    @Override
                    public void drop(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
                        // The dropped option is the source image, which dragStart hid, so it is
                        // shown again here for the landing animation.
                        Image droppedOption = (Image) source.getActor();
                        boolean isCorrect = (Boolean) payload.getObject();
                        // Blocks further input until the answer animation finishes, and both
                        // answer handlers turn it back on.
                        stage.getRoot().setTouchable(Touchable.disabled);

                        if (isCorrect) {
                            Actor dragActor = payload.getDragActor();
                            // Drag-actor coordinates are used directly as positions inside the
                            // root, and these agree once the group has slid to the origin.
                            float startX = dragActor.getX() + dragActor.getWidth() / 2f;
                            float startY = dragActor.getY() + dragActor.getHeight() / 2f;

                            // Hides the question mark so the real option image appears to settle
                            // into the slot.
                            slot.setVisible(false);
                            droppedOption.setSize(slot.getWidth(), slot.getHeight());
                            droppedOption.setOrigin(Align.center);
                            droppedOption.setScale(dragActor.getScaleX());
                            // Starts the option at the drag actor's centre and scale, so the
                            // hand-off from the drag image shows no jump.
                            droppedOption.setPosition(startX, startY, Align.center);
                            droppedOption.setVisible(true);

                            droppedOption.addAction(Actions.sequence(
                                    Actions.parallel(
                                            Actions.moveTo(slot.getX(), slot.getY(), 0.15f, Interpolation.pow2Out),
                                            Actions.scaleTo(1f, 1f, 0.15f, Interpolation.pow2Out)
                                    ),
                                    Actions.run(() -> handleCorrectAnswer(droppedOption))
                            ));
                        } else {
                            triggerMistake();
                            Actor dragActor = payload.getDragActor();
                            // Taken before repositioning, so the option can fly back to its place
                            // in the options row.
                            float originalX = droppedOption.getX(); float originalY = droppedOption.getY();
                            float startX = dragActor.getX() + dragActor.getWidth() / 2f;
                            float startY = dragActor.getY() + dragActor.getHeight() / 2f;

                            droppedOption.setScale(dragActor.getScaleX());
                            droppedOption.setPosition(startX, startY, Align.center);
                            droppedOption.setVisible(true);

                            droppedOption.addAction(Actions.sequence(
                                    Actions.parallel(Actions.moveTo(originalX, originalY, 0.3f, Interpolation.pow2Out), Actions.scaleTo(1f, 1f, 0.3f, Interpolation.pow2Out)),
                                    Actions.run(() -> handleWrongAnswer(droppedOption))
                            ));
                        }
                    }
                });
            }
        }

        // The correct answer and the two wrong options are shuffled together so the answer's
        // position changes between rounds.
        Array<String> options = new Array<String>(); options.add(result.correctAnswer); options.addAll(result.wrongOptions); options.shuffle();
        // For example, three 220-pixel options with two 60-pixel gaps take 780 pixels, centred at
        // 30% of the stage height.
        float optionSize = 220f; float optionGap = 60f; float optWidth = (options.size * optionSize) + ((options.size - 1) * optionGap);
        float optStartX = (stage.getWidth() - optWidth) / 2f; float optY = stage.getHeight() * 0.30f;

        for (int i = 0; i < options.size; i++) {
            final String optFile = options.get(i); final boolean isCorrect = optFile.equals(result.correctAnswer);
            // x is the centre of option i, and the position is set below by subtracting half the
            // size.
            float x = optStartX + (i * (optionSize + optionGap)) + (optionSize / 2f);

            if (!AppAssets.manager.isLoaded(optFile)) { AppAssets.manager.load(optFile, Texture.class); AppAssets.manager.finishLoadingAsset(optFile); }
            Texture tex = AppAssets.manager.get(optFile, Texture.class); tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

            final Image optionImg = new Image(tex); optionImg.setSize(optionSize, optionSize); optionImg.setOrigin(Align.center);
            optionImg.setPosition(x - (optionSize / 2f), optY - (optionSize / 2f));

            dragAndDrop.addSource(new DragAndDrop.Source(optionImg) {
                @Override
                public DragAndDrop.Payload dragStart(InputEvent event, float x, float y, int pointer) {
                    // Each drag carries whether its option is correct, which the target reads on
                    // drop.
                    DragAndDrop.Payload payload = new DragAndDrop.Payload(); payload.setObject(isCorrect);
                    Image dragActor = new Image(tex); dragActor.setSize(optionSize, optionSize); dragActor.setOrigin(Align.center);
                    dragActor.setScale(0.8f); payload.setDragActor(dragActor);
                    // The drag uses a separate image scaled to 0.8, and the original is hidden so
                    // only one copy shows while dragging.
                    dragAndDrop.setDragActorPosition(optionSize / 2f, -optionSize / 2f); optionImg.setVisible(false); return payload;
                }
                @Override
                public void dragStop(InputEvent event, float x, float y, int pointer, DragAndDrop.Payload payload, DragAndDrop.Target target) {
                    // A drop outside the blank counts as a mistake, and a copy flies from the drag
                    // position back to the option before the original is shown again.
                    if (target == null) {
                        Actor dragActor = payload.getDragActor(); final Image returningImg = new Image(tex);
                        returningImg.setSize(optionSize, optionSize); returningImg.setOrigin(Align.center); returningImg.setScale(0.8f);
                        returningImg.setPosition(dragActor.getX(), dragActor.getY()); root.addActor(returningImg);
                        triggerMistake();
                        returningImg.addAction(Actions.sequence(
                                Actions.parallel(Actions.moveTo(optionImg.getX(), optionImg.getY(), 0.3f, Interpolation.pow2Out), Actions.scaleTo(1f, 1f, 0.3f, Interpolation.pow2Out)),
                                Actions.run(() -> { optionImg.setVisible(true); returningImg.remove(); })
                        ));
                    }
                }
            }); root.addActor(optionImg);
        }
        return root;
    }

    private void handleCorrectAnswer(Image placedOption) {
        // Counts this round's task as done, the counterpart of the 1 set when the round was built.
        updateRemainingTasksCounter(0);
        // The win sound plays only if it is already loaded and is never loaded here.
        if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
        // Pulses the placed option, waits half a second, then restores touch and ends the round
        // through onRoundWon.
        placedOption.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.1f), Actions.scaleTo(1f, 1f, 0.1f), Actions.delay(0.5f),
                Actions.run(() -> { stage.getRoot().setTouchable(Touchable.enabled); onRoundWon(); })
        ));
    }

    private void handleWrongAnswer(Image actor) {
        // Shakes 20 pixels right, 40 left and 20 right, back to the starting spot in 0.15 s, then
        // restores touch.
        actor.addAction(Actions.sequence(Actions.moveBy(20, 0, 0.05f), Actions.moveBy(-40, 0, 0.05f), Actions.moveBy(20, 0, 0.05f),
                Actions.run(() -> stage.getRoot().setTouchable(Touchable.enabled))));
    }

    private Difficulty getDifficultyForLevel(int level) {
        // Level 1 gives EASY, level 2 gives MEDIUM, and any other value, including 0 or negative
        // ones, gives HARD.
        if (level == 1) return Difficulty.EASY; if (level == 2) return Difficulty.MEDIUM; return Difficulty.HARD;
    }

    private PatternType getPatternTypeForRound(int round, Difficulty diff) {
        // Round 3 is always a number pattern, with the step rule set by difficulty.
        if (round == 3) {
            if (diff == Difficulty.EASY) return PatternType.NUMBER_ASC;
            if (diff == Difficulty.MEDIUM) return PatternType.NUMBER_DESC; return PatternType.NUMBER_SKIP_ASC;
        }
        // Rounds 1, 2 and 4 use a fixed pattern, and any other round falls back to the difficulty,
        // so this method never returns null.
        if (round == 1) return PatternType.GENERIC_ABAB; if (round == 2) return PatternType.GENERIC_AABB; if (round == 4) return PatternType.GENERIC_ABC;
        if (diff == Difficulty.EASY) return PatternType.GENERIC_ABAB; if (diff == Difficulty.MEDIUM) return PatternType.GENERIC_AABB; return PatternType.GENERIC_ABC;
    }

    /**
     * Holds one question's data: the four slot paths with the blank as the question mark, the
     * correct path, and two wrong paths.
     */
    public static class PatternResult {
        public Array<String> displaySequence; public String correctAnswer; public Array<String> wrongOptions;
        public PatternResult(Array<String> displaySequence, String correctAnswer, Array<String> wrongOptions) { this.displaySequence = displaySequence; this.correctAnswer = correctAnswer; this.wrongOptions = wrongOptions; }
    }

    public enum PatternType { GENERIC_ABAB, GENERIC_AABB, GENERIC_ABC, GENERIC_AABAA, NUMBER_ASC, NUMBER_DESC, NUMBER_SKIP_ASC, NUMBER_SKIP_DESC }
}
