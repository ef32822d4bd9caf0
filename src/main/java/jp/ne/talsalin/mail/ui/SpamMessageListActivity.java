/*
 * Shows the spam folder as a variant of the inbox list, changing its title, buttons, menus and one
 * dialog. onCreate runs the parent's setup and may then open confirmation dialog 12289, which
 * onCreateDialog builds; other dialog ids go to the parent. In simple mode the context and options
 * menus stay empty.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * 迷惑メール振り分けフォルダ（InboxMessageListActivity）
 */
public class SpamMessageListActivity extends InboxMessageListActivity {

	@Override
	protected CharSequence getFolderTitle() {
		return this.isSimpleMode() ? this.getString(R.string.spam_box_folder_simple) :
				this.getString(R.string.spam_box_folder);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The confirmation appears only when the MailSettings option for it is on.
		if(new MailSettings(this).isSpamConfirmDialog()){
			this.showDialog(12289);
		}
		// Which button is hidden depends on the mode: the new-mail button in simple mode, the
		// move-to-inbox button otherwise.
		if(this.isSimpleMode()){
		    Button spamBox = (Button)this.findViewById(R.id.new_mail_button);
		    spamBox.setVisibility(View.GONE);
		} else {
		    Button spamBox = (Button) this
				.findViewById(R.id.move_in_inbox);
			spamBox.setVisibility(View.GONE);
		}
	}

	/**
	 * コンテキストメニューを作成する。受信フォルダへ移動するメニューは出さない。
	 * 簡単モードではメニューを出さない。
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (this.isSimpleMode()) {
            return;
        }
        // The menu is built only when the adapter is not in selection mode.
        boolean hasItemsSelected = !this.adapter.isSelectionMode();
        if (!hasItemsSelected) return;
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(R.string.message_context_menu_title);
		menu.add(Menu.NONE, 1, Menu.NONE,
				this.getString(R.string.menu_reply));

		// Reply-all is offered only for non-server items, and forward only for server items or
		// items whose message type is 1.
		if (!this.isServerItem(acmi.position)) {
			menu.add(Menu.NONE, 2, Menu.NONE + 1,
					this.getString(R.string.menu_reply_all));
		}

		if (this.isServerItem(acmi.position)
				|| (this.adapter.getMessageTypeAt(acmi.position) == 1)) {
			menu.add(Menu.NONE, 3, Menu.NONE + 2, this
					.getString(R.string.menu_forward));
		}
		menu.add(Menu.NONE, 7, Menu.NONE + 3, R.string.menu_list_address);
		menu.add(Menu.NONE, 8, Menu.NONE + 4,
				this.getString(R.string.alert_dialog_delete));

		menu.add(Menu.NONE, 9, Menu.NONE + 5,
				R.string.declare_spam_mail);

	}


    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 12289:
                // Built with a null first listener and a cancel listener constructed with this
                // activity.
                return MessageUtil.createSpamFolderConfirmDialog(this, null, new FinishOnCancelListener(this), this.isSimpleMode());
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In normal mode the menu offers compose mail, compose SMS and search, with skin icons; in
		// simple mode it stays empty, and true is still returned.
		if (!this.isSimpleMode()) {
			MenuItem item;
			item = menu.add(Menu.NONE, 0, Menu.NONE,
					this.getString(R.string.menu_compose_new_email));
			item.setIcon(SkinResourceManager.getDrawable("ic_menu_compose_smail"));

			item = menu.add(Menu.NONE, 1, Menu.NONE + 1,
					this.getString(R.string.menu_compose_new_sms));
			item.setIcon(SkinResourceManager.getDrawable("ic_menu_compose_sms"));

			item = menu.add(Menu.NONE, 2, Menu.NONE + 2,
					this.getString(R.string.search_message));
			item.setIcon(SkinResourceManager.getDrawable("ic_menu_search"));
		}
		return true;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b;
		// Item id 8193 opens dialog 0; every other id goes to the parent's handler.
		if (8193 == item.getItemId()) {
			this.showDialog(0);
			b = true;
		} else {
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Returns true without calling the parent, so the menu built in onCreateOptionsMenu is
		// shown unchanged.
		return true;
	}

}
