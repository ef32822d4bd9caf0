/*
 * Receives the style changes chosen in the decoration menu, along with clear, undo, redo, delete
 * and dismiss requests; the menu's click listeners here call the color, alignment, blink, marquee
 * and clear methods.
 */
package jp.ne.talsalin.mail.ui;

import android.text.Layout;

public interface DecorationListener {

    void setTextColor(int textColor);

    void setBackgroundColor(int backgroundColor);

    void setFontSize(int fontSize);

    void setBorderColor(int borderColor);

    void setAlignment(Layout.Alignment alignment);

    void setBlink(boolean blink);

    /**
     * mode uses DecorationMenuAdapter.marqueeModes values: 1 or 2 with marquee on, 0 with it off.
     */
    void setMarquee(boolean marquee, int mode);

    void clearDecoration();

    void onUndo();

    void onDeleteDecoration();

    void setStyleListener(StyleChangeListener listener);

    void onRedo();

    void onDismiss();

}
