/*
 * Adds phone number, last-used time and type column names to the inherited BaseColumns constants.
 */
package jp.ne.talsalin.mail.provider;

import android.provider.BaseColumns;

public interface RecentRecipientColumns extends BaseColumns {
	public static final String PHONE_NUMBER = "phone_number";
	public static final String LAST_USED_TIME = "last_used_time";
	public static final String TYPE = "type";
}
