/*
 * Describes one sorting lesson: a bucket letter image with its audio, and items each flagged by
 * isCorrect.
 */
package ir.aldalin.game.logic;

import com.badlogic.gdx.utils.Array;

public class SortingLessonData {
    public String id;
    public String bucketLetterImagePath; // تصویر حرف (مثلاً ج)
    public String instructionAudio;      // صدای حرف

    public Array<SortingItem> items;     // لیست آیتم‌ها

    /**
     * Each item keeps two separate image paths, imagePath and wordImagePath, along with its audio.
     */
    public static class SortingItem {
        public String imagePath;     // عکس کلمه (مثلاً جعبه)
        public String audioPath;     // صدای کلمه
        public boolean isCorrect;    // درست یا غلط

        // عکس برای کلمات
        public String wordImagePath;
    }
}
