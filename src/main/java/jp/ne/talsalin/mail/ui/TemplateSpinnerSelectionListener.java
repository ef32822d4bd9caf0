/*
 * Handles template spinner selection. It records the position in the activity, binds the preview
 * only in portrait orientation, shows the title and key in the info line, marks the template
 * viewed by setting flag_view to 1, and turns off the loading placeholder. When nothing is
 * selected, the select button is hidden.
 */
package jp.ne.talsalin.mail.ui;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import jp.ne.talsalin.mail.data.ContentQueryHelper;

class TemplateSpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    final TemplateActivity activity;
    
    TemplateSpinnerSelectionListener(TemplateActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onItemSelected(AdapterView parent, View view, int position,
            long id) {
        // Stored first because the rename, delete, menu and preview handlers all read
        // activity.position.
        this.activity.position = position;
        // In any other orientation the preview is not bound here.
        if (Configuration.ORIENTATION_PORTRAIT == this.activity.orientation) {
            this.activity.adapter.bindPreviewAt(this.activity.position, this.activity.templateView);
        }
        String text = this.activity.adapter.getTitleAt(position);
        String path = this.activity.adapter.getTemplateKeyAt(position);
        this.activity.infoView.setText(text + "  " + path);
        ContentValues values = new ContentValues(1);
        // flag_view is written on every selection, even when it is already set.
        values.put("flag_view", 1);
        Uri templateUri = this.activity.adapter.getUriAt(this.activity.position);
        ContentQueryHelper.update(this.activity, this.activity.getContentResolver(), templateUri, values, null,
                null);
        // TemplateChangeListener switches the placeholder back on when templates change.
        this.activity.adapter.setUseLoadingPlaceholder(false);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        this.activity.selectButton.setVisibility(View.GONE);

    }
}
