/*
 * Base adapter for picking recipients from the device contacts: it queries the phone and email
 * data tables, merges them into one cursor and keeps chosen recipient keys in selected. Every
 * requery goes through the adapter's Filter, which calls runQueryOnBackgroundThread on a worker
 * thread, swaps in the returned cursor and then reports to the listener given at construction.
 * setConstraint switches to text search (filterMode 1) and setPhoneticFilter to phonetic-initial
 * filtering (2 or 3); RecipientObserver reads these same fields to repeat the last query when
 * observed content changes. Subclasses supply the row key, the name and info binding, and the
 * selection limit.
 */
package jp.ne.talsalin.mail.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.ne.talsalin.mail.R;

public abstract class RecipientCursorAdapter extends CursorAdapter {
    /**
     * Recipient keys; bindView compares each row's getRecipientKey result against this list.
     */
    protected ArrayList selected;
    // 1: text search, 2: phonetic names in the list, 3: phonetic names not in the list
    int filterMode;
    /**
     * Phonetic initials for modes 2 and 3, pasted between single quotes into the SQL selection.
     */
    String[] filterArgs;
    /**
     * Last text constraint, kept so RecipientObserver can rerun the same search.
     */
    CharSequence constraint;
    protected ContentResolver resolver;

    /**
     * Created in the field initializer, so it already exists when the constructor registers it;
     * the Handler binds to the constructing thread's looper.
     */
    private ContentObserver observer = new RecipientObserver(this, new Handler());
    private int maxSelect;
    private Filter.FilterListener listener;
    private boolean singleSelect;
    private boolean emailOnly;
    private final Context context;
    /**
     * Mode 2 means phone rows only, always a single selection and hidden checkboxes; any other
     * value also queries email rows.
     */
    private int mode;

    public RecipientCursorAdapter(Context context, int mode, boolean singleSelect, int maxSelect,
            Filter.FilterListener listener, Uri[] observeUris, boolean emailOnly) {
        // Starts with no cursor and autoRequery off; the first data arrives through
        // setConstraint(null) at the end of the constructor.
        super(context, null, false);
        this.mode = mode;
        this.singleSelect = singleSelect;
        this.maxSelect = maxSelect;
        this.context = context;
        this.listener = listener;

        resolver = context.getContentResolver();
        selected = new ArrayList();
        this.emailOnly = emailOnly;

        // Each URI is registered with notifyForDescendants true, so changes beneath it also
        // trigger a reload; onDetached unregisters the observer.
        registerObservers(observeUris);
        setConstraint(null);
    }

    private void registerObservers(Uri[] uris) {
        if (uris != null) {
            for (Uri uri : uris) {
                resolver.registerContentObserver(uri, true, observer);
            }
        }
    }

    /**
     * Returns null when there are no args. Otherwise it builds a quoted list, e.g. {"a","b"}
     * becomes 'a','b'. Mode 2 matches rows whose phonetic_name starts with a listed one- or
     * two-character prefix. Mode 3 matches rows with no phonetic name or a first character outside
     * the list.
     */
    private static String buildPhoneticWhere(int filterMode, String[] filterArgs) {
        String phoneticWhere;

        if (filterArgs == null) {
            phoneticWhere = null;
        } else {
            // Any mode other than 2 or 3 is treated as 2, as in setPhoneticFilter.
            if (filterMode != 2 && filterMode != 3) {
                filterMode = 2;
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < filterArgs.length; i++) {
                sb.append("'");
                sb.append(filterArgs[i]);
                sb.append("',");
            }

            // Drops the trailing comma; the length check skips trimming when the args array is
            // empty and nothing was appended.
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            }
            String finalStr = sb.toString();

            if (filterMode == 2) {
                phoneticWhere = "SUBSTR(phonetic_name, 1, 2) IN (" + finalStr + ")" + " OR SUBSTR(phonetic_name, 1, 1) IN (" + finalStr + ")";
            } else {
                phoneticWhere = "phonetic_name is NULL OR SUBSTR(phonetic_name, 1, 1) NOT IN (" + finalStr + ")";
            }
        }

