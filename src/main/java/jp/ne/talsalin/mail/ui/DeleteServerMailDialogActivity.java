/*
 * Delete confirmation dialog with a checkbox for also deleting the server copy. onCreate sets the
 * alert icon and the title and finds the checkbox. onConfirmButtonClick then puts the checkbox
 * state into the result, while cancelling just finishes.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;

/**
 * Confirms deleting a mail and asks whether its copy on the server is deleted too.
 * Result: RESULT_OK with the extra "delete_server_mail".
 */
public class DeleteServerMailDialogActivity extends CustomDialogActivity {

    /**
     * Assigned in onCreate and read by onConfirmButtonClick.
     */
    private CheckBox deleteServerMailCheck;

    @Override
    protected View createContentView() {
        return LayoutInflater.from(this).inflate(R.layout.delete_server_mail_dialog_activity,
                null);
    }

    @Override
    protected void initDrawables() {
    }

    @Override
    protected void initColors() {
    }

    /**
     * 削除ボタンの場合の処理です。
     * 
     * @param view
     *            削除ボタンのView オブジェクト
     */
    public void onConfirmButtonClick(View view) {
        // The checkbox state goes back as a boolean extra under delete_server_mail, together with
        // RESULT_OK.
        Intent data = new Intent();
        data.putExtra("delete_server_mail", deleteServerMailCheck.isChecked());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * キャンセルボタンの場合の処理です。
     * 
     * @param view
     *            キャンセルボタンのView オブジェクト
     */
    public void onCancelButtonClick(View view) {
        // No result is set, so the caller gets RESULT_CANCELED, the default for a finished
        // activity.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON,
                SkinResourceManager.getDrawable("alert_dialog_icon"));
        setTitle(R.string.alert_dialog_delete_title);
        // The checkbox comes from the delete_server_mail_dialog_activity layout that
        // createContentView inflates.
        deleteServerMailCheck = (CheckBox) findViewById(R.id.delete_server_mail_check);
    }

}
