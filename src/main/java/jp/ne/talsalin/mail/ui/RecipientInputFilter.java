/*
 * Strips one trailing space from inserted text, so typing "bob " is accepted as "bob". A null
 * return keeps other input unchanged, and empty input always passes through.
 */
package jp.ne.talsalin.mail.ui;

import android.text.InputFilter;
import android.text.Spanned;

class RecipientInputFilter implements InputFilter {

    final EditRecipientsEditor editor;

    RecipientInputFilter(EditRecipientsEditor e) {
        editor = e;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
            int dend) {
        return source.length() != 0 && source.charAt(end - 1) == ' ' ? source.subSequence(start, end - 1) : null;
    }

}
