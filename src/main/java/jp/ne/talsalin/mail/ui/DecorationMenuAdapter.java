/*
 * Supplies the cells for the decoration menu's popups. The constructor picks an icon set by item
 * type. When no set is picked, the cells are color swatches from colorIds. The public arrays run
 * parallel to the icon arrays, so item click listeners can turn a tapped position into the value
 * to apply, which means their order must match. resolveSize maps a font-size position to a size
 * read from TextScale.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.html.TextScale;
import jp.ne.talsalin.mail.icon.SkinResourceManager;

public class DecorationMenuAdapter extends BaseAdapter {

    /**
     * Static, so loaded once through SkinResourceManager when the class initializes; the order
     * small, normal, big matches resolveSize positions 0, 1, 2.
     */
    private static final Drawable[] fontSizeIcons = new Drawable[] {
            SkinResourceManager.getDrawable("ic_deco_font_size_small"),
            SkinResourceManager.getDrawable("ic_deco_font_size_normal"),
            SkinResourceManager.getDrawable("ic_deco_font_size_big"),
    };

    private static final Drawable[] alignIcons = new Drawable[] {
            SkinResourceManager.getDrawable("ic_deco_align_left"),
            SkinResourceManager.getDrawable("ic_deco_align_center"),
            SkinResourceManager.getDrawable("ic_deco_align_right"),
    };

    /**
     * Parallel to alignIcons: the left icon gives ALIGN_NORMAL, center ALIGN_CENTER, right
     * ALIGN_OPPOSITE.
     */
    public static final Layout.Alignment[] alignments = new Layout.Alignment[] {
            Layout.Alignment.ALIGN_NORMAL,
            Layout.Alignment.ALIGN_CENTER,
            Layout.Alignment.ALIGN_OPPOSITE,
    };

    private static final Drawable[] blinkIcons = new Drawable[] {
            SkinResourceManager.getDrawable("ic_deco_blink_on"),
            SkinResourceManager.getDrawable("ic_deco_blink_off"),
    };

    /**
     * Parallel to blinkIcons: the on icon at position 0 maps to true, the off icon to false.
     */
    public static final boolean[] blinkValues = new boolean[] {
            true,
            false,
    };

    private static final Drawable[] marqueeIcons = new Drawable[] {
            SkinResourceManager.getDrawable("ic_deco_marquee_left"),
            SkinResourceManager.getDrawable("ic_deco_marquee_right"),
            SkinResourceManager.getDrawable("ic_deco_marquee_off"),
    };

    /**
     * Parallel to marqueeIcons: the left icon gives mode 1, the right mode 2, the off icon mode 0.
     */
    public static final int[] marqueeModes = new int[] {
            1,
            2,
            0,
    };

    /**
     * Palette order used both for getView swatches and by DecorationColorClickListener, so a
     * position shows and applies the same color; there are 20 entries.
     */
    public static final int[] colorIds = new int[] {
            R.color.deco_color_black,
            R.color.deco_color_white,
            R.color.deco_color_red,
            R.color.deco_color_orange,
            R.color.deco_color_yellow,
            R.color.deco_color_pale_yellow,
            R.color.deco_color_deep_brown,
            R.color.deco_color_blue,
            R.color.deco_color_deep_azure,
            R.color.deco_color_deep_purple,
            R.color.deco_color_violet,
            R.color.deco_color_magenta,
            R.color.deco_color_pale_magenta,
            R.color.deco_color_pale_blue,
            R.color.deco_color_deep_spring_green,
            R.color.deco_color_strong_green,
            R.color.deco_color_pale_green,
            R.color.deco_color_pale_cyan,
            R.color.deco_color_medium_gray,
            R.color.deco_color_dark_gray,
    };

    private Context context;
    /**
     * Left null for any type other than 1, 4, 5 and 6, which turns the adapter into a color
     * palette.
     */
    private Drawable[] icons;

    public DecorationMenuAdapter(Context c, final int itemType) {
        context = c;

        // Types without an icon set show the color palette.
        switch (itemType) {
        case 1:
            icons = fontSizeIcons;
            break;

        case 4:
            icons = alignIcons;
            break;

        case 5:
            icons = blinkIcons;
            break;

        case 6:
            icons = marqueeIcons;
            break;
        }
    }

    /**
     * Position 0 reads TextScale's first value and 2 its third; 1 and any other position fall back
     * to the second, so position 5 gives the normal size.
     */
    public int resolveSize(int position) {
        int size;
        switch (position) {
        case 0:
            size = TextScale.getFirstValue(context);
            break;

        case 2:
            size = TextScale.getThirdValue(context);
            break;

        default:
            size = TextScale.getSecondValue(context);
            break;
        }

        return size;
    }

    @Override
    public int getCount() {
        // Gives 20 palette cells when icons is null, otherwise the icon set's length: 3 for types
        // 1, 4 and 6, 2 for type 5.
        return icons != null ? icons.length : colorIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Items and ids are just the position; listeners look values up in the static arrays
        // instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iconView;

        if (convertView == null) {
            iconView = new ImageView(context);
        } else {
            // Recycled cells are cast back to ImageView, the type this method creates.
            iconView = (ImageView) convertView;
        }

        // Minimum height and skin background are set on every bind, for new and recycled cells
        // alike.
        iconView.setMinimumHeight(60);
        iconView.setBackgroundDrawable(
                SkinResourceManager.getDrawable("toolbar_button_background"));

        if (icons != null) {
            iconView.setImageDrawable(icons[position]);
        } else {
            ColorDrawable colorIcon = new ColorDrawable(context.getResources().getColor(colorIds[position]));
            // A ColorDrawable has no intrinsic size, so explicit 60 by 60 bounds give the swatch a
            // square matching the cell's minimum height.
            colorIcon.setBounds(0, 0, 60, 60);
            iconView.setImageDrawable(colorIcon);
        }

        return iconView;
    }

}
