package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows the built-in pictograms of a text as images.
 */
public class EmoticonReplacer {
    private static EmoticonReplacer instance;

    private final Context context;
    private final HashMap pictograms;

    private EmoticonReplacer(Context context) {
        this.context = context;
        this.pictograms = AssetFileChecker.getPictogramIds();
    }

    public static synchronized EmoticonReplacer getInstance(Context context) {
        if (instance == null) {
            instance = new EmoticonReplacer(context.getApplicationContext());
        }
        return instance;
    }

    public CharSequence replaceEmoticons(CharSequence text) {
        return replaceEmoticons(text, false);
    }

    /**
     * @param scaleToText draw the pictograms at the size of the text
     */
    public CharSequence replaceEmoticons(CharSequence text, boolean scaleToText) {
        if (text == null) {
            return null;
        }
        SpannableString result = new SpannableString(text);
        String plain = text.toString();
        for (Iterator iterator = pictograms.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            int id = ((Integer) entry.getValue()).intValue();
            for (int start = plain.indexOf(key); start >= 0; start = plain.indexOf(key, start + key.length())) {
                result.setSpan(new CenteredDrawableSpan(context, context.getResources().getDrawable(id),
                        DynamicDrawableSpan.ALIGN_BOTTOM, scaleToText),
                        start, start + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }
}
