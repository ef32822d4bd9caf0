/*
 * Opens an unsupported attachment with an external viewer, granting read access to its URI.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

class OpenAttachmentClickListener2 implements android.view.View.OnClickListener {
	final UnsupportedAttachmentView view;

	OpenAttachmentClickListener2(UnsupportedAttachmentView unsupportedattachmentview) {
		view = unsupportedattachmentview;
	}

	public void onClick(View view1) {
		PackageManager packagemanager = view.context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(view.attachment.uri, view.attachment.mimeType);
		// The activity is started only when some app can handle the URI and MIME type, so with no
		// handler the click does nothing instead of throwing.
		java.util.List list = packagemanager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0)
		{
			view.context.startActivity(intent);
		}
	}
}
