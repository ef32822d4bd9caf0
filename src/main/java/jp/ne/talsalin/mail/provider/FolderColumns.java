/*
 * Defines the folder table URI; folderUri aliases CONTENT_URI and BaseColumns adds the _ID column
 * name.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public interface FolderColumns extends BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse(MessageUris.baseUri + "/folder");
	public static final Uri folderUri = CONTENT_URI;
}
