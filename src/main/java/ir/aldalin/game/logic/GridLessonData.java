/*
 * Has the same shape as the catch lesson data, but with letter image lists and a default target
 * score of 5.
 */
package ir.aldalin.game.logic;

import com.badlogic.gdx.utils.Array;

public class GridLessonData {
    public String id;
    public Array<String> correctLetterImages;
    public Array<String> wrongLetterImages;
    public String instructionAudio;

    public int targetScore = 5;
}
