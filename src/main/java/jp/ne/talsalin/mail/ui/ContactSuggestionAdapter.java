/*
 * Builds the contact suggestion list by merging two source cursors into one in-memory cursor,
 * keeping only rows that the shared phone helper matches against the current filter and the
 * activity's message type. Rows from the second cursor must also be valid e-mail addresses when
 * the activity is e-mail only. The kept rows are sorted according to the activity's
 * phoneticSelected value before being copied out. When binding, a contact's name is hidden on any
 * row that directly follows a row with the same contact id. The item returned for a position is
 * its address string from column 3.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import java.util.Arrays;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.PhoneUtils;

/**
 * Adapter listing the contact addresses that can be chosen as recipients.
 * 
 */
class ContactSuggestionAdapter extends RecipientCursorAdapter {
    /**
     * Its singleChoice, emailOnly, messageType, phoneticSelected, remaining count and inflater
     * drive selection, filtering, sorting and view creation.
     */
    final SelectRecipientTabsActivity activity;

    /**
     * Constructor.
     * 
     * @param activity
     *            the activity for browsing recipients
     * @param context
     *            the context
     * @param layout
     *            the layout to use
     */
    public ContactSuggestionAdapter(SelectRecipientTabsActivity activity,
            Context context, int layout, int FLAGS, Filter.FilterListener callback,
            Uri[] sources, boolean calculated) {
        // Selection mode and the e-mail-only flag are read from the activity once, at
        // construction.
        super(context, layout, activity.singleChoice, FLAGS, callback, sources,
                activity.emailOnly);
        this.activity = activity;
    }

    /**
     * Used by bindName to compare the contact ids of neighbouring rows.
     */
    private boolean sameId(long id1, long id2) {
        return id1 == id2;
    }

