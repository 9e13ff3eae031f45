/*
 * A flat record for one game entry: id, category, three title strings, a file, a color, an animal
 * type and four linked ids.
 */
package ir.aldalin.game.logic;

public class GameData {
    public String id;
    public String category;
    public String titleFa;
    public String titleAr;
    public String titleEn;
    public String file;
    public String color;

    public String animalType;

    public String linkedAnimalId;
    public String linkedToolId;
    public String linkedHomeId;
    public String linkedJobId;
}
