/*
 * Plays the story mini-game without the splash. TestGame sets up only a sprite batch, a stub asset
 * manager, the default bitmap font and the global HUD, and the stub hands out one small plain
 * texture for any texture that was never loaded. One test plays the beh story from data/story.json
 * through its discovery, choice, puzzle and path rounds by firing input at named actors, and
 * expects no mistakes and then a confetti transition. The other builds a two-round choice story in
 * code and checks that a wrong pick counts a mistake without advancing. Input is fired on the
 * render thread while the test thread polls currentRound.
 */
package ir.aldalin.game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.utils.Json;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.HeadlessGameRunner;
import ir.aldalin.game.logic.StoryMissionData;
import ir.aldalin.game.managers.AppAssets;
import ir.aldalin.game.managers.GlobalHud;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;

public class StoryMissionGameScreenTest {
    private static TestGame game;

    /** Hands out a plain texture for any UI texture that was never loaded, so shared HUD code runs. */
    static class StubAssetManager extends AssetManager {
        /**
         * Created on the first miss and then returned for every later one.
         */
        private Texture plain;

        @SuppressWarnings("unchecked")
        @Override
        public synchronized <T> T get(String fileName, Class<T> type) {
            // A null name or a texture not loaded counts as missing; every other request goes to
            // the real manager.
            if (type == Texture.class && (fileName == null || !isLoaded(fileName, type))) {
                if (plain == null) {
                    // A 4×4 RGBA8888 pixmap is uploaded as a texture and then disposed, since the
                    // texture keeps its own copy on the GPU.
                    Pixmap p = new Pixmap(4, 4, Pixmap.Format.RGBA8888);
                    plain = new Texture(p);
                    p.dispose();
                }
                return (T) plain;
            }
            return super.get(fileName, type);
        }
    }

    static class TestGame extends AldalinGame {
        @Override
        public void create() {
            // create is replaced entirely, so no splash or asset loading runs; only what the story
            // screen and the HUD need here is set up.
            batch = new SpriteBatch();
            AppAssets.manager = new StubAssetManager();
            // Both font fields point to the same default BitmapFont.
            AppAssets.persianFont = AppAssets.persianFontRegular = new BitmapFont();
            globalHud = new GlobalHud(this);
        }
    }

    @BeforeClass
    public static void startGame() throws Exception {
        game = new TestGame();
        HeadlessGameRunner.start(game);
        // globalHud being set shows create has run; the wait fails after 20000 ms.
        HeadlessGameRunner.waitFor(() -> game.globalHud != null, 20000);
    }

    @SuppressWarnings("unchecked")
    private static StoryMissionData loadBehStory() {
        // Reads data/story.json as a list of StoryMissionData and returns the entry whose storyId
        // is "beh", or null if none is.
        ArrayList<StoryMissionData> stories = new Json().fromJson(ArrayList.class, StoryMissionData.class, Gdx.files.internal("data/story.json"));
        for (StoryMissionData s : stories) if ("beh".equals(s.storyId)) return s;
        return null;
    }

    private static StoryMissionGameScreen open(StoryMissionData story) throws Exception {
        return HeadlessGameRunner.onRenderThread(() -> {
            // The screen is built for letter "beh", pin "beh_game_7" in alphabet mode, with
            // whatever story is passed in.
            StoryMissionGameScreen screen = new StoryMissionGameScreen(game, "beh", "beh_game_7", BaseMiniGameScreen.GameMode.ALPHABET_MODE, story);
            game.setScreen(screen);
            return screen;
        });
    }

    /**
     * The event carries stage coordinates, pointer 0 and button 0, so listeners that read the
     * position, such as drags, see the given point; it is fired at the actor itself with no hit
     * test.
     */
    private static void fire(Actor actor, InputEvent.Type type, Vector2 stagePoint) {
        InputEvent e = new InputEvent();
        e.setType(type);
        e.setStage(actor.getStage());
        e.setStageX(stagePoint.x);
        e.setStageY(stagePoint.y);
        e.setPointer(0);
        e.setButton(0);
        actor.fire(e);
    }

    private static Vector2 centre(Actor a) {
        // The actor's local centre converted to stage coordinates serves as the touch point.
        return a.localToStageCoordinates(new Vector2(a.getWidth() / 2f, a.getHeight() / 2f));
    }

    private static void tap(StoryMissionGameScreen screen, String name) throws Exception {
        HeadlessGameRunner.onRenderThread(() -> {
            Actor a = screen.stage.getRoot().findActor(name);
            assertNotNull(name, a);
            fire(a, InputEvent.Type.touchDown, centre(a));
            fire(a, InputEvent.Type.touchUp, centre(a));
            return null;
        });
    }

    private static void waitForRound(StoryMissionGameScreen screen, int round) throws Exception {
        // currentRound counts from 1, so waiting for round n means round n − 1 has ended; the wait
        // fails after 10000 ms.
        HeadlessGameRunner.waitFor(() -> screen.currentRound == round, 10000);
    }

