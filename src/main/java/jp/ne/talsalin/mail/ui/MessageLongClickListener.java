/*
 * Long-press handler for conversation items that shows an options dialog for selectable rows.
 * Option entries tagged with the row position go to a MessageContextMenuBuilder kept on the
 * activity. The dialog gets a skinned custom title, and a UrlSpanExtractTask is then started on
 * the row's body text. The dialog, title progress bar and task are all stored on the activity, so
 * other listeners can dismiss or cancel them.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;

class MessageLongClickListener implements AdapterView.OnItemLongClickListener {
    final ThreadMessageListActivity activity;

    MessageLongClickListener(ThreadMessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View v, int position,
            long id) {
        if (activity.threadAdapter.isSelectable(position)) {
            ArrayList list = new ArrayList();
            // Spam threads leave out entry "1:", so they get two entries instead of three; e.g.
            // position 5 gives "2:5" and "3:5".
            if (!activity.isSpamThread) {
                list.add("1:"
                        + position);
            }
            list.add("2:" + position);
            list.add("3:" + position);
            activity.syncHelper = new MessageContextMenuBuilder(activity,
                    activity, list, activity.isSimpleMode());
            activity.syncHelper.setListener(activity.editorListener);
            View view = LayoutInflater.from(activity).inflate(
                    R.layout.thread_message_options_dialog_title, null);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            iconView.setImageDrawable(SkinResourceManager
                    .getDrawable("ic_dialog_menu_generic"));
            TextView title = (TextView) view.findViewById(R.id.dialog_title);
            title.setTextColor(SkinResourceManager.getColor(
                    "thread_message_options_dialog_title")
                    .intValue());
            activity.progressBar2 = (ProgressBar) view
                    .findViewById(R.id.progress);
            activity.dialog = new AlertDialog.Builder(activity).setCustomTitle(
                    view).setAdapter(activity.syncHelper, null).
                    setOnCancelListener(
                    new MessageOptionsCancelListener(this)).create();

            // The dialog is shown before any task starts, so it appears even when the body is
            // empty.
            activity.dialog.show();

            Cursor cursor = (Cursor) activity.threadAdapter.getItem(position);
            String body = activity.threadAdapter.getBodyText(position);

            // With an empty body no task is created, and activity.asyncTask keeps whatever value
            // it had before.
            if (!TextUtils.isEmpty(body)) {
                SpannableString ss = new SpannableString(body);
                activity.asyncTask = new UrlSpanExtractTask(activity)
                        .execute(new SpannableString[] { ss });
            }
        }
        // Returning true consumes the long press even for non-selectable rows, so no item click
        // follows it.
        return true;
    }
}
