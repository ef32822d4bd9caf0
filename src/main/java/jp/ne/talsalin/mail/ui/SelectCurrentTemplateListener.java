/*
 * Dialog click handler that deletes the template at the activity's current position, whichever
 * button triggered it.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class SelectCurrentTemplateListener implements DialogInterface.OnClickListener {
    final TemplateActivity activity;

    SelectCurrentTemplateListener(TemplateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        this.activity.deleteTemplate(this.activity.position);
    }

}
