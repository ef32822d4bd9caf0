/*
 * Lists the attachment table's URIs and columns in the decoremail provider; contentUri and
 * attachmentUri are the same object as CONTENT_URI, and attachmentsUri addresses attachments by
 * message.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AttachmentContract {
	public static final Uri CONTENT_URI = Uri.parse(MessageUris.baseUri + "/attachment");
	public static final Uri contentUri = CONTENT_URI;
	public static final Uri attachmentUri = CONTENT_URI;
	public static final Uri attachmentsUri = Uri.parse(MessageUris.baseUri + "/attachment/message");

	public static final String[] PROJECTION = {
		BaseColumns._ID,
		"_display_name",
		"mime_type",
		"_size",
		"contentId",
		"_data",
		"attchment_messageKey",
		"location",
		"encoding",
		"attachment_flags",
		"datetaken",
		"attachment_continue_download_status"
	};
	public static final String[] projection = PROJECTION;
}
