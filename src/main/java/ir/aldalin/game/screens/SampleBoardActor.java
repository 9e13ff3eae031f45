/*
 * Draws a sample path as a dotted line, with a start circle and an end flag. It scales the raw
 * points by half when they are loaded, then draws them relative to the actor's position. The batch
 * is closed around the ShapeRenderer work because the two cannot draw at the same time.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;

import ir.aldalin.game.managers.AppAssets;

public class SampleBoardActor extends Actor {
    private ShapeRenderer shapeRenderer;
    private Array<Vector2> scaledPoints;
    /**
     * Raw points are halved once when loaded, so drawing uses them as they are.
     */
    private final float SCALE_FACTOR = 0.5f;
    private final float DOT_RADIUS = 4f;
    private final float DOT_SPACING = 20f;

    public SampleBoardActor(ShapeRenderer shapeRenderer) {
        this.shapeRenderer = shapeRenderer;
        this.scaledPoints = new Array<>();
    }

    /**
     * Replaces any earlier path rather than adding to it.
     */
    public void loadSamplePath(Array<Vector2> rawPoints) {
        scaledPoints.clear();
        for (Vector2 p : rawPoints) scaledPoints.add(new Vector2(p.x * SCALE_FACTOR, p.y * SCALE_FACTOR));
    }

    public void clearBoard() { scaledPoints.clear(); }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // An empty path draws nothing, which also protects the first and peek calls below.
        if (scaledPoints.isEmpty()) return;
        // The batch must end before the shape renderer begins, and batch.begin below restores it
        // for later actors.
        batch.end();

        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        shapeRenderer.setTransformMatrix(batch.getTransformMatrix());
        // Shape coordinates are local to the actor and shifted by its position, matching the
        // offset used for the flag.
        shapeRenderer.translate(getX(), getY(), 0);

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(Color.DARK_GRAY); // رنگ خطوط نمونه: طوسی تیره

        for (int i = 0; i < scaledPoints.size - 1; i++) {
            drawDottedLine(shapeRenderer, scaledPoints.get(i), scaledPoints.get(i + 1), DOT_RADIUS, DOT_SPACING);
        }

        // نشانگر شروع (دایره آبی)
        shapeRenderer.setColor(Color.BLUE);
        Vector2 start = scaledPoints.first();
        shapeRenderer.circle(start.x, start.y, 25f);

        shapeRenderer.end();
        batch.begin();

        // پرچم پایان روی آخرین نقطه
        if (AppAssets.manager.isLoaded("ui/target.png")) {
            Texture flag = AppAssets.manager.get("ui/target.png", Texture.class);
            Vector2 end = scaledPoints.peek(); // آخرین نقطه
            // پایه پرچم روی آخرین نقطه قرار می‌گیرد
            batch.draw(flag, getX() + end.x - 25f + 15f, getY() + end.y, 50f, 70f);
        }
    }

    private void drawDottedLine(ShapeRenderer renderer, Vector2 start, Vector2 end, float radius, float spacing) {
        if (spacing <= 0) return;
        float distance = start.dst(end);
        // For example, 100 pixels at a spacing of 20 gives 5 intervals and 6 dots, and a segment
        // under 20 pixels gives one dot at its start.
        int totalDots = (int)(distance / spacing);
        for (int i = 0; i <= totalDots; i++) {
            float t = totalDots == 0 ? 0 : (float) i / totalDots;
            float x = start.x + (end.x - start.x) * t;
            float y = start.y + (end.y - start.y) * t;
            renderer.circle(x, y, radius);
        }
    }
}
