package jp.ne.talsalin.mail.ui;

/**
 * Interface for notifying changes to templates.
 * 
 */
public interface TemplateChangeCallback {

    /**
     * Notifies changes to templates.
     */
    void onTemplatesChanged();
}
