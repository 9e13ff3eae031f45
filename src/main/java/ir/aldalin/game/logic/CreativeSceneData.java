/*
 * Holds one creative scene: a level id, a background image, and items that each have an id, an
 * image and a float targetScale.
 */
package ir.aldalin.game.logic;

import com.badlogic.gdx.utils.Array;

public class CreativeSceneData {
    public String levelId;
    public String bgImage;
    public Array<SceneItem> items;

    public static class SceneItem {
        public String id;
        public String img;
        public float targetScale;
    }
}
