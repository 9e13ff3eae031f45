/*
 * Holds one letter's unboxing content: an intro audio, letter images, a list of float start times,
 * helper items, and a visual task whose options are each flagged isCorrect.
 */
package ir.aldalin.game.logic;

import java.util.ArrayList;

public class UnboxingData {
    public String letterId;
    public String letterIntroAudio;
    public ArrayList<String> letterImages;
    public ArrayList<Float> imageStartTimes;
    public ArrayList<HelperItem> helpers;
    public VisualTaskData visualTask;

    public static class VisualTaskData {
        public String mainImage;
        public String audioPath;
        public ArrayList<VisualTaskOption> options;
    }

    public static class VisualTaskOption {
        public String imagePath;
        public boolean isCorrect;
    }
}
