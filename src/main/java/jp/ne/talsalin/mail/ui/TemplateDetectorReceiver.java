/*
 * Hides the activity's loading progress bar when the template detector run, which
 * TemplateQueryHandler starts after the template query, broadcasts that it has finished.
 */
package jp.ne.talsalin.mail.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

class TemplateDetectorReceiver extends BroadcastReceiver {
    final TemplateActivity activity;

    TemplateDetectorReceiver(TemplateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if ("jp.ne.talsalin.mail.preinstall.TEMPLATE_DETECTOR_FINISHED".equals(intent.getAction())) {
            this.activity.loadProgressBar.setVisibility(View.GONE);
        }
    }
}
