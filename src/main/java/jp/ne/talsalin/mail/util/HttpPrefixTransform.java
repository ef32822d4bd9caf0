package jp.ne.talsalin.mail.util;

import android.text.util.Linkify;

import java.util.regex.Matcher;

final class HttpPrefixTransform implements Linkify.TransformFilter {

	// add http if there is no protocol part.
	@Override
	public String transformUrl(Matcher match, String url) {
		return url.contains("://") ? url : "http://" + url;
	}
}
