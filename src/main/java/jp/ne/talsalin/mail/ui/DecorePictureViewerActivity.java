/*
 * Lets the user pick a decoration picture from a gallery and returns its file Uri. onCreate shows
 * progress and starts PictureLoadTask while the gallery adapter begins with no cursor.
 * collectFiles gathers image files from a folder tree, and buildCursor turns that list into rows
 * of index and path for the adapter. The select button returns the adapter's current path as a
 * file Uri with RESULT_OK and finishes, and onDestroy detaches the cursor.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.PreinstallUtil;

/**
 * Picks a decoration picture: the skin's pictures, the preinstalled ones and the downloaded
 * ones. The result's data is the file Uri of the chosen picture.
 */
public class DecorePictureViewerActivity extends CustomTitleActivity {
    static String decorePictureDirectory = PreinstallUtil.downloadDirectory;

    PictureGalleryAdapter galleryAdapter;
    TextView captionView;
    Button selectButton;
    private Gallery gallery;

    @Override
    protected View createContentView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // An EditText with no key listener shows the caption without accepting typed input; it
        // starts holding a single space.
        captionView = new EditText(this);
        captionView.setText(" ");
        captionView.setKeyListener(null);
        // Height 0 with weight 1 gives the caption all the height that the gallery and the button
        // leave.
        layout.addView(captionView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 0, 1f));
        galleryAdapter = new PictureGalleryAdapter(this, null, true);
        gallery = new Gallery(this);
        gallery.setAdapter(galleryAdapter);
        gallery.setOnItemSelectedListener(new PictureSelectedListener(this));
        layout.addView(gallery, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        selectButton = new Button(this);
        selectButton.setText(R.string.alert_dialog_ok);
        // Starts disabled; the click handler below can run only once the button has been enabled.
        selectButton.setEnabled(false);
        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                galleryAdapter.getItem(gallery.getSelectedItemPosition());
                // The caller receives the adapter's current path, turned into a file Uri, as the
                // result data.
                setResult(RESULT_OK, new Intent().setData(
                        Uri.fromFile(new File(galleryAdapter.getCurrentPath()))));
                finish();
            }
        });
        layout.addView(selectButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    protected void initDrawables() {
    }

    @Override
    protected void initColors() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setProgressVisible(true);
        new PictureLoadTask(this).execute();
    }

    @Override
    protected void onDestroy() {
        // Passing null detaches the adapter from its cursor before the activity goes away.
        galleryAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Adds the picture files under dir, down to depth levels of sub folders.
     */
    void collectFiles(File dir, int depth, ArrayList<File> out) {
        // listFiles gives null when dir is not a readable folder, so such a folder adds nothing;
        // entries come in whatever order listFiles returns them.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && MessageUtil.isImageFile(file.getName())) {
                out.add(file);
            } else if (file.isDirectory() && depth > 0) {
                collectFiles(file, depth - 1, out);
            }
        }
    }

    Cursor buildCursor(ArrayList<File> files) {
        // Each row is (index, path), with the index as the row id, in the same order as files; an
        // empty list gives an empty cursor.
        MatrixCursor cursor = new MatrixCursor(PictureGalleryAdapter.projection, files.size());
        for (int i = 0; i < files.size(); i++) {
            cursor.addRow(new Object[] { Integer.valueOf(i), files.get(i).getPath() });
        }
        return cursor;
    }
}
