/*
 * On click, opens the composer's file attachment in another app through an ACTION_VIEW intent
 * carrying the attachment's URI, its MIME type and a read-permission grant.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import java.util.List;

class OpenAttachmentClickListener implements View.OnClickListener {

    final FileAttachmentComposerView view;

    OpenAttachmentClickListener(FileAttachmentComposerView v) {
        view = v;
    }

    @Override
    public void onClick(View v) {
        PackageManager pm = view.context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(view.attachment.uri, view.attachment.mimeType);
        // Resolving first means startActivity is reached only when some activity handles this URI
        // and type; with no match, the click does nothing.
        List<ResolveInfo> resolves = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolves.size() > 0) {
            view.context.startActivity(intent);
        }        
    }
    
}
