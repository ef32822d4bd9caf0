package jp.ne.talsalin.mail.ui;

/**
 * Callback registered through TemplateGalleryAdapter.setListener; fired after every preview bind,
 * cached or not.
 */
public interface PreviewListener {

    /**
     * Notify a position of the preview when it has been rendered fully.
     * 
     * @param position
     */
    public void onPreviewRendered(int position);
}
