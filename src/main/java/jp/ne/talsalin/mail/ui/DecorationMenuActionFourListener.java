/*
 * Forwards a click on the decoration menu's fourth action button to its decoration listener, and
 * does nothing while no listener is set.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class DecorationMenuActionFourListener implements View.OnClickListener {
    final DecorationMenu menu;

    DecorationMenuActionFourListener(DecorationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        if (menu.decorationListener != null) {
            menu.decorationListener.onFourthButtonClick();
        }
    }
}
