/*
 * Link match filter that rejects matches directly after '@' and records each accepted range in
 * MessageUtil.linkCache, where the overlap filters check later matches against it.
 */
package jp.ne.talsalin.mail.util;

import android.text.util.Linkify;

/**
 * Filter rejects a match preceded by '@'.
 */
final class EmailExcludingMatchFilter implements Linkify.MatchFilter {

	@Override
	public final boolean acceptMatch(CharSequence s, int start, int end) {
		// A match at index 0 has no preceding character to test, so it is accepted and recorded
		// straight away.
		if (start == 0) {
			MessageUtil.linkCache.add(new int[] { start, end });
			return true;
		}
		// '@' abandonment.
		if (s.charAt(start - 1) == '@')
			return false;

		MessageUtil.linkCache.add(new int[] { start, end });
		return true;
	}
}
