/*
 * Applies the tapped blink option to the menu's listener: position 0 turns blink on and position 1
 * turns it off, per DecorationMenuAdapter.blinkValues.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;
import android.widget.AdapterView;

class DecorationBlinkClickListener implements AdapterView.OnItemClickListener {

    final DecorationMenu menu;

    DecorationBlinkClickListener(DecorationMenu d) {
        menu = d;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (menu.listener != null) {
            menu.dismissPopups();
            menu.listener.setBlink(DecorationMenuAdapter.blinkValues[position]);
        }

        // The popup is hidden even when no listener is attached.
        menu.blinkPopup.hide();
    }

}
