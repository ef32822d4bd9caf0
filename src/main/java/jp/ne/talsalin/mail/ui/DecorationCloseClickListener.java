/*
 * On click, hides the whole decoration menu and, when a listener is attached, tells it to clear
 * the decoration.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class DecorationCloseClickListener implements View.OnClickListener {

    final DecorationMenu menu;

    DecorationCloseClickListener(DecorationMenu d) {
        menu = d;
    }

    @Override
    public void onClick(View v) {
        menu.setVisibility(View.GONE);

        if (menu.listener != null) {
            menu.listener.clearDecoration();
        }
    }

}
