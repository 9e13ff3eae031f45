/*
 * Checks that the alef discovery mini-game loads each word image only once however often its items
 * are tapped, and that disposing the screen brings the managed texture count back to where it
 * started. The pin is launched as the roadmap does, the screen is taken out of the balloon
 * transition, two rounds are forced through onRoundWon by reflection, and the third round's items
 * are tapped in two passes while Texture.getNumManagedTextures is compared at each stage.
 */
package ir.aldalin.game.screens;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.math.Vector2;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.HeadlessGameRunner;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class LetterDiscoveryGameScreenTest {
    private static AldalinGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = new AldalinGame();
        HeadlessGameRunner.start(game);
        HeadlessGameRunner.waitFor(() -> game.getScreen() != null && !(game.getScreen() instanceof SplashScreen), 60000);
    }

    /**
     * A bare event of the given type is fired at the actor on its stage, with no coordinates; the
     * item listeners need only the touchDown and touchUp types.
     */
    private static void tap(Actor a, InputEvent.Type type) {
        InputEvent e = new InputEvent();
        e.setType(type);
        e.setStage(a.getStage());
        a.fire(e);
    }

    @Test
    public void imagesLoadedFromFilesAreKeptOncePerPathAndReleasedWithTheScreen() throws Exception {
        HeadlessGameRunner.onRenderThread(() -> {
            game.gameManager.launchMiniGame(game, "alef", "alef_game_1");
            Field next = BalloonTransitionScreen.class.getDeclaredField("nextScreen");
            next.setAccessible(true);
            LetterDiscoveryGameScreen screen = (LetterDiscoveryGameScreen) next.get(game.getScreen());
            // The count is taken before setScreen, so everything the screen creates once shown
            // counts toward the release check at the end.
            int before = Texture.getNumManagedTextures();
            game.setScreen(screen);
            // Rounds one and two end through the win path; round three shows the word items.
            Method won = BaseMiniGameScreen.class.getDeclaredMethod("onRoundWon");
            won.setAccessible(true);
            for (int round = 0; round < 2; round++) {
                for (int i = 0; i < 40; i++) screen.render(0.1f);
                won.invoke(screen);
            }
            for (int i = 0; i < 40; i++) screen.render(0.1f);
            Field group = LetterDiscoveryGameScreen.class.getDeclaredField("matchingMainGroup");
            group.setAccessible(true);
            int afterFirstTaps = 0;
            // Each pass taps every item, so each tap shows that item's word image again.
            for (int pass = 0; pass < 2; pass++) {
                for (Actor a : ((Group) group.get(screen)).getChildren()) {
                    // Only children carrying a Vector2 user object are treated as word items;
                    // other actors in the group are skipped.
                    if (!(a.getUserObject() instanceof Vector2)) continue;
                    tap(a, InputEvent.Type.touchDown);
                    tap(a, InputEvent.Type.touchUp);
                }
                // The first pass may load new textures; its count is the baseline the second pass
                // must match exactly.
                if (pass == 0) afterFirstTaps = Texture.getNumManagedTextures();
            }
            assertEquals("tapping the items again loads no new texture", afterFirstTaps, Texture.getNumManagedTextures());
            // The screen is hidden by setting a null screen before it is disposed, so the game no
            // longer holds it.
            game.setScreen(null);
            screen.dispose();
            assertEquals("the screen's own textures are released", before, Texture.getNumManagedTextures());
            return null;
        });
    }
}
