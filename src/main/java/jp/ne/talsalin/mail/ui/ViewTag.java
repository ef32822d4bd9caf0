/*
 * Pairs a row view with the message id it was bound for.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class ViewTag
{

    public ViewTag(View view, long l)
    {
        this.view = view;
        itemId = l;
    }

    View view;
    long itemId;
}
