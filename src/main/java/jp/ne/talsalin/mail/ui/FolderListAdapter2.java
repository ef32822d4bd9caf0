package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;

/**
 * Custom adapter for displaying rows of user folders, for use in a ListView.
 */
public class FolderListAdapter2 extends CursorAdapter {

    private Context context;
    private LayoutInflater inflater;
    private String mainFolderName;

    public FolderListAdapter2(Context context) {
        // Starts without a cursor. Rows appear once one is supplied through changeCursor.
        super(context, null);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.mainFolderName =
            context.getString(R.string.main_folder);
    }

    /**
     * Returns a boolean to indicate whether the specified folder ID represents
     * the main folder.
     *
     * @param folderId the folder ID to test
     * @return boolean true if the specified folder ID represents the main
     *         folder, false otherwise
     */
    private boolean isMainFolder(long folderId) {
        // The main folder is the row with ID -1. Its label comes from mainFolderName, not the
        // cursor.
        return folderId == -1;
    }

    /**
     * Affects only rows bound after the call.
     */
    public void setMainFolderName(String name) {
        this.mainFolderName = name;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The row's tag holds its name TextView, stored in newView.
        TextView folderView = (TextView) view.getTag();
        // The filter and colour are reapplied on every bind because rows are recycled.
        folderView.setFilters(new InputFilter [] {
            FolderNameFilter.create(this.context)
        });
        folderView.setTextColor(SkinResourceManager.getColor("list_user_folder_item_name_text_color"));
        String folderName = null;
        long folderId = 0;

        // Column 0 holds the folder ID and column 1 the folder name.
        folderId = cursor.getLong(0);
        if (this.isMainFolder(folderId)) {
            folderName = this.mainFolderName;
        } else {
            folderName = cursor.getString(1);
        }
        folderView.setText(folderName);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view =
            this.inflater.inflate(R.layout.list_user_folder_item, parent, false);
        view.setTag((TextView) view.findViewById(R.id.folder_name_view));
        return view;
    }

}
