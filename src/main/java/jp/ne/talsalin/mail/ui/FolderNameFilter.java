package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/** Input filter that shows pictogram characters as images (folder names, compose fields). */
final class FolderNameFilter implements InputFilter {
    private final Context context;
    private final boolean scaleToText;

    private FolderNameFilter(Context context, boolean scaleToText) {
        this.context = context;
        this.scaleToText = scaleToText;
    }

    static InputFilter create(Context context) {
        return new FolderNameFilter(context, false);
    }

    static InputFilter create(Context context, boolean scaleToText) {
        return new FolderNameFilter(context, scaleToText);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (start == end) {
            return null;
        }
        return EmoticonReplacer.getInstance(context).replaceEmoticons(source.subSequence(start, end), scaleToText);
    }
}
