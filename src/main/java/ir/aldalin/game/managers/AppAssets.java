/*
 * Holds the shared AssetManager, the two Persian fonts and the JSON data lists. load reads the data,
 * builds the fonts and queues the shared textures and sounds that screens get without loading them.
 */
package ir.aldalin.game.managers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.utils.Json;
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

/**
 * Loads everything screens share into static fields. load first parses each data JSON file into
 * typed lists through readArray and readList. It then builds the two fonts only while they are
 * still null, and queues the fixed texture, sound and music lists plus every image path named in
 * the letter, shadow, sequence, puzzle, missing-part and creative-scene data. Queued assets are
 * only registered with the AssetManager and can be fetched with get once it has finished loading
 * them. dispose unloads every managed asset and drops the fonts, so a later load rebuilds both.
 */
public class AppAssets {
    /**
     * One manager instance for the whole game; screens fetch shared assets from it and can also
     * load single files into it synchronously.
     */
    public static AssetManager manager = new AssetManager();
    /**
     * Bold face at 48 px, built by load from the bundled bold TTF; stays null until load runs and
     * again after dispose.
     */
    public static BitmapFont persianFont;
    /**
     * Regular face at 40 px, built the same way from the regular TTF.
     */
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

    /** Shared textures queued by load; screens get these without loading them themselves. */
    private static final String[] TEXTURES = {
            "avatar/boy_lb1.png", "avatar/boyglass.png", "avatar/girl_lb1.png", "avatar/glassno.png",
            "avatar/glassyes.png", "avatar/selection_ring.png", "avatar/skin_dark.png", "avatar/skin_light.png",
            "images/tracing/trace_car.png", "ui/bazaar.png", "ui/bg.jpg", "ui/bg_1000in800.png",
            "ui/bg_avatar.jpg", "ui/bg_colorsorting.png", "ui/bg_island.jpg", "ui/bg_island_ar.jpg",
            "ui/bg_level.png", "ui/bg_panel_4in4.png", "ui/bg_panel_500.png", "ui/bg_panel_letter.png",
            "ui/bg_panel_purple.png", "ui/bg_panel_white.png", "ui/bk_star.png", "ui/blockme.png", "ui/box.png",
            "ui/box_base.png", "ui/box_lid.png", "ui/btn_back.png", "ui/btn_home.png", "ui/btn_menu.png",
            "ui/btn_next.png", "ui/btn_parent.png", "ui/btn_roadmap.png", "ui/card_500.png", "ui/check.png",
            "ui/cups.png", "ui/currectchoice.png", "ui/direction_bg.png", "ui/directionchoice_bg.png",
            "ui/eitaa.png", "ui/eitaa_icon.png", "ui/enter_code.png", "ui/exit.png", "ui/expireday.png",
            "ui/fg_panel.png", "ui/gozaresh_hozor.png", "ui/gozaresh_koli.png", "ui/gozaresh_rouz.png",
            "ui/gozaresh_saat.png", "ui/handguid.png", "ui/kharid.png", "ui/kharid_emkanat.jpg",
            "ui/kharid_header.jpg", "ui/levelup.png", "ui/lock.png", "ui/logo.png", "ui/mob_input.png",
            "ui/morabi.png", "ui/myket.png", "ui/nok.png", "ui/ok.png", "ui/pathfinder.png", "ui/pin_gray.png",
            "ui/pin_orange.png", "ui/pin_purple.png", "ui/privacy.png", "ui/profile_bg.png",
            "ui/progress_bg.png", "ui/progress_check.png", "ui/progress_current.png", "ui/progress_line.png",
            "ui/progress_node.png", "ui/question_mark.png", "ui/splash.jpg", "ui/star.png", "ui/starmini.png",
            "ui/sub_input.png", "ui/tamas.png", "ui/target.png", "ui/timer.png", "ui/unblockme.png",
            "ui/uncheck.png", "ui/youzinhelp.png"};
    /**
     * Short effects loaded as Sound, which libGDX keeps fully in memory so they can be played many
     * times at once.
     */
    private static final String[] SOUNDS = {
            "audio/assets/click.mp3", "audio/assets/crowd.mp3", "audio/assets/ding.mp3",
            "audio/assets/negative.mp3", "audio/assets/pop.mp3", "audio/assets/select.mp3",
            "audio/assets/timing.mp3", "audio/assets/win.mp3"};
    /**
     * Longer clips (greetings, background music, round narration) loaded as Music, which libGDX
     * streams rather than decoding whole into memory.
     */
    private static final String[] MUSIC = {
            "audio/assets/bg_music.mp3", "audio/assets/car.mp3", "audio/assets/greet_afternoon.mp3",
            "audio/assets/greet_early_morning.mp3", "audio/assets/greet_frequent_same_day.mp3",
            "audio/assets/greet_general.mp3", "audio/assets/greet_late_night.mp3",
            "audio/assets/greet_morning.mp3", "audio/assets/greet_pre_sleep.mp3",
            "audio/assets/greet_return_1_day.mp3", "audio/assets/greet_return_2_3_days.mp3",
            "audio/assets/greet_return_long_absence.mp3", "audio/assets/greet_streak_day_2.mp3",
            "audio/assets/greet_streak_day_3.mp3", "audio/assets/parent.mp3",
            "audio/rounds/balloon_cluster.mp3", "audio/rounds/balloon_jumping.mp3",
            "audio/rounds/balloon_memory.mp3", "audio/rounds/balloon_rising.mp3",
            "audio/rounds/balloon_roulette.mp3", "audio/rounds/car.mp3", "audio/rounds/catch.mp3",
            "audio/rounds/connect.mp3", "audio/rounds/grid.mp3", "audio/rounds/letter.mp3",
            "audio/rounds/mainscreen.mp3", "audio/rounds/memory2in2.mp3", "audio/rounds/memoryrecall.mp3",
            "audio/rounds/missing.mp3", "audio/rounds/number.mp3", "audio/rounds/oddone.mp3",
            "audio/rounds/path.mp3", "audio/rounds/pattern.mp3", "audio/rounds/puzzle.mp3",
            "audio/rounds/scene.mp3", "audio/rounds/sequence.mp3", "audio/rounds/shadow.mp3",
            "audio/rounds/sher.mp3", "audio/rounds/sorting.mp3", "audio/rounds/unblock.mp3",
            "audio/rounds/unboxing.mp3"};

