package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.os.Bundle;

/**
 * Lists the mail of all inbox folders.
 */
public class InboxAllMessageListActivity extends InboxMessageListActivity {

    @Override
    protected int getFolderIdExtra() {
        return -4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleRetrieveIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleRetrieveIntent(intent);
    }

}
