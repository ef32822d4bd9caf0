/*
 * Shows the sent box as a MessageListActivity, adding its own context menu, options menu and
 * toolbar. The context menu ids 0 to 4 added in onCreateContextMenu are the ids dispatched in
 * onContextItemSelected, and options ids 0 to 2 likewise; other ids fall through to the
 * superclass. In simple mode neither menu gets items, and the toolbar found in onCreate is shown
 * or hidden through setFolderToolbarHidden.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.MessageUtil;

public class SentMessageListActivity extends MessageListActivity {

    private LinearLayout toolbarLayout;

    @Override
    protected CharSequence getDefaultTitle() {
        return isSimpleMode() ? getString(R.string.sentbox_label_simple)
                : getString(R.string.sentbox_label);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No context menu in simple mode or while the list is in delete mode.
        if (isSimpleMode() || adapter.isDeleteMode()) {
            return;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        menu.setHeaderTitle(R.string.message_options);
        menu.add(0, 0, 0, R.string.menu_edit);
        // The label follows the row's current lock state, so the same id 1 locks or unlocks.
        menu.add(0, 1, 1, getAdapter().isLocked(position) ? R.string.message_context_menu_unlock
                : R.string.message_context_menu_lock);
        menu.add(0, 2, 2, R.string.menu_list_address);
        // The delivery-report entry appears only when MessageUtil allows it for this message id,
        // and the delete entry only for unlocked messages.
        if (MessageUtil.isDeliveryReportOk(this, getAdapter().getItemId(position))) {
            menu.add(0, 3, 4, R.string.delivery_reports);
        }
        if (!getAdapter().isLocked(info.position)) {
            menu.add(0, 4, 5, R.string.alert_dialog_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        // Ids handled in this switch return true; any other id defers to the superclass.
        boolean consumed = true;
        switch (item.getItemId()) {
            case 0:
                int type = getAdapter().getMessageTypeAt(position);
                MessageUtil.editMessage(this, getAdapter().getItemUri(position), type, true);
                break;
            case 1:
                toggleLock(position);
                break;
            case 2:
                showContactsDialog(info.position);
                break;
            case 3:
                MessageUtil.startDeliveryReport(this, getListAdapter().getItemId(position),
                        getAdapter().getMessageTypeAt(position));
                break;
            case 4:
                deleteMessage(position);
                break;
            default:
                consumed = super.onContextItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In simple mode the menu stays empty but true is still returned.
        if (isSimpleMode()) {
            return true;
        }
        menu.add(0, 0, 0, R.string.menu_compose_new_email).setIcon(
                SkinResourceManager.getDrawable("ic_menu_compose_smail"));
        menu.add(0, 1, 1, R.string.menu_compose_new_sms).setIcon(
                SkinResourceManager.getDrawable("ic_menu_compose_sms"));
        menu.add(0, 2, 2, R.string.search_message).setIcon(
                SkinResourceManager.getDrawable("ic_menu_search"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case 0:
                MessageUtil.composeNewMail(this);
                break;
            case 1:
                MessageUtil.composeSms(this);
                break;
            case 2:
                requestSearch();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    protected void initColors() {
    }

    @Override
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        // Looked up after super.onCreate so the base class setup has run; the toolbar starts
        // visible.
        toolbarLayout = (LinearLayout) findViewById(R.id.sentbox_toolbar_layout);
        toolbarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setFolderToolbarHidden(boolean hidden) {
        if (!hidden)
            toolbarLayout.setVisibility(View.VISIBLE);
        else
            toolbarLayout.setVisibility(View.GONE);
    }

    @Override
    public void sort(View view) {

        // Sorting is delegated to the dialog with id 10 through showDialog.
        showDialog(10);

    }

    @Override
    protected void openMessage(int endSelection) {
        // Base handling runs first, then the message at that position opens in ViewMessageActivity
        // for a result.
        super.openMessage(endSelection);
        Uri uri = adapter.getItemUri(endSelection);
        Intent intent = new Intent(this, ViewMessageActivity.class);

        intent.setData(uri);
        startActivityForResult(intent, 268435456);
    }

    public void deleteMessage(View v) {

        // This overload only switches the list into delete mode; it deletes nothing itself.
        startDeleteMode();

    }

}
