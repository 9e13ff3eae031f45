/*
 * Turns logical-order Persian text into a string for a renderer with no right-to-left or joining
 * support. Each character in the lookup table is replaced by one of four glyph codes, chosen by
 * whether its neighbours join. The whole string is then reversed, with parentheses swapped
 * beforehand so they still face the right way. Runs of ASCII letters and digits are reversed back
 * so they read left to right. Characters outside the table pass through unchanged except for the
 * parenthesis swap.
 */
package ir.aldalin.game.utils;

import java.util.HashMap;
import java.util.Map;

public class PersianReshaper {

    /**
     * Static table keyed by base character, filled once at class load and only read afterwards. In
     * every entry whose initial code equals its isolated code, the final and medial codes are also
     * equal, so such a letter never takes a form that joins to the next letter.
     */
    private static final Map<Character, CharForms> map = new HashMap<>();

    static {
        // Format: isolated, final, initial, medial
        map.put('\u0627', new CharForms('\uFE8D', '\uFE8E', '\uFE8D', '\uFE8E'));
        map.put('\u0622', new CharForms('\uFE81', '\uFE82', '\uFE81', '\uFE82'));
        map.put('\u0628', new CharForms('\uFE8F', '\uFE90', '\uFE91', '\uFE92'));
        map.put('\u067E', new CharForms('\uFB56', '\uFB57', '\uFB58', '\uFB59'));
        map.put('\u062A', new CharForms('\uFE95', '\uFE96', '\uFE97', '\uFE98'));
        map.put('\u062B', new CharForms('\uFE99', '\uFE9A', '\uFE9B', '\uFE9C'));
        map.put('\u062C', new CharForms('\uFE9D', '\uFE9E', '\uFE9F', '\uFEA0'));
        map.put('\u0686', new CharForms('\uFB7A', '\uFB7B', '\uFB7C', '\uFB7D'));
        map.put('\u062D', new CharForms('\uFEA1', '\uFEA2', '\uFEA3', '\uFEA4'));
        map.put('\u062E', new CharForms('\uFEA5', '\uFEA6', '\uFEA7', '\uFEA8'));
        map.put('\u062F', new CharForms('\uFEA9', '\uFEAA', '\uFEA9', '\uFEAA'));
        map.put('\u0630', new CharForms('\uFEAB', '\uFEAC', '\uFEAB', '\uFEAC'));
        map.put('\u0631', new CharForms('\uFEAD', '\uFEAE', '\uFEAD', '\uFEAE'));
        map.put('\u0632', new CharForms('\uFEAF', '\uFEB0', '\uFEAF', '\uFEB0'));
        map.put('\u0698', new CharForms('\uFB8A', '\uFB8B', '\uFB8A', '\uFB8B'));
        map.put('\u0633', new CharForms('\uFEB1', '\uFEB2', '\uFEB3', '\uFEB4'));
        map.put('\u0634', new CharForms('\uFEB5', '\uFEB6', '\uFEB7', '\uFEB8'));
        map.put('\u0635', new CharForms('\uFEB9', '\uFEBA', '\uFEBB', '\uFEBC'));
        map.put('\u0636', new CharForms('\uFEBD', '\uFEBE', '\uFEBF', '\uFEC0'));
        map.put('\u0637', new CharForms('\uFEC1', '\uFEC2', '\uFEC3', '\uFEC4'));
        map.put('\u0638', new CharForms('\uFEC5', '\uFEC6', '\uFEC7', '\uFEC8'));
        map.put('\u0639', new CharForms('\uFEC9', '\uFECA', '\uFECB', '\uFECC'));
        map.put('\u063A', new CharForms('\uFECD', '\uFECE', '\uFECF', '\uFED0'));
        map.put('\u0641', new CharForms('\uFED1', '\uFED2', '\uFED3', '\uFED4'));
        map.put('\u0642', new CharForms('\uFED5', '\uFED6', '\uFED7', '\uFED8'));
        map.put('\u06A9', new CharForms('\uFB8E', '\uFB8F', '\uFB90', '\uFB91'));
        map.put('\u06AF', new CharForms('\uFB92', '\uFB93', '\uFB94', '\uFB95'));
        map.put('\u0644', new CharForms('\uFEDD', '\uFEDE', '\uFEDF', '\uFEE0'));
        map.put('\u0645', new CharForms('\uFEE1', '\uFEE2', '\uFEE3', '\uFEE4'));
        map.put('\u0646', new CharForms('\uFEE5', '\uFEE6', '\uFEE7', '\uFEE8'));
        map.put('\u0648', new CharForms('\uFEED', '\uFEEE', '\uFEED', '\uFEEE'));
        map.put('\u0647', new CharForms('\uFEE9', '\uFEEA', '\uFEEB', '\uFEEC'));
        map.put('\u06CC', new CharForms('\uFBFC', '\uFBFD', '\uFBFE', '\uFBFF'));
        map.put('\u064A', new CharForms('\uFEF1', '\uFEF2', '\uFEF3', '\uFEF4'));
        map.put('\u0626', new CharForms('\uFE89', '\uFE8A', '\uFE8B', '\uFE8C'));
    }

