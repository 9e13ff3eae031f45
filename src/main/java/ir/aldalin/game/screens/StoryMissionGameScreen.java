/*
 * Runs a story mission: the story's intro (character over the default background, with its intro
 * audio) and then one round per entry of story.rounds, in order. Each round is built by its
 * roundType: DISCOVERY (tap every word picture in the scene; each plays its word and learn audio),
 * LOGIC_CHOICE (tap the correct picture), PUZZLE (drag every piece onto its slot) and PATH (trace
 * the waypoints in order). Round content sits on a 1000x1000 board centred on the stage, and every
 * x, y in the data is the centre of the item in board units. Wrong answers go through
 * triggerMistake; a solved round calls onRoundWon, which rebuilds the stage for the next round or,
 * after the last one, finishes the pin. Without a story the screen goes back to the roadmap.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.StoryMissionData;
import ir.aldalin.game.managers.AppAssets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays a story mission one round at a time on top of the base mini-game screen. setupGameUI reads
 * the round from currentRound and lays its background. generateLevelData resets the per-round
 * flags, places the board and hands off to one builder, which returns false when the round has no
 * usable content. The builders' listeners share remainingTasks, roundSolved and hintTarget with
 * render. render starts the intro or round audio once the screen is active, plays a held learn
 * clip after its word clip, closes a finished discovery round and shows the hand hint after 10
 * idle seconds. All pictures go through tex, and clips go through playStoryAudio, both using the
 * shared asset manager.
 */
public class StoryMissionGameScreen extends BaseMiniGameScreen {
    /**
     * Matched against roundType after it is trimmed and upper-cased, so "discovery" selects this
     * round too.
     */
    public static final String ROUND_HOTSPOT = "DISCOVERY";
    public static final String ROUND_LOGIC_CHOICE = "LOGIC_CHOICE";
    public static final String ROUND_PUZZLE = "PUZZLE";
    public static final String ROUND_PATH = "PATH";

    /**
     * Side of the square board; every coordinate in the round data is measured in these units.
     */
    private static final float BOARD_SIZE = 1000f;

    private final StoryMissionData story;
    /**
     * Null when the story has fewer rounds than currentRound; generateLevelData then skips the
     * round.
     */
    private StoryMissionData.StoryRoundData currentRoundData;

    /**
     * Holds the board of the current round; it is rebuilt with the stage on every round.
     */
    private Group board;
    private Group introGroup;
    /**
     * Not reset between rounds, so the intro plays at most once per screen.
     */
    private boolean introDone = false;
    /**
     * Set once the round is solved, so late taps and drags are ignored while the round closes.
     */
    private boolean roundSolved = false;
    /**
     * Keeps render from starting the transition to the roadmap more than once while the old screen
     * is still rendering.
     */
    private boolean leavingWithoutStory = false;

    /**
     * Learn audio waits here until the word audio before it has finished.
     */
    private String pendingAudio;
    /**
     * Set by the last discovery tap; render then waits for the guide audio and the held learn clip
     * to finish before closing the round.
     */
    private boolean finishWhenAudioDone = false;

    /**
     * Tasks still open in the current round, shown through updateRemainingTasksCounter; discovery
     * and puzzle count items, choice and path rounds count a single task.
     */
    private int remainingTasks = 0;
    /**
     * Actor the idle hand points at; null means no hint is shown.
     */
    private Actor hintTarget;

    /**
     * Created lazily and owned by this screen, unlike textures from the shared manager; dispose
     * frees them.
     */
    private Texture placeholderTexture, pixelTexture, dotTexture;

    public StoryMissionGameScreen(AldalinGame game, String letterId, String pinId, GameMode currentMode, StoryMissionData story) {
        // The round count is the number of story rounds, or 1 when there is no story or no rounds,
        // so the base class always has at least one round; a story with 3 rounds gives 3.
        super(game, letterId, pinId, "STORY_MISSION", currentMode, 1, story != null && story.rounds != null && !story.rounds.isEmpty() ? story.rounds.size() : 1);
        this.story = story;
    }

    @Override
    protected void triggerMistake() {
        // The base class records the mistake first; this override only adds a log line with the
        // round number.
        super.triggerMistake();
        Gdx.app.log("Aldalin_Score", "❌ خطا در ماموریت داستانی (راند " + currentRound + ") ثبت شد.");
    }

