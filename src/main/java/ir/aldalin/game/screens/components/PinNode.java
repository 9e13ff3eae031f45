/*
 * Builds a clickable map pin for one game. The constructor picks one of three textures from the
 * shared asset manager by state, places the image in a group of the same size, and gives the
 * active pin an endless pulse. A click plays a short press animation on the image, then passes the
 * game's id to the caller's callback. The textures must already be loaded in AppAssets.manager.
 */
package ir.aldalin.game.screens.components;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import ir.aldalin.game.managers.AppAssets;

public class PinNode extends Group {

    public interface PinClickListener {
        void onPinClicked(String gameStringId);
    }

    private String gameStringId;
    private boolean isActive;
    private Image pinImage;

    public PinNode(String gameStringId, boolean isActive, boolean isPlayedPreviously, final PinClickListener listener) {
        this.gameStringId = gameStringId;
        this.isActive = isActive;

        Texture pinTexture;
        // Active takes priority over played, so a pin that is both gets the orange texture.
        if (isActive) {
            pinTexture = AppAssets.manager.get("ui/pin_orange.png", Texture.class);
        } else if (isPlayedPreviously) {
            pinTexture = AppAssets.manager.get("ui/pin_purple.png", Texture.class);
        } else {
            pinTexture = AppAssets.manager.get("ui/pin_gray.png", Texture.class);
        }

        float pinHeight = 180;
        pinImage = new Image(pinTexture);
        pinImage.setSize(110, pinHeight);
        // 55 is half the 110 width, so scaling grows the pin from the middle of its bottom edge
        // rather than from a corner.
        pinImage.setOrigin(55, 0); // Center of pin base
        
        // Ensure the group is large enough for the pin
        setSize(110, pinHeight);
        addActor(pinImage);

        // At scale zero the group draws nothing until its scale is raised elsewhere. Its origin
        // matches the image's, so that growth is anchored at the same base point.
        setScale(0);
        setOrigin(55, 0);

        // Start heartbeat animation for active pin
        if (isActive) {
            startHeartbeatAnimation();
        }

        // Add click listener
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Visual feedback on click
                pinImage.addAction(Actions.sequence(
                        Actions.scaleTo(0.85f, 0.85f, 0.1f),
                        Actions.scaleTo(1.0f, 1.0f, 0.1f)
                ));

                // Notify listener
                if (listener != null) {
                    listener.onPinClicked(gameStringId);
                }
            }
        });
    }

    private void startHeartbeatAnimation() {
        // One cycle lasts one second: 0.5 s up to 115% and 0.5 s back with sine easing, repeated
        // until the action is removed.
        pinImage.addAction(Actions.forever(Actions.sequence(
                Actions.scaleTo(1.15f, 1.15f, 0.5f, Interpolation.sine),
                Actions.scaleTo(1.0f, 1.0f, 0.5f, Interpolation.sine)
        )));
    }
}
