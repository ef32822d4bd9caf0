/*
 * Edits the debug Wi-Fi test account. onCreate reads the stored user name, password and use flag
 * from DebugSettings into the form. applySetting then either stores the entered pair (box checked)
 * or clears the account (box unchecked), and closes the screen.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.settings.DebugSettings;

/**
 * Test setting: the account used for the Wi-Fi authentication instead of the SIM's.
 */
public class WifiAuthServerSettingActivity extends Activity {
    EditText userNameEdit;
    EditText passwordEdit;

    private CheckBox useAccountCheckBox;
    private DebugSettings debugSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_auth_server_setting);
        debugSettings = DebugSettings.getInstance(this);

        useAccountCheckBox = (CheckBox) findViewById(R.id.use_dummy);
        userNameEdit = (EditText) findViewById(R.id.dummy_user_name);
        passwordEdit = (EditText) findViewById(R.id.dummy_password);

        boolean useAccount = debugSettings.isUseWifiTestAccount();
        userNameEdit.setText(debugSettings.getWifiTestUserName(""));
        passwordEdit.setText(debugSettings.getWifiTestPassword(""));
        // The two fields can be edited only while the stored flag says the test account is in use.
        userNameEdit.setEnabled(useAccount);
        passwordEdit.setEnabled(useAccount);
        // The box is checked before the listener is attached, so setting its starting state does
        // not fire the listener.
        useAccountCheckBox.setChecked(useAccount);
        useAccountCheckBox.setOnCheckedChangeListener(new ServerAuthCheckChangeListener(this));
    }

    public void applySetting(View view) {
        // The box's state at the moment of applying decides what happens, not the flag that was
        // loaded in onCreate.
        if (useAccountCheckBox.isChecked()) {
            debugSettings.setWifiTestAccount(userNameEdit.getText().toString(),
                    passwordEdit.getText().toString());
        } else {
            debugSettings.clearWifiTestAccount();
        }
        // The screen closes on either branch, so nothing stays on screen after a save or a clear.
        finish();
    }
}
