/*
 * Runs a letter-tracing exercise as a scene2d group: a tray of six pencils picks the brush colour,
 * and the shapes passed to loadAllShapes are shown one at a time, each made of ordered strokes.
 * For each stroke, the stroke's points plus up to three extrapolated points become the targets,
 * and the drag listener advances targetTracingPoint as the finger passes near each one in turn
 * while staying close to the segment being traced. A finished stroke is moved from currentStroke
 * into drawnPath. After the last stroke, the shape locks and slides out, and the next shape slides
 * in. When the index runs past the last shape, the parent screen is told the sub-round is won. The
 * constructor must run before loadAllShapes, and the listener closures share the per-shape fields
 * reset in loadTracingShape.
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

public class LetterDrawingBoardActor extends Group {

    private ShapeRenderer shapeRenderer;
    private TracingGameScreen parentScreen;

    private Array<TracingLessonData.TracingShape> currentShapes;
    private int currentShapeIndex = 0;
    private int currentStrokeIndex = 0;
    /**
     * Index into extendedTargetPoints of the next point the finger must reach; the stroke counts
     * as complete once it equals the array's size.
     */
    private int targetTracingPoint = 0;

    /**
     * Targets for the current stroke only, rebuilt by prepareExtendedPoints whenever a new stroke
     * or shape starts.
     */
    private Array<Vector2> extendedTargetPoints = new Array<>();
    private boolean isDrawing = false;
    /**
     * Set once a shape is finished and cleared when the next shape loads; while set, pencil clicks
     * and new drags are ignored.
     */
    private boolean isTracingLocked = false;

    private Group shapeContentGroup;
    private Image touchOverlay;

    private Actor tracingRenderer;
    /**
     * Points of every accepted stroke of the current shape; cleared on each shape load.
     */
    private Array<Vector2> drawnPath;
    /**
     * Points of the drag in progress, discarded on a failed drag and appended to drawnPath on
     * success.
     */
    private Array<Vector2> currentStroke;

    private Texture brushTexture;
    private Color currentPencilColor = Color.CYAN;

    private boolean isColorSelected = false;
    private Image activePencil;
    private Image handGuide;

    public LetterDrawingBoardActor(ShapeRenderer shapeRenderer, TracingGameScreen parentScreen) {
        this.shapeRenderer = shapeRenderer;
        this.parentScreen = parentScreen;
        drawnPath = new Array<>();
        currentStroke = new Array<>();
        currentShapes = new Array<>();

        createBrushTexture();
        showPencilTray();
    }

    /**
     * Copies the raw points and appends three more along the last segment's direction, so the user
     * must overshoot the end. For example, (0,0),(10,0) yields targets
     * (0,0),(10,0),(20,0),(30,0),(40,0). A single point gets no extension, and null or empty input
     * leaves the list empty.
     */
    private void prepareExtendedPoints(Array<TracingLessonData.TracingPoint> rawPoints) {
        extendedTargetPoints.clear();
        if (rawPoints == null || rawPoints.size == 0) return;

        for (TracingLessonData.TracingPoint p : rawPoints) {
            extendedTargetPoints.add(new Vector2(p.x, p.y));
        }
        // Continue the last segment's direction for three extra points past the end
        if (rawPoints.size >= 2) {
            Vector2 last = extendedTargetPoints.get(extendedTargetPoints.size - 1);
            Vector2 prev = extendedTargetPoints.get(extendedTargetPoints.size - 2);
            float dx = last.x - prev.x;
            float dy = last.y - prev.y;
            for (int i = 1; i <= 3; i++) {
                extendedTargetPoints.add(new Vector2(last.x + dx * i, last.y + dy * i));
            }
        }
    }

    /**
     * Builds the 74-pixel round brush once; it is drawn white so the batch tint in the tracing
     * renderer gives it the pencil colour, and the renderer's 37-pixel offset (half the size)
     * centres it on each point.
     */
    private void createBrushTexture() {
        if (brushTexture == null) {
            int brushSize = 74;
            Pixmap pixmap = new Pixmap(brushSize, brushSize, Pixmap.Format.RGBA8888);
            pixmap.setColor(1, 1, 1, 0);
            pixmap.fill();
            pixmap.setColor(Color.WHITE);
            pixmap.fillCircle(brushSize / 2, brushSize / 2, brushSize / 2);
            brushTexture = parentScreen.own(new Texture(pixmap));
            brushTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            pixmap.dispose();
        }
    }

    /**
     * Adds the tray background at x = -1500 + 1492.5 = -7.5 and six pencils that start 300 below
     * and spring up one by one; each pencil's click handler switches the shared colour and
     * selection state.
     */
    private void showPencilTray() {
        Texture bgTexture = loadTextureSafe("ui/direction_bg.png");
        if (bgTexture != null) {
            Image bgImg = new Image(bgTexture);
            bgImg.setSize(1015f, 320f);
            bgImg.setPosition(-1500f + 1492.5f, 0f);
            addActor(bgImg);
        }

        String[] pencilPaths = {
                "images/pencils/blue.png", "images/pencils/pink.png", "images/pencils/green.png",
                "images/pencils/yellow.png", "images/pencils/purple.png", "images/pencils/red.png"
        };
        Color[] pencilColors = {
                Color.CYAN, Color.PINK, Color.GREEN, Color.YELLOW, Color.PURPLE, Color.RED
        };

        float pencilWidth = 116f;
        float pencilHeight = 214f;
        // Pencil i sits at x = 38.07 + i × 161.57, so the sixth pencil lands at about 845.93.
        float startX = 38.07143f;
        float spacing = 161.57143f;
        float trayLiftY = 80f / 2f;
        float startY = -300f;

        for (int i = 0; i < pencilPaths.length; i++) {
            final Color targetColor = pencilColors[i];

            Texture texture = loadTextureSafe(pencilPaths[i]);
            // A missing pencil image is replaced by a solid block of the pencil's own colour at
            // the pencil's size, so the tray still shows six choices.
            if (texture == null) {
                Pixmap p = new Pixmap((int) pencilWidth, (int) pencilHeight, Pixmap.Format.RGBA8888);
                p.setColor(targetColor);
                p.fill();
                texture = parentScreen.own(new Texture(p));
                p.dispose();
            }

            final Image pencil = new Image(texture);
            pencil.setSize(pencilWidth, pencilHeight);

            float xPos = startX + (i * spacing);
            pencil.setPosition(xPos, startY);
            pencil.setOrigin(Align.center);

            // The last pencil starts selected and raised
            float endY = 0f;
            // The sixth pencil (red) is preselected, so currentPencilColor leaves the constructor
            // as red despite its cyan initialiser, and isColorSelected is already true.
            if (i == 5) {
                activePencil = pencil;
                currentPencilColor = targetColor;
                isColorSelected = true;
                endY = trayLiftY;
            }

            pencil.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Clicks during the locked gap between shapes do nothing. A missing select
                    // sound is swallowed so that the colour still changes.
                    if (isTracingLocked) return;
                    try { AppAssets.manager.get("audio/assets/select.mp3", Sound.class).play(); } catch (Exception e) {}

                    // The previously raised pencil drops back to y 0 while the clicked one rises
                    // to 40. Because the renderer reads the colour at draw time, already traced
                    // strokes take on the new colour too.
                    if (activePencil != null) {
                        activePencil.addAction(Actions.moveTo(activePencil.getX(), 0, 0.3f, Interpolation.pow2Out));
                    }
                    activePencil = pencil;
                    currentPencilColor = targetColor;
                    isColorSelected = true;
                    pencil.addAction(Actions.moveTo(pencil.getX(), trayLiftY, 0.3f, Interpolation.pow2Out));
                }
            });

            addActor(pencil);
            // The entrance is staggered by 0.1 s per pencil after 0.5 s, so the first rises at 0.5
            // s and the last at 1.0 s, ending at y 0, or 40 for the raised one.
            float delay = 0.5f + (i * 0.10f);
            pencil.addAction(Actions.sequence(
                    Actions.delay(delay),
                    Actions.moveTo(xPos, endY, 0.6f, Interpolation.elasticOut)
            ));
        }
    }

    /**
     * Copies the shapes into the board's own list and starts at the first. An empty list loads
     * nothing, so onSubRoundWon is not reached from here.
     */
    public void loadAllShapes(Array<TracingLessonData.TracingShape> shapes) {
        this.currentShapes.clear();
        this.currentShapes.addAll(shapes);
        this.currentShapeIndex = 0;
        if (currentShapes.size > 0) {
            loadTracingShape(currentShapeIndex);
        }
    }

    /**
     * Prefers an already loaded managed texture and otherwise reads the internal file directly,
     * leaving that texture to the parent screen's dispose.
     * Null, empty or unreadable paths give null, which every caller treats as "skip this image".
     */
    private Texture loadTextureSafe(String path) {
        if (path == null || path.isEmpty()) return null;
        try {
            if (AppAssets.manager.isLoaded(path, Texture.class)) {
                return AppAssets.manager.get(path, Texture.class);
            }
            return parentScreen.own(new Texture(Gdx.files.internal(path)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the previous shape's group, or reports the round won when the index is past the
     * last shape, which is how the final shape's delayed callback ends the game.
     */
    private void loadTracingShape(int index) {
        if (shapeContentGroup != null) {
            shapeContentGroup.remove();
            shapeContentGroup = null;
        }

        if (index >= currentShapes.size) {
            parentScreen.onSubRoundWon();
            return;
        }

        // Per-shape state is reset here because the drag listener and renderer of the new shape
        // share these fields with the old ones.
        targetTracingPoint = 0;
        currentStrokeIndex = 0;
        drawnPath.clear();
        currentStroke.clear();
        isDrawing = false;
        isTracingLocked = false;

        final TracingLessonData.TracingShape activeShape = currentShapes.get(index);

        // Only the first stroke's targets are prepared now; finishCurrentStroke prepares each
        // later stroke.
        if (activeShape.strokes != null && activeShape.strokes.size > 0) {
            prepareExtendedPoints(activeShape.strokes.get(currentStrokeIndex).points);
        }

        shapeContentGroup = new Group();
        shapeContentGroup.setSize(1000f, 1000f);

        // The group enters off to the right at x 1500 and eases to (0, 420) at the end of this
        // method; finishCurrentShape slides it back out by -1500.
        float startX = 1500f;
        float startY = 420f;

        shapeContentGroup.setPosition(startX, startY);
        addActor(shapeContentGroup);

        Texture strokeTex = loadTextureSafe(activeShape.strokeTexturePath);
        if (strokeTex != null) {
            Image strokeImage = new Image(strokeTex);
            strokeImage.setSize(1000f, 1000f);
            shapeContentGroup.addActor(strokeImage);
        }

        Texture dotsTex = loadTextureSafe(activeShape.dotsTexturePath);
        if (dotsTex != null) {
            Image dotsImage = new Image(dotsTex);
            dotsImage.setSize(1000f, 1000f);
            shapeContentGroup.addActor(dotsImage);
        }

        // Draws every brush point of drawnPath and currentStroke in the current pencil colour at
        // the parent's alpha, then resets the batch colour to white so that later actors are not
        // tinted.
        tracingRenderer = new Actor() {
            @Override
            public void draw(Batch b, float parentAlpha) {
                b.setColor(currentPencilColor.r, currentPencilColor.g, currentPencilColor.b, parentAlpha);
                for (Vector2 p : drawnPath) {
                    b.draw(brushTexture, getX() + p.x - 37f, getY() + p.y - 37f);
                }
                for (Vector2 p : currentStroke) {
                    b.draw(brushTexture, getX() + p.x - 37f, getY() + p.y - 37f);
                }
                b.setColor(Color.WHITE);
            }
        };

        tracingRenderer.setSize(1000f, 1000f);
        shapeContentGroup.addActor(tracingRenderer);

        // An empty image covering the whole 1000×1000 shape, added after the textures and renderer
        // so it sits on top and receives the touches used for tracing.
        touchOverlay = new Image();
        touchOverlay.setSize(1000f, 1000f);
        shapeContentGroup.addActor(touchOverlay);

        // The hand guide is added after the overlay but is made untouchable, so touches still
        // reach the overlay beneath it.
        setupHandGuide(activeShape);

        touchOverlay.addListener(new DragListener() {
            // Per-drag flags: whether the drag is still following the path, and the target index
            // to restore if it fails.
            private boolean isCurrentStrokeValid = false;
            private int savedTargetPoint = 0;
            private boolean startedCorrectly = false;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // The first touch fades out and detaches the hand guide; nulling the field keeps
                // later touches from repeating this.
                if (parentScreen != null) parentScreen.notifyInteraction();

                if (handGuide != null && handGuide.hasParent()) {
                    handGuide.clearActions();
                    handGuide.addAction(Actions.sequence(Actions.fadeOut(0.2f), Actions.removeActor()));
                    handGuide = null;
                }
                // The superclass call is needed for DragListener to begin tracking, so dragStart,
                // drag and dragStop fire.
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void dragStart(InputEvent event, float x, float y, int pointer) {
                if (isTracingLocked) return;
                // Without a chosen colour, starting a drag counts as a mistake.
                if (!isColorSelected) { triggerError(); return; }
                if (extendedTargetPoints == null || targetTracingPoint >= extendedTargetPoints.size) return;

                float targetX, targetY;
                // The expected start is the first target when no target has been passed; otherwise
                // it is the last committed point.
                if (targetTracingPoint == 0) {
                    targetX = extendedTargetPoints.get(0).x;
                    targetY = extendedTargetPoints.get(0).y;
                } else {
                    targetX = (drawnPath.size > 0) ? drawnPath.peek().x : extendedTargetPoints.get(0).x;
                    targetY = (drawnPath.size > 0) ? drawnPath.peek().y : extendedTargetPoints.get(0).y;
                }

                savedTargetPoint = targetTracingPoint;
                isDrawing = true;

                currentStroke.clear();
                currentStroke.add(new Vector2(x, y));

                // A drag starting more than 140 units from the expected start still draws, but it
                // is invalid from the outset, so it can never advance and is rejected on release.
                startedCorrectly = (Vector2.dst(x, y, targetX, targetY) < 140f);

                if (!startedCorrectly && currentStrokeIndex > 0 && targetTracingPoint == 0) {
                    if (Vector2.dst(x, y, extendedTargetPoints.get(0).x, extendedTargetPoints.get(0).y) < 140f) {
                        startedCorrectly = true;
                    }
                }

                isCurrentStrokeValid = startedCorrectly;
            }

            @Override
            public void drag(InputEvent event, float x, float y, int pointer) {
                // Once every target is reached, further movement is ignored, so no points are
                // added past the completion point.
                if (!isDrawing || extendedTargetPoints == null || targetTracingPoint >= extendedTargetPoints.size) return;

                Vector2 lastPoint = null;
                if (currentStroke.size > 0) {
                    lastPoint = currentStroke.peek();
                } else if (drawnPath.size > 0) {
                    lastPoint = drawnPath.peek();
                }

                if (lastPoint != null) {
                    float dst = Vector2.dst(lastPoint.x, lastPoint.y, x, y);
                    float increment = 4.0f;

                    // Fill the gap to the touch position with evenly spaced points
                    if (dst > increment) {
                        // Splits the gap into 4-unit steps; for example, a 10-unit move gives
                        // steps = 2 and adds points at 5 and 10 along it. Moves of 4 units or less
                        // add nothing, so small motions accumulate until the gap exceeds 4.
                        int steps = (int) (dst / increment);
                        for (int i = 1; i <= steps; i++) {
                            float interX = lastPoint.x + (x - lastPoint.x) * (i / (float)steps);
                            float interY = lastPoint.y + (y - lastPoint.y) * (i / (float)steps);
                            currentStroke.add(new Vector2(interX, interY));

                            if (isCurrentStrokeValid && targetTracingPoint < extendedTargetPoints.size) {
                                float forgivingness = 110f;

                                // Before the first target is hit, each point must stay within 110
                                // of the stroke's start; leaving that circle invalidates the drag,
                                // which stays invalid until the next dragStart.
                                if (targetTracingPoint == 0) {
                                    float distToStart = Vector2.dst(interX, interY, extendedTargetPoints.get(0).x, extendedTargetPoints.get(0).y);
                                    if (distToStart > forgivingness) {
                                        isCurrentStrokeValid = false;
                                        continue;
                                    }
                                } else {
                                    // Past the first target, a point is on the path if it lies
                                    // within 110 of the segment from the previous target to the
                                    // current one, or within 200 of either end. The wider circles
                                    // allow for corners between segments.
                                    int prevIndex = Math.max(0, targetTracingPoint - 1);
                                    float dist = Intersector.distanceSegmentPoint(
                                            extendedTargetPoints.get(prevIndex).x, extendedTargetPoints.get(prevIndex).y,
                                            extendedTargetPoints.get(targetTracingPoint).x, extendedTargetPoints.get(targetTracingPoint).y,
                                            interX, interY
                                    );

                                    float distToTarget = Vector2.dst(interX, interY, extendedTargetPoints.get(targetTracingPoint).x, extendedTargetPoints.get(targetTracingPoint).y);
                                    float distToOrigin = Vector2.dst(interX, interY, extendedTargetPoints.get(prevIndex).x, extendedTargetPoints.get(prevIndex).y);

                                    boolean isInsideLine = (dist <= forgivingness) || (distToOrigin <= 200f) || (distToTarget <= 200f);

                                    if (!isInsideLine) {
                                        isCurrentStrokeValid = false;
                                        continue;
                                    }
                                }

                                // The last extrapolated point needs a tighter 50-unit hit, while
                                // every other target accepts 110. At most one target is passed per
                                // interpolated point, so a fast swipe still advances in order.
                                float hitboxRadius = (targetTracingPoint == extendedTargetPoints.size - 1) ? 50f : 110f;
                                if (Vector2.dst(interX, interY, extendedTargetPoints.get(targetTracingPoint).x, extendedTargetPoints.get(targetTracingPoint).y) < hitboxRadius) {
                                    targetTracingPoint++;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer) {
                if (!isDrawing) return;
                isDrawing = false;

                // Success needs both a path that stayed valid and every target, including the
                // three overshoot points, reached. Otherwise the stroke is erased, the index rolls
                // back to its value at drag start, and a mistake is reported.
                if (isCurrentStrokeValid && targetTracingPoint >= extendedTargetPoints.size) {
                    finishCurrentStroke(activeShape);
                } else {
                    currentStroke.clear();
                    targetTracingPoint = savedTargetPoint;
                    triggerError();
                }
            }
        });

        float endX = 0f;
        float endY = 420f;

        shapeContentGroup.addAction(Actions.moveTo(endX, endY, 0.8f, Interpolation.pow2Out));
    }

    /**
     * Forwards a mistake to the parent screen, if one was given.
     */
    private void triggerError() {
        if (parentScreen != null) {
            parentScreen.triggerMistake();
        }
    }

    /**
     * Commits the accepted stroke and moves to the next. Each new stroke restarts at target 0 with
     * fresh targets and a hand guide at its first point; after the last stroke, the shape is
     * finished.
     */
    private void finishCurrentStroke(TracingLessonData.TracingShape activeShape) {
        drawnPath.addAll(currentStroke);
        currentStroke.clear();
        currentStrokeIndex++;

        if (activeShape.strokes != null && currentStrokeIndex < activeShape.strokes.size) {
            targetTracingPoint = 0;
            prepareExtendedPoints(activeShape.strokes.get(currentStrokeIndex).points);
            setupHandGuide(activeShape);

            try { AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play(); } catch (Exception e) {}
        } else {
            finishCurrentShape(activeShape);
        }
    }

    /**
     * Places a looping hand hint at the current stroke's first raw point. It does nothing when the
     * image is missing or every stroke is done, and it replaces any earlier hint.
     */
    private void setupHandGuide(TracingLessonData.TracingShape shape) {
        Texture handTex = loadTextureSafe("ui/handguid.png");
        if (handTex == null || shape.strokes == null || currentStrokeIndex >= shape.strokes.size) return;

        if (handGuide != null) handGuide.remove();

        Array<TracingLessonData.TracingPoint> rawPoints = shape.strokes.get(currentStrokeIndex).points;
        if (rawPoints == null || rawPoints.size <= 0) return;

        handGuide = new Image(handTex);

        float handWidth = 100f;
        float handHeight = 193f;
        handGuide.setSize(handWidth, handHeight);

        float startX = rawPoints.get(0).x;
        float startY = rawPoints.get(0).y;

        // The offsets are applied to the image's bottom-left corner in the shape group's
        // coordinates.
        float offsetX = -35f;
        float offsetY = -175f;

        handGuide.setPosition(startX + offsetX, startY + offsetY);
        handGuide.setTouchable(Touchable.disabled);

        // The hand bobs 15 units diagonally and back every 0.8 s until touchDown removes it.
        handGuide.addAction(Actions.forever(Actions.sequence(
                Actions.moveBy(15f, 15f, 0.4f, Interpolation.sineOut),
                Actions.moveBy(-15f, -15f, 0.4f, Interpolation.sineIn)
        )));

        shapeContentGroup.addActor(handGuide);
    }

    /**
     * Locks input so that the transition cannot be disturbed, plays the win sound, then either
     * celebrates the last shape or slides this one out.
     */
    private void finishCurrentShape(TracingLessonData.TracingShape activeShape) {
        drawnPath.addAll(currentStroke);
        currentStroke.clear();

        touchOverlay.setTouchable(Touchable.disabled);
        isTracingLocked = true;

        try { AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play(); } catch (Exception e) {}

        // With three shapes, indices 0 and 1 take the slide-out branch; at index 2, 2 + 1 >= 3
        // selects the confetti. After 2 s, the index becomes 3, and loadTracingShape then reports
        // the round won.
        if (currentShapeIndex + 1 >= currentShapes.size) {
            playConfettiEffect(getWidth() / 2f, getHeight() / 2f);

            addAction(Actions.sequence(
                    Actions.delay(2.0f),
                    Actions.run(new Runnable() {
                        @Override public void run() {
                            currentShapeIndex++;
                            loadTracingShape(currentShapeIndex);
                        }
                    })
            ));
        } else {
            // The next shape loads only after the 0.6 s slide-out ends, so the old group stays
            // visible while moving off screen.
            if (shapeContentGroup != null) {
                shapeContentGroup.addAction(Actions.sequence(
                        Actions.moveBy(-1500f, 0, 0.6f, Interpolation.pow2In),
                        Actions.run(new Runnable() {
                            @Override public void run() {
                                currentShapeIndex++;
                                loadTracingShape(currentShapeIndex);
                            }
                        })
                ));
            } else {
                currentShapeIndex++;
                loadTracingShape(currentShapeIndex);
            }
        }
    }

    /**
     * Bursts 150 particles from the given point, all sharing one white 20×20 texture that each
     * particle tints with its own colour.
     */
    private void playConfettiEffect(float centerX, float centerY) {
        int particleCount = 150;
        Pixmap pm = new Pixmap(20, 20, Pixmap.Format.RGBA8888);
        pm.setColor(1, 1, 1, 1);
        pm.fill();
        Texture confettiTex = parentScreen.own(new Texture(pm));
        pm.dispose();

        Color[] colors = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.MAGENTA};

        for (int i = 0; i < particleCount; i++) {
            final Image particle = new Image(confettiTex);

            // MathUtils.random(4) is inclusive, giving indices 0 to 4 across the five colours.
            particle.setColor(colors[MathUtils.random(4)]);
            particle.setPosition(centerX, centerY);
            particle.setOrigin(Align.center);

            this.addActor(particle);

            // Each particle travels up to 600 sideways and 200 to 800 upward, spinning and fading
            // over 0.6 to 1.2 s, then removes itself from the group.
            float destX = MathUtils.random(-600f, 600f);
            float destY = MathUtils.random(200f, 800f);
            float duration = MathUtils.random(0.6f, 1.2f);

            particle.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.moveBy(destX, destY, duration, Interpolation.circleOut),
                            Actions.rotateBy(MathUtils.random(-360f, 360f), duration),
                            Actions.fadeOut(duration)
                    ),
                    Actions.removeActor()
            ));
        }
    }
}
