package ir.aldalin.game.managers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.ObjectMap;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.models.UserProfile;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * SaveManager handles all progression mechanics, local storage, AES encryption,
 * Bazaar cloud synchronization, and subscription management.
 */
public class SaveManager implements CloudAuthManager.CloudListener {

    private static final String SAVE_FILE = "aldalin_profile.json";

    // کلید رمزنگاری AES فایل ذخیره
    private static final String SECRET_KEY = "REPLACE_WITH_KEY";

    public static final int TOTAL_PINS_PER_LETTER = 7;

    public UserProfile profile;
    private Json json;

    // احراز هویت و پشتیبان‌گیری ابری بازار
    private CloudAuthManager cloudAuthManager;

    // متغیرهای مدیریت همگام‌سازی و لاگین اتوماتیک
    private boolean isFreshInstall = false;
    
    // 🛡️ ارسال داده به سرور آنالیتیکس فقط یک بار در هر جلسه
    private boolean hasSyncedThisSession = false;
    
    // 🛡️ فلگ قفل امنیتی (Boot Lock): مسدود کردن ثبت نتایج پیش از لود شدن دیتابیس ابری
    private boolean isWaitingForCloudData = true;
    
    // ارجاع به کلاس اصلی بازی برای ارسال داده‌های آنالیتیکس
    private AldalinGame gameRef;

