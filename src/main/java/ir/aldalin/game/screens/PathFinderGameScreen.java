/*
 * Runs a grid path-planning mini-game: each round places a start cell, a target cell and some
 * blocked cells on a 5×4 board, and the player fills a fixed number of slots with direction arrows
 * before the moves play out. generateLevelData builds a round by choosing the move count and a
 * solvable layout with a breadth-first search, picking an animal and its linked home and one arrow
 * texture per direction, then rebuilding the board actors, the slots and the four buttons. Tapping
 * a button adds a command through addCommand; filling the last slot locks input on the stage root
 * and starts executeStep, which moves one cell per step through chained scene2d actions. Reaching
 * the target ends the round with onRoundWon; a wall, an obstacle or a wrong end cell records a
 * mistake and, after a delay, resetForRetry clears the slots and unlocks input on the same layout.
 * The render loop plays the round's guide audio once and shows a bobbing hand over the buttons
 * after 10 idle seconds.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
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
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.GameData;
import ir.aldalin.game.managers.AppAssets;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Supplies the round content and input handling for the base mini-game screen by overriding its UI
 * setup, level generation, mistake and idle-guide hooks.
 */
public class PathFinderGameScreen extends BaseMiniGameScreen {

    /**
     * Grid size in cells; columns run along x and rows along y, so valid cells are x in 0..4 and y
     * in 0..3.
     */
    private static final int COLS = 5;
    private static final int ROWS = 4;
    /**
     * The board image is the 1000×800 cell area plus 12 pixels of padding on each side: 5 × 200 +
     * 2 × 12 = 1024 and 4 × 200 + 2 × 12 = 824.
     */
    private static final float CELL_SIZE = 200f;
    private static final float BOARD_WIDTH = 1024f;
    private static final float BOARD_HEIGHT = 824f;
    private static final float EFFECTIVE_WIDTH = 1000f;
    private static final float EFFECTIVE_HEIGHT = 800f;
    private static final float PADDING_X = 12f;
    private static final float PADDING_Y = 12f;

    /**
     * Unit steps on the grid, where y grows upward so UP is +1, matching getCellLocalPos where row
     * 0 sits at the bottom of the board; dirName is matched against arrow asset ids and file
     * names.
     */
    public enum Direction {
        UP(0, 1, "UP"), DOWN(0, -1, "DOWN"), LEFT(-1, 0, "LEFT"), RIGHT(1, 0, "RIGHT");
        int dx, dy;
        String dirName;
        Direction(int dx, int dy, String dirName) { this.dx = dx; this.dy = dy; this.dirName = dirName; }
    }

    /**
     * One arrow texture per direction, chosen again each round; the same texture is drawn on the
     * button and in every slot that button fills.
     */
    private final Map<Direction, Texture> activeDirTextures = new EnumMap<>(Direction.class);

    private Group gridGroup;
    private Table slotsTable;
    private Table controlsTable;
    private Image playerActor;
    private Image targetActor;

    /**
     * Grid cell the player starts from; the player returns here whenever a failed attempt is
     * reset.
     */
    private int startX, startY;
    /**
     * Player's current grid cell while the sequence plays; this is checked against the target, not
     * the actor's pixel position.
     */
    private int playerGridX, playerGridY;
    private int targetX, targetY;
    /**
     * Number of moves the player must enter, which equals the number of slots and the
     * breadth-first distance from start to target.
     */
    private int sequenceLimit;

    /**
     * Blocked cells, stored as vectors with whole-number coordinates and compared after casting to
     * int.
     */
    private List<Vector2> obstacles = new ArrayList<>();
    private List<Direction> currentSequence = new ArrayList<>();
    /**
     * Slot images in fill order; index i shows the arrow of currentSequence.get(i).
     */
    private List<Image> slotImages = new ArrayList<>();

