/*
 * Names the address table's URIs and column list in the decoremail provider; each lower-case field
 * holds the same object as its upper-case counterpart.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AddressContract implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse(MessageUris.baseUri + "/address");
	public static final Uri contentUri = CONTENT_URI;
	public static final Uri messageAddressUri = Uri.parse(MessageUris.baseUri + "/address/message");

	public static final String[] PROJECTION = {
		BaseColumns._ID,
		"msg_id",
		"address_type",
		"address",
		"display_name",
		"contact_id"
	};
	public static final String[] projection = PROJECTION;
}
