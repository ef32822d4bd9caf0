/*
 * Lets the user set a local mail address, stored in the default shared preferences under
 * pref_key_local_mail_address. Opening the preference shows an options list from
 * MailAddressOptionsAdapter. MailAddressOptionsClickListener either opens a web page or calls
 * showAddressDialog, whose OK button hands the edited text to SaveAddressListener, which calls
 * saveAddress and updates the summary. The summary may wrap to eight lines, and the widget frame
 * is hidden.
 */
package jp.ne.talsalin.mail.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;

public class MailAddressPreference extends CustomListPreference {
    Context context;

    public MailAddressPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    final void showAddressDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setIcon(SkinResourceManager.getDrawable("ic_dialog_menu_generic", highlighted));
        dialog.setTitle(R.string.pref_mail_address_change_mail_address_dialog_title);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.mail_address_setting_edit_text, null);
        EditText text = (EditText)layout.findViewById(R.id.mail_address_edit_text);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The edit field is prefilled with the stored address, or with a default string resource
        // when nothing is stored yet.
        text.setText(preferences.getString("pref_key_local_mail_address",
                context.getString(R.string.pref_mail_address_phone_number_default_value)));
        // Only the EditText from the inflated layout is used as the dialog content.
        dialog.setView(text);
        dialog.setPositiveButton(android.R.string.yes, new SaveAddressListener(this, text));
        dialog.setNegativeButton(android.R.string.no, null);
        dialog.show();
    }

    void saveAddress(String address) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_key_local_mail_address", address);
        // commit writes the value to storage before returning.
        editor.commit();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summary = (TextView)view.findViewById(android.R.id.summary);
        LinearLayout widget_frame = (LinearLayout)view.findViewById(android.R.id.widget_frame);
        if (summary != null) {
            summary.setMaxLines(8);
        }
        if (widget_frame != null) {
            widget_frame.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        ListView list = new ListView(context);
        MailAddressOptionsAdapter adapter = new MailAddressOptionsAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new MailAddressOptionsClickListener(this));
        builder.setView(list);
        builder.setPositiveButton(null, null);
        // Only a No button is shown, so the dialog is left by a row tap or by that button.
        builder.setNegativeButton(android.R.string.no, null);
    }
}
