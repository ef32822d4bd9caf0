package jp.ne.talsalin.mail.hwentryui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Entry from a notification while the application is not in the foreground:
 * opens the screen the notification stands for and finishes.
 */
public class InBoxEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean simpleMode = MessageUtil.shouldShowSimpleUi(this);
        Intent intent = MessageUtil.resolveTargetIntent(this, getIntent(), simpleMode);
        // No screen could be resolved from the notification's intent, so the compose screen is
        // opened instead.
        if (intent == null) {
            intent = MessageUtil.createComposeIntent(this, simpleMode, false);
        }
        // The compose intent may be null as well; then nothing is started.
        if (intent != null) {
            startActivity(intent);
        }
        // Finishes whether or not a screen was started, so this entry never stays on the back
        // stack.
        finish();
    }

}
