/*
 * Content observer that, on any change, requeries the activity's draft cursor and then posts a
 * progress update. Callbacks run on the handler given to the constructor.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

class ConversationContentObserver extends ContentObserver {
    final ThreadMessageListActivity activity;

    ConversationContentObserver(ThreadMessageListActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
      }

      @Override
      public void onChange(boolean selfChange) {
          activity.draftCursor.requery();
          activity.postProgressUpdate();
      }
}
