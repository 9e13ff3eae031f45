/*
 * Describes a tracing lesson as shapes. Each shape is made of strokes, which are ordered lists of
 * float points, and has its own stroke texture, dots texture and audio paths.
 */
package ir.aldalin.game.logic;

import com.badlogic.gdx.utils.Array;

public class TracingLessonData {
    public String id;
    public String type;
    public Array<TracingShape> shapes;

    public static class TracingShape {
        public Array<TracingStroke> strokes;
        public String strokeTexturePath;
        public String dotsTexturePath;
        public String audioPath;
    }

    public static class TracingStroke {
        public Array<TracingPoint> points;
    }

    public static class TracingPoint {
        public float x;
        public float y;
    }
}
