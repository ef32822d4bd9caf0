/*
 * Shared base for mail-receiving transactions. It connects to the incoming store and keeps the
 * open folder in a field that subclasses set and cleanup closes. It also writes progress into the
 * transaction record, deletes a server message by flag and expunge, and copies body text into the
 * body provider row. Subclasses call connectToStore first, because it fills serverUrl, which they
 * need to open the folder.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import mailstore.core.mime.store.Flag;
import mailstore.core.mime.store.Folder;
import mailstore.core.mime.store.MessageException;
import mailstore.core.mime.store.RemoteMessage;
import jp.ne.talsalin.mail.AppException;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.BodyContract;
import jp.ne.talsalin.mail.rule.RuleManager;

public abstract class AbstractTransaction extends jp.ne.talsalin.mail.transaction.MailTransaction {

  public RuleManager ruleManager;
  protected Folder folder;

  public AbstractTransaction(Context context, int id) {
    super(context, id);
    this.ruleManager = RuleManager.getInstance(context.getApplicationContext());
  }

  /**
   * Only current is stored and max is ignored; the record is rewritten with status 1 on every
   * call.
   */
  protected void onProgressUpdate(int current, int max) {
    state.setReceivedCount(current);
    updateRecord(1);
  }

  @Override
  protected void cleanup() {
    closeFolder(folder);
    stopConnectivity();
  }

  protected void connectToStore() throws MessageException {
    // Connectivity is started before the route check, and serverUrl must be set before
    // ensureRouteToHost uses it.
    startConnectivity();
    serverUrl = getIncomingUrl();
    ensureRouteToHost(serverUrl);
  }

  protected void markDeleted(Folder target, RemoteMessage msg) throws MessageException {
    try {
      target.setFlags(msg, new Flag[] { Flag.DELETED }, true);
      target.expunge();
    } catch (MessageException e) {
      closeFolder(target);
      switch (e.getExceptionType()) {
        case 10:
        case 11:
        case 1:
          throw e;
      }
    } catch (AppException e) {
      closeFolder(target);
      throw e;
    } catch (Exception e) {
      closeFolder(target);
    }
  }

  protected void saveBodyText(MailMessage message) {
    // Only non-empty fields are written, so a column that already holds text is not cleared by an
    // empty field. When all five fields are empty, no update runs; the row is matched by
    // body_messageKey equal to the message id.
    ContentValues values = new ContentValues();
    if (!TextUtils.isEmpty(message.textContent)) {
      values.put("textContent", message.textContent);
    }
    if (!TextUtils.isEmpty(message.htmlContent)) {
      values.put("htmlContent", message.htmlContent);
    }
    if (!TextUtils.isEmpty(message.textReply)) {
      values.put("textReply", message.textReply);
    }
    if (!TextUtils.isEmpty(message.htmlReply)) {
      values.put("htmlReply", message.htmlReply);
    }
    if (!TextUtils.isEmpty(message.introText)) {
      values.put("introText", message.introText);
    }
    if (values.size() > 0) {
      ContentQueryHelper.update(this.context, this.context.getContentResolver(), BodyContract.CONTENT_URI, values, "body_messageKey=" + message.id, null);
    }
  }
}
