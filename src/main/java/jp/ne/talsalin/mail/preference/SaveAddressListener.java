/*
 * Runs on the OK button of the address dialog: it trims the typed text, stores it and shows it as
 * the summary.
 */
package jp.ne.talsalin.mail.preference;

import android.content.DialogInterface;
import android.widget.EditText;

class SaveAddressListener implements DialogInterface.OnClickListener {

    final MailAddressPreference preference;
    final EditText text;

    SaveAddressListener(MailAddressPreference preference, EditText text) {
        this.preference = preference;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Surrounding whitespace is removed before anything is stored; an empty field stores an
        // empty string.
        String address = text.getText().toString().trim();
        preference.saveAddress(address);
        preference.setSummary(address);
    }

}
