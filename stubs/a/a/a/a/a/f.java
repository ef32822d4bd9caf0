// Stand-in for the bundled AOSP Email MimeMessage: a whole message parsed from a stream by Jakarta Mail.
package a.a.a.a.a;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import mailstore.core.mime.store.MessageException;
import mailstore.core.mime.store.MimePart;

public class f extends MimePart {

    public f(InputStream in) throws IOException, MessageException {
        super(parse(in), null);
    }

    private static MimeMessage parse(InputStream in) throws IOException {
        try {
            return new MimeMessage(Session.getInstance(new Properties()), in);
        } catch (MessagingException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new MessageException(e.getMessage(), e);
        }
    }
}
