/*
 * Describes one story mission: an intro, a default background with a float size, and a list of
 * rounds. Each round is tagged by a roundType string and can hold hotspots, logic choices, puzzle
 * pieces and a path. Unlike the other data holders here, it uses java.util ArrayList and List
 * instead of libGDX Array.
 */
package ir.aldalin.game.logic;

import java.util.ArrayList;
import java.util.List;

public class StoryMissionData {

    public String storyId;
    public IntroData intro;
    public DefaultBackground defaultBackground;
    public ArrayList<StoryRoundData> rounds;

    public static class DefaultBackground {
        public String imgRoute;
        public float width;
        public float height;
    }

    public static class IntroData {
        public String introAudio;
        public String characterImg;
    }

    public static class StoryRoundData {
        public String roundType;
        public String mainAudio;
        public String mainImage;
        public String mainImagepiece;

        public String bgImage;

        public ArrayList<HotspotData> hotspots;
        public ArrayList<LogicChoice> logicChoices;
        public ArrayList<PuzzlePiece> puzzlePieces;
        public PathData pathData;
    }

    /**
     * A path is an ordered waypoint list plus a startFromTop flag, a trail color, a thickness and
     * a tolerance radius.
     */
    public static class PathData {
        public boolean startFromTop;
        public String trailColor;
        public float pathThickness;
        public float toleranceRadius; // شعاع قابل قبول
        public List<Waypoint> waypoints;

        public static class Waypoint {
            public float x;
            public float y;
        }
    }
    /**
     * A hotspot pairs a word's audio with its visual element and a separate learn audio.
     */
    public static class HotspotData {
        public float x, y;
        public String wordAudio;
        public VisualElement wordVisual;

        public String learnAudio; // فایل صوتی آموزش
    }

    public static class VisualElement {
        public String imgRoute;
        public float width;
        public float height;
    }



    public static class LogicChoice {
        public String imgRoute;
        public boolean isCorrect;
    }

    /**
     * Each puzzle piece pairs a piece image with its slot image.
     */
    public static class PuzzlePiece {
        public String pieceImg;
        public String slotImg;
        public float x, y;
    }
}
