package ir.aldalin.game.logic;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

public class TracingPatternGeneratorTest {
    @Test
    public void threeSegmentPathsEndAsFarApartAsTheirStepsReach() {
        // Three segments move x twice and y once: at most 447 apart with step 200 (level 3), 223 with step 100 (level 18).
        for (int i = 0; i < 20; i++) {
            for (int level : new int[]{3, 18}) {
                Array<Vector2> path = TracingPatternGenerator.generateRandomPath(level);
                assertTrue(level + ": " + path, path.first().dst(path.peek()) >= (level == 3 ? 447f : 223f));
            }
        }
    }
}
