/*
 * Exercises single mini-game screens in the running game: the idle hand guide in a later round,
 * the pulse after a correct tap, texture release between colour-sorting rounds, and one finish
 * when the last items land in the same frame. Each test opens a pin with open, which goes through
 * launchMiniGame and the balloon transition's nextScreen, then drives frames at 60 per second
 * through render and reaches private members with field and call.
 */
package ir.aldalin.game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.HeadlessGameRunner;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MiniGameScreensTest {
    private static AldalinGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = new AldalinGame();
        HeadlessGameRunner.start(game);
        HeadlessGameRunner.waitFor(() -> game.getScreen() != null && !(game.getScreen() instanceof SplashScreen), 60000);
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Invokes the first declared method with that name on the owner's runtime class, ignoring
     * parameter types, so an overloaded name is ambiguous and a method declared only in a
     * superclass is not found.
     */
    private static Object call(Object owner, String name, Object... args) throws Exception {
        for (Method m : owner.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(owner, args); }
        }
        throw new NoSuchMethodException(name);
    }

    /** Opens the pin's game as the roadmap does and shows it; runs on the render thread. */
    private static BaseMiniGameScreen open(String pinId) throws Exception {
        // The letter id is passed as null, so only the pin id selects the game here.
        game.gameManager.launchMiniGame(game, null, pinId);
        BaseMiniGameScreen screen = (BaseMiniGameScreen) field(BalloonTransitionScreen.class, game.getScreen(), "nextScreen");
        game.setScreen(screen);
        // One second of frames lets the first round build before the test acts on it.
        render(screen, 1f);
        return screen;
    }

    private static void render(BaseMiniGameScreen screen, float seconds) {
        // Runs round(seconds × 60) frames of 1/60 s each: 0.5 s gives 30 frames, 11 s gives 660.
        for (int i = 0; i < Math.round(seconds * 60); i++) screen.render(1 / 60f);
    }

    @Test
    public void idleHandShowsAgainAfterTheFirstRound() throws Exception {
        HeadlessGameRunner.onRenderThread(() -> {
            BaseMiniGameScreen screen = open("beh_game_2");
            // Round one is ended at once; eleven seconds of untouched frames in round two must
            // bring the hand guide back onto the stage.
            screen.onRoundWon();
            render(screen, 11f);
            assertNotNull("hand on the stage in round 2", screen.handGuideImage.getStage());
            return null;
        });
    }

    @Test
    public void answerAndTickBothPulseAfterTheCorrectTap() throws Exception {
        HeadlessGameRunner.onRenderThread(() -> {
            BaseMiniGameScreen screen = open("beh_game_1");
            Image answer = (Image) field(OddOneOutGameScreen.class, screen, "oddOneImageRef");
            call(screen, "handleCorrectChoice", answer);
            // The tick is taken as the stage root's last child, so this relies on
            // handleCorrectChoice adding it last.
            Actor tick = screen.stage.getRoot().getChildren().peek();
            render(screen, 0.5f);
            // After the tick's 0.4 s grow-in, both pulse up to 1.15.
            float answerMax = 0, tickMax = 0;
            // Sixty frames cover 1 s; since a pulse rises and falls, the highest scale seen, not
            // the last, is compared with 1.1.
            for (int i = 0; i < 60; i++) { screen.render(1 / 60f); answerMax = Math.max(answerMax, answer.getScaleX()); tickMax = Math.max(tickMax, tick.getScaleX()); }
            assertTrue("answer max scale " + answerMax + ", tick max scale " + tickMax, answerMax > 1.1f && tickMax > 1.1f);
            return null;
        });
    }

    @Test
    public void colorSortingRoundsReleaseTheirTextures() throws Exception {
        HeadlessGameRunner.onRenderThread(() -> {
            BaseMiniGameScreen screen = open("beh_game_3");
            // The count is taken with round one showing; after onRoundWon and a second of frames,
            // round two must show with the same count, so a round's textures are freed when it
            // ends.
            int textures = Texture.getNumManagedTextures();
            screen.onRoundWon();
            render(screen, 1f);
            assertEquals(textures, Texture.getNumManagedTextures());
            return null;
        });
    }

    @Test
    public void lastItemsLandingTogetherFinishThePinOnce() throws Exception {
        HeadlessGameRunner.onRenderThread(() -> {
            BaseMiniGameScreen screen = open("beh_game_3");
            // Rounds are won until the last one is current, with 2 s of frames after each so the
            // next round is built.
            while (screen.currentRound < screen.totalRounds) { screen.onRoundWon(); render(screen, 2f); }
            @SuppressWarnings("unchecked")
            List<Image> bins = (List<Image>) field(ColorSortingGameScreen.class, screen, "binImages");
            List<Image> items = new ArrayList<>();
            // Each child of the white box table is a Container wrapping one item Image.
            for (Actor c : ((Table) field(ColorSortingGameScreen.class, screen, "whiteBoxTable")).getChildren()) items.add((Image) ((Container<?>) c).getActor());
            // Items are dropped one by one into their bins, and the last two within the same frame.
            for (int i = 0; i < items.size(); i++) {
                // An item's bin is the one whose user object equals the item's; handleCorrectDrop
                // is called directly instead of through a drag.
                for (Image bin : bins) if (bin.getUserObject().equals(items.get(i).getUserObject())) { call(screen, "handleCorrectDrop", items.get(i), bin); break; }
                // Frames run after every drop except the last two, so those two land with no frame
                // between them.
                if (i < items.size() - 2) render(screen, 0.5f);
            }
            render(screen, 2f);
            // totalRounds + 1 means the finish advanced the round counter exactly once.
            assertEquals(screen.totalRounds + 1, screen.currentRound);
            return null;
        });
    }
}
