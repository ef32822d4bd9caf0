/*
 * When a template preview finishes rendering, shows the select button if that preview is at the
 * current position and the adapter reports it rendered, and hides the button otherwise.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class TemplateSelectionListener implements PreviewListener {
    final TemplateActivity activity;
    
    TemplateSelectionListener(TemplateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreviewRendered(int pos) {
        // Renders for other positions are ignored, as are renders before the button and adapter
        // exist.
        if (pos == this.activity.position && this.activity.selectButton != null && this.activity.adapter != null) {
            this.activity.selectButton.setVisibility(this.activity.adapter.isRenderedAt(pos) ? View.VISIBLE : View.GONE);
        }
    }
}
