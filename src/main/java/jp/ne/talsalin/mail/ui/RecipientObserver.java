/*
 * Repeats the adapter's last query when observed content changes. Mode 1 reruns the text search
 * with the saved constraint; any other mode reruns the phonetic filter with the saved mode and
 * args.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

class RecipientObserver extends ContentObserver {
    final RecipientCursorAdapter adapter;

    RecipientObserver(RecipientCursorAdapter adapter, Handler handler) {
        super(handler);
        this.adapter = adapter;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (adapter.filterMode == 1) {
            adapter.setConstraint(adapter.constraint);
        } else {
            adapter.setPhoneticFilter(adapter.filterMode, adapter.filterArgs);
        }
    }
}
