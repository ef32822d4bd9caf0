// Stand-in for the bundled AOSP Email Store.getInstance: a store for an imap:// or imaps:// URL, over Angus Mail.
package mail.library.core.api.provider;

import android.content.Context;

import jakarta.mail.NoSuchProviderException;
import jakarta.mail.Session;
import jakarta.mail.URLName;

import java.util.Properties;

import jp.ne.talsalin.mail.settings.DebugSettings;
import mail.common.lib.core.transport.MailTransport;
import mail.library.core.api.store.Store;
import mailstore.core.mime.store.MessageException;

public class StoreProvider {
    public static Store getStore(Object owner, String uri, Context context) {
        URLName url = MailTransport.getUrl(context, uri);
        String prefix = "mail." + url.getProtocol() + ".";
        Properties props = new Properties();
        props.setProperty(prefix + "peek", "true");
        props.setProperty(prefix + "connectiontimeout", "10000");
        props.setProperty(prefix + "timeout", "60000");
        if (DebugSettings.getInstance(context).isTrustAllCertificates()) {
            props.setProperty(prefix + "ssl.trust", "*");
            props.setProperty(prefix + "ssl.checkserveridentity", "false");
        }
        MailTransport.configure(context, url, props);
        try {
            return new Store(Session.getInstance(props).getStore(url));
        } catch (NoSuchProviderException e) {
            throw new MessageException(e.getMessage(), e);
        }
    }
}
