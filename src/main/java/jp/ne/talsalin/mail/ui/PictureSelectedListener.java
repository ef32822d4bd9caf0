/*
 * Whenever the gallery selection moves, renders the selected picture into the activity's caption
 * view through the gallery adapter; losing the selection leaves the caption as it is.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;
import android.widget.AdapterView;

class PictureSelectedListener implements AdapterView.OnItemSelectedListener {

    final DecorePictureViewerActivity activity;

    PictureSelectedListener(DecorePictureViewerActivity a) {
        activity = a;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.galleryAdapter.applyPictureSpan(activity.captionView, position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing.
    }

}
