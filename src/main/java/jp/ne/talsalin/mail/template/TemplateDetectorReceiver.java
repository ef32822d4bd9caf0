/*
 * Starts PreinstallService with the TEMPLATE_DETECTOR action when a media-mounted broadcast
 * reports the primary external storage root. The broadcast is ignored when its refresh_gallery
 * extra is true.
 */
package jp.ne.talsalin.mail.template;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import jp.ne.talsalin.mail.preinstall.PreinstallService;

public class TemplateDetectorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)
                && !intent.getBooleanExtra("jp.ne.talsalin.mail.util.PreinstallUtil.refresh_gallery",
                false)) {
            Uri uri = intent.getData();
            String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
            // Both the scheme and the exact path must match, so a mount of any other volume or
            // subdirectory starts nothing.
            if (uri.getScheme().equals("file") && externalStoragePath.equals(uri.getPath())) {
                Intent start = new Intent(context, PreinstallService.class);
                start.setAction("jp.ne.talsalin.mail.preinstall.TEMPLATE_DETECTOR");
                context.startService(start);
            }
        }
    }
}
