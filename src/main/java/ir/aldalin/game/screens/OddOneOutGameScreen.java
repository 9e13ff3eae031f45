/*
 * Runs an odd-one-out mini game in which each round shows four pictures in a 2x2 grid and the
 * player taps the one that does not fit. The constructor fixes one pattern rule per round from the
 * stage's pool. Each round, generateLevelData builds four GameData items for that round's rule,
 * using the lookup helpers over AppAssets.assetsData, and renderItemsGrid turns them into tappable
 * images. A correct tap plays the success animation, slides the grid out and calls onRoundWon.
 * render starts the round audio and, after ten idle seconds, points a bobbing hand at the answer
 * image kept in oddOneImageRef.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.SnapshotArray;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.GameData;
import ir.aldalin.game.managers.AppAssets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class OddOneOutGameScreen extends BaseMiniGameScreen {

    /**
     * Grid for the current round, rebuilt each round; its touchable state also marks the round
     * state, childrenOnly while answers are accepted and disabled once solved, which render and
     * showIdleGuide both check.
     */
    private Table itemsTable;
    private Image oddOneImageRef; // رفرنس به عکس جواب صحیح برای محاسبه دقیق جای دست

    // مدیریت الگوها (قوانین در نظر گرفته شده برای هر الگو جدا هستند)
    public enum PatternRule {
        // مرحله 1
        EASY_IDENTICAL_IMAGES(false),
        EASY_IDENTICAL_NUMBERS(true),
        EASY_DIFFERENT_CATEGORIES(false),

        // مرحله 2
        MED_SAME_COLOR_DIFF_COLOR(false),
        MED_RHYTHM_NUMBERS(true),
        MED_ARROWS_DIRECTION(false), // فقط بر اساس جهت فلش
        MED_SEQUENTIAL_NUMBERS(true),
        MED_ARROWS_DISTRACTOR(false),

        // مرحله 3
        HARD_ANIMAL_TYPE(false),
        HARD_COLOR_DIFF_CATEGORY(false),
        HARD_NUMBER_PATTERN(true),
        HARD_TWO_TRAITS(false),
        HARD_MATH_SEQ(true);

        /**
         * Marks rules whose items are numbers; generateRulesForSession uses it to keep two number
         * rules from following each other.
         */
        public final boolean isNumberRule;
        PatternRule(boolean isNumberRule) { this.isNumberRule = isNumberRule; }
    }

    /**
     * Indexed by currentRound - 1, so it needs at least as many entries as there are rounds.
     */
    private List<PatternRule> sessionRules = new ArrayList<>(); // لیست ثابت الگوها برای کل آزمون
    private Random rand = new Random();

    /**
     * The rule list is built after the base constructor has run, and only round 1 gets a guide
     * audio path here; render plays audio only for rounds whose entry is non-null.
     */
    public OddOneOutGameScreen(AldalinGame game, String letterId, String pinId, String gameType, GameMode mode, int difficultyLevel, int totalRounds) {
        super(game, letterId, pinId, gameType, mode, difficultyLevel, totalRounds);
        generateRulesForSession(difficultyLevel); // تعیین الگوهای کل آزمون
        roundAudioPaths[0] = "audio/rounds/oddone.mp3";
    }

    /**
     * Adds a log line with the current round number to the base mistake handling;
     * handleWrongChoice is the caller in this class.
     */
    @Override
    protected void triggerMistake() {
        super.triggerMistake();
        Gdx.app.log("Aldalin_Score", "❌ خطا در بازی تفاوت‌ها (راند "+currentRound+") ثبت شد.");
    }

    /**
     * Picks one rule per round for totalRounds rounds from the pool of the given stage, where
     * stage 1 has three rules, stage 2 has five and any other value gets the five hard rules.
     */
    private void generateRulesForSession(int difficultyStage) {
        sessionRules.clear();
        List<PatternRule> availableRules = new ArrayList<>();

        if (difficultyStage == 1) {
            availableRules.addAll(Arrays.asList(PatternRule.EASY_IDENTICAL_IMAGES, PatternRule.EASY_IDENTICAL_NUMBERS, PatternRule.EASY_DIFFERENT_CATEGORIES));
        } else if (difficultyStage == 2) {
            availableRules.addAll(Arrays.asList(PatternRule.MED_SAME_COLOR_DIFF_COLOR, PatternRule.MED_RHYTHM_NUMBERS, PatternRule.MED_ARROWS_DIRECTION, PatternRule.MED_SEQUENTIAL_NUMBERS, PatternRule.MED_ARROWS_DISTRACTOR));
        } else {
            availableRules.addAll(Arrays.asList(PatternRule.HARD_ANIMAL_TYPE, PatternRule.HARD_COLOR_DIFF_CATEGORY, PatternRule.HARD_NUMBER_PATTERN, PatternRule.HARD_TWO_TRAITS, PatternRule.HARD_MATH_SEQ));
        }

        // انتخاب رندوم الگوها (بدون تکرار مستقیم پشت سر هم و بدون دو الگوی عددی پشت سر هم)
        PatternRule lastRule = null;
        // Each pass retries random picks until one passes both checks, so rounds get rules in
        // order and the list ends with exactly totalRounds entries.
        for (int i = 0; i < totalRounds; i++) {
            PatternRule candidate;
            boolean isValid = false;
            while (!isValid) {
                candidate = availableRules.get(rand.nextInt(availableRules.size()));
                // continue goes back to the while check with isValid still false, so this simply
                // draws again.
                if (lastRule != null && candidate == lastRule) continue; // تکرار مستقیم ممنوع

                // دو الگوی عددی پشت سر هم ممنوع
                if (lastRule != null && lastRule.isNumberRule && candidate.isNumberRule) {
                    // In stage 1 the only number rule is EASY_IDENTICAL_NUMBERS, so after it the
                    // next round must be one of the two image rules.
                    continue;
                }

                sessionRules.add(candidate);
                lastRule = candidate;
                isValid = true;
            }
        }
    }

    /**
     * Adds the full-screen background and a stage-wide touch listener; the background is
     * untouchable so taps still reach the grid above it.
     */
    @Override
    protected void setupGameUI() {
        Texture bgTex = AppAssets.manager.get("ui/bg.jpg", Texture.class);
        Image bgImage = new Image(bgTex);
        bgImage.setFillParent(true);
        bgImage.setTouchable(Touchable.disabled);
        stage.addActor(bgImage);

        // شنونده جهانی برای مدیریت زمان‌سنج بدون انسداد لمسی
        stage.addListener(new InputListener() {
            // Any touch anywhere marks the round as played, stops the idle countdown and removes a
            // visible hand; returning false means this listener does not take the touch, so the
            // image ClickListeners still get the full tap.
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                hasPlayedOnceInRound = true;
                isIdleHandVisible = false;
                resetIdleTimer();
                if (handGuideImage != null && handGuideImage.hasParent()) handGuideImage.remove();
                return false; // ورود بدون دخالت در رفتار عکس‌ها
            }
        });
    }

    /**
     * Does nothing until the round grid exists, accepts taps and has its answer image; the same
     * Image is reused across calls and only repositioned.
     */
    @Override
    protected void showIdleGuide() {
        if (itemsTable == null || itemsTable.getTouchable() == Touchable.disabled || oddOneImageRef == null) return;

        // محاسبه مختصات دقیقا روی عکس جواب صحیح (نوک انگشت روی عکس)
        Vector2 stagePos = oddOneImageRef.localToStageCoordinates(new Vector2(oddOneImageRef.getWidth() / 2f, oddOneImageRef.getHeight() / 2f));

        // تصویر دست ۱۰۰x۱۹۳ است.
        float targetX = stagePos.x - 50f;
        // With the 100-wide hand, subtracting 50 centers it horizontally on the answer; its bottom
        // edge sits 120 below the image center, so with a height of 193 it reaches 73 above that
        // center.
        float targetY = stagePos.y - 120f;

        if (handGuideImage == null) {
            Texture handTex = AppAssets.manager.get("ui/handguid.png", Texture.class);
            handGuideImage = new Image(handTex);
            handGuideImage.setSize(100f, 193f);
            handGuideImage.setTouchable(Touchable.disabled);
        }

        handGuideImage.setPosition(targetX, targetY);
        handGuideImage.getColor().a = 1f; // کاملاً غیر شفاف و واضح

        handGuideImage.clearActions();
        // Bobs the hand down 20 and back up 20, 0.6 seconds per cycle; clearActions above keeps
        // repeated calls from stacking loops.
        handGuideImage.addAction(Actions.forever(Actions.sequence(
            Actions.moveBy(0f, -20f, 0.3f, Interpolation.sineOut),
            Actions.moveBy(0f, 20f, 0.3f, Interpolation.sineIn)
        )));

        if (!handGuideImage.hasParent()) stage.addActor(handGuideImage);
        handGuideImage.toFront();
        // Setting this stops render from counting idle time until a touch clears it.
        isIdleHandVisible = true;
    }

    // بررسی پایان انیمیشن حباب‌ها
    private boolean checkBalloonsGone() {
        // فقط وقتی این صفحه، صفحه‌ی فعال بازی باشد
        return game.getScreen() == this;
    }

    /**
     * introStarted makes the round audio play once per round, and it is reset in
     * generateLevelData.
     */
    @Override
    public void render(float delta) {
        super.render(delta);

        // پخش خودکار صدای راهنمای راند
        if (!introStarted && checkBalloonsGone()) {
            // currentRound is 1-based while roundAudioPaths is 0-based, hence the minus one and
            // the bounds check.
            introStarted = true;
            int roundIdx = currentRound - 1;
            if (roundIdx >= 0 && roundIdx < roundAudioPaths.length && roundAudioPaths[roundIdx] != null) {
                playGuideAudio(roundAudioPaths[roundIdx]);
            }
        }

        // زمان‌سنج راهنما: تا وقتی کاربر در این راند لمسی نکرده باشد
        if (introStarted && itemsTable != null && itemsTable.getTouchable() == Touchable.childrenOnly) {
            // The timer only runs while the grid accepts taps and before any touch in this round;
            // on reaching 10 seconds showIdleGuide sets isIdleHandVisible, which stops further
            // counting.
            if (!isIdleHandVisible && !hasPlayedOnceInRound) {
                idleTimer += delta;
                if (idleTimer >= 10f) { // بعد از ۱۰ ثانیه بی‌کاری
                    showIdleGuide();
                }
            }
        }
    }

    /**
     * Resets the per-round intro and idle state, builds four items for this round's rule and hands
     * them, shuffled, to renderItemsGrid along with the one correct answer.
     */
    @Override
    protected void generateLevelData() {
        introStarted = false;
        hasPlayedOnceInRound = false;
        resetIdleTimer();

        // ثابت کردن ماهیت تحصیلی (تصویری و منطقی)
        academicType = "visual";
        // These two fields are fixed for every round of this game, whatever the rule.
        cognitiveType = "logic";

        // دریافت الگو قطعی این راند از لیست الگوهای انتخاب شده در ابتدای کار
        PatternRule rule = sessionRules.get(currentRound - 1);
        // currentRound is 1-based, so round 1 reads sessionRules index 0.
        System.out.println("الگوی راند " + currentRound + ": " + rule.name());

        List<GameData> items = new ArrayList<>();
        GameData oddOne = null;

        // Any exception while building items, whether the explicit Fallback throws or an index
        // error from a list that is too short, lands in the catch below, which replaces the round
        // with a simple fallback.
        try {
            switch (rule) {
                // Needs a category with at least two items; the first shuffled item is added three
                // times and the second is the answer, so the answer differs only as a separate
                // picture.
                case EASY_IDENTICAL_IMAGES:
                    List<String> validEasyCats = getCategoriesWithMinItems(2);
                    String easyCat = validEasyCats.get(rand.nextInt(validEasyCats.size()));
                    List<GameData> catItems = getItemsByCategory(easyCat);
                    Collections.shuffle(catItems);
                    items.add(catItems.get(0)); items.add(catItems.get(0)); items.add(catItems.get(0));
                    oddOne = catItems.get(1); items.add(oddOne);
                    break;

                // Both numbers fall in 1 to 50 and the loop makes them differ, for example 12
                // three times and 37 as the answer.
                case EASY_IDENTICAL_NUMBERS:
                    int num1 = rand.nextInt(50) + 1;
                    int num2;
                    do { num2 = rand.nextInt(50) + 1; } while (num2 == num1);
                    GameData n1 = getGameDataById("num_" + num1);
                    oddOne = getGameDataById("num_" + num2);
                    items.add(n1); items.add(n1); items.add(n1); items.add(oddOne);
                    break;

                // Needs two categories with at least three items; if fewer than two qualify,
                // get(1) throws and the fallback runs.
                case EASY_DIFFERENT_CATEGORIES:
                    List<String> diffCats = getCategoriesWithMinItems(3);
                    Collections.shuffle(diffCats);
                    List<GameData> cItems1 = getItemsByCategory(diffCats.get(0));
                    List<GameData> cItems2 = getItemsByCategory(diffCats.get(1));
                    Collections.shuffle(cItems1); Collections.shuffle(cItems2);
                    items.add(cItems1.get(0)); items.add(cItems1.get(1)); items.add(cItems1.get(2));
                    oddOne = cItems2.get(0); items.add(oddOne);
                    break;

                // Looks through categories with at least four items for one that has a color with
                // three or more items plus at least one other color; three items come from that
                // color and the answer is the first item of the other color, so category stays the
                // same and only color differs.
                case MED_SAME_COLOR_DIFF_COLOR:
                    List<String> medCats = getCategoriesWithMinItems(4);
                    boolean colorSet = false;
                    for (String ec : medCats) {
                        Map<String, List<GameData>> colorMap = groupByCategoryOrColor(getItemsByCategory(ec), true);
                        List<String> availableColors = new ArrayList<>(colorMap.keySet());
                        if (availableColors.size() >= 2) {
                            Collections.shuffle(availableColors);
                            for (String color : availableColors) {
                                if (colorMap.get(color).size() >= 3) {
                                    String oddColor = null;
                                    for (String oc : availableColors) {
                                        if (!color.equals(oc) && !colorMap.get(oc).isEmpty()) { oddColor = oc; break; }
                                    }
                                    if (oddColor != null) {
                                        List<GameData> colorItems = colorMap.get(color);
                                        Collections.shuffle(colorItems);
                                        items.add(colorItems.get(0)); items.add(colorItems.get(1)); items.add(colorItems.get(2));
                                        oddOne = colorMap.get(oddColor).get(0); items.add(oddOne);
                                        colorSet = true; break;
                                    }
                                }
                            }
                        }
                        if (colorSet) break;
                    }
                    // Reached when no category had a usable pair of colors; the throw sends
                    // control to the fallback.
                    if (!colorSet) throw new Exception("Fallback");
                    break;

                // The three shown numbers are multiples of 11, and the answer is drawn from 10 to
                // 49 until it is not; for example 33, 11, 44 with 27 as the answer.
                case MED_RHYTHM_NUMBERS:
                    List<Integer> refSet1 = Arrays.asList(11, 22, 33, 44);
                    Collections.shuffle(refSet1);
                    items.add(getGameDataById("num_" + refSet1.get(0)));
                    items.add(getGameDataById("num_" + refSet1.get(1)));
                    items.add(getGameDataById("num_" + refSet1.get(2)));
                    int oddNum;
                    do { oddNum = rand.nextInt(40) + 10; } while (oddNum % 11 == 0);
                    oddOne = getGameDataById("num_" + oddNum); items.add(oddOne);
                    break;

                // Arrow ids are built as direction + "_arrow_" + color, such as "up_arrow_red".
                case MED_ARROWS_DIRECTION:
                    String[] arrowDirs = {"up", "down", "right", "left"};
                    // هر چهار فلش رنگ متفاوتی دارند
                    List<String> medAllArrowColors = Arrays.asList(
                            "pink", "black", "red", "orange", "green", "brown", "blue", "yellow"
                    );
                    // Shuffling the fixed-size list returned by Arrays.asList works because it
                    // supports set; taking the first four gives four distinct colors, so direction
                    // is the only shared trait.
                    Collections.shuffle(medAllArrowColors);
                    String majDir = arrowDirs[rand.nextInt(4)];
                    String odDir;
                    do { odDir = arrowDirs[rand.nextInt(4)]; } while (odDir.equals(majDir));

                    // سه فلش هم‌جهت و یک فلش با جهت متفاوت
                    items.add(getGameDataById(majDir + "_arrow_" + medAllArrowColors.get(0)));
                    items.add(getGameDataById(majDir + "_arrow_" + medAllArrowColors.get(1)));
                    items.add(getGameDataById(majDir + "_arrow_" + medAllArrowColors.get(2)));
                    oddOne = getGameDataById(odDir + "_arrow_" + medAllArrowColors.get(3));
                    items.add(oddOne);
                    break;

                // startNum is 0 to 14, so the run is startNum+1 to startNum+3 and the answer is
                // redrawn from startNum+4 to startNum+13 until it is at most 20; with startNum 14
                // the run is 15, 16, 17 and the answer is 18, 19 or 20.
                case MED_SEQUENTIAL_NUMBERS:
                    int startNum = rand.nextInt(15);
                    items.add(getGameDataById("num_" + (startNum + 1)));
                    items.add(getGameDataById("num_" + (startNum + 2)));
                    items.add(getGameDataById("num_" + (startNum + 3)));
                    int oddSeqNum;
                    do { oddSeqNum = startNum + 4 + rand.nextInt(10); } while (oddSeqNum > 20);
                    oddOne = getGameDataById("num_" + oddSeqNum); items.add(oddOne);
                    break;

                // Two arrows are identical, a third shares their direction in the other color, and
                // the answer shares that third arrow's color but points elsewhere, so color cannot
                // single it out and direction must.
                case MED_ARROWS_DISTRACTOR:
                    String[] distColors = {"pink", "black", "red", "orange", "green", "brown", "blue", "yellow"};
                    String[] distDirs = {"up", "down", "right", "left"};
                    String majDir2 = distDirs[rand.nextInt(4)];
                    String odDir2;
                    do { odDir2 = distDirs[rand.nextInt(4)]; } while (odDir2.equals(majDir2));
                    String majCol = distColors[rand.nextInt(8)];
                    String odCol;
                    do { odCol = distColors[rand.nextInt(8)]; } while (odCol.equals(majCol));
                    items.add(getGameDataById(majDir2 + "_arrow_" + majCol));
                    items.add(getGameDataById(majDir2 + "_arrow_" + majCol));
                    items.add(getGameDataById(majDir2 + "_arrow_" + odCol));
                    oddOne = getGameDataById(odDir2 + "_arrow_" + odCol); items.add(oddOne);
                    break;

                // Groups animal items by animalType, skipping those without one, then takes three
                // of one type that has at least three and one animal of another type.
                case HARD_ANIMAL_TYPE:
                    List<GameData> animals = getItemsByCategory("animal");
                    Map<String, List<GameData>> typeMap = new HashMap<>();
                    for (GameData a : animals) {
                        if (a.animalType != null) {
                            if (!typeMap.containsKey(a.animalType)) typeMap.put(a.animalType, new ArrayList<>());
                            typeMap.get(a.animalType).add(a);
                        }
                    }
                    List<String> animalTypes = new ArrayList<>(typeMap.keySet());
                    Collections.shuffle(animalTypes);
                    boolean animalFound = false;
                    for (String type : animalTypes) {
                        if (typeMap.get(type).size() >= 3) {
                            String oddType = null;
                            for (String ot : animalTypes) if (!type.equals(ot) && !typeMap.get(ot).isEmpty()) { oddType = ot; break; }
                            if (oddType != null) {
                                List<GameData> tItems = typeMap.get(type); Collections.shuffle(tItems);
                                items.add(tItems.get(0)); items.add(tItems.get(1)); items.add(tItems.get(2));
                                oddOne = typeMap.get(oddType).get(0); items.add(oddOne);
                                animalFound = true; break;
                            }
                        }
                    }
                    if (!animalFound) throw new Exception("Fallback");
                    break;

                case HARD_COLOR_DIFF_CATEGORY:
                    // سه آیتم هم‌رنگ از هر دسته‌ای و یک آیتم با رنگی دیگر
                    Map<String, List<GameData>> allColorMap = groupByCategoryOrColor(AppAssets.assetsData, true);
                    // The loop variable sharedColor holds the color of the three matching items,
                    // and otherColor gives the answer; items may come from any category.
                    List<String> allColors = new ArrayList<>(allColorMap.keySet());
                    Collections.shuffle(allColors);
                    boolean colorCatSet = false;
                    for (String sharedColor : allColors) {
                        List<GameData> sharedItems = allColorMap.get(sharedColor);
                        if (sharedItems.size() >= 3) {
                            Collections.shuffle(sharedItems);
                            // جایگزین: باید رنگی متفاوت از رنگِ اصلی و حتما غیرخالی باشد
                            String otherColor = null;
                            for(String oc : allColors) if(!sharedColor.equals(oc) && !allColorMap.get(oc).isEmpty()) { otherColor = oc; break; }

                            if (otherColor != null) {
                                items.add(sharedItems.get(0)); items.add(sharedItems.get(1)); items.add(sharedItems.get(2));
                                oddOne = allColorMap.get(otherColor).get(0); items.add(oddOne);
                                colorCatSet = true; break;
                            }
                        }
                    }
                    if(!colorCatSet) throw new Exception("Fallback");
                    break;

                // diff is 2 to 4 and sn is 20 to 34, giving sn, sn+diff, sn+2*diff; the answer is
                // one off from the true next term, so sn=34 and diff=4 show 34, 38, 42 with 45 or
                // 47 as the answer.
                case HARD_MATH_SEQ:
                    int diff = rand.nextInt(3) + 2;
                    int sn = rand.nextInt(15) + 20;
                    items.add(getGameDataById("num_" + sn)); items.add(getGameDataById("num_" + (sn + diff))); items.add(getGameDataById("num_" + (sn + diff * 2)));
                    int officialNextH = sn + (diff * 3);
                    int oddValH = officialNextH + (rand.nextBoolean() ? 1 : -1);
                    if (oddValH > 50) oddValH = sn - 1;
                    oddOne = getGameDataById("num_" + oddValH); items.add(oddOne);
                    break;

                case HARD_TWO_TRAITS:
                    // سه حیوان هم‌رنگ و یک حیوان با رنگی دیگر
                    Map<String, List<GameData>> animalColorMap = groupByCategoryOrColor(getItemsByCategory("animal"), true);
                    // Groups animals by color and needs one color with at least three animals and
                    // another color to supply the answer.
                    List<String> animalColors = new ArrayList<>(animalColorMap.keySet());
                    Collections.shuffle(animalColors);
                    boolean twoTraitsFound = false;
                    for (String color : animalColors) {
                        if (animalColorMap.get(color).size() >= 3) {
                            String oddAnimalColor = null;
                            for (String oc : animalColors) if (!color.equals(oc) && !animalColorMap.get(oc).isEmpty()) { oddAnimalColor = oc; break; }
                            if (oddAnimalColor != null) {
                                List<GameData> sameColorAnimals = animalColorMap.get(color); Collections.shuffle(sameColorAnimals);
                                items.add(sameColorAnimals.get(0)); items.add(sameColorAnimals.get(1)); items.add(sameColorAnimals.get(2));
                                oddOne = animalColorMap.get(oddAnimalColor).get(0); items.add(oddOne);
                                twoTraitsFound = true; break;
                            }
                        }
                    }
                    if(!twoTraitsFound) throw new Exception("Fallback");
                    break;

                // Three numbers share a ones digit from 1 to 9 under three of the tens digits 1 to
                // 4; the answer uses the fourth tens digit with the ones digit shifted by one, so
                // ones digit 7 with tens 2, 4, 1 shows 27, 47, 17 and 36 or 38.
                case HARD_NUMBER_PATTERN:
                    List<Integer> refSet = Arrays.asList(1, 2, 3, 4);
                    int onesDigit = rand.nextInt(9) + 1;
                    Collections.shuffle(refSet);
                    items.add(getGameDataById("num_" + (refSet.get(0) * 10 + onesDigit)));
                    items.add(getGameDataById("num_" + (refSet.get(1) * 10 + onesDigit)));
                    items.add(getGameDataById("num_" + (refSet.get(2) * 10 + onesDigit)));
                    int oddNumM = refSet.get(3) * 10 + onesDigit + (rand.nextBoolean() ? 1 : -1);
                    oddOne = getGameDataById("num_" + oddNumM); items.add(oddOne);
                    break;
            }
        } catch (Exception e) {
            // The fallback uses the first category with at least two items in HashMap order,
            // unshuffled: its first item three times and its second as the answer.
            System.err.println("اخطار: دیتای کافی برای الگوی " + rule.name() + " پیدا نشد. تغییر به الگوی جایگزین.");
            items.clear();
            List<String> safeCats = getCategoriesWithMinItems(2);
            List<GameData> safeItems = getItemsByCategory(safeCats.get(0));
            items.addAll(Arrays.asList(safeItems.get(0), safeItems.get(0), safeItems.get(0))); oddOne = safeItems.get(1); items.add(oddOne);
        }

        // Shuffling here moves the answer away from the last slot that every builder above fills.
        Collections.shuffle(items);
        renderItemsGrid(items, oddOne);
    }

    /**
     * Builds a fresh table for the round, one image per item; rows break after odd indexes, so
     * four items form a 2x2 grid of 350-unit cells.
     */
    private void renderItemsGrid(List<GameData> items, GameData oddOne) {
        itemsTable = new Table();
        itemsTable.setFillParent(true);
        itemsTable.center();
        itemsTable.setTouchable(Touchable.childrenOnly);
        oddOneImageRef = null;

        for (int i = 0; i < items.size(); i++) {
            GameData item = items.get(i);
            // Comparing by id means the three copies of the same GameData used by several rules
            // never count as the answer.
            final boolean isOddOne = item.id.equals(oddOne.id);

            // بارگذاری پویای تصاویر
            AppAssets.loadTextureNow(item.file);
            // The avatar is loaded first so that manager.get can return its texture right away.
            Texture tex = AppAssets.manager.get(item.file, Texture.class);
            Image itemImg = new Image(tex);
            itemImg.setOrigin(Align.center);

            if (isOddOne) oddOneImageRef = itemImg;

            // Images start at zero scale and pop in 0.15 seconds apart; the click handler below
            // ignores taps until the scale is back to 1.
            itemImg.setScale(0f);
            itemImg.addAction(Actions.sequence(
                Actions.delay(i * 0.15f),
                Actions.scaleTo(1f, 1f, 0.5f, Interpolation.swingOut)
            ));

            itemImg.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Drops taps during the pop-in, and also during any pulse frame that has
                    // scaled the image below 1.
                    if (itemImg.getScaleX() < 1f) return;

                    resetIdleTimer();
                    hasPlayedOnceInRound = true;

                    if (isOddOne) {
                        handleCorrectChoice(itemImg);
                    } else {
                        handleWrongChoice(itemImg);
                    }
                }
            });

            itemsTable.add(itemImg).size(350f, 350f).pad(40f);
            if (i % 2 == 1) itemsTable.row();
        }

        // افزودن گرید مستقیم به کف اتاق بازی
        stage.addActor(itemsTable);
        // Counts one more for the open round; handleCorrectChoice later passes 0 once it is
        // solved.
        updateRemainingTasksCounter(1);
    }

    /**
     * Locks the grid, plays the win sound or the select sound as a fallback, covers the chosen
     * image with a tick, pulses both three times and then starts the exit.
     */
    private void handleCorrectChoice(final Image selectedImage) {
        // Disabling the table blocks further taps and also stops the idle timer in render, which
        // checks for childrenOnly.
        itemsTable.setTouchable(Touchable.disabled);
        resetIdleTimer();

        updateRemainingTasksCounter(0);

        if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) {
            AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
        } else if (AppAssets.manager.isLoaded("audio/assets/select.mp3")) {
            AppAssets.manager.get("audio/assets/select.mp3", Sound.class).play();
        }

        // نمایش تیک دقیقاً روی خود عکس و هم‌اندازه‌ی آن
        Vector2 stagePos = selectedImage.localToStageCoordinates(new Vector2(0,0));

        // The tick is placed at the image's lower-left corner in stage coordinates and given the
        // image's size, so it covers the picture exactly.
        Texture correctTex = AppAssets.manager.get("ui/currectchoice.png", Texture.class);
        final Image correctIcon = new Image(correctTex);
        correctIcon.setSize(selectedImage.getWidth(), selectedImage.getHeight());
        correctIcon.setOrigin(Align.center);
        correctIcon.setPosition(stagePos.x, stagePos.y);
        correctIcon.setScale(0f);

        // اضافه کردن مستقیماً به استیج
        stage.addActor(correctIcon);

        // The tick grows in over 0.4 seconds, which is why its own pulse below waits 0.4 seconds
        // before starting.
        correctIcon.addAction(Actions.scaleTo(1f, 1f, 0.4f, Interpolation.swingOut));

        // افکت ۳ پالس برای تصویر جواب و تیک
        SequenceAction pulse = Actions.sequence(
            Actions.scaleTo(1.15f, 1.15f, 0.1f),
            Actions.scaleTo(1.0f, 1.0f, 0.1f),
            Actions.scaleTo(1.15f, 1.15f, 0.1f),
            Actions.scaleTo(1.0f, 1.0f, 0.1f),
            Actions.delay(0.5f)
        );

        // پالس روی عکس جواب
        selectedImage.addAction(Actions.sequence(
            Actions.repeat(3, pulse),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                    // Runs after three pulses of 0.9 seconds each, about 2.7 seconds after the
                    // tap, then fades the tick out and starts the grid exit.
                    correctIcon.addAction(Actions.sequence(Actions.fadeOut(0.2f), Actions.removeActor()));
                    animateExitAndNextRound();
                }
            })
        ));

        // پالس موازی روی تیک
        // The tick gets its own copy of the pulse, since one action instance can run on only one
        // actor at a time.
        correctIcon.addAction(Actions.sequence(
            Actions.delay(0.4f), // هماهنگ با زمان اسکیل ورود
            Actions.repeat(3, Actions.sequence(Actions.scaleTo(1.15f, 1.15f, 0.1f), Actions.scaleTo(1.0f, 1.0f, 0.1f),
                Actions.scaleTo(1.15f, 1.15f, 0.1f), Actions.scaleTo(1.0f, 1.0f, 0.1f), Actions.delay(0.5f)))
        ));
    }

    /**
     * Records a mistake and shakes the tapped image; the round stays open so the player can try
     * again.
     */
    private void handleWrongChoice(final Image selectedImage) {
        triggerMistake();
        // The image ignores taps during the 0.3-second shake; the moves add up to zero, so it ends
        // where it started before taps are enabled again.
        selectedImage.setTouchable(Touchable.disabled);

        selectedImage.addAction(Actions.sequence(
            Actions.moveBy(-25f, 0f, 0.05f), Actions.moveBy(50f, 0f, 0.1f),
            Actions.moveBy(-50f, 0f, 0.1f), Actions.moveBy(25f, 0f, 0.05f),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                    selectedImage.setTouchable(Touchable.enabled);
                }
            })
        ));
    }

    /**
     * Slides even-index images off to the left and odd-index ones to the right, each by the full
     * stage width and 0.1 seconds apart; with four images the last slide ends at 0.9 seconds, just
     * before onRoundWon runs at 1.0 seconds.
     */
    private void animateExitAndNextRound() {
        SnapshotArray<Actor> children = itemsTable.getChildren();
        for (int i = 0; i < children.size; i++) {
            Actor child = children.get(i);
            float offsetX = (i % 2 == 0) ? -stage.getWidth() : stage.getWidth();
            child.addAction(Actions.sequence(
                Actions.delay(i * 0.1f),
                Actions.moveBy(offsetX, 0, 0.6f, Interpolation.swingIn)
            ));
        }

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

    /**
     * Linear scan of assetsData for an exact id match; returns null when none matches or
     * assetsData is null.
     */
    private GameData getGameDataById(String id) {
        if (AppAssets.assetsData != null) {
            for (GameData data : AppAssets.assetsData) if (id.equals(data.id)) return data;
        }
        return null;
    }

    /**
     * Counts items per non-empty category and keeps those with at least minItems; the order
     * follows the HashMap, not any sorting.
     */
    private List<String> getCategoriesWithMinItems(int minItems) {
        Map<String, Integer> countMap = new HashMap<>();
        for (GameData data : AppAssets.assetsData) {
            if (data.category != null && !data.category.isEmpty()) countMap.put(data.category, countMap.containsKey(data.category) ? countMap.get(data.category) + 1 : 1);
        }
        List<String> categories = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            if (entry.getValue() >= minItems) categories.add(entry.getKey());
        }
        return categories;
    }

    /**
     * Returns a new list on each call, so the shuffles in generateLevelData never reorder
     * assetsData itself.
     */
    private List<GameData> getItemsByCategory(String category) {
        List<GameData> itemsToReturn = new ArrayList<>();
        for (GameData data : AppAssets.assetsData) if (category.equals(data.category)) itemsToReturn.add(data);
        return itemsToReturn;
    }

    /**
     * Groups by color when groupByColor is true, otherwise by category, and skips items whose key
     * is null or empty, so every list in the map holds at least one item.
     */
    private Map<String, List<GameData>> groupByCategoryOrColor(List<GameData> items, boolean groupByColor) {
        Map<String, List<GameData>> groupMap = new HashMap<>();
        for (GameData data : items) {
            String key = groupByColor ? data.color : data.category;
            if (key != null && !key.isEmpty()) {
                if (!groupMap.containsKey(key)) groupMap.put(key, new ArrayList<GameData>());
                groupMap.get(key).add(data);
            }
        }
        return groupMap;
    }

    /**
     * Only delegates to the base screen and adds no cleanup of its own.
     */
    @Override
    public void hide() { super.hide(); }

    @Override
    public void dispose() { super.dispose(); }
}
