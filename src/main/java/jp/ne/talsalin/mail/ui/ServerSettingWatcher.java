/*
 * Text watcher that asks the server setting screen to refresh its apply button after every edit;
 * only afterTextChanged does any work.
 */
package jp.ne.talsalin.mail.ui;

import android.text.Editable;
import android.text.TextWatcher;

class ServerSettingWatcher implements TextWatcher {
    final ServerSettingActivity activity;

    ServerSettingWatcher(ServerSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.updateApplyButton();
    }
}
