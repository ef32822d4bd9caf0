package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.provider.FolderColumns;

/**
 * Shows the inbox folders: the main folder and the user folders.
 */
public class InBoxFolderListActivity extends BaseModeActivity {
    private static final String[] PROJECTION = { "_id", "folderName" };
    private static final int MENU_CREATE_FOLDER = 1;

    private FolderListAdapter2 folderAdapter;

    @Override
    protected CharSequence getDefaultTitle() {
        return getString(R.string.main_folder);
    }

    @Override
    protected void initViews() {
        if (folderAdapter == null) {
            folderAdapter = new FolderListAdapter2(this);
            setListAdapter(folderAdapter);
        }
        folderAdapter.changeCursor(managedQuery(FolderColumns.CONTENT_URI, PROJECTION,
                "_id >= -1", null, "sortOrder"));
    }

    @Override
    protected void refreshData() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_CREATE_FOLDER, 0, R.string.create_folder);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CREATE_FOLDER) {
            startActivity(new Intent(this, CreateFolderDialogAcitvity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Intent intent = new Intent(this, InboxMessageListActivity.class);
        intent.putExtra("folderId", (int) id);
        startActivity(intent);
    }

}
