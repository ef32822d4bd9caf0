package jp.ne.talsalin.mail.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The row view is kept so that a later highlight change can restyle the row that already exists.
 */
public class CustomCheckBoxPreference extends CheckBoxPreference implements Themeable {
    private boolean highlighted = false;
    private View view = null;

    /**
     * Constructs a CustomCheckBoxPreference object with the given context.
     * 
     * @param context the context
     */
    public CustomCheckBoxPreference(Context context) {
        super(context);
    }

    /**
     * Constructs a CustomCheckBoxPreference object with the given context and attribute set.
     * 
     * @param context the context
     * @param attrs the attribute set
     */
    public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructs a CustomCheckBoxPreference object with the given context, attribute set, and
     * default style.
     * 
     * @param context the context
     * @param attrs the attribute set
     * @param defStyle the default style
     */
    public CustomCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHighlighted(boolean highlighted) {
        // The theme is reapplied only when the state changes. Before onCreateView the view is null
        // and applyTheme does nothing, so the stored state is applied when the view is created.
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
