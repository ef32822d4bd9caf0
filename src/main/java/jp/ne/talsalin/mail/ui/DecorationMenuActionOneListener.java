/*
 * Forwards a click on the decoration menu's first action button to its decoration listener, and
 * does nothing while no listener is set.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class DecorationMenuActionOneListener implements View.OnClickListener {
    final DecorationMenu menu;

    DecorationMenuActionOneListener(DecorationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        if (menu.decorationListener != null) {
            menu.decorationListener.onFirstButtonClick();
        }
    }
}
