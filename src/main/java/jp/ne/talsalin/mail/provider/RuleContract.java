/*
 * Holds the rules content URI, built from MessageUris.baseUri plus "/rules".
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;

public final class RuleContract implements RuleColumns {
	public static final Uri rulesUri = Uri.parse(MessageUris.baseUri + "/rules");
}
