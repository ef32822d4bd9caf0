/*
 * Backs the contact list dialog. The constructor flattens the From, To and Cc address lists into
 * ContactEntry items, skipping the device's own number. getView binds each entry to a row with
 * skin colours, icons and click listeners. Those listeners call back into the adapter for the
 * context menu, clipboard copy and the already-registered notice, so they share its context and
 * darkTheme. removeDuplicates and clearSelection change the list in place and do not call
 * notifyDataSetChanged themselves.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.PhoneUtils;

/**
 * [機 能  説 明] 連絡先一覧表示で使用するAdapterクラス
 * 
 */
public class ContactListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Selects the dark or light variant of every skin resource looked up in the rows and the menu
     * dialog.
     */
    boolean darkTheme;

    /**
     * Package-visible so the row listeners can dial, compose and run contact actions with it.
     */
    Context context;

    /**
     * Holds ContactEntry objects in From, To, Cc order as built by the constructor.
     */
    private ArrayList contacts;

    public ContactListAdapter(Context context, ArrayList from, ArrayList to, ArrayList cc, boolean darkTheme) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contacts = new ArrayList();

        // アドレス帳登録にローカルの電話番号を含めないようにする
        String localNumber = MessageUtil.getLocalPhoneNumber(this.context);

        // The order of these three calls fixes the list order. Each group gets its own first-entry
        // label.
        addContacts(contacts, from, R.string.from_contact_list_label, localNumber);
        addContacts(contacts, to, R.string.to_contact_list_label, localNumber);
        addContacts(contacts, cc, R.string.cc_contact_list_label, localNumber);
        this.darkTheme = darkTheme;
    }

    /**
     * Uses the text-only clipboard API, so the whole address string replaces the clipboard
     * content.
     */
    void copyToClipboard(String address) {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(address);
    }

    /**
     * Adds all addresses in the group, except the local number, to the contact list.
     * @param list
     * @param addresses
     * @param labelResourceId
     * @param localNumber
     */
    private void addContacts(ArrayList list, ArrayList addresses, int labelResourceId, String localNumber) {
        // A null or empty group adds nothing, so its label never appears.
        if (addresses != null && addresses.isEmpty() == false) {
            // Only the first kept address of a group shows the group's label. An address skipped
            // as the local number does not use it up. Example: To = [local, a, b] gives a with the
            // label and b without.
            boolean firstTypeLabelStored = true;

            for (int i = 0; i < addresses.size(); i++) {
                String address = (String)addresses.get(i);

                // PhoneNumberUtils.compare matches numbers loosely, ignoring formatting, so a
                // formatted variant of the local number is skipped too.
                if (PhoneNumberUtils.compare(localNumber, address)) {
                    continue;
                }

                ContactEntry entry = new ContactEntry();
                entry.typeLabel = labelResourceId;
                entry.address = address;
                entry.showTypeLabel = firstTypeLabelStored;
                if (firstTypeLabelStored) {
                    firstTypeLabelStored = false;
                }
                list.add(entry);
            }
        }
    }

    /**
     * Here position is the menu mode chosen by the row click listener: 0 for adding an
     * unregistered address, 1 for viewing a registered one. The same value goes to the menu click
     * listener so that runMenuAction performs the matching action.
     */
    void showContextMenu(RecipientAddress contact, int position) {
        String[] itemList = buildMenuItems(position, contact);

        AlertDialog.Builder contactMenuBuilder =
            new AlertDialog.Builder(context)
            .setIcon(SkinResourceManager.getDrawable("ic_dialog_menu_generic", darkTheme))
            .setTitle(R.string.message_context_menu_title)
            .setItems(itemList, new ContactMenuClickListener(this, contact, position));
        contactMenuBuilder.show();
    }

    /**
     * Builds two items whose indexes match ContactMenuClickListener. Item 0 is the add or view
     * text for the given mode and item 1 is the copy-address text. For any other mode, item 0
     * stays an empty string.
     */
    private String[] buildMenuItems(int position, RecipientAddress contact) {
        String itemCall = "";
        String itemEdit = context.getString(R.string.copy_contact_address);

        switch (position) {
            case 0:
                String vcardItem = context.getString(R.string.menu_add_address_to_contacts, contact.getAddress());
            itemCall = vcardItem;
                break;
            case 1:
                String viewItem = context.getString(R.string.menu_view_contact, contact.getName());
            itemCall = viewItem;
        default:
                break;
        }

        String[] items = { itemCall, itemEdit };
        return items;
    }

    /**
     * Runs the action for the mode passed to showContextMenu. Mode 0 adds the address as a new
     * contact, mode 1 opens the registered contact, and other values do nothing.
     */
    final void runMenuAction(RecipientAddress contact, int position) {
        switch (position) {
            case 0:
                MessageUtil.addContact(context, contact);
                break;
            case 1:
                MessageUtil.viewLink(context, contact);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the entry with the given position in the list.
     * 
     * @param position
     *            The position.
     * 
     * @return The entry.
     */
    public ContactEntry getEntry(int position) {
        // Throws IndexOutOfBoundsException for positions outside 0 to getCount()-1.
        return (ContactEntry)contacts.get(position);
    }

    /**
     * Hides the type label of every entry.
     */
    public void clearSelection() {
        // After this, getView shows no group labels until the adapter is rebuilt, since only the
        // constructor sets the flag to true.
        if (contacts != null) {
            for (Iterator iter = contacts.iterator(); iter.hasNext();) {
                ((ContactEntry)iter.next()).showTypeLabel = false;
            }
        }
    }

    /**
     * Informational dialog with only a neutral OK button whose null listener just dismisses it. It
     * uses the given context rather than the field.
     */
    void showRegisteredDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(android.R.string.dialog_alert_title)
        .setMessage(R.string.registered_address_message)
        .setNeutralButton(R.string.alert_dialog_ok, null);
        builder.show();
    }

    /**
     * Removes duplicates (same address or same phone number) from the contact list.
     */
    public void removeDuplicates() {
        // The contact list has to be unique.
        for (int i = contacts.size() - 1; i >= 0; i--) {
            // Scanning from the end, entry i is compared with every earlier entry j, and on the
            // first match entry i is removed, so the earliest occurrence survives. Example: [a, B,
            // A] compares A with B, then with a, matches ignoring case and removes index 2.
            // Removing at i leaves the indexes still to visit unchanged. Because the later entry
            // goes, a group whose first entry duplicates an earlier address loses its visible
            // label.
            ContactEntry entryToCompare = (ContactEntry)contacts.get(i);

            for (int j = i - 1; j >= 0; j--) {
                ContactEntry entry = (ContactEntry)contacts.get(j);

                // If the addresses are the same, or if they are valid numbers and are the same, remove one.
                if (entryToCompare.address.equalsIgnoreCase(entry.address)
                        || (PhoneUtils.isValidPhoneNumber(entryToCompare.address) && PhoneUtils.isValidPhoneNumber(entry.address)
                                && PhoneUtils.isSamePhoneNumber(entryToCompare.address, entry.address))) {
                    // This removes the later one.
                    contacts.remove(i);
                    // Stop comparing once entry i is gone, since that index no longer holds it.
                    break;
                }
            }
        }
    }

    /**
     * ArrayListのアイテム数を返します。
     * 
     * @return ArrayListのアイテム数
     */
    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids shift after removeDuplicates removes entries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = convertView;
        // Rows are reused through convertView, so every property below is set on each call,
        // including visibility in both branches, to clear values left from another entry.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.contact_dialog_list_item, null);
        }

        LinearLayout showContact = (LinearLayout)rootView.findViewById(R.id.add_show_contact);
        ImageView addContact = (ImageView)rootView.findViewById(R.id.add_contact);
        ImageView call = (ImageView)rootView.findViewById(R.id.call);
        ImageView sendMail = (ImageView)rootView.findViewById(R.id.send_message);
        ImageView contactIcon = (ImageView)rootView.findViewById(R.id.contact_icon);

        TextView name = (TextView)rootView.findViewById(R.id.name);
        name.setTextColor(SkinResourceManager.getColor("contact_dialog_list_item_name_text_color", darkTheme));
        TextView address = (TextView)rootView.findViewById(R.id.address);
        TextView contactTypeLabel = (TextView)rootView.findViewById(R.id.contact_type_label);
        contactTypeLabel.setTextColor(SkinResourceManager.getColor("contact_dialog_list_item_type_label_text_color", darkTheme));
        contactTypeLabel.setBackgroundColor(SkinResourceManager.getColor("contact_dialog_list_item_type_label_background_color", darkTheme));

        // Contact Type
        ContactEntry entry = getEntry(position);
        // Only the first kept entry of each group shows the From, To or Cc label.
        if (entry.showTypeLabel == true) {
            contactTypeLabel.setText(entry.typeLabel);
            contactTypeLabel.setVisibility(View.VISIBLE);
        } else {
            contactTypeLabel.setVisibility(View.GONE);
        }

        // CALLボタン
        call.setVisibility(PhoneUtils.isValidPhoneNumber(entry.address) ? View.VISIBLE : View.GONE);

        // 空白のみのアドレスはそのまま、それ以外は前後の空白を除く
        String recipientEntry = (entry.address.length() > 0 && entry.address.trim().length() == 0) ? entry.address : entry.address.trim();
        // 表示する連絡先判定
        RecipientAddress contact = RecipientAddress.fromAddress(recipientEntry, false);

        // アイコン設定
        Drawable drawable = SkinResourceManager.getDrawable("ic_contact_list", darkTheme);
        // The default skin icon is set first so that a reused row does not keep another contact's
        // photo when this contact has none.
        contactIcon.setImageDrawable(drawable);
        Drawable icon = contact.getPhoto(null);
        if (icon != null) {
            contactIcon.setImageDrawable(icon);
        }
        addContact.setImageDrawable(SkinResourceManager.getDrawable("ic_add_to_addrbook", darkTheme));
        // Registered contacts and the device's own number show the resolved name with the address
        // below and hide the add button, keeping its space with INVISIBLE. Other addresses show
        // only the raw, untrimmed entry text as the name.
        if (contact.isRegistered() || PhoneUtils.isLocalNumber(contact.getAddress(), context)) {
            addContact.setVisibility(View.INVISIBLE);
            name.setText(contact.getName());
            address.setText(contact.getAddress());
            address.setVisibility(View.VISIBLE);
        } else {
            addContact.setVisibility(View.VISIBLE);
            name.setText(entry.address);
            address.setVisibility(View.GONE);
        }
        // CONTACTアイコン押下
        showContact.setOnClickListener(new ContactRowClickListener(this, contact));

        // メール送信ボタン
        sendMail.setImageDrawable(SkinResourceManager.getDrawable("stat_notify_email", darkTheme));
        // New listeners are created on each bind so that each captures this row's contact, not the
        // contact of the view's previous entry.
        sendMail.setOnClickListener(new ContactMailClickListener(this, contact));

        // CALLボタン押下
        call.setOnClickListener(new ContactCallClickListener(this, contact));

        View divider = rootView.findViewById(R.id.h_divider);
        divider.setBackgroundDrawable(SkinResourceManager.getDrawable("divider_horizontal_bright", darkTheme));

        return rootView;
    }
}
