package ir.aldalin.game.screens;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.HeadlessGameRunner;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

public class AvatarScreenTest {
    private static Object field(Object owner, String name) throws Exception {
        Field f = AvatarScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void click(Actor a) {
        for (EventListener l : a.getListeners()) if (l instanceof ClickListener) ((ClickListener) l).clicked(new InputEvent(), 0, 0);
    }

    @Test
    public void nextOrBackRightAfterPickingAGenderKeepsThatStepsRow() throws Exception {
        AldalinGame game = new AldalinGame();
        HeadlessGameRunner.start(game);
        // A new player goes from the splash to the avatar maker.
        HeadlessGameRunner.waitFor(() -> game.getScreen() instanceof AvatarScreen && (Boolean) field(game.getScreen(), "introStarted"), 60000);
        Object[] seen = HeadlessGameRunner.onRenderThread(() -> {
            AvatarScreen screen = (AvatarScreen) game.getScreen();
            // Each press comes 0.1 s after the pick, before the 0.6 s move (and its delayed skin row) ends.
            Object[] after = new Object[3];
            String[] buttons = {"btnBack", "btnNext"};
            for (int i = 0; i < 2; i++) {
                click((Actor) field(screen, "boyImage"));
                screen.render(0.1f);
                click((Actor) field(screen, buttons[i]));
                for (int f = 0; f < 20; f++) screen.render(0.1f);
                after[i] = ((List<?>) field(screen, "currentOptionButtons")).size();
                if (i == 0) after[2] = ((Actor) field(screen, "girlImage")).isVisible();
            }
            return after;
        });
        // Back leaves the gender step with no option row and both avatars to pick from; Next shows
        // the six hair styles, which the two skin buttons do not replace.
        assertEquals(0, seen[0]);
        assertEquals(true, seen[2]);
        assertEquals(6, seen[1]);
    }
}
