/*
 * A Scene2D actor for a connect-the-dots board that keeps the shape renderer and the tracing
 * screen passed to its constructor.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;

public class ConnectDotsBoardActor extends Actor {
    private ShapeRenderer shapeRenderer;
    private TracingGameScreen parentScreen;

    public ConnectDotsBoardActor(ShapeRenderer shapeRenderer, TracingGameScreen parentScreen) {
        this.shapeRenderer = shapeRenderer;
        this.parentScreen = parentScreen;
    }

    public void loadDots(Array<Vector2> dotsPos) {}
}
