/*
 * Runs a steering minigame in which a road of points scrolls downward past a car that stays at a
 * fixed height while the player drags it sideways. generateAutoRoad builds the road and resets all
 * state. Each frame, act scrolls the road faster as progress grows, tilts the car, and compares
 * the car with the road center found by getRoadCenterAtCarY. Leaving the road calls triggerError,
 * which reports a mistake, rewinds the road and recenters the car. Reaching the last point locks
 * the board and reports the win to the parent screen.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.utils.Array;

import ir.aldalin.game.managers.AppAssets;

public class CarRoadBoardActor extends Actor {
    private ShapeRenderer shapeRenderer;
    private TracingGameScreen parentScreen;
    private Array<Vector2> roadPoints;

    /**
     * Horizontal car center. Drags keep it within 50..950, and it starts at 500, the value the
     * road generator centers on.
     */
    private float carX = 500;
    /**
     * The car never moves vertically: the road moves past this height, so every road-following
     * check is made at this y.
     */
    private final float carY = 150;
    private final float CAR_WIDTH = 100;
    private final float CAR_HEIGHT = 160; // طول ماشین
    /**
     * X at the previous frame, so act can get the per-frame sideways movement used for the tilt
     * and the start-grace check.
     */
    private float lastCarX = 500;
    private float carRotation = 0; // زاویه خم ماشین

    private final float ROAD_WIDTH = 375;
    /**
     * Largest allowed gap between the car center and the road center at carY before a mistake;
     * half the drawn road is 187.5 wide.
     */
    private final float TOLERANCE = 100;

    /**
     * Multiplied in act by 1.1 up to 3.3 depending on progress, so the scroll speed goes from 616
     * units per second at the start to 1848 at the finish.
     */
    private final float BASE_SCROLL_SPEED = 560f;
    private float totalRoadLength = 0;

    private boolean isPlaying = false;
    /**
     * Set after a win; it blocks input and scrolling until generateAutoRoad clears it.
     */
    private boolean isLocked = false;

    private Texture carTexture;
    private Texture targetTexture;
    private Music carMusic;

    public CarRoadBoardActor(ShapeRenderer shapeRenderer, TracingGameScreen parentScreen, String letterId) {
        this.shapeRenderer = shapeRenderer;
        this.parentScreen = parentScreen;
        this.roadPoints = new Array<>();

        // A failed lookup is only logged and leaves the field null; every later use of these three
        // fields is null-checked.
        try {
            carTexture = AppAssets.manager.get("images/tracing/trace_car.png", Texture.class);
            targetTexture = AppAssets.manager.get("ui/target.png", Texture.class);
            carMusic = AppAssets.manager.get("audio/assets/car.mp3", Music.class);
            if(carMusic != null) carMusic.setLooping(true);
        } catch (Exception e) {
            System.out.println("⚠️ هشدار: ماشین، پرچم یا صدای موتور لود نشد! " + e.getMessage());
        }

        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (isLocked) return false;
                // Grabbing counts only inside a 300 by 300 square around the car. Returning true
                // makes scene2d send the drag and release of this touch to this listener.
                if (Math.abs(x - carX) < 150 && Math.abs(y - carY) < 150) {
                    isPlaying = true;
                    lastCarX = carX;
                    if (carMusic != null) carMusic.play();
                    return true;
                }
                return false;
            }
            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (isLocked) return;
                if (isPlaying) {
                    carX = x;
                    if(carX < 50) carX = 50;
                    if(carX > 950) carX = 950;
                }
            }
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Releasing stops scrolling but keeps the position and the road, so the player can
                // grab the car again and continue.
                isPlaying = false;
                if (carMusic != null) carMusic.pause();
            }
        });
    }

    /**
     * Builds pointCount points, one every 80 units, so pointCount sets the road length; curveIntensity
     * scales how often the road bends. The resets make this method double as a restart.
     */
    public void generateAutoRoad(int pointCount, float curveIntensity) {
        roadPoints.clear();
        carX = 500; lastCarX = 500; carRotation = 0;
        isPlaying = false; isLocked = false;
        if(carMusic != null) carMusic.stop();

        float phaseOffset1 = MathUtils.random(0, MathUtils.PI2);
        float phaseOffset2 = MathUtils.random(0, MathUtils.PI2);
        float phaseOffset3 = MathUtils.random(0, MathUtils.PI2);

        // The road starts 450 below the car (y = -300), so carY already falls between the sixth
        // and seventh points (y 100 and 180).
        float startY = carY - 450;
        float stepY = 80f;

        for (int i = 0; i < pointCount; i++) {
            float y = startY + (i * stepY);

            // The weights 0.5, 0.3 and 0.2 add up to 1, so wave stays within -1..1; the random
            // phases make each road different.
            float wave = MathUtils.sin(i * 0.12f * curveIntensity + phaseOffset1) * 0.5f
                + MathUtils.sin(i * 0.05f * curveIntensity + phaseOffset2) * 0.3f
                + MathUtils.sin(i * 0.25f * curveIntensity + phaseOffset3) * 0.2f;

            float maxDeviation = 212.5f;
            float xCenter = MathUtils.clamp(carX + (wave * maxDeviation), carX - maxDeviation, carX + maxDeviation);

            roadPoints.add(new Vector2(xCenter, y));
        }

        // Shifts the whole road sideways so its center at carY sits under the car, and the player
        // starts on the road.
        float initialShift = carX - getRoadCenterAtCarY();
        for (Vector2 point : roadPoints) point.x += initialShift;
        // Example: 600 points end at y = -300 + 599 * 80 = 47620, which gives a length of 47470.
        totalRoadLength = roadPoints.peek().y - carY;
    }

    public void loadRoad(Array<Vector2> predefinedPoints) { generateAutoRoad(600, 1.0f); }

    @Override
    public void act(float delta) {
        super.act(delta);
        float deltaX = carX - lastCarX;

        // محاسبه زاویه با ضریب 3
        float targetRotation = MathUtils.clamp(deltaX * -3f, -30f, 30f);

        // وقتی بازی متوقف است ماشین صاف می‌شود
        if (!isPlaying || isLocked) {
            targetRotation = 0;
        }

        // Eases toward the target angle instead of snapping to it. Example: a 5-unit move to the
        // right targets -15 degrees, and at 60 fps about a sixth of the remaining angle is covered
        // each frame.
        carRotation = MathUtils.lerp(carRotation, targetRotation, 10f * delta);

        lastCarX = carX;

        // The tilt and lastCarX update even while paused, so the car straightens; everything below
        // runs only while driving.
        if (isLocked || !isPlaying) return;

        float distToFinish = roadPoints.peek().y - carY;
        // Example: with a length of 47470 and 23735 still to go, progress is 0.5 and the speed is
        // 560 * 2.2 = 1232.
        float progress = 1.0f - (distToFinish / totalRoadLength);
        if (progress < 0) progress = 0; if (progress > 1.0f) progress = 1.0f;

        float currentSpeed = BASE_SCROLL_SPEED * (1.1f + 2.2f * progress);
        float move = currentSpeed * delta;
        for (Vector2 p : roadPoints) p.y -= move;

        float roadCenterX = getRoadCenterAtCarY();

        // at the very start, a car that has not moved yet is not penalized
        if (!(Math.abs(deltaX) < 1.0f && progress < 0.02f) && Math.abs(carX - roadCenterX) > TOLERANCE) {
            // Returning here keeps a single frame from both failing and winning.
            triggerError();
            return;
        }

        // The finish is reached once the last point has scrolled down to the car's height.
        if (roadPoints.peek().y <= carY) {
            isLocked = true; isPlaying = false;
            if(carMusic != null) carMusic.stop();
            parentScreen.onSubRoundWon();
        }
    }

    /**
     * Finds the segment whose ends straddle carY and interpolates along it. Example: points (400,
     * 100) and (480, 180) give t = 0.625 and x = 450. If no segment spans carY, it returns carX,
     * which counts as on the road.
     */
    private float getRoadCenterAtCarY() {
        for (int i = 0; i < roadPoints.size - 1; i++) {
            Vector2 p1 = roadPoints.get(i);
            Vector2 p2 = roadPoints.get(i + 1);
            if (p1.y <= carY && p2.y >= carY) {
                float t = (carY - p1.y) / (p2.y - p1.y);
                return p1.x + t * (p2.x - p1.x);
            }
        }
        return carX;
    }

    private void triggerError() {
        isPlaying = false;
        if(carMusic != null) carMusic.stop();
        if (parentScreen != null) parentScreen.triggerMistake();

        // Moves the road back up 150 units, so the car resumes a little before the spot where it
        // left the road.
        for (Vector2 p : roadPoints) p.y += 150f;
        // Prepends points along the first segment's direction until the start is back at or below
        // y = -300, so road again covers the area below the car.
        while (roadPoints.first().y > carY - 450) {
            Vector2 top = roadPoints.first();
            Vector2 sec = roadPoints.get(1);
            float diffX = top.x - sec.x;
            float diffY = top.y - sec.y;
            roadPoints.insert(0, new Vector2(top.x + diffX, top.y + diffY));
        }
        // Puts the car on the road center with no tilt, so the next drag does not fail at once.
        carX = getRoadCenterAtCarY(); lastCarX = carX; carRotation = 0;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible && carMusic != null) carMusic.stop();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The batch is paused so the ShapeRenderer can draw with the same matrices plus the
        // actor's offset; it resumes below for the textures.
        batch.end();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        shapeRenderer.setTransformMatrix(batch.getTransformMatrix());
        shapeRenderer.translate(getX(), getY(), 0);

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(0, 0, 0, 1);
        shapeRenderer.rect(-3000, -3000, 8000, 8000);

        if (roadPoints.size > 1) {
            shapeRenderer.setColor(1f, 1f, 1f, 1f);
            for (int i = 0; i < roadPoints.size - 1; i++) {
                Vector2 p1 = roadPoints.get(i);
                Vector2 p2 = roadPoints.get(i + 1);
                shapeRenderer.rectLine(p1.x, p1.y, p2.x, p2.y, ROAD_WIDTH);
                // A circle of half the road width at each joint rounds the corners between
                // segments.
                shapeRenderer.circle(p2.x, p2.y, ROAD_WIDTH / 2);
            }

            shapeRenderer.setColor(0, 0, 0, 1);
            float arrowLen = 40; float arrowWidth = 12; float arrowGap = 10;
            for (int i = 0; i < roadPoints.size - 1; i++) {
                Vector2 p1 = roadPoints.get(i);
                Vector2 p2 = roadPoints.get(i + 1);
                float dx = p2.x - p1.x; float dy = p2.y - p1.y;
                float len = (float)Math.sqrt(dx*dx + dy*dy);
                if (len == 0) continue;
                float dirX = dx / len; float dirY = dy / len;
                // A short dash near the start of each segment points toward the next point, which
                // is the direction of travel.
                shapeRenderer.rectLine(p1.x + dirX*arrowGap, p1.y + dirY*arrowGap, p1.x + dirX*(arrowGap+arrowLen), p1.y + dirY*(arrowGap+arrowLen), arrowWidth);
            }
        }

        shapeRenderer.end();
        batch.begin();
        batch.setColor(Color.WHITE);

        if (targetTexture != null && roadPoints.size > 0) {
            Vector2 finishPoint = roadPoints.peek();
            float flagSize = 160;
            batch.draw(targetTexture, finishPoint.x - flagSize/2, finishPoint.y - flagSize/2, flagSize, flagSize);
        }

        if (carTexture != null) {
            // چرخش ماشین حول سنتر
            batch.draw(carTexture, carX - CAR_WIDTH/2, carY - CAR_HEIGHT/2,
                CAR_WIDTH/2, CAR_HEIGHT/2, // نقطه مرکزی برای چرخش
                CAR_WIDTH, CAR_HEIGHT,     // ابعاد
                1, 1, carRotation,         // مقیاس و زاویه
                0, 0, carTexture.getWidth(), carTexture.getHeight(), false, false);
        }
    }
}
