/*
 * Themes preference rows from the current skin and lets a plain preference switch between
 * highlighted and normal states. The static applyTheme is shared: the check box, list and ringtone
 * preferences call it too, each keeping its own highlighted flag and the view returned by
 * onCreateView. A flag set before the view exists is only recorded, and onCreateView applies it
 * once the view is built. Skin colors and backgrounds are written only while not highlighted, so
 * turning highlight on leaves the view as it was.
 */
package jp.ne.talsalin.mail.preference;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.ne.talsalin.mail.icon.SkinResourceManager;

public class CustomPreference extends Preference implements Themeable {
    private boolean highlighted = false;
    private View view = null;

    public CustomPreference(Context context) {
        super(context);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 設定領域に対してテーマを適用する。
     * 
     * @param view 対象となるビュー
     * @param highlighted 選択状態にあるか否か
     */
    static public void applyTheme(View view, boolean highlighted) {
        // Does nothing until a view exists or while highlighted, so inside this block the
        // highlighted value passed to the skin lookups is always false.
        if (view != null && highlighted == false) {
            // Without a current skin the platform's default styling is left untouched.
            if (SkinResourceManager.getCurrentSkin() != null) {
                TextView title = (TextView)view.findViewById(android.R.id.title);
                TextView summary = (TextView)view.findViewById(android.R.id.summary);
                if (title != null) {
                    ColorStateList tsl = SkinResourceManager.getColorStateList("preference_title_text_color", highlighted);
                    if (tsl != null) {
                        title.setTextColor(tsl);
                    }
                }
                if (summary != null) {
                    ColorStateList ssl = SkinResourceManager.getColorStateList("preference_summary_text_color", highlighted);
                    if (ssl != null) {
                        summary.setTextColor(ssl);
                    }
                }

                // Each skin resource is optional: a null result skips that setting instead of
                // clearing it.
                Drawable background = SkinResourceManager.getDrawable("preference_background", highlighted);
                if (background != null) {
                    view.setBackgroundDrawable(background);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * jp.ne.talsalin.mail.preference.Themeable#setHighlighted
     * (boolean)
     */
    @Override
    public void setHighlighted(boolean highlighted) {
        // Repeat calls with the same state are skipped, so the theme is reapplied only on a real
        // change.
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            CustomPreference.applyTheme(view, this.highlighted);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.preference.Preference#onCreateView(android
     * .view.ViewGroup)
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        // Keeping the view lets later setHighlighted calls restyle it in place.
        this.view = super.onCreateView(parent);
        CustomPreference.applyTheme(view, highlighted);
        return view;
    }
}
