/*
 * Matches contact rows against typed text and builds data for the kana index tabs. matches
 * compares the normalized constraint with the normalized address, name and reading columns.
 * normalize folds width, case and katakana so that either script matches. toSortKey strips voicing
 * marks and enlarges small kana. getGroupChars expands a tab label into the hiragana and katakana
 * initials of its kana row. One shared instance comes from getInstance and keeps no state between
 * calls.
 */
package jp.ne.talsalin.mail.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Kana-aware matching and sort keys for contact rows (columns of ui.ContactProjection:
 * 3 address, 5 display name, 6 mimetype, 7 phonetic name), and the kana-row index tabs.
 */
public class ContactQueryFilter {
    /**
     * GROUP_LABELS and GROUP_CHARS are parallel by index: label i's row is GROUP_CHARS[i], so the
     * two arrays must keep the same order and length.
     */
    private static final String[] GROUP_LABELS = { "あ", "か", "さ", "た", "な", "は", "ま", "や", "ら", "わ" };
    private static final String[] GROUP_CHARS = {
        "あいうえおぁぃぅぇぉゔ",
        "かきくけこがぎぐげご",
        "さしすせそざじずぜぞ",
        "たちつてとだぢづでどっ",
        "なにぬねの",
        "はひふへほばびぶべぼぱぴぷぺぽ",
        "まみむめも",
        "やゆよゃゅょ",
        "らりるれろ",
        "わをんゎ",
    };
    private static final String SPECIAL_GROUP = "他";
    /**
     * SMALL_KANA and LARGE_KANA are parallel by position, so ぁ maps to あ, っ to つ and ゎ to わ; each
     * change must keep both strings aligned.
     */
    private static final String SMALL_KANA = "ぁぃぅぇぉっゃゅょゎ";
    private static final String LARGE_KANA = "あいうえおつやゆよわ";

    private static ContactQueryFilter instance;

    /**
     * Lazily created; synchronized so that concurrent first callers get the same object. The
     * context argument is not used.
     */
    public static synchronized ContactQueryFilter getInstance(Context context) {
        if (instance == null) {
            instance = new ContactQueryFilter();
        }
        return instance;
    }

    /** Mode 2 keeps phone rows only; the constraint must occur in the address, name or reading. */
    public boolean matches(Cursor cursor, CharSequence constraint, int mode) {
        // The mode check comes before the empty-constraint shortcut, so mode 2 drops non-phone
        // rows even when nothing has been typed.
        if (mode == 2 && !Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(6))) {
            return false;
        }
        if (TextUtils.isEmpty(constraint)) {
            return true;
        }
        // The constraint goes through the same normalize as each column value, so typing カ matches
        // a reading stored as か.
        String key = normalize(constraint.toString());
        int[] columns = { 3, 5, 7 };
        for (int column : columns) {
            String value = cursor.getString(column);
            if (value != null && normalize(value).contains(key)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPhoneticGroup(String label) {
        return isSpecialGroup(label) || indexOfGroup(label) >= 0;
    }

    public boolean isSpecialGroup(String label) {
        return SPECIAL_GROUP.equals(label);
    }

    /** Characters (hiragana and katakana) a reading starts with in the tab's row; for the special tab all kana. */
    public String[] getGroupChars(String label) {
        ArrayList<String> chars = new ArrayList<String>();
        // The special tab, and any unknown label, gives -1 here, which lets every row through the
        // loop below.
        int index = indexOfGroup(label);
        for (int i = 0; i < GROUP_CHARS.length; i++) {
            if (index >= 0 && i != index) {
                continue;
            }
            String group = GROUP_CHARS[i];
            for (int j = 0; j < group.length(); j++) {
                char c = group.charAt(j);
                chars.add(String.valueOf(c));
                // Katakana sits 0x60 above hiragana in Unicode, so each initial also gets its
                // katakana form: な gives ナ, and ゔ gives ヴ.
                chars.add(String.valueOf((char) (c + 0x60)));
            }
        }
        return chars.toArray(new String[chars.size()]);
    }

    private int indexOfGroup(String label) {
        for (int i = 0; i < GROUP_LABELS.length; i++) {
            if (GROUP_LABELS[i].equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /** Folds width, case and katakana to hiragana. */
    public String normalize(String s) {
        // NFKC turns half-width katakana into full-width and full-width Latin into ASCII.
        // Locale.US keeps lower-casing free of locale-specific rules.
        String n = Normalizer.normalize(s, Normalizer.Form.NFKC).toLowerCase(Locale.US);
        StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            // Only ァ through ヶ are shifted down to hiragana. Marks such as ー lie outside this
            // range and are kept.
            if (c >= 0x30a1 && c <= 0x30f6) {
                c = (char) (c - 0x60);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Sort key: small kana made large and voicing marks dropped. */
    public String toSortKey(String s) {
        // NFD splits が into か plus U+3099, so dropping the marks below turns "がっこう" into "かつこう"
        // once っ is enlarged.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (c == '\u3099' || c == '\u309a') {
                continue;
            }
            int small = SMALL_KANA.indexOf(c);
            sb.append(small >= 0 ? LARGE_KANA.charAt(small) : c);
        }
        return sb.toString();
    }

    public boolean isLetter(String s) {
        return !TextUtils.isEmpty(s) && Character.isLetter(s.charAt(0));
    }

    /** Small kana (ぁ, ッ, ...). */
    public static boolean isSpecialChar(char c) {
        // Katakana is folded to hiragana first, so ッ (U+30C3) is found as っ in SMALL_KANA.
        if (c >= 0x30a0 && c <= 0x30ff) {
            c = (char) (c - 0x60);
        }
        return SMALL_KANA.indexOf(c) >= 0;
    }

    /** Voicing marks (゛ ゜). */
    public static boolean isSpecialMark(char c) {
        // Both the spacing marks (U+309B, U+309C) and the combining ones (U+3099, U+309A) count.
        return c == '\u309b' || c == '\u309c' || c == '\u3099' || c == '\u309a';
    }
}
