/*
 * Opens the settings tabs with both isSimpleMode and hideSimpleMode returning true, then right
 * after creation starts MessageMainActivity for result under request code 4096 with the
 * not_launch_from_main_entry extra. A RESULT_CANCELED reply closes these tabs as well; other
 * replies for that code are ignored, and other codes go to SettingTabsActivity.
 */
package jp.ne.talsalin.mail.simpleui;

import android.content.Intent;
import android.os.Bundle;

import jp.ne.talsalin.mail.ui.MessageMainActivity;
import jp.ne.talsalin.mail.ui.SettingTabsActivity;

public class SimpleSettingTabsActivity extends SettingTabsActivity {

    @Override
    protected boolean isSimpleMode() {
        return true;
    }

    @Override
    protected boolean hideSimpleMode() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        switch (requestCode) {
        case 4096:
            if (resultCode == RESULT_CANCELED) {
                // メール画面でRESULT_CANCELEDが返る場合は終了する
                finish();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // メール画面を結果待ちで起動する
        Intent messageMainIntent = new Intent(this,
                MessageMainActivity.class).putExtra(
                "not_launch_from_main_entry", true);
        startActivityForResult(messageMainIntent,
                4096);
    }
}