    // سازنده با پذیرش موتور احراز هویت ابری
    public SaveManager(CloudAuthManager cloudAuthManager) {
        this.cloudAuthManager = cloudAuthManager;
        json = new Json();
        json.setOutputType(JsonWriter.OutputType.json);
        json.setIgnoreUnknownFields(true);
        loadProfile();

        // ثبت لیسنر بازار و اجرای لاگین اتوماتیک در یک نخ موازی برای جلوگیری از کندی لود
        if (this.cloudAuthManager != null) {
            this.cloudAuthManager.setCloudListener(this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        cloudAuthManager.startLoginFlow();
                    } catch (Exception e) {
                        // خطای غیرمنتظره داخلی نخ
                    }
                }
            }).start();
        } else {
            isWaitingForCloudData = false; // بدون سرویس ابری قفل رها می‌شود
        }
    }

    /**
     * ست کردن رفرنس به کلاس اصلی بازی برای ارسال داده‌های آنالیتیکس
     */
    public void setGameReference(AldalinGame gameRef) {
        this.gameRef = gameRef;
    }

    public void loadProfile() {
        FileHandle file = Gdx.files.local(SAVE_FILE);
        if (file.exists()) {
            try {
                String encryptedString = file.readString();
                String decryptedString = decrypt(encryptedString);
                
                if (decryptedString == null) {
                    throw new Exception("فایل دستکاری شده است.");
                }
                
                profile = json.fromJson(UserProfile.class, decryptedString);
                Gdx.app.log("SaveManager", "پروفایل با موفقیت رمزگشایی و بارگذاری شد.");
                
                if (profile != null) {
                    if (profile.deviceId == null || profile.deviceId.trim().isEmpty()) {
                        profile.deviceId = UUID.randomUUID().toString();
                    }
                }
                
                if (profile.curriculum.totalStars == 0) {
                    isFreshInstall = true;
                }
            } catch (Exception e) {
                Gdx.app.log("SaveManager", "خطا در خواندن فایل، ساخت پروفایل جدید.");
                profile = new UserProfile();
                profile.deviceId = UUID.randomUUID().toString();
                isFreshInstall = true;
                file.writeString(encrypt(json.toJson(profile)), false);
            }
        } else {
            profile = new UserProfile();
            profile.deviceId = UUID.randomUUID().toString();
            isFreshInstall = true;
            file.writeString(encrypt(json.toJson(profile)), false);
        }
    }

    public void saveProfile() {
        if (profile != null) {
            if (profile.deviceId == null || profile.deviceId.trim().isEmpty()) {
                profile.deviceId = UUID.randomUUID().toString();
            }
            profile.lastSaveTimeMs = System.currentTimeMillis();
        }
        
        FileHandle file = Gdx.files.local(SAVE_FILE);
        String plainJson = json.toJson(profile);
        file.writeString(encrypt(plainJson), false);

        syncToCloudIfPossible(plainJson);

        // ارسال یک‌باره به سرور آنالیتیکس پس از رها شدن قفل داده ابری
        if (!hasSyncedThisSession && !isWaitingForCloudData) {
            syncToLocalAnalyticsServer(plainJson);
            AnalyticsManager.sendDataToGoogleSheet(this, gameRef);
            hasSyncedThisSession = true;
        }
    }

    /**
     * ارسال اجباری داده‌ها به سرور بدون چک کردن فلگ لاک
     */
    public void forceServerSync() {
        syncToLocalAnalyticsServer(getRawJsonData());
        AnalyticsManager.sendDataToGoogleSheet(this, gameRef);
        hasSyncedThisSession = true;
    }

    private void syncToCloudIfPossible(final String rawJsonText) {
        if (cloudAuthManager != null && profile != null && !isFreshInstall) {
            // اجرای ارسال در Thread مجزا برای آزاد سازی رابط کاربری
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        cloudAuthManager.backupDataToCloud(rawJsonText);
                    } catch (Exception e) {
                        // ممانعت از کرش برنامه در صورت بروز خطای شبکه یا بازار
                    }
                }
            }).start();
        }
    }

    // ==========================================
    // مدیریت دسترسی پریمیوم
    // ==========================================

    public boolean canAccessLetter(String letterId) {
        if (profile.system.isPremium) return true;
        return letterId.equals("alef");
    }

    // ==========================================================
    // موتور هوشمند سطح‌بندی پویا (Adaptive Difficulty Engine)
    // محاسبه سختی بازی بر اساس تعداد دفعات آنچه کودک بازی کرده است
    // - کمتر از ۴ بار: سطح ۱
    // - کمتر از ۸ بار: سطح ۲
    // - ۸ بار به بعد: سطح ۳
    // ==========================================================
    public int getDynamicDifficulty(String gameId) {
        Integer count = profile.curriculum.gamePlayCounts.get(gameId, 0);
        if (count < 4) {
            return 1;
        } else if (count < 8) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * کنترل ثبت امتیاز و بروزرسانی تمامی لایه‌های پروفایل رشد کودک پس از پایان هر نشان
     */
    public void recordPinComplete(String letterId, String pinKey, String nextPinId, boolean isLastPinOfLetter, String gameId, 
                                  float playDuration,
                                  int stars, int mistakes,
                                  HashMap<String, Float> academicEarned, HashMap<String, Float> academicMax, HashMap<String, Integer> academicRounds,
                                  HashMap<String, Float> cognitiveEarned, HashMap<String, Float> cognitiveMax, HashMap<String, Integer> cognitiveRounds) {

        if (profile == null) return;

        // بروزرسانی زمان فعالیت کل بازی کودک
        profile.engagement.activePlayTimeSeconds += (long) playDuration;

        // افزایش شمارنده تعداد دفعات بازی کودک با این بازی برای هوشمندسازی سختی پویا
        int currentPlayCount = profile.curriculum.gamePlayCounts.containsKey(gameId) ? profile.curriculum.gamePlayCounts.get(gameId) : 0;
        profile.curriculum.gamePlayCounts.put(gameId, currentPlayCount + 1);

        // بروزرسانی دقیق وضعیت حرف و نشان‌های آن در پروفایل
        UserProfile.LetterProgress letterProg = profile.lettersProgress.get(letterId);
        if (letterProg == null) {
            letterProg = new UserProfile.LetterProgress();
            profile.lettersProgress.put(letterId, letterProg);
        }

        int pinIdx = 0;
        try {
            String[] parts = pinKey.split("_game_");
            if (parts.length > 1) {
                pinIdx = Integer.parseInt(parts[1]) - 1;
            } else {
                String[] underScoreParts = pinKey.split("_");
                pinIdx = Integer.parseInt(underScoreParts[underScoreParts.length - 1]) - 1;
            }
        } catch (Exception e) {
            // در صورت نامعتبر بودن کلید، نشان اول در نظر گرفته می‌شود
        }

        updateProgress(letterId, pinIdx, TOTAL_PINS_PER_LETTER, stars, mistakes);

        // ثبت امتیازات مهارت‌های تحصیلی در لایه حرف
        if (academicEarned != null) {
            for (String skill : academicEarned.keySet()) {
                Float earnedValue = academicEarned.get(skill);
                Float maxValue = academicMax != null ? academicMax.get(skill) : null;
                Integer roundsValue = academicRounds != null ? academicRounds.get(skill) : null;
                float earned = earnedValue != null ? earnedValue : 0f;
                float max = maxValue != null ? maxValue : 0f;
                int rounds = roundsValue != null ? roundsValue : 0;

                UserProfile.SkillStats sStats = letterProg.academicSkills.get(skill);
                if (sStats == null) {
                    sStats = new UserProfile.SkillStats();
                    letterProg.academicSkills.put(skill, sStats);
                }
                sStats.earnedScore += earned;
                sStats.maxScore += max;
                sStats.playedRounds += rounds;

                // ثبت نتایج در جدول امتیازات کلی کودک
                UserProfile.OverallSkillStats overall = profile.overallStats.academic.get(skill);
                if (overall == null) {
                    overall = new UserProfile.OverallSkillStats();
                    profile.overallStats.academic.put(skill, overall);
                }
                overall.totalEarnedScore += earned;
                overall.totalMaxScore += max;
                overall.totalPlayedRounds += rounds;
            }
        }

        // ثبت امتیازات مهارت‌های شناختی در لایه حرف
        if (cognitiveEarned != null) {
            for (String group : cognitiveEarned.keySet()) {
                Float earnedValue = cognitiveEarned.get(group);
                Float maxValue = cognitiveMax != null ? cognitiveMax.get(group) : null;
                Integer roundsValue = cognitiveRounds != null ? cognitiveRounds.get(group) : null;
                float earned = earnedValue != null ? earnedValue : 0f;
                float max = maxValue != null ? maxValue : 0f;
                int rounds = roundsValue != null ? roundsValue : 0;

                UserProfile.SkillStats cStats = letterProg.cognitiveSkills.get(group);
                if (cStats == null) {
                    cStats = new UserProfile.SkillStats();
                    letterProg.cognitiveSkills.put(group, cStats);
                }
                cStats.earnedScore += earned;
                cStats.maxScore += max;
                cStats.playedRounds += rounds;

                // ثبت نتایج در جدول هوش کلی کودک
                UserProfile.OverallSkillStats overall = profile.overallStats.cognitive.get(group);
                if (overall == null) {
                    overall = new UserProfile.OverallSkillStats();
                    profile.overallStats.cognitive.put(group, overall);
                }
                overall.totalEarnedScore += earned;
                overall.totalMaxScore += max;
                overall.totalPlayedRounds += rounds;
            }
        }

        // ذخیره نهایی پروفایل با رمزنگاری AES و بروزرسانی رکورد ابری بازار
        saveProfile();
    }

    public String getProfileAsJsonString() {
        return json.prettyPrint(profile);
    }

    /**
     * ذخیره آخرین حرف انتخاب شده از سوی کودک
     */
    public void setLastSelectedLetterId(String letterId) {
        if (letterId == null || letterId.isEmpty()) return;
        profile.lastSelectedLetterId = letterId;
        saveProfile();
    }

    /**
     * دریافت آخرین حرف منتخب
     */
    public String getLastSelectedLetterId() {
        if (profile.lastSelectedLetterId == null || profile.lastSelectedLetterId.isEmpty()) {
            return "alef"; // مقدار پیش فرض
        }
        return profile.lastSelectedLetterId;
    }

    /**
     * گزارش وضعیت اشتراک پریمیوم
     */
    public boolean hasActiveSubscription() {
        if (profile.system == null) {
            return false;
        }
        return profile.system.isPremium;
    }

    /**
     * ثبت وضعیت اشتراک و تاریخ انقضای آن
     */
    public void setSubscriptionStatus(boolean isPremium, int days) {
        if (profile.system == null) {
            profile.system = new UserProfile.SystemData();
        }
        profile.system.isPremium = isPremium;
        if (isPremium) {
            if ((profile.system.premiumExpiryDate == null || profile.system.premiumExpiryDate.trim().isEmpty()) && days <= 0) {
                // ۳۶۵ روز منهای روزهای فعال قبلی؛ در غیر این صورت ۳۶۵ روز
                int daysPlayed = profile.engagement != null ? profile.engagement.totalActiveDays : 0;
                int initialTrialDays = 365;
                int remainingTrial = initialTrialDays - daysPlayed;
                days = remainingTrial > 0 ? remainingTrial : initialTrialDays;
            }

            if (days > 0) {
                // محاسبه و ذخیره تاریخ انقضای عضویت ویژه در قالب yyyy-MM-dd
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, days);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                profile.system.premiumExpiryDate = dateFormat.format(cal.getTime());
            }
        } else {
            profile.system.premiumExpiryDate = "";
        }
        saveProfile();

        // 🚀 ارسال فوری داده‌ها به سرور پس از تغییر وضعیت اشتراک
        forceServerSync(); 
    }

    // ==========================================
    // رمزنگاری AES فایل ذخیره
    // ==========================================

    private String encrypt(String value) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedValue = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return String.valueOf(Base64Coder.encode(encryptedValue));
        } catch (Exception e) {
            return value;
        }
    }

    private String decrypt(String value) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decryptedValue = cipher.doFinal(Base64Coder.decode(value));
            return new String(decryptedValue, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ==========================================
    // جوایز ورود روزانه و بازگشت ساعتی
    // ==========================================

    /**
     * ثبت ورود به بازی و اعطای جوایز روزانه، استریک و ساعتی
     */
    public void recordSessionStart() {
        profile.engagement.totalSessions++;
        long now = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String todayStr = sdf.format(new Date(now));

        // تعیین پاداش و محاسبه استریک و تقویم فعالیت
        if (profile.engagement.lastLoginDate == null || profile.engagement.lastLoginDate.isEmpty()) {
            // اولین ورود برنامه: ۵۰ ستاره پاداش
            profile.engagement.totalActiveDays = 1;
            profile.engagement.currentStreak = 1;
            profile.engagement.lastLoginDate = todayStr;
            profile.engagement.lastRewardTimeMs = now;
            profile.engagement.hourlyClaimsToday = 0;
            profile.curriculum.totalStars += 50;
            Gdx.app.log("SaveManager", "اولین ورود! دریافت 50 ستاره.");
        } else if (!profile.engagement.lastLoginDate.equals(todayStr)) {
            // ورود در یک روز فعالیت جدید (متفاوت از روز قبل)
            try {
                Date lastDate = sdf.parse(profile.engagement.lastLoginDate);
                Date currentDate = sdf.parse(todayStr);
                long diffDays = Math.round((currentDate.getTime() - lastDate.getTime()) / 86400000.0);
                
                if (diffDays == 1) {
                    // روز بعدی پشت سر هم: افزایش استریک
                    profile.engagement.currentStreak++;
                } else {
                    // جا افتادن روز: شروع مجدد استریک از 1
                    profile.engagement.currentStreak = 1;
                }
            } catch (Exception e) {
                profile.engagement.currentStreak = 1;
            }
            
            profile.engagement.totalActiveDays++;
            profile.engagement.lastLoginDate = todayStr;
            profile.engagement.lastRewardTimeMs = now;
            profile.engagement.hourlyClaimsToday = 0;
            
            // پاداش استریک تصاعدی
            int rewardStars = 50;
            if (profile.engagement.currentStreak == 2) rewardStars = 75;
            else if (profile.engagement.currentStreak >= 3) rewardStars = 100;
            
            profile.curriculum.totalStars += rewardStars;
            Gdx.app.log("SaveManager", "ورود روزانه (استریک " + profile.engagement.currentStreak + ")! دریافت " + rewardStars + " ستاره.");
        } else {
            // ورود در یک روز تکراری: بررسی سهمیه ساعتی
            if (now - profile.engagement.lastRewardTimeMs >= 60 * 60 * 1000L &&
                profile.engagement.hourlyClaimsToday < 2) {
                profile.curriculum.totalStars += 25;
                profile.engagement.hourlyClaimsToday++;
                profile.engagement.lastRewardTimeMs = now;
                Gdx.app.log("SaveManager", "بازگشت ساعتی! دریافت 25 ستاره جایزه.");
            }
        }
        saveProfile();
    }

    /**
     * بروزرسانی رکوردهای کودک پس از تکمیل یک نشان
     * @param stars تعداد ستاره‌های کسب شده در این بازی
     */

    public void updateProgress(String letterId, int pinIndex, int pinsPerLetter, int stars, int mistakes) {

        if (profile == null) return;

        UserProfile.LetterProgress letterProg = profile.lettersProgress.get(letterId);
        if (letterProg == null) {
            letterProg = new UserProfile.LetterProgress();
            profile.lettersProgress.put(letterId, letterProg);
        }

        if (letterProg.pinScores == null) letterProg.pinScores = new ObjectMap<>();
        if (letterProg.pinMistakes == null) letterProg.pinMistakes = new ObjectMap<>();

        Integer oldPinScore = letterProg.pinScores.get(pinIndex);
        int bestPinScore = (oldPinScore != null) ? oldPinScore.intValue() : 0;

        Integer oldMistakes = letterProg.pinMistakes.get(pinIndex);
        int bestMistakes = (oldMistakes != null) ? oldMistakes.intValue() : 0;

        if (letterProg.completedPins.contains(pinIndex, true)) {
            if (stars > bestPinScore) {
                letterProg.pinScores.put(pinIndex, stars);
            }

            if (mistakes < bestMistakes || oldMistakes == null) {
                letterProg.pinMistakes.put(pinIndex, mistakes);
            }

        } else {

            letterProg.completedPins.add(pinIndex);
            profile.curriculum.totalStars += stars;

            // ذخیره امتیاز نشان
            letterProg.pinScores.put(pinIndex, stars);

            // ذخیره خطاهای نشان
            letterProg.mistakesCount += mistakes;
            letterProg.pinMistakes.put(pinIndex, mistakes);

            if (letterProg.completedPins.size >= pinsPerLetter && !letterProg.isCompleted) {
                letterProg.isCompleted = true;
                profile.curriculum.totalTrophies++;
                profile.curriculum.totalStars += 200;
                Gdx.app.log("SaveManager", "نشانه با موفقیت به پایان رسید! دریافت 1 کاپ و 200 ستاره.");
            }

            Preferences prefs = Gdx.app.getPreferences("aldalin_progress");
            int unlockedIndex = prefs.getInteger(letterId + "_unlocked_index", 0);

            if (pinIndex == unlockedIndex && unlockedIndex < pinsPerLetter) {
                prefs.putInteger(letterId + "_unlocked_index", unlockedIndex + 1);
                prefs.flush();
            }

        }

        saveProfile();
    }

    /**
     * تعداد حروف کامل‌شده
     */
    public int getCompletedLettersCount() {
        if (profile == null || profile.lettersProgress == null) return 0;
        int count = 0;
        for (UserProfile.LetterProgress lp : profile.lettersProgress.values()) {
            if (lp.isCompleted) {
                count++;
            }
        }
        return count;
    }

    /**
     * داده‌های پروفایل به صورت JSON خام
     * @return رشته JSON پروفایل، یا "{}" در نبود پروفایل
     */
    public String getRawJsonData() {
        if (profile == null) return "{}";
        return json.toJson(profile);
    }

    // ==========================================
    // پیاده‌سازی رابط CloudAuthManager.CloudListener
    // ==========================================

    @Override
    public void onLoginSuccess(String bazaarUserId) {
        Gdx.app.log("SaveManager", "ورود اتوماتیک به بازار موفقیت‌آمیز بود. آیدی: " + bazaarUserId);
        
        if (profile.system == null) {
            profile.system = new UserProfile.SystemData();
        }
        
        // ثبت شناسه کاربر بازار در پروفایل
        profile.system.bazaarUserId = bazaarUserId;
        saveProfile();

        if (isFreshInstall && cloudAuthManager != null) {
            cloudAuthManager.fetchDataFromCloud();
            return;
        }
        if (isWaitingForCloudData) {
            isWaitingForCloudData = false;
            saveProfile();
        }
    }

    @Override
    public void onLoginFailed(String reason) {
        if (isWaitingForCloudData) {
            isWaitingForCloudData = false;
            saveProfile();
        }
    }

    @Override
    public void onDataBackedUp() {
        Gdx.app.log("SaveManager", "☁️ بکاپ ابری در بازار با موفقیت انجام شد.");
    }

    @Override
    public void onDataFetched(String cloudJson) {
        // بررسی جهت جایگزینی و استخراج داده‌های ابری
        if (cloudJson != null && !cloudJson.isEmpty()) {
            try {
                UserProfile cloudProfile = json.fromJson(UserProfile.class, cloudJson);
                if (cloudProfile != null) {
                    // شرایط اولویت داده ابری بر لوکال:
                    // ۱. اگر کاربر نصب جدید و خالی است، یا
                    // ۲. زمان ذخیره‌سازی ابری جدیدتر است، یا
                    // ۳. ستاره‌های ابری بیشتر است
                    if (isFreshInstall || 
                        cloudProfile.lastSaveTimeMs > profile.lastSaveTimeMs || 
                        cloudProfile.curriculum.totalStars > profile.curriculum.totalStars) {
                        
                        boolean wasPremium = (profile.system != null && profile.system.isPremium);
                        String oldDiscount = profile.system != null ? profile.system.usedDiscountCode : "";
                        String oldExpiryDate = profile.system != null ? profile.system.premiumExpiryDate : "";

                        profile = cloudProfile;
                        isFreshInstall = false; // غیرفعال کردن حالت نصب جدید پس از بازیابی
                        
                        // حفظ امن وضعیت اشتراک پس از ریکاوری ابری
                        if (wasPremium) {
                            if (profile.system == null) {
                                profile.system = new UserProfile.SystemData();
                            }
                            profile.system.isPremium = true;
                            if (oldDiscount != null && !oldDiscount.isEmpty()) {
                                profile.system.usedDiscountCode = oldDiscount;
                            }
                            if (oldExpiryDate != null && !oldExpiryDate.isEmpty()) {
                                profile.system.premiumExpiryDate = oldExpiryDate;
                            }
                        }

                        // ذخیره رمزنگاری‌شده فایل لوکال پس از دریافت اطلاعات بازار
                        FileHandle file = Gdx.files.local(SAVE_FILE);
                        file.writeString(encrypt(json.toJson(profile)), false);
                        Gdx.app.log("SaveManager", "🔄 دیتای ابری بازار جایگزین شد (با حفظ وضعیت اشتراک).");
                    }
                }
            } catch (Exception e) {
                Gdx.app.log("SaveManager", "خطا در پردازش دیتای ابری: " + e.getMessage());
            }
        }
        if (isWaitingForCloudData) {
            isWaitingForCloudData = false;
            forceServerSync(); // ارسال داده‌های بازیابی‌شده به سرور
        }
    }

    @Override
    public void onCloudError(String error) {
        if (isWaitingForCloudData) {
            isWaitingForCloudData = false;
            saveProfile();
        }
    }

    // ==========================================================
    // وضعیت پیشرفت حروف
    // ==========================================================
    
    public boolean isLetterCompleted(String letterId) {
        if (profile == null || profile.lettersProgress == null) return false;
        UserProfile.LetterProgress prog = profile.lettersProgress.get(letterId);
        if (prog == null) return false;
        
        // بررسی کامل بودن حرف در پروفایل یا عبور از تمام مراحل تکمیل شده
        return prog.isCompleted || (prog.completedPins != null && prog.completedPins.size >= TOTAL_PINS_PER_LETTER);
    }

    public boolean isLetterInProgress(String letterId) {
        if (profile == null || profile.lettersProgress == null) return false;
        UserProfile.LetterProgress prog = profile.lettersProgress.get(letterId);
        if (prog == null) return false;
        
        // اگر حرف قبلاً کامل شده باشد، دیگر در حال یادگیری نیست
        if (isLetterCompleted(letterId)) return false;
        
        // اگر حداقل یک نشان تکمیل شده باشد، در حال یادگیری است
        return prog.completedPins != null && prog.completedPins.size > 0;
    }

    // ==========================================================
    // 🛡️ ارسال JSON پروفایل به سرور آنالیتیکس
    // ==========================================================
    private void syncToLocalAnalyticsServer(String rawJsonText) {
        Net.HttpRequest request = new Net.HttpRequest("POST");
        request.setUrl("https://analytics.example/api/save");
        request.setHeader("Content-Type", "application/json; charset=utf-8");
        request.setTimeOut(5000); 
        request.setContent(rawJsonText);

        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
            }
            @Override
            public void failed(Throwable t) {
            }
            @Override
            public void cancelled() {
            }
        });
    }
}
