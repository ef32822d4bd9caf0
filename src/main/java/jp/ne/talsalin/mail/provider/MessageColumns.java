/*
 * Names the Message table and its column keys as string constants, which MessageContract inherits
 * and uses to build its projection arrays and its table-qualified _ID.
 */
package jp.ne.talsalin.mail.provider;

import android.provider.BaseColumns;

/**
 * メッセージ関連のINTERFACE
 */
public interface MessageColumns extends BaseColumns {
	/**
	 * MessageContract prefixes this table name to _ID in queuedColumns, giving "Message._id".
	 */
	public static final String MESSAGE_TABLE = "Message";
	public static final String DISPLAY_NAME = "displayName";
	public static final String TIME_STAMP = "timeStamp";
	public static final String SUBJECT = "subject";
	public static final String FLAG_READ = "flagRead";
	public static final String FLAG_LOADED = "flagLoaded";
	public static final String FLAG_PRIORITY = "flagPriority";
	public static final String FLAG_ATTACHMENT = "flagAttachment";
	/**
	 * The stored names mix styles: this one, MESSAGE_TYPE and the two retry columns use
	 * underscores while most use camelCase, so refer to columns through these constants rather
	 * than retyping the strings.
	 */
	public static final String MESSAGE_FLAGS = "msg_flags";
	public static final String SERVER_ID = "syncServerId";
	public static final String MESSAGE_ID = "messageId";
	public static final String FOLDER_ID = "folderId";
	public static final String SERVER_TIMESTAMP = "syncServerTimeStamp";
	public static final String THREAD_ID = "threadId";
	public static final String LOCKED = "locked";
	/**
	 * ADDRESS and TEXT_CONTENT are not part of MessageContract.messageColumns; a query that needs
	 * them has to use queuedColumns, and ADDRESS is also in threadSummaryColumns.
	 */
	public static final String ADDRESS = "address";
	public static final String PROTOCOL = "protocol";
	public static final String REPLY_PATH_PRESENT = "replyPathPresent";
	public static final String SERVICE_CENTER = "serviceCenter";
	public static final String SNIPPET = "snippet";
	public static final String STATUS = "status";
	public static final String TEXT_CONTENT = "textContent";
	public static final String MESSAGE_TYPE = "msg_type";
	public static final String MESSAGE_TRANSACTION_ID = "mmsTransId";
	public static final String FLAG_DELIVERY_REPORT = "flagDeliveryReport";
	public static final String NOTIFIED_NEW_ADDRESS = "notifiedNewEmailAddress";
	public static final String RETRY_COUNT = "retry_count";
	public static final String RETRY_AT = "retry_at";
}
