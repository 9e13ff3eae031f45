/*
 * Describes one grid level of rows by cols, where each dot entry joins two grid points, p1 and p2,
 * under one hex color string.
 */
package ir.aldalin.game.logic;

import com.badlogic.gdx.utils.Array;

public class ColorConnectLevelData {
    public int levelId;
    public int rows;
    public int cols;

    public Array<DotData> dots;

    public static class DotData {
        public GridPointData p1;
        public GridPointData p2;
        public String colorHex;
    }

    public static class GridPointData {
        public int r;
        public int c;
    }
}
