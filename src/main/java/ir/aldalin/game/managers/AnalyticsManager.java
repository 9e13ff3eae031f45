/*
 * Builds a one-shot progress report from the saved user profile and posts it as JSON to a fixed
 * web script endpoint. sendDataToGoogleSheet gathers engagement, letter and curriculum figures and
 * gets skill summaries from getDescriptiveEvaluation, getSmartRecommendations and getSkillStats.
 * It converts dates with convertToShamsi, then sends the payload asynchronously through the libGDX
 * networking backend. The helpers only read the profile and keep no state; a missing overallStats
 * gives their no-data labels.
 */
package ir.aldalin.game.managers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.badlogic.gdx.utils.ObjectMap;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.models.UserProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AnalyticsManager {

    private static final String GOOGLE_SHEET_MACRO_URL = "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec";
    /**
     * Denominator of the overall progress figure: the summed curriculum play counts are divided by
     * this fixed round count.
     */
    private static final int TOTAL_GAME_ROUNDS = 1120;

    /**
     * Returns silently when there is no save manager or profile; otherwise the network call
     * returns at once and its outcome is only logged, so the caller gets no result back.
     */
    public static void sendDataToGoogleSheet(SaveManager saveManager, AldalinGame game) {
        if (saveManager == null || saveManager.profile == null) return;
        UserProfile p = saveManager.profile;

        Date now = new Date();
        // Locale.US keeps the output as plain ASCII digits in the yyyy-MM-dd form that
        // convertToShamsi splits on '-'; both formatters use the device's default time zone.
        SimpleDateFormat datePart = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat timePart = new SimpleDateFormat("HH:mm", Locale.US);
        String reportDate = convertToShamsi(datePart.format(now)) + " - " + timePart.format(now);

        // Play time is truncated to whole seconds before conversion; e.g. 450 s gives 7.5 active
        // minutes and, with 3 sessions, an average of 2.5, while zero sessions yields 0 instead of
        // dividing by zero.
        int activeTimeSec = (int) p.engagement.activePlayTimeSeconds;
        int sessions = p.engagement.totalSessions;
        int activeDays = p.engagement.totalActiveDays;
        float activePlaytimeMin = activeTimeSec / 60.0f;
        float avgPlaytimePerSessionMin = sessions > 0 ? activePlaytimeMin / sessions : 0f;

        String androidId = game != null ? game.uniqueDeviceId : "Unknown";
        String osVersion = game != null ? game.osVersion : "Unknown";

        String version = "1.0.0";

        // Null or empty phone numbers and discount codes fall back to fixed Persian labels; both
        // values then pass through escapeJson before going into the JSON.
        String phoneNumber = (p.system.userPhoneNumber != null && !p.system.userPhoneNumber.isEmpty()) ? p.system.userPhoneNumber : "ثبت نشده";
        String discountCode = (p.system.usedDiscountCode != null && !p.system.usedDiscountCode.isEmpty()) ? p.system.usedDiscountCode : "ندارد";

        StringBuilder missingAlphabetMsg = new StringBuilder();
        int completedLetters = 0;
        String currentLetter = null;

        // Walks each letter entry once: counts completed letters, lists incomplete keys separated
        // by ', ', and keeps the first key the map yields as currentLetter, which later selects
        // the per-letter figures in getSkillStats; e.g. A done, B and C not done give 1 completed
        // and "B, C".
        if (p.lettersProgress != null && p.lettersProgress.size > 0) {
            for (ObjectMap.Entry<String, UserProfile.LetterProgress> entry : p.lettersProgress.entries()) {
                if (currentLetter == null) currentLetter = entry.key;
                if (entry.value.isCompleted) {
                    completedLetters++;
                } else {
                    if (missingAlphabetMsg.length() > 0) missingAlphabetMsg.append(", ");
                    missingAlphabetMsg.append(entry.key);
                }
            }
        }
        // With no incomplete letters, including an empty or missing lettersProgress, a fixed label
        // is reported instead of an empty string.
        if (missingAlphabetMsg.length() == 0) missingAlphabetMsg.append("ندارد");

        int totalStars = p.curriculum.totalStars;
        int totalCurriculumRoundsPlayed = 0;

        // Every game's play count is summed, so replays of the same game add to the total.
        if (p.curriculum.gamePlayCounts != null) {
            for (int playCount : p.curriculum.gamePlayCounts.values()) {
                totalCurriculumRoundsPlayed += playCount;
            }
        }

        // Example: 280 played rounds give 280 / 1120 * 100 = 25.0, printed to one decimal with a
        // literal percent sign.
        float overallCompletionPercentageFloat = ((float) totalCurriculumRoundsPlayed / TOTAL_GAME_ROUNDS) * 100f;
        String progressPercentageStr = String.format(Locale.US, "%d از %d راند (%.1f%%)",
                totalCurriculumRoundsPlayed, TOTAL_GAME_ROUNDS, overallCompletionPercentageFloat);

        String lastLoginShamsi = convertToShamsi(p.engagement.lastLoginDate);
        String subExpiryShamsi = convertToShamsi(p.system.premiumExpiryDate);

        String overallDescriptiveScore = getDescriptiveEvaluation(p);
        String smartRecommendationsStr = getSmartRecommendations(p);

        // Each call returns {overall percentage, current-letter percentage}; index 0 fills the
        // *_avg key and index 1 the *_base key. The first six read cognitive maps, the last four
        // academic maps.
        String[] memOvr = getSkillStats(p, "memory", true, currentLetter);
        String[] focOvr = getSkillStats(p, "focus", true, currentLetter);
        String[] logOvr = getSkillStats(p, "logic", true, currentLetter);
        String[] probOvr = getSkillStats(p, "problemSolving", true, currentLetter);
        String[] motOvr = getSkillStats(p, "motorSkills", true, currentLetter);
        String[] visDiscOvr = getSkillStats(p, "visualDiscrimination", true, currentLetter);

        String[] visualAcademic = getSkillStats(p, "visual", false, currentLetter);
        String[] writingAcademic = getSkillStats(p, "writing", false, currentLetter);
        String[] audioAcademic = getSkillStats(p, "phonological", false, currentLetter);
        String[] readingAcademic = getSkillStats(p, "reading", false, currentLetter);

        // Locale.US fixes '.' as the decimal separator in the %.2f values; play times are sent as
        // quoted strings and is_premium as a bare boolean via %b. The argument order must match
        // the placeholders exactly, or values land under the wrong keys or formatting throws.
        String jsonPayload = String.format(Locale.US,
                "{\n" +
                        "  \"report_date\": \"%s\",\n" +
                        "  \"phone_number\": \"%s\", \"discount_code\": \"%s\", \"is_premium\": %b, \"subscription_expire_date\": \"%s\",\n" +
                        "  \"total_stars\": %d, \"cognitive_eval\": \"%s\", \"total_progress\": \"%s\", \"smart_recommendations\": \"%s\",\n" +
                        "  \"last_login\": \"%s\", \"total_sessions\": %d, \"total_active_days\": %d, \"total_playtime_min\": \"%.2f\", \"avg_playtime_min\": \"%.2f\",\n" +
                        "  \"completed_letters\": %d, \"incomplete_letters\": \"%s\",\n" +
                        "  \"mem_avg\": \"%s\", \"mem_base\": \"%s\",\n" +
                        "  \"foc_avg\": \"%s\", \"foc_base\": \"%s\",\n" +
                        "  \"log_avg\": \"%s\", \"log_base\": \"%s\",\n" +
                        "  \"prob_avg\": \"%s\", \"prob_base\": \"%s\",\n" +
                        "  \"mot_avg\": \"%s\", \"mot_base\": \"%s\",\n" +
                        "  \"visDisc_avg\": \"%s\", \"visDisc_base\": \"%s\",\n" +
                        "  \"vis_avg\": \"%s\", \"vis_base\": \"%s\",\n" +
                        "  \"wri_avg\": \"%s\", \"wri_base\": \"%s\",\n" +
                        "  \"aud_avg\": \"%s\", \"aud_base\": \"%s\",\n" +
                        "  \"rea_avg\": \"%s\", \"rea_base\": \"%s\",\n" +
                        "  \"android_id\": \"%s\", \"device_model\": \"%s\", \"app_version\": \"%s\"\n" +
                        "}",
                reportDate,
                escapeJson(phoneNumber), escapeJson(discountCode), p.system.isPremium, subExpiryShamsi,
                totalStars, overallDescriptiveScore, progressPercentageStr, smartRecommendationsStr,
                lastLoginShamsi, sessions, activeDays, activePlaytimeMin, avgPlaytimePerSessionMin,
                completedLetters, missingAlphabetMsg.toString(),
                memOvr[0], memOvr[1], focOvr[0], focOvr[1], logOvr[0], logOvr[1],
                probOvr[0], probOvr[1], motOvr[0], motOvr[1], visDiscOvr[0], visDiscOvr[1],
                visualAcademic[0], visualAcademic[1], writingAcademic[0], writingAcademic[1],
                audioAcademic[0], audioAcademic[1], readingAcademic[0], readingAcademic[1],
                androidId, osVersion, version
        );

        Net.HttpRequest httpRequest = new HttpRequestBuilder()
                .newRequest()
                .method(Net.HttpMethods.POST)
                .url(GOOGLE_SHEET_MACRO_URL)
                .header("Content-Type", "application/json")
                .content(jsonPayload)
                .build();

        // Lets the HTTP backend follow redirect replies instead of handing them to the listener.
        httpRequest.setFollowRedirects(true);

        // The request runs asynchronously; handleHttpResponse logs success for any status code
        // without reading the body, and failure or cancellation is only logged.
        Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                Gdx.app.log("Analytics", "✅ گزارش فوق‌حرفه‌ای با موفقیت ارسال شد!");
            }

            @Override
            public void failed(Throwable t) {
                Gdx.app.log("Analytics", "❌ خطا در ارسال: " + t.getMessage());
            }

            @Override
            public void cancelled() {
                Gdx.app.log("Analytics", "⚠️ لغو شد.");
            }
        });
    }

    // نویسه‌های ویژه را برای قرار گرفتن در رشته جیسون امن می‌کند
    private static String escapeJson(String value) {
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again; e.g. a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Averages the earned/max percentage over cognitive skills that have a positive max score,
     * ignoring academic ones, and maps it to one of three labels: at least 85, at least 65, or
     * below. For example, skills at 90% and 50% average 70, which gives the middle label. Missing
     * stats and all-zero max scores return their own fixed labels.
     */
    public static String getDescriptiveEvaluation(UserProfile p) {
        if (p.overallStats == null || p.overallStats.cognitive.size == 0) return "در حال جمع‌آوری داده...";

        float avgPercentage = 0;
        int count = 0;
        for (UserProfile.OverallSkillStats stats : p.overallStats.cognitive.values()) {
            if (stats.totalMaxScore > 0) {
                avgPercentage += (stats.totalEarnedScore / stats.totalMaxScore) * 100f;
                count++;
            }
        }

        if (count == 0) return "شروع یادگیری";

        avgPercentage = avgPercentage / count;

        if (avgPercentage >= 85) return "بسیار خوب (تسلط کامل)";
        if (avgPercentage >= 65) return "خوب (رشد مناسب)";
        return "متوسط (نیازمند استمرار)";
    }

    /**
     * Picks the three weakest of up to ten known cognitive and academic skills and joins their
     * display names with a Persian comma; fewer names come back when fewer skills have data, and
     * none gives a fixed label.
     */
    public static String getSmartRecommendations(UserProfile p) {
        if (p.overallStats == null) return "داده کافی نیست";
        List<SkillData> skillList = new ArrayList<>();

        addSkillToRecList(skillList, p.overallStats.cognitive, "memory", "حافظه و یادسپاری");
        addSkillToRecList(skillList, p.overallStats.cognitive, "focus", "دقت و تمرکز");
        addSkillToRecList(skillList, p.overallStats.cognitive, "logic", "تفکر منطقی");
        addSkillToRecList(skillList, p.overallStats.cognitive, "problemSolving", "حل مسئله");
        addSkillToRecList(skillList, p.overallStats.cognitive, "motorSkills", "هماهنگی چشم و دست");
        addSkillToRecList(skillList, p.overallStats.cognitive, "visualDiscrimination", "تمایز دیداری");

        addSkillToRecList(skillList, p.overallStats.academic, "visual", "مهارت دیداری");
        addSkillToRecList(skillList, p.overallStats.academic, "writing", "مهارت نوشتاری");
        addSkillToRecList(skillList, p.overallStats.academic, "phonological", "مهارت شنیداری");
        addSkillToRecList(skillList, p.overallStats.academic, "reading", "مهارت خوانداری");

        if (skillList.isEmpty()) return "داده کافی نیست";

        // Ascending order by SkillData.compareTo puts the lowest percentage first.
        Collections.sort(skillList);

        StringBuilder focusAreas = new StringBuilder();
        int limit = Math.min(3, skillList.size());
        for (int i = 0; i < limit; i++) {
            if (i > 0) focusAreas.append("، ");
            focusAreas.append(skillList.get(i).name);
        }

        return focusAreas.toString();
    }

    /**
     * Adds a skill only when its key is present and its max score is positive, which also avoids
     * dividing by zero; lostPoints is the gap, max minus earned.
     */
    private static void addSkillToRecList(List<SkillData> list, ObjectMap<String, UserProfile.OverallSkillStats> statsMap, String key, String displayName) {
        if (statsMap != null && statsMap.containsKey(key)) {
            UserProfile.OverallSkillStats stats = statsMap.get(key);
            if (stats.totalMaxScore > 0) {
                float percent = (stats.totalEarnedScore / stats.totalMaxScore) * 100f;
                float lostPoints = stats.totalMaxScore - stats.totalEarnedScore;
                list.add(new SkillData(displayName, percent, lostPoints));
            }
        }
    }

    private static class SkillData implements Comparable<SkillData> {
        String name;
        float percentage;
        float lostPoints;

        SkillData(String name, float percentage, float lostPoints) {
            this.name = name;
            this.percentage = percentage;
            this.lostPoints = lostPoints;
        }

        @Override
        public int compareTo(SkillData o) {
            // Sorts by percentage ascending; on a tie the skill with more lost points comes first,
            // e.g. two skills at 50% with 40 and 10 lost points sort 40 before 10.
            int percCompare = Float.compare(this.percentage, o.percentage);
            if (percCompare != 0) return percCompare;
            return Float.compare(o.lostPoints, this.lostPoints);
        }
    }

    /**
     * Returns a two-element array: the overall percentage from the cognitive or academic map
     * chosen by isCognitive, then the same skill's percentage in the given letter's progress,
     * formatted like 72.5%. Each slot keeps a fixed "not started" label when the letter or key is
     * missing or the max score is not positive.
     */
    public static String[] getSkillStats(UserProfile p, String key, boolean isCognitive, String currentLetter) {
        String overallStatsStr = "شروع نشده";
        String currentLetterStatsStr = "شروع نشده";

        ObjectMap<String, UserProfile.OverallSkillStats> overallMap = p.overallStats == null ? null : isCognitive ? p.overallStats.cognitive : p.overallStats.academic;
        if (overallMap != null && overallMap.containsKey(key)) {
            UserProfile.OverallSkillStats stats = overallMap.get(key);
            if (stats.totalMaxScore > 0) {
                overallStatsStr = String.format(Locale.US, "%.1f%%", (stats.totalEarnedScore / stats.totalMaxScore) * 100f);
            }
        }

        if (currentLetter != null && p.lettersProgress != null) {
            UserProfile.LetterProgress lp = p.lettersProgress.get(currentLetter);
            if (lp != null) {
                ObjectMap<String, UserProfile.SkillStats> currentMap = isCognitive ? lp.cognitiveSkills : lp.academicSkills;
                if (currentMap != null && currentMap.containsKey(key)) {
                    UserProfile.SkillStats ss = currentMap.get(key);
                    if (ss.maxScore > 0) {
                        currentLetterStatsStr = String.format(Locale.US, "%.1f%%", (ss.earnedScore / ss.maxScore) * 100f);
                    }
                }
            }
        }
        return new String[]{overallStatsStr, currentLetterStatsStr};
    }

    /**
     * Converts a y-m-d Gregorian string to Shamsi yyyy/mm/dd by counting days from a base year.
     * Null, empty or dash-less input returns a fixed label. Non-numeric parts or too few fields
     * throw inside the try and return the input unchanged.
     */
    public static String convertToShamsi(String gregorianDate) {
        if (gregorianDate == null || gregorianDate.isEmpty() || !gregorianDate.contains("-"))
            return "ثبت نشده";
        try {
            String[] parts = gregorianDate.split("-");
            int gy = Integer.parseInt(parts[0]);
            int gm = Integer.parseInt(parts[1]);
            int gd = Integer.parseInt(parts[2]);

            int monthIndex = gm - 1;
            int dayIndex = gd - 1;

            // شمارش روزها از سال ۱۶۰۰ میلادی
            long days = (gy - 1600) * 365 + (gy - 1597) / 4 - (gy - 1501) / 100 + (gy - 1201) / 400;
            int[] gregorianMonthDays = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
            // Adds the lengths of the months before gm; index 1 is February, which gets 29 days in
            // Gregorian leap years (divisible by 4 but not 100, or by 400).
            for (int i = 0; i < monthIndex; i++) {
                days += (i == 1 && ((gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0)) ? 29L : gregorianMonthDays[i + 1];
            }

            // Shifting by 79 makes a count of zero the first day of Shamsi year 979. A 33-year
            // cycle has 12053 days (8 leap years) and a four-year block 1461, so hy = 979 + 33 per
            // cycle + 4 per block.
            days = days + dayIndex - 79L;
            long cycles = days / 12053L;
            days = days % 12053L;
            long hy = cycles * 33L + 979L + days / 1461L * 4L;
            days = days % 1461L;

            // سال اول هر دوره چهارساله ۳۶۶ روز دارد
            if (days >= 366L) {
                // After the 366-day first year the rest of the block has 365-day years; e.g. days
                // = 800 adds 799/365 = 2 years and leaves 799 % 365 = 69.
                hy += (days - 1L) / 365L;
                days = (days - 1L) % 365L;
            }

            // The first six Shamsi months have 31 days (186 in all) and the rest 30; e.g. days =
            // 200 gives month (200-186)/30+7 = 7 and day 14%30+1 = 15, while days = 40 gives month
            // 2, day 10.
            long hm = days < 186L ? days / 31L + 1L : (days - 186L) / 30L + 7L;
            long hd = (days < 186L ? days % 31L : (days - 186L) % 30L) + 1L;

            return String.format(Locale.US, "%04d/%02d/%02d", hy, hm, hd);
        } catch (Exception e) {
            return gregorianDate;
        }
    }
}
