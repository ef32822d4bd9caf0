/*
 * Static helpers that keep the wifi account (IMSI and password), the setup flags and the
 * subscriber-auth acknowledgement error in one lazily built MailSettings. They also start and end
 * subscriber authentication by sending action intents to MailService, read the authentication
 * status from the mail provider, and open the wifi dialog. Every method needs a Context, but only
 * the first call's application context builds the settings.
 */
package jp.ne.talsalin.mail.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import jp.ne.talsalin.mail.provider.MailUris;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.transaction.MailService;
import jp.ne.talsalin.mail.ui.SetWifiDialogActivity;

public class MailPrefs {
    /**
     * Built once per process from the application context, then reused whatever Context later
     * calls pass in.
     */
    private static MailSettings settings;

    private static MailSettings settings(Context c) {
        if (settings == null) {
            settings = new MailSettings(c.getApplicationContext());
        }
        return settings;
    }

    public static void startSubscriberAuth(Context c) {
        // The ongoing flag and the cleared error are stored before the service intent is sent.
        setWifiUserSetUpOngoing(c, true);
        resetSettings(c);
        Intent intent = new Intent(c.getApplicationContext(), MailService.class);
        intent.setAction("jp.ne.talsalin.decoremail.SUBSCRIBER_AUTHENTICATION");
        c.startService(intent);
    }

    public static void resetSettings(Context c) {
        MailSettings s = settings(c);
        s.clearSubscriberAuthAckErr();
    }

    public static void setAuthAckError(Context c, int error) {
        MailSettings s = settings(c);
        s.setSubscriberAuthAckErr(error);
    }

    public static int getAuthAckError(Context c) {
        return settings(c).getSubscriberAuthAckErr();
    }

    public static void setWifiUserSetUp(Context c, boolean value) {
        MailSettings s = settings(c);
        s.setWifiUserSetUp(value);
    }

    public static boolean isCurrentUser(Context c, String imsi) {
        MailSettings s = settings(c);
        String mImsi = s.getWifiImsi();
        // Both values must be non-empty and equal; two empty values do not count as a match.
        return !TextUtils.isEmpty(mImsi) && !TextUtils.isEmpty(imsi) && TextUtils.equals(mImsi, imsi);
    }

    public static boolean saveWifiAccount(Context c, String imsi, String password) {
        MailSettings s = settings(c);
        return s.saveWifiAccount(imsi, password);
    }

    public static void setWifiUserSetUpOngoing(Context c, boolean value) {
        MailSettings s = settings(c);
        s.setWifiUserSetUpOngoing(value);
    }

    public static boolean needsWifiKeyStore(Context c) {
        String imsi = MessageUtil.getSubscriberId(c);
        MailSettings s = settings(c);
        // True when wifi setup is not done. Otherwise it is true only if airplane mode is off, the
        // SIM reports an IMSI, and that IMSI differs from the stored one. For example, setup done
        // with airplane mode on gives false.
        return !s.isWifiUserSetUp() || (!MessageUtil.isAirplaneModeOn(c) &&
                !TextUtils.isEmpty(imsi) && !isCurrentUser(c, imsi));
    }

    public static String getCurrentUser(Context c) {
        MailSettings s = settings(c);
        return s.getWifiImsi();
    }

    public static String getCurrentPassword(Context c) {
        MailSettings s = settings(c);
        return s.getWifiPassword();
    }

    public static boolean hasWifiAccount(Context c) {
        MailSettings s = settings(c);
        return s.hasWifiCredentials();
    }

    public static int getSubscriberAuthStatus(Context c) {
        Cursor cursor = null;
        try {
            // Reads the status column of the row with type=8.
            cursor = c.getContentResolver().query(
                    MailUris.statusUri, new String[] {
                            "status" }, "type=8",
                    null, null);
            // No cursor or no rows both give 0. The finally block closes the cursor on each return
            // path.
            if (cursor == null) {
                return 0;
            }
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    public static void endSubscriberAuth(Context c) {
        Intent intent = new Intent(c.getApplicationContext(), MailService.class);
        intent.setAction("jp.ne.talsalin.decoremail.END_SUBSCRIBER_AUTHENTICATION");
        c.startService(intent);
    }

    public static boolean isWifiUserSetUpOngoing(Context c) {
        MailSettings s = settings(c);
        return s.isWifiUserSetUpOngoing();
    }

    public static void showWifiDialog(Context c) {
        Intent i = new Intent(c, SetWifiDialogActivity.class);
        // NEW_TASK is needed because c may be a non-Activity context such as the service.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }
}
