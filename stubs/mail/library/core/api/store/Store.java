// Stand-in for the bundled AOSP Email Store: one mail account's store, over an Angus Mail store.
package mail.library.core.api.store;

import jakarta.mail.MessagingException;

import java.util.HashMap;

import mailstore.core.mime.store.Folder;
import mailstore.core.mime.store.MessageException;

public class Store {
    private final jakarta.mail.Store store;
    private final HashMap<String, Folder> folders = new HashMap<String, Folder>();

    public Store(jakarta.mail.Store store) {
        this.store = store;
    }

    public Folder getFolder(String name) {
        Folder folder = folders.get(name);
        if (folder == null) {
            folder = new Folder(this, store, name);
            folders.put(name, folder);
        }
        return folder;
    }

    public void close() {
        try {
            store.close();
        } catch (MessagingException e) {
            throw new MessageException(e.getMessage(), e);
        }
    }
}
