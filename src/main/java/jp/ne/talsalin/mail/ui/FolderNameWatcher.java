package jp.ne.talsalin.mail.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables the create button while the folder name is not blank.
 */
class FolderNameWatcher implements TextWatcher {
    final CreateFolderDialogAcitvity activity;

    FolderNameWatcher(CreateFolderDialogAcitvity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.createButton.setEnabled(s.toString().trim().length() > 0);
    }
}
