/*
 * Shows a list preference as a dialog of rows drawn at their own font sizes, built with
 * FontSizeAdapter and FontSizeItemClickListener. The entries and values are cached in the
 * constructor, and both helpers read those fields.
 */
package jp.ne.talsalin.mail.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FontSizeListPreference extends CustomListPreference {
    Context context;
    CharSequence[] entryValues;
    CharSequence[] entries;

    public FontSizeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Read once here, so entries changed later through setEntries or setEntryValues are not
        // seen by the adapter.
        entryValues = this.getEntryValues();
        entries = this.getEntries();
    }

    /*
     * (non-Javadoc)
     * @see android.preference.ListPreference#onDialogClosed(boolean)
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    }

    /*
     * (non-Javadoc)
     * @see
     * android.preference.ListPreference#onPrepareDialogBuilder
     * (android.app.AlertDialog.Builder)
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        ListView list = new ListView(context);
        FontSizeAdapter adapter = new FontSizeAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new FontSizeItemClickListener(this));
        // Null button texts leave the dialog without OK or Cancel buttons, so tapping a row is the
        // only way to pick a value.
        builder.setView(list);
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.preference.ListPreference#setValue(java.lang
     * .String)
     */
    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Keeps the summary showing the label of the value just stored.
        setSummary(this.getEntry());
    }
}
