/*
 * Runs a connect-the-dots puzzle on a 9 by 9 grid, where each colored pair of dots must be joined
 * by a path of orthogonally adjacent cells that avoids the other colors. loadLevel sets the dots
 * and clears the paths. The touch listener starts a path on a dot and extends or trims it cell by
 * cell while dragging. On release it keeps a path only if it reached its partner dot; otherwise it
 * removes the path and reports a mistake. After each connection, checkWinCondition tests every
 * pair and reports the win to the parent screen.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

import ir.aldalin.game.managers.AppAssets;

public class ColorConnectBoardActor extends Actor {

    // 9x9 grid, 100 units per cell
    private final float cellSize = 100;
    /**
     * Highest column and row index. Cell (c, r) is centered at ((c + 1) * 100, (r + 1) * 100), so
     * the centers span 100..900.
     */
    private final int maxIndex = 8;

    private Array<DotPair> dots = new Array<>();
    /**
     * One path per color, ordered from the dot it started on. The drawing, hint and win code all
     * read this map.
     */
    private ObjectMap<Color, Array<GridPoint>> paths = new ObjectMap<>();

    /**
     * Color of the path being drawn; null when no drag is extending a path, including after a path
     * reaches its target.
     */
    private Color activeColor = null;
    /**
     * Set on a win; it blocks all input until loadLevel clears it.
     */
    private boolean isLocked = false;

    private ShapeRenderer shapeRenderer;
    private TracingGameScreen parentScreen;

    public static class GridPoint {
        public int col, row;
        public GridPoint(int col, int row) { this.col = col; this.row = row; }
        /**
         * Compares by column and row; every comparison in this file calls this overload directly.
         */
        public boolean equals(GridPoint o) { return this.col == o.col && this.row == o.row; }
    }

    public static class DotPair {
        public Color color;
        public GridPoint p1, p2;
        public DotPair(Color color, GridPoint p1, GridPoint p2) { this.color = color; this.p1 = p1; this.p2 = p2; }
    }

    public ColorConnectBoardActor(ShapeRenderer shapeRenderer, TracingGameScreen parentScreen) {
        this.shapeRenderer = shapeRenderer;
        this.parentScreen = parentScreen;

        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (isLocked) return false;

                GridPoint touchedCell = getCellFromTouch(x, y);
                if (touchedCell == null) return false;

                // Check if we touched a dot to start a path
                for (DotPair dot : dots) {
                    if (dot.p1.equals(touchedCell) || dot.p2.equals(touchedCell)) {
                        activeColor = dot.color;
                        Array<GridPoint> newPath = new Array<>();
                        newPath.add(touchedCell);
                        // Starting on a dot replaces any earlier path of that color, so redrawing
                        // a connected pair disconnects it until it is finished again.
                        paths.put(activeColor, newPath);

                        try { AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play(); } catch(Exception e){}
                        return true;
                    }
                }

                // Touching a cell without a dot inside the board counts as a mistake; touches
                // outside it were already dropped.
                if (parentScreen != null) parentScreen.triggerMistake(); // Touched a cell without a dot
                return false;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (isLocked || activeColor == null) return;

                GridPoint touchedCell = getCellFromTouch(x, y);
                if (touchedCell == null) return;

                Array<GridPoint> path = paths.get(activeColor);
                if (path == null || path.isEmpty()) return;

                GridPoint lastCell = path.peek();
                if (touchedCell.equals(lastCell)) return;

                // Check continuous orthogonal movement
                int dist = Math.abs(touchedCell.col - lastCell.col) + Math.abs(touchedCell.row - lastCell.row);
                // Only single orthogonal steps are taken. Diagonal moves, or cells skipped by a
                // fast drag, are ignored until the finger comes within one step of the last cell.
                if (dist == 1) {
                    // Moving back onto the previous cell removes the last step
                    if (path.size > 1 && path.get(path.size - 2).equals(touchedCell)) {
                        // Backtracking trims one cell; the start cell stays, because this needs
                        // the path to hold more than one cell.
                        path.pop();
                        return;
                    }

                    // Valid blank cell
                    if (isCellEmpty(touchedCell, activeColor)) {
                        // Cells holding another color's dot or path are refused.
                        path.add(touchedCell);

                        // Reached a valid endpoint of the same color -> connect!
                        if (isTargetDot(touchedCell, activeColor)) {
                            try { AppAssets.manager.get("audio/assets/pop.mp3", Sound.class).play(); } catch(Exception e){}
                            // Clearing activeColor ends this drag, so further movement and the
                            // release leave the finished path alone.
                            activeColor = null; // Stop drawing for this color
                            checkWinCondition();
                        }
                    }
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (activeColor != null) {
                    Array<GridPoint> path = paths.get(activeColor);
                    // A release before reaching the partner dot, including a tap on a dot with no
                    // drag, removes the path and counts as a mistake.
                    if (path != null && !isTargetDot(path.peek(), activeColor)) {
                        // error: ended wrong place
                        if (parentScreen != null) parentScreen.triggerMistake();
                        paths.remove(activeColor);
                    }
                }
                activeColor = null;
            }
        });
    }

    /**
     * Takes the given dots and resets the paths and the lock, so this starts a fresh board.
     */
    public void loadLevel(int cols, int rows, Array<DotPair> loadedDots) {
        this.dots.clear();
        this.dots.addAll(loadedDots);

        paths.clear();
        isLocked = false;
    }

    private GridPoint getCellFromTouch(float x, float y) {
        // Touches outside the 1000 by 1000 board give null.
        if (x < 0 || x > 1000 || y < 0 || y > 1000) return null;

        // Rounds to the nearest cell center. Example: x = 149 gives round(1.49) - 1 = 0, and x =
        // 151 gives column 1. An x of 30 gives -1 and an x of 1000 gives 9, which the clamps bring
        // back to 0 and 8.
        int col = Math.round(x / cellSize) - 1;
        int row = Math.round(y / cellSize) - 1;

        if (col < 0) col = 0;
        if (col > maxIndex) col = maxIndex;
        if (row < 0) row = 0;
        if (row > maxIndex) row = maxIndex;

        return new GridPoint(col, row);
    }

    /**
     * A cell is free when no dot or path of another color uses it. ignoreColor is matched by
     * reference, which holds because activeColor is always taken from a DotPair's color object.
     */
    private boolean isCellEmpty(GridPoint cell, Color ignoreColor) {
        for (DotPair dot : dots) {
            if (dot.color == ignoreColor) continue;
            if (dot.p1.equals(cell) || dot.p2.equals(cell)) return false;
        }
        for (ObjectMap.Entry<Color, Array<GridPoint>> entry : paths.entries()) {
            if (entry.key == ignoreColor) continue;
            for (GridPoint p : entry.value) {
                if (p.equals(cell)) return false;
            }
        }
        return true;
    }

    /**
     * True when cell is an endpoint of expectedColor other than the cell its path started from, so
     * the starting dot never counts as reached; false when that color has no path.
     */
    private boolean isTargetDot(GridPoint cell, Color expectedColor) {
        for (DotPair dot : dots) {
            if (dot.color == expectedColor) {
                Array<GridPoint> path = paths.get(expectedColor);
                if (path == null || path.isEmpty()) return false;
                GridPoint start = path.first();

                if (dot.p1.equals(cell) && !start.equals(dot.p1)) return true;
                if (dot.p2.equals(cell) && !start.equals(dot.p2)) return true;
            }
        }
        return false;
    }

    private void checkWinCondition() {
        for (DotPair dot : dots) {
            // Returns at the first pair with no path, a one-cell path, or ends that are not its
            // two dots. The board locks only when every pair passes.
            if (!paths.containsKey(dot.color)) return;

            Array<GridPoint> path = paths.get(dot.color);
            if (path.size < 2) return;

            GridPoint start = path.first();
            GridPoint end = path.peek();

            if (!((start.equals(dot.p1) && end.equals(dot.p2)) ||
                (start.equals(dot.p2) && end.equals(dot.p1)))) {
                return;
            }
        }

        isLocked = true;
        parentScreen.onSubRoundWon();
    }

    /**
     * Returns the board position of the first dot of the first unconnected pair, using the win
     * check's connection test, or null when all pairs are connected. Example: a pair starting at
     * cell (2, 5) gives (300, 600).
     */
    public Vector2 getHintPosition() {
        // Find first unconnected dot pair to hint
        for (DotPair dot : dots) {
            boolean connected = false;
            if (paths.containsKey(dot.color)) {
                Array<GridPoint> path = paths.get(dot.color);
                if (path.size >= 2) {
                    GridPoint start = path.first();
                    GridPoint end = path.peek();
                    if ((start.equals(dot.p1) && end.equals(dot.p2)) ||
                        (start.equals(dot.p2) && end.equals(dot.p1))) {
                        connected = true;
                    }
                }
            }
            if (!connected) {
                float x = (dot.p1.col + 1) * cellSize;
                float y = (dot.p1.row + 1) * cellSize;
                return new Vector2(x, y);
            }
        }
        return null;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The batch is paused so the shape renderer can draw with its matrices plus the actor's
        // offset.
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        shapeRenderer.setTransformMatrix(batch.getTransformMatrix());
        shapeRenderer.translate(getX(), getY(), 0);

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

        // Draw paths first
        for (ObjectMap.Entry<Color, Array<GridPoint>> entry : paths.entries()) {
            shapeRenderer.setColor(entry.key);
            Array<GridPoint> path = entry.value;
            // A one-cell path has no segments, so nothing is drawn for it.
            for (int i = 0; i < path.size - 1; i++) {
                GridPoint p1 = path.get(i);
                GridPoint p2 = path.get(i+1);

                float x1 = (p1.col + 1) * cellSize;
                float y1 = (p1.row + 1) * cellSize;
                float x2 = (p2.col + 1) * cellSize;
                float y2 = (p2.row + 1) * cellSize;

                shapeRenderer.rectLine(x1, y1, x2, y2, 30); // Path width
                // End circles for smooth joint
                shapeRenderer.circle(x1, y1, 15, 40);
                shapeRenderer.circle(x2, y2, 15, 40);
            }
        }

        // Draw dots over the paths!
        for (DotPair dot : dots) {
            // Dots have radius 35, wider than the 30-wide paths drawn before them, so they stay
            // visible on top.
            shapeRenderer.setColor(dot.color);

            float x1 = (dot.p1.col + 1) * cellSize;
            float y1 = (dot.p1.row + 1) * cellSize;
            shapeRenderer.circle(x1, y1, 35, 60);

            float x2 = (dot.p2.col + 1) * cellSize;
            float y2 = (dot.p2.row + 1) * cellSize;
            shapeRenderer.circle(x2, y2, 35, 60);
        }

        shapeRenderer.end();
        batch.begin();
    }
}
