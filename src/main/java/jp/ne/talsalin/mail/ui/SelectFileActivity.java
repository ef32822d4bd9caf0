/*
 * Shows one directory at a time as a list, starting at the external storage root, and rebuilds the
 * list on each directory click until a file is clicked. files holds the File behind each row in
 * the same order as the adapter data, so a click position maps straight to a File. When storage is
 * not mounted, a non-cancelable dialog is shown and no list is built.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.talsalin.mail.R;

/** Browses the SD card and returns the chosen file as the result data Uri. */
public class SelectFileActivity extends CustomTitleListActivity {
    /**
     * Map keys and the activity_list_item views they fill, paired by index; the binding itself
     * goes through the FileViewBinder set on the adapter.
     */
    private static final String[] FROM = { "icon", "name" };
    private static final int[] TO = { android.R.id.icon, android.R.id.text1 };

    private File root;
    private File current;
    /**
     * Rows of the current listing: index i is adapter row i and the position passed to
     * onListItemClick.
     */
    private final List<File> files = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            new AlertDialog.Builder(this).setMessage(R.string.err_sdcard_not_found)
                    .setPositiveButton(android.R.string.ok, new FinishClickListener2(this))
                    .setCancelable(false).show();
            // Returns before root is set, so no listing exists while the dialog is up.
            return;
        }
        root = Environment.getExternalStorageDirectory();
        showDirectory(root);
    }

    @Override
    protected View createContentView() {
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    protected void initDrawables() {
    }

    @Override
    protected void initColors() {
    }

    private void showDirectory(File dir) {
        current = dir;
        setTitleText(dir.getPath());
        files.clear();
        // Below the root, the parent comes first and is shown as "..", so clicking it goes up one
        // level; at the root there is no such row.
        if (!dir.equals(root) && dir.getParentFile() != null) {
            files.add(dir.getParentFile());
        }
        File[] children = dir.listFiles();
        if (children != null) {
            // Entries are sorted with FileComparator before hidden ones are dropped; a null from
            // listFiles leaves at most the parent row.
            Arrays.sort(children, new FileComparator(this));
            for (File child : children) {
                if (!child.isHidden()) {
                    files.add(child);
                }
            }
        }
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (File file : files) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("icon", null);
            // Row label: ".." for the parent entry, otherwise the name with "/" added for a
            // directory, for example "DCIM/" or "photo.jpg".
            row.put("name", file.equals(dir.getParentFile()) ? ".." : file.getName()
                    + (file.isDirectory() ? "/" : ""));
            data.add(row);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, data, android.R.layout.activity_list_item, FROM, TO);
        adapter.setViewBinder(new FileViewBinder(this));
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = files.get(position);
        if (file.isDirectory()) {
            showDirectory(file);
        } else {
            // A file comes back as its file Uri with RESULT_OK, and the activity closes.
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }
}