        return phoneticWhere;
    }

    private void unregisterObserver() {
        resolver.unregisterContentObserver(observer);
    }

    /**
     * Wraps the non-null cursors in one MergeCursor, with phone rows placed before email rows.
     */
    protected Cursor mergeCursors(Cursor phone, Cursor email) {
        Cursor result;
        if (email == null) {
            result = new MergeCursor(new Cursor[] { phone });
        } else if (phone == null) {
            result = new MergeCursor(new Cursor[] { email });
        } else {
            result = new MergeCursor(new Cursor[] { phone, email });
        }
        return result;
    }

    protected CharSequence getConstraint() {
        return this.constraint;
    }

    protected abstract String getRecipientKey(Cursor cursor);

    /**
     * In mode 2 or single-select mode, the list becomes just this key. Otherwise a selected key is
     * removed, or added while canSelectMore allows, else a toast built from 20 and maxSelect is
     * shown. The item is cast to String, so getItem must return the recipient key.
     */
    public void toggleSelection(int position) {
        String address = (String) getItem(position);

        if ((mode == 2) || singleSelect) {
            selected.clear();
            selected.add(address);
            notifyDataSetChanged();
        } else if (this.selected.contains(address)) {
            this.selected.remove(address);
            notifyDataSetChanged();
        } else if (canSelectMore()) {
            this.selected.add(address);
            notifyDataSetChanged();
        } else {
            Toast.makeText(this.context, context
                    .getString(R.string.contact_upto_limit, Integer.valueOf(20))
                    + this.context
                            .getString(this.maxSelect <= 1 ? R.string.can_select_one_contact
                                    : R.string.can_select_multi_contact,
                                    new Object[] { Integer
                                    .valueOf(this.maxSelect) }),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switches to phonetic filtering, clears the text constraint and starts an asynchronous
     * requery; modes other than 2 or 3 become 2.
     */
    public void setPhoneticFilter(int filterMode, String[] filterArgs) {
        if (filterMode != 2 && filterMode != 3) {
            filterMode = 2;
        }

        this.filterMode = filterMode;
        this.filterArgs = filterArgs;
        this.constraint = null;

        getFilter().filter(null, listener);
    }

    protected abstract void bindName(Cursor cursor, TextView view);

    /**
     * Switches to text search and requeries; a null or empty constraint lists every phone and
     * email row.
     */
    public void setConstraint(CharSequence constraint) {
        this.filterMode = 1;
        this.constraint = constraint;

        getFilter().filter(constraint, listener);
    }

    public ArrayList getSelected() {
        return this.selected;
    }

    protected abstract void bindInfo(Cursor cursor, TextView view);

    /**
     * Name and info come from the subclass. The checkbox is hidden in mode 2; otherwise it is
     * checked when the row's key is in selected.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView nameView = (TextView) view.findViewById(R.id.recipient_name);
        TextView infoView = (TextView) view.findViewById(R.id.recipient_info);
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.recipient_list_checkbox);

        bindName(cursor, nameView);
        bindInfo(cursor, infoView);
        if (mode == 2) {
            checkbox.setVisibility(View.INVISIBLE);
        } else {
            checkbox.setChecked(selected.contains(getRecipientKey(cursor)));
        }
    }

    public void clearSelection() {
        // Notifies only when something was selected, so an already empty selection causes no
        // redraw.
        if (this.selected.size() > 0) {
            this.selected.clear();
            notifyDataSetChanged();
        }
    }

    protected abstract boolean canSelectMore();

    /**
     * Stops reload callbacks by unregistering the observer from every URI it was registered on.
     */
    protected void onDetached() {
        unregisterObserver();
    }

    /**
     * Runs on the Filter's worker thread. Mode 1 with non-empty text uses the contacts filter URIs
     * with the encoded text. Phonetic modes add the built selection instead. Both queries sort by
     * contact_id.
     */
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        Uri emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

        if (filterMode == 1) {
            if (!TextUtils.isEmpty(constraint)) {
                phoneUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(constraint.toString()));
                emailUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(constraint.toString()));
            }
        }

        String selection = null;
        if (filterMode == 2 || filterMode == 3) {
            selection = buildPhoneticWhere(filterMode, filterArgs);
        }

        Cursor phoneCursor = resolver.query(phoneUri,
                ContactProjection.PHONE_PROJECTION, selection, null,
                "contact_id");
        Cursor result;
        // Mode 2 returns phone rows only, without querying email.
        if (mode == 2) {
            result = mergeCursors(phoneCursor, null);
        } else {
            Cursor emailCursor = resolver.query(emailUri,
                    ContactProjection.EMAIL_PROJECTION, selection,
                    null, "contact_id");
            // With emailOnly, the phone cursor already queried is closed and only email rows are
            // returned.
            if (emailOnly) {
                if (phoneCursor != null) {
                    phoneCursor.close();
                }
                result = mergeCursors(null, emailCursor);
            } else {
                result = mergeCursors(phoneCursor, emailCursor);
            }
        }
        return result;
    }
}
