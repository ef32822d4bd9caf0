/*
 * Runs a LIKE search over message subjects and text, and hands the result to a SearchQueryHandler
 * bound to the list view. onCreate builds the where clause and its arguments, narrows them by a
 * folder from the app data when one is given, and starts the query asynchronously with the newest
 * messages first. The helper methods read a row's addresses and Body columns through further
 * provider queries keyed by the message id in column 0. TextViewSnippet bolds each match of the
 * query. The content is a bare ListView, and the drawable and color hooks do nothing.
 */
package jp.ne.talsalin.mail.ui;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.provider.AddressContract;
import jp.ne.talsalin.mail.provider.BodyContract;
import jp.ne.talsalin.mail.provider.MessageContract;

/**
 * Messages whose subject or text contains the searched words (system search, ACTION_SEARCH).
 * The app data may hold folder_id, the folder the search was started from.
 */
public class SearchActivity extends CustomTitleListActivity {

    /**
     * Text view that shows a snippet with the searched words in bold.
     */
    public static class TextViewSnippet extends TextView {
        public TextViewSnippet(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Matching ignores case: both strings are lowercased with the default locale and searched
         * there, and the spans are set at the same indices on the original text. Matches do not
         * overlap, because each search resumes at the end of the last match, so the query "aa" in
         * "aaaa" bolds 0–2 and 2–4.
         */
        public void setText(String text, String query) {
            SpannableString snippet = new SpannableString(text);
            // An empty or null query leaves the text unstyled.
            if (!TextUtils.isEmpty(query)) {
                String lower = text.toLowerCase(Locale.getDefault());
                String key = query.toLowerCase(Locale.getDefault());
                int start = lower.indexOf(key);
                while (start >= 0) {
                    snippet.setSpan(new StyleSpan(Typeface.BOLD), start, start + key.length(), 0);
                    start = lower.indexOf(key, start + key.length());
                }
            }
            setText(snippet);
        }
    }

    @Override
    protected View createContentView() {
        ListView list = new ListView(this);
        // The list must carry android.R.id.list so that getListView, used in onCreate, finds it.
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    protected void initDrawables() {
    }

    @Override
    protected void initColors() {
    }

    @Override
    protected CharSequence getDefaultTitle() {
        return getString(R.string.search_message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra(SearchManager.QUERY);
        // A missing query becomes empty, so the pattern is "%%" and every message in scope
        // matches.
        if (query == null) {
            query = "";
        }
        StringBuilder where = new StringBuilder("(subject LIKE ? OR textContent LIKE ?)");
        Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
        if (appData != null && appData.containsKey("folder_id")) {
            int folderId = appData.getInt("folder_id");
            // Folder id -4 takes every folder except -2, -3 and -5; any other id limits the search
            // to that one folder, appended as a number rather than as a bound argument.
            if (folderId == -4) {
                where.append(" AND folderId NOT IN (-2, -3, -5)");
            } else {
                where.append(" AND folderId = ").append(folderId);
            }
        }
        // The same pattern is bound to both placeholders; any % or _ in the query passes through
        // as a LIKE wildcard.
        String like = "%" + query + "%";
        // The handler gets the raw query text as well as the list view, and the query uses token 0
        // with a null cookie.
        new SearchQueryHandler(this, getContentResolver(), query, getListView()).startQuery(0, null,
                MessageContract.messageUri, MessageContract.messageColumns, where.toString(),
                new String[] { like, like }, "timeStamp DESC");
    }

    /**
     * An empty or null address shows the no recipient string; any other address goes through
     * RecipientAddress.create(address, false) to get a display name.
     */
    String toDisplayName(String address) {
        return TextUtils.isEmpty(address) ? getString(R.string.no_recipient)
                : RecipientAddress.create(address, false).getDisplayName();
    }

    /**
     * The sender, or for sent messages and drafts (folders -2, -3) the recipient, of the row.
     */
    String loadAddress(Cursor cursor, int folderId) {
        // Returns the first distinct address in provider order, or null when the row has none.
        ArrayList addresses = readAddresses(cursor, folderId);
        return addresses.isEmpty() ? null : (String) addresses.get(0);
    }

    /**
     * A column of the row's Body.
     */
    String readColumn(Cursor cursor, String column) {
        // Body rows are matched on body_messageKey equal to the message id in column 0 of the
        // given cursor. Only the first match is read, and null comes back when there is no match
        // or the query returns null; getColumnIndexOrThrow throws if the column is not in the Body
        // row.
        String content = null;
        Cursor body = getContentResolver().query(BodyContract.contentUri, null,
                "body_messageKey = ?", new String[] { String.valueOf(cursor.getLong(0)) }, null);
        if (body != null) {
            try {
                if (body.moveToFirst()) {
                    content = body.getString(body.getColumnIndexOrThrow(column));
                }
            } finally {
                body.close();
            }
        }
        return content;
    }

    /**
     * An empty list gives the no recipient string; otherwise each address is mapped through
     * toDisplayName and the names are joined with ", ".
     */
    String joinAddresses(ArrayList addresses) {
        if (addresses.isEmpty()) {
            return getString(R.string.no_recipient);
        }
        ArrayList names = new ArrayList();
        for (Object address : addresses) {
            names.add(toDisplayName((String) address));
        }
        return TextUtils.join(", ", names);
    }

    ArrayList readAddresses(Cursor cursor, int folderId) {
        ArrayList addresses = new ArrayList();
        // Folders -3 and -2 read address_type 1, and every other folder reads address_type 0.
        String selection = (folderId == -3 || folderId == -2) ? "address_type=1" : "address_type=0";
        Cursor c = getContentResolver().query(
                ContentUris.withAppendedId(AddressContract.messageAddressUri, cursor.getLong(0)),
                AddressContract.projection, selection, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String address = c.getString(c.getColumnIndexOrThrow("address"));
                    // Empty addresses and repeats are skipped and first-seen order is kept;
                    // contains is a linear scan of the list for each row.
                    if (!TextUtils.isEmpty(address) && !addresses.contains(address)) {
                        addresses.add(address);
                    }
                }
            } finally {
                c.close();
            }
        }
        return addresses;
    }
}