    public PathFinderGameScreen(AldalinGame game, String letterId, String pinId,
                                String gameType, GameMode gameMode, int difficultyLevel, int totalRounds) {

        super(game, letterId, pinId, gameType, gameMode, difficultyLevel, totalRounds);
        // Every round of this game uses the same guide audio, so the first five entries all point
        // to one clip.
        for (int i = 0; i < 5; i++) {
            this.roundAudioPaths[i] = "audio/rounds/path.mp3";
        }
    }

    @Override
    protected void triggerMistake() {
        // Keeps the base class's mistake handling and only adds a log entry naming the current
        // round.
        super.triggerMistake();
        Gdx.app.log("Aldalin_Score", "❌ خطا در بازی مسیریابی (راند " + currentRound + ") ثبت شد.");
    }

    @Override
    protected void setupGameUI() {
        // Added at child index 0 of the root so it is drawn behind everything, with touch disabled
        // so it never takes taps.
        Texture bgTex = AppAssets.manager.get("ui/bg.jpg", Texture.class);
        Image background = new Image(bgTex);
        background.setFillParent(true);
        background.setTouchable(Touchable.disabled);
        stage.getRoot().addActorAt(0, background);

        // Any press anywhere on the stage counts as play: it marks the round as played, hides and
        // removes the idle hand and restarts the idle timer.
        stage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                PathFinderGameScreen.this.hasPlayedOnceInRound = true;
                PathFinderGameScreen.this.isIdleHandVisible = false;
                PathFinderGameScreen.this.resetIdleTimer();
                if (PathFinderGameScreen.this.handGuideImage != null && PathFinderGameScreen.this.handGuideImage.hasParent()) {
                    PathFinderGameScreen.this.handGuideImage.remove();
                }
                // Returning false leaves the press unclaimed, so this listener only observes the
                // touch and does not track it further.
                return false;
            }
        });

        // Child 0 of this group is the board image; drawGridActors relies on that and removes
        // every later child when it redraws a round.
        gridGroup = new Group();
        gridGroup.setSize(BOARD_WIDTH, BOARD_HEIGHT);

        Texture boardTex = AppAssets.manager.get("ui/pathfinder.png", Texture.class);
        Image boardImg = new Image(boardTex);
        boardImg.setSize(BOARD_WIDTH, BOARD_HEIGHT);
        boardImg.setTouchable(Touchable.disabled);
        gridGroup.addActor(boardImg);

        // The board is centred horizontally and raised 160 pixels above the vertical centre, so on
        // a 1080-wide stage x = (1080 − 1024) / 2 = 28.
        float boardX = (stage.getWidth() - BOARD_WIDTH) / 2f;
        float boardY = (stage.getHeight() - BOARD_HEIGHT) / 2f + 160f;

        gridGroup.setPosition(boardX, boardY);
        stage.addActor(gridGroup);

        slotsTable = new Table();
        Texture slotsBgTex = AppAssets.manager.get("ui/directionchoice_bg.png", Texture.class);
        slotsTable.setBackground(new TextureRegionDrawable(slotsBgTex));
        slotsTable.setSize(1015f, 220f);
        // The slot bar sits 20 pixels below the board and the control bar sits 20 pixels below the
        // slot bar, so the three panels stack downward from the board.
        slotsTable.setPosition((stage.getWidth() - 1015f) / 2f, boardY - 220f - 20f);
        // The panel background ignores touches while its child images still receive them.
        slotsTable.setTouchable(Touchable.childrenOnly);
        stage.addActor(slotsTable);

        controlsTable = new Table();
        Texture ctrlBgTex = AppAssets.manager.get("ui/direction_bg.png", Texture.class);
        controlsTable.setBackground(new TextureRegionDrawable(ctrlBgTex));
        controlsTable.setSize(1015f, 320f);
        controlsTable.setPosition((stage.getWidth() - 1015f) / 2f, slotsTable.getY() - 320f - 20f);
        controlsTable.setTouchable(Touchable.childrenOnly);
        stage.addActor(controlsTable);
    }

    @Override
    protected void showIdleGuide() {
        // Nothing is shown before the controls exist or while input is locked during playback.
        if (controlsTable == null || stage.getRoot().getTouchable() == Touchable.disabled) return;

        float centerX = controlsTable.getX() + controlsTable.getWidth() / 2f;
        float centerY = controlsTable.getY() + controlsTable.getHeight() / 2f;

        float handWidth = 100f;
        float handHeight = 193f;

        // The hand is centred horizontally on the control bar with its top edge at the bar's
        // centre line.
        float handX = centerX - (handWidth / 2f);
        float handY = centerY - handHeight;

        if (handGuideImage == null) {
            Texture handTex = AppAssets.manager.get("ui/handguid.png", Texture.class);
            handGuideImage = new Image(handTex);
            handGuideImage.setSize(handWidth, handHeight);
            handGuideImage.setTouchable(Touchable.disabled);
        }

        handGuideImage.setPosition(handX, handY);
        handGuideImage.getColor().a = 1f; // بازگرداندن شفافیت به حالت عادی
        handGuideImage.clearActions();
        // Old actions are cleared first so repeated calls do not stack bobbing loops; the loop
        // moves 15 pixels down-left and back over 0.8 seconds.
        handGuideImage.addAction(Actions.forever(Actions.sequence(
                Actions.moveBy(-15f, -15f, 0.4f, Interpolation.sine),
                Actions.moveBy(15f, 15f, 0.4f, Interpolation.sine)
        )));

        if (!handGuideImage.hasParent()) stage.addActor(handGuideImage);

        // آوردن انگشت راهنما به جلوی سایر اجزای صفحه
        handGuideImage.toFront();

        // Setting this flag stops render from counting idle time again until a touch resets it.
        isIdleHandVisible = true;
    }

    // بررسی اینکه این صفحه، صفحه‌ی فعال بازی باشد
    private boolean checkBalloonsGone() {
        // True only while the game's current screen is this one, so the intro audio waits until
        // this screen is actually shown.
        return game.getScreen() == this;
    }

    // متد اصلی که در هر فریم اجرا میشه
    @Override
    public void render(float delta) {
        super.render(delta); // اجازه میده کلاس پدر وضعیت خودش رو چک کنه

        // پخش صدای توضیحات (Audio Guide)
        if (!introStarted && checkBalloonsGone()) {
            introStarted = true;
            // Rounds are counted from 1 and the audio array from 0; the bounds and null checks
            // skip rounds with no clip.
            int roundIndex = currentRound - 1;
            if (roundIndex >= 0 && roundIndex < roundAudioPaths.length && roundAudioPaths[roundIndex] != null) {
                playGuideAudio(roundAudioPaths[roundIndex]);
            }
        }

        // مدیریت تایمر راهنمای کاربر (Idle Guide)
        // فقط وقتی که کاربر در این راند هنوز هیچ کلیکی نزده باشد (!hasPlayedOnceInRound)
        if (introStarted && stage.getRoot().getTouchable() == Touchable.enabled && !isIdleHandVisible && !hasPlayedOnceInRound) {
            // Idle time only accumulates after the intro, with input unlocked, no hand shown and
            // no tap yet this round; after 10 seconds the hand appears and the visible flag stops
            // further counting.
            idleTimer += delta;
            if (idleTimer >= 10f) {
                showIdleGuide();
            }
        }
    }

    @Override
    protected void generateLevelData() {
        // Clearing these flags per round lets the intro audio play again and restarts the
        // idle-hand logic.
        introStarted = false;
        hasPlayedOnceInRound = false;
        resetIdleTimer();
        academicType = "visual";
        cognitiveType = "problemSolving";

        // The absolute level sets both the move count and the number of obstacles in
        // generateGuaranteedPath.
        int absoluteLevel = getAbsoluteLevel();
        obstacles.clear();
        currentSequence.clear();

        generateGuaranteedPath(absoluteLevel);

        // Either element may be null; drawGridActors then falls back to default house and player
        // textures.
        GameData[] pair = pickRandomAnimalHomePair();
        GameData animal = pair[0];
        GameData home = pair[1];

        pickRandomArrowColors();
        drawGridActors(animal, home);
        setupSlots();
        setupControlButtons();
        // At the start of a round the remaining-task count is the full number of moves.
        updateRemainingTasksCounter(sequenceLimit);
    }

    /**
     * Picks a random entry that has a non-blank linkedHomeId and then looks up the entry whose id
     * equals that value; the result is always a two-element array of animal then home.
     */
    private GameData[] pickRandomAnimalHomePair() {
        List<GameData> animalsWithHomes = new ArrayList<>();
        if (AppAssets.assetsData != null) {
            for (GameData gd : AppAssets.assetsData) {
                if (gd.linkedHomeId != null && !gd.linkedHomeId.trim().isEmpty()) animalsWithHomes.add(gd);
            }
        }

        // MathUtils.random(n) is inclusive of n, so size − 1 gives a valid index.
        GameData selectedAnimal = animalsWithHomes.isEmpty() ? null : animalsWithHomes.get(MathUtils.random(animalsWithHomes.size() - 1));
        GameData selectedHome = null;

        if (selectedAnimal != null) {
            for (GameData gd : AppAssets.assetsData) {
                if (gd.id != null && gd.id.equals(selectedAnimal.linkedHomeId)) {
                    selectedHome = gd;
                    break;
                }
            }
        }
        return new GameData[]{ selectedAnimal, selectedHome };
    }

    /**
     * Fills the map with one randomly chosen texture per direction, so button colours can change
     * each round.
     */
    private void pickRandomArrowColors() {
        activeDirTextures.clear();
        for (Direction dir : Direction.values()) {
            activeDirTextures.put(dir, fetchRandomArrowTexture(dir.dirName));
        }
    }

    /**
     * Gathers entries in the arrow category whose upper-cased id or file contains the direction
     * name, for example "UP", and returns one at random, or a default button texture when none
     * match.
     */
    private Texture fetchRandomArrowTexture(String dirStr) {
        List<GameData> candidates = new ArrayList<>();
        if (AppAssets.assetsData != null) {
            for (GameData gd : AppAssets.assetsData) {
                if (gd.category != null && gd.category.equalsIgnoreCase("arrow")) {
                    // Upper-casing makes the match case-insensitive, since the direction names are
                    // already upper case.
                    String id = gd.id != null ? gd.id.toUpperCase() : "";
                    String file = gd.file != null ? gd.file.toUpperCase() : "";
                    if (id.contains(dirStr) || file.contains(dirStr)) candidates.add(gd);
                }
            }
        }

        if (!candidates.isEmpty()) {
            GameData arrow = candidates.get(MathUtils.random(candidates.size() - 1));
            AppAssets.loadTextureNow(arrow.file);
            return AppAssets.manager.get(arrow.file, Texture.class);
        }
        return AppAssets.manager.get("ui/btn_next.png", Texture.class);
    }

    /**
     * Retries random layouts until some cell lies at exactly sequenceLimit steps from a random
     * start, then uses one such cell as the target, so the required moves always form a shortest
     * route that fits the slots.
     */
    private void generateGuaranteedPath(int level) {
        // Move counts per level: up to 10 gives 1–2 moves, up to 20 gives 2–3, up to 50 gives 4–5,
        // and above that 5–7.
        if (level <= 10) sequenceLimit = MathUtils.random(1, 2);
        else if (level <= 20) sequenceLimit = MathUtils.random(2, 3);
        else if (level <= 50) sequenceLimit = MathUtils.random(4, 5);
        else sequenceLimit = MathUtils.random(5, 7);

        boolean validPathFound = false;

        // Each try draws a new start and new obstacles; a try fails when no reachable cell has the
        // exact distance, for example a limit of 7 from a non-corner start, because the farthest
        // cell is then fewer than 7 steps away.
        while (!validPathFound) {
            obstacles.clear(); // مطمئن می‌شویم همیشه یک لیست کاملاً تمیز داریم

            startX = MathUtils.random(0, COLS - 1);
            startY = MathUtils.random(0, ROWS - 1);

            int count = 0;
            // Obstacles appear only above level 20: one up to level 50, then two or three.
            if (level > 20 && level <= 50) count = 1;
            else if (level > 50) count = MathUtils.random(2, 3);

            int attempts = 0;
            // The 50-attempt cap ends placement even if random picks keep colliding, so a layout
            // can hold fewer obstacles than requested.
            while (obstacles.size() < count && attempts < 50) {
                attempts++;
                int rx = MathUtils.random(0, COLS - 1);
                int ry = MathUtils.random(0, ROWS - 1);
                // Obstacles never cover the start cell or repeat an existing obstacle.
                if (rx != startX || ry != startY) {
                    boolean occupied = false;
                    for (Vector2 o : obstacles) if ((int)o.x == rx && (int)o.y == ry) { occupied = true; break; }
                    if (!occupied) obstacles.add(new Vector2(rx, ry));
                }
            }

            // جستجوی سطح‌اول برای یافتن فاصله‌ی هر خانه از نقطه‌ی شروع
            int[][] distMap = new int[COLS][ROWS];
            for(int i=0; i<COLS; i++) for(int j=0; j<ROWS; j++) distMap[i][j] = -1;

            List<Vector2> queue = new ArrayList<>();
            queue.add(new Vector2(startX, startY));
            // Breadth-first search from the start over the four directions, skipping walls and
            // obstacles; distMap keeps −1 for unreached cells and otherwise the fewest moves
            // needed.
            distMap[startX][startY] = 0;
            int head = 0;

            while (head < queue.size()) {
                Vector2 curr = queue.get(head++);
                int cx = (int)curr.x, cy = (int)curr.y;
                int d = distMap[cx][cy];

                for (Direction dir : Direction.values()) {
                    int nx = cx + dir.dx, ny = cy + dir.dy;
                    if (nx >= 0 && nx < COLS && ny >= 0 && ny < ROWS) {
                        boolean isObs = false;
                        for(Vector2 o : obstacles) if ((int)o.x == nx && (int)o.y == ny) { isObs = true; break; }

                        // A cell is labelled only the first time it is reached, which in
                        // breadth-first order is its shortest distance.
                        if (!isObs && distMap[nx][ny] == -1) {
                            distMap[nx][ny] = d + 1;
                            queue.add(new Vector2(nx, ny));
                        }
                    }
                }
            }

            List<Vector2> targetCands = new ArrayList<>();
            for (int x = 0; x < COLS; x++) {
                for (int y = 0; y < ROWS; y++) {
                    // Only cells whose shortest distance equals the move count qualify, so the
                    // target can never be reached in fewer moves than there are slots.
                    if (distMap[x][y] == sequenceLimit) {
                        targetCands.add(new Vector2(x, y));
                    }
                }
            }

            if (!targetCands.isEmpty()) {
                Vector2 t = targetCands.get(MathUtils.random(targetCands.size() - 1));
                targetX = (int)t.x; targetY = (int)t.y;
                validPathFound = true;
            }
        }

        if (!validPathFound) {
            startX = 0; startY = 0; targetX = 1; targetY = 0;
            sequenceLimit = 1;
            obstacles.clear();
        }
    }

    /**
     * Clears all grid children except the board image, then adds obstacles, the home as target and
     * the animal as player, in that order so the player draws on top.
     */
    private void drawGridActors(GameData animal, GameData home) {
        while (gridGroup.getChildren().size > 1) gridGroup.getChild(1).remove();

        Texture blockTex = AppAssets.manager.get("ui/blockme.png", Texture.class);

        for (Vector2 obs : obstacles) {
            Image block = new Image(blockTex);
            block.setSize(160f, 160f);
            Vector2 pos = getCellLocalPos((int)obs.x, (int)obs.y);
            block.setPosition(pos.x, pos.y);
            gridGroup.addActor(block);
        }

        // The home texture comes from the linked home entry when one was found, otherwise from a
        // default image.
        Texture houseTex;
        if (home != null) {
            AppAssets.loadTextureNow(home.file);
            houseTex = AppAssets.manager.get(home.file, Texture.class);
        } else {
            houseTex = AppAssets.manager.get("ui/currectchoice.png", Texture.class);
        }
        targetActor = new Image(houseTex);
        targetActor.setSize(160f, 160f);
        Vector2 targetPos = getCellLocalPos(targetX, targetY);
        targetActor.setPosition(targetPos.x, targetPos.y);
        gridGroup.addActor(targetActor);

        Texture playerTex;
        if (animal != null) {
            AppAssets.loadTextureNow(animal.file);
            playerTex = AppAssets.manager.get(animal.file, Texture.class);
        } else {
            playerTex = AppAssets.manager.get("avatar/girl_lb1.png", Texture.class);
        }
        playerActor = new Image(playerTex);
        playerActor.setSize(160f, 160f);
        playerActor.setOrigin(Align.center);
        // Places the player at the start cell before it is added to the group.
        resetPlayerPosition();
        gridGroup.addActor(playerActor);
    }

    /**
     * Rebuilds one question-mark slot per required move; it runs at round start and after each
     * failed attempt, which also restores full opacity to slots dimmed during playback.
     */
    private void setupSlots() {
        slotsTable.clearChildren();
        slotImages.clear();
        Texture qTex = AppAssets.manager.get("ui/question_mark.png", Texture.class);

        for (int i = 0; i < sequenceLimit; i++) {
            Image qImg = new Image(qTex);
            qImg.setSize(140f, 140f);
            qImg.setOrigin(Align.center);
            slotImages.add(qImg);
            slotsTable.add(qImg).size(140f, 140f).padLeft(12f).padRight(12f);
        }
    }

    /**
     * Builds one button per direction from the textures chosen this round.
     */
    private void setupControlButtons() {
        controlsTable.clearChildren();

        for (Direction dir : Direction.values()) {
            Texture arrowTex = activeDirTextures.get(dir);
            Image btnImg = new Image(arrowTex);
            btnImg.setSize(230f, 230f);
            btnImg.setOrigin(Align.center);

            btnImg.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Ignores taps while the sequence plays, since playback disables the root.
                    if (stage.getRoot().getTouchable() == Touchable.disabled) return;

                    hasPlayedOnceInRound = true;
                    resetIdleTimer();
                    btnImg.addAction(Actions.sequence(Actions.scaleTo(0.85f, 0.85f, 0.1f), Actions.scaleTo(1.0f, 1.0f, 0.1f)));

                    if (AppAssets.manager.isLoaded("audio/assets/click.mp3")) AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play();
                    // The button's own texture is passed so the slot shows the same arrow colour.
                    addCommand(dir, arrowTex);
                }
            });
            controlsTable.add(btnImg).size(230f, 230f).padLeft(8f).padRight(8f);
        }
    }

    /**
     * Commands beyond the slot count are ignored.
     */
    private void addCommand(Direction dir, Texture arrowTex) {
        if (currentSequence.size() < sequenceLimit) {
            // The new command's index is read before adding, so the first command fills slot 0.
            int currentSlotIndex = currentSequence.size();
            currentSequence.add(dir);
            updateRemainingTasksCounter(sequenceLimit - currentSequence.size());
            slotImages.get(currentSlotIndex).setDrawable(new TextureRegionDrawable(arrowTex));

            // When the last slot is filled, the whole stage is locked and playback starts after
            // half a second.
            if (currentSequence.size() == sequenceLimit) {
                // قفل کردن ورودی کل صفحه تا پایان اجرای دستورها
                stage.getRoot().setTouchable(Touchable.disabled);

                stage.addAction(Actions.sequence(
                        Actions.delay(0.5f),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() { executeStep(0); }
                        })
                ));
            }
        }
    }

    /**
     * Plays one command per call and schedules the next from the end of the move animation, so
     * steps run one after another rather than in a single frame.
     */
    private void executeStep(int index) {
        // Reached after the last move when the player has not stopped on the target; the target
        // check is repeated and otherwise a mistake is recorded.
        if (index >= sequenceLimit) {
            if (playerGridX == targetX && playerGridY == targetY) {
                if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
                onRoundWon();
            } else {
                handleMistake();
            }
            return;
        }

        Direction dir = currentSequence.get(index);
        // The slot for the command being played fades to 40% opacity to show progress.
        slotImages.get(index).addAction(Actions.alpha(0.4f, 0.3f));

        int nextX = playerGridX + dir.dx;
        int nextY = playerGridY + dir.dy;

        // Leaving the grid counts as a collision, like hitting an obstacle.
        if (nextX < 0 || nextX >= COLS || nextY < 0 || nextY >= ROWS) {
            handleCollision(index); return;
        }

        boolean hitObs = false;
        for (Vector2 obs : obstacles) {
            if ((int)obs.x == nextX && (int)obs.y == nextY) { hitObs = true; break; }
        }

        if (hitObs) {
            handleCollision(index);
        } else {
            playerGridX = nextX;
            playerGridY = nextY;
            Vector2 targetPos = getCellLocalPos(playerGridX, playerGridY);

            // The grid position is updated at once, while the actor slides there over 0.5 seconds
            // and pauses 0.2 seconds before the next step.
            playerActor.addAction(Actions.sequence(
                    Actions.moveTo(targetPos.x, targetPos.y, 0.5f, Interpolation.sineOut),
                    Actions.delay(0.2f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            // Arrival is checked after every move; because the target lies exactly
                            // sequenceLimit steps away, it can only be reached on the last step.
                            if (playerGridX == targetX && playerGridY == targetY) {
                                if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
                                onRoundWon();
                            } else {
                                executeStep(index + 1);
                            }
                        }
                    })
            ));
        }
    }

    /**
     * Shakes the player left-right and then up-down over 0.4 seconds, ending where it started,
     * before recording the mistake; the player stays on its last valid cell.
     */
    private void handleCollision(int slotIndex) {
        playerActor.addAction(Actions.sequence(
                Actions.moveBy(20f, 0, 0.05f), Actions.moveBy(-40f, 0, 0.1f), Actions.moveBy(20f, 0, 0.05f),
                Actions.moveBy(0, 20f, 0.05f), Actions.moveBy(0, -40f, 0.1f), Actions.moveBy(0, 20f, 0.05f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() { handleMistake(); }
                })
        ));
    }

    /**
     * Records the mistake at once and resets the attempt one second later, leaving input locked
     * until the reset.
     */
    private void handleMistake() {
        triggerMistake();
        stage.addAction(Actions.sequence(
                Actions.delay(1.0f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() { resetForRetry(); }
                })
        ));
    }

    /**
     * Keeps the same start, target and obstacles, so the player retries the same puzzle with empty
     * slots and the full move count.
     */
    private void resetForRetry() {
        currentSequence.clear();
        setupSlots();
        resetPlayerPosition();
        updateRemainingTasksCounter(sequenceLimit);
        // باز کردن قفل صفحه برای ورودی مجدد کاربر
        stage.getRoot().setTouchable(Touchable.enabled);
    }

    private void resetPlayerPosition() {
        playerGridX = startX;
        playerGridY = startY;
        Vector2 pos = getCellLocalPos(playerGridX, playerGridY);
        playerActor.setPosition(pos.x, pos.y);
    }

    /**
     * Converts a cell to pixels inside the board group: each cell is 200 pixels, plus 12 pixels of
     * padding and a 20-pixel inset that centres a 160-pixel actor in the cell; cell (2, 1) gives
     * (2 × 200 + 32, 1 × 200 + 32) = (432, 232).
     */
    private Vector2 getCellLocalPos(int cellX, int cellY) {
        return new Vector2(cellX * CELL_SIZE + PADDING_X + 20f, cellY * CELL_SIZE + PADDING_Y + 20f);
    }
}
