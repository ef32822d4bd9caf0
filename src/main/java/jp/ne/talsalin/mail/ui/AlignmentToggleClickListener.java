/*
 * On click, closes the menu's other popups, then toggles its text-color popup with type 2, the
 * code DecorationColorClickListener maps to text color.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class AlignmentToggleClickListener implements View.OnClickListener {

    final DecorationMenu menu;

    AlignmentToggleClickListener(DecorationMenu d) {
        menu = d;
    }

    @Override
    public void onClick(View v) {
        menu.closeOtherPopups();
        menu.textColorPopup = menu.togglePopup(menu.textColorPopup, 2);
    }

}
