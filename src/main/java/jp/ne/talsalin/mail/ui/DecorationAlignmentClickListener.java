/*
 * Applies the tapped alignment to the menu's listener: positions 0, 1 and 2 give ALIGN_NORMAL,
 * ALIGN_CENTER and ALIGN_OPPOSITE from DecorationMenuAdapter.alignments.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;
import android.widget.AdapterView;

class DecorationAlignmentClickListener implements AdapterView.OnItemClickListener {

    final DecorationMenu menu;

    DecorationAlignmentClickListener(DecorationMenu d) {
        menu = d;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (menu.listener != null) {
            menu.dismissPopups();
            menu.listener.setAlignment(DecorationMenuAdapter.alignments[position]);
        }

        // The popup is hidden even when no listener is attached.
        menu.alignmentPopup.hide();
    }

}
