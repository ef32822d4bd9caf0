/*
 * On any template change, tells the activity's adapter to use its loading placeholder again;
 * TemplateSpinnerSelectionListener turns the placeholder off on selection.
 */
package jp.ne.talsalin.mail.ui;

class TemplateChangeListener implements TemplateChangeCallback {
    final TemplateActivity activity;

    TemplateChangeListener(TemplateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTemplatesChanged() {
        this.activity.adapter.setUseLoadingPlaceholder(true);

    }
}
