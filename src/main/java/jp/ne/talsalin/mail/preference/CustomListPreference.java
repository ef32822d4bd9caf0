package jp.ne.talsalin.mail.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The highlight state is protected so subclasses can use it to pick skin resources for their own
 * dialogs.
 */
public class CustomListPreference extends ListPreference implements Themeable {
    /**
     * Whether this list preference is highlighted or not.
     */
    protected boolean highlighted = false;

    /**
     * The view that this list preference has.
     */
    private View view = null;

    /**
     * Constructs a CustomListPreference object with the given context.
     * 
     * @param context the context
     */
    public CustomListPreference(Context context) {
        super(context);
    }

    /**
     * Constructs a CustomListPreference object with the given context and attribute set.
     * 
     * @param context the context
     * @param attrs the attribute set
     */
    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHighlighted(boolean highlighted) {
        // The theme is reapplied only on a change. While no view exists this is a no-op, and
        // onCreateView applies the stored state later.
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            CustomPreference.applyTheme(view, this.highlighted);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view is kept so that setHighlighted can restyle this same row afterwards.
        view = super.onCreateView(parent);
        CustomPreference.applyTheme(view, highlighted);
        return view;
    }
}
