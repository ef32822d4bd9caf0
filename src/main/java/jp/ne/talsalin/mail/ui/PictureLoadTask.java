/*
 * Collects picture files off the UI thread and gives the activity's gallery a cursor over them.
 * Files come from three directories in a fixed order: the current skin's picture path when a skin
 * is set, the preinstalled picture directory, then the decore picture directory. The first two
 * lists are sorted and the third keeps collectFiles order. On the UI thread, the cursor replaces
 * the gallery's, progress is hidden, and the select button is enabled when there is at least one
 * picture.
 */
package jp.ne.talsalin.mail.ui;

import android.database.Cursor;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import jp.ne.talsalin.mail.icon.SkinConfig;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.PreinstallUtil;

class PictureLoadTask extends AsyncTask<Void, Void, Cursor> {

    final DecorePictureViewerActivity activity;

    PictureLoadTask(DecorePictureViewerActivity a) {
        activity = a;
    }

    protected Cursor loadPictures(Void... params) {
        ArrayList<File> contentFiles = new ArrayList<File>();
        SkinConfig skinConfig = SkinResourceManager.getCurrentSkin();
        if (skinConfig != null) {
            String contentPath = skinConfig.getPictureInstallPath();
            activity.collectFiles(new File(contentPath), 0, contentFiles);
            Collections.sort(contentFiles);
        }

        ArrayList<File> pictureFiles = new ArrayList<File>();
        activity.collectFiles(new File(PreinstallUtil.pictureDirectory), 0, pictureFiles);
        Collections.sort(pictureFiles);

        ArrayList<File> decorePictureFiles = new ArrayList<File>();
        activity.collectFiles(new File(DecorePictureViewerActivity.decorePictureDirectory),
                3, decorePictureFiles);

        // Appending into contentFiles fixes the gallery order as skin pictures, then preinstalled,
        // then decore pictures.
        contentFiles.addAll(pictureFiles);
        contentFiles.addAll(decorePictureFiles);

        Cursor result = null;
        // With no files at all the result is null rather than an empty cursor.
        if (contentFiles.size() > 0) {
            result = activity.buildCursor(contentFiles);
        }
        return result;
    }

    protected void updateCursor(Cursor cursor) {
        // A null cursor empties the gallery; the select button is never disabled here, so it keeps
        // its previous state.
        activity.galleryAdapter.changeCursor(cursor);
        activity.setProgressVisible(false);
        if (cursor != null && activity.galleryAdapter.getCount() != 0) {
            activity.selectButton.setEnabled(true);
        }
    }

    @Override
    protected Cursor doInBackground(Void[] params) {
        return loadPictures(params);
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        updateCursor(cursor);
    }

}
