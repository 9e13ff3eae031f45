/*
 * Supplies star images from a reusable pool and picks random categories and asset paths from a
 * static item list. Callers obtain a star and give it back through freeStarImage so the pool can
 * reuse it. loadDatabase must fill the list first, or every asset lookup returns the fallback
 * image.
 */
package ir.aldalin.game.managers;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;

import ir.aldalin.game.logic.GameData;

public class SharedAssetPool {

    /**
     * Static and shared by every instance; loadDatabase replaces its contents and
     * getRandomAssetByCategory reads it.
     */
    public static Array<GameData> allItemsFromJson = new Array<>();

    /**
     * New stars start at 70 by 70; a reused star keeps whatever size it was last given.
     */
    private final Pool<Image> starPool = new Pool<Image>() {
        @Override
        protected Image newObject() {
            Image star = new Image();
            star.setSize(70, 70);
            return star;
        }
    };

    public Image obtainStarImage() {
        Image star = starPool.obtain();

        // ریست کردن حالت گرافیکی برای جلوگیری از بروز باگ‌های بصری در بازی‌های مختلف
        star.clearActions();
        star.getColor().a = 1f;
        star.setScale(1f);

        // The texture is fetched on every obtain, so ui/starmini.png must already be loaded in the
        // asset manager.
        Texture tex = AppAssets.manager.get("ui/starmini.png", Texture.class);
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        star.setDrawable(new TextureRegionDrawable(new TextureRegion(tex)));
        return star;
    }

    public void freeStarImage(Image star) {
        if (star.getParent() != null) star.remove();
        starPool.free(star);
    }

    public static String getRandomCategory() {
        String[] categories = {"animal", "color", "arrow", "food", "home", "job", "kitchenware", "object", "shape", "toy", "tool", "vehicle"};
        // MathUtils.random(int, int) includes both ends, so each of the twelve names is equally
        // likely.
        return categories[MathUtils.random(0, categories.length - 1)];
    }

    /**
     * @param targetCategory نوع آیتم (مثلاً animal)
     * @param excludeFiles لیستی از فایل‌ها که نباید انتخاب شوند
     */
    public static String getRandomAssetByCategory(String targetCategory, Array<String> excludeFiles) {
        Array<String> matchingFiles = new Array<>();

        if (allItemsFromJson.size > 0) {
            for (GameData item : allItemsFromJson) {
                if (item.category.equals(targetCategory)) {
                    matchingFiles.add(item.file);
                }
            }
        }

        // اگر لیست استثنا داده شده باشد، آنها را از لیست فیلتر شده کم میکنیم
        if (excludeFiles != null && excludeFiles.size > 0) {
            // The false argument compares by equals rather than identity, so excluded paths only
            // need to be equal strings.
            matchingFiles.removeAll(excludeFiles, false);
        }

        // Returned when no item has the category or every match was excluded.
        if (matchingFiles.size == 0) return "ui/question_mark.png";
        return matchingFiles.get(MathUtils.random(0, matchingFiles.size - 1));
    }

    public static void loadDatabase(Array<GameData> data) {
        allItemsFromJson.clear();
        allItemsFromJson.addAll(data);
    }
}
