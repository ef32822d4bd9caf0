/*
 * Handles a tap on a row of the font size dialog by storing that row's entry value and closing the
 * dialog.
 */
package jp.ne.talsalin.mail.preference;

import android.view.View;
import android.widget.AdapterView;

class FontSizeItemClickListener implements AdapterView.OnItemClickListener {
    final FontSizeListPreference preference;

    FontSizeItemClickListener(FontSizeListPreference preference) {
        this.preference = preference;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick
     * (android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The value is stored here because onDialogClosed is empty; setValue also refreshes the
        // summary.
        preference.setValue(preference.entryValues[position].toString());
        preference.getDialog().dismiss();
    }
}
