/*
 * Holds one catch lesson's id, its correct and wrong image lists, an instruction audio and a
 * target score.
 */
package ir.aldalin.game.logic;

import com.badlogic.gdx.utils.Array;

public class CatchLessonData {
    public String id;
    public Array<String> correctImages;
    public Array<String> wrongImages;
    public String instructionAudio;

    public int targetScore = 10;
}
