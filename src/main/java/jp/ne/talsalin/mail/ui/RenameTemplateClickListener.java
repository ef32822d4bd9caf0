/*
 * Dialog confirm handler that renames the template at the activity's current position. It updates
 * the info line at once, writes the new title to the template's content URI, and then empties the
 * input field.
 */
package jp.ne.talsalin.mail.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;

import jp.ne.talsalin.mail.data.ContentQueryHelper;

class RenameTemplateClickListener implements DialogInterface.OnClickListener {
    final TemplateActivity activity;
    final EditText titleField;

    RenameTemplateClickListener(TemplateActivity activity, EditText titleField) {
        this.activity = activity;
        this.titleField = titleField;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Rename the template
        String text = this.titleField.getText().toString();
        // The position is read from the activity at click time, so the change applies to whichever
        // template is selected when the button is pressed.
        String path = this.activity.adapter.getTemplateKeyAt(this.activity.position);
        // Uses the same title-plus-key format as TemplateSpinnerSelectionListener, with two spaces
        // between the parts.
        this.activity.infoView.setText(text + "  " + path);
        Uri templateUri = this.activity.adapter.getUriAt(this.activity.position);
        ContentValues values = new ContentValues(1);
        values.put("title", text);
        // Only the title column is written, and both selection arguments are null, so the URI
        // alone picks the row.
        ContentQueryHelper.update(this.activity, this.activity
                .getContentResolver(), templateUri, values, null, null);
        // Emptied after saving, as ClearTextClickListener also does.
        this.titleField.setText(null);
    }

}
