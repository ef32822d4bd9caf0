package jp.ne.talsalin.mail.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes the template browser when the SD card goes away, with the same result
 * as applying a template without a card.
 */
class MediaStateReceiver extends BroadcastReceiver {
    final TemplateActivity activity;

    MediaStateReceiver(TemplateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before finish() so the caller receives code 1.
        this.activity.setResult(1);
        this.activity.finish();
    }
}
