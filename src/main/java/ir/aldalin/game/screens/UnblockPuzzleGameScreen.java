/*
 * Runs a sliding-block puzzle on a 6 by 6 grid. The constructor parses every level from a JSON
 * asset once, setupGameUI builds the board, and generateLevelData places the blocks of the level
 * whose id matches the absolute level. Each block slides along its own axis; on drag start it
 * computes its free range from the other blocks, and on release it snaps to a cell and checks
 * whether the target has reached the right edge. A win locks the board, plays a sound and calls
 * onRoundWon after a pause. The render loop plays the round's guide audio once and shows a hand
 * hint after ten idle seconds; roundTransitioning gates all three drag callbacks so nothing moves
 * while a round is ending.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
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
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.UnblockLevelWrapper;
import ir.aldalin.game.managers.AppAssets;

public class UnblockPuzzleGameScreen extends BaseMiniGameScreen {

    /**
     * Board geometry in board-local pixels: the inner grid is 6 × 162 = 972, and with a 20 margin
     * on each side the outer board is 1012 square; every cell position below is margin plus index
     * times cell size.
     */
    private static final int GRID_SIZE = 6;
    private static final float CELL_SIZE = 162f;
    private static final float BOARD_MARGIN = 20f;
    private static final float BOARD_INNER_SIZE = GRID_SIZE * CELL_SIZE;
    private static final float BOARD_OUTER_SIZE = BOARD_INNER_SIZE + (2 * BOARD_MARGIN);

    /**
     * Tints for obstacle blocks, handed out in order and wrapping around, so the seventh obstacle
     * reuses the first colour.
     */
    private static final Color[] OBSTACLE_COLORS = {
        new Color(0.20f, 0.60f, 1.00f, 1f), new Color(0.30f, 0.80f, 0.30f, 1f),
        new Color(1.00f, 0.60f, 0.10f, 1f), new Color(0.70f, 0.30f, 0.90f, 1f),
        new Color(0.20f, 0.80f, 0.80f, 1f), new Color(1.00f, 0.80f, 0.10f, 1f)
    };

    /**
     * Holds every level parsed at construction; stays null if reading or parsing the JSON fails,
     * which loadLevel checks.
     */
    private UnblockLevelWrapper levelDataWrapper;
    private Group boardGroup;
    private Texture obstacleBlockTexture;
    private Texture targetBlockTexture;
    /**
     * Set once the target reaches the exit; it blocks drag callbacks, idle hints and a second win
     * until buildStage clears it.
     */
    private boolean roundTransitioning = false;
    /**
     * Running index into OBSTACLE_COLORS shared by all Block constructors; reset per round so
     * colours restart from the first entry.
     */
    private int colorIndexCounter = 0;

    /**
     * Blocks of the current level; used for collision bounds, for finding the target for the hint,
     * and for removal when the next level loads.
     */
    private Array<Block> blocksArray = new Array<>();

    /**
     * Textures are created before the levels load, and only the first round gets a guide audio
     * path here.
     */
    public UnblockPuzzleGameScreen(AldalinGame game, String letterId, String pinId, String gameType, GameMode mode, int difficultyLevel, int totalRounds) {
        super(game, letterId, pinId, gameType, mode, difficultyLevel, totalRounds);
        createObstacleTexture();
        loadAllLevelsFromJson();
        this.roundAudioPaths[0] = "audio/rounds/unblock.mp3";

    }

    @Override
    protected void triggerMistake() {
        super.triggerMistake();
        Gdx.app.log("Aldalin_Score", "❌ خطا در بازی آنبلاک (راند " + currentRound + ") ثبت شد.");
    }

    /**
     * Parses the whole level file once; any failure is logged and leaves levelDataWrapper unset
     * rather than aborting construction.
     */
    private void loadAllLevelsFromJson() {
        try {
            Json json = new Json();
            levelDataWrapper = json.fromJson(UnblockLevelWrapper.class, Gdx.files.internal("data/unblock.json"));
            Gdx.app.log("UnblockPuzzle", "مراحل با موفقیت از JSON لود شدند. تعداد کل: " + levelDataWrapper.levels.size);
        } catch (Exception e) {
            Gdx.app.error("UnblockPuzzle", "خطا در خواندن فایل JSON مراحل!", e);
        }
    }

    /**
     * Builds a 1×1 white texture so each obstacle can be drawn as a solid rectangle in its tint;
     * the pixmap is only needed until the texture is created from it.
     */
    private void createObstacleTexture() {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        obstacleBlockTexture = new Texture(pixmap);
        pixmap.dispose();
    }

    @Override
    protected void buildStage() {
        // Round state is cleared before the base class rebuilds the stage, so the new round starts
        // unlocked, with intro audio pending and the idle timer at zero.
        roundTransitioning = false;

        colorIndexCounter = 0;  // ← همه رنگ‌ها از اول تکرار شوند
        introStarted = false;
        hasPlayedOnceInRound = false;
        resetIdleTimer();
        super.buildStage();
    }

    @Override
    protected void setupGameUI() {
        
        if (AppAssets.manager.isLoaded("ui/bg.jpg")) {
            Texture bgTex = AppAssets.manager.get("ui/bg.jpg", Texture.class);
            Image bgImg = new Image(bgTex);
            bgImg.setFillParent(true);
            bgImg.setTouchable(Touchable.disabled);
            stage.addActor(bgImg);
        }
        // Stage-wide observer: any touch counts as play, restarts the idle timer and hides the
        // hand; returning false leaves the touch unclaimed so blocks still get their drags.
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
        boardGroup = new Group();
        boardGroup.setSize(BOARD_OUTER_SIZE, BOARD_OUTER_SIZE);
        // Centres the board horizontally and lifts it 50 pixels above vertical centre.
        float startX = (stage.getWidth() - BOARD_OUTER_SIZE) / 2;
        float startY = (stage.getHeight() - BOARD_OUTER_SIZE) / 2 + 50;
        boardGroup.setPosition(startX, startY);

        if (AppAssets.manager.isLoaded("ui/unblockme.png")) {
            Texture bgTex = AppAssets.manager.get("ui/unblockme.png", Texture.class);
            Image bgImg = new Image(bgTex);
            bgImg.setSize(BOARD_OUTER_SIZE, BOARD_OUTER_SIZE);
            bgImg.setTouchable(Touchable.disabled);
            boardGroup.addActor(bgImg);
        }

        if (AppAssets.manager.isLoaded("ui/exit.png")) {
            Texture exitTex = AppAssets.manager.get("ui/exit.png", Texture.class);
            Image exitImg = new Image(exitTex);

            exitImg.setSize(50, 130);
            // Places the pulsing exit marker beside row 2 of the grid: y = 20 + 324 + (162 − 130)
            // / 2 = 360, and x 967 starts 25 pixels before the grid's right edge at 992.
            exitImg.setPosition(967f, BOARD_MARGIN + (2 * CELL_SIZE) + ((CELL_SIZE - 130f) / 2f));
            exitImg.setOrigin(Align.center);
            exitImg.addAction(Actions.forever(
                    Actions.sequence(
                            Actions.scaleTo(1.2f, 1.2f, 0.6f, Interpolation.sine),
                            Actions.scaleTo(1.0f, 1.0f, 0.6f, Interpolation.sine)
                    )
            ));

            boardGroup.addActor(exitImg);
        }

        stage.addActor(boardGroup);

    }

    /**
     * True only while the game's current screen is this one; render uses it to hold back the intro
     * audio until then.
     */
    private boolean checkBalloonsGone() {
        return game.getScreen() == this;
    }

    @Override
    public void render(float delta) {
        super.render(delta);

        // Plays the round's guide audio once per round; the index and null checks skip rounds
        // without a configured path.
        if (!introStarted && checkBalloonsGone()) {
            introStarted = true;
            int index = currentRound - 1;
            if (index >= 0 && index < roundAudioPaths.length && roundAudioPaths[index] != null) {
                playGuideAudio(roundAudioPaths[index]);
            }
        }
        // Idle time accumulates only while the round is live and the board accepts touches, and
        // only until the player's first touch of the round; at ten seconds the hand hint appears.
        if (introStarted && !roundTransitioning && boardGroup != null && boardGroup.getTouchable() == Touchable.enabled) {
            if (!isIdleHandVisible) {
                if (!hasPlayedOnceInRound) {
                    idleTimer += delta;
                    if (idleTimer >= 10f) {
                        showIdleGuide();
                    }
                }
            }
        }
    }

    @Override
    protected void showIdleGuide() {
        // Does nothing while the board is locked or when the level has no target block.
        if (boardGroup == null || boardGroup.getTouchable() == Touchable.disabled) {
            return;
        }
        Block targetBlock = null;
        for (Block b : blocksArray) {
            if (b.isTarget) {
                targetBlock = b;
                break;
            }
        }
        if (targetBlock == null) {
            return;
        }
        // The hand is placed from the target's centre in stage coordinates, offset 50 left and 120
        // down, and goes into the HUD group so it draws above the board.
        Vector2 stagePos = targetBlock.localToStageCoordinates(new Vector2(targetBlock.getWidth() / 2, targetBlock.getHeight() / 2));
        float handX = stagePos.x - 50;
        float handY = stagePos.y - 120;
        // The hand image is created once and reused; later calls only move it and restart its
        // animation.
        if (handGuideImage == null) {
            Texture handTexture = AppAssets.manager.get("ui/handguid.png", Texture.class);
            handGuideImage = new Image(handTexture);
            handGuideImage.setSize(100, 193);
            handGuideImage.setTouchable(Touchable.disabled);
        }
        handGuideImage.setPosition(handX, handY);
        handGuideImage.getColor().a = 1f;
        // Clearing old actions first keeps repeated calls from stacking animation loops; the loop
        // slides 80 pixels right, fades out, jumps back and fades in.
        handGuideImage.clearActions();
        handGuideImage.addAction(Actions.forever(
                Actions.sequence(
                        Actions.moveBy(80, 0, 0.7f, Interpolation.sineOut),
                        Actions.alpha(0f, 0.2f),
                        Actions.moveBy(-80, 0, 0f),
                        Actions.alpha(1f, 0.2f)
                )
        ));
        if (!handGuideImage.hasParent()) {
            hudGroup.addActor(handGuideImage);
        }
        handGuideImage.toFront();
        isIdleHandVisible = true;
    }

    @Override
    protected void generateLevelData() {
        this.academicType = "visual";
        this.cognitiveType = "problemSolving";

        loadLevel(getAbsoluteLevel());
    }

    /**
     * Replaces the board's blocks with those of the level whose id equals absoluteLevel, falling
     * back to the first level if none matches; with no levels at all the board stays empty.
     */
    private void loadLevel(int absoluteLevel) {
        for (Block b : blocksArray) {
            b.remove();
        }
        blocksArray.clear();

        if (levelDataWrapper == null || levelDataWrapper.levels == null) {
            Gdx.app.error("UnblockPuzzle", "دیتای مراحل خالی است!");
            return;
        }

        UnblockLevelWrapper.UnblockLevelData currentLevel = null;
        for (UnblockLevelWrapper.UnblockLevelData level : levelDataWrapper.levels) {
            if (level.id == absoluteLevel) {
                currentLevel = level;
                break;
            }
        }

        if (currentLevel == null) {
            Gdx.app.log("UnblockPuzzle", "مرحله " + absoluteLevel + " در جیسون یافت نشد! لود کردن مرحله اول.");
            if (levelDataWrapper.levels.size > 0) {
                currentLevel = levelDataWrapper.levels.first();
            } else {
                return;
            }
        }

        for (UnblockLevelWrapper.UnblockBlockData bData : currentLevel.blocks) {
            addBlock(bData.col, bData.row, bData.length, bData.isVertical, bData.isTarget);
        }

        // One task per round, the target reaching the exit; the win path sets it to 0.
        updateRemainingTasksCounter(1);
    }

    /**
     * Blocks pop in one after another: the delay grows by 0.1 s per block already placed, so the
     * fifth block starts at 0.4 s, overshoots to 1.15 and settles at 1.
     */
    private void addBlock(int col, int row, int length, boolean isVertical, boolean isTarget) {
        Block block = new Block(col, row, length, isVertical, isTarget);
        float delay = blocksArray.size * 0.1f;
        block.setOrigin(Align.center);
        block.setScale(0f);
        block.addAction(Actions.sequence(
                Actions.delay(delay),
                Actions.scaleTo(1.15f, 1.15f, 0.25f, Interpolation.swingOut),
                Actions.scaleTo(1.0f, 1.0f, 0.15f)
        ));
        blocksArray.add(block);
        boardGroup.addActor(block);
    }

    /**
     * A draggable block covering length cells from (col, row) towards higher columns or rows; col
     * and row change only when a drag is snapped.
     */
    private class Block extends Image {

        int col, row, length;
        boolean isVertical, isTarget;
        float minDragPixel, maxDragPixel;
        float touchOffsetX, touchOffsetY;
        // Inset of a block inside its grid cell
        final float blockMargin = 2f;

        public Block(int col, int row, int length, boolean isVertical, boolean isTarget) {
            // The target uses its own image, loaded straight from file once when the asset manager
            // lacks it; obstacles share the white texture and get their look from the tint.
            super(isTarget
                    ? (AppAssets.manager.isLoaded("ui/blockme.png")
                    ? AppAssets.manager.get("ui/blockme.png", Texture.class)
                    : (targetBlockTexture != null ? targetBlockTexture : (targetBlockTexture = new Texture(Gdx.files.internal("ui/blockme.png")))))
                    : obstacleBlockTexture);

            this.col = col;
            this.row = row;
            this.length = length;
            this.isVertical = isVertical;
            this.isTarget = isTarget;

            if (!isTarget) {
                this.setColor(OBSTACLE_COLORS[colorIndexCounter % OBSTACLE_COLORS.length]);
                colorIndexCounter++;
            }

            // Size is length cells minus 4, which with the 2 pixel inset leaves a 2 pixel gap on
            // each side; a horizontal block of length 2 is 320 × 158.
            if (isVertical) {
                this.setSize(CELL_SIZE - 4, (length * CELL_SIZE) - 4);
            } else {
                this.setSize((length * CELL_SIZE) - 4, CELL_SIZE - 4);
            }

            updatePositionFromGrid();

            this.addListener(new DragListener() {
                @Override
                public void dragStart(InputEvent event, float x, float y, int pointer) {
                    if (roundTransitioning) {
                        return;
                    }
                    hasPlayedOnceInRound = true;
                    resetIdleTimer();
                    // Offset of the finger inside the block, so the same point stays under the
                    // finger instead of the block's corner jumping to it.
                    touchOffsetX = x;
                    touchOffsetY = y;
                    // Bounds are computed once per drag from the other blocks' current cells and
                    // stay fixed during the drag.
                    calculateDragBounds();
                    Block.this.addAction(Actions.scaleTo(1.05f, 1.05f, 0.1f));
                }

                @Override
                public void drag(InputEvent event, float x, float y, int pointer) {
                    if (roundTransitioning) {
                        return;
                    }
                    // The block's own local coordinates move with it, so the touch is converted
                    // from stage to board coordinates; clamping to the precomputed range keeps the
                    // block out of other blocks.
                    Vector2 localTouch = boardGroup.stageToLocalCoordinates(new Vector2(event.getStageX(), event.getStageY()));
                    if (!isVertical) {
                        float targetX = localTouch.x - touchOffsetX;
                        float clampedX = MathUtils.clamp(targetX, minDragPixel, maxDragPixel);
                        Block.this.setX(clampedX);
                    } else {
                        float targetY = localTouch.y - touchOffsetY;
                        float clampedY = MathUtils.clamp(targetY, minDragPixel, maxDragPixel);
                        Block.this.setY(clampedY);
                    }
                }

                @Override
                public void dragStop(InputEvent event, float x, float y, int pointer) {
                    if (roundTransitioning) {
                        return;
                    }
                    Block.this.addAction(Actions.scaleTo(1.0f, 1.0f, 0.1f));
                    snapToGridAndCheckWin();
                }
            });
        }

        private void updatePositionFromGrid() {
            this.setPosition(BOARD_MARGIN + col * CELL_SIZE + blockMargin, BOARD_MARGIN + row * CELL_SIZE + blockMargin);
        }

        /**
         * Finds the free cell range along the block's axis, starting from the whole line (0 to 6 −
         * length) and narrowing it by each other block crossing this block's column or row: those
         * before it raise the minimum to the cell after their end, those after it lower the
         * maximum so this block ends just before them. Example: a horizontal length 2 block at row
         * 2, col 1, with a vertical length 3 block at col 3 covering rows 1 to 3, gets max col 3 −
         * 2 = 1, so it cannot move right.
         */
        private void calculateDragBounds() {
            int minCol = 0, minRow = 0;
            int maxCol = GRID_SIZE - length, maxRow = GRID_SIZE - length;

            if (isVertical) {
                for (Block other : blocksArray) {
                    if (other == this) {
                        continue;
                    }
                    // A vertical other covers a single column and a horizontal one covers length
                    // columns; only those covering this column can stop this block.
                    boolean horizontalOverlap = (this.col >= other.col && this.col <= other.col + (other.isVertical ? 0 : other.length - 1));
                    if (horizontalOverlap) {
                        if (other.row < this.row) {
                            minRow = Math.max(minRow, other.row + (other.isVertical ? other.length : 1));
                        } else {
                            maxRow = Math.min(maxRow, other.row - this.length);
                        }
                    }
                }
                // Cell limits become pixel limits by the same formula as updatePositionFromGrid,
                // so both ends of the drag range sit exactly on cells.
                minDragPixel = BOARD_MARGIN + minRow * CELL_SIZE + blockMargin;
                maxDragPixel = BOARD_MARGIN + maxRow * CELL_SIZE + blockMargin;
            } else {
                for (Block other : blocksArray) {
                    if (other == this) {
                        continue;
                    }
                    boolean verticalOverlap = (this.row >= other.row && this.row <= other.row + (other.isVertical ? other.length - 1 : 0));
                    if (verticalOverlap) {
                        if (other.col < this.col) {
                            minCol = Math.max(minCol, other.col + (other.isVertical ? 1 : other.length));
                        } else {
                            maxCol = Math.min(maxCol, other.col - this.length);
                        }
                    }
                }
                minDragPixel = BOARD_MARGIN + minCol * CELL_SIZE + blockMargin;
                maxDragPixel = BOARD_MARGIN + maxCol * CELL_SIZE + blockMargin;
            }
        }

        /**
         * Rounds the dragged position to the nearest cell on the block's axis: for y = 346.5,
         * (346.5 − 20) / 162 ≈ 2.02 gives row 2. Because the drag range has cell-aligned ends, the
         * rounded cell stays inside it; the block then glides to that exact cell.
         */
        private void snapToGridAndCheckWin() {
            if (isVertical) {
                row = MathUtils.round((this.getY() - BOARD_MARGIN) / CELL_SIZE);
            } else {
                col = MathUtils.round((this.getX() - BOARD_MARGIN) / CELL_SIZE);
            }

            this.addAction(Actions.sequence(
                    Actions.moveTo(BOARD_MARGIN + col * CELL_SIZE + blockMargin, BOARD_MARGIN + row * CELL_SIZE + blockMargin, 0.15f, Interpolation.smooth),
                    Actions.run(() -> {
                        // The win is checked after the glide ends; the target wins when its last
                        // cell reaches column 5, for example length 2 at col 4.
                        if (isTarget && (col + length == GRID_SIZE)) {
                            if (!roundTransitioning) {
                                // Setting the flag first means another block finishing its glide
                                // cannot start a second win sequence.
                                roundTransitioning = true;
                                updateRemainingTasksCounter(0);

                                boardGroup.setTouchable(Touchable.disabled);
                                if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) {
                                    AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
                                }
                                // The 1.5 s pause lets the win sound play before onRoundWon runs.
                                boardGroup.addAction(Actions.sequence(
                                        Actions.delay(1.5f),
                                        Actions.run(() -> onRoundWon())
                                ));
                            }
                        }
                    })
            ));
        }
    }

    @Override
    public void dispose() {
        // Only the obstacle and target textures made in this class are disposed here; textures
        // fetched from AppAssets are left to its manager.
        super.dispose();
        if (obstacleBlockTexture != null) {
            obstacleBlockTexture.dispose();
        }
        if (targetBlockTexture != null) targetBlockTexture.dispose();
    }
}
