/*
 * Holds a sequence level's background and items, and each item carries its own orderIndex apart
 * from its place in the array.
 */
package ir.aldalin.game.logic;

import com.badlogic.gdx.utils.Array;

public class SequenceLevelData {
    public String levelId;
    public String bgImage;
    public Array<SequenceItem> sequence;

    public static class SequenceItem {
        public String id;
        public String img;
        public int orderIndex;
    }
}
