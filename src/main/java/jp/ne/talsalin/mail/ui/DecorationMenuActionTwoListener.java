/*
 * Forwards a click on the decoration menu's second action button to its decoration listener, and
 * does nothing while no listener is set.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class DecorationMenuActionTwoListener implements View.OnClickListener {
    final DecorationMenu menu;

    DecorationMenuActionTwoListener(DecorationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        if (menu.decorationListener != null) {
            menu.decorationListener.onSecondButtonClick();
        }
    }
}
