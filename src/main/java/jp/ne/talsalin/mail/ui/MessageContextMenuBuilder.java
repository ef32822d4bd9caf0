package jp.ne.talsalin.mail.ui;

import android.content.Context;

import java.util.ArrayList;

import jp.ne.talsalin.mail.R;

/**
 * Puts lock, delete and spam entries for a message row ahead of the options built by the base
 * class.
 */
class MessageContextMenuBuilder extends LinkOptionAdapter {
    final ThreadMessageListActivity activity;

    public MessageContextMenuBuilder(ThreadMessageListActivity threadmessagelistactivity, Context context, ArrayList arraylist, boolean flag) {
        super(context, arraylist, flag);
        activity = threadmessagelistactivity;
        buildOptions(arraylist); // the super constructor ran it before activity was set
    }

    @Override protected void buildOptions(ArrayList arraylist) {
        // Null while the super constructor runs; the constructor calls this again once activity is
        // set.
        if (activity == null) {
            return;
        }
        java.util.Iterator iterator = arraylist.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            String s = (String)iterator.next();
            LinkOption linkoption = null;
            // Entries have the form "N:position"; the text after the prefix must parse as an int,
            // or parseInt throws.
            if (s.startsWith("1:")) {
                int j = Integer.parseInt(s.substring("1:".length()));
                // Rows in folder -3 get no lock entry.
                if (activity.threadAdapter.getFolderIdAt(j) != -3) {
                    linkoption = new LinkOption();
                    ToggleLockRunnable togglelockrunnable = new ToggleLockRunnable(this, j);
                    if (activity.threadAdapter.isLocked(j)) {
                        linkoption.description = activity.getString(R.string.message_context_menu_unlock);
                    } else {
                        linkoption.description = activity.getString(R.string.message_context_menu_lock);
                    }
                    linkoption.action = togglelockrunnable;
                }
            } else
            if (s.startsWith("2:")) {
                int k = Integer.parseInt(s.substring("2:".length()));
                // Locked messages get no delete entry.
                if (!activity.threadAdapter.isLocked(k)) {
                    linkoption = new LinkOption();
                    linkoption.description = activity.getString(R.string.delete);
                    linkoption.action = new DeleteServerMailRunnable(this, k);
                }
            } else
            if (s.startsWith("3:")) {
                int i = Integer.parseInt(s.substring("3:".length()));
                int l = activity.threadAdapter.getFolderIdAt(i);
                // Rows in folders -3 and -2 get no spam entry.
                if (-3 != l && -2 != l) {
                    linkoption = new LinkOption();
                    linkoption.description = activity.getString(R.string.declare_spam_mail);
                    linkoption.action = new ShowMailDialogRunnable(this, i);
                }
            }
            if (linkoption != null) {
                options.add(linkoption);
            }
        } while (true);
        // Runs only after this class's entries have been added.
        super.buildOptions(arraylist);
    }
}
