// Stand-in for the bundled AOSP Email SmtpSender: sends an already written message over smtp or smtps, over Angus Mail.
package mail.common.lib.core.transport;

import android.content.Context;

import jakarta.mail.Address;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.MessagingException;
import jakarta.mail.NoSuchProviderException;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.URLName;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;

import mail.library.core.api.ConnectionException;
import mail.library.core.api.ServerException;
import mailstore.core.mime.store.MessageException;

public class SmtpSender {
    private final Session session;
    private final Transport transport;

    public SmtpSender(Context context, String uri) {
        URLName url = MailTransport.getUrl(context, uri);
        session = Session.getInstance(MailTransport.configure(context, url));
        try {
            transport = session.getTransport(url);
        } catch (NoSuchProviderException e) {
            throw new MessageException(e.getMessage(), e);
        }
    }

    /** Sends the message bytes (CRLF lines; a Bcc header is not sent) to the recipients. */
    public void sendMessage(byte[] message, String[] recipients) {
        try {
            Address[] to = new Address[recipients.length];
            for (int i = 0; i < recipients.length; i++) {
                to[i] = new InternetAddress(recipients[i], false);
            }
            MailTransport.connect(transport);
            transport.sendMessage(new MimeMessage(session, new ByteArrayInputStream(message)), to);
        } catch (SendFailedException | AuthenticationFailedException e) {
            throw new ServerException(e.getMessage(), e);
        } catch (MessagingException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    public void close() {
        try {
            transport.close();
        } catch (MessagingException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }
}
