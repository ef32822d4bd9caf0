/*
 * Strips Annotation spans from any region of text that is edited, so annotation data stops
 * applying once its text changes. It also records the last ',' or ';' typed as the editor's
 * separator.
 */
package jp.ne.talsalin.mail.ui;

import android.text.Annotation;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;

class AnnotationWatcher implements TextWatcher {
  final RecipientsEditor editor;
  private Annotation[] spans;
  AnnotationWatcher(RecipientsEditor editor) {
    this.editor = editor;
  }
  @Override
  public void afterTextChanged(Editable s) {
    if (spans != null) {
      for (Annotation span : spans) {
        s.removeSpan(span);
      }
    }
    spans = null;
  }
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count,
      int after) {
    // The spans must be found here, while the range about to be replaced still exists. The cast
    // assumes the editor text is Spanned.
    spans = ((Spanned) s).getSpans(start, start + count, Annotation.class);
  }
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Only a single typed character counts; pasting "a,b" inserts three characters and leaves the
    // separator unchanged.
    if (before == 0 && count == 1) {
      char c = s.charAt(start);
      if (c == ',' || c == ';') {
        editor.separator = c;
      }
    }
  }
}
