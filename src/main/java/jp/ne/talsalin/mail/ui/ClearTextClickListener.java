/*
 * Dialog button handler that empties the title text field it was built with, discarding whatever
 * text the user had typed into it.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.widget.EditText;

class ClearTextClickListener implements DialogInterface.OnClickListener {
    final TemplateActivity activity;

    final EditText titleField;

    ClearTextClickListener(TemplateActivity activity, EditText titleField) {
        this.activity = activity;
        this.titleField = titleField;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Passing null to setText leaves the field showing empty text.
        this.titleField.setText(null);

    }

}
