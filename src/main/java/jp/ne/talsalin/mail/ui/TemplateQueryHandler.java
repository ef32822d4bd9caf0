/*
 * Receives the results of asynchronous template queries. For token 1 it swaps the cursor into the
 * activity's adapter and then starts the preinstall service with the template detector action;
 * TemplateDetectorReceiver handles that service's finish broadcast.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import jp.ne.talsalin.mail.preinstall.PreinstallService;

final class TemplateQueryHandler extends AsyncQueryHandler {
    final TemplateActivity activity;

    public TemplateQueryHandler(TemplateActivity activity,
            ContentResolver resolver) {
        super(resolver);
        this.activity = activity;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        super.onQueryComplete(token, cookie, cursor);
        // Results for any other token get only the base class handling.
        if (1 == token) {
            this.activity.adapter.changeCursor(cursor);
            Intent detect = new Intent(activity,
                    PreinstallService.class);
            detect.setAction("jp.ne.talsalin.mail.preinstall.TEMPLATE_DETECTOR");
            activity
                    .startService(detect);

        }
    }
}
