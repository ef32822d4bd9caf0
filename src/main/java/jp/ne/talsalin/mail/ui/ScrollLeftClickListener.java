/*
 * Click handler that scrolls the menu's scroll view one arrow step to the left.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class ScrollLeftClickListener implements View.OnClickListener {

    final DecorationMenu menu;

    ScrollLeftClickListener(DecorationMenu d) {
        menu = d;
    }

    @Override
    public void onClick(View v) {
        menu.scrollView.arrowScroll(android.view.View.FOCUS_LEFT);
    }

}
