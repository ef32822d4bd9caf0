/*
 * Typed accessors over the default shared preferences for display, retrieval, setup state, the
 * Wi-Fi account and server settings. Each getter supplies its own default when a key is missing,
 * and each setter commits at once. The server and timeout keys are package-visible so that
 * DebugSettings writes the same entries. Wi-Fi and non-Wi-Fi connections each have their own host
 * and port pair.
 */
package jp.ne.talsalin.mail.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class MailSettings {
    // keys shared with DebugSettings
    static final String KEY_SMTP_HOST = "smtp_host";
    static final String KEY_SMTP_PORT = "smtp_port";
    static final String KEY_IMAP_HOST = "imap_host";
    static final String KEY_IMAP_PORT = "imap_port";
    static final String KEY_WIFI_SMTP_HOST = "wifi_smtp_host";
    static final String KEY_WIFI_SMTP_PORT = "wifi_smtp_port";
    static final String KEY_WIFI_IMAP_HOST = "wifi_imap_host";
    static final String KEY_WIFI_IMAP_PORT = "wifi_imap_port";
    /**
     * Both timeout keys hold ints, unlike the string-valued host and port keys above.
     */
    static final String KEY_WIFI_DNS_TIMEOUT = "wifi_dns_timeout";
    static final String KEY_WIFI_SSL_HANDSHAKE_TIMEOUT = "wifi_ssl_handshake_timeout";

    private final SharedPreferences prefs;

    public MailSettings(Context context) {
        // Every instance reads the same default preferences, so separate instances see each
        // other's writes.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // ListPreference values are stored as strings
    private int getIntString(String key, int defValue) {
        // Values are stored as strings, so the default is passed in string form and parsed. A
        // stored "20" gives 20, a missing key gives defValue, and text such as "large" also falls
        // back to defValue.
        try {
            return Integer.parseInt(prefs.getString(key, String.valueOf(defValue)));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    private void putBoolean(String key, boolean value) {
        // commit writes synchronously, so the value is on storage when the setter returns.
        prefs.edit().putBoolean(key, value).commit();
    }

    public boolean isSimpleMode() {
        return prefs.getBoolean("pref_key_simple_mode", false);
    }

    public boolean isSpamMailFolder() {
        return prefs.getBoolean("pref_key_spam_mail_folder", false);
    }

    public void setSpamMailFolder(boolean value) {
        putBoolean("pref_key_spam_mail_folder", value);
    }

    public boolean isSpamConfirmDialog() {
        return prefs.getBoolean("pref_key_spam_confirm_dialog", true);
    }

    public void setSpamConfirmDialog(boolean value) {
        putBoolean("pref_key_spam_confirm_dialog", value);
    }

    public boolean isDoubleEnlargeImage() {
        return prefs.getBoolean("pref_key_double_enlarge_image", false);
    }

    public boolean isSimpleDoubleEnlargeImage() {
        return prefs.getBoolean("pref_key_simple_double_enlarge_image", false);
    }

    public int getFontSize() {
        return getIntString("pref_key_font_size", 16);
    }

    public int getTextSize() {
        // Simple mode has its own size key; otherwise the normal font size applies. Both default
        // to 16.
        return isSimpleMode() ? getIntString("pref_key_simple_font_size", 16) : getFontSize();
    }

    public String getSavedTextSize() {
        // Returns the raw stored string of the key that getFontSize parses, with no fallback for
        // non-numeric text.
        return prefs.getString("pref_key_font_size", "16");
    }

    public String getComposeCharset() {
        return prefs.getString("pref_key_compose_charset", "Shift_JIS");
    }

    public int getImageLimitation() {
        return getIntString("pref_key_image_limitation", 307200);
    }

    public int getReceiveScope() {
        return getIntString("receive_scope", 0);
    }

    public boolean isMailAutoRetrieval() {
        return prefs.getBoolean("pref_key_mail_auto_retrieval", true);
    }

    public boolean isRetrievalDuringRoaming() {
        return prefs.getBoolean("pref_key_mail_retrieval_during_roaming", false);
    }

    public int getAutoRetrievalMode() {
        // With automatic retrieval on, this is always 0; with it off, the receive scope is
        // returned, so scope 2 gives 2.
        return isMailAutoRetrieval() ? 0 : getReceiveScope();
    }

    public int getRetrievalMode() {
        return getIntString("pref_key_retrieval_mode", 0);
    }

    public boolean isRecipientRestricted() {
        return prefs.getBoolean("pref_key_recipient_restricted", false);
    }

    public boolean isBackupRestoreRunning() {
        return prefs.getBoolean("is_backup_restore_ongoing", false);
    }

    public void setBackupRestoreOngoing(boolean value) {
        putBoolean("is_backup_restore_ongoing", value);
    }

    public boolean isFinishPreinstall() {
        return prefs.getBoolean("finish_preinstall", false);
    }

    public void setFinishPreinstall(boolean value) {
        putBoolean("finish_preinstall", value);
    }

    public void setFinishResetPreinstall(boolean value) {
        putBoolean("finish_reset_preinstall", value);
    }

    public boolean getBooleanPref(String key) {
        // A missing key reads as false.
        return prefs.getBoolean(key, false);
    }

    public void setBooleanPref(String key, boolean value) {
        putBoolean(key, value);
    }

    public void setResetFinishFlag(String key, boolean value) {
        putBoolean(key, value);
    }

    public void setPreparingApp(boolean value) {
        putBoolean("is_preparing_app", value);
    }

    public String getLocalMailAddress() {
        // Returns an empty string when no local address has been stored.
        return prefs.getString("pref_key_local_mail_address", "");
    }

    public void setLocalMailAddress(String address) {
        prefs.edit().putString("pref_key_local_mail_address", address).commit();
    }

    public boolean isWifiUserSetUp() {
        return prefs.getBoolean("pref_key_wifi_user_set_up", false);
    }

    public void setWifiUserSetUp(boolean value) {
        putBoolean("pref_key_wifi_user_set_up", value);
    }

    public boolean isWifiUserSetUpOngoing() {
        return prefs.getBoolean("wifi_user_set_up_ongoing", false);
    }

    public void setWifiUserSetUpOngoing(boolean value) {
        putBoolean("wifi_user_set_up_ongoing", value);
    }

    public String getWifiImsi() {
        // Returns null when no IMSI has been saved; hasWifiCredentials treats null and empty the
        // same way.
        return prefs.getString("wifi_user_imsi", null);
    }

    public String getWifiPassword() {
        return prefs.getString("wifi_user_password", null);
    }

    public boolean saveWifiAccount(String imsi, String password) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("wifi_user_imsi", imsi);
        editor.putString("wifi_user_password", password);
        // Returns whether the commit reached storage, so callers can detect a failed save of the
        // account.
        return editor.commit();
    }

    public boolean hasWifiCredentials() {
        // True only when both values are non-null and non-empty.
        return !TextUtils.isEmpty(getWifiImsi()) && !TextUtils.isEmpty(getWifiPassword());
    }

    public int getSubscriberAuthAckErr() {
        return prefs.getInt("subscriber_auth_ack_err", 0);
    }

    public void setSubscriberAuthAckErr(int count) {
        // Stores the count exactly as given; the caller does any incrementing.
        prefs.edit().putInt("subscriber_auth_ack_err", count).commit();
    }

    public void clearSubscriberAuthAckErr() {
        // Removing the key makes getSubscriberAuthAckErr return its default of 0 again.
        prefs.edit().remove("subscriber_auth_ack_err").commit();
    }

    public String getSmtpHost() {
        // The defaults apply until a value is written, for example through
        // DebugSettings.setSmtpServer.
        return prefs.getString(KEY_SMTP_HOST, "andsmtp.carrier-mail.example");
    }

    public String getSmtpPort() {
        return prefs.getString(KEY_SMTP_PORT, "587");
    }

    public String getImapHost() {
        return prefs.getString(KEY_IMAP_HOST, "andimap.carrier-mail.example");
    }

    public String getImapPort() {
        return prefs.getString(KEY_IMAP_PORT, "143");
    }

    public String getWifiSmtpHost() {
        // Wi-Fi connections use their own host and port pair, with their own defaults.
        return prefs.getString(KEY_WIFI_SMTP_HOST, "wandsmtp.carrier-mail.example");
    }

    public String getWifiSmtpPort() {
        return prefs.getString(KEY_WIFI_SMTP_PORT, "465");
    }

    public String getWifiImapHost() {
        return prefs.getString(KEY_WIFI_IMAP_HOST, "wandimap.carrier-mail.example");
    }

    public String getWifiImapPort() {
        return prefs.getString(KEY_WIFI_IMAP_PORT, "993");
    }

    public int getWifiDnsTimeout() {
        // Read with getInt, so the key must hold an int, which is how
        // DebugSettings.setWifiTimeouts writes it.
        return prefs.getInt(KEY_WIFI_DNS_TIMEOUT, 20000);
    }

    public int getWifiSslHandshakeTimeout() {
        return prefs.getInt(KEY_WIFI_SSL_HANDSHAKE_TIMEOUT, 30000);
    }
}
