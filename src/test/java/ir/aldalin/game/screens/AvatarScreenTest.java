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
    public void nextRightAfterPickingAGenderKeepsTheHairStyleRow() throws Exception {
        AldalinGame game = new AldalinGame();
        HeadlessGameRunner.start(game);
        // A new player goes from the splash to the avatar maker.
        HeadlessGameRunner.waitFor(() -> game.getScreen() instanceof AvatarScreen && (Boolean) field(game.getScreen(), "introStarted"), 60000);
        List<?> row = HeadlessGameRunner.onRenderThread(() -> {
            AvatarScreen screen = (AvatarScreen) game.getScreen();
            click((Actor) field(screen, "boyImage"));
            screen.render(0.1f);
            click((Actor) field(screen, "btnNext"));
            // The gender move (and its delayed skin row) has run its 0.6 s.
            for (int i = 0; i < 20; i++) screen.render(0.1f);
            return (List<?>) field(screen, "currentOptionButtons");
        });
        // The six hair styles stay; the two skin buttons do not replace them.
        assertEquals(6, row.size());
    }
}
