// Stand-in for the bundled AOSP Email MimeMessage: a whole message parsed from a stream by Jakarta Mail.
package mailstore.core.mime.store;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MimeMessage extends MimePart {

    public MimeMessage(InputStream in) throws IOException, MessageException {
        super(parse(in), null);
    }

    private static jakarta.mail.internet.MimeMessage parse(InputStream in) throws IOException {
        try {
            return new jakarta.mail.internet.MimeMessage(Session.getInstance(new Properties()), in);
        } catch (MessagingException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new MessageException(e.getMessage(), e);
        }
    }
}
