/*
 * Holds a player's saved state as plain public fields grouped into nested sections: child details,
 * account and premium data, engagement counters, curriculum progress, per-letter progress and
 * overall skill totals. Every section and map is created along with the profile, so a fresh
 * profile has no null sections.
 */
package ir.aldalin.game.models;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

public class UserProfile {
    public String deviceId = "";
    /**
     * Defaults to the same letter id as CurriculumData.lastViewedLetter.
     */
    public String lastSelectedLetterId = "alef";
    public long lastSaveTimeMs = 0;

    public ChildData child = new ChildData();
    public SystemData system = new SystemData();
    public EngagementData engagement = new EngagementData();
    public CurriculumData curriculum = new CurriculumData();
    /**
     * Keyed by a letter id string, with one LetterProgress per letter.
     */
    public ObjectMap<String, LetterProgress> lettersProgress = new ObjectMap<>();
    public OverallStats overallStats = new OverallStats();

    public static class ChildData {
        public String name = "کودک من";
        public String avatarId = "avatar_1";
    }

    public static class SystemData {
        /**
         * This is the only string in SystemData with no initializer, so it stays null on a fresh
         * profile while the others start empty.
         */
        public String bazaarUserId;
        public boolean isPremium = false;
        public String premiumExpiryDate = "";
        public String userPhoneNumber = "";
        public String usedDiscountCode = "";
    }

    public static class EngagementData {
        public long lastRewardTimeMs = 0;
        public int hourlyClaimsToday = 0;

        public long totalPlayTimeSeconds = 0;
        public long activePlayTimeSeconds = 0;

        public int totalActiveDays = 0;
        public int currentStreak = 0;
        public String lastLoginDate = "";
        public int totalSessions = 0;
    }

    public static class CurriculumData {
        public String lastViewedLetter = "alef";
        public int totalStars = 0;
        public int totalTrophies = 0;
        /**
         * Values are boxed Integers, so a missing key reads as null rather than zero.
         */
        public ObjectMap<String, Integer> pinStatuses = new ObjectMap<>();
        public ObjectMap<String, Integer> gamePlayCounts = new ObjectMap<>();
    }

    public static class OverallStats {
        public ObjectMap<String, OverallSkillStats> academic = new ObjectMap<>();
        public ObjectMap<String, OverallSkillStats> cognitive = new ObjectMap<>();
    }

    /**
     * Totals per string key; SkillStats below holds the same kind of counts per letter, without
     * totalAvailable.
     */
    public static class OverallSkillStats {
        public int totalPlayedRounds = 0;
        public int totalAvailable = 0;
        public float totalEarnedScore = 0f;
        public float totalMaxScore = 0f;
    }

    public static class SkillStats {
        public int playedRounds = 0;
        public float earnedScore = 0f;
        public float maxScore = 0f;
    }

    public static class LetterProgress {
        public boolean isCompleted = false;
        /**
         * Pin numbers are boxed Integers here and as the keys of pinScores and pinMistakes below.
         */
        public Array<Integer> completedPins = new Array<>();
        public String startDate = "";
        public String completionDate = "";

        public int mistakesCount = 0;

        public ObjectMap<Integer, Integer> pinScores = new ObjectMap<>();

        // شمارنده لغزش‌های هر سطح
        public ObjectMap<Integer, Integer> pinMistakes = new ObjectMap<>();

        /**
         * Per-letter counterparts of OverallStats.academic and cognitive; each maps a string key
         * to SkillStats.
         */
        public ObjectMap<String, SkillStats> academicSkills = new ObjectMap<>();
        public ObjectMap<String, SkillStats> cognitiveSkills = new ObjectMap<>();
    }
}
