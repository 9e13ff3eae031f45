/*
 * Pairs one image path with one audio path; UnboxingData keeps a list of these as helpers.
 */
package ir.aldalin.game.logic;

public class HelperItem {
    public String imagePath;
    public String audioPath;
}
