/*
 * On click, toggles the menu's background-color popup with type 7, the code
 * DecorationColorClickListener maps to background color, without closing other popups.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class ColorToggleClickListener implements View.OnClickListener {

    final DecorationMenu menu;

    ColorToggleClickListener(DecorationMenu d) {
        menu = d;
    }

    @Override
    public void onClick(View v) {
        menu.backgroundColorPopup = menu.togglePopup(menu.backgroundColorPopup,
                7);
    }

}
