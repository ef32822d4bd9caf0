/*
 * Handles a pick in the decoration menu's size list. If a decoration listener is set, it prepares
 * the colour change, converts the list position into a size through the adapter and reports that
 * size. The size dialog is hidden either way.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;
import android.widget.AdapterView;

class DecorationMenuItemClickListener implements AdapterView.OnItemClickListener {
    final DecorationMenu menu;
    final DecorationMenuAdapter adapter;

    DecorationMenuItemClickListener(DecorationMenu menu, DecorationMenuAdapter adapter) {
        this.menu = menu;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        if (menu.decorationListener != null) {
            menu.prepareColorChange();
            int resolvedSize = adapter.resolveSize(position);
            menu.decorationListener.onSizeSelected(resolvedSize);
        }
        // 項目選択後にメニューを閉じる
        menu.sizeDialog.hide();
    }
}
