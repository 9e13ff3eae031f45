/*
 * Runs a finger-tracing exercise. A tray of six pencils sets the brush color, and each shape from
 * the lesson data slides in as a group holding its background and dots images, a stroke renderer
 * and a touch overlay. Drag input on the overlay is resampled into short steps and checked against
 * the current stroke's target points. A stroke that reaches every point is kept in drawnPath; any
 * other stroke is erased and reported as a mistake. When all strokes of a shape are done, the
 * board locks, shows the next shape, and after the last one calls the parent screen's
 * onSubRoundWon. loadAllShapes starts the sequence.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import ir.aldalin.game.logic.TracingLessonData;
import ir.aldalin.game.managers.AppAssets;

public class NumberDrawingBoardActor extends Group {
    private ShapeRenderer shapeRenderer;
    /**
     * Brush points of finished strokes for the current shape, in the shape group's local
     * coordinates; cleared whenever a shape loads.
     */
    private Array<Vector2> drawnPath;
    /**
     * Brush points of the stroke being dragged; it is either moved into drawnPath or thrown away
     * at dragStop.
     */
    private Array<Vector2> currentStroke;

    private Image activePencil;
    private Texture brushTexture;
    /**
     * Read at draw time for every dab, so picking another pencil recolors strokes already drawn
     * too.
     */
    private Color currentPencilColor = Color.CYAN;
    private boolean isColorSelected = false;

    private Group shapeContentGroup;
    private Image touchOverlay;

    private Image handGuide;

    private Array<TracingLessonData.TracingShape> currentShapes;
    private int currentShapeIndex = 0;
    private int currentStrokeIndex = 0;

    private TracingGameScreen parentScreen;
    /**
     * Target points of the current stroke plus up to three extrapolated points past its end.
     */
    private Array<Vector2> extendedTargetPoints = new Array<>();
    /**
     * Index of the next target to reach; a stroke is complete once this equals
     * extendedTargetPoints.size.
     */
    private int targetTracingPoint = 0;
    private boolean isDrawing = false;
    /**
     * Set when a shape is finished so pencil clicks and new drags are ignored until the next shape
     * loads and clears it.
     */
    private boolean isTracingLocked = false;

    private Actor tracingRenderer;

    public NumberDrawingBoardActor(ShapeRenderer shapeRenderer, TracingGameScreen parentScreen) {
        this.shapeRenderer = shapeRenderer;
        this.parentScreen = parentScreen;
        this.drawnPath = new Array<>();
        this.currentStroke = new Array<>();
        this.currentShapes = new Array<>();

        createBrushTexture();
        showPencilTray();
    }

    /**
     * Makes a 74x74 white disc of radius 37 on a transparent background. Drawing it at a point
     * minus 37 centers each dab on that point, and the batch color tints it.
     */
    private void createBrushTexture() {
        if (brushTexture == null) {
            Pixmap pm = new Pixmap(74, 74, Pixmap.Format.RGBA8888);
            pm.setColor(1, 1, 1, 0);
            pm.fill();
            pm.setColor(Color.WHITE);
            pm.fillCircle(37, 37, 37);
            brushTexture = parentScreen.own(new Texture(pm));
            brushTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            pm.dispose();
        }
    }

    /**
     * Adds the tray background and six pencils. Each pencil starts at y -300 and springs into
     * place, with starts staggered by 0.1s. The last pencil (red) begins selected and sits raised
     * at y 40.
     */
    private void showPencilTray() {
        Texture bg = loadTextureSafe("ui/direction_bg.png");
        if (bg != null) {
            Image bgImage = new Image(bg);
            bgImage.setSize(1015f, 320f);
            bgImage.setPosition(-7.5f, 0f);
            addActor(bgImage);
        }

        String[] paths = {
            "images/pencils/blue.png",
            "images/pencils/pink.png",
            "images/pencils/green.png",
            "images/pencils/yellow.png",
            "images/pencils/purple.png",
            "images/pencils/red.png"
        };
        Color[] colors = {Color.CYAN, Color.PINK, Color.GREEN, Color.YELLOW, Color.PURPLE, Color.RED};

        for (int i = 0; i < 6; i++) {
            final Color targetColor = colors[i];

            Texture pTex = loadTextureSafe(paths[i]);
            if (pTex == null) {
                // If a pencil image fails to load, a solid rectangle in the pencil's color is
                // used, so all six pencils stay clickable.
                Pixmap pm = new Pixmap(116, 214, Pixmap.Format.RGBA8888);
                pm.setColor(targetColor);
                pm.fill();
                pTex = parentScreen.own(new Texture(pm));
                pm.dispose();
            }

            final Image pencil = new Image(pTex);
            pencil.setSize(116f, 214f);
            // Pencils are spaced 161.57 apart: i=0 sits at x 38.07 and i=5 at 845.93, so the right
            // edge of the last 116-wide pencil is at about 961.9.
            float startX = 38.07143f + 161.57143f * i;
            pencil.setPosition(startX, -300f);
            pencil.setOrigin(Align.center);

            final float targetY = (i == 5) ? 40f : 0f;
            if (i == 5) {
                activePencil = pencil;
                currentPencilColor = targetColor;
                isColorSelected = true;
            }

            pencil.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Pencil changes are blocked while a finished shape is moving out.
                    if (isTracingLocked) return;
                    try { AppAssets.manager.get("audio/assets/select.mp3", Sound.class).play(); } catch (Exception e) {}
                    // Lowers the previously active pencil to y 0, then raises the clicked one to
                    // 40.
                    if (activePencil != null) activePencil.addAction(Actions.moveTo(activePencil.getX(), 0, 0.3f, Interpolation.pow2Out));
                    activePencil = pencil;
                    currentPencilColor = targetColor;
                    isColorSelected = true;
                    pencil.addAction(Actions.moveTo(pencil.getX(), 40f, 0.3f, Interpolation.pow2Out));
                }
            });
            addActor(pencil);

            pencil.addAction(Actions.sequence(
                Actions.delay(0.5f + (i * 0.1f)),
                Actions.moveTo(startX, targetY, 0.6f, Interpolation.elasticOut)
            ));
        }
    }

    /**
     * Copies the shapes into the board's own array and restarts at the first one. An empty list
     * loads nothing and never reports a win.
     */
    public void loadAllShapes(Array<TracingLessonData.TracingShape> shapes) {
        currentShapes.clear();
        currentShapes.addAll(shapes);
        currentShapeIndex = 0;
        if (currentShapes.size > 0) loadTracingShape(currentShapeIndex);
    }

    /**
     * Returns the asset manager's texture when it is loaded, otherwise creates a new Texture from
     * the internal file, left to the parent screen's dispose. A null or empty path, or any load
     * failure, gives null, and callers then skip that image.
     */
    private Texture loadTextureSafe(String path) {
        if (path == null || path.isEmpty()) return null;
        try {
            if (AppAssets.manager.isLoaded(path, Texture.class)) return AppAssets.manager.get(path, Texture.class);
            else return parentScreen.own(new Texture(Gdx.files.internal(path)));
        } catch (Exception e) {
            System.out.println("❌ خطا! فایل عکس پیدا نشد: " + path);
            return null;
        }
    }

    /**
     * Copies the stroke points and, when there are at least two, adds three more along the last
     * segment. With a second-to-last point (100,100) and a last point (120,100), it adds
     * (140,100), (160,100) and (180,100), so the finger must carry on past the printed end.
     */
    private void prepareExtendedPoints(Array<TracingLessonData.TracingPoint> originalPoints) {
        extendedTargetPoints.clear();
        if (originalPoints == null || originalPoints.size == 0) return;

        for (TracingLessonData.TracingPoint tp : originalPoints) {
            extendedTargetPoints.add(new Vector2(tp.x, tp.y));
        }

        // extend the path beyond its last point so the end of the stroke is easier to reach
        if (originalPoints.size >= 2) {
            Vector2 last = extendedTargetPoints.get(extendedTargetPoints.size - 1);
            Vector2 secondLast = extendedTargetPoints.get(extendedTargetPoints.size - 2);
            float dx = last.x - secondLast.x;
            float dy = last.y - secondLast.y;
            for (int i = 1; i <= 3; i++) {
                extendedTargetPoints.add(new Vector2(last.x + (dx * i), last.y + (dy * i)));
            }
        }
    }

    /**
     * Resets all per-shape tracing state, builds a new shape group at x 1500 and slides it to x 0.
     * An index past the list ends the round through onSubRoundWon instead.
     */
    private void loadTracingShape(int index) {
        if (index >= currentShapes.size) {
            parentScreen.onSubRoundWon();
            return;
        }

        if (shapeContentGroup != null) {
            shapeContentGroup.remove();
            shapeContentGroup = null;
        }

        targetTracingPoint = 0;
        currentStrokeIndex = 0;
        drawnPath.clear();
        currentStroke.clear();
        isDrawing = false;
        isTracingLocked = false;

        final TracingLessonData.TracingShape activeShape = currentShapes.get(index);

        // Target points are prepared here only for the first stroke; later strokes are prepared in
        // finishCurrentStroke.
        if (activeShape.strokes != null && activeShape.strokes.size > 0) {
            prepareExtendedPoints(activeShape.strokes.get(currentStrokeIndex).points);
        }

        shapeContentGroup = new Group();
        shapeContentGroup.setSize(1000f, 1000f);
        shapeContentGroup.setPosition(1500f, 420f);
        addActor(shapeContentGroup);

        Texture bg = loadTextureSafe(activeShape.strokeTexturePath);
        if (bg != null) {
            Image bgImg = new Image(bg);
            bgImg.setSize(1000f, 1000f);
            shapeContentGroup.addActor(bgImg);
        }

        Texture dots = loadTextureSafe(activeShape.dotsTexturePath);
        if (dots != null) {
            Image dotsImg = new Image(dots);
            dotsImg.setSize(1000f, 1000f);
            shapeContentGroup.addActor(dotsImg);
        }

        // Draws both finished and in-progress dabs with the current pencil color. Resetting the
        // batch to white afterwards keeps actors drawn later from being tinted.
        tracingRenderer = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                batch.setColor(currentPencilColor.r, currentPencilColor.g, currentPencilColor.b, parentAlpha);
                for (Vector2 v : drawnPath) batch.draw(brushTexture, getX() + v.x - 37f, getY() + v.y - 37f);
                for (Vector2 v : currentStroke) batch.draw(brushTexture, getX() + v.x - 37f, getY() + v.y - 37f);
                batch.setColor(Color.WHITE);
            }
        };
        tracingRenderer.setSize(1000f, 1000f);
        shapeContentGroup.addActor(tracingRenderer);

        // An empty image that only catches drag input; it is added above the renderer. The hand
        // guide added later is set to not touchable, so touches still reach the overlay.
        touchOverlay = new Image();
        touchOverlay.setSize(1000f, 1000f);
        shapeContentGroup.addActor(touchOverlay);

        // راهنمای دستی با فایل handguid.png
        setupHandGuide(activeShape);

        touchOverlay.addListener(new DragListener() {
            // savedTargetPoint lets a failed stroke roll progress back. isCurrentStrokeValid goes
            // false at the first off-path sample and stays false for the rest of that drag.
            private int savedTargetPoint;
            private boolean startedCorrectly;
            private boolean isCurrentStrokeValid;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // The first touch fades out and drops the hand guide. Calling super keeps
                // DragListener's drag tracking working.
                if (parentScreen != null) parentScreen.notifyInteraction();
                // حذف راهنمای دستی با اولین لمس
                if (handGuide != null && handGuide.hasParent()) {
                    handGuide.clearActions();
                    handGuide.addAction(Actions.sequence(Actions.fadeOut(0.2f), Actions.removeActor()));
                    handGuide = null;
                }
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void dragStart(InputEvent event, float x, float y, int pointer) {
                if (isTracingLocked) return;
                if (!isColorSelected) { triggerError(); return; }

                if (extendedTargetPoints == null || targetTracingPoint >= extendedTargetPoints.size) return;

                float anchorX, anchorY;
                if (targetTracingPoint == 0) {
                    anchorX = extendedTargetPoints.get(0).x;
                    anchorY = extendedTargetPoints.get(0).y;
                } else {
                    Vector2 lastV = (drawnPath.size > 0) ? drawnPath.peek() : extendedTargetPoints.get(0);
                    anchorX = lastV.x;
                    anchorY = lastV.y;
                }
                savedTargetPoint = targetTracingPoint;

                isDrawing = true;
                currentStroke.clear();
                currentStroke.add(new Vector2(x, y));

                // A stroke counts only if it starts within 140 units of the anchor; otherwise it
                // still draws ink but will fail at dragStop.
                startedCorrectly = Vector2.dst(x, y, anchorX, anchorY) < 140f;

                if (!startedCorrectly && currentStrokeIndex > 0 && targetTracingPoint == 0) {
                    float p1x = extendedTargetPoints.get(0).x;
                    float p1y = extendedTargetPoints.get(0).y;
                    if (Vector2.dst(x, y, p1x, p1y) < 140f) startedCorrectly = true;
                }
                isCurrentStrokeValid = startedCorrectly;
            }

            @Override
            public void drag(InputEvent event, float x, float y, int pointer) {
                if (!isDrawing) return;
                if (extendedTargetPoints == null || targetTracingPoint >= extendedTargetPoints.size) return;

                // dragStart always puts the start point in currentStroke, so this is normally the
                // last sampled point.
                Vector2 lastPoint = currentStroke.size > 0 ? currentStroke.peek() :
                    (drawnPath.size > 0 ? drawnPath.peek() : null);

                if (lastPoint == null) return;

                float dist = Vector2.dst(lastPoint.x, lastPoint.y, x, y);
                // Fills the gap since the last sample with evenly spaced points. A 10-unit jump
                // gives steps = 2, adding points at 5 and 10 units; a jump of 4 or less is skipped
                // until the finger moves farther.
                if (dist <= 4f) return;
                int steps = (int) (dist / 4f);

                for (int i = 1; i <= steps; i++) {
                    float nx = lastPoint.x + (x - lastPoint.x) * (i / (float) steps);
                    float ny = lastPoint.y + (y - lastPoint.y) * (i / (float) steps);
                    currentStroke.add(new Vector2(nx, ny));

                    // Each sample is checked only while the stroke is still valid. Invalid samples
                    // keep drawing ink, so the failure shows as an erased stroke on release.
                    if (isCurrentStrokeValid && targetTracingPoint < extendedTargetPoints.size) {
                        boolean onPath;
                        if (targetTracingPoint == 0) {
                            // Before the first target is reached, each sample must stay within 110
                            // of it.
                            onPath = Vector2.dst(nx, ny, extendedTargetPoints.get(0).x, extendedTargetPoints.get(0).y) <= 110f;
                        } else {
                            int prevIdx = Math.max(0, targetTracingPoint - 1);
                            float x1 = extendedTargetPoints.get(prevIdx).x;
                            float y1 = extendedTargetPoints.get(prevIdx).y;
                            float x2 = extendedTargetPoints.get(targetTracingPoint).x;
                            float y2 = extendedTargetPoints.get(targetTracingPoint).y;

                            // Later, a sample is on the path if it is within 110 of the segment
                            // between the previous and next targets, or within 200 of either end.
                            // For the segment (0,0)-(100,0), the sample (50,150) is 150 from the
                            // line but about 158 from each end, so it passes.
                            float distToLine = Intersector.distanceSegmentPoint(x1, y1, x2, y2, nx, ny);
                            float distToNext = Vector2.dst(nx, ny, x2, y2);
                            float distToPrev = Vector2.dst(nx, ny, x1, y1);

                            onPath = (distToLine <= 110f || distToPrev <= 200f || distToNext <= 200f);
                        }

                        if (!onPath) {
                            isCurrentStrokeValid = false;
                            continue;
                        }

                        float targetX = extendedTargetPoints.get(targetTracingPoint).x;
                        float targetY = extendedTargetPoints.get(targetTracingPoint).y;
                        // The final extended point needs a closer 50-unit hit; all others need
                        // 110. At most one target advances per sample.
                        float tolerance = (targetTracingPoint == extendedTargetPoints.size - 1) ? 50f : 110f;

                        if (Vector2.dst(nx, ny, targetX, targetY) < tolerance) {
                            targetTracingPoint++;
                        }
                    }
                }
            }

            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer) {
                if (!isDrawing) return;
                isDrawing = false;

                // Success requires a valid stroke that reached every extended point, including the
                // extrapolated ones. Otherwise the ink is erased, progress rolls back and the
                // parent screen records a mistake.
                if (isCurrentStrokeValid && targetTracingPoint >= extendedTargetPoints.size) {
                    finishCurrentStroke(activeShape);
                } else {
                    currentStroke.clear();
                    targetTracingPoint = savedTargetPoint;
                    triggerError();
                }
            }
        });

        shapeContentGroup.addAction(Actions.moveTo(0, 420f, 0.8f, Interpolation.pow2Out));
    }

    private void triggerError() { if (parentScreen != null) parentScreen.triggerMistake(); }

    /**
     * Commits the stroke's ink. Then it either prepares the next stroke with a fresh hand guide
     * and a click sound, or finishes the shape after its last stroke.
     */
    private void finishCurrentStroke(TracingLessonData.TracingShape activeShape) {
        drawnPath.addAll(currentStroke);
        currentStroke.clear();

        currentStrokeIndex++;
        if (activeShape.strokes != null && currentStrokeIndex < activeShape.strokes.size) {
            targetTracingPoint = 0;
            prepareExtendedPoints(activeShape.strokes.get(currentStrokeIndex).points);

            // ایجاد راهنمای دستی برای ضربه بعدی
            setupHandGuide(activeShape);

            try { AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play(); } catch (Exception e) {}
        } else {
            finishCurrentShape(activeShape);
        }
    }

    /**
     * Places a looping hand hint at the first point of the current stroke, using raw rather than
     * extended points. It does nothing if the hand image, the stroke or its points are missing.
     */
    private void setupHandGuide(TracingLessonData.TracingShape shape) {
        // بارگذاری فایل راهنما
        Texture handTex = loadTextureSafe("ui/handguid.png");
        if (handTex == null || shape.strokes == null || currentStrokeIndex >= shape.strokes.size) return;

        if (handGuide != null) handGuide.remove();

        Array<TracingLessonData.TracingPoint> points = shape.strokes.get(currentStrokeIndex).points;
        if (points == null || points.size <= 0) return;

        handGuide = new Image(handTex);
        handGuide.setSize(100f, 193f); // سایز دست

        float startX = points.get(0).x;
        float startY = points.get(0).y;

        // تنظیم پوزیشن به گونه ای که انتهای دست (نوک انگشت) روی خط شروع قرار بگیرد
        handGuide.setPosition(startX - 35f, startY - 175f);

        handGuide.setTouchable(Touchable.disabled);

        // Bobs 15 units diagonally and back every 0.8s until it is removed on touch.
        handGuide.addAction(Actions.forever(Actions.sequence(
            Actions.moveBy(15, 15, 0.4f, Interpolation.sineOut),
            Actions.moveBy(-15, -15, 0.4f, Interpolation.sineIn)
        )));

        shapeContentGroup.addActor(handGuide);
    }

    /**
     * Locks the board, disables the overlay and plays the win sound. After the last shape,
     * confetti plays and a 2s delay leads into loadTracingShape past the end, which reports the
     * round won. Otherwise the group slides 1500 left before the next shape loads.
     */
    private void finishCurrentShape(TracingLessonData.TracingShape activeShape) {
        drawnPath.addAll(currentStroke);
        currentStroke.clear();
        touchOverlay.setTouchable(Touchable.disabled);
        isTracingLocked = true;

        try { AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play(); } catch (Exception e) {}

        if (currentShapeIndex + 1 >= currentShapes.size) {
            playConfettiEffect(getWidth()/2, getHeight()/2);
            this.addAction(Actions.sequence(Actions.delay(2.0f), Actions.run(new Runnable() {
                @Override public void run() { currentShapeIndex++; loadTracingShape(currentShapeIndex); }
            })));
        } else {
            if (shapeContentGroup != null) {
                shapeContentGroup.addAction(Actions.sequence(
                    Actions.moveBy(-1500f, 0, 0.6f, Interpolation.pow2In),
                    Actions.run(new Runnable() {
                        @Override public void run() { currentShapeIndex++; loadTracingShape(currentShapeIndex); }
                    })
                ));
            } else {
                currentShapeIndex++;
                loadTracingShape(currentShapeIndex);
            }
        }
    }

    /**
     * Launches 150 white 20x20 squares, each tinted a random color, flying up 200–800 and sideways
     * up to ±600 over 0.6–1.2s. They rotate and fade as they fly, then remove themselves.
     */
    private void playConfettiEffect(float centerX, float centerY) {
        Pixmap pm = new Pixmap(20, 20, Pixmap.Format.RGBA8888);
        pm.setColor(1, 1, 1, 1);
        pm.fill();
        Texture dropTexture = parentScreen.own(new Texture(pm));
        pm.dispose();
        Color[] dropColors = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.MAGENTA};
        for (int i = 0; i < 150; i++) {
            Image drop = new Image(dropTexture);
            drop.setColor(dropColors[MathUtils.random(dropColors.length - 1)]);
            drop.setPosition(centerX, centerY);
            drop.setOrigin(Align.center);
            this.addActor(drop);
            float moveX = MathUtils.random(-600f, 600f);
            float moveY = MathUtils.random(200f, 800f);
            float duration = MathUtils.random(0.6f, 1.2f);
            drop.addAction(Actions.sequence(Actions.parallel(Actions.moveBy(moveX, moveY, duration, Interpolation.circleOut), Actions.rotateBy(MathUtils.random(-360f, 360f), duration), Actions.fadeOut(duration)), Actions.removeActor()));
        }
    }
}