    @Override
    protected void setupGameUI() {
        currentRoundData = null;
        // currentRound counts from 1, so round 1 reads index 0 of story.rounds.
        if (story != null && story.rounds != null && currentRound - 1 < story.rounds.size()) {
            currentRoundData = story.rounds.get(currentRound - 1);
        }

        // The round's own background wins over the story's default one.
        Image bg;
        if (currentRoundData != null && notBlank(currentRoundData.bgImage)) {
            bg = new Image(tex(currentRoundData.bgImage));
            bg.setSize(stage.getWidth(), stage.getHeight());
        } else {
            bg = defaultBackgroundImage();
        }
        bg.setTouchable(Touchable.disabled);
        stage.addActor(bg);

        // Returning false lets the touch go on to the round's actors; the listener only marks that
        // the player acted, which also stops the idle timer in render.
        stage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                hasPlayedOnceInRound = true;
                isIdleHandVisible = false;
                resetIdleTimer();
                return false;
            }
        });
    }

    @Override
    protected void generateLevelData() {
        // Clearing introStarted makes render play this round's main audio again once the rebuilt
        // screen is active.
        introStarted = false;
        hasPlayedOnceInRound = false;
        roundSolved = false;
        finishWhenAudioDone = false;
        pendingAudio = null;
        hintTarget = null;
        resetIdleTimer();
        // Without a story no board is built; render sends the player back to the roadmap instead.
        if (story == null) return;

        board = new Group();
        board.setSize(BOARD_SIZE, BOARD_SIZE);
        // The board is centred and raised 150 units, leaving room under it for the puzzle tray; on
        // a 1080x2400 stage it sits at (40, 850).
        board.setPosition((stage.getWidth() - BOARD_SIZE) / 2f, (stage.getHeight() - BOARD_SIZE) / 2f + 150f);
        board.setName("storyBoard");
        stage.addActor(board);

        // A missing round or missing type gives an empty string, which matches no type and so
        // skips the round.
        String type = currentRoundData != null && currentRoundData.roundType != null ? currentRoundData.roundType.trim().toUpperCase() : "";
        boolean built;
        if (ROUND_HOTSPOT.equals(type)) built = buildHotspotRound();
        else if (ROUND_LOGIC_CHOICE.equals(type)) built = buildLogicChoiceRound();
        else if (ROUND_PUZZLE.equals(type)) built = buildPuzzleRound();
        else if (ROUND_PATH.equals(type)) built = buildPathRound();
        else built = false;

        // A round with an unknown type or no content is skipped, as sibling screens skip rounds
        // without data.
        if (!built) {
            Gdx.app.log("StoryMission", "راند " + currentRound + " داده معتبر ندارد: " + type);
            // A skipped round is closed at once, so play moves on to the next round or finishes
            // the pin.
            onRoundWon();
            return;
        }
        updateRemainingTasksCounter(remainingTasks);

        // The intro only covers round 1, and only when the story defines one.
        if (currentRound == 1 && !introDone && story.intro != null) showIntro();
    }

    // =========================================================================
    // Intro
    // =========================================================================
    private void showIntro() {
        // The board stays hidden and untouchable until the intro is tapped away, so round items
        // cannot be hit through it.
        board.setVisible(false);
        board.setTouchable(Touchable.disabled);

        introGroup = new Group();
        introGroup.setName("storyIntro");
        introGroup.setSize(stage.getWidth(), stage.getHeight());
        introGroup.addActor(defaultBackgroundImage());
        if (notBlank(story.intro.characterImg)) {
            Texture charTex = tex(story.intro.characterImg);
            Image character = new Image(charTex);
            float[] size = fitSize(charTex, 700f, 700f);
            character.setSize(size[0], size[1]);
            character.setPosition((stage.getWidth() - size[0]) / 2f, (stage.getHeight() - size[1]) / 2f);
            character.setOrigin(Align.center);
            character.setScale(0f);
            // The character grows from nothing with a swing, then pulses between 1 and 1.05 until
            // the intro is removed.
            character.addAction(Actions.sequence(Actions.scaleTo(1f, 1f, 0.5f, Interpolation.swingOut),
                    Actions.forever(Actions.sequence(Actions.scaleTo(1.05f, 1.05f, 0.8f), Actions.scaleTo(1f, 1f, 0.8f)))));
            introGroup.addActor(character);
        }
        // A tap anywhere on the intro starts the first round.
        introGroup.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                finishIntro();
            }
        });
        stage.addActor(introGroup);
    }

    private void finishIntro() {
        // A second tap during the fade-out would otherwise replay the round audio and reset the
        // timer again.
        if (introDone) return;
        introDone = true;
        // The intro clip is stopped before the round's main audio starts, so the two do not
        // overlap.
        stopGuideAudio();
        if (introGroup != null) {
            introGroup.setTouchable(Touchable.disabled);
            introGroup.addAction(Actions.sequence(Actions.fadeOut(0.3f), Actions.removeActor()));
        }
        board.setVisible(true);
        // childrenOnly lets the round items take touches while the board group itself never takes
        // them.
        board.setTouchable(Touchable.childrenOnly);
        // The idle hint counts its 10 seconds from the end of the intro, not from the screen's
        // start.
        idleTimer = 0f;
        playStoryAudio(currentRoundData.mainAudio);
    }

    // =========================================================================
    // HOTSPOT
    // =========================================================================
    private boolean buildHotspotRound() {
        academicType = "reading";
        cognitiveType = "focus";
        if (currentRoundData.hotspots == null || currentRoundData.hotspots.isEmpty()) return false;

        // A tap on the scene that misses every hotspot counts as a mistake, as in seek-and-find.
        Image scene = boardImage(currentRoundData.mainImage);
        if (scene != null) {
            scene.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (!roundSolved) triggerMistake();
                }
            });
        }

        final int count = currentRoundData.hotspots.size();
        // Marks found hotspots so a second tap on the same picture neither plays audio nor lowers
        // the count again.
        final boolean[] found = new boolean[count];
        remainingTasks = count;
        for (int i = 0; i < count; i++) {
            final StoryMissionData.HotspotData spot = currentRoundData.hotspots.get(i);
            final int index = i;
            StoryMissionData.VisualElement visual = spot.wordVisual;
            Texture t = tex(visual != null ? visual.imgRoute : null);
            // A missing visual or a non-positive size falls back to 200x200 board units.
            float w = visual != null && visual.width > 0 ? visual.width : 200f;
            float h = visual != null && visual.height > 0 ? visual.height : 200f;
            final Image img = new Image(t);
            img.setName("hotspot_" + i);
            img.setSize(w, h);
            // The data gives the centre, so half the size is subtracted; x=500, w=200 puts the
            // left edge at 400.
            img.setPosition(spot.x - w / 2f, spot.y - h / 2f);
            img.setOrigin(Align.center);
            img.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (roundSolved || found[index]) return;
                    found[index] = true;
                    playStoryAudio(spot.wordAudio);
                    // The learn clip is held rather than played now; render starts it once the
                    // word clip ends. A newer tap replaces a held clip that has not started yet.
                    pendingAudio = notBlank(spot.learnAudio) ? spot.learnAudio : null;
                    playSound("audio/assets/select.mp3");
                    img.addAction(Actions.sequence(Actions.scaleTo(1.25f, 1.25f, 0.15f), Actions.scaleTo(1f, 1f, 0.3f, Interpolation.bounceOut)));
                    addTick(img);
                    remainingTasks--;
                    updateRemainingTasksCounter(remainingTasks);
                    // A found hotspot stops being the hint; the hint then stays off for this
                    // round.
                    if (hintTarget == img) hintTarget = null;
                    if (remainingTasks <= 0) {
                        roundSolved = true;
                        board.setTouchable(Touchable.disabled);
                        // The round closes once the last word and learn audio have played.
                        finishWhenAudioDone = true;
                    }
                }
            });
            board.addActor(img);
            // The first hotspot built becomes the hint.
            if (hintTarget == null) hintTarget = img;
        }
        return true;
    }

    // =========================================================================
    // LOGIC_CHOICE
    // =========================================================================
    private boolean buildLogicChoiceRound() {
        academicType = "visual";
        cognitiveType = "logic";
        if (currentRoundData.logicChoices == null || currentRoundData.logicChoices.isEmpty()) return false;

        // The question picture fills the top of the board and the choices sit in a row below it.
        if (notBlank(currentRoundData.mainImage)) {
            Texture qTex = tex(currentRoundData.mainImage);
            Image question = new Image(qTex);
            // The question picture keeps its aspect ratio inside 800x560 and is placed against the
            // board's top edge.
            float[] size = fitSize(qTex, 800f, 560f);
            question.setSize(size[0], size[1]);
            question.setPosition((BOARD_SIZE - size[0]) / 2f, BOARD_SIZE - size[1]);
            question.setTouchable(Touchable.disabled);
            board.addActor(question);
        }

        // Shuffling a copy leaves the order of the story data untouched for later rounds or
        // replays.
        List<StoryMissionData.LogicChoice> choices = new ArrayList<>(currentRoundData.logicChoices);
        Collections.shuffle(choices);
        int n = choices.size();
        float gap = 30f;
        // Cells shrink to fit: with 3 choices (1000 - 120) / 3 gives 293.3 units; with 2 choices
        // the 300 cap applies.
        float cell = Math.min(300f, (BOARD_SIZE - gap * (n + 1)) / n);
        // Centres the row; 3 cells of 293.3 plus 2 gaps take 940 units, so the row starts at x =
        // 30.
        float startX = (BOARD_SIZE - (cell * n + gap * (n - 1))) / 2f;
        // One task: a single correct pick solves the round.
        remainingTasks = 1;
        for (int i = 0; i < n; i++) {
            final StoryMissionData.LogicChoice choice = choices.get(i);
            final Image img = new Image(tex(choice.imgRoute));
            img.setName("choice_" + i);
            img.setUserObject(choice);
            img.setSize(cell, cell);
            img.setPosition(startX + i * (cell + gap), 60f);
            img.setOrigin(Align.center);
            img.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (roundSolved) return;
                    if (choice.isCorrect) {
                        roundSolved = true;
                        board.setTouchable(Touchable.disabled);
                        remainingTasks = 0;
                        updateRemainingTasksCounter(0);
                        playSound("audio/assets/win.mp3");
                        addTick(img);
                        img.addAction(Actions.repeat(3, Actions.sequence(Actions.scaleTo(1.15f, 1.15f, 0.1f), Actions.scaleTo(1f, 1f, 0.1f))));
                        // The delay lets the tick and the pulse animation finish before the round
                        // closes.
                        winRoundAfter(1.5f);
                    } else {
                        wrongFeedback(img);
                    }
                }
            });
            board.addActor(img);
            // With several correct choices, the last one built is the hint.
            if (choice.isCorrect) hintTarget = img;
        }
        return true;
    }

    // =========================================================================
    // PUZZLE
    // =========================================================================
    private boolean buildPuzzleRound() {
        academicType = "visual";
        cognitiveType = "logic";
        if (currentRoundData.puzzlePieces == null || currentRoundData.puzzlePieces.isEmpty()) return false;

        // mainImage is the faded picture the slots sit on; mainImagepiece is the finished picture
        // shown once every piece is in place.
        Image reference = boardImage(currentRoundData.mainImage);
        if (reference != null) {
            // The reference picture is faded to 35% so slots and pieces stand out against it.
            reference.getColor().a = 0.35f;
            reference.setTouchable(Touchable.disabled);
        }

        int n = currentRoundData.puzzlePieces.size();
        final Image[] slots = new Image[n];
        final boolean[] filled = new boolean[n];
        remainingTasks = n;
        for (int i = 0; i < n; i++) {
            StoryMissionData.PuzzlePiece piece = currentRoundData.puzzlePieces.get(i);
            // Without a slot picture the piece's own picture is used and tinted black at 35%
            // below, so it shows as a silhouette.
            Texture slotTex = tex(notBlank(piece.slotImg) ? piece.slotImg : piece.pieceImg);
            float[] size = fitSize(slotTex, 300f, 300f);
            Image slot = new Image(slotTex);
            slot.setName("slot_" + i);
            slot.setSize(size[0], size[1]);
            // Slots, like hotspots, are centred on the data's x, y in board units.
            slot.setPosition(piece.x - size[0] / 2f, piece.y - size[1] / 2f);
            slot.setTouchable(Touchable.disabled);
            if (!notBlank(piece.slotImg)) slot.setColor(0f, 0f, 0f, 0.35f);
            board.addActor(slot);
            slots[i] = slot;
        }

        // Pieces wait in a shuffled tray under the board, in stage coordinates.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < n; i++) order.add(i);
        Collections.shuffle(order);
        // The tray row is 300 units tall and ends 40 units under the board; with the board at y =
        // 850 it starts at y = 510.
        float trayY = board.getY() - 340f;
        // With 4 pieces on a 1080-wide stage each cell is 260 units and the row starts at x = 20;
        // with 3 pieces the 300 cap applies.
        float trayCell = Math.min(300f, (stage.getWidth() - 40f) / n);
        float trayStartX = (stage.getWidth() - trayCell * n) / 2f;
        for (int slotPos = 0; slotPos < n; slotPos++) {
            final int index = order.get(slotPos);
            StoryMissionData.PuzzlePiece piece = currentRoundData.puzzlePieces.get(index);
            Texture pieceTex = tex(piece.pieceImg);
            float[] size = fitSize(pieceTex, trayCell - 20f, 300f);
            final Image img = new Image(pieceTex);
            img.setName("piece_" + index);
            img.setSize(size[0], size[1]);
            // Each piece is centred in its tray cell, and this spot is where a wrong drop sends it
            // back.
            final float homeX = trayStartX + slotPos * trayCell + (trayCell - size[0]) / 2f;
            final float homeY = trayY + (300f - size[1]) / 2f;
            img.setPosition(homeX, homeY);
            // Pieces belong to the stage, not the board, so their positions are stage coordinates
            // and they can be dragged off the board.
            img.addListener(new InputListener() {
                private float grabX, grabY;

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Only the first finger drags, and a placed piece cannot be picked up again.
                    if (roundSolved || filled[index] || pointer != 0) return false;
                    // The grab offset keeps the piece under the finger at the point where it was
                    // touched.
                    grabX = x; grabY = y;
                    // Stops a return-home move still running from an earlier drop.
                    img.clearActions();
                    img.toFront();
                    img.setScale(1.1f);
                    return true;
                }

                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    img.setPosition(event.getStageX() - grabX, event.getStageY() - grabY);
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    img.setScale(1f);
                    // The piece's centre in stage coordinates, the same space nearestOpenSlot
                    // turns slot centres into.
                    Vector2 centre = new Vector2(img.getX() + img.getWidth() / 2f, img.getY() + img.getHeight() / 2f);
                    int near = nearestOpenSlot(slots, filled, centre);
                    // Only the piece's own slot accepts it, and only while that slot is within
                    // snap distance and nearer than any other open slot.
                    if (near == index) {
                        filled[index] = true;
                        img.setTouchable(Touchable.disabled);
                        Image slot = slots[index];
                        // The slot's board position plus the board offset gives the stage point
                        // that centres the piece on its slot.
                        img.addAction(Actions.moveTo(board.getX() + slot.getX() + (slot.getWidth() - img.getWidth()) / 2f,
                                board.getY() + slot.getY() + (slot.getHeight() - img.getHeight()) / 2f, 0.15f, Interpolation.pow2Out));
                        playSound("audio/assets/select.mp3");
                        remainingTasks--;
                        updateRemainingTasksCounter(remainingTasks);
                        if (hintTarget == img) hintTarget = null;
                        if (remainingTasks <= 0) completePuzzle();
                    } else {
                        // Dropped on another piece's slot is a mistake; dropped elsewhere it only
                        // goes home.
                        if (near >= 0) triggerMistake();
                        img.addAction(Actions.moveTo(homeX, homeY, 0.3f, Interpolation.pow2Out));
                    }
                }
            });
            // Added to the stage after the board, so the pieces draw above the board's slots.
            stage.addActor(img);
            // The first piece in tray order becomes the hint.
            if (hintTarget == null) hintTarget = img;
        }
        return true;
    }

    /**
     * Index of the open slot whose centre is within snap distance of the given stage point, or -1.
     */
    private int nearestOpenSlot(Image[] slots, boolean[] filled, Vector2 stagePoint) {
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < slots.length; i++) {
            // Filled slots are skipped, so a dropped piece cannot snap to a slot that is already
            // taken.
            if (filled[i]) continue;
            Image s = slots[i];
            float cx = board.getX() + s.getX() + s.getWidth() / 2f, cy = board.getY() + s.getY() + s.getHeight() / 2f;
            float d = stagePoint.dst(cx, cy);
            // The snap radius is 45% of the slot's shorter side, but at least 90; a 300x300 slot
            // snaps within 135 units and a 300x200 slot within 90.
            float snap = Math.max(90f, Math.min(s.getWidth(), s.getHeight()) * 0.45f);
            // Among slots within their own snap radius, the closest one wins.
            if (d <= snap && d < bestDist) { best = i; bestDist = d; }
        }
        return best;
    }

    private void completePuzzle() {
        roundSolved = true;
        playSound("audio/assets/win.mp3");
        if (notBlank(currentRoundData.mainImagepiece)) {
            // boardImage puts the finished picture on the board, above the slots and the faded
            // reference.
            Image done = boardImage(currentRoundData.mainImagepiece);
            done.setTouchable(Touchable.disabled);
            done.getColor().a = 0f;
            done.addAction(Actions.fadeIn(0.5f));
            // The placed pieces are stage actors, so the board is moved in front of them to let
            // the finished picture cover them.
            board.toFront();
        }
        winRoundAfter(1.5f);
    }

    // =========================================================================
    // PATH
    // =========================================================================
    private boolean buildPathRound() {
        academicType = "writing";
        cognitiveType = "focus";
        StoryMissionData.PathData path = currentRoundData.pathData;
        // Tracing needs a segment, so at least two waypoints.
        if (path == null || path.waypoints == null || path.waypoints.size() < 2) return false;

        Image scene = boardImage(currentRoundData.mainImage);
        if (scene != null) scene.setTouchable(Touchable.disabled);

        List<Vector2> points = new ArrayList<>();
        for (StoryMissionData.PathData.Waypoint w : path.waypoints) points.add(new Vector2(w.x, w.y));
        // Traced from the higher end when startFromTop is set, from the lower end otherwise.
        boolean firstIsTop = points.get(0).y >= points.get(points.size() - 1).y;
        if (path.startFromTop != firstIsTop) Collections.reverse(points);

        PathTraceActor tracer = new PathTraceActor(points, path);
        tracer.setName("pathTrace");
        board.addActor(tracer);
        remainingTasks = 1;
        // The hint for a path is the tracer itself; showIdleGuide points at its next waypoint.
        hintTarget = tracer;
        return true;
    }

    /**
     * Draws the path to trace and the traced trail, and follows the finger: touching near the
     * next waypoint to reach starts or resumes the trace, each waypoint reached within the
     * tolerance radius advances it, and leaving the corridor around the current segment is a
     * mistake that keeps the progress reached so far.
     */
    private class PathTraceActor extends Actor {
        private final List<Vector2> points;
        private final float tolerance, thickness;
        private final Color trailColor;
        /**
         * Index of the last waypoint reached; the trail is solid up to it.
         */
        private int reached = 0;
        private boolean tracing = false;
        /**
         * End of the live trail: the finger while tracing, otherwise the last waypoint reached.
         */
        private final Vector2 tip = new Vector2();

        PathTraceActor(List<Vector2> points, StoryMissionData.PathData data) {
            this.points = points;
            // Non-positive data values fall back to a 60-unit tolerance and a 30-unit line.
            this.tolerance = data.toleranceRadius > 0 ? data.toleranceRadius : 60f;
            this.thickness = data.pathThickness > 0 ? data.pathThickness : 30f;
            this.trailColor = parseColor(data.trailColor);
            // The actor covers the whole board, so it receives every touch on the board and
            // decides itself whether one starts a trace.
            setSize(BOARD_SIZE, BOARD_SIZE);
            tip.set(points.get(0));
            addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    if (roundSolved || pointer != 0) return false;
                    // A trace can only begin within the tolerance radius of the waypoint reached
                    // so far; other touches are refused and pass on.
                    if (points.get(reached).dst(x, y) > tolerance) return false;
                    tracing = true;
                    tip.set(x, y);
                    return true;
                }

                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    if (tracing) follow(x, y);
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    tracing = false;
                    // Lifting the finger pulls the trail back to the last waypoint reached, but
                    // keeps that progress.
                    if (!roundSolved) tip.set(points.get(reached));
                }
            });
        }

        private void follow(float x, float y) {
            while (reached < points.size() - 1 && points.get(reached + 1).dst(x, y) <= tolerance) reached++;
            if (reached >= points.size() - 1) {
                tracing = false;
                tip.set(points.get(points.size() - 1));
                roundSolved = true;
                remainingTasks = 0;
                updateRemainingTasksCounter(0);
                playSound("audio/assets/win.mp3");
                winRoundAfter(1.2f);
                return;
            }
            // The finger's distance from the segment it is currently on; straying further than the
            // tolerance ends the trace.
            float off = Intersector.distanceSegmentPoint(points.get(reached), points.get(reached + 1), new Vector2(x, y));
            if (off > tolerance) {
                tracing = false;
                // After a stray, the trail goes back to the last waypoint reached and a new touch
                // has to start near it.
                tip.set(points.get(reached));
                triggerMistake();
                return;
            }
            tip.set(x, y);
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            // The batch colour is copied and restored at the end, so the tints below do not leak
            // into actors drawn later.
            Color old = batch.getColor().cpy();
            float ox = getX(), oy = getY();
            batch.setColor(1f, 1f, 1f, 0.6f * parentAlpha);
            // The whole path is first drawn as a pale, 40% wider guide, so the coloured trail sits
            // inside it.
            for (int i = 0; i < points.size() - 1; i++) segment(batch, ox, points.get(i), points.get(i + 1), thickness * 1.4f, oy);
            for (Vector2 p : points) dot(batch, ox + p.x, oy + p.y, thickness * 1.4f);
            batch.setColor(trailColor.r, trailColor.g, trailColor.b, trailColor.a * parentAlpha);
            for (int i = 0; i < reached; i++) segment(batch, ox, points.get(i), points.get(i + 1), thickness, oy);
            // The live stretch from the last waypoint reached to the finger; it is not drawn once
            // the path is done.
            if (!roundSolved) segment(batch, ox, points.get(reached), tip, thickness, oy);
            // The start of the part still to trace is marked by a larger dot.
            dot(batch, ox + points.get(reached).x, oy + points.get(reached).y, thickness * 2.2f);
            batch.setColor(old);
        }

        private void segment(Batch batch, float ox, Vector2 a, Vector2 b, float width, float oy) {
            float len = a.dst(b);
            if (len <= 0f) return;
            float angle = (float) Math.toDegrees(Math.atan2(b.y - a.y, b.x - a.x));
            // A 1x1 white texture is stretched to len by width and rotated about its left-middle
            // point, so it runs from a to b; from (0,0) to (0,100) the angle is 90 degrees.
            batch.draw(pixel(), ox + a.x, oy + a.y - width / 2f, 0f, width / 2f, len, width, 1f, 1f, angle, 0, 0, 1, 1, false, false);
            // Round dots at both ends smooth the joints between segments.
            dot(batch, ox + a.x, oy + a.y, width);
            dot(batch, ox + b.x, oy + b.y, width);
        }

        private void dot(Batch batch, float cx, float cy, float size) {
            batch.draw(dotTex(), cx - size / 2f, cy - size / 2f, size, size);
        }
    }

    // =========================================================================
    // Shared round helpers
    // =========================================================================
    private void wrongFeedback(final Image img) {
        triggerMistake();
        img.setTouchable(Touchable.disabled);
        // The moves add up to zero, so the picture ends where it started, and it takes no taps
        // until the shake ends.
        img.addAction(Actions.sequence(
                Actions.moveBy(-25f, 0f, 0.05f), Actions.moveBy(50f, 0f, 0.1f),
                Actions.moveBy(-50f, 0f, 0.1f), Actions.moveBy(25f, 0f, 0.05f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        img.setTouchable(Touchable.enabled);
                    }
                })));
    }

    private void winRoundAfter(float seconds) {
        resetIdleTimer();
        // The delay runs as a stage action, so the round closes after the win animation without
        // blocking rendering.
        stage.addAction(Actions.sequence(Actions.delay(seconds), Actions.run(new Runnable() {
            @Override
            public void run() {
                onRoundWon();
            }
        })));
    }

    private void addTick(Image target) {
        // Without the preloaded tick texture, the tick is left out.
        if (!AppAssets.manager.isLoaded("ui/currectchoice.png", Texture.class)) return;
        Image tick = new Image(AppAssets.manager.get("ui/currectchoice.png", Texture.class));
        tick.setSize(target.getWidth(), target.getHeight());
        tick.setPosition(target.getX(), target.getY());
        tick.setTouchable(Touchable.disabled);
        tick.setOrigin(Align.center);
        tick.setScale(0f);
        tick.addAction(Actions.scaleTo(1f, 1f, 0.4f, Interpolation.swingOut));
        // Added to the target's parent, so the tick shares its coordinates: the board for hotspots
        // and choices.
        target.getParent().addActor(tick);
    }

    private Image boardImage(String path) {
        if (!notBlank(path)) return null;
        Image img = new Image(tex(path));
        // Full-board pictures are added before a round's items, so they stay behind them.
        img.setSize(BOARD_SIZE, BOARD_SIZE);
        board.addActor(img);
        return img;
    }

    private Image defaultBackgroundImage() {
        StoryMissionData.DefaultBackground def = story != null ? story.defaultBackground : null;
        Image bg = new Image(tex(def != null && notBlank(def.imgRoute) ? def.imgRoute : "ui/bg.jpg"));
        // A sized default background is centred; otherwise it covers the stage.
        if (def != null && def.width > 0 && def.height > 0) {
            bg.setSize(def.width, def.height);
            bg.setPosition((stage.getWidth() - def.width) / 2f, (stage.getHeight() - def.height) / 2f);
        } else {
            bg.setSize(stage.getWidth(), stage.getHeight());
        }
        return bg;
    }

    @Override
    public void render(float delta) {
        // The base class renders first; this override then drives the story's audio and hint
        // timing.
        super.render(delta);
        // Without a story there is nothing to play, so the player goes back to the roadmap.
        if (story == null) {
            // Waits until this screen is the active one, so nothing happens while it is only being
            // drawn by a transition.
            if (!leavingWithoutStory && game.getScreen() == this) {
                leavingWithoutStory = true;
                Gdx.app.log("StoryMission", "داستان برای " + letterId + " یافت نشد.");
                game.setScreen(new BalloonTransitionScreen(game, this, new IslandRoadmapScreen(game, letterId)));
            }
            return;
        }

        if (!introStarted && game.getScreen() == this) {
            introStarted = true;
            // Intro audio plays only while the intro is still on screen; otherwise the round's
            // main audio starts.
            if (introGroup != null && introGroup.hasParent() && !introDone) playStoryAudio(story.intro.introAudio);
            else if (currentRoundData != null) playStoryAudio(currentRoundData.mainAudio);
        }

        // The guide channel is idle when no guide clip exists or the last one has finished.
        boolean guideIdle = currentGuideMusic == null || !currentGuideMusic.isPlaying();
        if (pendingAudio != null && guideIdle) {
            String next = pendingAudio;
            pendingAudio = null;
            // A held learn clip starts only after the word clip before it has ended.
            playStoryAudio(next);
        } else if (finishWhenAudioDone && pendingAudio == null && guideIdle) {
            finishWhenAudioDone = false;
            // For example, after the last hotspot the word clip and then its learn clip play, and
            // 0.8 s later the round closes.
            winRoundAfter(0.8f);
        }

        if (introStarted && introDone && !roundSolved && !isIdleHandVisible && !hasPlayedOnceInRound) {
            idleTimer += delta;
            // The hint appears after 10 seconds without any touch in the round.
            if (idleTimer >= 10f) showIdleGuide();
        }
    }

    @Override
    protected void showIdleGuide() {
        if (hintTarget == null || hintTarget.getStage() == null) return;
        if (handGuideImage == null) {
            handGuideImage = new Image(tex("ui/handguid.png"));
            handGuideImage.setSize(100f, 193f);
            handGuideImage.setTouchable(Touchable.disabled);
        }
        // Points at the centre of the hint target, converted to stage coordinates.
        Vector2 p = hintTarget.localToStageCoordinates(new Vector2(hintTarget.getWidth() / 2f, hintTarget.getHeight() / 2f));
        if (hintTarget instanceof PathTraceActor) {
            // For a path, the hint points at the waypoint where tracing has to resume instead.
            Vector2 start = ((PathTraceActor) hintTarget).points.get(((PathTraceActor) hintTarget).reached);
            p = hintTarget.localToStageCoordinates(new Vector2(start));
        }
        // Shifting by half the hand's 100-unit width centres the hand image horizontally on the
        // point.
        animateHandAt(p.x - 50f, p.y - 120f);
        isIdleHandVisible = true;
    }

    // =========================================================================
    // Assets
    // =========================================================================
    /**
     * Loads through AppAssets.manager when the file exists; a missing or broken file gives a grey
     * placeholder so the round can still be played.
     */
    private Texture tex(String path) {
        if (notBlank(path)) {
            try {
                // An already loaded texture is returned as it is, without changing its filter.
                if (AppAssets.manager.isLoaded(path, Texture.class)) return AppAssets.manager.get(path, Texture.class);
                if (AppAssets.manager.getFileHandleResolver().resolve(path).exists()) {
                    AppAssets.manager.load(path, Texture.class);
                    // Blocks until this one texture has loaded, so a round can use pictures that
                    // AppAssets did not queue.
                    AppAssets.manager.finishLoadingAsset(path);
                    Texture t = AppAssets.manager.get(path, Texture.class);
                    t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                    return t;
                }
            } catch (Exception e) {
                Gdx.app.log("ASSET_ERROR", "فایل پیدا نشد: " + path);
            }
        }
        // The grey placeholder is made once per screen and shared by every missing picture.
        if (placeholderTexture == null) placeholderTexture = solidTexture(Color.LIGHT_GRAY, false);
        return placeholderTexture;
    }

    private Texture pixel() {
        if (pixelTexture == null) pixelTexture = solidTexture(Color.WHITE, false);
        return pixelTexture;
    }

    private Texture dotTex() {
        if (dotTexture == null) dotTexture = solidTexture(Color.WHITE, true);
        return dotTexture;
    }

    private Texture solidTexture(Color color, boolean circle) {
        // Fills use a 1x1 texture; dots use a 64x64 circle with radius 31.
        int size = circle ? 64 : 1;
        Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        pixmap.setColor(color);
        if (circle) pixmap.fillCircle(size / 2, size / 2, size / 2 - 1); else pixmap.fill();
        Texture t = new Texture(pixmap);
        // Linear filtering keeps the circle's edge smooth when dots are scaled to the line width.
        if (circle) t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        return t;
    }

    /**
     * Loads the clip as Music when its file exists and plays it through playGuideAudio.
     */
    private void playStoryAudio(String path) {
        if (!notBlank(path)) return;
        try {
            // A clip not already loaded is loaded as Music synchronously, so playGuideAudio can
            // use it at once.
            if (!AppAssets.manager.isLoaded(path, Music.class) && AppAssets.manager.getFileHandleResolver().resolve(path).exists()) {
                AppAssets.manager.load(path, Music.class);
                AppAssets.manager.finishLoadingAsset(path);
            }
        } catch (Exception e) {
            Gdx.app.log("Audio", "خطا در بارگذاری صدا: " + path);
        }
        // Called even when loading failed or the file was not found.
        playGuideAudio(path);
    }

    private void playSound(String path) {
        // Only sounds that are already loaded play; any other sound is silently skipped.
        if (AppAssets.manager.isLoaded(path, Sound.class)) AppAssets.manager.get(path, Sound.class).play();
    }

    /**
     * Fits the texture's aspect ratio into maxW x maxH; a placeholder gives the full box.
     */
    private float[] fitSize(Texture t, float maxW, float maxH) {
        // The placeholder and other 1-pixel textures have no useful aspect ratio, so they get the
        // whole box.
        if (t == null || t == placeholderTexture || t.getWidth() <= 1 || t.getHeight() <= 1) return new float[]{maxW, maxH};
        // The smaller ratio keeps the picture inside the box; a 400x200 picture in a 700x700 box
        // scales by 1.75 to 700x350.
        float scale = Math.min(maxW / t.getWidth(), maxH / t.getHeight());
        return new float[]{t.getWidth() * scale, t.getHeight() * scale};
    }

    private static Color parseColor(String hex) {
        if (hex != null) {
            try { return Color.valueOf(hex.trim()); } catch (Exception ignored) { }
        }
        // A missing or unparsable colour gives an opaque orange trail.
        return new Color(1f, 0.6f, 0.1f, 1f);
    }

    private static boolean notBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    @Override
    public void dispose() {
        super.dispose();
        // Only textures made by this screen are freed here; those in AppAssets.manager stay loaded
        // for other screens.
        if (placeholderTexture != null) placeholderTexture.dispose();
        if (pixelTexture != null) pixelTexture.dispose();
        if (dotTexture != null) dotTexture.dispose();
        placeholderTexture = pixelTexture = dotTexture = null;
    }
}
