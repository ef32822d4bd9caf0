/*
 * Receives messages from RestoreHelper during a direct restore and writes them through the
 * activity. Each message not already in the existing-message list is prepared and inserted, and
 * delivery rows go to AddressUris.CONTENT_URI.
 */
package jp.ne.talsalin.mail.ui;

import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;

import jp.ne.talsalin.mail.restore.MessageSink;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.AddressUris;
import jp.ne.talsalin.mail.util.MessageUtil;

class RestoreWriter implements MessageSink {
  final RestoreTask task;
  private ArrayList addedRecipients;
  RestoreWriter(RestoreTask task) {
    this.task = task;
  }
  @Override
  public Uri insertMessage(MailMessage message) {
    Uri msgUri = null;
    // A message already in the list is skipped and null is returned. Inserted messages are
    // appended, so repeats within one restore are skipped too once setExistingMessages has
    // supplied a list.
    if (MessageUtil.indexOfMessage(addedRecipients, message) == -1) {
      message.prepare(task.activity);
      msgUri = message.insert(task.activity);
      if (addedRecipients != null) {
        addedRecipients.add(message);
      }
    }
    return msgUri;
  }
  @Override
  public void insertDeliveryInfo(ContentValues values) {
    task.activity.getContentResolver().insert(
        AddressUris.CONTENT_URI, values);
  }
  @Override
  public void onRestoreComplete() {
  }
  @Override
  public void setExistingMessages(ArrayList messages) {
    // The list is kept by reference, so appended messages also show up in the caller's list.
    addedRecipients = messages;
  }
}
