/*
 * Computes pixel sizes for HTML font sizes 1..7 as multiples of the user's text size, and parses
 * HTML colours. Each size lookup re-reads the setting and updates defaultSize, which toHtmlSize
 * then uses without needing a Context.
 */
package jp.ne.talsalin.mail.html;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;

import jp.ne.talsalin.mail.settings.MailSettings;

/** Pixel sizes for HTML font sizes 1..7 (3 = the user's text size) and HTML colour parsing. */
public final class TextScale {
    /**
     * Index i holds HTML size i + 1, so size 3 is 1.0.
     */
    static final float[] SCALES = { 0.625f, 0.8125f, 1.0f, 1.125f, 1.5f, 2.0f, 3.0f };
    /** Size 3 in pixels as last computed, for serialising without a Context. */
    static int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
            Resources.getSystem().getDisplayMetrics());

    private TextScale() {
    }

    public static int getDefaultTextSize(Context context) {
        defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                new MailSettings(context).getTextSize(), context.getResources().getDisplayMetrics());
        return defaultSize;
    }

    public static int getTextSize(Context context, int htmlSize) {
        // Out-of-range sizes are clamped, so 0 acts as 1 and 9 as 7. With a 32 px default, size 2
        // gives round(26.0) = 26.
        int index = Math.max(1, Math.min(7, htmlSize)) - 1;
        return Math.round(getDefaultTextSize(context) * SCALES[index]);
    }

    public static int getSmallTextSize(Context context) {
        return getTextSize(context, 2);
    }

    public static int getLargeTextSize(Context context) {
        return getTextSize(context, 5);
    }

    public static int getFirstValue(Context context) {
        return getSmallTextSize(context);
    }

    public static int getSecondValue(Context context) {
        return getDefaultTextSize(context);
    }

    public static int getThirdValue(Context context) {
        return getLargeTextSize(context);
    }

    /** Returns the HTML size 1..7 nearest to a pixel size. */
    static int toHtmlSize(int px) {
        int best = 3;
        float bestDiff = Float.MAX_VALUE;
        for (int i = 0; i < SCALES.length; i++) {
            // Ties keep the smaller size because the test is strict. With defaultSize 32, px 48 is
            // nearest 32 × 1.5, which gives 5.
            float diff = Math.abs(defaultSize * SCALES[i] - px);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = i + 1;
            }
        }
        return best;
    }

    /** Parses "#rrggbb", "rrggbb" or a colour name to 0xrrggbb; -1 when it cannot. */
    public static int parseColor(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        value = value.trim();
        // Six bare hex digits gain a '#', and Color.parseColor handles everything else. The mask
        // drops alpha, so -1 can only mean failure.
        if (value.length() == 6 && value.matches("[0-9a-fA-F]{6}")) {
            value = "#" + value;
        }
        try {
            return Color.parseColor(value) & 0xFFFFFF;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }
}
