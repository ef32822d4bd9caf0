package jp.ne.talsalin.mail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.robolectric.shadows.ShadowNetworkInfo;

import jp.ne.talsalin.mail.settings.DebugSettings;

/**
 * The carrier's mail servers, played by GreenMail on 127.0.0.1 and reached through the app's debug
 * server settings: IMAPS and SMTPS for Wi-Fi (with the Wi-Fi test account and trust-all, on a
 * connected Wi-Fi network), IMAP and SMTP for the mobile network, where the carrier knows its
 * subscriber by the network: the subscriber logs in by its id alone, so no password is checked.
 */
public class MailServer {
    /**
     * USER is the subscriber id, the name the mobile login uses; ADDRESS is the mailbox.
     */
    public static final String USER = Host.SUBSCRIBER_ID, PASSWORD = "secret", ADDRESS = "user@localhost";
    /**
     * Dynamic ports keep concurrent runs from clashing. With authentication disabled, GreenMail
     * does not check passwords, on Wi-Fi either.
     */
    public final GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {
            ServerSetupTest.SMTPS, ServerSetupTest.IMAPS, ServerSetupTest.SMTP, ServerSetupTest.IMAP }))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    public MailServer start(Context context) {
        // Started first: the servers whose ports are read below exist only after start.
        greenMail.start();
        greenMail.setUser(ADDRESS, USER, PASSWORD);
        DebugSettings settings = DebugSettings.getInstance(context);
        settings.setWifiImapServer("127.0.0.1", String.valueOf(greenMail.getImaps().getPort()));
        settings.setWifiSmtpServer("127.0.0.1", String.valueOf(greenMail.getSmtps().getPort()));
        settings.setImapServer("127.0.0.1", String.valueOf(greenMail.getImap().getPort()));
        settings.setSmtpServer("127.0.0.1", String.valueOf(greenMail.getSmtp().getPort()));
        // Needed for the certificate GreenMail serves on IMAPS and SMTPS.
        settings.setTrustAllCertificates(true);
        settings.setWifiTestAccount(USER, PASSWORD);
        wifi(context);
        return this;
    }

    /** A connected Wi-Fi network, which the transactions take before the mobile network. */
    public static void wifi(Context context) {
        // Sets both the active network and the TYPE_WIFI entry, so either query sees Wi-Fi
        // connected.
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
