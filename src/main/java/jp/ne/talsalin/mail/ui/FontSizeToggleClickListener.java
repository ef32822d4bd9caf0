/*
 * On click, closes the menu's other popups, then toggles the font-size popup with type 1, which
 * DecorationMenuAdapter maps to the font-size icons.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class FontSizeToggleClickListener implements View.OnClickListener {

    final DecorationMenu menu;

    FontSizeToggleClickListener(DecorationMenu d) {
        menu = d;
    }

    @Override
    public void onClick(View v) {
        menu.closeOtherPopups();
        menu.fontSizePopup = menu.togglePopup(menu.fontSizePopup, 1);
    }

}
