/*
 * Requests focus for the given view when run; TabChangeListener posts it with a short delay.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class FocusRequestRunnable implements Runnable {
    final TabChangeListener listener;
    final View view;

    FocusRequestRunnable(TabChangeListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    public void run() {
        view.requestFocus();
    }
}
