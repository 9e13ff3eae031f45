/*
 * Wraps a list of unblock levels. Each level's blocks give a row and col, a length, an isVertical
 * orientation flag and an isTarget flag.
 */
package ir.aldalin.game.logic;

import com.badlogic.gdx.utils.Array;

public class UnblockLevelWrapper {
    public Array<UnblockLevelData> levels;

    public static class UnblockLevelData {
        public int id;
        public Array<UnblockBlockData> blocks;
    }

    public static class UnblockBlockData {
        public int row;
        public int col;
        public int length;
        public boolean isVertical;
        public boolean isTarget;
    }
}
