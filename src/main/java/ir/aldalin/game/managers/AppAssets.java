package ir.aldalin.game.managers;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.utils.Array;

import ir.aldalin.game.logic.CatchLessonData;
import ir.aldalin.game.logic.ColorConnectLevelData;
import ir.aldalin.game.logic.CreativeSceneData;
import ir.aldalin.game.logic.GameData;
import ir.aldalin.game.logic.GridLessonData;
import ir.aldalin.game.logic.LetterData;
import ir.aldalin.game.logic.MissingPartsLevelData;
import ir.aldalin.game.logic.PinData;
import ir.aldalin.game.logic.PuzzleLevelData;
import ir.aldalin.game.logic.SequenceLevelData;
import ir.aldalin.game.logic.ShadowLevelData;
import ir.aldalin.game.logic.SortingLessonData;
import ir.aldalin.game.logic.StoryMissionData;
import ir.aldalin.game.logic.TracingLessonData;
import ir.aldalin.game.logic.UnboxingData;

import java.util.ArrayList;

public class AppAssets {
    public static AssetManager manager = new AssetManager();
    public static BitmapFont persianFont;
    public static BitmapFont persianFontRegular;

    public static ArrayList<LetterData> lettersData;
    public static ArrayList<GameData> assetsData;
    public static ArrayList<TracingLessonData> numberLessonsData;
    public static ArrayList<TracingLessonData> letterLessonsData;
    public static ArrayList<ColorConnectLevelData> colorConnectLevelsData;
    public static Array<ShadowLevelData> shadowLevelsData;
    public static Array<SequenceLevelData> sequenceData;
    public static Array<PuzzleLevelData> puzzleLevelsData;
    public static Array<MissingPartsLevelData> missingPartsData;
    public static Array<CreativeSceneData> creativeSceneData;
    public static ArrayList<PinData> roadmapData;
    public static ArrayList<StoryMissionData> storiesData;
    public static ArrayList<UnboxingData> unboxingDataList;
    public static ArrayList<TracingLessonData> tracingDataList;
    public static ArrayList<SortingLessonData> sortingDataList;
    public static ArrayList<GridLessonData> gridDataList;
    public static ArrayList<CatchLessonData> catchDataList;

    public static void load() {
    }

    public static void loadJsonData() {
    }

    public static String getAvatarPath(String gender, String skin, String hairColor, int style) {
        return null;
    }

    public static String getBoxPath(String color) {
        return null;
    }

    public static void loadDynamicAvatar(String path) {
    }

    public static void dispose() {
    }
}
