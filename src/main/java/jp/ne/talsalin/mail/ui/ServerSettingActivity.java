/*
 * Edits the SMTP/IMAP server settings for two modes, Wi-Fi and 3G, in one form whose visible rows
 * change with the mode. onCreate binds the views, takes the DebugSettings instance and fills the
 * form in Wi-Fi mode. The options menu flips threeGMode and refills the fields from MailSettings
 * for the new mode. Text watchers and checkbox listeners built with this activity react to edits,
 * and updateApplyButton decides whether the apply button is enabled. Buttons in the layout call
 * the apply and preset methods with a View argument; applying writes through DebugSettings and
 * closes the activity.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.settings.DebugSettings;
import jp.ne.talsalin.mail.settings.MailSettings;

public class ServerSettingActivity extends Activity {
    private EditText proxyAddressField;
    private EditText proxyPortField;
    private EditText smtpHostField;
    private EditText smtpPortField;
    private EditText imapHostField;
    private EditText imapPortField;
    /**
     * Left package-visible, unlike the neighbouring fields, as are useDummyCheckBox and
     * updateApplyButton.
     */
    EditText dummyUserNameField;
    EditText dummyPasswordField;

    private EditText dnsTimeoutField;
    private EditText sslTimeoutField;

    CheckBox useDummyCheckBox;
    private CheckBox trustAllCheckBox;

    private View dummyNameLayout;
    private View dummyPasswordLayout;
    private View dnsTimeoutLayout;
    private View sslTimeoutLayout;
    private View useDummyLayout;
    private View trustAllLayout;

    private View wifiSettingActionBar;
    private View mobileSettingActionBar;

    private Button applyButton;
    /**
     * Supplies the stored test account and trust-all flag and receives every value on apply; it
     * must be set before showWifiSettings runs, because that method reads it.
     */
    private DebugSettings wifiAccountManager;

    /**
     * False at start, so the form opens in Wi-Fi mode; only toggleMode changes it, and
     * updateApplyButton and onPrepareOptionsMenu read it.
     */
    private boolean threeGMode;
    /**
     * One watcher instance shared by every text field; each show method sets a field's text before
     * adding this watcher to it.
     */
    private final TextWatcher textWatcher = new ServerSettingWatcher(this);

    /**
     * Looks up every view of the server_setting layout, so it must run after setContentView; the
     * apply button starts disabled until updateApplyButton enables it.
     */
    private void bindViews() {
        this.proxyAddressField = (EditText)findViewById(R.id.proxy_address);
        this.proxyPortField = (EditText)findViewById(R.id.proxy_port);
        this.smtpHostField = (EditText)findViewById(R.id.smtp_host);
        this.smtpPortField = (EditText)findViewById(R.id.smtp_port);
        this.imapHostField = (EditText)findViewById(R.id.imap_host);
        this.imapPortField = (EditText)findViewById(R.id.imap_port);

        this.trustAllCheckBox = (CheckBox)findViewById(R.id.trust_all);
        this.useDummyCheckBox = (CheckBox)findViewById(R.id.use_dummy);
        this.dummyUserNameField = (EditText)findViewById(R.id.dummy_user_name);
        this.dummyPasswordField = (EditText)findViewById(R.id.dummy_password);

        this.dnsTimeoutField = (EditText)findViewById(R.id.dns_timeout);
        this.sslTimeoutField = (EditText)findViewById(R.id.ssl_timeout);

        this.applyButton = (Button)findViewById(R.id.apply_btn);
        this.applyButton.setEnabled(false);
        // The test-account checkbox and the trust-all checkbox get different listener classes,
        // each built with this activity.
        this.useDummyCheckBox.setOnCheckedChangeListener(new WifiSettingCheckedListener(this));
        this.trustAllCheckBox.setOnCheckedChangeListener(new ServerSettingCheckedListener(this));

        this.dummyNameLayout = this.findViewById(R.id.dummy_name_layout);
        this.dummyPasswordLayout = this.findViewById(R.id.dummy_password_layout);
        this.dnsTimeoutLayout = this.findViewById(R.id.dns_timeout_layout);
        this.sslTimeoutLayout = this.findViewById(R.id.ssl_timeout_layout);
        this.useDummyLayout = this.findViewById(R.id.use_dummy_layout);
        this.trustAllLayout = this.findViewById(R.id.trust_all_layout);
        this.wifiSettingActionBar = findViewById(R.id.wifi_setting_actionbar);
        this.mobileSettingActionBar = findViewById(R.id.mobile_setting_actionbar);
    }

    final void updateApplyButton(){
        // Enabled only when all of these hold: a proxy port is present whenever a proxy address is
        // typed, the SMTP and IMAP hosts are non-empty, both timeouts are filled unless in 3G
        // mode, and both test-account fields are filled while that box is checked. SMTP and IMAP
        // ports are not checked. Example: any proxy address with an empty proxy port gives false,
        // whatever else is filled.
        boolean enabled = (this.proxyAddressField.getText().length() == 0 || this.proxyPortField.getText().length() > 0) &&
                           this.smtpHostField.getText().length() > 0 && 
                           this.imapHostField.getText().length() > 0 && 
           (this.threeGMode || (this.dnsTimeoutField.getText().length() > 0 && this.sslTimeoutField.getText().length() > 0)) &&
           (!this.useDummyCheckBox.isChecked() || (this.dummyUserNameField.getText().length() > 0 && this.dummyPasswordField.getText().length() > 0));
        this.applyButton.setEnabled(enabled);
    }

    /**
     * Flips the mode first and then shows the rows for the new value, so the fields are refilled
     * from the stored settings and unsaved edits are replaced.
     */
    private void toggleMode(){
        this.threeGMode = !this.threeGMode;
        if(this.threeGMode){ this.showThreeGSettings(); }else{ this.showWifiSettings(); }
    }

    /**
     * Hides the timeout, test-account and trust-all rows because the 3G form edits only hosts and
     * ports, and swaps the Wi-Fi action bar for the mobile one.
     */
    private void showThreeGSettings(){
        this.dnsTimeoutLayout.setVisibility(View.GONE);
        this.useDummyLayout.setVisibility(View.GONE);
        this.dummyNameLayout.setVisibility(View.GONE);
        this.dummyPasswordLayout.setVisibility(View.GONE);
        this.sslTimeoutLayout.setVisibility(View.GONE);
        this.trustAllLayout.setVisibility(View.GONE);
        this.wifiSettingActionBar.setVisibility(View.GONE);
        this.mobileSettingActionBar.setVisibility(View.VISIBLE);

        // Reads the non-Wi-Fi host and port values, the same pairs apply3GSetting writes back
        // through DebugSettings.
        final MailSettings settings = new MailSettings(this);
        final String smtpHost = settings.getSmtpHost();
        final String smtpPort = settings.getSmtpPort();
        final String imapHost = settings.getImapHost();
        final String imapPort = settings.getImapPort();
        this.smtpHostField.setText(smtpHost);
        this.smtpHostField.addTextChangedListener(this.textWatcher);
        this.smtpPortField.setText(smtpPort);
        this.smtpPortField.addTextChangedListener(this.textWatcher);
        this.imapHostField.setText(imapHost);
        this.imapHostField.addTextChangedListener(this.textWatcher);
        this.imapPortField.setText(imapPort);
        this.imapPortField.addTextChangedListener(this.textWatcher);

        this.setTitle("3G SMTP/IMAP");
    }

    /**
     * Counterpart of showThreeGSettings: shows every Wi-Fi row, fills hosts, ports and timeouts
     * from MailSettings, and fills the test account and trust-all flag from DebugSettings.
     */
    private void showWifiSettings(){
        this.dnsTimeoutLayout.setVisibility(View.VISIBLE);
        this.useDummyLayout.setVisibility(View.VISIBLE);
        this.dummyNameLayout.setVisibility(View.VISIBLE);
        this.dummyPasswordLayout.setVisibility(View.VISIBLE);
        this.sslTimeoutLayout.setVisibility(View.VISIBLE);
        this.trustAllLayout.setVisibility(View.VISIBLE);
        this.wifiSettingActionBar.setVisibility(View.VISIBLE);
        this.mobileSettingActionBar.setVisibility(View.GONE);

        final MailSettings settings = new MailSettings(this);
        final String wifiSmtpHost = settings.getWifiSmtpHost();
        final String wifiSmtpPort = settings.getWifiSmtpPort();
        final String wifiImapHost = settings.getWifiImapHost();
        final String wifiImapPort = settings.getWifiImapPort();
        // The timeouts come back as numbers and are turned into text here; applyWifiSetting parses
        // them back to int.
        final String wifiDnsTimeout = String.valueOf(settings.getWifiDnsTimeout());
        final String wifiSslTimeout = String.valueOf(settings.getWifiSslHandshakeTimeout());

        final boolean trustAllCertificates = this.wifiAccountManager.isTrustAllCertificates();
        final boolean useWifiTestAccount = this.wifiAccountManager.isUseWifiTestAccount();
        // The default passed to both getters depends on the test-account flag: empty when the
        // account is in use, the notice text when it is not.
        final String wifiTestUserName = this.wifiAccountManager.getWifiTestUserName(useWifiTestAccount ? "" : "Set with Wi-Fi Connection");
        final String wifiTestPassword = this.wifiAccountManager.getWifiTestPassword(useWifiTestAccount ? "" : "Set with Wi-Fi Connection");

        this.smtpHostField.setText(wifiSmtpHost);
        this.smtpHostField.addTextChangedListener(this.textWatcher);
        this.smtpPortField.setText(wifiSmtpPort);
        this.smtpPortField.addTextChangedListener(this.textWatcher);
        this.imapHostField.setText(wifiImapHost);
        this.imapHostField.addTextChangedListener(this.textWatcher);
        this.imapPortField.setText(wifiImapPort);
        this.imapPortField.addTextChangedListener(this.textWatcher);

        this.trustAllCheckBox.setChecked(trustAllCertificates);

        this.useDummyCheckBox.setChecked(useWifiTestAccount);
        this.dummyUserNameField.setText(wifiTestUserName);
        this.dummyUserNameField.addTextChangedListener(this.textWatcher);
        // The test-account fields accept input only while the account is in use.
        this.dummyUserNameField.setEnabled(useWifiTestAccount);
        this.dummyPasswordField.setText(wifiTestPassword);
        this.dummyPasswordField.addTextChangedListener(this.textWatcher);
        this.dummyPasswordField.setEnabled(useWifiTestAccount);

        this.dnsTimeoutField.setText(wifiDnsTimeout);
        this.dnsTimeoutField.addTextChangedListener(this.textWatcher);
        this.sslTimeoutField.setText(wifiSslTimeout);
        this.sslTimeoutField.addTextChangedListener(this.textWatcher);

        this.setTitle("WiFi SMTP/IMAP");
    }

    /**
     * Writes only the host and port pairs through the non-Wi-Fi setters and closes; the button is
     * turned off first, so it stays off while the activity finishes.
     */
    public void apply3GSetting(View view){
        this.applyButton.setEnabled(false);
        this.wifiAccountManager.setSmtpServer(
                this.smtpHostField.getText().toString(),
                this.smtpPortField.getText().toString());
        this.wifiAccountManager.setImapServer(
                this.imapHostField.getText().toString(),
                this.imapPortField.getText().toString());
        this.finish();
    }

    /**
     * Stores the Wi-Fi hosts, ports, trust-all flag, test account and both timeouts, then closes.
     */
    public void applyWifiSetting(View view){
        this.applyButton.setEnabled(false);
        this.wifiAccountManager.setWifiSmtpServer(
                this.smtpHostField.getText().toString(),
                this.smtpPortField.getText().toString());
        this.wifiAccountManager.setWifiImapServer(
                this.imapHostField.getText().toString(),
                this.imapPortField.getText().toString());
        this.wifiAccountManager.setTrustAllCertificates(this.trustAllCheckBox.isChecked());
        // An unchecked box clears any stored test account instead of keeping the old name and
        // password.
        if(this.useDummyCheckBox.isChecked()){
            this.wifiAccountManager.setWifiTestAccount(
                    this.dummyUserNameField.getText().toString(),
                    this.dummyPasswordField.getText().toString());
        }else{
            this.wifiAccountManager.clearWifiTestAccount();
        }
        // Integer.valueOf throws NumberFormatException for text that is not a whole number. Empty
        // text cannot reach here through the apply button in Wi-Fi mode, because updateApplyButton
        // then requires both timeouts. Example: "30" and "15" are stored as 30 and 15.
        this.wifiAccountManager.setWifiTimeouts(
            Integer.valueOf(this.dnsTimeoutField.getText().toString()).intValue(),
            Integer.valueOf(this.sslTimeoutField.getText().toString()).intValue());
        this.finish();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.server_setting);
        this.bindViews();
        // Must come before showWifiSettings, which reads the test-account and trust-all values
        // from this instance.
        this.wifiAccountManager = DebugSettings.getInstance(this);
        this.showWifiSettings();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds one item with id Menu.FIRST and an empty title; onPrepareOptionsMenu gives it its
        // text each time the menu opens.
        menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, "");
        return true;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()){
        case Menu.FIRST:
            // Takes the instance again before switching, so the refill reads whatever getInstance
            // returns at that moment.
            this.wifiAccountManager = DebugSettings.getInstance(this);
            this.toggleMode();
            break;
        default: result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(Menu.FIRST);
        // The title names the mode the item switches to, the opposite of the current threeGMode.
        item.setTitle(this.threeGMode ? "Switch to Wifi setting" : "Switch to 3G setting");
        return true;
    }

    /**
     * Preset handlers only fill fields, and the text watchers already on those fields see each
     * change. This preset and the next two write the same four values.
     */
    public void set3GDefaultServer(View view){
        this.smtpHostField.setText("andsmtp.carrier-mail.example");
        this.smtpPortField.setText("587");
        this.imapHostField.setText("andimap.carrier-mail.example");
        this.imapPortField.setText("143");
    }

    /**
     * Empty ports pass updateApplyButton, which checks only hosts. Checking the test-account box
     * goes through the listener set in bindViews.
     */
    public void setGmailServer(View view){
        this.smtpHostField.setText("smtp.gmail.com");
        this.smtpPortField.setText("");
        this.imapHostField.setText("imap.gmail.com");
        this.imapPortField.setText("");
        this.useDummyCheckBox.setChecked(true);
        this.dummyUserNameField.setText("example_user");
        this.dummyPasswordField.setText("YOUR_PASSWORD");
    }

    public void setIotServer(View view){
        this.smtpHostField.setText("andsmtp.carrier-mail.example");
        this.smtpPortField.setText("587");
        this.imapHostField.setText("andimap.carrier-mail.example");
        this.imapPortField.setText("143");
    }

    public void setLabServer(View view){
        this.smtpHostField.setText("andsmtp.carrier-mail.example");
        this.smtpPortField.setText("587");
        this.imapHostField.setText("andimap.carrier-mail.example");
        this.imapPortField.setText("143");
    }

    /**
     * Points SMTP and IMAP at the same host, with ports 587 and 143.
     */
    public void setSimulatorServer(View view){
        this.smtpHostField.setText("192.168.1.10");
        this.smtpPortField.setText("587");
        this.imapHostField.setText("192.168.1.10");
        this.imapPortField.setText("143");
    }

    /**
     * Uses ports 465 and 993 and turns the test account on with a preset name and password.
     */
    public void setTestWifiServer(View view){
        this.smtpHostField.setText("wandsmtp.test.carrier-mail.example");
        this.smtpPortField.setText("465");
        this.imapHostField.setText("wandimap.test.carrier-mail.example");
        this.imapPortField.setText("993");
        this.useDummyCheckBox.setChecked(true);
        this.dummyUserNameField.setText("000000000000000");
        this.dummyPasswordField.setText("YOUR_PASSWORD");
    }

    /**
     * Same ports as setTestWifiServer, but turns the test account off and leaves the name and
     * password fields as they were.
     */
    public void setWifiServer(View view){
        this.smtpHostField.setText("wandsmtp.carrier-mail.example");
        this.smtpPortField.setText("465");
        this.imapHostField.setText("wandimap.carrier-mail.example");
        this.imapPortField.setText("993");
        this.useDummyCheckBox.setChecked(false);
    }

}
