/*
 * Downloads chosen parts of one stored message from the server inbox, each part named by its store
 * location, and keeps a download status for each location in the attachment provider rows. The
 * constructor marks every requested location 4. During retrieval a part moves to 1 when fetched,
 * to 2 when saved as an attachment and to 3 on failure; a fetched body part instead has its row
 * deleted once its text is saved. pendingNames shrinks as parts are saved. Only when it empties
 * with no error is the server copy deleted and resultCode set to 2, and onResult then finishes the
 * message or reports the remaining rows.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

import mailstore.core.mime.MimePartLoader;
import mailstore.core.mime.store.FetchItem;
import mailstore.core.mime.store.FetchProfile;
import mailstore.core.mime.store.Folder;
import mailstore.core.mime.store.MessageException;
import mailstore.core.mime.store.Part;
import mailstore.core.mime.store.RemoteMessage;
import mailstore.core.mime.store.util.PartCollector;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.AttachmentContract;

public class ContinuousReceiveTransaction extends AbstractTransaction {

  private static final String TAG = "ReceiveContinuously";
  /**
   * 20 minutes in milliseconds: 20 * 60 * 1000 = 1,200,000.
   */
  private static final int TIMEOUT = 20 * 60 * 1000;

  /**
   * Locations still waiting to be saved; entries are removed as parts are saved, and any left at
   * the end make the run fail.
   */
  private final ArrayList pendingNames;
  private final long messageId;
  private MailMessage message = null;
  private boolean isSpam;

  public ContinuousReceiveTransaction(Context context, int id, long messageId, String[] locations) {
    super(context, id);
    type = 4;
    this.messageId = messageId;
    // A missing message aborts construction with IllegalArgumentException before any status row or
    // record is written.
    message = MailMessage.load(this.context, messageId);
    if (message == null) {
      throw new IllegalArgumentException("Message id = " + this.messageId + " is NULL!");
    }

    // Spam is recognised only by folder id -5; this class shows no notifications for such
    // messages.
    isSpam = message.folderId == -5;
    pendingNames = new ArrayList(locations.length);
    for (String location : locations) {
      pendingNames.add(location);
      updateStatusByLocation(location , 4);
    }
    state.setMessageUri(message.getUri());
    insertRecord(4);
  }

  // Fetches the part only when its stored location is one of the requested ones.
  private String fetchRequestedPart(Folder target, FetchProfile profile, Part part, RemoteMessage msg) {
    // Only the first value of the store-data header is compared, so parts without the header are
    // never fetched. The status goes to 1 before the fetch, and the profile is cleared so each
    // fetch asks for this single part.
    String[] location = part.getHeader("X-Android-Attachment-StoreData");
    String loc;
    if ((location != null) && (pendingNames.contains(loc = location[0]))) {
      updateStatusByLocation(loc, 1);
      profile.clear();
      profile.add(part);
      target.fetch(msg, profile);
      return loc;
    }
    return null;
  }

  private void saveAttachmentRecord(long msgId, Attachment attachment) {
    if (attachment != null) {
      ContentResolver cr = context.getContentResolver();
      // The message id is set on the attachment before its values are built, and the update
      // targets the existing row for this message and location rather than inserting one.
      attachment.messageId = msgId;
      ContentQueryHelper.update(context, cr, AttachmentContract.CONTENT_URI, attachment.toContentValues(),
              "attchment_messageKey=" + msgId + " AND location=?", new String[] { attachment.location });
    }
  }

  private void updateStatusByLocation(String location, int status) {
    // String.valueOf turns a null location into the text "null" instead of passing a null
    // argument.
    updateDownloadStatus(status, "location=?", new String[] { String.valueOf(location) });
  }

  @Override
  protected String getErrorMessage(MessageException exception) {
    // Shows the error text to the user unless the message is spam, and returns null either way.
    if (!isSpam) {
      NotificationHelper.showMessage(context, exception.getMessage());
    }
    return null;
  }

  @Override
  protected void onResult(int result, String text) {
    // On result 2 the message is marked fully loaded and attachment rows still lacking a file path
    // or display name are deleted. hasAttachments is then recomputed from the remaining rows plus
    // the attachments saved in this run, so 0 rows and 2 saved gives true.
    if (2 == result) {
      message.loadState = 1;
      ContentQueryHelper.delete(context, context.getContentResolver(), AttachmentContract.CONTENT_URI,
              "attchment_messageKey=" + message.id + " AND (_data IS NULL OR _display_name IS NULL)",
              null);
      Cursor cursor = context.getContentResolver().query(AttachmentContract.CONTENT_URI, null,
              "attchment_messageKey=" + message.id, null, null);
      if (cursor != null) {
        try {
          message.hasAttachments = (cursor.getCount() + message.attachments.size() > 0);
        } finally {
          cursor.close();
        }
      }
      message.update(context);
    } else if (!isCancelled()) {
      reportStatus(3);
      if (!isSpam) {
        NotificationHelper.showMessage(context, null);
      }
    } else {
      reportStatus(0);
    }
  }

  private void updateDownloadStatus(int status, String selection, String[] selectionArgs) {
    ContentValues values = new ContentValues();
    values.put("attachment_continue_download_status", Integer.valueOf(status));
    StringBuilder where = new StringBuilder();
    where.append("attchment_messageKey").append("=").append(message.id);
    if (selection != null) {
      where.append(" AND (").append(selection).append(")");
    }
    ContentQueryHelper.update(context, context.getContentResolver(), AttachmentContract.CONTENT_URI, values,
            where.toString(), selectionArgs);
  }

  private void deleteAttachmentRecord(String location) {
    // Used for body parts: once their text is in the body row, the row for that location is
    // removed instead of being marked 2.
    StringBuilder where = new StringBuilder();
    where.append("attchment_messageKey").append("=").append(message.id).append(" AND ").
            append("location").append("=?");
    ContentQueryHelper.delete(context, context.getContentResolver(), AttachmentContract.CONTENT_URI,
            where.toString(), new String[] { location });
  }

  private void reportStatus(int status) {
    // Only rows still pending (4) or in progress (1) change, so rows already at 2 or 3 keep their
    // status.
    updateDownloadStatus(status, "attachment_continue_download_status=4 OR attachment_continue_download_status=1",
            null);
  }

  private void fetchStructure(Folder target, RemoteMessage msg) {
    FetchProfile profile = new FetchProfile();
    // Only the MIME structure is fetched, which gives PartCollector the part tree to split into
    // body and attachment parts.
    profile.add(FetchItem.STRUCTURE);
    target.fetch(msg, profile);
  }

  private  boolean retrieveRequestedParts() throws MessageException {
    boolean success = false;
    // Stored in the inherited field so cleanup can close it if an exception leaves this method
    // early.
    folder = openInbox(serverUrl);
    RemoteMessage msg = folder.getMessage(message.syncServerId);
    // When the message is no longer on the server, false is returned and no status row changes.
    if (msg == null) {
      Log.e(TAG, "Not find message to receive on server, uid = " + message.syncServerId);
      closeQuietly(folder);
    } else {
      fetchStructure(folder, msg);
      FetchProfile profile = new FetchProfile();
      ArrayList bodyParts = new ArrayList();
      ArrayList attachmentParts = new ArrayList();
      PartCollector.collectParts(msg, bodyParts, attachmentParts);
      PartCollector.prepareAttachments(attachmentParts);
      // success starts true, and any failed part or any location never matched turns it false. The
      // loops keep going after a failure so that other parts are still saved.
      success = true;
      if (!bodyParts.isEmpty()) {
        Iterator iterator = bodyParts.iterator();
        while (iterator.hasNext()) {
          Part part = (Part) iterator.next();
          checkState();
          String location = fetchRequestedPart(folder, profile, part, msg);
          if (location != null) {
            try {
              // The whole body-part list is passed, so the text is rebuilt from every body part
              // even though only the requested ones were fetched here.
              MimePartLoader.loadBodyText(message, bodyParts);
              saveBodyText(message);
              deleteAttachmentRecord(location);
              pendingNames.remove(location);
            } catch (MessageException e) {
              Log.e(TAG, "Can not get body text for message " + messageId, e);
              updateStatusByLocation(location, 3);
              success = false;
            }
          }
        }
      }

      // Reset so that onResult counts only the attachments saved in this run.
      message.attachments = new ArrayList();
      Iterator iterator = attachmentParts.iterator();
      while (iterator.hasNext()) {
        Part part = (Part) iterator.next();
        checkState();
        String location = fetchRequestedPart(folder, profile, part, msg);
        if (location != null) {
          Attachment attachment = new Attachment();
          try {
            MimePartLoader.saveAttachment(context, attachment, part);
            attachment.location = location;
            saveAttachmentRecord(message.id, attachment);
            message.attachments.add(attachment);
            updateStatusByLocation(location, 2);
            pendingNames.remove(location);
          } catch (MessageException e) {
            Log.e(TAG, "Fail to save " + location + " file " + " for message " + messageId, e);
            updateStatusByLocation(location, 3);
            success = false;
          } catch (IOException e) {
            Log.e(TAG, "Fail to save " + location + " file " + " for message " + messageId, e);
            updateStatusByLocation(location, 3);
            success = false;
          }
        }
      }
      // A requested location that matched no part on the server also makes the run fail.
      if (!pendingNames.isEmpty()) {
        success = false;
      }
      // The server copy is removed only when every requested part was saved.
      if (success) {
        markDeleted(folder, msg);
        // closeInbox runs only after a successful delete; closeQuietly follows in every case.
        closeInbox(folder);
      }
      closeQuietly(folder);
    }
    return success;
  }

  @Override
  protected void doTransaction() throws MessageException{
    connectToStore();
    // The timer starts after connecting, so connection time does not count toward the 20 minutes.
    // When it fires, ContinuousTimeoutTask cancels this transaction with code 3.
    timeoutTimer = new Timer();
    timeoutTimer.schedule(new ContinuousTimeoutTask(this), TIMEOUT);
    if (retrieveRequestedParts()) {
      resultCode = 2;
    }
  }

  @Override
  protected void onFinished() {
    if (!isSpam) {
      NotificationHelper.showMessage(context, null);
    }
  }

}
