/*
 * Lists one level's shadow pairs, each linking an id to a main image and its shadow image.
 */
package ir.aldalin.game.logic;

import com.badlogic.gdx.utils.Array;

public class ShadowLevelData {
    public String levelId;
    public Array<ShadowPair> pairs;

    public static class ShadowPair {
        public String id;
        public String mainImg;
        public String shadowImg;
    }
}
