/*
 * Downloads messages from a remote mail folder into the local message provider one at a time, and
 * reports progress and results through notifications. doTransaction connects and calls
 * retrieveMessages, which opens the inbox, picks the messages and runs retrieveOneMessage on each:
 * headers and structure first, then a whole or partial body depending on fetchMode, then
 * finishMessage, which drops stale local copies, stores the message and updates progress.
 * pendingMessage and currentMessage are shared under lock with onResult, so a message whose
 * headers were already read can still be stored when its fetch fails or onResult runs mid-message.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;

import mailstore.core.mime.MimePartLoader;
import mailstore.core.mime.store.FetchItem;
import mailstore.core.mime.store.FetchProfile;
import mailstore.core.mime.store.Folder;
import mailstore.core.mime.store.MessageException;
import mailstore.core.mime.store.Part;
import mailstore.core.mime.store.RemoteMessage;
import mailstore.core.mime.store.util.PartCollector;
import jp.ne.talsalin.mail.AppException;
import jp.ne.talsalin.mail.model.CursorBinder;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.MailUris;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.util.MailPrefs;
import jp.ne.talsalin.mail.util.MessageUtil;

public class RetrieveMailTransaction extends AbstractTransaction {

  private static final String TAG = "RetrieveMailTransaction";
  /**
   * 20 * 60 * 1000 = 1,200,000 ms, or twenty minutes, scheduled on a fresh timer for each message
   * in retrieveOneMessage.
   */
  private static final int TIMEOUT = 20 * 60 * 1000;
  /**
   * Byte limit compared against either the whole message size or the summed size of its text
   * parts; a message over it keeps only its headers.
   */
  private static final int MAX_SIZE_OF_ONE_MESSAGE_BODY = 3100000;
  private final String serverIdFilter;

  private RetrieveHandler handler;
  /**
   * Created lazily in retrieveMessages; its size is the received count passed to progress updates.
   */
  private ArrayList receivedUris;
  /**
   * Set once a stored message is outside the spam folder, or when onResult stores a pending
   * message; it decides whether new-mail notifications are shown.
   */
  private boolean anyReceived;
  /**
   * 0 fetches the whole body if small, 1 fetches text parts, and any other value fetches headers
   * only; 2 also changes what discardDuplicates keeps.
   */
  private final int fetchMode;
  private boolean background;

  /**
   * Guards currentMessage and pendingMessage, which both the retrieve loop and onResult read and
   * clear.
   */
  private Object lock = new Object();
  private RemoteMessage currentMessage;
  /**
   * Non-null from the header save until finishMessage, so cleanup code can store a message whose
   * body fetch never completed.
   */
  private MailMessage pendingMessage;

  public RetrieveMailTransaction(Context context, int id, int type, int mode) {
    super(context, id);
    this.type = type;
    this.fetchMode = mode;
    this.serverIdFilter = null;
    // The switch in initTaskRecord reads this.type, not its parameter, so type must be assigned
    // before this call.
    initTaskRecord(context, id, type,  mode);
  }

  public RetrieveMailTransaction(Context context, int id, int type, int mode, String serverIdFilter) {
    super(context, id);
    this.type = type;
    this.fetchMode = mode;
    this.serverIdFilter = serverIdFilter;
    initTaskRecord(context, id, type,  mode);
  }

  public RetrieveMailTransaction(Context context, int id, int type, int mode, String serverIdFilter, boolean background) {
    this(context, id, type, mode, serverIdFilter);
    this.background = background;
  }

  // Fetches the text parts only, skipping html parts, while they stay within the size limit.
  private void fetchBodyParts(Folder target, RemoteMessage msg, MailMessage message, int msgSize) {
    // Example: with no attachments and no html part, the whole body is fetched if msgSize ≤
    // 3,100,000 and loadState becomes 1. Otherwise the non-html parts are summed; parts of
    // 1,000,000 and 2,500,000 give 3,500,000, so nothing is fetched and loadState stays 0.
    int sum = 0;
    ArrayList bodyParts = new ArrayList();
    ArrayList attachmentParts = new ArrayList();
    PartCollector.collectParts(msg, bodyParts, attachmentParts);
    PartCollector.prepareAttachments(attachmentParts);
    if (!bodyParts.isEmpty()) {
      FetchProfile fp = new FetchProfile();
      ArrayList nonHtmlParts = new ArrayList();
      boolean hasHtml = false;
      for (Object obj: bodyParts) {
        Part mp = (Part) obj;
        if ("text/html".equalsIgnoreCase(mp.getMimeType())) hasHtml = true;
        else nonHtmlParts.add(mp);
      }
      if (attachmentParts.isEmpty()) {
        // A message without attachments that is over the limit gets no body at all, even if its
        // text parts alone are small.
        if (msgSize > MAX_SIZE_OF_ONE_MESSAGE_BODY) return;
        if (!hasHtml) {
          fp.add(FetchItem.BODY);
          target.fetch(msg, fp);
          message.loadState = 1;
          return;
        }
      }
      for (Object obj: nonHtmlParts) {
        sum += ((Part)obj).getSize();
      }
      if (sum <= MAX_SIZE_OF_ONE_MESSAGE_BODY) {
        fp.addAll(nonHtmlParts);
        target.fetch(msg, fp);
        message.loadState = 2;
      }
    }
  }

  /**
   * Fills the given message from msg's headers and from whatever body text and attachments were
   * fetched, applies rules, writes it with update, then runs phone-number and spam handling.
   * retrieveOneMessage calls it once right after the headers and again through finishMessage.
   */
  private void saveMessage(RemoteMessage msg, MailMessage pendingMessage) {
    MimePartLoader.loadHeaders(context, msg, pendingMessage);
    // Level 2 is Log.VERBOSE.
    if (Log.isLoggable("Mail.app", 2)) {
      Log.v(TAG, "Received the new mail X-Mms-Transaction-ID =" + pendingMessage.transactionId +
              ".      Message.from = " + (pendingMessage.from == null ? "" : new StringBuilder()
              .append(pendingMessage.from.address)
              .append("      Message.subject = ")
              .append(pendingMessage.subject)
              .toString()));
    }
    pendingMessage.applyDefaults(this.context);
    ArrayList bodyParts = new ArrayList();
    ArrayList attachmentParts = new ArrayList();
    PartCollector.collectParts(msg, bodyParts, attachmentParts);
    PartCollector.prepareAttachments(attachmentParts);
    if (bodyParts.size() > 0) {
      MimePartLoader.loadBodyText(pendingMessage, bodyParts);
      saveBodyText(pendingMessage);
    }
    // Attachments are also loaded when none were collected but the message already lists some.
    if (attachmentParts.size() > 0 || !pendingMessage.attachments.isEmpty()) {
      MimePartLoader.loadAttachments(context, pendingMessage, attachmentParts);
    }
    ruleManager.applyRules(pendingMessage);
    pendingMessage.update(context);
    MessageUtil.updateRecentPhoneNumber(context, pendingMessage);
    MessageUtil.moveToSpamIfNeeded(context, pendingMessage);
  }

  /**
   * If discardDuplicates keeps an earlier partial copy, the new message is neither saved nor added
   * to receivedUris. With msg null, as in the cleanup paths, only the settings update and URI
   * bookkeeping run on the already saved pendingMessage.
   */
  private void finishMessage(RemoteMessage msg, MailMessage pendingMessage, boolean partial, String serverId) {
    boolean discardSelf = false;
    if (serverId != null) {
      discardSelf = discardDuplicates(serverId, partial);
    }

    Log.v("ReceiveTransaction", "discardSelf=" + discardSelf);
    if (!discardSelf) {
      if (msg != null) {
        saveMessage(msg, pendingMessage);
      }
      if ((pendingMessage.getAccount(this.context) != null) && (!TextUtils.isEmpty(pendingMessage.receiverAddress))) {
        new MailSettings(this.context).setLocalMailAddress(pendingMessage.receiverAddress);
      }
      receivedUris.add(pendingMessage.getUri());
    }
    if (!anyReceived) {
      anyReceived = !MessageUtil.isSpamFolderId(pendingMessage.folderId);
    }
    // Example: total 3 with one discarded becomes 2; once the total is 1 and exactly one URI was
    // received, that URI is recorded as the state's message URI.
    if (1 != type) {
      if (discardSelf) {
        state.setTotalCount(state.getTotalCount() - 1);
      }
      if ((state.getTotalCount() == 1) && (this.receivedUris.size() == 1)) {
        state.setMessageUri((Uri) this.receivedUris.get(0));
      }
      onProgressUpdate(this.receivedUris.size(), this.type);
    }
  }

  /**
   * Creates the handler on the main looper so sendHandlerMessage posts to the main thread. Type 1
   * first deletes old type-6 records with status 2 or 3; types 2 and 3 insert records 1 and 2, and
   * other types insert none.
   */
  private void initTaskRecord(Context ctx, int id, int requestType, int mode) {
    anyReceived = false;
    handler = new RetrieveHandler(this, this.context.getMainLooper());
    switch (type) {
      case 1:
        ContentResolver cr = this.context.getContentResolver();
        cr.delete(MailUris.CONTENT_URI, "(status=3 OR status=2) AND type=6", null);
        insertRecord(6);
        break;
      case 2:
        insertRecord(1);
        break;
      case 3:
        insertRecord(2);
        break;
    }
  }


  // Removes stale local copies of the message; returns true when a partial copy should be kept.
  private boolean discardDuplicates(String serverId, boolean partial) {
    // Local copies with loadState 0 are always deleted; loadState 2 copies are deleted when
    // fetchMode is not 2 and this fetch is not partial, and kept with true returned when fetchMode
    // is 2. Example: fetchMode 1 with partial true leaves a loadState 2 copy in place but returns
    // false. loadState 1 copies are never touched.
    boolean found = false;
    MailMessage[] messages = loadMessagesByServerId(serverId);
    if ((messages != null) && (messages.length > 0)) {
      ContentResolver cr = this.context.getContentResolver();
      for (MailMessage message : messages) {
        if (message.loadState == 0) {
          cr.delete(message.getUri(), null, null);
        } else if ((2 == message.loadState) && (this.fetchMode != 2) && (!partial)) {
          cr.delete(message.getUri(), null, null);
        } else if ((2 == message.loadState) && (this.fetchMode == 2)) {
          found = true;
        }
      }
    }
    return found;
  }

  private void fetchBodyIfSmall(Folder target, RemoteMessage msg, MailMessage message, int msgSize) {
    if (msgSize <= MAX_SIZE_OF_ONE_MESSAGE_BODY) {
      FetchProfile fetchProfile = new FetchProfile();
      fetchProfile.add(FetchItem.BODY);
      target.fetch(msg, fetchProfile);
      message.loadState = 1;
    }
  }

  /**
   * Returns null when the query yields no cursor, else an array sized to the row count.
   */
  private MailMessage[] loadMessagesByServerId(String serverId) {
    MailMessage[] messages = null;
    Cursor c = this.context.getContentResolver().query(MessageContract.CONTENT_URI, MessageContract.CONTENT_PROJECTION, "syncServerId=?", new String[]{serverId}, null);
    if (c != null) {
      try {
        messages = new MailMessage[c.getCount()];
        int count = 0;
        while (c.moveToNext()) {
          messages[count] = ((MailMessage)CursorBinder.bind(c, MailMessage.class));
          count++;
        }
      } finally {
        c.close();
      }
    }

    return messages;
  }

  /**
   * Posts what=1 with the given text; nothing is sent if the handler is null.
   */
  private void sendHandlerMessage(String content) {
    if (this.handler != null) {
      Message msg = Message.obtain();
      msg.obj = content;
      msg.what = 1;
      this.handler.sendMessage(msg);
    }
  }

  /**
   * Type 3 reads by position from 1 to the message count and returns null for an empty folder;
   * other types look up every UID in the folder.
   */
  private RemoteMessage[] selectMessagesToFetch(Folder folder) {
    RemoteMessage[] messages = null;
    if (this.type == 3) {
      int count = folder.getMessageCount();
      if (count >= 1) {
        messages = folder.getMessages(1, count, null);
      }
    } else {
      messages = folder.getMessages(folder.getUids(), null);
    }

    return messages;
  }

  /**
   * Returns true for an empty folder or when at least one message was stored; an exception of type
   * 11 or an AppException ends the loop.
   */
  private boolean retrieveMessages() throws MessageException {
    boolean success = false;
    folder = openInbox(serverUrl);
    RemoteMessage[] messages = selectMessagesToFetch(folder);
    if ((messages == null) || (messages.length == 0)) {
      closeQuietly(folder);
      return true;
    }

    if (this.receivedUris == null) {
      this.receivedUris = new ArrayList();
    }
    // Example: 2 URIs from an earlier run plus 5 new messages gives a total of 7.
    state.setTotalCount(this.receivedUris.size() + messages.length);
    if (1 != type) {
      onProgressUpdate(0, type);
    }

    for (RemoteMessage message : messages) {
      try {
        retrieveOneMessage(message);
        success = true;
      } catch (MessageException e) {
        if (e.getExceptionType() == 11) {
          throw e;
        }
      } catch (AppException appEx) {
        throw appEx;
      } catch (Exception ex) {
        // the failed message is skipped and the next one is tried
      } finally {
        // a message whose headers were already read is stored even if its body failed
        synchronized (lock) {
          if (pendingMessage != null) {
            try {
              // Passed as partial with msg null, so the copy saved after the headers is kept as
              // is.
              finishMessage(null, pendingMessage, true, message.getUid());
              success = true;
            } catch (Exception e) {
              logError(e);
            }
            pendingMessage = null;
          }
        }
      }
    }
    closeInbox(folder);
    closeQuietly(folder);
    return success;
  }

  /**
   * The timer is cancelled in finally even if a fetch throws. Headers are saved under lock before
   * the body fetch, so a failure afterwards still leaves pendingMessage for the cleanup in
   * retrieveMessages or onResult.
   */
  private void retrieveOneMessage(RemoteMessage msg) throws MessageException {
    int msgSize = folder.getMessageSize(msg.getUid());
    MailMessage m = new MailMessage();
    timeoutTimer = new Timer();
    timeoutTimer.schedule(new RetrieveTimeoutTask(this), TIMEOUT);
    try {
      synchronized (lock) {
        currentMessage = msg;
        fetchHeaders(folder, msg, m);
        pendingMessage = new MailMessage();
        saveMessage(msg, pendingMessage);
      }
      if (this.fetchMode == 0) {
        fetchBodyIfSmall(folder, msg, m, msgSize);
      } else if (this.fetchMode == 1) {
        fetchBodyParts(folder, msg, m, msgSize);
      }
    } finally {
      timeoutTimer.cancel();
    }

    synchronized (lock) {
      finishMessage(msg, m, this.fetchMode == 1, msg.getUid());
      pendingMessage = null;
      currentMessage = null;
    }

    // Only messages whose whole body was fetched (loadState 1) are passed to markDeleted; partial
    // fetches are left alone.
    if (m.loadState == 1) {
      markDeleted(folder, msg);
    }
  }

  protected void fetchHeaders(Folder target, RemoteMessage msg, MailMessage message) {
    FetchProfile fetchProfile = new FetchProfile();
    fetchProfile.add(FetchItem.HEADER);
    fetchProfile.add(FetchItem.STRUCTURE);
    target.fetch(msg, fetchProfile);
    message.loadState = 0;
  }

  @Override
  protected void onProgressUpdate(int current, int max) {
    super.onProgressUpdate(current, max);
    // Type 2 additionally refreshes the progress notification with the total and received counts.
    if (2 == type) {
      NotificationHelper.showReceiveProgress(this.context, state.getTotalCount(), state.getReceivedCount(), this.anyReceived);
    }
  }

  @Override
  protected void onResult(int code, String message) {
    // Code 2 is the success path; any other code first stores a pending message, then picks
    // notifications by type and the background flag.
    if (2 == code) {
      if (this.type == 2) {
        NotificationHelper.showReceiveProgress(this.context, state.getTotalCount(), state.getReceivedCount(), this.anyReceived);
      }
      if (this.anyReceived) {
        NotificationHelper.notifyNewMessage(this.context, true);
      }
      if (this.type == 1) {
        MessageUtil.saveHasNewMail(this.context, false);
      }
    } else {
      synchronized (lock) {
        if (pendingMessage != null) {
          try {
            finishMessage(null, pendingMessage, true, currentMessage != null ? currentMessage.getUid() : null);
            anyReceived = true;
          } catch (Exception e) {
            logError(e);
          }
          pendingMessage = null;
          currentMessage = null;
        }
      }

      if (!isCancelled()) {
        int haveReceived = state.getReceivedCount();
        // Example: total 7 and received 4 give needReceive 3.
        int needReceive = state.getTotalCount() - state.getReceivedCount();
        // A background run notifies only if something was received.
        if ((!this.background) || (this.anyReceived)) {
          if (this.anyReceived) {
            switch (type) {
              case 2:
                NotificationHelper.showReceivedCount(this.context, haveReceived, needReceive);
                break;
              default:
                NotificationHelper.notifyNewMessage(this.context, true);
                break;
            }
          } else if ((this.type == 2) && (state.getTotalCount() > 0)) {
            MessageUtil.saveHasNewMail(this.context, true);
            sendHandlerMessage(message);
          }
        }

        if (this.type == 1 && 6 == code) {
          MailPrefs.showWifiDialog(this.context);
        }
      } else {
        // A cancelled run shows the server-mail notification with 123 instead.
        NotificationHelper.notifyServerMail(this.context, 123);
      }
    }
  }

  @Override
  public boolean matchesRequest(int requestType, long requestId) {
    // Matches on type alone; requestId is not compared.
    return requestType == getType();
  }

  @Override
  protected void doTransaction() throws MessageException {
    // Checked before connecting, so nothing is fetched while backup or restore runs.
    if (new MailSettings(this.context).isBackupRestoreRunning()) {
      throw new MessageException("Try to receive mail when backup or restore is ongoing.");
    }
    connectToStore();
    if (retrieveMessages()) {
      // resultCode is set to 2 only when retrieveMessages reports success; otherwise it keeps its
      // prior value.
      resultCode = 2;
    }
  }

  @Override
  protected void onFinished() {
    // A handler message with null content is posted only for foreground runs that received mail.
    if ((this.anyReceived) && (!this.background)) {
      sendHandlerMessage(null);
    }
  }
}
