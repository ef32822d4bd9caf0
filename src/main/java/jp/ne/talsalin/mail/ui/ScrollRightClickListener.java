/*
 * Click handler that scrolls the menu's scroll view one arrow step to the right.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class ScrollRightClickListener implements View.OnClickListener {

    final DecorationMenu menu;

    ScrollRightClickListener(DecorationMenu d) {
        menu = d;
    }

    @Override
    public void onClick(View v) {
        menu.scrollView.arrowScroll(android.view.View.FOCUS_RIGHT);
    }

}
