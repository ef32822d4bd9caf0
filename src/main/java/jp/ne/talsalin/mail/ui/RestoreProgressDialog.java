/*
 * Builds an alert that cannot be cancelled, holding an inflated progress layout, and hands that
 * view to the activity: as internalProgressView for mode 0 and as externalProgressView for any
 * other mode. Its one negative button is handled by the dialog itself and calls the activity's
 * stopRestore.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import jp.ne.talsalin.mail.R;

/**
 * Progress of a backup (mode 0) or a restore (mode 1), with a button to stop it.
 */
class RestoreProgressDialog extends AlertDialog implements
        DialogInterface.OnClickListener {
    final PreferenceCommonActivity activity;

    RestoreProgressDialog(PreferenceCommonActivity activity, Context context,
            int mode) {
        super(context);
        this.activity = activity;
        View progressView = LayoutInflater.from(context).inflate(
                R.layout.restore_progress_dialog, null);
        // Mode 0 stores the view as internal and any other value stores it as external, replacing
        // whichever view was held before.
        if (mode == 0) {
            activity.internalProgressView = progressView;
        } else {
            activity.externalProgressView = progressView;
        }
        setIcon(R.drawable.alert_dialog_icon);
        setTitle(R.string.import_export_confirm_title);
        setView(progressView);
        setButton(BUTTON_NEGATIVE,
                context.getText(R.string.btn_import_export_cancel), this);
        // The back key does not close it, so leaving by the button is what calls stopRestore.
        setCancelable(false);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.stopRestore();
    }
}
