/*
 * Lists the SMS messages on the SIM through EmailProvider.ICC_URI. onCreate shows progress and
 * starts an async query handled by SimMessagesQueryHandler. A SimMessagesObserver watches the URI
 * only between onResume and onPause. Deleting one message or all of them goes through a
 * confirmation dialog whose listener is given this activity. setViewState switches between list,
 * empty text and progress.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.provider.EmailProvider;

/**
 * The SMS stored on the SIM card: view, delete one, delete all.
 */
public class ManageSimMessages extends CustomTitleActivity {
    /**
     * May be null. deleteAllMessages and onDestroy check for that.
     */
    SimMessageCursorAdapter listAdapter;
    ListView listView;
    private TextView emptyView;
    /**
     * Stays -1 until setViewState is first called. onPrepareOptionsMenu offers delete-all only
     * when it is 0.
     */
    private int viewState = -1;
    private SimMessagesQueryHandler queryHandler;
    private ContentObserver simObserver;

    /**
     * @param state 0 the list, 1 no message, 2 busy
     */
    static void setViewState(ManageSimMessages activity, int state) {
        // For states 0 to 2, exactly one of list, empty text and progress is on. For example,
        // state 1 hides the list, shows the text and turns progress off. Any other value turns all
        // three off.
        activity.viewState = state;
        activity.listView.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
        activity.emptyView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        activity.setProgressVisible(state == 2);
    }

    /**
     * Deletes from the SIM card the message the cursor stands on.
     */
    static void deleteMessages(ManageSimMessages activity, Cursor cursor) {
        // The row is addressed by its index_on_icc value appended as a path segment, so index 5
        // gives ICC_URI/5. getColumnIndexOrThrow throws IllegalArgumentException if the column is
        // absent.
        String index = cursor.getString(cursor.getColumnIndexOrThrow("index_on_icc"));
        activity.getContentResolver().delete(
                EmailProvider.ICC_URI.buildUpon().appendPath(index).build(), null, null);
    }

    void deleteAllMessages() {
        // moveToFirst returns false on an empty cursor, so the do-while loop runs only when there
        // is at least one row.
        Cursor cursor = listAdapter == null ? null : listAdapter.getCursor();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                deleteMessages(this, cursor);
            } while (cursor.moveToNext());
        }
    }

    void refreshMessages() {
        // Token 0, the whole ICC_URI, and no projection, selection or sort order. The result
        // arrives in SimMessagesQueryHandler.
        queryHandler.startQuery(0, null, EmailProvider.ICC_URI, null, null, null, null);
    }

    boolean isDarkTheme() {
        // The dark theme follows simple mode. The result selects the skin of the alert dialog
        // icon.
        return isSimpleMode();
    }

    @Override
    protected View createContentView() {
        // The list and the empty text share one FrameLayout, and setViewState keeps at most one of
        // them visible.
        FrameLayout layout = new FrameLayout(this);
        listView = new ListView(this);
        listView.setOnItemClickListener(new SimMessageItemClickListener(this));
        // Enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        layout.addView(listView);
        emptyView = new TextView(this);
        emptyView.setText(R.string.sim_no_messages);
        emptyView.setVisibility(View.GONE);
        layout.addView(emptyView);
        return layout;
    }

    @Override
    protected CharSequence getDefaultTitle() {
        return getString(R.string.pref_title_manage_sim_messages);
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
        queryHandler = new SimMessagesQueryHandler(this, getContentResolver());
        // The Handler is created on the UI thread, so onChange is delivered there.
        simObserver = new SimMessagesObserver(this, new Handler());
        setViewState(this, 2);
        refreshMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing true also reports changes to descendant URIs, such as single-message paths under
        // ICC_URI.
        getContentResolver().registerContentObserver(EmailProvider.ICC_URI, true, simObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. While the activity is paused, SIM changes are
        // not observed.
        getContentResolver().unregisterContentObserver(simObserver);
    }

    @Override
    protected void onDestroy() {
        if (listAdapter != null) {
            // changeCursor(null) closes the adapter's current cursor before the activity is
            // destroyed.
            listAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu has only one item, id 0, so onContextItemSelected does not check the id.
        menu.add(0, 0, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        Cursor cursor = (Cursor) listAdapter.getItem(position);
        new AlertDialog.Builder(this)
                .setIcon(SkinResourceManager.getDrawable("alert_dialog_icon", isDarkTheme()))
                .setTitle(R.string.alert_dialog_delete_title)
                .setMessage(R.string.alert_dialog_delete_current_msg)
                .setPositiveButton(R.string.alert_dialog_delete, new SimDeleteConfirmListener(this, cursor))
                .setNegativeButton(R.string.alert_dialog_Cancel, null)
                .show();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on each call, so delete-all appears only while the list
        // is showing.
        menu.clear();
        if (viewState == 0) {
            menu.add(0, 0, 0, R.string.sim_delete_all).setIcon(android.R.drawable.ic_menu_delete);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item leads here, since the menu holds at most the single delete-all item.
        new AlertDialog.Builder(this)
                .setIcon(SkinResourceManager.getDrawable("alert_dialog_icon", isDarkTheme()))
                .setTitle(R.string.alert_dialog_delete_title)
                .setMessage(R.string.sim_delete_all_confirm)
                .setPositiveButton(R.string.alert_dialog_delete, new SimRefreshListener(this))
                .setNegativeButton(R.string.alert_dialog_Cancel, null)
                .show();
        return true;
    }
}
