/*
 * RichTextEditor variant that overrides onCreateContextMenu with an empty body and no superclass
 * call, so none of the superclass's context menu items are added.
 */
package jp.ne.talsalin.mail.html;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;

public class InsertPictogramEditor extends RichTextEditor {

    public InsertPictogramEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) { /* reject */ }

}
