/*
 * Stores the pattern index chosen in the vibration dialog when its OK button is pressed.
 */
package jp.ne.talsalin.mail.preference;

import android.content.DialogInterface;

/**
 * Saves the selected pattern on confirmation.
 */
class VibrateConfirmListener implements DialogInterface.OnClickListener {

    final VibrateListPreference preference;

    VibrateConfirmListener(VibrateListPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The index becomes the value string, so choosing the third row stores "2".
        preference.setValue(String.valueOf(preference.selectedIndex));
    }

}
