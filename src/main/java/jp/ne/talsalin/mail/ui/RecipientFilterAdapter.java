/*
 * Supplies contact suggestions for recipient autocompletion. A typed constraint is run against the
 * contacts phone and email filter URIs, rows are screened by ContactQueryFilter and copied into an
 * in-memory cursor. Each row is shown as name, type label and number or address. When a suggestion
 * is picked, convertToString turns the row into recipient text carrying Annotation spans for name,
 * contact id, label and number. filterMode chooses which sources are queried and is also handed to
 * the filter.
 */
package jp.ne.talsalin.mail.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.util.ContactQueryFilter;

public class RecipientFilterAdapter extends ResourceCursorAdapter {
  private final Context context;
  private final ContentResolver resolver;
  /**
   * Starts at 1. A value of 2 limits the query to phone numbers, and whatever value is set also
   * goes to ContactQueryFilter.matches.
   */
  private int filterMode;
  private ContactQueryFilter filter;
  public RecipientFilterAdapter(Context context) {
    super(context, R.layout.recipient_filter_item, null);
    this.context = context;
    resolver = context.getContentResolver();
    filterMode = 1;
    filter = ContactQueryFilter.getInstance(context);
  }
  private Cursor queryContacts(CharSequence constraint) {
    Cursor cursor, phoneCursor = null, emailCursor = null;
    String filterParam = null;
    if (constraint != null) {
      filterParam = constraint.toString();
    }
    Uri phoneUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(filterParam));
    // Both queries sort by contact id and share one column order, so the merged cursor can be read
    // with the same indexes.
    phoneCursor = resolver.query(phoneUri, ContactProjection.PHONE_PROJECTION, null, null, Phone.CONTACT_ID);
    Uri emailUri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(filterParam));
    // mode 2 searches phone numbers only
    if (filterMode != 2) {
      emailCursor = resolver.query(emailUri, ContactProjection.EMAIL_PROJECTION, null, null, Email.CONTACT_ID);
    }
    // In phone-only mode the email cursor is never opened and the phone cursor is returned alone.
    // Otherwise, phone rows come before email rows.
    if (filterMode == 2) {
      cursor = phoneCursor;
    } else {
      cursor = new MergeCursor(new Cursor[] {
          phoneCursor, emailCursor });
    }
    return cursor;
  }
  private static CharSequence typeLabel(Context context, int type, String label, boolean isEmail) {
    CharSequence result = null;
    if (isEmail) {
      result = Email.getTypeLabel(context.getResources(), type, label);
    } else {
      result = Phone.getTypeLabel(context.getResources(), type, label);
    }
    return result;
  }
  /**
   * Builds the text inserted for a chosen contact. When data is empty, that empty string comes
   * back with no spans.
   */
  public static CharSequence formatRecipient(Context context, String displayName, int type, String data, String personId, String label, boolean isEmail) {
    CharSequence result = data;
    CharSequence displayLabel = typeLabel(context, type, label, isEmail);
    if (data.length() != 0) {
      if (displayName == null) {
        displayName = "";
      } else {
        // Commas become spaces because RecipientTokenizer splits recipients at commas; for
        // example, "Doe, John" becomes "Doe John".
        displayName = displayName.replace(", ", " ");
        displayName = displayName.replace(",", " ");
      }
      String formatted = RecipientAddress.format(displayName, data);
      SpannableString span = new SpannableString(formatted);
      int len = span.length();
      // The name annotation falls back to the number or address when there is no display name.
      if (!TextUtils.isEmpty(displayName)) {
        span.setSpan(new Annotation("name", displayName), 0, len,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else {
        span.setSpan(new Annotation("name", data), 0, len,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      span.setSpan(new Annotation("person_id", personId), 0, len,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      span.setSpan(new Annotation("label", displayLabel.toString()), 0, len,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      // The number annotation holds data for email rows too, so it can hold an address.
      span.setSpan(new Annotation("number", data), 0, len,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      result = span;
    }
    return result;
  }
  public void setFilterMode(int mode) {
    filterMode = mode;
  }
  @Override
  public final void bindView(View view, Context context, Cursor cursor) {
    TextView name = (TextView) view.findViewById(R.id.name);
    // Indexes follow ContactProjection: 5 is display name, 2 type, 4 custom label, 3 number or
    // address, 6 MIME type.
    name.setText(cursor.getString(5));
    TextView label = (TextView) view.findViewById(R.id.label);
    // Rows with the email item MIME type get email type labels; every other row is labelled with
    // phone types.
    boolean isEmail = Email.CONTENT_ITEM_TYPE.equals(cursor
        .getString(6));
    CharSequence labelText = typeLabel(context, cursor
        .getInt(2), cursor.getString(4), isEmail);
    label.setText(labelText);
    TextView type = (TextView) view.findViewById(R.id.number);
    type.setText("(" + cursor.getString(3) + ")");
  }
  @Override
  public CharSequence convertToString(Cursor cursor) {
    String name = cursor.getString(5);
    int type = cursor.getInt(2);
    // Surrounding whitespace is trimmed off the number or address before formatting.
    String data = cursor.getString(3).trim();
    String contactId = cursor.getString(1);
    String customtype = cursor.getString(4);
    boolean isEmail = Email.CONTENT_ITEM_TYPE.equals(cursor
        .getString(6));
    return formatRecipient(context, name, type, data, contactId, customtype, isEmail);
  }
  @Override
  public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
    Cursor cursor = queryContacts(constraint);
    Cursor result;
    // A null or empty result skips filtering and is returned as it is.
    if (cursor != null && cursor.moveToFirst()) {
      try {
        MatrixCursor filteredCursor = new MatrixCursor(
            cursor.getColumnNames(), cursor.getCount());
        result = filteredCursor;
        do {
          // In a do-while loop, continue jumps to the moveToNext condition, so a rejected row is
          // skipped without ending the scan.
          if (filter.matches(cursor, constraint, filterMode) == false) {
            continue;
          }
          // Each kept row is copied in full while the source cursor is still open.
          filteredCursor.addRow(new Object[] {
              cursor.getInt(0), cursor.getString(1),
              cursor.getInt(2), cursor.getString(3),
              cursor.getString(4), cursor.getString(5),
              cursor.getString(6), cursor.getString(7) });
        } while (cursor.moveToNext());
        // The copy is left on its first row before it is returned.
        filteredCursor.moveToFirst();
      } finally {
        // The source cursor is closed even if filtering throws; only the copy leaves this method.
        cursor.close();
      }
    } else {
      result = cursor;
    }
    return result;
  }
}