    @Override
    protected Cursor mergeCursors(Cursor c1, Cursor c2) {
        // The result is sized for the case where every row of both cursors passes, and index
        // counts the rows actually kept; for example, 3 and 4 rows give a capacity of 7.
        int count = 0;
        int index = 0;
        if (c1 != null) {
            count += c1.getCount();
        }
        if (c2 != null) {
            count += c2.getCount();
        }
        // Column names come from the first non-null cursor, and the rows built below expect eight
        // columns in the same order in both cursors.
        String[] columns = null;
        if (c1 != null) {
            columns = c1.getColumnNames();
        } else if (c2 != null) {
            columns = c2.getColumnNames();
        }
        Cursor resultCursor = null;
        if ((count > 0) && (columns != null)) {
            try {
                MatrixCursor matrixCursor = new MatrixCursor(columns, count);
                RecipientRow[] resultList = new RecipientRow[count];
                // The current filter text, which the phone helper checks against every row.
                CharSequence filter = getConstraint();
                if (c1 != null) {
                    while (c1.moveToNext()) {
                        if (SelectRecipientTabsActivity.phoneHelper.matches(c1, filter,
                                this.activity.messageType)) {
                            // Copies all eight columns in projection order, reading columns 0 and
                            // 2 as ints and the rest as strings.
                            Object[] values = {
                                    Integer.valueOf(c1.getInt(0)),
                                    c1.getString(1), c1.getInt(2),
                                    c1.getString(3), c1.getString(4),
                                    c1.getString(5), c1.getString(6),
                                    c1.getString(7) };
                            resultList[index++] = new RecipientRow(values);
                        }
                    }
                }
                if (c2 != null) {
                    while (c2.moveToNext()) {
                        // Column 3 holds the address that getRecipientKey and getItem return.
                        String address = c2.getString(3);
                        if (this.activity.emailOnly
                                && !PhoneUtils.isValidEmailAddress(address)) {
                            continue;
                        }
                        if (SelectRecipientTabsActivity.phoneHelper.matches(c2, filter,
                                this.activity.messageType)) {
                            Object[] values = {
                                    Integer.valueOf(c2.getInt(0)),
                                    c2.getString(1), c2.getInt(2), address,
                                    c2.getString(4), c2.getString(5),
                                    c2.getString(6), c2.getString(7) };
                            resultList[index++] = new RecipientRow(values);
                        }
                    }
                }
                // Zero or one kept row needs no sorting.
                if (index > 1) {
                    // With phoneticSelected 0, the favorite comparator orders the rows first, and
                    // the loop below treats the rows flagged startsWithLetter at the front as one
                    // block.
                    if (this.activity.phoneticSelected == 0) {
                        Arrays.sort(resultList, 0, index,
                                new RecipientFavoriteComparator());
                        // count the leading rows that start with a letter
                        int favorCount = 0;
                        // For rows flagged true, true, false, true, favorCount becomes 2, because
                        // the break stops at the first unflagged row.
                        for (int i = 0; i < index; i++) {
                            if (resultList[i].startsWithLetter) {
                                favorCount = i + 1;
                            } else {
                                break;
                            }
                        }
                        // The leading block goes through sortRecipients only when it holds at
                        // least two rows.
                        if (favorCount > 1) {
                            SelectRecipientTabsActivity.sortRecipients(resultList,
                                    favorCount);
                        }
                        // Rows from favorCount up to index go through sortByFirstSeen only when at
                        // least two remain; for example, favorCount 4 with index 5 skips this
                        // step.
                        if (favorCount < index - 1) {
                            SelectRecipientTabsActivity.sortByFirstSeen(
                                    resultList, favorCount, index);
                        }
                    } else {
                        // phoneticSelected 11 orders all rows with sortByFirstSeen, and any other
                        // non-zero value uses sortRecipients on all rows.
                        if (11 == this.activity.phoneticSelected) {
                            SelectRecipientTabsActivity.sortByFirstSeen(resultList,
                                    0, index);
                        } else {
                            SelectRecipientTabsActivity.sortRecipients(resultList,
                                    index);
                        }
                    }
                }
                // Only the first index slots of resultList are filled, and the slots after them
                // stay null.
                for (int i = 0; i < index; i++) {
                    matrixCursor.addRow(resultList[i].columns);
                }
                matrixCursor.moveToFirst();
                resultCursor = matrixCursor;
            } finally {
                // Both source cursors are closed even if filtering or sorting throws, because
                // their values have already been copied into the MatrixCursor rows.
                if (c1 != null) {
                    c1.close();
                }
                if (c2 != null) {
                    c2.close();
                }
            }
        } else {
            resultCursor = super.mergeCursors(c1, c2); // nothing to merge
        }
        return resultCursor;
    }

    @Override
    protected String getRecipientKey(Cursor cursor) {
        return cursor.getString(3);
    }

    @Override
    protected void bindName(Cursor cursor, TextView name) {
        name.setText(cursor.getString(5));
        // The contact id in column 1 decides below whether this row repeats the previous row's
        // contact.
        long contactId = cursor.getLong(1);
        name.setBackgroundColor(SkinResourceManager.getColor(
                "select_contact_list_name_background_color",
                activity.isSimpleMode()));
        // For consecutive rows with ids 7, 7, 9, the name shows on the first and third rows and is
        // hidden on the second.
        int visibility = TextView.VISIBLE;
        if (!cursor.isFirst()) {
            if (cursor.moveToPrevious()) {
                if (sameId(cursor.getLong(1), contactId)) {
                    visibility = TextView.GONE;
                }
                // Moves back after peeking at the previous row, so the caller's cursor position is
                // unchanged.
                cursor.moveToNext();
            }
        }
        name.setVisibility(visibility);
    }

    @Override
    protected void bindInfo(Cursor cursor, TextView info) {
        // Wraps the column 3 address in parentheses.
        info.setText("(" + getRecipientKey(cursor) + ")");
    }

    @Override
    protected boolean canSelectMore() {
        // Further selection is allowed only while the activity reports a positive remaining
        // recipient count.
        return (this.activity.getRemainingRecipientCount() > 0);
    }

    @Override
    public Object getItem(int i) {
        // Returns the column 3 address string rather than the cursor row.
        return ((Cursor)super.getItem(i)).getString(3);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without attaching it to the parent; the list itself adds the view.
        return activity.getInflater().inflate(R.layout.recipient_item, parent,
                false);
    }
}
