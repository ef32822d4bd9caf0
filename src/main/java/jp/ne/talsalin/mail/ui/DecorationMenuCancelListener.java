/*
 * Clears the menu's shared dialogShowing flag when its dialog is cancelled, leaving other menu
 * state untouched.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class DecorationMenuCancelListener implements DialogInterface.OnCancelListener {
    final DecorationMenu menu;

    DecorationMenuCancelListener(DecorationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        menu.dialogShowing = false;
    }
}
