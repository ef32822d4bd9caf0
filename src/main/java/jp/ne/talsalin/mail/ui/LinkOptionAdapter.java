package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.draft.RecipientAddress;

/**
 * Adapter for list of options for links within rendered message content.
 */
public class LinkOptionAdapter extends BaseAdapter {

    /**
     * Context that this adapter is associated with.
     */
    private Context context;

    /**
     * LayoutInflater to use for generating views.
     */
    private LayoutInflater inflater;

    /**
     * List of link options associated with this adapter.
     */
    protected ArrayList options;

    /**
     * Listener that can act on selections if desired.
     */
    LinkOptionListener listener;

    /**
     * Whether this LinkOptionAdapter is associated with contact options.
     */
    boolean fromContacts;

    /**
     * Constructs a LinkOptionAdapter instance for the specified context, given
     * a list of link URIs as strings.
     * 
     * @param context the Context to associate with this adapter
     * @param links list of link URLs as strings
     * @param fromContacts whether this is for a contact or not
     */
    public LinkOptionAdapter(Context context, ArrayList links,
        boolean fromContacts) {
        // Must be set before setup, because buildOptions reads it.
        this.fromContacts = fromContacts;
        setup(context, links);
    }

    /**
     * Internal utility method for setting up the LinkOptionAdapter's state.
     */
    private void setup(Context context, ArrayList links) {
        this.context = context;
        this.inflater =
            (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        options = new ArrayList();
        buildOptions(links);
    }

    /**
     * Utility method to lowercase a URI's schema, if it has one, but leaving
     * case for everything after the schema unchanged.
     */
    static String lowercaseScheme(String str) {
        int i = str.indexOf(":");
        if (i > 0) {
            return str.substring(0, i).toLowerCase() + str.substring(i);
        }
        else
            return str;
    }

    /**
     * Returns the LinkOption instance at the specified position.
     */
    public LinkOption getOption(int position) {
        return (LinkOption) options.get(position);
    }

    /**
     * Internal method used during object setup.
     */
    protected void buildOptions(ArrayList links) {
        // Each link adds zero to three options. Links with no colon, with nothing after it or with
        // another scheme add none, so the list can be empty.
        for (int i = 0; i < links.size(); i++) {
            String link = (String) links.get(i);

            String scheme = null;
            String address = null;
            // Splits at the first colon only, so the address keeps any later colons.
            int ix = link.indexOf(":");
            if (ix >= 0) {
                scheme = link.substring(0, ix);
                address = link.substring(ix + 1);
            }

            if (!TextUtils.isEmpty(address)) {
                // Schemes are compared ignoring case.
                if ("tel".equalsIgnoreCase(scheme)) {
                    RecipientAddress contact =
                        RecipientAddress.fromAddress(address, false);
                    contact.setAddress(address);

                    LinkOption option = new LinkOption();
                    option.description =
                        context.getString(R.string.menu_call_back, address);
                    option.action = new LinkAction(this,
                        context, contact, LinkAction.ACTION_DIAL_CALL);
                    options.add(option);

                    option = new LinkOption();
                    option.description =
                        context
                            .getString(R.string.menu_send_message, address);
                    option.action = new LinkAction(this, context, contact,
                        LinkAction.ACTION_COMPOSE_MESSAGE);
                    options.add(option);

                    // An unknown number offers adding a contact. A known one offers viewing it,
                    // except when the list was opened from contacts.
                    if (!contact.isKnownContact()) {
                        option = new LinkOption();
                        option.description =
                            context.getString(
                                R.string.menu_add_address_to_contacts,
                                address);
                        option.action = new LinkAction(this,
                            context, contact, LinkAction.ACTION_ADD_CONTACT);
                        options.add(option);
                    }
                    else if (!this.fromContacts) {
                        option = new LinkOption();
                        option.description =
                            context.getString(R.string.menu_view_contact,
                                address);
                        option.action = new LinkAction(this,
                            context, contact, LinkAction.ACTION_VIEW_CONTACT);
                        options.add(option);
                    }
                }
                else if ("mailto".equalsIgnoreCase(scheme)) {
                    // mailto links offer no call option. The contact choices follow the same rule
                    // as for tel.
                    RecipientAddress contact =
                        RecipientAddress.fromAddress(address, false);

                    LinkOption option = new LinkOption();
                    option.description =
                        context
                            .getString(R.string.menu_send_message, address);
                    option.action = new LinkAction(this, context, contact,
                        LinkAction.ACTION_COMPOSE_MESSAGE);
                    options.add(option);

                    if (!contact.isKnownContact()) {
                        option = new LinkOption();
                        option.description =
                            context.getString(
                                R.string.menu_add_address_to_contacts,
                                address);
                        option.action = new LinkAction(this,
                            context, contact, LinkAction.ACTION_ADD_CONTACT);
                        options.add(option);
                    }
                    else if (!this.fromContacts) {
                        option = new LinkOption();
                        option.description =
                            context.getString(R.string.menu_view_contact,
                                address);
                        option.action = new LinkAction(this,
                            context, contact, LinkAction.ACTION_VIEW_CONTACT);
                        options.add(option);
                    }
                }
                else if ("http".equalsIgnoreCase(scheme)
                    || "https".equalsIgnoreCase(scheme)) {
                    // Display browser link options without the leading "//"
                    // after the scheme.
                    if (address != null && address.startsWith("//")) {
                        address = address.substring(2);
                    }

                    LinkOption option = new LinkOption();
                    option.description =
                        context.getString(R.string.menu_start_browser,
                            address);
                    // The action gets the full original link, not the shortened label text.
                    option.action = new LinkAction(this, context, link);
                    options.add(option);
                }
            }
        }
    }

    /**
     * Sets the LinkOptionListener instance to use with this adapter, if any.
     * 
     * @param listener
     */
    public void setListener(LinkOptionListener listener) {
        this.listener = listener;
    }

    /**
     * Implements getCount for BaseAdapter.
     */
    public int getCount() {
        return this.options.size();
    }

    /**
     * Implements getItem for BaseAdapter.
     */
    public Object getItem(int position) {
        return getOption(position);
    }

    /**
     * Implements getItemId for BaseAdapter.
     */
    public long getItemId(int position) {
        // IDs are just positions in the options list.
        return position;
    }

    /**
     * Implements getView for BaseAdapter.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled. The click listener is replaced on every bind so a reused row runs its
        // current option.
        if (convertView == null) {
            convertView =
                inflater.inflate(R.layout.link_option_list_item, null);
        }

        TextView descView =
            (TextView) convertView.findViewById(R.id.option_desc);

        LinkOption option = getOption(position);
        descView.setText(option.description);
        descView.setOnClickListener(new LinkOptionClickListener(this, option));
        return convertView;
    }

}
