/*
 * Applies skin colors to a preference category header, using category-specific resource keys and a
 * plain background color instead of a drawable. It works like CustomPreference: setHighlighted
 * records the flag and restyles only on a change, and onCreateView stores the view so styling can
 * happen once a view exists.
 */
package jp.ne.talsalin.mail.preference;

import android.content.Context;
import android.content.res.ColorStateList;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.ne.talsalin.mail.icon.SkinResourceManager;

public class CustomPreferenceCategory extends PreferenceCategory implements Themeable {
    private boolean highlighted = false;
    private View view = null;

    public CustomPreferenceCategory(Context context) {
        super(context);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void applyCategoryTheme() {
        // Reads the fields instead of taking arguments, so it does nothing before onCreateView has
        // set view, and while highlighted it leaves the view unchanged.
        if (view != null && highlighted == false) {
            if (SkinResourceManager.getCurrentSkin() != null) {
                TextView title = (TextView)view.findViewById(android.R.id.title);
                TextView summary = (TextView)view.findViewById(android.R.id.summary);
                if (title != null) {
                    ColorStateList tsl = SkinResourceManager.getColorStateList("preference_category_title_text_color", highlighted);
                    if (tsl != null) {
                        title.setTextColor(tsl);
                    }
                }
                if (summary != null) {
                    ColorStateList ssl = SkinResourceManager.getColorStateList("preference_category_summary_text_color", highlighted);
                    if (ssl != null) {
                        summary.setTextColor(ssl);
                    }
                }

                // The background color is a boxed Integer; null means the skin has none and leaves
                // the current background in place.
                Integer background = SkinResourceManager.getColor("preference_category_background_color", highlighted);
                if (background != null) {
                    view.setBackgroundColor(background.intValue());
                }
            }
        }

    }

    @Override
    public void setHighlighted(boolean highlighted) {
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            // Restyles at once if the view already exists; otherwise onCreateView applies the new
            // flag later.
            applyCategoryTheme();
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        this.view = super.onCreateView(parent);
        applyCategoryTheme();
        return view;
    }
}
