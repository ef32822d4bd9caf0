/*
 * Splits recipient text into tokens at ',' or ';' for MultiAutoCompleteTextView. It ends each
 * completed token with the editor's current separator and a space, keeping any spans of the
 * completed text.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

class RecipientTokenizer implements
    MultiAutoCompleteTextView.Tokenizer {
  final RecipientsEditor editor;
  private final Context context;
  private final MultiAutoCompleteTextView view;
  RecipientTokenizer(RecipientsEditor editor, Context context, MultiAutoCompleteTextView aView) {
    this.editor = editor;
    view = aView;
    this.context = context;
  }
  @Override
  public int findTokenEnd(CharSequence text, int cursor) {
    int len = text.length();
    int i = cursor;
    while (i < len) {
      char c = text.charAt(i);
      // Example: in "a@b, c@d" with cursor 0, the scan stops at the comma and returns 3. With no
      // separator after the cursor, it returns the length.
      if (c == ',' || c == ';') {
        return i;
      } else {
        i++;
      }
    }
    return len;
  }
  @Override
  public int findTokenStart(CharSequence text, int cursor) {
    // Walks back to just after the previous separator, then skips spaces; for "a@b, c@d" with
    // cursor 8 it stops at 4, then skips to 5.
    int i = cursor;
    while (i > 0) {
      char c = text.charAt(i - 1);
      if (c == ',' || c == ';') {
        break;
      } else {
        i--;
      }
    }
    while (i < cursor) {
      if (text.charAt(i) == ' ') {
        i++;
      } else {
        break;
      }
    }
    return i;
  }
  @Override
  public CharSequence terminateToken(CharSequence text) {
    int i = text.length();
    // Trailing spaces are passed over only to test whether the text already ends in a separator.
    // Such text is returned unchanged, spaces included.
    while (i > 0) {
      if (text.charAt(i - 1) == ' ') {
        i--;
      } else {
        break;
      }
    }
    if (i > 0) {
      char c = text.charAt(i - 1);
      if (c == ',' || c == ';') {
        return text;
      }
    }
    String sep = editor.separator + " ";
    // String concatenation keeps no spans, so they are copied onto the new text to preserve
    // annotations such as those set by formatRecipient.
    if (text instanceof Spanned) {
      SpannableString sp = new SpannableString(text + sep);
      TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
          Object.class, sp, 0);
      return sp;
    } else {
      return text + sep;
    }
  }
}