    private static class CharForms {
        char isolated, end, start, middle;
        CharForms(char isolated, char end, char start, char middle) {
            this.isolated = isolated; this.end = end; this.start = start; this.middle = middle;
        }
    }

    private static boolean isPersian(char c) {
        return map.containsKey(c);
    }

    private static boolean connectsToNext(char c) {
        if (!isPersian(c)) return false;
        CharForms f = map.get(c);
        // The table itself serves as the joining rule: a letter whose initial form matches its
        // isolated form cannot link forward. Characters not in the table, such as spaces, break
        // the chain.
        return f.start != f.isolated;
    }

    public static String reshape(String text) {
        if (text == null || text.isEmpty()) return text;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (!isPersian(current)) {
                // Handle Parentheses Mirroring
                if (current == '(') current = ')';
                else if (current == ')') current = '(';
                sb.append(current);
                continue;
            }

            // The left neighbour must be in the table and join forward, while the right neighbour
            // only needs to be in the table. For letters that cannot join forward, the start and
            // isolated codes coincide, so choosing start still yields the isolated glyph. Example:
            // for two table letters where the first joins forward, the first gets its start form
            // and the second its end form.
            boolean prevConnects = (i > 0 && connectsToNext(text.charAt(i - 1)));
            boolean nextIsPersian = (i < text.length() - 1 && isPersian(text.charAt(i + 1)));

            CharForms forms = map.get(current);
            if (prevConnects && nextIsPersian) {
                sb.append(forms.middle);
            } else if (prevConnects) {
                sb.append(forms.end);
            } else if (nextIsPersian) {
                sb.append(forms.start);
            } else {
                sb.append(forms.isolated);
            }
        }

        // Reverse the whole string for RTL display
        sb.reverse();

        // Identify and "un-reverse" English tokens (numbers/letters)
        char[] arr = sb.toString().toCharArray();
        int start = -1;
        for (int i = 0; i < arr.length; i++) {
            // Only ASCII letters and digits count; spaces, punctuation and other digit scripts end
            // a run. Example: input "x 12" reverses to "21 x", the run "21" flips back to "12",
            // and "x" is unchanged, giving "12 x".
            boolean isLatin = (arr[i] >= '0' && arr[i] <= '9') || (arr[i] >= 'a' && arr[i] <= 'z') || (arr[i] >= 'A' && arr[i] <= 'Z');
            if (isLatin) {
                if (start == -1) start = i;
            } else {
                if (start != -1) {
                    reverseArray(arr, start, i - 1);
                    start = -1;
                }
            }
        }
        // Closes a run that reaches the end of the array, which the loop's else branch never sees.
        if (start != -1) reverseArray(arr, start, arr.length - 1);

        return new String(arr);
    }

    /**
     * Reverses arr between s and e inclusive, in place; when s >= e, nothing changes.
     */
    private static void reverseArray(char[] arr, int s, int e) {
        while (s < e) {
            char temp = arr[s];
            arr[s] = arr[e];
            arr[e] = temp;
            s++; e--;
        }
    }
}
