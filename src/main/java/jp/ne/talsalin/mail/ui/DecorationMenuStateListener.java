/*
 * Keeps the decoration menu's style buttons in step with style changes. Type 1 enables or disables
 * the first style button and type 2 the second. Other types, and buttons not yet created, are
 * ignored.
 */
package jp.ne.talsalin.mail.ui;

/**
 * デコレーションメニュー表示制御を変更する
 * 
 */
class DecorationMenuStateListener implements StyleChangeListener {
    final DecorationMenu menu;

    DecorationMenuStateListener(DecorationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onStyleChanged(int decorationType, boolean enabled) {
        switch (decorationType) {
            case 1:
                if (menu.firstStyleButton != null) {
                    menu.firstStyleButton.setEnabled(enabled);
                }
                break;
            case 2:
                if (menu.secondStyleButton != null) {
                    menu.secondStyleButton.setEnabled(enabled);
                }
                break;
            default:
                break;
        }
    }
}
