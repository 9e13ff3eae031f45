/*
 * Holds one letter's id and two character strings, a category, an int order, the picture width and
 * height as ints, a region name, and eight path fields for its assets.
 */
package ir.aldalin.game.logic;

public class LetterData {
    public String id;
    public String character;
    public String imagePath;
    public String bigPath;
    public String audioPath;
    public String picPath;
    public String smallPath;
    public String mapPath;
    public String introducePath;
    public String boxIntroPath;
    public String category;
    public int order;
    public String character2;
    public int picWidth;
    public int picHeight;
    public String regionName;

}
