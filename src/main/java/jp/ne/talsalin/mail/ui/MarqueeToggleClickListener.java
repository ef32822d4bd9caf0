/*
 * On click, closes the menu's other popups, then toggles the alignment popup with type 4, which
 * DecorationMenuAdapter maps to the alignment icons.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class MarqueeToggleClickListener implements View.OnClickListener {

    final DecorationMenu menu;

    MarqueeToggleClickListener(DecorationMenu d) {
        menu = d;
    }

    @Override
    public void onClick(View v) {
        menu.closeOtherPopups();
        menu.alignmentPopup =
                menu.togglePopup(menu.alignmentPopup, 4);
    }

}
