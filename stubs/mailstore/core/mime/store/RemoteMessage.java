// Stand-in for the bundled AOSP Email ImapMessage: a message on the server, known by its UID.
package mailstore.core.mime.store;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

public class RemoteMessage extends MimePart {
    private final String uid;

    RemoteMessage(String uid, Message message) {
        super((MimeMessage) message, "TEXT");
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
