/*
 * Applies the tapped marquee option: marqueeModes maps positions 0, 1 and 2 to modes 1, 2 and 0,
 * so the last item passes false. The popup is hidden either way.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;
import android.widget.AdapterView;

class DecorationMarqueeClickListener implements AdapterView.OnItemClickListener {

    final DecorationMenu menu;

    DecorationMarqueeClickListener(DecorationMenu d) {
        menu = d;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (menu.listener != null) {
            menu.dismissPopups();
            // Mode 0 turns the marquee off.
            menu.listener.setMarquee(DecorationMenuAdapter.marqueeModes[position] != 0,
                    DecorationMenuAdapter.marqueeModes[position]);
        }

        menu.marqueePopup.hide();
    }

}
