/*
 * Holds the mail client's fixed limits as static constants with static getters, and builds server
 * URLs from per-user values read through a MailSettings made at construction. The limit getters
 * need no instance. The URL and address getters read the settings on every call, so a changed
 * setting shows up without rebuilding this object.
 */
package jp.ne.talsalin.mail;

import android.content.Context;
import android.text.TextUtils;

import jp.ne.talsalin.mail.settings.MailSettings;

public class MailConfig {
    /**
     * Sizes are in bytes: 2 * 1024 * 1024 = 2,097,152.
     */
    private static final int MAX_MESSAGE_SIZE = 2 * 1024 * 1024;
    private static final int MAX_PART_SIZE = 2 * 1024 * 1024;
    private static final long MAX_UPLOAD_BYTES = 2 * 1024 * 1024;
    private static final int MAX_TEXT_LENGTH = 10240;
    /**
     * 100 * 1024 = 102,400 bytes.
     */
    private static final int MAX_HTML_SIZE = 100 * 1024;
    private static final int MAX_IMAGE_WIDTH = 640;
    private static final int MAX_IMAGE_HEIGHT = 480;
    private static final int MAX_SUBJECT_LENGTH = 40;
    private static final int MAX_FILE_NAME_LENGTH = 64;

    // limits of the message count kept by the auto delete
    private static final int MIN_MESSAGE_LIMIT = 10;
    private static final int MAX_MESSAGE_LIMIT = 5000;
    /**
     * The default of 500 lies inside the 10..5000 range above.
     */
    private static final int DEFAULT_MESSAGE_LIMIT = 500;

    private final MailSettings settings;

    public MailConfig(Context context) {
        settings = new MailSettings(context);
    }

    /**
     * Returns a constant that no setting changes.
     */
    public static boolean isSslEnabled() {
        return true;
    }

    public static boolean isDebugBuild() {
        return false;
    }

    public static boolean isLockedMessageDeletable() {
        return false;
    }

    public static long getMaxUploadBytes() {
        return MAX_UPLOAD_BYTES;
    }

    public static int getMaxMessageSize() {
        return MAX_MESSAGE_SIZE;
    }

    public static int getMaxPartSize() {
        return MAX_PART_SIZE;
    }

    public static int getMaxTextLength() {
        return MAX_TEXT_LENGTH;
    }

    public static int getMaxHtmlSize() {
        return MAX_HTML_SIZE;
    }

    public static int getMaxImageWidth() {
        return MAX_IMAGE_WIDTH;
    }

    public static int getMaxImageHeight() {
        return MAX_IMAGE_HEIGHT;
    }

    public static int getMaxSubjectLength() {
        return MAX_SUBJECT_LENGTH;
    }

    public static int getMaxFileNameLength() {
        return MAX_FILE_NAME_LENGTH;
    }

    public static int getMinMessageLimit() {
        return MIN_MESSAGE_LIMIT;
    }

    public static int getMaxMessageLimit() {
        return MAX_MESSAGE_LIMIT;
    }

    public static int getDefaultMessageLimit() {
        return DEFAULT_MESSAGE_LIMIT;
    }

    private static String buildUrl(String scheme, String host, String port) {
        return scheme + "://" + host + (TextUtils.isEmpty(port) ? "" : ":" + port);
    }

    public String getIncomingUrl() {
        return buildUrl("imap", settings.getImapHost(), settings.getImapPort());
    }

    /**
     * The secure variants use the imaps and smtps schemes with the Wi-Fi host and port settings in
     * place of the plain ones.
     */
    public String getSecureIncomingUrl() {
        return buildUrl("imaps", settings.getWifiImapHost(), settings.getWifiImapPort());
    }

    public String getOutgoingUrl() {
        return buildUrl("smtp", settings.getSmtpHost(), settings.getSmtpPort());
    }

    public String getSecureOutgoingUrl() {
        return buildUrl("smtps", settings.getWifiSmtpHost(), settings.getWifiSmtpPort());
    }

    public String getMailAddress() {
        return settings.getLocalMailAddress();
    }

    /**
     * Same value as getMailAddress.
     */
    public String getAccountAddress() {
        return getMailAddress();
    }
}