    /** ASCII, the basic Arabic block (letters, Persian digits) and the Persian presentation forms for the generated fonts. */
    private static String fontCharacters() {
        // Starting from FreeType's default set keeps Latin letters, digits and punctuation
        // available next to the Persian glyphs.
        StringBuilder sb = new StringBuilder(FreeTypeFontGenerator.DEFAULT_CHARS);
        // 256 characters of the basic Arabic block.
        for (char c = '\u0600'; c <= '\u06FF'; c++) sb.append(c);
        // 688 characters of the first presentation-forms block, the contextual shapes Persian text
        // is drawn with.
        for (char c = '\uFB50'; c <= '\uFDFF'; c++) sb.append(c);
        // 144 more presentation forms; the upper bound stays below U+FFFF, so the char counter can
        // step past it without wrapping and the loop ends.
        for (char c = '\uFE70'; c <= '\uFEFF'; c++) sb.append(c);
        return sb.toString();
    }

    /**
     * Generates one bitmap font from a TTF in the internal assets with the Persian character set.
     */
    private static BitmapFont makeFont(String path, int size) {
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal(path));
        FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
        p.size = size;
        p.characters = fontCharacters();
        // Linear filtering on both ends keeps glyph edges smooth when labels are scaled up or
        // down.
        p.minFilter = Texture.TextureFilter.Linear;
        p.magFilter = Texture.TextureFilter.Linear;
        BitmapFont font = generator.generateFont(p);
        // The generator is only needed while generating; the font keeps its own glyph pages, so
        // the generator can be disposed right away.
        generator.dispose();
        return font;
    }

    public static void load() {
        // Data is read first because the later loops queue image paths taken from these lists.
        loadJsonData();
        // The null checks let load run again without building a second pair of fonts; dispose
        // resets them to null so they are rebuilt.
        if (persianFont == null) persianFont = makeFont("fonts/DejaVuSans-Bold.ttf", 48);
        if (persianFontRegular == null) persianFontRegular = makeFont("fonts/DejaVuSans.ttf", 40);
        for (String p : TEXTURES) queue(p, Texture.class);
        for (String p : SOUNDS) queue(p, Sound.class);
        for (String p : MUSIC) queue(p, Music.class);
        // Each letter contributes its picture and its map image.
        if (lettersData != null) {
            for (LetterData l : lettersData) {
                queue(l.imagePath, Texture.class);
                queue(l.mapPath, Texture.class);
            }
        }
        // readArray gives an empty Array rather than null, so these five loops run zero times when
        // a data file is missing.
        for (ShadowLevelData d : shadowLevelsData) for (ShadowLevelData.ShadowPair x : d.pairs) { queue(x.mainImg, Texture.class); queue(x.shadowImg, Texture.class); }
        for (SequenceLevelData d : sequenceData) { queue(d.bgImage, Texture.class); for (SequenceLevelData.SequenceItem x : d.sequence) queue(x.img, Texture.class); }
        for (PuzzleLevelData d : puzzleLevelsData) { queue(d.puzzleImage, Texture.class); queue(d.puzzleOutline, Texture.class); }
        for (MissingPartsLevelData d : missingPartsData) { queue(d.mainImage, Texture.class); for (MissingPartsLevelData.PartOption x : d.options) queue(x.img, Texture.class); }
        for (CreativeSceneData d : creativeSceneData) { queue(d.bgImage, Texture.class); for (CreativeSceneData.SceneItem x : d.items) queue(x.img, Texture.class); }
    }

    /** Queues a path once; paths whose file is missing are skipped so loading cannot fail. */
    private static <T> void queue(String path, Class<T> type) {
        // Null, empty or already loaded paths are dropped, so repeated load calls and paths shared
        // between data files add nothing twice.
        if (path == null || path.isEmpty() || manager.isLoaded(path, type)) return;
        // A missing file is never handed to the manager, so a bad path in the data cannot make the
        // manager's loading throw later.
        if (!Gdx.files.internal(path).exists()) return;
        manager.load(path, type);
    }

    public static void loadJsonData() {
        Json json = new Json();
        // JSON keys with no matching Java field are skipped instead of failing the whole file.
        json.setIgnoreUnknownFields(true);
        lettersData = readList(json, "data/letters.json", LetterData.class);
        assetsData = readList(json, "data/assets.json", GameData.class);
        // The asset list is handed on as a libGDX Array immediately after it is read, before any
        // other data file is parsed.
        SharedAssetPool.loadDatabase(new Array<>(assetsData.toArray(new GameData[0])));
        numberLessonsData = readList(json, "data/number_lessons.json", TracingLessonData.class);
        letterLessonsData = readList(json, "data/letter_lessons.json", TracingLessonData.class);
        colorConnectLevelsData = readList(json, "data/color_connect.json", ColorConnectLevelData.class);
        shadowLevelsData = readArray(json, "data/shadow_levels.json", ShadowLevelData.class);
        sequenceData = readArray(json, "data/sequence.json", SequenceLevelData.class);
        puzzleLevelsData = readArray(json, "data/puzzle.json", PuzzleLevelData.class);
        missingPartsData = readArray(json, "data/missing_parts.json", MissingPartsLevelData.class);
        creativeSceneData = readArray(json, "data/creative_scene.json", CreativeSceneData.class);
        roadmapData = readList(json, "data/roadmap.json", PinData.class);
        storiesData = readList(json, "data/story.json", StoryMissionData.class);
        unboxingDataList = readList(json, "data/unboxing.json", UnboxingData.class);
        tracingDataList = readList(json, "data/tracing.json", TracingLessonData.class);
        sortingDataList = readList(json, "data/sorting.json", SortingLessonData.class);
        gridDataList = readList(json, "data/grid.json", GridLessonData.class);
        catchDataList = readList(json, "data/catch.json", CatchLessonData.class);
    }

    /** Reads a JSON array file; a missing or unreadable file gives an empty list. */
    @SuppressWarnings("unchecked")
    private static <T> Array<T> readArray(Json json, String path, Class<T> type) {
        // Any exception from parsing is caught and logged, and the empty Array below is returned,
        // so one broken file does not stop the other files from loading.
        try {
            if (Gdx.files.internal(path).exists()) {
                // The element class is passed separately because the raw Array.class alone tells
                // Json nothing about the item type.
                Array<T> list = json.fromJson(Array.class, type, Gdx.files.internal(path));
                if (list != null) return list;
            }
        } catch (Exception e) {
            Gdx.app.error("AppAssets", "Cannot read " + path, e);
        }
        return new Array<>();
    }

    /**
     * Copies readArray's result into a java.util ArrayList; a missing file therefore gives an
     * empty, non-null list.
     */
    private static <T> ArrayList<T> readList(Json json, String path, Class<T> type) {
        ArrayList<T> list = new ArrayList<>();
        for (T item : readArray(json, path, type)) list.add(item);
        return list;
    }

    /** For example ("girl", "l", "b", 1) gives avatar/girl_lb1.png. */
    public static String getAvatarPath(String gender, String skin, String hairColor, int style) {
        return "avatar/" + gender + "_" + skin + hairColor + style + ".png";
    }

    /**
     * For example, "red" gives images/boxes/red.png.
     */
    public static String getBoxPath(String color) {
        return "images/boxes/" + color + ".png";
    }

    /**
     * Unlike queue, this blocks until the one texture is loaded, so manager.get works right after
     * the call; null and already loaded paths return at once.
     */
    public static void loadTextureNow(String path) {
        if (path == null || manager.isLoaded(path, Texture.class)) return;
        manager.load(path, Texture.class);
        manager.finishLoadingAsset(path);
    }

    public static void dispose() {
        // clear unloads and disposes every asset the manager holds, but the manager itself stays
        // usable for a following load.
        manager.clear();
        if (persianFont != null) persianFont.dispose();
        if (persianFontRegular != null) persianFontRegular.dispose();
        persianFont = null;
        persianFontRegular = null;
    }
}
