/*
 * Describes one missing-parts level: a main image with a float width and height, a target area
 * given by its size and offset, a correct part id, and the part options.
 */
package ir.aldalin.game.logic;

import com.badlogic.gdx.utils.Array;

public class MissingPartsLevelData {
    public String levelId;
    public String mainImage;

    public float mainImgWidth;
    public float mainImgHeight;

    public float targetWidth;
    public float targetHeight;
    public float targetOffsetX;
    public float targetOffsetY;

    public String correctPartId;
    public Array<PartOption> options;

    /**
     * Each option's string id is the same kind of value that correctPartId holds; it is not an
     * index into options.
     */
    public static class PartOption {
        public String id;
        public String img;
    }
}
