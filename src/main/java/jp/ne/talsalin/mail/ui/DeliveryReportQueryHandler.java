/*
 * Receives the results of delivery-report queries started by MessageListAdapter and hands each one
 * back to the adapter. AsyncQueryHandler delivers onQueryComplete on the thread that created it.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

final class DeliveryReportQueryHandler extends AsyncQueryHandler {
    final MessageListAdapter adapter;

    public DeliveryReportQueryHandler(MessageListAdapter adapter, ContentResolver cr) {
        super(cr);
        this.adapter = adapter;
    }
    
	@Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	    if (cursor == null) {
	        return;
	    }
	    
	    switch (token) {
        case 0:
            try {
                // Token 0 carries a DeliveryReportTarget cookie, and the cursor is closed even if
                // applying it throws.
                adapter.applyDeliveryReport(cursor, (DeliveryReportTarget)cookie);
            } finally {
                cursor.close();
            }
            break;
            
        default:
            break;
        }
	}
}
