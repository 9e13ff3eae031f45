/*
 * Lets the player trace a shape through an ordered chain of checkpoint circles and reports the
 * outcome to the owning tracing screen. Checkpoints come from loadPath, and touch handling moves
 * currentTargetIndex along the chain. A stroke must start inside the first circle and stay near
 * the segment between the previous and next checkpoint. Leaving that corridor, or lifting the
 * finger early, clears the stroke and reports a mistake. Reaching the last circle locks the board
 * and reports a win. Drawing renders the start dot and the stroke, then the target image over the
 * last checkpoint.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.utils.Array;

import ir.aldalin.game.managers.AppAssets;

public class DrawingBoardActor extends Actor {

    private ShapeRenderer shapeRenderer;
    private TracingGameScreen parentScreen;

    private Array<Vector2> drawnPath;
    private Array<Circle> checkpoints;

    /**
     * Index of the checkpoint the stroke must reach next; 0 means no stroke is in progress, and a
     * value equal to checkpoints.size means the chain is finished.
     */
    private int currentTargetIndex = 0;
    /**
     * Set once the last checkpoint is reached, so every touch handler ignores input until
     * resetBoard or loadPath clears it.
     */
    private boolean isLocked = false;

    private final float TOLERANCE_RADIUS = 50f;
    private final float LINE_THICKNESS = 30f;

    public DrawingBoardActor(ShapeRenderer shapeRenderer, TracingGameScreen parentScreen) {
        this.shapeRenderer = shapeRenderer;
        this.parentScreen = parentScreen;

        drawnPath = new Array<>();
        checkpoints = new Array<>();

        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (parentScreen != null) {
                    parentScreen.notifyInteraction();
                }

                // Coordinates are actor-local, the same space as the checkpoint circles. Returning
                // false for a touch outside the first circle means the drag and up callbacks never
                // arrive for it.
                if (isLocked || checkpoints.isEmpty() || currentTargetIndex >= checkpoints.size) {
                    return false;
                }

                if (checkpoints.first().contains(x, y)) {
                    drawnPath.clear();
                    drawnPath.add(new Vector2(x, y));
                    // Index 1 makes the first leg run from checkpoint 0 to checkpoint 1.
                    currentTargetIndex = 1;
                    return true;
                }
                return false;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                // Index 0 after an error reset makes the rest of the failed drag a no-op until a
                // new touchDown.
                if (isLocked || currentTargetIndex <= 0 || currentTargetIndex >= checkpoints.size) return;

                Vector2 currentPos = new Vector2(x, y);
                drawnPath.add(currentPos);

                Circle p1 = checkpoints.get(currentTargetIndex - 1);
                Circle p2 = checkpoints.get(currentTargetIndex);

                // حصار هندسی: ایجاد یک "دروازه" ضخیم به عرض 150 پیکسل
                Vector2 start = new Vector2(p1.x, p1.y);
                Vector2 end = new Vector2(p2.x, p2.y);

                float distToLine = Intersector.distanceSegmentPoint(start, end, currentPos);
                float distToP1 = currentPos.dst(start);
                float distToP2 = currentPos.dst(end);

                // محاسبه حاشیه امن (Margin of Error)
                float tunnelMargin = TOLERANCE_RADIUS * 1.5f;

                // اگر خط از وسط دروازه‌ها خارج شد، خطای اول را بگیر،
                // مگر اینکه کاربر در واقع دارد خطوط مجاور (p1 یا p2) را رسم کند!
                if (distToLine > tunnelMargin && distToP1 > 150f && distToP2 > 150f) {
                    triggerErrorReset();
                    return;
                }

                // اگر به نقطه بعدی رسید، هدف بعدی را فعال کن
                if (p2.contains(x, y)) {
                    // Only one checkpoint can advance per drag event, and the new leg is checked
                    // from the next event onward.
                    currentTargetIndex++;
                    if (currentTargetIndex >= checkpoints.size) {
                        isLocked = true;
                        parentScreen.onSubRoundWon();
                    }
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // A lift after the win, or after an error reset, does not count as a second
                // mistake.
                if (!isLocked && currentTargetIndex > 0 && currentTargetIndex < checkpoints.size) {
                    triggerErrorReset();
                }
            }
        });
    }

    /**
     * Setting the index to 0 forces the next stroke to start again at the first checkpoint.
     */
    private void triggerErrorReset() {
        drawnPath.clear();
        currentTargetIndex = 0;
        if (parentScreen != null) {
            parentScreen.triggerMistake();
        }
    }

    /**
     * Path order becomes tracing order, and each point gets a circle of the 50 tolerance radius.
     */
    public void loadPath(Array<Vector2> path) {
        resetBoard();
        for (Vector2 pos : path) {
            checkpoints.add(new Circle(pos.x, pos.y, TOLERANCE_RADIUS));
        }
    }

    public void resetBoard() {
        drawnPath.clear();
        checkpoints.clear();
        currentTargetIndex = 0;
        isLocked = false;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (checkpoints.isEmpty()) return;

        // کشیدن طراحی هندسی دستی
        batch.end();

        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        shapeRenderer.setTransformMatrix(batch.getTransformMatrix());
        // Copying the batch matrices and then translating by the actor position lets the
        // actor-local path and checkpoint coordinates be drawn at the right place on the stage.
        shapeRenderer.translate(getX(), getY(), 0);

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

        // 🌟 کشیدن نقطه ثابت آبی‌رنگ (Origin Point)
        shapeRenderer.setColor(Color.BLUE);
        Circle startCircle = checkpoints.first();
        shapeRenderer.circle(startCircle.x, startCircle.y, 25f);

        // رسم مسیر دست‌کشیده توسط بازیکن
        if (drawnPath.size > 1) {
            shapeRenderer.setColor(new Color(0.4f, 0.1f, 0.7f, 1f));

            for (int i = 0; i < drawnPath.size - 1; i++) {
                Vector2 p1 = drawnPath.get(i);
                Vector2 p2 = drawnPath.get(i + 1);
                shapeRenderer.rectLine(p1.x, p1.y, p2.x, p2.y, LINE_THICKNESS);
                shapeRenderer.circle(p2.x, p2.y, LINE_THICKNESS / 2f); // پر کردن درز خطوط به جهت زاویه ها
            }
        }

        shapeRenderer.end();
        batch.begin();

        if (AppAssets.manager.isLoaded("ui/target.png")) {
            Texture targetTex = AppAssets.manager.get("ui/target.png", Texture.class);
            // peek returns the last checkpoint, so the target always marks the end of the shape.
            // Its 100-wide image has its left edge 25 units left of that circle's centre and its
            // bottom at the centre.
            Circle lastCheckpoint = checkpoints.peek();
            float drawX = getX() + lastCheckpoint.x - 50f + 25f;
            float drawY = getY() + lastCheckpoint.y;

            batch.draw(targetTex, drawX, drawY, 100f, 140f);
        }
    }
}
