// Stand-in for the carrier's Wi-Fi sign-in service (a plain stand-in: the exchange with the real service can't be known
// from the app's code). Over the mobile network it issues a subscriber's Wi-Fi mail account.
package carrier.signin;

import java.security.SecureRandom;

public class SignInService {

    /** The answer: error 0 with the account, or the error code of the refusal. */
    public static class Ack {
        public int error;
        public String user;
        public String password;
    }

    public static Ack signIn(String subscriberId) {
        Ack ack = new Ack();
        if (subscriberId == null || subscriberId.length() == 0) {
            ack.error = 1;
            return ack;
        }
        ack.user = subscriberId;
        ack.password = Long.toHexString(new SecureRandom().nextLong());
        return ack;
    }
}
