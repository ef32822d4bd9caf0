/*
 * Carries the deleted content URI and its server mail IDs as a delete's cookie, read back when
 * that delete completes.
 */
package jp.ne.talsalin.mail.ui;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Delete support class
 */
class PendingDelete {
    final ViewMessageActivity activity;
    public Uri uri;
    public ArrayList serverMailIds;
    public PendingDelete(ViewMessageActivity activity, Uri contentUri, ArrayList atts) {
        this.activity = activity;
        uri = contentUri;
        serverMailIds = atts;
    }
}
