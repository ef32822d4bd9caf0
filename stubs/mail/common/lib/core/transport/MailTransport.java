// Stand-in for the bundled AOSP Email MailTransport (app-modified): how the app reaches its mail servers, over Angus Mail.
// The Wi-Fi servers (imaps, smtps) log in with the Wi-Fi account and take their TLS socket from SslUtils (client certificate);
// the mobile network's IMAP server knows its subscriber by the network, and is logged in to by the subscriber id alone.
package mail.common.lib.core.transport;

import android.content.Context;

import jakarta.mail.MessagingException;
import jakarta.mail.Service;
import jakarta.mail.URLName;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import jp.ne.talsalin.mail.settings.DebugSettings;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.SslUtils;

public class MailTransport extends SSLSocketFactory {
    private static final SSLSocketFactory DEFAULT = (SSLSocketFactory) SSLSocketFactory.getDefault();
    private final boolean trustAll;

    private MailTransport(boolean trustAll) {
        this.trustAll = trustAll;
    }

    private static boolean isWifiServer(URLName url) {
        return "imaps".equals(url.getProtocol()) || "smtps".equals(url.getProtocol());
    }

    /** The server URL; a Wi-Fi server's carries the Wi-Fi account (the test account when it is in use), the IMAP server's the subscriber. */
    public static URLName getUrl(Context context, String uri) {
        URLName url = new URLName(uri);
        if ("imap".equals(url.getProtocol())) {
            return new URLName(url.getProtocol(), url.getHost(), url.getPort(), url.getFile(),
                    MessageUtil.getSubscriberId(context), "");
        }
        if (!isWifiServer(url)) {
            return url;
        }
        DebugSettings debug = DebugSettings.getInstance(context);
        MailSettings settings = new MailSettings(context);
        boolean test = debug.isUseWifiTestAccount();
        return new URLName(url.getProtocol(), url.getHost(), url.getPort(), url.getFile(),
                test ? debug.getWifiTestUserName("") : settings.getWifiImsi(),
                test ? debug.getWifiTestPassword("") : settings.getWifiPassword());
    }

    /** Timeouts, trust-all, the login and, for a Wi-Fi server, the client-certificate socket (left out when its keystore is absent). */
    public static Properties configure(Context context, URLName url) {
        String prefix = "mail." + url.getProtocol() + ".";
        Properties props = new Properties();
        props.setProperty(prefix + "connectiontimeout", "10000");
        props.setProperty(prefix + "timeout", "60000");
        if (DebugSettings.getInstance(context).isTrustAllCertificates()) {
            props.setProperty(prefix + "ssl.trust", "*");
            props.setProperty(prefix + "ssl.checkserveridentity", "false");
        }
        if (url.getUsername() != null) {
            props.setProperty(prefix + "auth", "true");
        }
        if (isWifiServer(url) && !SslUtils.isKeyStoreMissing()) {
            props.put(prefix + "ssl.socketFactory",
                    new MailTransport(DebugSettings.getInstance(context).isTrustAllCertificates()));
        }
        return props;
    }

    /** Connects; when a Wi-Fi server refuses the client certificate, the next keystore is tried. */
    public static void connect(Service service) throws MessagingException {
        while (true) {
            try {
                service.connect();
                return;
            } catch (MessagingException e) {
                if (!(e.getCause() instanceof SSLHandshakeException) || !isWifiServer(service.getURLName())
                        || SslUtils.isKeyStoreMissing() || !SslUtils.switchKeyStore()) {
                    throw e;
                }
            }
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return SslUtils.createSslSocket(trustAll);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return DEFAULT.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return DEFAULT.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return DEFAULT.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return DEFAULT.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return DEFAULT.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return DEFAULT.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return DEFAULT.getSupportedCipherSuites();
    }
}
