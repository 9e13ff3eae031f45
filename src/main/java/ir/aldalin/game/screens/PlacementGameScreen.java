/*
 * Runs five drag-and-drop placement rounds on one screen: matching pictures to shadows, dropping
 * stickers onto a scene, assembling a sliced puzzle, choosing a missing part and ordering a
 * sequence. generateLevelData clears the shared board and state, then one setup method per round
 * reads that round's level data for the current letter, falling back to the first entry. It builds
 * the tray and targets inside boardGroup and makes the pieces draggable. A finished drag goes to
 * handleDropLogic, which picks a snap animation or sends the piece back, and an accepted piece
 * goes through lockAndCount, which calls onRoundWon two seconds after the last one. render starts
 * the round's spoken guide once and shows an idle hand after ten seconds without a touch.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.CreativeSceneData;
import ir.aldalin.game.logic.MissingPartsLevelData;
import ir.aldalin.game.logic.PuzzleLevelData;
import ir.aldalin.game.logic.SequenceLevelData;
import ir.aldalin.game.logic.ShadowLevelData;
import ir.aldalin.game.managers.AppAssets;

import java.util.Iterator;

public class PlacementGameScreen extends BaseMiniGameScreen {

    /**
     * Parent of every actor a round creates; generateLevelData clears it, and each setup scales it
     * from 0 to 1 around the stage center as an entry animation.
     */
    private Group boardGroup;
    /**
     * Number of accepted drops needed to win the round, compared with itemsPlaced in lockAndCount.
     */
    private int itemsToPlace = 0;
    /**
     * True only in the puzzle round when it has more than four pieces; the tray then shows the
     * pieces one at a time instead of all at once.
     */
    private boolean isSequentialMode;

    /**
     * Pairs an on-board actor with the name a dragged Image must carry to be accepted there; the
     * actor's position and size give the snap point.
     */
    private class DropTarget {
        Actor actor;
        String expectedId;

        DropTarget(Actor actor, String expectedId) {
            this.actor = actor;
            this.expectedId = expectedId;
        }
    }
    /**
     * Drop targets of the current round; round 2 adds none and round 4 adds exactly one.
     */
    private Array<DropTarget> targets;
    /**
     * Accepted drops so far in this round; generateLevelData resets it to 0.
     */
    private int itemsPlaced = 0;
    /**
     * Area of the round 2 scene, inset by 12 units from the background image; a sticker whose
     * center lands inside it is accepted.
     */
    private Rectangle sceneBounds;
    /**
     * Puzzle pieces not yet shown in sequential mode; showNextPendingPiece pops from the end, and
     * the list is shuffled first, so the order is random.
     */
    private Array<Image> pendingPieces;
    /**
     * Tray rectangle in board coordinates, set by rounds 3, 4 and 5 and used to center pieces
     * inside it.
     */
    private Rectangle trayBounds;

    /**
     * Round 4 option sitting in the target slot right now, whether right or wrong; snapping a
     * different option sends this one back to the tray.
     */
    private Image currentlySnappedPart = null;
    /**
     * Stored as the user object of each round 4 option: its tray position and size, used to return
     * it, and the slot size it grows to when snapped.
     */
    private class Round4Context {
        float trayX, trayY, trayW, trayH;
        float targetW, targetH;
        Round4Context(float x, float y, float w, float h, float tw, float th) {
            this.trayX = x; this.trayY = y; this.trayW = w; this.trayH = h;
            this.targetW = tw; this.targetH = th;
        }
    }

    public PlacementGameScreen(AldalinGame game, String letterId, String pinId, String gameType,
                               GameMode initialMode, int difficultyLevel, int totalRounds) {
        // The total is capped at 5, the number of rounds generateLevelData can set up; index i of
        // roundAudioPaths holds the guide for round i + 1, since render looks it up with
        // currentRound - 1.
        super(game, letterId, pinId, gameType, initialMode, difficultyLevel, Math.min(totalRounds, 5));
        this.roundAudioPaths[0] = "audio/rounds/shadow.mp3";
        this.roundAudioPaths[1] = "audio/rounds/scene.mp3";
        this.roundAudioPaths[2] = "audio/rounds/puzzle.mp3";
        this.roundAudioPaths[3] = "audio/rounds/missing.mp3";
        this.roundAudioPaths[4] = "audio/rounds/sequence.mp3";
    }

    /**
     * Keeps the base class mistake handling and adds a log entry naming the round.
     */
    @Override
    protected void triggerMistake() {
        super.triggerMistake();
        Gdx.app.log("Aldalin_Score", "❌ خطا در بازی جای‌گذاری (راند " + currentRound + ") ثبت شد.");
    }

    @Override
    protected void setupGameUI() {
        Image bg = new Image(AppAssets.manager.get("ui/bg.jpg", Texture.class));
        bg.setFillParent(true);
        bg.setTouchable(Touchable.disabled);
        stage.addActor(bg);

        // Any touch on the stage counts as play for the round: it resets the idle timer and
        // removes a visible hand. Returning false means this listener does not take over the rest
        // of the touch.
        stage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                hasPlayedOnceInRound = true; isIdleHandVisible = false; resetIdleTimer();
                if (handGuideImage != null && handGuideImage.hasParent()) handGuideImage.remove();
                return false;
            }
        });

        // The board covers the whole stage, so setup code lays out pieces in stage units; the
        // collections are created once here and only cleared between rounds.
        boardGroup = new Group(); boardGroup.setSize(stage.getWidth(), stage.getHeight());
        stage.addActor(boardGroup);
        targets = new Array<DropTarget>(); sceneBounds = new Rectangle(); pendingPieces = new Array<Image>(); trayBounds = new Rectangle();
    }
    /**
     * True once the game has made this the active screen; render waits for it before starting the
     * round's audio.
     */
    private boolean checkBalloonsGone() { return game.getScreen() == this; }

    @Override
    public void render(float delta) {
        super.render(delta);
        // The guide audio plays once per round, because generateLevelData resets introStarted; the
        // index check skips rounds that have no path.
        if (!introStarted && checkBalloonsGone()) {
            introStarted = true;
            int idx = currentRound - 1;
            if (idx >= 0 && idx < roundAudioPaths.length && roundAudioPaths[idx] != null) playGuideAudio(roundAudioPaths[idx]);
        }
        // The idle timer runs only after the intro and until the first touch of the round. After
        // 10 seconds the hand is shown, and once showIdleGuide sets isIdleHandVisible the timer
        // stops.
        if (introStarted && !isIdleHandVisible && !hasPlayedOnceInRound) {
            idleTimer += delta; if (idleTimer >= 10f) { showIdleGuide(); }
        }
    }

    @Override
    protected void showIdleGuide() {
        // Returns without a hand when the round has no drop target.
        if (targets == null || targets.size == 0) return;
        // The stage center is the fallback spot when the first target has no parent.
        float targetStageX = stage.getWidth() / 2f; float targetStageY = stage.getHeight() / 2f;
        switch (currentRound) {
            case 1:
            case 3:
            case 4:
            case 5:
                DropTarget firstTarget = targets.first();
                if (firstTarget.actor != null && firstTarget.actor.getParent() != null) {
                    // Targets are positioned in board coordinates, so the target's center is
                    // converted to stage coordinates for the hand, including the board's current
                    // scale.
                    Vector2 stagePos = firstTarget.actor.localToStageCoordinates(new Vector2(firstTarget.actor.getWidth() / 2f, firstTarget.actor.getHeight() / 2f));
                    targetStageX = stagePos.x; targetStageY = stagePos.y;
                }
                break;
            case 2:
                // Round 2 points at the middle of the scene area instead of at a target.
                if (sceneBounds != null) { targetStageX = sceneBounds.x + sceneBounds.width / 2f; targetStageY = sceneBounds.y + sceneBounds.height / 2f; }
                break;
            default: return;
        }
        animateHandAt(targetStageX, targetStageY); isIdleHandVisible = true;
    }

    @Override
    protected void generateLevelData() {
        // Clears what the previous round left on the board and resets the counters and intro
        // flags, so render replays the guide audio for the new round.
        boardGroup.clearChildren(); targets.clear(); pendingPieces.clear(); currentlySnappedPart = null;
        itemsPlaced = 0; itemsToPlace = 0; isSequentialMode = false;
        introStarted = false; hasPlayedOnceInRound = false; resetIdleTimer();

        // academicType and cognitiveType label the round for the base class; a round number
        // outside 1 to 5 has no setup and counts as won at once.
        switch (currentRound) {
            case 1: academicType = "visual"; cognitiveType = "logic"; setupRound1ShadowMatching(); break;
            case 2: academicType = "visual"; cognitiveType = "problemSolving"; setupRound2CreativeScene(); break;
            case 3: academicType = "visual"; cognitiveType = "logic"; setupRound3Puzzle(); break;
            case 4: academicType = "visual"; cognitiveType = "problemSolving"; setupRound4MissingParts(); break;
            case 5: academicType = "visual"; cognitiveType = "memory"; setupRound5Sequence(); break;
            default: onRoundWon(); break;
        }
    }

    /**
     * Round 1: six pictures along the top of a panel and three shadow slots below; only the three
     * pictures whose shadows are shown can be placed, and the other three are distractors.
     */
    private void setupRound1ShadowMatching() {
        itemsToPlace = 3;
        if (AppAssets.shadowLevelsData == null || AppAssets.shadowLevelsData.size == 0) return;
        ShadowLevelData level = null;
        // The level is chosen by letterId, otherwise the first one; every round uses this same
        // lookup.
        for (ShadowLevelData data : AppAssets.shadowLevelsData) { if (data.levelId != null && data.levelId.equals(letterId)) { level = data; break; } }
        if (level == null) level = AppAssets.shadowLevelsData.get(0);
        // At least six pairs are needed, because six pictures are drawn from the shuffled list.
        if (level.pairs == null || level.pairs.size < 6) return;

        // Shuffles a copy, leaving the level's own pair list in its stored order.
        Array<ShadowLevelData.ShadowPair> workingPairs = new Array<ShadowLevelData.ShadowPair>(level.pairs);
        workingPairs.shuffle();
        Array<ShadowLevelData.ShadowPair> shadowPairs = new Array<ShadowLevelData.ShadowPair>();
        // The first three shuffled pairs get shadow slots; the first six, shuffled again, become
        // the draggable pictures, so each shadow's picture is among them.
        for(int i=0; i<3; i++) shadowPairs.add(workingPairs.get(i));
        Array<ShadowLevelData.ShadowPair> picturePairs = new Array<ShadowLevelData.ShadowPair>();
        for(int i=0; i<6; i++) picturePairs.add(workingPairs.get(i));
        picturePairs.shuffle();

        float w = stage.getWidth(); float h = stage.getHeight();
        float panelW = 1024f; float panelH = 824f;
        Image boardPanel = new Image(AppAssets.manager.get("ui/bg_1000in800.png", Texture.class));
        boardPanel.setSize(panelW, panelH); boardPanel.setPosition((w - panelW) / 2f, (h - panelH) / 2f); boardPanel.setTouchable(Touchable.disabled); boardGroup.addActor(boardPanel);

        float targetPadding = 12f; float mainItemSize = 155f; float mainItemSpacing = 10f;
        // The picture row sits near the panel top: one item height, the padding and 50 more units
        // below the panel's top edge.
        float startY = boardPanel.getY() + panelH - mainItemSize - targetPadding - 50f;
        float targetSize = 313f; float targetSpacing = 15f;
        float targetBottomSpacing = 80f;

        for (int i = 0; i < picturePairs.size; i++) {
            ShadowLevelData.ShadowPair pair = picturePairs.get(i);
            Texture tex = AppAssets.manager.get(pair.mainImg, Texture.class); tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            // Pictures step 165 units (155 plus 10); with six, the row spans from 22 to 1002 units
            // inside the 1024-unit panel.
            Image itemImg = new Image(tex); itemImg.setSize(mainItemSize, mainItemSize); itemImg.setPosition(boardPanel.getX() + targetPadding + mainItemSpacing + (i * (mainItemSize + 10f)), startY);
            // The name carries the pair id that handleDropLogic compares with the target's
            // expectedId.
            itemImg.setName(pair.id); makeDraggable(itemImg); boardGroup.addActor(itemImg);
        }

        float sTargetStartX = boardPanel.getX() + targetPadding + targetSpacing; float sTargetStartY = boardPanel.getY() + targetPadding + targetBottomSpacing;
        for (int i = 0; i < shadowPairs.size; i++) {
            ShadowLevelData.ShadowPair pair = shadowPairs.get(i);
            Image targetBg = new Image(AppAssets.manager.get("ui/bg_panel_white.png", Texture.class));
            // Slots step 328.5 units (313 plus 15.5), so the three of them span 27 to 997 units
            // across the panel.
            targetBg.setSize(targetSize, targetSize); targetBg.setPosition(sTargetStartX + (i * (targetSize + 15.5f)), sTargetStartY); targetBg.setTouchable(Touchable.disabled); boardGroup.addActor(targetBg);
            // The shadow is drawn only when its texture is loaded; the slot still becomes a target
            // without it.
            if (pair.shadowImg != null && AppAssets.manager.isLoaded(pair.shadowImg)) {
                Texture shTex = AppAssets.manager.get(pair.shadowImg, Texture.class); shTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                // The 273-unit shadow is inset by (313 - 273) / 2 = 20 units on each side;
                // snapToTargetRound1 grows the picture to the same 273 units over it.
                Image shadowImg = new Image(shTex); float innerSize = 273f; shadowImg.setSize(innerSize, innerSize);
                shadowImg.setPosition(targetBg.getX() + (targetSize - innerSize)/2f, targetBg.getY() + (targetSize - innerSize)/2f); shadowImg.setTouchable(Touchable.disabled); boardGroup.addActor(shadowImg);
            }
            // The white slot background, not the shadow image, is the target, so the snap centers
            // on it.
            targets.add(new DropTarget(targetBg, pair.id));
        }
        boardGroup.setOrigin(w / 2f, h / 2f); boardGroup.setScale(0f); boardGroup.addAction(Actions.scaleTo(1f, 1f, 0.7f, Interpolation.swingOut));
        updateRemainingTasksCounter(itemsToPlace);
    }

    /**
     * Round 2: draggable stickers in a tray below a square scene; any sticker dropped inside the
     * scene counts, wherever it lands.
     */
    private void setupRound2CreativeScene() {
        if (AppAssets.creativeSceneData == null || AppAssets.creativeSceneData.size == 0) return;
        CreativeSceneData level = null;
        for (CreativeSceneData data : AppAssets.creativeSceneData) { if (data.levelId != null && data.levelId.equals(letterId)) { level = data; break; } }
        if (level == null) level = AppAssets.creativeSceneData.get(0);
        itemsToPlace = level.items.size; float w = stage.getWidth(); float h = stage.getHeight();
        float panelH = 220f; float bgSize = 1024f;
        float trayW = 1015f;
        float markerSize = 150f;
        // Centers the tray, a 30-unit gap and the 1024-unit scene vertically as one block of 1274
        // units.
        float startY = (h - (panelH + 30f + bgSize)) / 2f;
        Image trayBg = new Image(AppAssets.manager.get("ui/directionchoice_bg.png", Texture.class));
        trayBg.setSize(trayW, panelH); trayBg.setPosition((w - trayW) / 2f, startY); trayBg.setTouchable(Touchable.disabled); boardGroup.addActor(trayBg);
        Image bg = new Image(AppAssets.manager.get(level.bgImage, Texture.class));
        bg.setSize(bgSize, bgSize); bg.setPosition((w - bgSize) / 2f, startY + panelH + 30f); bg.setTouchable(Touchable.disabled); boardGroup.addActor(bg);
        float targetPadding = 12f;
        sceneBounds.set(bg.getX() + targetPadding, bg.getY() + targetPadding, bgSize - targetPadding * 2f, bgSize - targetPadding * 2f);
        // Equal gaps before, between and after the markers: with four items, (1015 - 600) / 5 = 83
        // units each.
        float spacing = (trayW - (itemsToPlace * markerSize)) / (itemsToPlace + 1);
        float currentX = trayBg.getX() + spacing; float currentY = trayBg.getY() + 35f;
        for (int i = 0; i < level.items.size; i++) {
            CreativeSceneData.SceneItem item = level.items.get(i);
            Texture tex = AppAssets.manager.get(item.img, Texture.class); tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            Image marker = new Image(tex); marker.setSize(markerSize, markerSize); marker.setPosition(currentX + (i * (markerSize + spacing)), currentY);
            // The scene item is kept on the marker, so snapToSceneRound2 can read its target
            // scale.
            marker.setUserObject(item); makeDraggable(marker); boardGroup.addActor(marker);
        }
        boardGroup.setOrigin(w / 2f, h / 2f); boardGroup.setScale(0f); boardGroup.addAction(Actions.scaleTo(1f, 1f, 0.7f, Interpolation.swingOut));
        updateRemainingTasksCounter(itemsToPlace);
    }

    /**
     * Round 3: the puzzle image is cut into rows by cols regions; faint or outlined board slots
     * show where each one goes, and matching pieces wait in the tray.
     */
    private void setupRound3Puzzle() {
        if (AppAssets.puzzleLevelsData == null || AppAssets.puzzleLevelsData.size == 0) return;
        PuzzleLevelData level = null;
        for (PuzzleLevelData data : AppAssets.puzzleLevelsData) { if (data.levelId != null && data.levelId.equals(letterId)) { level = data; break; } }
        if (level == null) level = AppAssets.puzzleLevelsData.get(0);
        // With more than four pieces, the tray shows them one at a time.
        int rows = level.rows; int cols = level.cols; itemsToPlace = rows * cols; isSequentialMode = itemsToPlace > 4;
        float w = stage.getWidth(); float h = stage.getHeight();
        Texture srcTexture = AppAssets.manager.get(level.puzzleImage, Texture.class); srcTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // Slots use the outline texture when one is loaded, otherwise the picture itself at 30%
        // opacity.
        Texture visualTex = srcTexture;
        if (level.puzzleOutline != null && AppAssets.manager.isLoaded(level.puzzleOutline)) { visualTex = AppAssets.manager.get(level.puzzleOutline, Texture.class); visualTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear); }
        // Region sizes use integer division, so remainder pixels at the right or bottom edge are
        // left out.
        int texW = srcTexture.getWidth(); int texH = srcTexture.getHeight(); int pieceW = texW / cols; int pieceH = texH / rows;
        float boardSize = 900f;
        // Each slot is an equal share of the 900-unit square board, for example 300 by 300 for a 3
        // by 3 grid.
        float finalPieceW = (boardSize / cols); float finalPieceH = (boardSize / rows);
        float panelH = 320f; float trayW = 1015f; float trayY = (h - (boardSize + 30f + panelH)) / 2f;
        Image trayBg = new Image(AppAssets.manager.get("ui/direction_bg.png", Texture.class));
        trayBg.setSize(trayW, panelH); trayBg.setPosition((w - trayW) / 2f, trayY); trayBg.setTouchable(Touchable.disabled); boardGroup.addActor(trayBg);
        trayBounds.set(trayBg.getX(), trayBg.getY(), trayBg.getWidth(), trayBg.getHeight());
        float boardX = (w - boardSize) / 2f;
        float boardY = trayY + panelH + 30f;
        float maxTrayPieceSize = 260f; float trayPieceW, trayPieceH;
        // Sequential pieces may use up to 260 units each way; otherwise the tray width less 80
        // units of margin is split over all the pieces, with 15-unit gaps between them.
        if (isSequentialMode) { trayPieceW = maxTrayPieceSize; trayPieceH = maxTrayPieceSize; }
        else { float availableW = trayBounds.width - 80f; float sizeBasedOnWidth = (availableW - ((itemsToPlace - 1) * 15f)) / itemsToPlace; trayPieceW = sizeBasedOnWidth; trayPieceH = maxTrayPieceSize; }
        // Scaling the board piece size by the smaller ratio keeps its aspect. For a 2 by 2 grid
        // the slots are 450 by 450 and the width share is (935 - 45) / 4 = 222.5, so the scale is
        // 0.494 and pieces are 222.5 square. A sequential 3 by 3 grid gives 260 / 300 = 0.867, so
        // pieces are 260 square.
        float scaleFactor = Math.min(trayPieceW / finalPieceW, trayPieceH / finalPieceH); trayPieceW = finalPieceW * scaleFactor; trayPieceH = finalPieceH * scaleFactor;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                TextureRegion region = new TextureRegion(visualTex, c * pieceW, r * pieceH, pieceW, pieceH);
                // Texture row 0 is the image's top while the stage y axis points up, so row r goes
                // to board row rows - 1 - r.
                Image boardSlot = new Image(region); boardSlot.setSize(finalPieceW, finalPieceH); boardSlot.setPosition(boardX + (c * finalPieceW), boardY + ((rows - 1 - r) * finalPieceH)); boardSlot.setTouchable(Touchable.disabled);
                if (visualTex == srcTexture) boardSlot.setColor(1f, 1f, 1f, 0.3f); boardGroup.addActor(boardSlot);
                // The id piece_r_c ties each slot to the tray piece cut from the same region.
                String pieceId = "piece_" + r + "_" + c; targets.add(new DropTarget(boardSlot, pieceId));
                TextureRegion trayRegion = new TextureRegion(srcTexture, c * pieceW, r * pieceH, pieceW, pieceH);
                // The tray piece stores its on-board size, which snapToPuzzleTarget grows it to.
                Image trayPiece = new Image(trayRegion); trayPiece.setSize(trayPieceW, trayPieceH); trayPiece.setUserObject(new Vector2(finalPieceW, finalPieceH)); trayPiece.setName(pieceId);
                pendingPieces.add(trayPiece);
            }
        }
        // Shuffling sets the tray order in both modes.
        pendingPieces.shuffle();
        if (isSequentialMode) { showNextPendingPiece(); }
        else {
            // All pieces are centered as one row of pieces and 15-unit gaps; the list is emptied
            // afterwards because no piece waits to be shown.
            float padding = 15f; float currentTrayX = trayBounds.x + (trayBounds.width - ((pendingPieces.size * trayPieceW) + ((pendingPieces.size - 1) * padding))) / 2f;
            float centerTrayY = trayBounds.y + (trayBounds.height - trayPieceH) / 2f;
            for (Image piece : pendingPieces) { piece.setPosition(currentTrayX, centerTrayY); makeDraggable(piece); boardGroup.addActor(piece); currentTrayX += trayPieceW + padding; }
            pendingPieces.clear();
        }
        boardGroup.setOrigin(w / 2f, h / 2f); boardGroup.setScale(0f); boardGroup.addAction(Actions.scaleTo(1f, 1f, 0.7f, Interpolation.swingOut));
        updateRemainingTasksCounter(itemsToPlace);
    }

    /**
     * Shows the next waiting piece centered in the tray with a pop-in from scale 0; lockAndCount
     * calls it after each correct drop in sequential mode.
     */
    private void showNextPendingPiece() {
        // Returns quietly when nothing is left; pop takes the last element.
        if (pendingPieces.size == 0) return; Image nextPiece = pendingPieces.pop();
        nextPiece.setPosition(trayBounds.x + (trayBounds.width - nextPiece.getWidth()) / 2f, trayBounds.y + (trayBounds.height - nextPiece.getHeight()) / 2f);
        makeDraggable(nextPiece); boardGroup.addActor(nextPiece);
        // A center origin makes the pop-in grow from the piece's middle.
        nextPiece.setOrigin(Align.center); nextPiece.setScale(0f); nextPiece.addAction(Actions.scaleTo(1f, 1f, 0.4f, Interpolation.swingOut));
    }

    /**
     * Round 4: a picture with one gap and several candidate parts in the tray; any part can be
     * tried in the gap, but only the one named by correctPartId finishes the round.
     */
    private void setupRound4MissingParts() {
        if (AppAssets.missingPartsData == null || AppAssets.missingPartsData.size == 0) return;

        MissingPartsLevelData level = null;
        for (MissingPartsLevelData data : AppAssets.missingPartsData) {
            if (data.levelId != null && data.levelId.equals(letterId)) { level = data; break; }
        }
        if (level == null) level = AppAssets.missingPartsData.get(0);

        itemsToPlace = 1;
        float w = stage.getWidth();
        float h = stage.getHeight();

        float mainImgW = level.mainImgWidth;
        float mainImgH = level.mainImgHeight;

        float panelH = 320f;
        float trayW = 1015f;
        // The main picture, a 30-unit gap and the tray are centered vertically together.
        float totalH = mainImgH + 30f + panelH;
        float trayY = (h - totalH) / 2f;

        Image trayBg = new Image(AppAssets.manager.get("ui/direction_bg.png", Texture.class));
        trayBg.setSize(trayW, panelH);
        trayBg.setPosition((w - trayW) / 2f, trayY);
        trayBg.setTouchable(Touchable.disabled);
        boardGroup.addActor(trayBg);
        trayBounds.set(trayBg.getX(), trayBg.getY(), trayBg.getWidth(), trayBg.getHeight());

        Texture mainTex = AppAssets.manager.get(level.mainImage, Texture.class);
        mainTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        Image mainImg = new Image(mainTex); mainImg.setSize(mainImgW, mainImgH); mainImg.setTouchable(Touchable.disabled);

        float mainImgX = (w - mainImgW) / 2f;
        float mainImgY = trayY + panelH + 30f;
        mainImg.setPosition(mainImgX, mainImgY);
        boardGroup.addActor(mainImg);

        // The slot is an invisible actor placed at the level's offsets from the picture's
        // lower-left corner; it only marks where parts snap.
        Actor targetSlot = new Actor();
        targetSlot.setSize(level.targetWidth, level.targetHeight);
        targetSlot.setPosition(mainImgX + level.targetOffsetX, mainImgY + level.targetOffsetY);
        targetSlot.setTouchable(Touchable.disabled);
        boardGroup.addActor(targetSlot);
        targets.add(new DropTarget(targetSlot, level.correctPartId));

        // آماده‌سازی آیتم‌ها با منطق Contain (حفظ تناسب)
        Array<Image> trayItems = new Array<Image>();
        for (MissingPartsLevelData.PartOption opt : level.options) {
            Texture t = AppAssets.manager.get(opt.img, Texture.class);
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

            Image itemImg = new Image(t);

            float maxItemSize = 250f;

            // محاسبه نسبت مقياس (Scale) بر اساس کوچکترین بُعد (عرض یا ارتفاع)
            float scaleX = maxItemSize / level.targetWidth;
            float scaleY = maxItemSize / level.targetHeight;
            float scale = Math.min(scaleX, scaleY);

            // محدود کردن ضریب بزرگ‌نمایی به ۱
            scale = Math.min(scale, 1f);

            // Each option gets the slot size, not its texture size. A 400 by 200 slot gives
            // min(0.625, 1.25) = 0.625, so 250 by 125; a 100 by 80 slot keeps 100 by 80 because of
            // the cap at 1.
            float finalW = level.targetWidth * scale;
            float finalH = level.targetHeight * scale;

            itemImg.setSize(finalW, finalH);
            // The name is the option id, compared with correctPartId when the part snaps.
            itemImg.setName(opt.id);

            trayItems.add(itemImg);
        }

        // Shuffled, so the correct part's tray position varies.
        trayItems.shuffle();

        float padding = 30f;

        // محاسبه عرض کل برای قرارگیری در وسط مستطیل
        float totalTrayItemsWidth = 0;
        for (Image img : trayItems) {
            totalTrayItemsWidth += img.getWidth();
        }
        // n items have n - 1 gaps of 30 units between them.
        totalTrayItemsWidth += (trayItems.size - 1) * padding;

        float currentX = trayBounds.x + (trayBounds.width - totalTrayItemsWidth) / 2f;

        for (Image img : trayItems) {
            // قرارگیری عمودی در وسط مستطیل
            float centerTrayY = trayBounds.y + (trayBounds.height - img.getHeight()) / 2f;

            img.setPosition(currentX, centerTrayY);

            // ذخیره اطلاعات برای بازگشت به مکان اولیه
            img.setUserObject(new Round4Context(currentX, centerTrayY, img.getWidth(), img.getHeight(), level.targetWidth, level.targetHeight));

            makeDraggable(img);
            boardGroup.addActor(img);

            currentX += img.getWidth() + padding;
        }

        boardGroup.setOrigin(w / 2f, h / 2f);
        boardGroup.setScale(0f);
        boardGroup.addAction(Actions.scaleTo(1f, 1f, 0.7f, Interpolation.swingOut));

        updateRemainingTasksCounter(itemsToPlace);
    }

    /**
     * Round 5: one slot per sequence item in a row across the stage, ordered by orderIndex; each
     * shuffled picture from the tray must be dropped on the slot with the same id.
     */
    private void setupRound5Sequence() {
        if (AppAssets.sequenceData == null || AppAssets.sequenceData.size == 0) return;
        SequenceLevelData level = null;
        for (SequenceLevelData data : AppAssets.sequenceData) { if (data.levelId != null && data.levelId.equals(letterId)) { level = data; break; } }
        if (level == null) level = AppAssets.sequenceData.get(0);
        itemsToPlace = level.sequence.size;
        float w = stage.getWidth(); float h = stage.getHeight(); float slotMargin = 25f; float spaceBetweenSlots = 15f;
        // The tray is the bottom of a 1000-unit-tall block centered on the stage, and the slots
        // sit 100 units above the tray's top.
        float panelH = 320f; float trayW = 1015f; float boardH = 1000f; float trayY = (h - boardH) / 2f;
        Image trayBg = new Image(AppAssets.manager.get("ui/direction_bg.png", Texture.class));
        trayBg.setSize(trayW, panelH); trayBg.setPosition((w - trayW) / 2f, trayY); trayBg.setTouchable(Touchable.disabled); boardGroup.addActor(trayBg);
        trayBounds.set(trayBg.getX(), trayBg.getY(), trayBg.getWidth(), trayBg.getHeight());
        // Slots share the full stage width minus 25-unit margins and 15-unit gaps; on a stage 1080
        // units wide with four items, (1080 - 50 - 45) / 4 = 246.25 units each.
        float availableW = w - (slotMargin * 2f) - ((itemsToPlace - 1) * spaceBetweenSlots); float slotSize = availableW / itemsToPlace;
        float slotY = trayY + panelH + 100f;
        Array<Image> draggablePieces = new Array<Image>();
        for (SequenceLevelData.SequenceItem seqItem : level.sequence) {

            Texture slotTex = AppAssets.manager.get("ui/bg_panel_4in4.png", Texture.class);
            slotTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            Image slotBg = new Image(slotTex);
            slotBg.setSize(slotSize, slotSize);
            slotBg.setTouchable(Touchable.disabled);
            // The position comes from orderIndex, not from the item's place in the list, so the
            // row shows the intended order.
            slotBg.setPosition(slotMargin + (seqItem.orderIndex * (slotSize + spaceBetweenSlots)), slotY);
            boardGroup.addActor(slotBg);
            targets.add(new DropTarget(slotBg, seqItem.id));

            Texture tex = AppAssets.manager.get(seqItem.img, Texture.class);
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            Image itemImg = new Image(tex);
            itemImg.setSize(200f, 200f);
            // On a correct drop the picture takes the slot size less 20, which leaves a 10-unit
            // border.
            itemImg.setUserObject(new Vector2(slotSize - 20f, slotSize - 20f));
            itemImg.setName(seqItem.id);

            draggablePieces.add(itemImg);
        }


        draggablePieces.shuffle();
        // Tray pieces are 200 units wide with 15-unit gaps and are centered as one row.
        float currentTrayX = trayBounds.x + (trayBounds.width - (draggablePieces.size * 200f + (draggablePieces.size - 1) * 15f)) / 2f;
        for (Image piece : draggablePieces) {
            float centerTrayY = trayBounds.y + (trayBounds.height - piece.getHeight()) / 2f;
            piece.setPosition(currentTrayX, centerTrayY);
            makeDraggable(piece); boardGroup.addActor(piece); currentTrayX += piece.getWidth() + 15f;
        }
        boardGroup.setOrigin(w / 2f, h / 2f); boardGroup.setScale(0f); boardGroup.addAction(Actions.scaleTo(1f, 1f, 0.7f, Interpolation.swingOut));
        updateRemainingTasksCounter(itemsToPlace);
    }

    /**
     * Attaches a drag listener to a piece; a finished drag is passed to handleDropLogic together
     * with the position the drag began from.
     */
    private void makeDraggable(final Image actor) {
        // A center origin lets the lift and snap scale actions grow around the middle.
        actor.setOrigin(Align.center);
        DragListener dragger = new DragListener() {
            float startX, startY;
            boolean isLocked = false;

            @Override
            public void dragStart(InputEvent event, float x, float y, int pointer) {
                if (isLocked) { event.cancel(); return; }

                // Saved so that a rejected drop in rounds 1, 2, 3 and 5 can slide back to where
                // this drag began.
                startX = actor.getX();
                startY = actor.getY();
                // Drawn above every other board actor while dragged.
                actor.toFront();
                actor.addAction(Actions.scaleTo(1.15f, 1.15f, 0.15f, Interpolation.smooth));
            }

            @Override public void drag(InputEvent event, float x, float y, int pointer) {
                if (isLocked) return;
                // x and y are in the piece's own coordinates, so this move puts the piece's center
                // under the pointer.
                actor.moveBy(x - actor.getWidth() / 2f, y - actor.getHeight() / 2f);
            }

            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer) {
                if (isLocked) return;
                handleDropLogic(actor, startX, startY, this);
            }
        };
        // A 2-unit tap square makes a drag start after almost any movement.
        dragger.setTapSquareSize(2f); actor.addListener(dragger);
    }

    private void handleDropLogic(Image actor, float startX, float startY, DragListener dragger) {
        // The center uses position and unscaled size, so the 1.15 lift during the drag does not
        // shift it.
        Vector2 center = new Vector2(actor.getX() + actor.getWidth()/2f, actor.getY() + actor.getHeight()/2f);
        boolean placedCorrectly = false;

        // Rounds 1, 3 and 5 accept a drop only when the piece's center is within 100 units of the
        // center of a target whose expectedId equals the piece's name; the first such target is
        // used.
        if (currentRound == 1 || currentRound == 3 || currentRound == 5) {
            for (DropTarget target : targets) {
                Vector2 targetCenter = new Vector2(target.actor.getX() + target.actor.getWidth()/2f, target.actor.getY() + target.actor.getHeight()/2f);

                float tolerance = 100f;

                if (center.dst(targetCenter) < tolerance && target.expectedId.equals(actor.getName())) {
                    placedCorrectly = true;
                    if (currentRound == 1) snapToTargetRound1(actor, targetCenter, dragger);
                    else if (currentRound == 3) snapToPuzzleTarget(actor, target, dragger);
                    else if (currentRound == 5) snapToSequenceTarget(actor, target, dragger);
                    break;
                }
            }
        }
        else if (currentRound == 2) {
            // Round 2 only checks that the center lies inside the scene area.
            if (sceneBounds.contains(center.x, center.y)) { placedCorrectly = true; snapToSceneRound2(actor, dragger); }
        }
        else if (currentRound == 4) {
            float tolerance = 150f;

            DropTarget target = targets.get(0);
            Vector2 targetCenter = new Vector2(target.actor.getX() + target.actor.getWidth()/2f, target.actor.getY() + target.actor.getHeight()/2f);

            // In round 4, any option whose center is within 150 units of the slot center snaps in,
            // right or wrong; snapToMissingPartTarget decides whether it counts, and nothing below runs.
            if (center.dst(targetCenter) < tolerance) {
                snapToMissingPartTarget(actor, target, dragger);
                return;
            }
        }

        if (!placedCorrectly) {
            if (currentRound == 4) {
                // Round 4 options go back to their tray spot from the context, not to where the
                // drag began, and a wrong try is not a mistake.
                Round4Context ctx = (Round4Context) actor.getUserObject();
                returnToOriginalPosition(actor, ctx.trayX, ctx.trayY);

                // Dragging the part that was in the slot away from it leaves the slot empty.
                if (actor == currentlySnappedPart) {
                    currentlySnappedPart = null;
                }

            } else {
                returnToOriginalPosition(actor, startX, startY);
                // A missed drop counts as a mistake in rounds 1, 3 and 5; in round 2 the sticker
                // only returns.
                if (currentRound != 2) triggerMistake();
            }
        }
    }

    /**
     * Moves a round 4 option into the slot and grows it to the slot's size; only the option whose
     * name equals the target's expectedId is locked and counted, and a wrong one stays draggable.
     */
    private void snapToMissingPartTarget(final Image actor, DropTarget target, DragListener dragger) {
        playSound("audio/assets/pop.mp3");

        // The slot holds one part at a time, so a different part already there is sent back to the
        // tray.
        if (currentlySnappedPart != null && currentlySnappedPart != actor) {
            Round4Context oldCtx = (Round4Context) currentlySnappedPart.getUserObject();
            returnToOriginalPosition(currentlySnappedPart, oldCtx.trayX, oldCtx.trayY);
        }

        currentlySnappedPart = actor;

        Round4Context myCtx = (Round4Context) actor.getUserObject();

        float targetX = target.actor.getX();
        float targetY = target.actor.getY();

        // Stops the lift animation from dragStart that may still be running, before the snap
        // starts.
        actor.clearActions();

        // انیمیشن تغییر سایز و حرکت همزمان (Parallel)
        actor.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.moveTo(targetX, targetY, 0.2f, Interpolation.smooth),
                        Actions.sizeTo(myCtx.targetW, myCtx.targetH, 0.2f, Interpolation.smooth)
                ),
                Actions.run(new Runnable() { @Override public void run() { actor.setOrigin(Align.center); } }),
                Actions.scaleTo(1.1f, 1.1f, 0.1f),
                Actions.scaleTo(1f, 1f, 0.2f, Interpolation.bounceOut)
        ));

        if (actor.getName().equals(target.expectedId)) {
            lockAndCount(actor, dragger);
        }
    }

    /**
     * Centers the piece in the slot at the size stored in its user object, then locks and counts
     * it.
     */
    private void snapToSequenceTarget(final Image actor, DropTarget target, DragListener dragger) {
        playSound("audio/assets/pop.mp3");

        Vector2 mySize = (Vector2) actor.getUserObject();
        float w = mySize.x;
        float h = mySize.y;

        // Offsets by half the difference between slot and piece sizes; with a 246.25 slot and a
        // 226.25 piece, the inset is 10 units.
        float targetCenterX = target.actor.getX() + (target.actor.getWidth() - w) / 2f;
        float targetCenterY = target.actor.getY() + (target.actor.getHeight() - h) / 2f;

        actor.clearActions();

        // انیمیشن تغییر سایز و حرکت همزمان (Parallel)
        actor.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.moveTo(targetCenterX, targetCenterY, 0.2f, Interpolation.smooth),
                        Actions.sizeTo(w, h, 0.2f, Interpolation.smooth)
                ),
                Actions.run(new Runnable() { @Override public void run() { actor.setOrigin(Align.center); } }),
                Actions.scaleTo(1.05f, 1.05f, 0.1f),
                Actions.scaleTo(1f, 1f, 0.2f, Interpolation.bounceOut)
        ));

        lockAndCount(actor, dragger);
    }

    /**
     * Centers the picture on the slot's center at 273 units, the size of the shadow drawn there.
     */
    private void snapToTargetRound1(final Image actor, Vector2 exactTargetCenter, DragListener dragger) {
        playSound("audio/assets/pop.mp3");

        float finalSize = 273f;

        actor.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.moveTo(exactTargetCenter.x - finalSize/2f, exactTargetCenter.y - finalSize/2f, 0.2f, Interpolation.smooth),
                        Actions.sizeTo(finalSize, finalSize, 0.2f, Interpolation.smooth)
                ),
                Actions.run(new Runnable() { @Override public void run() { actor.setOrigin(Align.center); } }),
                Actions.scaleTo(1.15f, 1.15f, 0.1f),
                Actions.scaleTo(1f, 1f, 0.2f, Interpolation.bounceOut)
        ));

        lockAndCount(actor, dragger);
    }

    /**
     * Keeps the sticker where it was dropped: the final size is 120 times the item's targetScale,
     * for example 180 units for a scale of 1.5, centered on the drop point.
     */
    private void snapToSceneRound2(final Image actor, DragListener dragger) {
        playSound("audio/assets/pop.mp3");

        CreativeSceneData.SceneItem item = (CreativeSceneData.SceneItem) actor.getUserObject();
        float markerSize = 120f;
        float finalSize = markerSize * item.targetScale;

        Vector2 exactCenter = new Vector2(actor.getX() + actor.getWidth()/2f, actor.getY() + actor.getHeight()/2f);

        actor.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.moveTo(exactCenter.x - finalSize / 2f, exactCenter.y - finalSize / 2f, 0.2f, Interpolation.smooth),
                        Actions.sizeTo(finalSize, finalSize, 0.2f, Interpolation.smooth)
                ),
                Actions.run(new Runnable() { @Override public void run() { actor.setOrigin(Align.center); } }),
                Actions.scaleTo(1.1f, 1.1f, 0.1f),
                Actions.scaleTo(1f, 1f, 0.2f, Interpolation.bounceOut)
        ));

        lockAndCount(actor, dragger);
    }

    /**
     * Fades the board slot so the placed piece replaces its faint or outlined preview, then moves
     * the piece onto the slot at full board size.
     */
    private void snapToPuzzleTarget(final Image actor, DropTarget target, DragListener dragger) {
        playSound("audio/assets/pop.mp3");

        float targetX = target.actor.getX(); float targetY = target.actor.getY();
        target.actor.addAction(Actions.fadeOut(0.2f));
        Vector2 mySize = (Vector2) actor.getUserObject(); float w = mySize.x; float h = mySize.y;

        actor.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.moveTo(targetX, targetY, 0.2f, Interpolation.smooth),
                        Actions.sizeTo(w, h, 0.2f, Interpolation.smooth)
                ),
                Actions.run(new Runnable() { @Override public void run() { actor.setOrigin(Align.center); } }),
                Actions.scaleTo(1.05f, 1.05f, 0.1f),
                Actions.scaleTo(1f, 1f, 0.2f, Interpolation.bounceOut)
        ));
        lockAndCount(actor, dragger);
    }

    /**
     * Slides a rejected piece back and undoes the 1.15 drag lift; clearActions first stops a lift
     * or earlier snap that is still running.
     */
    private void returnToOriginalPosition(Image actor, float startX, float startY) {
        actor.clearActions();

        // Round 4 ignores startX and startY and restores the tray position and size stored in the
        // context, because a snapped option may have been resized to the slot.
        if (currentRound == 4) {
            Round4Context ctx = (Round4Context) actor.getUserObject();
            // بازگشت کامل به مکان و اندازهٔ اولیه در سینی
            actor.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.moveTo(ctx.trayX, ctx.trayY, 0.3f, Interpolation.pow2Out),
                            Actions.sizeTo(ctx.trayW, ctx.trayH, 0.3f, Interpolation.pow2Out),
                            Actions.scaleTo(1f, 1f, 0.3f)
                    )
            ));
        } else {
            // برای بقیه راندها فقط برگشت موقعیت
            actor.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.moveTo(startX, startY, 0.3f, Interpolation.pow2Out),
                            Actions.scaleTo(1f, 1f, 0.3f)
                    )
            ));
        }
    }

    /**
     * Finishes a correct drop: removes every listener from the piece so it can no longer be
     * dragged, updates the remaining count, then either ends the round or brings the next piece in
     * a sequential puzzle.
     */
    private void lockAndCount(final Image actor, DragListener dragger) {
        actor.clearListeners();
        itemsPlaced++; updateRemainingTasksCounter(itemsToPlace - itemsPlaced);
        if (itemsPlaced >= itemsToPlace) {
            // The win sound and onRoundWon come two seconds later, after the 0.3-second snap
            // animation has ended.
            stage.addAction(Actions.sequence(Actions.delay(2f), Actions.run(new Runnable() {
                @Override public void run() { playSound("audio/assets/win.mp3"); onRoundWon(); }
            })));
        } else if (currentRound == 3 && isSequentialMode && pendingPieces.size > 0) {
            stage.addAction(Actions.sequence(Actions.delay(0.3f), Actions.run(new Runnable() {
                @Override public void run() { showNextPendingPiece(); }
            })));
        }
    }

    private void playSound(String path) {
        // A sound that is not loaded in the asset manager is skipped instead of played.
        if (AppAssets.manager.isLoaded(path)) AppAssets.manager.get(path, Sound.class).play();
    }
}
