package jp.ne.talsalin.mail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.robolectric.shadows.ShadowNetworkInfo;

import jp.ne.talsalin.mail.settings.DebugSettings;

/**
 * The carrier's mail server, played by GreenMail (IMAPS and SMTPS on 127.0.0.1), reached the way
 * the app reaches its Wi-Fi servers: through its debug server settings, the Wi-Fi test account and
 * trust-all, on a connected Wi-Fi network.
 */
public class MailServer {
    public static final String USER = "user", PASSWORD = "secret", ADDRESS = "user@localhost";
    public final GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTPS_IMAPS));

    public MailServer start(Context context) {
        greenMail.start();
        greenMail.setUser(ADDRESS, USER, PASSWORD);
        DebugSettings settings = DebugSettings.getInstance(context);
        settings.setWifiImapServer("127.0.0.1", String.valueOf(greenMail.getImaps().getPort()));
        settings.setWifiSmtpServer("127.0.0.1", String.valueOf(greenMail.getSmtps().getPort()));
        settings.setTrustAllCertificates(true);
        settings.setWifiTestAccount(USER, PASSWORD);
        wifi(context);
        return this;
    }

    /** A connected Wi-Fi network, the only network path that runs under Robolectric. */
    public static void wifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    public void stop() {
        greenMail.stop();
    }
}
