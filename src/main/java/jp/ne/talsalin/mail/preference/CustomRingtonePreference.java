package jp.ne.talsalin.mail.preference;

import android.content.Context;
import android.preference.RingtonePreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The row view is kept so that a later highlight change can restyle the row that already exists.
 */
public class CustomRingtonePreference extends RingtonePreference implements Themeable {
    private boolean highlighted = false;
    private View view = null;

    /**
     * Constructs a CustomRingtonePreference object with the given context.
     * 
     * @param context the context
     */
    public CustomRingtonePreference(Context context) {
        super(context);
    }

    /**
     * Constructs a CustomRingtonePreference object with the given context and attribute set.
     * 
     * @param context the context
     * @param attrs the attribute set
     */
    public CustomRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructs a CustomRingtonePreference object with the given context, attribute set, and default
     * style.
     * 
     * @param context the context
     * @param attrs the attribute set
     * @param defStyle the default style
     */
    public CustomRingtonePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHighlighted(boolean highlighted) {
        // The theme is reapplied only on a change. Before onCreateView the view is null and
        // applyTheme does nothing, so the stored state is applied when the view is created.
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
        view = super.onCreateView(parent);
        CustomPreference.applyTheme(view, highlighted);
        return view;
    }
}
