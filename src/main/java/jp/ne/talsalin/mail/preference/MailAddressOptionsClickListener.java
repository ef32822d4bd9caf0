/*
 * Acts on a tap in the mail address options dialog by position: the first row opens a web page and
 * the second opens the address edit dialog.
 */
package jp.ne.talsalin.mail.preference;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import jp.ne.talsalin.mail.R;

class MailAddressOptionsClickListener implements AdapterView.OnItemClickListener {
    final MailAddressPreference preference;

    MailAddressOptionsClickListener(MailAddressPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The options dialog is closed first in every case, including positions that have no
        // action.
        preference.getDialog().dismiss();
        switch (position) {
        case 0:
            // The page address comes from a string resource and is opened by whichever app handles
            // ACTION_VIEW for it.
            String url = preference.context.getString(R.string.pref_mail_address_url);
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            preference.context.startActivity(intent);
            break;
        case 1:
            preference.showAddressDialog();
            break;
        }
    }
}