    private static String choiceName(StoryMissionGameScreen screen, boolean correct) throws Exception {
        return HeadlessGameRunner.onRenderThread(() -> {
            // Choices are shuffled on screen; each choice actor carries its LogicChoice.
            for (int i = 0; i < 10; i++) {
                Actor a = screen.stage.getRoot().findActor("choice_" + i);
                if (a != null && ((StoryMissionData.LogicChoice) a.getUserObject()).isCorrect == correct) return "choice_" + i;
            }
            return null;
        });
    }

    @Test
    public void storyPlaysThroughToItsEnd() throws Exception {
        StoryMissionData story = loadBehStory();
        assertNotNull(story);
        StoryMissionGameScreen screen = open(story);
        // The beh story is expected to hold four rounds.
        assertEquals(4, screen.totalRounds);

        // The intro is tapped first, before any hotspot.
        tap(screen, "storyIntro");
        // DISCOVERY: tap every word picture.
        for (int i = 0; i < story.rounds.get(0).hotspots.size(); i++) tap(screen, "hotspot_" + i);
        waitForRound(screen, 2);
        // LOGIC_CHOICE: tap the correct picture.
        tap(screen, choiceName(screen, true));
        waitForRound(screen, 3);
        // PUZZLE: drag every piece onto its slot.
        HeadlessGameRunner.onRenderThread(() -> {
            for (int i = 0; i < story.rounds.get(2).puzzlePieces.size(); i++) {
                Actor piece = screen.stage.getRoot().findActor("piece_" + i);
                Actor slot = screen.stage.getRoot().findActor("slot_" + i);
                fire(piece, InputEvent.Type.touchDown, centre(piece));
                // A single drag event moves the touch straight to the slot's centre before
                // release.
                fire(piece, InputEvent.Type.touchDragged, centre(slot));
                fire(piece, InputEvent.Type.touchUp, centre(slot));
            }
            return null;
        });
        waitForRound(screen, 4);
        // PATH: trace the waypoints from the top end.
        HeadlessGameRunner.onRenderThread(() -> {
            Actor path = screen.stage.getRoot().findActor("pathTrace");
            ArrayList<Vector2> pts = new ArrayList<>();
            for (StoryMissionData.PathData.Waypoint w : story.rounds.get(3).pathData.waypoints) pts.add(new Vector2(w.x, w.y));
            // The list is reversed when the first waypoint has the smaller y, so the trace starts
            // at the end with the larger y, the top in y-up stage coordinates.
            if (pts.get(0).y < pts.get(pts.size() - 1).y) java.util.Collections.reverse(pts);
            // Waypoints are in the path actor's local coordinates; each is copied because
            // localToStageCoordinates overwrites the vector it is given.
            fire(path, InputEvent.Type.touchDown, path.localToStageCoordinates(new Vector2(pts.get(0))));
            for (Vector2 p : pts) fire(path, InputEvent.Type.touchDragged, path.localToStageCoordinates(new Vector2(p)));
            fire(path, InputEvent.Type.touchUp, path.localToStageCoordinates(new Vector2(pts.get(pts.size() - 1))));
            return null;
        });
        // Round 5 is one past the story's four rounds, so the last round has ended.
        waitForRound(screen, 5);
        assertEquals(0, screen.totalMistakesInPin);
        // After the last round the pin is finished and the confetti transition takes over.
        HeadlessGameRunner.waitFor(() -> game.getScreen() instanceof ConfettiTransitionScreen, 10000);
    }

    @Test
    public void wrongChoiceDoesNotAdvance() throws Exception {
        StoryMissionData story = new StoryMissionData();
        story.storyId = "story_test";
        story.rounds = new ArrayList<>();
        StoryMissionData.StoryRoundData round = new StoryMissionData.StoryRoundData();
        round.roundType = StoryMissionGameScreen.ROUND_LOGIC_CHOICE;
        round.logicChoices = new ArrayList<>();
        for (boolean correct : new boolean[]{true, false}) {
            StoryMissionData.LogicChoice c = new StoryMissionData.LogicChoice();
            c.imgRoute = "images/story/none.png";
            c.isCorrect = correct;
            round.logicChoices.add(c);
        }
        story.rounds.add(round);
        // The same round is added twice, giving two identical choice rounds so the second can show
        // the advance after the correct pick.
        story.rounds.add(round);
        StoryMissionGameScreen screen = open(story);

        tap(screen, choiceName(screen, false));
        // Two seconds of real time pass so that any delayed advance would already have happened
        // before the round is checked.
        Thread.sleep(2000);
        // currentRound is read on the render thread; still 1 means the wrong pick did not end the
        // round.
        assertEquals(1, (int) HeadlessGameRunner.onRenderThread(() -> screen.currentRound));
        assertEquals(1, screen.totalMistakesInPin);

        tap(screen, choiceName(screen, true));
        waitForRound(screen, 2);
    }
}
