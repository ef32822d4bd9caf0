/*
 * Input filter that tests each character of the inserted text against a one-character pattern of
 * ASCII letters, digits, '@', '-' and '.'.
 */
package jp.ne.talsalin.mail.ui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * include: A-Za-z0-9@-.
 */
class EmailCharFilter implements InputFilter {
    final RuleListActivity activity;
    private String filterPattern;

    EmailCharFilter(RuleListActivity activity) {
        this.activity = activity;
        this.filterPattern = "[A-Za-z0-9\\@\\-\\.]";
    }

    public CharSequence filter(CharSequence source, int start, int end,
        Spanned dest, int dstart, int dend) {
        for (int i = 0; i < source.length(); i++) {
            if (!String.valueOf(source.charAt(i)).matches(filterPattern)) {
                // Keeps the text before the first rejected character; returning null tells the
                // InputFilter caller to accept the input unchanged.
                return source.subSequence(start, i);
            }
        }
        return null;
    }
}
