/*
 * Picks a greeting audio path from the local hour and the login history saved in the
 * "aldalin_retention" preferences, and updates that history on every call. The day number comes
 * from UTC milliseconds, so the day changes at UTC midnight, while the hour follows the local time
 * zone. Between hours 0 and 4 the late-night clip wins over every other case. Otherwise the choice
 * depends on whether this is a first launch, another open on the same day, the next day, or a
 * return after a longer gap.
 */
package ir.aldalin.game.managers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.util.Calendar;

public class NarrationManager {
    private static final String PREF_NAME = "aldalin_retention";
    private static final String KEY_LAST_LOGIN_DAY_EPOCH = "last_login_day_epoch";
    private static final String KEY_LOGIN_COUNT_TODAY = "login_count_today";
    private static final String KEY_LOGIN_STREAK = "login_streak";

    /**
     * Counts every call as a login, so calling it more than once per launch raises the same-day
     * count.
     */
    public static String resolveGreetingAudioPath() {
        Preferences pref = Gdx.app.getPreferences(PREF_NAME);

        Calendar calendar = Calendar.getInstance();
        long currentDayEpoch = calendar.getTimeInMillis() / (1000L * 60L * 60L * 24L);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // -1 means the app has never been opened, which starts the history.
        long lastLoginDayEpoch = pref.getLong(KEY_LAST_LOGIN_DAY_EPOCH, -1L);
        int loginCountToday = pref.getInteger(KEY_LOGIN_COUNT_TODAY, 0);
        int streak = pref.getInteger(KEY_LOGIN_STREAK, 1);

        // First time app opens.
        if (lastLoginDayEpoch == -1L) {
            pref.putLong(KEY_LAST_LOGIN_DAY_EPOCH, currentDayEpoch);
            pref.putInteger(KEY_LOGIN_COUNT_TODAY, 1);
            pref.putInteger(KEY_LOGIN_STREAK, 1);
            pref.flush();

            return getTimeBasedGreeting(hour);
        }

        // A negative difference, from a clock moved back, falls through to the
        // return-after-absence case: -2 gives absentDays -3 and the long-absence clip.
        long dayDiff = currentDayEpoch - lastLoginDayEpoch;

        // The same day.
        if (dayDiff == 0L) {
            // Same day: only the count changes, while the stored day and streak stay as they are.
            loginCountToday += 1;
            pref.putInteger(KEY_LOGIN_COUNT_TODAY, loginCountToday);
            pref.flush();

            if (hour >= 0 && hour < 5) {
                return "audio/assets/greet_late_night.mp3";
            }

            if (loginCountToday > 1) {
                return "audio/assets/greet_frequent_same_day.mp3";
            }

            return getTimeBasedGreeting(hour);

        }

        // Login streak.
        if (dayDiff == 1L) {
            streak += 1;
            pref.putLong(KEY_LAST_LOGIN_DAY_EPOCH, currentDayEpoch);
            pref.putInteger(KEY_LOGIN_COUNT_TODAY, 1);
            pref.putInteger(KEY_LOGIN_STREAK, streak);
            pref.flush();

            if (hour >= 0 && hour < 5) {
                return "audio/assets/greet_late_night.mp3";
            }

            if (streak == 2) {
                return "audio/assets/greet_streak_day_2.mp3";
            }

            if (streak == 3) {
                return "audio/assets/greet_streak_day_3.mp3";
            }

            return getTimeBasedGreeting(hour);
        }

        // Return on Abandonment.
        pref.putLong(KEY_LAST_LOGIN_DAY_EPOCH, currentDayEpoch);
        pref.putInteger(KEY_LOGIN_COUNT_TODAY, 1);
        pref.putInteger(KEY_LOGIN_STREAK, 1);
        pref.flush();

        if (hour >= 0 && hour < 5) {
            return "audio/assets/greet_late_night.mp3";
        }

        long absentDays = dayDiff - 1L;
        if (absentDays == 1L) {
            return "audio/assets/greet_return_1_day.mp3";
        }

        if (absentDays >= 2L && absentDays <= 3L) {
            return "audio/assets/greet_return_2_3_days.mp3";
        }

        return "audio/assets/greet_return_long_absence.mp3";
    }

    /**
     * Hours 0-4 give late night, 5-7 early morning, 8-11 morning, 12-15 and 19-22 general, and
     * 16-18 afternoon. HOUR_OF_DAY runs from 0 to 23, so the final return covers only hour 23.
     */
    private static String getTimeBasedGreeting(int hour) {
        if (hour >= 0 && hour < 5) {
            return "audio/assets/greet_late_night.mp3";
        }
        if (hour >= 5 && hour < 8) {
            return "audio/assets/greet_early_morning.mp3";
        }
        if (hour >= 8 && hour < 12) {
            return "audio/assets/greet_morning.mp3";
        }
        if (hour >= 12 && hour < 16) {
            return "audio/assets/greet_general.mp3";
        }
        if (hour >= 16 && hour < 19) {
            return "audio/assets/greet_afternoon.mp3";
        }
        if (hour >= 19 && hour < 23) {
            return "audio/assets/greet_general.mp3";
        }
        return "audio/assets/greet_pre_sleep.mp3";
    }
}
