/*
 * Nests a letter's seek-and-find content three levels deep: rounds hold sub-images, and each
 * sub-image holds target points that each have a radius and a target text.
 */
package ir.aldalin.game.logic;

import com.badlogic.gdx.utils.Array;

public class SeekAndFindData {
    public String letterId;
    public Array<RoundData> rounds;

    public static class TargetPoint {
        public float x;
        public float y;
        public float radius;
        public String targetText;
    }


    /**
     * Each sub-image pairs its image with a preview image and an audio prompt.
     */
    public static class SubImageData {
        public String imagePath;
        public String previewImage;
        public String audioPrompt;
        public Array<TargetPoint> targetPoints;
    }

    public static class RoundData {
        public int roundNumber;
        public String title;
        public String skillType;
        public String contentType;
        public Array<SubImageData> images;
    }
}
