/*
 * Generates a random zigzag tracing path of grid points lying between 100 and 900 on both axes.
 * generateRandomPath picks a grid start, then moves x and y in turn by one step through
 * getValidStep. It abandons a try when a point repeats, and accepts the path once its two ends lie
 * at least MIN_DISTANCE apart, or as far apart as its steps can reach when that is less.
 */
package ir.aldalin.game.logic;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.util.Random;

public class TracingPatternGenerator {

    private static final Random random = new Random();

    // تنظیمات شبکه
    private static final float MIN_COORD = 100f;
    private static final float MAX_COORD = 900f;
    private static final float MIN_DISTANCE = 500f; // حداقل فاصله شروع تا پایان

    /**
     * Returns the last try's points even if all 50 tries fail, so the result may be a partial path
     * or may end closer than the required distance.
     */
    public static Array<Vector2> generateRandomPath(int levelIndex) {
        Array<Vector2> points = new Array<>();

        // در مراحل اول گام‌های بزرگتر، در مراحل جلوتر گام‌های کوچکتر
        float stepSize;
        // Step 200 gives 5 grid values per axis and step 100 gives 9. For a nonnegative level, 3 +
        // levelIndex % 3 gives 3 to 5 segments; for example, level 7 gives 4.
        if (levelIndex <= 16) stepSize = 200f; // ۵x۵ گرید
        else stepSize = 100f;                  // ۹x۹ گرید

        // مهم: همه طول‌ها با استپ هماهنگ باشند
        int targetSegments = 3 + (levelIndex % 3); // 3..5
        // x and y take one step per segment in turn, so the ends lie at most this far apart (447 for 3 x 200).
        float minDistance = Math.min(MIN_DISTANCE, Vector2.len((targetSegments + 1) / 2 * stepSize, targetSegments / 2 * stepSize));

        boolean valid = false;
        int retryCount = 0;

        // تلاش برای تولید مسیر
        retry:
        while (!valid && retryCount < 50) {
            retryCount++;
            points.clear();

            float startX = getRandomGridCoord(MIN_COORD, MAX_COORD, stepSize);
            float startY = getRandomGridCoord(MIN_COORD, MAX_COORD, stepSize);

            Vector2 currentPos = new Vector2(startX, startY);
            // Copies are stored because currentPos is changed in place by set on each step.
            points.add(new Vector2(currentPos));

            // ساخت گام‌های زیگزاگ
            for (int i = 0; i < targetSegments; i++) {
                float nextX = currentPos.x;
                float nextY = currentPos.y;

                // زیگزاگ: زوج‌ها x, فردها y تغییر کنند
                if (i % 2 == 0) nextX = getValidStep(currentPos.x, MIN_COORD, MAX_COORD, stepSize);
                else nextY = getValidStep(currentPos.y, MIN_COORD, MAX_COORD, stepSize);

                Vector2 nextPoint = new Vector2(nextX, nextY);

                // جلوگیری از رفت و برگشت فوری
                if (points.contains(nextPoint, false)) {
                    // contains with false compares by equals, so any repeated coordinate pair ends
                    // this try. Control goes back to the while test, and points is cleared when
                    // the next try starts.
                    continue retry; // retry
                }

                currentPos.set(nextPoint);
                points.add(new Vector2(currentPos));
            }

            // بررسی فاصله شروع تا پایان
            // بررسی می‌کنیم که نقطه شروع (points.first) به نقطه پایان (points.peek) حداقل اندازه minDistance فاصله داشته باشد
            if (points.size >= 2) {
                float distance = points.first().dst(points.peek());
                if (distance >= minDistance) {
                    valid = true; // رضایت می‌دهیم اگر فاصله سر به سر کافی باشد
                }
            }
        }

        return points;
    }

    /**
     * With 100..900 and step 200, maxSteps is 4, so nextInt(5) gives 0..4, and a draw of 2 yields
     * 100 + 400 = 500.
     */
    private static float getRandomGridCoord(float min, float max, float step) {
        int maxSteps = (int) ((max - min) / step);
        int randomStep = random.nextInt(maxSteps + 1);
        return min + (randomStep * step);
    }

    /**
     * Reverses the step when it would leave [min, max]. For example, at 900 with step 200, +200
     * gives 1100, so 700 is returned.
     */
    private static float getValidStep(float current, float min, float max, float step) {
        float direction = random.nextBoolean() ? 1 : -1;
        float proposedVal = current + (direction * step);

        if (proposedVal < min || proposedVal > max) {
            return current - (direction * step);
        }
        return proposedVal;
    }
}
