package jp.ne.talsalin.mail.draft;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

import jp.ne.talsalin.mail.ui.OnDataChangedListener;
import jp.ne.talsalin.mail.util.PhoneUtils;

/**
 * A recipient address with its entry in Contacts, looked up once and cached.
 */
public class RecipientAddress {
    /**
     * One shared instance per address string, for the whole process. Entries are never removed, so
     * a name set through one holder is seen by all.
     */
    private static final HashMap<String, RecipientAddress> cache = new HashMap<String, RecipientAddress>();
    private static final ArrayList<OnDataChangedListener> listeners = new ArrayList<OnDataChangedListener>();
    /**
     * Null until init or addListener supplies a Context. Until then, load and getPhoto skip
     * Contacts.
     */
    private static Context appContext;
    private static ContentObserver contactsObserver;

    private String address;
    private String name;
    /**
     * -1 means no Contacts match; isRegistered and getUri depend on it.
     */
    private long contactId = -1;
    /**
     * Cleared by onContactsChanged, so the next create for this address looks it up again.
     */
    private boolean loaded;

    private RecipientAddress(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * A null address is stored under "". The given name is applied only when Contacts has no
     * match, so the Contacts name always wins. The name is written onto the shared cached
     * instance.
     */
    public static RecipientAddress create(String address, String name, boolean canBlock) {
        if (address == null) {
            address = "";
        }
        RecipientAddress recipient;
        // Lookup and insert happen under one lock, so two threads get the same instance for an
        // address.
        synchronized (cache) {
            recipient = cache.get(address);
            if (recipient == null) {
                recipient = new RecipientAddress(address, null);
                cache.put(address, recipient);
            }
        }
        // Runs outside the cache lock; load synchronizes on the instance.
        recipient.load();
        if (!recipient.isRegistered() && !TextUtils.isEmpty(name)) {
            recipient.name = name;
        }
        return recipient;
    }

    public static RecipientAddress create(String address, boolean canBlock) {
        return create(address, null, canBlock);
    }

    public static RecipientAddress of(String address, boolean canBlock) {
        return create(address, null, canBlock);
    }

    public static RecipientAddress of(String address, String name, boolean canBlock) {
        return create(address, name, canBlock);
    }

    public static RecipientAddress fromAddress(String address, boolean canBlock) {
        return create(address, null, canBlock);
    }

    /** Parses "name &lt;address&gt;" or a bare address. */
    public static RecipientAddress parse(String text, boolean canBlock) {
        if (text != null) {
            Matcher matcher = PhoneUtils.ADDRESS_PATTERN.matcher(text);
            if (matcher.matches()) {
                String name = matcher.group(1).trim();
                if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                    name = name.substring(1, name.length() - 1);
                }
                return create(matcher.group(2).trim(), name, canBlock);
            }
            // With no match, the trimmed text is the address. A null text falls through to create,
            // which stores it under "".
            text = text.trim();
        }
        return create(text, null, canBlock);
    }

    public static String format(String name, String address) {
        if (TextUtils.isEmpty(name) || name.equals(address)) {
            return address;
        }
        return name + " <" + address + ">";
    }

    public static void addListener(OnDataChangedListener listener) {
        // A listener that is a Context can supply the application context when init was never
        // called.
        if (appContext == null && listener instanceof Context) {
            init((Context) listener);
        }
        synchronized (listeners) {
            listeners.add(listener);
            // The observer is registered once, at the first listener after a context is known. It
            // stays registered even after every listener is removed.
            if (contactsObserver == null && appContext != null) {
                // A main-looper handler, so onChange and the listener callbacks run on the main
                // thread.
                contactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        onContactsChanged();
                    }
                };
                appContext.getContentResolver().registerContentObserver(
                        ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
            }
        }
    }

    public static void removeListener(OnDataChangedListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Entries are only marked stale here; each one is reloaded lazily by its next create.
     */
    private static void onContactsChanged() {
        synchronized (cache) {
            for (RecipientAddress recipient : cache.values()) {
                recipient.loaded = false;
            }
        }
        ArrayList<OnDataChangedListener> copy;
        synchronized (listeners) {
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove itself during the callback.
            copy = new ArrayList<OnDataChangedListener>(listeners);
        }
        for (OnDataChangedListener listener : copy) {
            listener.onDataChanged();
        }
    }

    private synchronized void load() {
        // An empty address is never looked up and stays unregistered.
        if (loaded || appContext == null || TextUtils.isEmpty(address)) {
            return;
        }
        // Set before the query, so a failed or empty lookup is not retried until the next Contacts
        // change.
        loaded = true;
        // Reset so that a contact deleted since the last lookup now reads as unregistered.
        contactId = -1;
        Uri uri;
        String idColumn;
        String nameColumn;
        // An e-mail address uses the Email lookup; anything else uses PhoneLookup.
        if (isEmail()) {
            uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(address));
            idColumn = ContactsContract.Data.CONTACT_ID;
            nameColumn = ContactsContract.Data.DISPLAY_NAME;
        } else {
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
            idColumn = ContactsContract.PhoneLookup._ID;
            nameColumn = ContactsContract.PhoneLookup.DISPLAY_NAME;
        }
        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(uri, new String[] { idColumn, nameColumn }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is used. Its name replaces any given name, and it may be
                // null.
                contactId = cursor.getLong(0);
                name = cursor.getString(1);
            }
        } catch (RuntimeException e) {
            // Contacts not available: keep the bare address
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getAddress() {
        return address;
    }

    /**
     * The cache stays keyed by the old address, while equals and hashCode follow the new one.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the address when the name is null or empty.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(name) ? address : name;
    }

    public String getDisplayText() {
        return format(name, address);
    }

    public String getAddressString() {
        return address;
    }

    public String getValue() {
        return address;
    }

    /** True for an e-mail address, which only mail can reach. */
    public boolean isValid() {
        return isEmail();
    }

    public boolean isEmail() {
        return PhoneUtils.isValidEmailAddress(address);
    }

    public boolean isAllowed() {
        return isRegistered();
    }

    /**
     * True only after a Contacts lookup found a row.
     */
    public boolean isRegistered() {
        return contactId >= 0;
    }

    public boolean isInContacts() {
        return isRegistered();
    }

    public boolean isKnownContact() {
        return isRegistered();
    }

    /**
     * Only meaningful when isRegistered; otherwise the id appended is -1.
     */
    public Uri getUri() {
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
    }

    public Drawable getPhoto(Drawable defaultPhoto) {
        if (!isRegistered() || appContext == null) {
            return defaultPhoto;
        }
        ContentResolver resolver = appContext.getContentResolver();
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, getUri());
        // A contact with no photo gives a null stream.
        if (in == null) {
            return defaultPhoto;
        }
        try {
            return new BitmapDrawable(appContext.getResources(), BitmapFactory.decodeStream(in));
        } finally {
            // The stream is closed even when decoding throws.
            try {
                in.close();
            } catch (java.io.IOException e) {
                // ignore
            }
        }
    }

    public Drawable getAvatar(Drawable defaultPhoto) {
        return getPhoto(defaultPhoto);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the address only and ignores names, in line with the cache key.
        return o instanceof RecipientAddress && TextUtils.equals(address, ((RecipientAddress) o).address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }

    @Override
    public String toString() {
        return getDisplayText();
    }
}
