/*
 * Link match filter for phone numbers. It rejects matches that touch a cached link range, accepts
 * "tel:" text outright, and otherwise requires 10 to 24 digits.
 */
package jp.ne.talsalin.mail.util;

import android.text.util.Linkify;

import java.util.Vector;

/**
 * Filter doesn't allow laps.
 */
final class PhoneNumberMatchFilter implements Linkify.MatchFilter {

	@Override
	public final boolean acceptMatch(CharSequence s, int start, int end) {
		for (int[] i : (Vector<int[]>) MessageUtil.linkCache) {
			if ((i[0] <= start && start <= i[1]) || (i[0] <= end && end <= i[1]))
				return false;
		}
		if (s.subSequence(start, end).toString().startsWith("tel:"))
			return true;

		// accept only 10 to 24 digits.
		int count = 0;
		// start is reused as the cursor, and only the characters 0–9 are counted.
		for (; start < end; start++)
			if ('0' <= s.charAt(start) && s.charAt(start) <= '9')
				count++;
		// "090-1234-5678" has 11 digits and passes; "123-4567" has 7 and is rejected.
		if (count < 10 || 24 < count)
			return false;

		return true;
	}
}
