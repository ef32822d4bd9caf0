/*
 * Creates client-mode TLS sockets that present a client certificate from a BKS key store read from
 * the app assets. The asset name is kept in default shared preferences under "wifi_key_store" and
 * starts at "ck1". switchKeyStore advances it ck1 to ck2 to ck3 to empty, and once it is empty
 * createSslSocket throws. init must be called first; the Context is held weakly, and every public
 * method except init checks it.
 */
package jp.ne.talsalin.mail.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import mail.common.lib.core.SecureConnectionException;

public class SslUtils {
    private static final Map keyStoreNames;
    private static final TrustManager[] trustManagers;
    /**
     * Weak, so once the Context is collected checkInitialized throws until init is called again.
     */
    private static WeakReference contextRef;

    static {
        // each key store name maps to the one to try next
        keyStoreNames = new HashMap();
        keyStoreNames.put("ck1", "ck2");
        keyStoreNames.put("ck2", "ck3");
        // The empty string ends the chain.
        keyStoreNames.put("ck3", "");
        // One shared array, used only when the caller passes trustAllServerCerts.
        trustManagers = new TrustManager[]{new AcceptAllTrustManager()};
    }

    public static Socket createSslSocket(boolean trustAllServerCerts)
            throws SecureConnectionException, IOException {
        checkInitialized();
        // For example, after two switches the preference holds ck3.
        String keyStoreName = loadKeyStoreName();
        Logger.log("Mail.transport",
                new StringBuilder("Use KeyStore: ").append(keyStoreName)
                        .toString());
        if (TextUtils.isEmpty(keyStoreName)) {
            throw new SecureConnectionException(
                    "No more server trust client keystore for WIFI SSL connection.");
        }
        InputStream in = null;
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            KeyManagerFactory keyMgrFact = KeyManagerFactory
                    .getInstance("X509");
            KeyStore keyStore = KeyStore.getInstance("BKS");
            in = ((Context) contextRef.get()).getAssets()
                    .open(keyStoreName);
            // The same password opens the store and its private keys.
            keyStore.load(in, "newpass".toCharArray());
            keyMgrFact.init(keyStore, "newpass".toCharArray());
            TrustManagerFactory trustMgr = TrustManagerFactory
                    .getInstance("X509");
            // A null key store gives the platform default trust store, used when
            // trustAllServerCerts is false.
            trustMgr.init((KeyStore) null);
            ctx.init(keyMgrFact.getKeyManagers(), trustAllServerCerts ? trustManagers
                    : trustMgr.getTrustManagers(), null);
            SSLSocket localSSLSocket = (SSLSocket) ctx.getSocketFactory()
                    .createSocket();
            localSSLSocket.setUseClientMode(true);
            return localSSLSocket;
        } catch (Exception e) {
            throw new IOException("Create SSL socket failed");
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    // the carrier's client keystores may be left out of the assets: then no client certificate is used
    public static boolean isKeyStoreMissing() {
        checkInitialized();
        String keyStoreName = loadKeyStoreName();
        // An exhausted chain is not reported as missing; true comes only when a named asset fails
        // to open.
        if (TextUtils.isEmpty(keyStoreName)) {
            return false;
        }
        try {
            IOUtils.closeQuietly(((Context) contextRef.get()).getAssets().open(keyStoreName));
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    public static void init(Context c) {
        contextRef = new WeakReference(c);
    }

    private static void saveKeyStoreName(String keyStore) {
        Context c = (Context) contextRef.get();
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.putString("wifi_key_store", keyStore);
        editor.commit();
    }

    public static boolean switchKeyStore() {
        checkInitialized();
        String keyStoreName = loadKeyStoreName();
        if (!TextUtils.isEmpty(keyStoreName)) {
            // For example, ck1 saves ck2 and returns true, while ck3 saves "" and returns false.
            // An unknown name maps to null, which putString treats as removal, so the next load
            // gives ck1 again.
            String nextKeyStoreName = (String) keyStoreNames.get(keyStoreName);
            saveKeyStoreName(nextKeyStoreName);
            return !TextUtils.isEmpty(nextKeyStoreName);
        }
        // An empty stored name stays empty.
        return false;
    }

    private static String loadKeyStoreName() {
        Context c = (Context) contextRef.get();
        // Defaults to ck1 when nothing has been saved.
        return PreferenceManager.getDefaultSharedPreferences(c).getString(
                "wifi_key_store", "ck1");
    }

    private static void checkInitialized() {
        // Covers both a missing init and a Context that has since been collected.
        if ((contextRef == null) || (contextRef.get() == null))
            throw new NullPointerException("Not initialize the MyriadSSLUtils!");
    }
}
