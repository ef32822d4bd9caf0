/*
 * Applies a finished message query to the ManageSimMessages screen. A null cursor or one with no
 * rows sets view state 1. A cursor with rows goes to the list adapter, then state 0 is set.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

class SimMessagesQueryHandler extends AsyncQueryHandler {

    final ManageSimMessages messages;

    public SimMessagesQueryHandler(ManageSimMessages messages,
        ContentResolver resolver) {
        super(resolver);
        this.messages = messages;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                ManageSimMessages.setViewState(this.messages, 1);
            }
            else {
                // The adapter is created on the first non-empty result, with its theme and
                // notification settings applied before the cursor and before it is attached to the
                // list view. Later results only swap its cursor.
                if (this.messages.listAdapter == null) {
                    this.messages.listAdapter =
                        new SimMessageCursorAdapter(this.messages, this.messages);
                    this.messages.listAdapter.setDarkTheme(this.messages.isDarkTheme());
                    this.messages.listAdapter.setNotifyContentChanges(false);
                    this.messages.listAdapter.changeCursor(cursor);
                    this.messages.listView.setAdapter(this.messages.listAdapter);
                    ManageSimMessages.setViewState(this.messages, 0);
                }
                else {
                    this.messages.listAdapter.changeCursor(cursor);
                    ManageSimMessages.setViewState(this.messages, 0);
                }
            }
        }
        else {
            ManageSimMessages.setViewState(this.messages, 1);
        }
    }

}
