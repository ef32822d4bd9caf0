/*
 * Turns a choice in the template options menu into the matching dialog. Option 1 opens dialog 2
 * with the current title, and options 2 and 3 open dialogs 3 and 4.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.os.Bundle;

class TemplateMenuClickListener implements DialogInterface.OnClickListener {
    final TemplateActivity activity;
    final OptionMenuAdapter choices;

    TemplateMenuClickListener(TemplateActivity activity, OptionMenuAdapter choices) {
        this.activity = activity;
        this.choices = choices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Switches on the option id from the menu adapter, not on the raw list index.
        switch (choices.getOptionId(which)) {
        case 1:
            String text = this.activity.adapter.getTitleAt(this.activity.position);
            Bundle bundle = new Bundle();
            // The current title is passed under the key "title" for dialog 2 to read.
            bundle.putString("title", text);
            this.activity.showDialog(2,
                    bundle);
            break;
        case 2:
            this.activity.showDialog(3);
            break;
        case 3:
            this.activity.showDialog(4);
            break;
        default:
            break;
        }
        // The menu is dismissed for every choice, including unknown option ids.
        dialog.dismiss();

    }

}
