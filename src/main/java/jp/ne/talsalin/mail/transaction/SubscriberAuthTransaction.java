package jp.ne.talsalin.mail.transaction;

import android.content.Context;

import carrier.signin.SignInService;
import jp.ne.talsalin.mail.util.MailPrefs;
import jp.ne.talsalin.mail.util.MessageUtil;
import mailstore.core.mime.store.MessageException;

/**
 * Gets the subscriber's Wi-Fi mail account from the carrier's sign-in service over the mobile network.
 * Task row type 8: 2 done, 3 refused (its error code kept by MailPrefs), 5 no mobile network.
 */
public class SubscriberAuthTransaction extends MailTransaction {

    public SubscriberAuthTransaction(Context context, int id) {
        super(context, id);
        type = 8;
        insertRecord(8);
    }

    /**
     * Runs over the mobile network; the subscriber id is the login.
     */
    @Override
    protected void doTransaction() throws MessageException {
        // the carrier knows the subscriber only on its mobile network
        startListenDataState();
        startMobileData();
        String imsi = MessageUtil.getSubscriberId(context);
        SignInService.Ack ack = SignInService.signIn(imsi);
        // On refusal the error is kept and resultCode is not set to 2 (done).
        if (ack.error != 0) {
            MailPrefs.setAuthAckError(context, ack.error);
            return;
        }
        // The account is the subscriber id with the returned password.
        MailPrefs.saveWifiAccount(context, imsi, ack.password);
        MailPrefs.setWifiUserSetUp(context, true);
        resultCode = 2;
    }

    /**
     * Releases the connectivity taken in doTransaction.
     */
    @Override
    protected void cleanup() {
        stopConnectivity();
    }
}
