/*
 * Plays a preview of each vibration pattern as it is tapped and remembers the tapped index until
 * OK.
 */
package jp.ne.talsalin.mail.preference;

import android.content.DialogInterface;

class VibratePatternListener implements DialogInterface.OnClickListener {

    final VibrateListPreference preference;

    VibratePatternListener(VibrateListPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Index 0 is not played; its pattern has only zero durations.
        if (which != 0) {
            preference.playPattern(which);
        }
        // Updated on every tap, so OK saves the last row chosen even when it was not previewed.
        preference.selectedIndex = which;
    }

}
