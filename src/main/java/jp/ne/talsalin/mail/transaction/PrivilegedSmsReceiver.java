/*
 * Runs SmsReceiver.handleReceive in privileged mode, so SMS_RECEIVED is forwarded as well. This
 * happens only when MailConfig.isSslEnabled() is true or MessageUtil.isShModel() is false;
 * otherwise the broadcast is ignored.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.Context;
import android.content.Intent;

import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * A version of {@link SmsReceiver} that also forwards SMS_RECEIVED broadcasts.
 */
public class PrivilegedSmsReceiver extends SmsReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MailConfig.isSslEnabled()
                || !MessageUtil.isShModel()) {
            handleReceive(context, intent, true);
        }
    }
}
