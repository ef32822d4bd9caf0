// Stand-in for the bundled AOSP Email ImapFolder, over an Angus Mail IMAP folder.
package mailstore.core.mime.store;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Quota;
import jakarta.mail.UIDFolder;

import java.io.IOException;
import java.util.ArrayList;

import mail.library.core.api.OpenMode;
import mail.common.lib.core.transport.MailTransport;
import mail.library.core.api.store.Store;

import org.eclipse.angus.mail.imap.IMAPFolder;

public class Folder {
    private final Store owner;
    private final jakarta.mail.Store store;
    private final String name;
    private jakarta.mail.Folder folder;

    public Folder(Store owner, jakarta.mail.Store store, String name) {
        this.owner = owner;
        this.store = store;
        this.name = name;
    }

    public void open(OpenMode mode, Object callbacks) {
        try {
            if (!store.isConnected()) {
                MailTransport.connect(store);
            }
            if (folder == null) {
                folder = store.getFolder(name);
            }
            if (!folder.isOpen()) {
                folder.open(jakarta.mail.Folder.READ_WRITE);
            }
        } catch (MessagingException e) {
            throw MimePart.wrap(e);
        }
    }

    /**
     * Unlike the AOSP ImapFolder, whose close ignores the expunge flag and returns its connection
     * to a pool, this stub expunges when asked and closes the whole Jakarta store, so the next
     * open has to reconnect.
     */
    public void close(boolean expunge) {
        try {
            if (folder != null && folder.isOpen()) {
                folder.close(expunge);
            }
            store.close();
        } catch (MessagingException e) {
            throw MimePart.wrap(e);
        }
    }

    public void disconnect() {
        try {
            store.close();
        } catch (MessagingException e) {
            throw MimePart.wrap(e);
        }
    }

    public Folder getFolder(String name) {
        return owner.getFolder(name);
    }

    public int getMessageCount() {
        try {
            return folder.getMessageCount();
        } catch (MessagingException e) {
            throw MimePart.wrap(e);
        }
    }

    /**
     * The listener is never called here, and every message in the range is returned, deleted or
     * not; the AOSP ImapFolder searches the range with NOT DELETED and reports each message to the
     * listener.
     */
    public RemoteMessage[] getMessages(int start, int end, Object listener) {
        try {
            return withUids(folder.getMessages(start, end));
        } catch (MessagingException e) {
            throw MimePart.wrap(e);
        }
    }

    public String[] getUids() {
        try {
            RemoteMessage[] messages = withUids(folder.getMessages());
            String[] uids = new String[messages.length];
            for (int i = 0; i < messages.length; i++) {
                uids[i] = messages[i].getUid();
            }
            return uids;
        } catch (MessagingException e) {
            throw MimePart.wrap(e);
        }
    }

    /**
     * Only UIDs the server still holds give a RemoteMessage here, whereas the AOSP ImapFolder
     * builds one message per UID without asking the server.
     */
    public RemoteMessage[] getMessages(String[] uids, Object listener) {
        try {
            long[] ids = new long[uids.length];
            for (int i = 0; i < uids.length; i++) {
                ids[i] = Long.parseLong(uids[i]);
            }
            ArrayList<RemoteMessage> found = new ArrayList<RemoteMessage>();
            if (ids.length > 0) {
                Message[] messages = ((UIDFolder) folder).getMessagesByUID(ids);
                for (int i = 0; i < messages.length; i++) {
                    if (messages[i] != null) {
                        found.add(new RemoteMessage(uids[i], messages[i]));
                    }
                }
            }
            return found.toArray(new RemoteMessage[found.size()]);
        } catch (MessagingException e) {
            throw MimePart.wrap(e);
        }
    }

    public RemoteMessage getMessage(String uid) {
        try {
            Message message = ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid));
            return message == null ? null : new RemoteMessage(uid, message);
        } catch (MessagingException e) {
            throw MimePart.wrap(e);
        }
    }

    public int getMessageSize(String uid) {
        try {
            return ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid)).getSize();
        } catch (MessagingException e) {
            throw MimePart.wrap(e);
        }
    }

    public void fetch(RemoteMessage message, FetchProfile profile) {
        jakarta.mail.FetchProfile items = new jakarta.mail.FetchProfile();
        if (profile.contains(FetchItem.HEADER)) {
            items.add(IMAPFolder.FetchProfileItem.HEADERS);
        }
        if (profile.contains(FetchItem.STRUCTURE)) {
            items.add(jakarta.mail.FetchProfile.Item.CONTENT_INFO);
        }
        try {
            if (items.getItems().length > 0) {
                folder.fetch(new Message[] { (Message) message.part }, items);
            }
            if (profile.contains(FetchItem.BODY)) {
                message.fetchBody();
            }
            for (Object item : profile) {
                if (item instanceof MimePart) {
                    ((MimePart) item).fetchBody();
                }
            }
        } catch (MessagingException | IOException e) {
            throw MimePart.wrap(e);
        }
    }

    public void setFlags(RemoteMessage message, Flag[] flags, boolean value) {
        try {
            for (Flag flag : flags) {
                ((Message) message.part).setFlag(flag.flag, value);
            }
        } catch (MessagingException e) {
            throw MimePart.wrap(e);
        }
    }

    public void expunge() {
        try {
            folder.expunge();
        } catch (MessagingException e) {
            throw MimePart.wrap(e);
        }
    }

    /** The quota roots of this folder (IMAP GETQUOTAROOT). */
    public Quota[] getQuota() {
        try {
            return ((IMAPFolder) folder).getQuota();
        } catch (MessagingException e) {
            throw MimePart.wrap(e);
        }
    }

    private RemoteMessage[] withUids(Message[] messages) throws MessagingException {
        jakarta.mail.FetchProfile uidOnly = new jakarta.mail.FetchProfile();
        uidOnly.add(UIDFolder.FetchProfileItem.UID);
        folder.fetch(messages, uidOnly);
        RemoteMessage[] result = new RemoteMessage[messages.length];
        for (int i = 0; i < messages.length; i++) {
            result[i] = new RemoteMessage(String.valueOf(((UIDFolder) folder).getUID(messages[i])), messages[i]);
        }
        return result;
    }
}
