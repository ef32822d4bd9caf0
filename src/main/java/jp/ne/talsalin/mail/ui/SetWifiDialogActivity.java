/*
 * Right after creation, opens a title-less window holding dialog 0: an alert with a skin icon and
 * a single OK button whose listener is built with this activity. Because the dialog is not
 * cancelable, the back key does not dismiss it.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;

/**
 * 
 * WiFiアカウント認証情報を取得できなかったときに
 * 表示されるダイアログ。スキンに対応したアイコンを表示する。
 *
 */
public class SetWifiDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        showDialog(0);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
         // WIFIアカウント認証情報取得不能
        case 0:
            return new AlertDialog.Builder(this)
                    .setIcon(SkinResourceManager.getDrawable("alert_dialog_icon"))
                    .setTitle(R.string.wifi_account_not_acquire_dialog_title)
                    .setMessage(R.string.wifi_account_not_acquire_dialog_message)
                    .setPositiveButton(R.string.alert_dialog_ok, new FinishOnClickListener(this))
                    .setCancelable(false)
                    .create();

        // Any other id yields no dialog.
        default:
            break;
        }
        return null;
    }
}
