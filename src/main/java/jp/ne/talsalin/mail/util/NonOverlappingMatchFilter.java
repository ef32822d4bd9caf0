/*
 * Link match filter that accepts a match only when neither of its ends falls inside a range
 * already in MessageUtil.linkCache, then records it.
 */
package jp.ne.talsalin.mail.util;

import android.text.util.Linkify;

import java.util.Vector;

/**
 * AutoLinkFilter : addLinksメソッドで使用される、重ならない範囲のリンクのみを追加するためのフィルタ
 */
final class NonOverlappingMatchFilter implements Linkify.MatchFilter {

	@Override
	public final boolean acceptMatch(CharSequence s, int start, int end) {
		for (int[] i : (Vector<int[]>) MessageUtil.linkCache) {
			// The bounds are inclusive. With [5,10] cached, a match [10,15] is rejected because
			// its start equals 10.
			if ((i[0] <= start && start <= i[1]) || (i[0] <= end && end <= i[1]))
				return false;
		}
		MessageUtil.linkCache.add(new int[] { start, end });
		return true;
	}
}
