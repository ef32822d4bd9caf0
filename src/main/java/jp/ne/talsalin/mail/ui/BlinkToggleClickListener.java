/*
 * On click, toggles the menu's border-color popup with type 3; unlike the font-size toggle, it
 * does not close other popups first.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class BlinkToggleClickListener implements View.OnClickListener {

    final DecorationMenu menu;

    BlinkToggleClickListener(DecorationMenu d) {
        menu = d;
    }

    @Override
    public void onClick(View v) {
        menu.borderColorPopup = menu.togglePopup(menu.borderColorPopup,
                3);
    }

}
