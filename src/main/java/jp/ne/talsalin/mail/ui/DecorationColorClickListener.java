/*
 * Palette click handler shared by the three color popups: it resolves the tapped swatch to a color
 * and sends it to the listener setter chosen by colorTarget, then hides that popup.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;
import android.widget.AdapterView;

class DecorationColorClickListener implements AdapterView.OnItemClickListener {

    final DecorationMenu menu;
    /**
     * 2 sets text color, 7 background color and 3 border color; any other value resolves the color
     * but applies nothing.
     */
    final int colorTarget;

    DecorationColorClickListener(DecorationMenu d, int t) {
        menu = d;
        colorTarget = t;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (menu.listener != null) {
            menu.dismissPopups();

            // position indexes colorIds, so position 2 resolves R.color.deco_color_red to its ARGB
            // int.
            int color = menu.getResources().getColor(DecorationMenuAdapter.colorIds[position]);

            if (2 == colorTarget) {
                menu.listener.setTextColor(color);
                menu.textColorPopup.hide();
            } else if (7 == colorTarget) {
                menu.listener.setBackgroundColor(color);
                menu.backgroundColorPopup.hide();
            } else if (3 == colorTarget) {
                menu.listener.setBorderColor(color);
                menu.borderColorPopup.hide();
            }
        }
    }

}
