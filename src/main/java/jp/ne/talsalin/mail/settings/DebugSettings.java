/*
 * Reads and writes debug overrides in the default shared preferences: a certificate flag, a Wi-Fi
 * test account, and server hosts, ports and Wi-Fi timeouts. The server and timeout values go under
 * the same keys MailSettings reads, so a value written here replaces MailSettings' built-in
 * default. Each write commits synchronously before returning.
 */
package jp.ne.talsalin.mail.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DebugSettings {
    private static DebugSettings instance;

    private final Context context;
    private final SharedPreferences prefs;

    private DebugSettings(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized DebugSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new instance is made when the application context differs from the cached one, so the
        // cached instance follows the current application context.
        if (instance == null || instance.context != appContext) {
            instance = new DebugSettings(appContext);
        }
        return instance;
    }

    /**
     * Reads false unless setTrustAllCertificates has stored a value.
     */
    public boolean isTrustAllCertificates() {
        return prefs.getBoolean("debug_trust_all_certificates", false);
    }

    public void setTrustAllCertificates(boolean value) {
        prefs.edit().putBoolean("debug_trust_all_certificates", value).commit();
    }

    public boolean isUseWifiTestAccount() {
        return prefs.getBoolean("debug_use_wifi_test_account", false);
    }

    public String getWifiTestUserName(String defValue) {
        return prefs.getString("debug_wifi_test_user_name", defValue);
    }

    public String getWifiTestPassword(String defValue) {
        return prefs.getString("debug_wifi_test_password", defValue);
    }

    /**
     * The use flag and both credentials go into one commit, so they are stored together.
     */
    public void setWifiTestAccount(String userName, String password) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("debug_use_wifi_test_account", true);
        editor.putString("debug_wifi_test_user_name", userName);
        editor.putString("debug_wifi_test_password", password);
        editor.commit();
    }

    public void clearWifiTestAccount() {
        // The keys are removed rather than set to empty values, so isUseWifiTestAccount returns
        // false and the getters return the caller's defaults again.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("debug_use_wifi_test_account");
        editor.remove("debug_wifi_test_user_name");
        editor.remove("debug_wifi_test_password");
        editor.commit();
    }

    /**
     * Host and port are stored as strings, the type the MailSettings getters read them with.
     */
    public void setSmtpServer(String host, String port) {
        putServer(MailSettings.KEY_SMTP_HOST, host, MailSettings.KEY_SMTP_PORT, port);
    }

    public void setImapServer(String host, String port) {
        putServer(MailSettings.KEY_IMAP_HOST, host, MailSettings.KEY_IMAP_PORT, port);
    }

    public void setWifiSmtpServer(String host, String port) {
        putServer(MailSettings.KEY_WIFI_SMTP_HOST, host, MailSettings.KEY_WIFI_SMTP_PORT, port);
    }

    public void setWifiImapServer(String host, String port) {
        putServer(MailSettings.KEY_WIFI_IMAP_HOST, host, MailSettings.KEY_WIFI_IMAP_PORT, port);
    }

    public void setWifiTimeouts(int dnsTimeout, int sslHandshakeTimeout) {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as ints because MailSettings reads these keys with getInt; a string under either
        // key would make those reads throw ClassCastException.
        editor.putInt(MailSettings.KEY_WIFI_DNS_TIMEOUT, dnsTimeout);
        editor.putInt(MailSettings.KEY_WIFI_SSL_HANDSHAKE_TIMEOUT, sslHandshakeTimeout);
        editor.commit();
    }

    private void putServer(String hostKey, String host, String portKey, String port) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(hostKey, host);
        editor.putString(portKey, port);
        editor.commit();
    }
}
