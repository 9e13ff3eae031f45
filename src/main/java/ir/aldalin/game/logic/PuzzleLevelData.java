/*
 * Names a puzzle level's outline and image, with counts of rows and cols.
 */
package ir.aldalin.game.logic;

public class PuzzleLevelData {
    public String levelId;
    public String puzzleOutline;
    public String puzzleImage;
    public int rows;
    public int cols;
}
