/*
 * Shows an SMS delivered as a PDU extra in a non-cancelable alert with Save and Cancel buttons,
 * and can store it as a mail record. A handler message with what 1 is scheduled for a deadline
 * five minutes after display, and the deadline is kept across recreation through the saved state.
 * onStart schedules that message, or sends it at once when the deadline has passed, and onStop
 * removes it. Storing either inserts a new record or, for a replace message, updates the record
 * that matches the sender and protocol identifier.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Config;
import android.util.Log;
import android.view.Window;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.rule.RuleManager;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.model.MessageBody;
import jp.ne.talsalin.mail.provider.EmailProvider;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.MessageUtil;

public class ClassZeroActivity extends Activity {
	/**
	 * Eighteen: twice the nine-space pad used in onCreate.
	 */
	private static final int paddingLength = "         ".length() * 2;
	private static final String[] MESSAGE_ID_PROJECTION = { "Message._id" };
	private SmsMessage smsMessage = null;
	boolean cancelled = false;
	private long timerFireTime = 0L;
	AlertDialog alertDialog = null;
	private Handler timerHandler = new ClassZeroFinishHandler(this);
	private final DialogInterface.OnClickListener cancelListener = new ClassZeroCancelListener(
			this);
	private final DialogInterface.OnClickListener saveListener = new ClassZeroConfirmListener(
			this);

	/**
	 * Looks for an existing SMS with the same originating address and protocol identifier. When
	 * one is found, its body text and message fields are updated in place and its URI is returned;
	 * otherwise, including when the cursor is null, a new record is inserted. The cursor is closed
	 * in finally, even on the early return.
	 */
	private Uri storeMessage(SmsMessage message) {
		String[] selectionArgs = {
				message.getOriginatingAddress(),
				Integer.toString(message.getProtocolIdentifier()) };
		Cursor cursor = ContentQueryHelper.query(this,
				getContentResolver(), MessageContract.smsUri,
				MESSAGE_ID_PROJECTION,
				"Address.address=? AND Message.protocol=?", selectionArgs,
				null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					long messageId = cursor.getLong(0);
					MessageBody body = MessageBody.load(this,
							messageId);
					body.text = message.getMessageBody();
					body.update(this, body.toContentValues());

					MailMessage builtMessage = buildMessageRecord(message,
							messageId);
					builtMessage.update(this, builtMessage.toContentValues());
					return builtMessage.getUri();
				}
			} finally {
				cursor.close();
			}
		}
		return insertNewMessage(message);
	}

	/**
	 * A positive id loads the stored record, so only the fields set here are overwritten; 0 starts
	 * an empty record. The record is marked unread and dated now, and the subject is replaced only
	 * by a non-empty pseudo subject.
	 */
	private MailMessage buildMessageRecord(SmsMessage message, long messageId) {
		MailMessage mailMessage;
		if (messageId > 0L) {
			mailMessage = MailMessage.load(this, messageId);
		} else {
			mailMessage = new MailMessage();
		}
		mailMessage.date = System.currentTimeMillis();
		mailMessage.protocol = message.getProtocolIdentifier();
		mailMessage.read = false;

		String subject = message.getPseudoSubject();
		if (!(TextUtils.isEmpty(subject))) {
			mailMessage.subject = subject;
		}
		mailMessage.replyPathPresent = message.isReplyPathPresent();
		mailMessage.serviceCenter = message.getServiceCenterAddress();
		return mailMessage;
	}

	/**
	 * Replace messages go through storeMessage, which may update an existing record; other
	 * messages are inserted as new.
	 */
	final void storeIncomingMessage() {
		Uri messageUri = null;
		if (this.smsMessage.isReplace()) {
			messageUri = storeMessage(this.smsMessage);
		} else {
			messageUri = insertNewMessage(this.smsMessage);
		}
		if ((this.cancelled) || (messageUri == null))
			return;
	}

	/**
	 * The rules and the spam check run before insert, so any changes they make to the record are
	 * what gets stored. Every record inserted here gets folderId -1 and messageType 2, and its
	 * snippet repeats the sanitized text.
	 */
	private Uri insertNewMessage(SmsMessage message) {
		MailMessage mailMessage = buildMessageRecord(message, 0L);
		mailMessage.folderId = -1L;
		mailMessage.textContent = AssetFileChecker.sanitize((CharSequence) MessageUtil.normalizeText(message.getDisplayMessageBody()));
		mailMessage.snippet = mailMessage.textContent;
		mailMessage.messageType = 2;

		String address = message.getOriginatingAddress();
		if (address != null) {
			ContactInfo contact = new ContactInfo();
			contact.type = 0;
			contact.parse(address);
			mailMessage.from = contact;
		}
		mailMessage.threadId = EmailProvider.getThreadId(this,
				mailMessage.from.address);
		RuleManager.getInstance(this).applyRules(mailMessage);
		MessageUtil.moveToSpamIfNeeded(this, mailMessage);
		return mailMessage.insert(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(
				SkinResourceManager
						.getDrawable("class_zero_background"));

		Intent intent = getIntent();
		byte[] pdu = intent.getByteArrayExtra("pdu");
		this.smsMessage = SmsMessage.createFromPdu(pdu);
		CharSequence messageBody = this.smsMessage.getMessageBody();
		String message = messageBody == null ? null : messageBody.toString();

		// A null or empty body finishes the activity without showing a dialog.
		if (TextUtils.isEmpty(message)) {
			finish();
		} else {
			// Short bodies are padded with nine spaces on each side. Example: "Hi" has length 2,
			// which is under 18, so it becomes 20 characters.
			if (message.length() < paddingLength) {
				message = "         " + message + "         ";
				messageBody = message;
			}
			// Uptime is used because sendEmptyMessageAtTime measures its target time on the same
			// uptime clock.
			long nowTime = SystemClock.uptimeMillis();
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
					.setMessage(messageBody)
					.setPositiveButton(R.string.save, this.saveListener)
					.setNegativeButton(android.R.string.cancel,
							this.cancelListener).setCancelable(false);
			this.alertDialog = dialogBuilder.show();
			this.timerFireTime = (nowTime + 1000L * 60L * 5L);
			// A saved deadline replaces the fresh one, so recreating the activity does not restart
			// the five minutes.
			if (savedInstanceState != null) {
				this.timerFireTime = savedInstanceState
						.getLong("timer_fire", this.timerFireTime);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("timer_fire", this.timerFireTime);
		if (Config.DEBUG) {
			Log.d("display_00",
					"onSaveInstanceState time = "
							+ Long.toString(this.timerFireTime) + " "
							+ toString());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		long nowTime = SystemClock.uptimeMillis();
		// A deadline that has already passed, including one that passed while the activity was
		// stopped, fires message 1 immediately.
		if (this.timerFireTime <= nowTime) {
			this.timerHandler.sendEmptyMessage(1);
		} else {
			this.timerHandler.sendEmptyMessageAtTime(1, this.timerFireTime);
			if (Config.DEBUG) {
				Log.d("display_00",
						"onRestart time = " + Long.toString(this.timerFireTime)
								+ " " + toString());
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The pending timer message is dropped while the activity is stopped, and onStart
		// schedules it again from timerFireTime.
		this.timerHandler.removeMessages(1);
		if (Config.DEBUG) {
			Log.d("display_00",
					"onStop time = " + Long.toString(this.timerFireTime) + " "
							+ toString());
		}
	}
}
