/*
 * A five-round hand-skill mini-game screen: the round number picks a round type, and
 * generateLevelData hides every board and shows only that round's board, filling it from the JSON
 * lists in AppAssets according to the current letter. The boards are built once in setupGameUI.
 * They share one ShapeRenderer and receive this screen, so they can reach the public callbacks
 * notifyInteraction and onSubRoundWon. render plays the round's intro audio once the screen is
 * current, then runs an idle timer that shows a bobbing hand guide after ten seconds without a
 * touch. onSubRoundWon shrinks the boards away and hands control to onRoundWon after a delay.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.ColorConnectLevelData;
import ir.aldalin.game.logic.LetterData;
import ir.aldalin.game.logic.TracingLessonData;
import ir.aldalin.game.managers.AppAssets;

import java.util.Iterator;

public class TracingGameScreen extends BaseMiniGameScreen {

    /**
     * getRoundType fixes the order: 1 connect, 2 letter, 3 number, 4 path, 5 car, and any other
     * round number falls back to COLOR_CONNECT.
     */
    private enum RoundType { COLOR_CONNECT, LETTER_TRACING, NUMBER_TRACING, PATH_TRACING, CAR_AND_ROAD }

    /**
     * Set by onSubRoundWon; while true, render stops counting idle time and showIdleGuide returns
     * at once.
     */
    private boolean isTransitioning = false;
    /**
     * A single renderer serves the sample board and all five drawing boards; it is released in
     * dispose.
     */
    private ShapeRenderer shapeRenderer;
    private Image mainPanelBg;
    private Group sampleGroup;
    private Group mainBoardGroup;

    private SampleBoardActor sampleBoard;
    private DrawingBoardActor pathDrawingBoard;
    private NumberDrawingBoardActor numberBoard;
    private LetterDrawingBoardActor letterBoard;
    private CarRoadBoardActor carRoadBoard;
    private ColorConnectBoardActor colorConnectBoard;

    /**
     * The path round's target points; the same array is handed to both the drawing board and the
     * sample board.
     */
    private Array<Vector2> currentTargetPoints;

    /**
     * Textures made by this screen and by its letter and number boards, which are rebuilt every
     * round; all are released in dispose.
     */
    private final Array<Texture> ownTextures = new Array<>();

    /**
     * The roundAudioPaths slot is the round number minus one, which is how render picks the intro
     * clip.
     */
    public TracingGameScreen(AldalinGame game, String letterId, String pinId, GameMode mode, int difficultyLevel, int totalRounds) {
        super(game, letterId, pinId, "TRACING_GAME", mode, difficultyLevel, totalRounds);
        this.roundAudioPaths[0] = "audio/rounds/connect.mp3";
        this.roundAudioPaths[1] = "audio/rounds/letter.mp3";
        this.roundAudioPaths[2] = "audio/rounds/number.mp3";
        this.roundAudioPaths[3] = "audio/rounds/path.mp3";
        this.roundAudioPaths[4] = "audio/rounds/car.mp3";
    }

    @Override
    protected void triggerMistake() {
        super.triggerMistake();
        Gdx.app.log("Aldalin_Score", "❌ خطا در بازی دست‌ورزی (راند " + currentRound + ") ثبت شد.");
    }

    /**
     * Marking the round as played stops render from adding to the idle timer, so the hand guide no
     * longer appears.
     */
    public void notifyInteraction() {
        this.hasPlayedOnceInRound = true;
    }

    /** Keeps a texture made outside the asset manager for release in dispose, and returns it. */
    Texture own(Texture texture) {
        ownTextures.add(texture);
        return texture;
    }

    /**
     * Lookup order is the asset manager if it already holds the path, then a new Texture from the
     * internal file, and otherwise a placeholder; the last two are kept for dispose.
     */
    private Texture loadSafeTexture(String path) {
        try {
            if (path != null) {
                if (AppAssets.manager != null && AppAssets.manager.isLoaded(path)) {
                    return AppAssets.manager.get(path, Texture.class);
                } else if (Gdx.files.internal(path).exists()) {
                    return own(new Texture(path));
                }
            }
        } catch (Exception ignored) {}

        // Reached when the path is null, the file is absent or loading throws; the 1x1 light-gray
        // texture keeps every Image drawable, and the pixmap can be disposed once the texture is
        // built from it.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.LIGHT_GRAY);
        pixmap.fill();
        Texture texture = own(new Texture(pixmap));
        pixmap.dispose();
        return texture;
    }

    @Override
    protected void setupGameUI() {
        // The null check reuses an existing renderer if the UI is set up again.
        if (shapeRenderer == null) shapeRenderer = new ShapeRenderer();

        Texture bgTexture = loadSafeTexture("ui/bg.jpg");
        Image bgImage = new Image(bgTexture);
        bgImage.setFillParent(true);
        bgImage.setTouchable(Touchable.disabled);
        stage.addActor(bgImage);

        // A stage listener sees every touch; returning false leaves the event unhandled, so the
        // boards under the finger still receive it, and this listener only resets the idle state.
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

        sampleGroup = new Group();
        // The 520 panel holds a 500 board inset by 10 on each side, since 10 + 500 + 10 = 520.
        sampleGroup.setSize(520, 520);

        Texture samplePanelTexture = loadSafeTexture("ui/bg_panel_10in10_temp.png");
        Image panelBg = new Image(samplePanelTexture);
        panelBg.setSize(520, 520);
        sampleGroup.addActor(panelBg);

        sampleBoard = new SampleBoardActor(shapeRenderer);
        sampleBoard.setSize(500, 500);
        sampleBoard.setPosition(10, 10);
        sampleGroup.addActor(sampleBoard);
        // The sample stays hidden except in PATH_TRACING rounds.
        sampleGroup.setVisible(false);

        mainBoardGroup = new Group();
        // The 1024 group hosts 1000-pixel boards inset by 12, since 12 + 1000 + 12 = 1024.
        mainBoardGroup.setSize(1024, 1024);

        Texture whiteBg = loadSafeTexture("ui/bg_panel_10in10.png");
        mainPanelBg = new Image(whiteBg);
        mainPanelBg.setSize(1024, 1024);
        mainBoardGroup.addActor(mainPanelBg);

        pathDrawingBoard = new DrawingBoardActor(shapeRenderer, this);
        setupBoard(pathDrawingBoard);

        numberBoard = new NumberDrawingBoardActor(shapeRenderer, this);
        setupBoard(numberBoard);

        letterBoard = new LetterDrawingBoardActor(shapeRenderer, this);
        setupBoard(letterBoard);

        carRoadBoard = new CarRoadBoardActor(shapeRenderer, this, letterId);
        setupBoard(carRoadBoard);

        colorConnectBoard = new ColorConnectBoardActor(shapeRenderer, this);
        setupBoard(colorConnectBoard);

        // The table stacks the sample panel above the main board with a 30-pixel gap and centres
        // both on screen.
        Table root = new Table();
        root.setFillParent(true);
        root.center();
        root.add(sampleGroup).size(520, 520).row();
        root.add(mainBoardGroup).size(1024, 1024).padTop(30);
        stage.addActor(root);

        // With the origin at the centre, the scale from 0 to 1 grows outward from the middle, and
        // swingOut overshoots slightly before settling.
        sampleGroup.setOrigin(260, 260);
        sampleGroup.setScale(0f);
        sampleGroup.addAction(Actions.scaleTo(1f, 1f, 0.45f, Interpolation.swingOut));

        mainBoardGroup.setOrigin(512, 512);
        mainBoardGroup.setScale(0f);
        mainBoardGroup.addAction(Actions.scaleTo(1f, 1f, 0.45f, Interpolation.swingOut));
    }

    /**
     * Every board takes the same slot and starts hidden; prepareCurrentRoundVisuals makes exactly
     * one visible per round.
     */
    private void setupBoard(Actor board) {
        board.setSize(1000, 1000);
        board.setPosition(12, 12);
        board.setVisible(false);
        mainBoardGroup.addActor(board);
    }

    @Override
    protected void showIdleGuide() {
        if (isTransitioning) return;

        // The hand defaults to the stage centre; only a visible color-connect board can move it to
        // a hint spot.
        float guideX = stage.getWidth() / 2f;
        float guideY = stage.getHeight() / 2f;
        RoundType rt = getRoundType(currentRound);

        if (rt == RoundType.COLOR_CONNECT && colorConnectBoard.isVisible()) {
            Vector2 hintLocal = colorConnectBoard.getHintPosition();
            if (hintLocal != null) {
                // getHintPosition gives board-local coordinates, so they are converted to stage
                // space before placing the hand in hudGroup.
                Vector2 hintStage = colorConnectBoard.localToStageCoordinates(hintLocal);
                guideX = hintStage.x;
                guideY = hintStage.y;
            }
        }

        // Built on first use and reused afterwards.
        if (handGuideImage == null) {
            Texture handTexture = loadSafeTexture("ui/handguid.png");
            handGuideImage = new Image(handTexture);
            handGuideImage.setSize(100, 193);
            handGuideImage.setTouchable(Touchable.disabled);
        }

        // For the 100x193 image, x = guideX - 50 + 20 and y = guideY - 193 + 20; the image
        // therefore hangs below the target, its top 20 pixels above it and shifted 20 to the
        // right.
        handGuideImage.setPosition(guideX - handGuideImage.getWidth() / 2f + 20f, guideY - handGuideImage.getHeight() + 20f);
        handGuideImage.getColor().a = 1f;
        // Clearing old actions first keeps repeated calls from stacking several bobbing loops.
        handGuideImage.clearActions();

        // The hand bobs 40 pixels diagonally and back, once per second.
        handGuideImage.addAction(Actions.forever(Actions.sequence(
                Actions.moveBy(40f, 40f, 0.5f, Interpolation.sineOut),
                Actions.moveBy(-40f, -40f, 0.5f, Interpolation.sineIn)
        )));

        if (!handGuideImage.hasParent()) hudGroup.addActor(handGuideImage);
        isIdleHandVisible = true;
    }

    @Override
    public void render(float delta) {
        super.render(delta);

        // Intro audio waits until the game's current screen is this one, and introStarted limits
        // it to one play per round; generateLevelData clears the flag again.
        if (!introStarted && game.getScreen() == this) {
            introStarted = true;
            int index = currentRound - 1;
            if (index >= 0 && index < roundAudioPaths.length && roundAudioPaths[index] != null) {
                playGuideAudio(roundAudioPaths[index]);
            }
        }

        if (introStarted && !isTransitioning) {
            RoundType rt = getRoundType(currentRound);
            // Letter and number rounds hold the timer at zero, so they never show the hand; other
            // rounds count only while the hand is hidden and no touch has come.
            if (rt == RoundType.LETTER_TRACING || rt == RoundType.NUMBER_TRACING) {
                idleTimer = 0f;
            } else if (!isIdleHandVisible && !hasPlayedOnceInRound) {
                idleTimer += delta;
                if (idleTimer >= 10.0f) {
                    showIdleGuide();
                    return;
                }
            }
        }
    }

    @Override
    protected void generateLevelData() {
        // The per-round flags are reset before the visuals are built, so each new round gets its
        // own intro audio and idle countdown.
        introStarted = false;
        hasPlayedOnceInRound = false;
        resetIdleTimer();
        prepareCurrentRoundVisuals();
    }

    private void prepareCurrentRoundVisuals() {
        RoundType rt = getRoundType(currentRound);
        // Everything is hidden first, and the switch then shows only the current round's pieces.
        sampleGroup.setVisible(false);
        if (pathDrawingBoard != null) pathDrawingBoard.setVisible(false);
        if (numberBoard != null) numberBoard.setVisible(false);
        if (letterBoard != null) letterBoard.setVisible(false);
        if (carRoadBoard != null) carRoadBoard.setVisible(false);
        if (colorConnectBoard != null) colorConnectBoard.setVisible(false);
        if (mainPanelBg != null) mainPanelBg.setVisible(true);

        switch (rt) {
            case LETTER_TRACING:
                academicType = "writing"; cognitiveType = "motorSkills";
                // Tracing rounds draw without the white panel behind them.
                if (mainPanelBg != null) mainPanelBg.setVisible(false);
                letterBoard.setVisible(true);
                generateLetterData();
                break;
            case NUMBER_TRACING:
                academicType = "writing"; cognitiveType = "motorSkills";
                if (mainPanelBg != null) mainPanelBg.setVisible(false);
                numberBoard.setVisible(true);
                generateNumberData();
                break;
            case PATH_TRACING:
                academicType = "visual"; cognitiveType = "motorSkills";
                sampleGroup.setVisible(true);
                pathDrawingBoard.setVisible(true);
                generatePathData();
                break;
            case CAR_AND_ROAD:
                academicType = "visual"; cognitiveType = "focus";
                carRoadBoard.setVisible(true);
                generateCarRoadData();
                break;
            case COLOR_CONNECT:
            default:
                academicType = "visual"; cognitiveType = "focus";
                colorConnectBoard.setVisible(true);
                generateColorConnectData();
                break;
        }
        // Each round is a single task; onSubRoundWon drops the counter to zero.
        updateRemainingTasksCounter(1);
    }

    private RoundType getRoundType(int round) {
        switch (round) {
            case 1: return RoundType.COLOR_CONNECT;
            case 2: return RoundType.LETTER_TRACING;
            case 3: return RoundType.NUMBER_TRACING;
            case 4: return RoundType.PATH_TRACING;
            case 5: return RoundType.CAR_AND_ROAD;
            default: return RoundType.COLOR_CONNECT;
        }
    }

    /**
     * The letter's list position, taken modulo 9 and plus one, gives a digit from 1 to 9; index
     * 10, for example, gives "2". An unknown letter or missing data gives "1".
     */
    private String getNumberForCurrentLetter() {
        if (AppAssets.lettersData != null) {
            for (int i = 0; i < AppAssets.lettersData.size(); i++) {
                LetterData letterData = AppAssets.lettersData.get(i);
                if (letterData != null && letterData.id != null && letterData.id.equals(this.letterId)) {
                    return String.valueOf((i % 9) + 1);
                }
            }
        }
        return "1";
    }

    /**
     * The same position modulo 32 plus one picks a level from 1 to 32; index 33, for example,
     * gives level 2. The fallback is 1.
     */
    private int getColorConnectLevelForCurrentLetter() {
        if (AppAssets.lettersData != null) {
            for (int i = 0; i < AppAssets.lettersData.size(); i++) {
                LetterData letterData = AppAssets.lettersData.get(i);
                if (letterData != null && letterData.id != null && letterData.id.equals(this.letterId)) {
                    return (i % 32) + 1;
                }
            }
        }
        return 1;
    }

    private void generateColorConnectData() {
        // The JSON is loaded lazily. If the list is still null or empty, the method returns and
        // the board keeps whatever it had.
        if (AppAssets.colorConnectLevelsData == null) AppAssets.loadJsonData();
        if (AppAssets.colorConnectLevelsData == null || AppAssets.colorConnectLevelsData.isEmpty()) return;

        int targetLevelId = getColorConnectLevelForCurrentLetter();
        ColorConnectLevelData selectedLevel = null;

        Iterator<ColorConnectLevelData> levelIterator = AppAssets.colorConnectLevelsData.iterator();
        while (levelIterator.hasNext()) {
            ColorConnectLevelData lvl = levelIterator.next();
            if (lvl != null && lvl.levelId == targetLevelId) {
                selectedLevel = lvl;
                break;
            }
        }

        // A level id that is not found falls back to the first level in the list.
        if (selectedLevel == null) selectedLevel = AppAssets.colorConnectLevelsData.get(0);

        if (selectedLevel != null && selectedLevel.dots != null) {
            Array<ColorConnectBoardActor.DotPair> ddPairs = new Array<>();
            // Each dot entry becomes a coloured pair of grid points given as column then row. A
            // bad hex string or a missing endpoint throws inside the try, and that pair is
            // silently dropped.
            for (ColorConnectLevelData.DotData dd : selectedLevel.dots) {
                if (dd != null && dd.colorHex != null) {
                    try {
                        Color color = Color.valueOf(dd.colorHex);
                        ColorConnectBoardActor.GridPoint p1 = new ColorConnectBoardActor.GridPoint(dd.p1.c, dd.p1.r);
                        ColorConnectBoardActor.GridPoint p2 = new ColorConnectBoardActor.GridPoint(dd.p2.c, dd.p2.r);
                        ddPairs.add(new ColorConnectBoardActor.DotPair(color, p1, p2));
                    } catch (Exception ignored) {}
                }
            }
            colorConnectBoard.loadLevel(selectedLevel.cols, selectedLevel.rows, ddPairs);
        }
    }

    private void generateNumberData() {
        // The number lesson is matched by the digit string from getNumberForCurrentLetter, with
        // the same lazy load and empty-list early return.
        if (AppAssets.numberLessonsData == null) AppAssets.loadJsonData();
        if (AppAssets.numberLessonsData == null || AppAssets.numberLessonsData.isEmpty()) return;

        String targetNum = getNumberForCurrentLetter();
        TracingLessonData selectedData = null;

        for (TracingLessonData data : AppAssets.numberLessonsData) {
            if (data != null && data.id != null && data.id.equals(targetNum)) {
                selectedData = data;
                break;
            }
        }

        // A digit with no lesson falls back to the first lesson.
        if (selectedData == null) selectedData = AppAssets.numberLessonsData.get(0);

        // The board is loaded only when the lesson has at least one shape.
        if (selectedData.shapes != null && selectedData.shapes.size > 0) {
            numberBoard.loadAllShapes(selectedData.shapes);
        }
    }

    private void generateLetterData() {
        if (AppAssets.letterLessonsData == null) AppAssets.loadJsonData();
        if (AppAssets.letterLessonsData == null || AppAssets.letterLessonsData.isEmpty()) return;

        // Letter lessons are matched by the letter id itself; an unmatched id uses the first
        // lesson.
        String targetId = this.letterId;
        TracingLessonData selectedData = null;

        for (TracingLessonData data : AppAssets.letterLessonsData) {
            if (data != null && data.id != null && data.id.equals(targetId)) {
                selectedData = data;
                break;
            }
        }

        if (selectedData == null) selectedData = AppAssets.letterLessonsData.get(0);

        if (selectedData.shapes != null && selectedData.shapes.size > 0) {
            letterBoard.loadAllShapes(selectedData.shapes);
        }
    }

    private void generatePathData() {
        currentTargetPoints = new Array<>();
        // Start coordinates come from {300, 400, ..., 700}, and each target lies 200 to 500 away
        // in a random direction. Clamping to [100, 900] keeps it on the board: a start of 600
        // moving by -500 gives 100, and 700 moving by +500 gives 1200, clamped to 900.
        float startX = MathUtils.random(0, 4) * 100 + 300;
        float startY = MathUtils.random(0, 4) * 100 + 300;
        float directionX = MathUtils.randomBoolean() ? 1 : -1;
        float targetX = startX + (directionX * (MathUtils.random(0, 3) * 100 + 200));
        float directionY = MathUtils.randomBoolean() ? -1 : 1;
        float targetY = startY + (directionY * (MathUtils.random(0, 3) * 100 + 200));

        targetX = MathUtils.clamp(targetX, 100, 900);
        targetY = MathUtils.clamp(targetY, 100, 900);

        if (Math.abs(startX - targetX) < 200) targetX = startX + (startX > 500 ? -200 : 200);
        if (Math.abs(startY - targetY) < 200) targetY = startY + (startY > 500 ? -200 : 200);

        Vector2 p1 = new Vector2(startX, startY);
        Vector2 p2 = new Vector2(targetX, targetY);

        currentTargetPoints.add(p1);
        // The pivot shares one coordinate with each endpoint, so the path is an L with a single
        // right-angle corner, taken either horizontal first or vertical first.
        Vector2 pivot = MathUtils.randomBoolean() ? new Vector2(p2.x, p1.y) : new Vector2(p1.x, p2.y);
        addSegmentPoints(currentTargetPoints, p1, pivot, 25f);
        addSegmentPoints(currentTargetPoints, pivot, p2, 25f);

        if (currentTargetPoints != null) {
            pathDrawingBoard.loadPath(currentTargetPoints);
            sampleBoard.loadSamplePath(currentTargetPoints);
        }
    }

    /**
     * Points are appended about every step along the segment, excluding start and including end; a
     * 400-long segment with step 25 gives 16 points, the last at end. A segment shorter than step
     * gives zero steps and adds nothing, which also avoids dividing by zero.
     */
    private void addSegmentPoints(Array<Vector2> points, Vector2 start, Vector2 end, float step) {
        float dist = start.dst(end);
        int steps = (int) (dist / step);
        for (int i = 1; i <= steps; i++) {
            float x = start.x + (end.x - start.x) * ((float) i / steps);
            float y = start.y + (end.y - start.y) * ((float) i / steps);
            points.add(new Vector2(x, y));
        }
    }

    /**
     * The road is a fixed three-point arch with no randomness, unlike the path round.
     */
    private void generateCarRoadData() {
        // تولید یک مسیر ساده 3 نقطه‌ای برای خودرو
        Array<Vector2> path = new Array<>();
        path.add(new Vector2(100, 100));
        path.add(new Vector2(500, 800));
        path.add(new Vector2(900, 100));
        carRoadBoard.loadRoad(path);
    }

    /**
     * The board calls this on success. The screen is flagged as transitioning, the idle state is
     * cleared and the task counter drops to zero, then the boards shrink away and onRoundWon runs
     * after 1.5 seconds.
     */
    public void onSubRoundWon() {
        isTransitioning = true;
        resetIdleTimer();
        hasPlayedOnceInRound = false;
        updateRemainingTasksCounter(0);

        RoundType rt = getRoundType(currentRound);
        // Letter and number rounds skip the win sound here.
        if (rt != RoundType.LETTER_TRACING && rt != RoundType.NUMBER_TRACING) {
            // The catch covers a missing manager or a sound that cannot be fetched, so a failure
            // only loses the sound.
            try { if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play(); } catch (Exception ignored) {}
        }

        mainBoardGroup.addAction(Actions.scaleTo(0f, 0f, 0.35f, Interpolation.swingIn));
        sampleGroup.addAction(Actions.scaleTo(0f, 0f, 0.35f, Interpolation.swingIn));

        // The delay runs on the stage, so it outlasts the 0.35-second shrink of the boards.
        stage.addAction(Actions.sequence(Actions.delay(1.5f), Actions.run(new Runnable() {
            @Override public void run() { onRoundWon(); }
        })));
    }

    @Override
    public void dispose() {
        super.dispose();
        // Nulling the field after disposing makes a second dispose call skip the renderer.
        if (shapeRenderer != null) { shapeRenderer.dispose(); shapeRenderer = null; }
        for (Texture t : ownTextures) t.dispose();
        ownTextures.clear();
    }
}
