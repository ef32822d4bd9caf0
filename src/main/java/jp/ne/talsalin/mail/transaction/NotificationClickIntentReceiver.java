/*
 * Handles notification clicks by turning the extra_target_intent_type extra into an activity
 * intent and starting it. Simple UI screens are chosen whenever MessageUtil reports them running.
 * A single-message target is first checked against the mail provider, and a foreign or deleted
 * message falls back to the message list.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.hwentryui.InBoxEntryActivity;
import jp.ne.talsalin.mail.provider.MailContract;
import jp.ne.talsalin.mail.simpleui.SimpleDraftMessageListActivity;
import jp.ne.talsalin.mail.simpleui.SimpleInboxAllMessageListActivity;
import jp.ne.talsalin.mail.simpleui.SimpleSentMessageListActivity;
import jp.ne.talsalin.mail.simpleui.SimpleViewMessageActivity;
import jp.ne.talsalin.mail.ui.DraftMessageListActivity;
import jp.ne.talsalin.mail.ui.InBoxFolderListActivity;
import jp.ne.talsalin.mail.ui.InboxAllMessageListActivity;
import jp.ne.talsalin.mail.ui.SentMessageListActivity;
import jp.ne.talsalin.mail.ui.ThreadListActivity;
import jp.ne.talsalin.mail.ui.ViewMessageActivity;
import jp.ne.talsalin.mail.util.MessageUtil;

public class NotificationClickIntentReceiver extends BroadcastReceiver {

    /**
     * The simple inbox takes priority. Otherwise message_folder_mode (default true) chooses folder
     * screens over ThreadListActivity, and inside folder mode pref_key_subfolder_mode (default
     * true) chooses the folder list. For example, folder mode true with subfolder mode false gives
     * InboxAllMessageListActivity.
     */
    private Intent getMessageListIntent(Context context) {
        // Message list matching the current display mode
        Intent mainActivityIntent;
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (MessageUtil.isSimpleInboxRunning(context)) {
            mainActivityIntent = new
                    Intent(context, SimpleInboxAllMessageListActivity.class);
        } else if (defaultPrefs.getBoolean("message_folder_mode", true)) {
            boolean subFolderMode = defaultPrefs.getBoolean("pref_key_subfolder_mode", true);
            Class<?> cls = subFolderMode ? InBoxFolderListActivity.class : InboxAllMessageListActivity.class;
            mainActivityIntent = new Intent(context, cls);
        } else {
            mainActivityIntent = new Intent(context, ThreadListActivity.class);
        }
        return mainActivityIntent;
    }

    /**
     * Only the scheme and the authority are compared, so any path under the mail provider passes.
     */
    private static boolean isMessageUri(Uri uri) {
        return "content".equals(uri.getScheme())
                && MailContract.MESSAGES_URI.getAuthority().equals(uri.getAuthority());
    }

    /**
     * Returns null when the intent or its data is null, in which case onReceive starts nothing.
     */
    private Intent getViewMessageIntent(Context context,
            Intent intent) {
        Intent threadId = null;
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                if (!isMessageUri(uri)) {
                    // Not a message of this application, open the message list
                    return getMessageListIntent(context);
                }
                // Only _id is requested because the query just checks that the message row still
                // exists.
                String[] projection = {
                        "_id"
                };
                Cursor cursor = ContentQueryHelper.query(context,
                        context.getContentResolver(), uri, projection, null, null, null);
                try {
                    if (cursor == null || cursor.getCount() == 0) {
                        // Message no longer exists, open the message list
                        return getMessageListIntent(context);
                    }
                } finally {
                    // The finally block also runs on the early returns above, so the cursor is
                    // closed on every path.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (MessageUtil.isSimpleInboxRunning(context)) {
                    threadId = new Intent(context, SimpleViewMessageActivity.class);
                } else {
                    threadId = new Intent(context, ViewMessageActivity.class);
                }
                threadId.setData(uri);
                // SINGLE_TOP reuses an existing viewer at the top of the task instead of stacking
                // another one.
                threadId.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }

        return threadId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent mClickIntent = null;
        // -1 and any type other than 0 to 6 fall to default, so no activity is started.
        int targetType = intent.getIntExtra("extra_target_intent_type", -1);
        switch (targetType) {
            case 0:
                mClickIntent = MessageUtil.getDefaultInboxIntent(context);
                break;
            case 1:
                mClickIntent = getMessageListIntent(context);
                break;
            case 2:
                if (MessageUtil.isSimpleDraftRunning(context)) {
                    mClickIntent = new Intent(context,
                            SimpleDraftMessageListActivity.class);
                } else {
                    mClickIntent = new Intent(context, DraftMessageListActivity.class);
                    // The folder ids -3 and -2 are passed only to the non-simple draft and sent
                    // lists.
                    mClickIntent.putExtra("folderId", -3);
                }
                break;
            case 3:
                if (MessageUtil.isSimpleSentRunning(context)) {
                    mClickIntent = new Intent(context,
                            SimpleSentMessageListActivity.class);
                } else {
                    mClickIntent = new Intent(context, SentMessageListActivity.class);
                    mClickIntent.putExtra("folderId", -2);
                }
                break;
            case 4:
                // A missing count is treated as 1. A single message opens through the nested
                // click_intent extra, and several messages open the list.
                int count = intent.getIntExtra("message_count", 1);
                if (count == 1) {
                    mClickIntent = getViewMessageIntent(context, (Intent) intent.getParcelableExtra("click_intent"));
                } else {
                    mClickIntent = getMessageListIntent(context);
                }
                break;
            case 5:
                mClickIntent = getViewMessageIntent(context, intent);
                break;
            case 6:
                // If the app is in the foreground, the default inbox is reused and told to start
                // the download with the transaction id. Otherwise InBoxEntryActivity receives
                // every original extra plus the launch-from-notification flag.
                if (MessageUtil.isAppInForeground(context)) {
                    mClickIntent = MessageUtil.getDefaultInboxIntent(context);
                    mClickIntent.putExtra("invoke_download", true);
                    mClickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mClickIntent.putExtra("mms_transaction_id",
                            intent.getStringExtra("mms_transaction_id"));
                } else {
                    mClickIntent = new Intent(context, InBoxEntryActivity.class);
                    mClickIntent.putExtras(intent);
                    mClickIntent.putExtra(
                            "jp.ne.talsalin.mail.transaction_launch_from_notification", true);
                    if (5 == targetType) {
                        mClickIntent.setData(intent.getData());
                    }
                }
                break;
            default:
                break;
        }
        if (mClickIntent != null) {
            // NEW_TASK is required because a receiver context is not an activity. addFlags keeps
            // any SINGLE_TOP flag set above.
            mClickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mClickIntent);
        }
    }
}
