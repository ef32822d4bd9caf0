/*
 * Provides the template URI and a projection of _ID followed by all seven TemplateColumns names in
 * their declaration order, so cursor column indexes follow that same sequence.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * テンプレート関連のCONTARCT
 */
public final class TemplateContract implements TemplateColumns {
	public static final Uri templateUri = Uri.parse(MessageUris.baseUri + "/template");
	public static final String[] templateColumns = {
		BaseColumns._ID,
		TemplateColumns.TITLE,
		TemplateColumns.FILE_PATH,
		TemplateColumns.SIZE,
		TemplateColumns.CREATE_TIME,
		TemplateColumns.LAST_USED_TIME,
		TemplateColumns.FLAG_VIEW,
		TemplateColumns.THUMBNAIL_PATH
	};
}
