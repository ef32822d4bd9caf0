// Stand-in for the bundled AOSP Email Store.getInstance: a store for an imap:// or imaps:// URL, over Angus Mail.
package mail.library.core.api.provider;

import android.content.Context;

import jakarta.mail.NoSuchProviderException;
import jakarta.mail.Session;
import jakarta.mail.URLName;

import java.util.Properties;

import mail.common.lib.core.transport.MailTransport;
import mail.library.core.api.store.Store;
import mailstore.core.mime.store.MessageException;

public class StoreProvider {
    public static Store getStore(Object owner, String uri, Context context) {
        URLName url = MailTransport.getUrl(context, uri);
        Properties props = MailTransport.configure(context, url);
        props.setProperty("mail." + url.getProtocol() + ".peek", "true");
        try {
            return new Store(Session.getInstance(props).getStore(url));
        } catch (NoSuchProviderException e) {
            throw new MessageException(e.getMessage(), e);
        }
    }
}
