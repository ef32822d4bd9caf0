/*
 * Static helpers shared by the mail app's screens and services. They compare and deduplicate
 * messages, addresses and attachments, build content-provider selections and thread assignments,
 * and shrink images to fit byte limits. They also check text and HTML against size limits, build
 * dialogs and navigation intents, and query network, storage, device and preference state. Many
 * methods take a Context and call the content resolver, shared preferences or system services
 * directly. Mutable static state is limited to the cached tiled background drawable, the vector
 * that linkifyText locks on, and the list of simple-mode screen names filled by the static
 * initializer. Several helpers consume the lists they are given: buildInClause removes each id it
 * writes, so moving or regrouping messages drains the caller's list chunk by chunk.
 */
package jp.ne.talsalin.mail.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.WcmMailApp;
import jp.ne.talsalin.mail.restore.VMessage;
import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.draft.WorkingMessage;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.html.HtmlTextUtils;
import jp.ne.talsalin.mail.html.RichTextEditor;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.preference.Themeable;
import jp.ne.talsalin.mail.provider.AddressUris;
import jp.ne.talsalin.mail.provider.AddressUtils;
import jp.ne.talsalin.mail.provider.EmailProvider;
import jp.ne.talsalin.mail.provider.FolderColumns;
import jp.ne.talsalin.mail.provider.MailUris;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.provider.RecentRecipientContract;
import jp.ne.talsalin.mail.provider.ThreadRegroupUris;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.simpleui.SimpleDraftMessageListActivity;
import jp.ne.talsalin.mail.simpleui.SimpleInboxAllMessageListActivity;
import jp.ne.talsalin.mail.simpleui.SimpleSMSComposeActivity;
import jp.ne.talsalin.mail.simpleui.SimpleSMailComposeActivity;
import jp.ne.talsalin.mail.simpleui.SimpleSentMessageListActivity;
import jp.ne.talsalin.mail.simpleui.SimpleSettingTabsActivity;
import jp.ne.talsalin.mail.simpleui.SimpleViewMessageActivity;
import jp.ne.talsalin.mail.transaction.MailService;
import jp.ne.talsalin.mail.transaction.SmsReceiverService;
import jp.ne.talsalin.mail.transaction.StorageStatusMonitor;
import jp.ne.talsalin.mail.transaction.TransactionManager;
import jp.ne.talsalin.mail.ui.ComposeActivity;
import jp.ne.talsalin.mail.ui.DeliveryReportActivity;
import jp.ne.talsalin.mail.ui.InBoxFolderListActivity;
import jp.ne.talsalin.mail.ui.InboxAllMessageListActivity;
import jp.ne.talsalin.mail.ui.ItemMenuClickListener;
import jp.ne.talsalin.mail.ui.LinkOptionAdapter;
import jp.ne.talsalin.mail.ui.MessageFolderListActivity;
import jp.ne.talsalin.mail.ui.NewMessageDialogActivity;
import jp.ne.talsalin.mail.ui.ThreadListActivity;
import jp.ne.talsalin.mail.ui.ViewMessageActivity;

/**
 * All members are static, and the class keeps no per-instance state; callers use only its static
 * methods.
 */
public class MessageUtil {
    private static final String TAG = "MessageUtil";
    /**
     * Characters that replaceInvalidChars turns into underscores. Matching is an exact char
     * comparison against these nine, so full-width lookalikes are kept as they are.
     */
    private static final char[] invalidFileChars = { '<', '>', ':', '"', '/', '\\', '|', '?', '*' };
    /**
     * linkifyText synchronizes on this vector and clears it at the start of each run, so
     * concurrent link passes run one after another instead of interleaving.
     */
    static Vector linkCache = new Vector();

    /**
     * Writes the bitmap as a quality-100 JPEG, overwriting the file, and returns the written
     * length taken from the stream's channel. Any file or I/O error is logged and yields 0 instead
     * of throwing.
     */
    private static int compressToFile(final Bitmap bitmap, final File file) {
        FileOutputStream fos = null;
        int size = 0;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            size = (int)fos.getChannel().size();
        } catch (final FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (final IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(fos);
        }
        return size;
    }

    /**
     * Returns the first position whose entry equals the value ignoring case. An entry also matches
     * when both strings pass PhoneUtils.isValidPhoneNumber and PhoneUtils.isSamePhoneNumber calls
     * them the same number. A null list gives -1. This is the duplicate test behind isNewAddress
     * and addAddressIfNew, so two spellings of one number count as one recipient.
     */
    public static int indexOfAddress(final ArrayList configlist, final String value) {
        if (configlist != null) {
            for (int i = 0; i < configlist.size(); i++) {
                if (((String) configlist.get(i)).equalsIgnoreCase(value) || (PhoneUtils.isValidPhoneNumber(value) && PhoneUtils.isValidPhoneNumber((String) configlist.get(i)) && PhoneUtils.isSamePhoneNumber((String) configlist.get(i), value))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Finds a stored message that matches msg by content rather than by row id. The message-id
     * header, type, timestamp to the second, sender, subject and text all have to agree. Null on
     * either input gives -1. The header check is lenient only on the list side, because
     * equalsOrNull passes whenever the entry's header is null.
     */
    public static int indexOfMessage(final ArrayList list, final MailMessage msg) {
        if (list == null || msg == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            final MailMessage curr = (MailMessage) list.get(i);
            if (MessageUtil.equalsOrNull(curr.messageIdHeader, msg.messageIdHeader) && curr.messageType == msg.messageType && MessageUtil.isSameSecond(curr.date, msg.date) && MessageUtil.isSameRecipient(curr.from, curr.folderId, msg.from, msg.folderId) && MessageUtil.isSameText(curr.subject, msg.subject) && MessageUtil.isSameText(curr.textContent, msg.textContent)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ranks attachments for sorting: image 0, audio 1, video 2, text 3, anything else 4. The
     * checks run in that order, so a type matching more than one test takes the lowest rank.
     */
    private static int getSortRank(final Attachment attachment) {
        int rank = 4;
        if (AddressUtils.isImageType(attachment.mimeType, attachment.name)) {
            rank = 0;
        } else if (AddressUtils.isAudioType(attachment.mimeType, attachment.name)) {
            rank = 1;
        } else if (AddressUtils.isVideoType(attachment.mimeType, attachment.name)) {
            rank = 2;
        } else if (AddressUtils.isTextType(attachment.mimeType, attachment.name)) {
            rank = 3;
        }
        return rank;
    }

    /**
     * Comparator-style result for attachment lists. Non-inline attachments sort before inline
     * ones, and inline ones follow their order field. The rest sort by rank from getSortRank and
     * then by order. If either side is null the result is 0.
     */
    public static int compareAttachments(final Attachment lhs, final Attachment rhs) {
        int result = 1;
        if (lhs != null && rhs != null) {
            final int l_rank = getSortRank(lhs);
            final int r_rank = getSortRank(rhs);

            final boolean lhs_inline = lhs.isInline();
            final boolean rhs_inline = rhs.isInline();
            // Exactly one side is inline: that side goes after, e.g. lhs inline and rhs not gives
            // 1.
            if (lhs_inline != rhs_inline) {
                result = (lhs_inline ? 1 : -1);
            } else if (lhs_inline && rhs_inline) {
                // Both inline: the lower or equal order goes first, so equal orders never give 0.
                result = (lhs.order <= rhs.order ? -1 : 1);
            } else if (l_rank != r_rank) {
                // Different ranks: the difference is the result. For example, an image (0) against
                // a text part (3) gives -3, which puts the image first.
                result = l_rank - r_rank;
            } else if (l_rank == r_rank) {
                // Same rank: lhs goes first when its order is not greater, except that two orders
                // of -1 give 1.
                result = (lhs.order <= rhs.order && (lhs.order != -1 || rhs.order != -1) ? -1 : 1);
            } else {
                result = 0;
            }

        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Looks up a thread row whose recipient_ids equals the value and whose thread_type is not 3.
     * When none matches it inserts one with the given date and recipient_ids and parses the new id
     * from the returned URI. Returns -1 only when the query gives no cursor. When several rows
     * match, the first one the provider returns is used.
     */
    private static long getOrCreateThreadId(final Context context, final String value, final long date) {
        long threadID = -1L;
        final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = resolver.query(ThreadRegroupUris.CONTENT_URI, new String[] { "_id" }, "recipient_ids=? AND thread_type!=3", new String[] { value }, null);
        if (cursor != null) {
            try {
                if (!cursor.moveToFirst()) {
                    final ContentValues values = new ContentValues(2);
                    values.put("date", Long.valueOf(date));
                    values.put("recipient_ids", value);
                    final Uri newUri = resolver.insert(ThreadRegroupUris.CONTENT_URI, values);
                    threadID = ContentUris.parseId(newUri);
                } else {
                    threadID = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return threadID;
    }

    /**
     * Single-button notice whose OK button runs the given listener. The icon comes from
     * SkinResourceManager, so it follows the themed or plain skin.
     */
    public static Dialog createNoQuoteDialog(final Context context, final DialogInterface.OnClickListener onClickListener, final boolean isThemed) {
        final AlertDialog newDialog = new AlertDialog.Builder(context).setIcon(SkinResourceManager.getDrawable("alert_dialog_icon", isThemed)).setTitle(R.string.alert_dialog_no_quote_title).setMessage(R.string.alter_dialog_message_no_quote).setNeutralButton(R.string.alert_dialog_ok, onClickListener).create();
        return newDialog;
    }

    /**
     * Unthemed shortcut for the three-argument overload.
     */
    public static Dialog createDeclareSpamDialog(final Context context, final Bundle params) {
        return createDeclareSpamDialog(context, params, false);
    }

    /**
     * Asks for confirmation before declaring a message spam. The bundle must carry the message URI
     * under mail_uri and a simple-mode flag under is_simple_mode; both are read when the dialog is
     * built. The Yes button hands them to a UriOpenClickListener, and No has no listener.
     */
    public static Dialog createDeclareSpamDialog(final Context context, final Bundle params, final boolean isThemed) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(SkinResourceManager.getDrawable("ic_dialog_menu_generic", isThemed));
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.declare_spam_message_warning);
        builder.setNegativeButton(R.string.save_message_no, null);
        final Uri curUri = (Uri) params.getParcelable("mail_uri");
        final boolean isSimpleInboxRunning = params.getBoolean("is_simple_mode");
        final DialogInterface.OnClickListener listener = new UriOpenClickListener(context, curUri, isSimpleInboxRunning);
        builder.setPositiveButton(R.string.save_message_yes, listener);
        return builder.create();
    }

    public static Dialog createSpamFolderConfirmDialog(final Context context, final Runnable onPrefConfigAction, final DialogInterface.OnCancelListener listener) {
        return createSpamFolderConfirmDialog(context, onPrefConfigAction, listener, false);
    }

    /**
     * Builds the dialog from a custom layout so the two message lines can use the skin's text
     * colour. Cancelling goes to the given cancel listener. Yes goes to EnableSpamBoxClickListener
     * and No to SpamBoxPrefClickListener, both given the same follow-up action.
     */
    public static Dialog createSpamFolderConfirmDialog(final Context context, final Runnable onPrefConfigAction, final DialogInterface.OnCancelListener listener, final boolean isThemed) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.spam_box_confirm_dialog_layout, null);
        final TextView msg1 = (TextView) view.findViewById(R.id.dialog_message_1);
        msg1.setTextColor(SkinResourceManager.getColor("spam_box_confirm_dialog_message_text_color", isThemed).intValue());
        final TextView msg2 = (TextView) view.findViewById(R.id.dialog_message_2);
        msg2.setTextColor(SkinResourceManager.getColor("spam_box_confirm_dialog_message_text_color", isThemed).intValue());
        builder.setIcon(SkinResourceManager.getDrawable("ic_dialog_menu_generic", isThemed));
        builder.setTitle(R.string.confirm);
        builder.setView(view);
        builder.setOnCancelListener(listener);

        final CheckBox check = (CheckBox) view.findViewById(R.id.enable_spam_folder);
        final DialogInterface.OnClickListener enableListener = new EnableSpamBoxClickListener(context, onPrefConfigAction);
        builder.setPositiveButton(R.string.save_message_yes, enableListener);

        // The No listener gets the checkbox itself rather than its current state, so it sees
        // whatever the user ticked before pressing No.
        final DialogInterface.OnClickListener disableListener = new SpamBoxPrefClickListener(check, context, onPrefConfigAction);
        builder.setNegativeButton(R.string.save_message_no, disableListener);

        return builder.create();
    }

    /**
     * Lists the option data in a themed adapter. Selections go to the adapter, not the dialog,
     * because the dialog's own item listener is null.
     */
    public static Dialog createMessageOptionsDialog(final Context context, final ArrayList data, final boolean isThemed) {
        final LinkOptionAdapter adapter = new LinkOptionAdapter(context, data, isThemed);

        final AlertDialog newDialog = new AlertDialog.Builder(context).setIcon(SkinResourceManager.getDrawable("ic_dialog_menu_generic", isThemed)).setTitle(R.string.message_options).setAdapter(adapter, null).create();
        // The dismiss callback needs the finished dialog, so it can only be attached after
        // create(). It lets the adapter close the dialog once an option is picked.
        adapter.setListener(new DialogDismissCallback(newDialog));
        return newDialog;
    }

    /**
     * Full-screen, non-cancellable progress dialog for sending (isOut true) or receiving mail. It
     * shows the skin's animation if that loads, otherwise a static image plus a plain progress
     * view. Background and text colours follow the direction and theme, and a cancel button
     * appears only when a cancel action is given.
     */
    public static Dialog createSendingProgressDialog(final Context context, final boolean isOut, final boolean isThemed, final int cancelMsgId, final Runnable cancelAction) {
        final Dialog newDialog = new Dialog(context, android.R.style.Theme_NoTitleBar);
        final View view = LayoutInflater.from(context).inflate(R.layout.sending_or_receiving_message, null);
        final String name = isOut ? "sending_animation" : "receiving_animation";
        Drawable drawable = null;
        // Loading an animation can exhaust memory. The error is caught, a collection is requested,
        // and the static-image layout below takes over.
        try {
            drawable = SkinResourceManager.getDrawable(name, isThemed);
        } catch (final OutOfMemoryError e) {
            Log.e(TAG, "OOM happens.", e);
            System.gc();
        }
        final ProgressBar animationView = (ProgressBar) view.findViewById(R.id.sending_or_receiving_animation);
        if (drawable != null) {
            // The skin drawable is cast to AnimationDrawable with a BitmapDrawable first frame.
            // The progress bar is sized to that frame so the animation keeps its pixel size.
            final AnimationDrawable anim = (AnimationDrawable) drawable;
            final BitmapDrawable frame = (BitmapDrawable) anim.getFrame(0);
            final ViewGroup.LayoutParams params = animationView.getLayoutParams();
            params.height = frame.getIntrinsicHeight();
            params.width = frame.getIntrinsicWidth();
            animationView.setLayoutParams(params);
            animationView.setIndeterminateDrawable(drawable);
        } else {
            animationView.setVisibility(View.GONE);
            final ImageView imageView = (ImageView) view.findViewById(R.id.sending_or_receiving_image);
            imageView.setVisibility(View.VISIBLE);
            final String imageName = isOut ? "sending_image" : "receiving_image";
            imageView.setBackgroundDrawable(SkinResourceManager.getDrawable(imageName, isThemed));
            final View progress = view.findViewById(R.id.sending_or_receiving_progress);
            progress.setVisibility(View.VISIBLE);
        }
        final FrameLayout layout = (FrameLayout) view.findViewById(R.id.sending_or_receiving);
        final String bgColor = isOut ? "sending_message_background_color" : "receiving_message_background_color";
        final Integer bg = SkinResourceManager.getColor(bgColor, isThemed);
        // The background colour is optional and skipped when the skin has none. The text colour
        // below is unboxed directly, so the skin must define it.
        if (bg != null) {
            layout.setBackgroundColor(bg.intValue());
        }
        final TextView hintView = (TextView) view.findViewById(R.id.sending_or_receiving_message);
        final String textColor = isOut ? "sending_message_text_color" : "receiving_message_text_color";
        hintView.setTextColor(SkinResourceManager.getColor(textColor, isThemed).intValue());
        hintView.setText(cancelMsgId);

        final Button cancel = (Button) view.findViewById(R.id.cancel_sending_or_receiving);
        if (cancelAction != null) {
            // The listener runs the cancel action and dismisses the dialog. The dialog must
            // already exist for this, which is why it is created first.
            final View.OnClickListener l = new DialogDismissClickListener(cancelAction, newDialog);
            cancel.setOnClickListener(l);
        } else {
            cancel.setVisibility(View.GONE);
        }

        newDialog.setContentView(view);
        // Back-key cancellation is disabled, so the dialog closes only through the cancel button
        // or its owner.
        newDialog.setCancelable(false);
        return newDialog;
    }

    /**
     * Maps the extra_target_intent_type extra to an intent. Only type 6 is handled, via
     * buildTransactionIntent; every other value, including a missing extra (-1), returns null.
     */
    public static Intent resolveTargetIntent(final Context context, final Intent intent, final boolean simpleMode) {
        final int targetType = intent.getIntExtra("extra_target_intent_type", -1);
        Intent targetIntent = null;

        switch (targetType) {
            case 6:
                targetIntent = buildTransactionIntent(context, intent, simpleMode);
                break;
            default:
                break;
        }
        return targetIntent;
    }

    /**
     * Picks the screen for unread mail from the cursor's row count. One row opens that message (id
     * from column 0). Several rows open a list chosen by mode. No rows or no cursor fall back to a
     * folder or thread list. The cursor is closed here, so callers hand over ownership.
     */
    private static Intent createViewIntent(final Context context, final Cursor cursor, final boolean isSimpleMode, final boolean isFolderMode, final boolean threadListMode) {
        Intent result = null;
        if (cursor != null) {
            try {
                final int count = cursor.getCount();
                // Exactly one unread message: open it directly, in the simple or the standard
                // viewer.
                if (count == 1) {
                    cursor.moveToFirst();
                    final long messageID = cursor.getLong(0);
                    if (isSimpleMode) {
                        result = new Intent(context, SimpleViewMessageActivity.class);
                    } else {
                        result = new Intent(context, ViewMessageActivity.class);
                    }
                    result.setData(ContentUris.withAppendedId(MessageContract.messageUri, messageID));
                } else if (count > 1) {
                    // Several unread messages: simple mode takes precedence over thread-list mode,
                    // which takes precedence over the folder or all-inbox choice.
                    if (isSimpleMode) {
                        result = new Intent(context, SimpleInboxAllMessageListActivity.class);
                    } else if (threadListMode) {
                        result = new Intent(context, ThreadListActivity.class);
                    } else {
                        result = new Intent(context, isFolderMode ? InBoxFolderListActivity.class : InboxAllMessageListActivity.class);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Reached for a null or empty cursor. Thread-list mode chooses ThreadListActivity;
        // anything else gets MessageFolderListActivity.
        if (result == null) {
            result = new Intent(context, threadListMode ? ThreadListActivity.class : MessageFolderListActivity.class);
        }
        return result;
    }

    /**
     * Mail mode always opens a compose screen with message_type 1. Otherwise the result is
     * wherever unread mail should be shown, according to the preferences read below.
     */
    public static Intent createComposeIntent(final Context context, final boolean simpleMode, final boolean mailMode) {
        Intent intent = null;
        if (mailMode) {
            intent = new Intent(context, simpleMode ? SimpleSMailComposeActivity.class : ComposeActivity.class);
            intent.putExtra("message_type", 1);
        } else {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Each branch queries unread inbox mail and lets createViewIntent close the cursor.
            // Simple mode ignores preferences. Otherwise, message_folder_mode and
            // pref_key_subfolder_mode both true give folder mode, and folder mode with subfolders
            // off gives the all-inbox list. message_folder_mode false gives thread-list mode. Both
            // preferences default to true.
            intent = simpleMode ? createViewIntent(context, queryUnreadInbox(context), true, false, false) : (sp.getBoolean("message_folder_mode", true) ? (sp.getBoolean("pref_key_subfolder_mode", true) ? createViewIntent(context, queryUnreadInbox(context), false, true, false) : createViewIntent(context, queryUnreadInbox(context), false, false, false)) : createViewIntent(context, queryUnreadInbox(context), false, false, true));
        }
        return intent;
    }

    /**
     * Decodes at full size. A null stream or running out of memory gives null instead of an
     * exception.
     */
    public static Bitmap decodeImage(final InputStream dataBuffer) {
        Bitmap newImage = null;
        if (dataBuffer != null) {
            try {
                newImage = BitmapFactory.decodeStream(dataBuffer);
            } catch (final OutOfMemoryError e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return newImage;
    }

    /**
     * Outside simple mode the file is decoded at full size. In simple mode the file length is
     * halved until it fits a byte limit, doubling the sample size each time, with the sample size
     * capped at maxInSampleSize. A null path or a missing file gives null.
     */
    public static Bitmap decodeScaledBitmap(final String filePath, final String contentType, final boolean isInSimpleMode) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = null;
        if (filePath != null) {
            final File file = new File(filePath);
            if (file.exists()) {
                if (isInSimpleMode) {
                    options = new BitmapFactory.Options();
                    int scaleFactor = 1;
                    long length = file.length();
                    final long sizeLimit;
                    // JPEG content types get the smaller limit, smallImageLimit. Every other
                    // content type, including null, gets largeImageLimit.
                    if (!"image/jpeg".equalsIgnoreCase(contentType) && !"image/jpg".equalsIgnoreCase(contentType)) {
                        sizeLimit = MessageUtil.largeImageLimit;
                    } else {
                        sizeLimit = MessageUtil.smallImageLimit;
                    }
                    // Example: a 300000-byte PNG halves to 150000 (factor 2) and then 75000
                    // (factor 4), which is under 102400, so inSampleSize is 4. A 200000-byte JPEG
                    // reaches 25000 at factor 8, which is the cap.
                    while (length > sizeLimit) {
                        length /= 2;
                        scaleFactor *= 2;
                    }
                    options.inSampleSize = Math.min(scaleFactor, maxInSampleSize);
                }
                // options stays null outside simple mode, which BitmapFactory treats as default
                // full-size decoding.
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            }
        }
        return bitmap;
    }

    /**
     * Byte limits for decodeScaledBitmap in simple mode: JPEG files must shrink below
     * smallImageLimit, other types below largeImageLimit.
     */
    private static long smallImageLimit = 40960L;
    private static long largeImageLimit = 102400L;
    /**
     * Upper bound on the sample size decodeScaledBitmap uses, whatever the file length.
     */
    private static int maxInSampleSize = 8;

    /**
     * Rough decoded size at four bytes per pixel. A sample size of scale divides each side by
     * scale, hence the division by scale squared.
     */
    private static final int estimateBitmapBytes(final int width, final int height, final int scale) {
        return width * height * 4 / (scale * scale);
    }

    /**
     * Smallest power of two whose estimated decode fits in 20971520 bytes. Example: 4000 x 3000
     * needs 48000000 bytes at scale 1 and 12000000 at scale 2, so 2 is returned.
     */
    private static final int calculateSampleSize(final int width, final int height) {
        int scale = 1;
        while (estimateBitmapBytes(width, height, scale) > 20971520L) {
            scale <<= 1;
        }
        return scale;
    }

    /**
     * Null-safe and skips an already recycled bitmap, so the resize code can call it on a bitmap
     * that an earlier step may have freed.
     */
    private static void recycleBitmap(final Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Produces a JPEG copy of an image attachment whose size lies between 80% and 100% of
     * sizeLimit, written to a new cache file, and stores the final length in attachment.size. The
     * image is decoded once at a power-of-two sample size, then rescaled and recompressed at sizes
     * chosen by binary search over width and height. Returns the file on success. Returns null
     * when the preconditions fail, decoding or scaling fails, memory runs out, or the last result
     * is still over the limit; the output file is deleted in those cases.
     */
    public static File resizeImageForAttachment(final Context context, final int width, final int height, final int sizeLimit, final Attachment attachment, final int maxAttempts) {
        // Only JPEG attachments with a URI and a positive limit and dimensions are handled. width
        // and height are the source image's pixel size.
        if (attachment == null || !("image/jpeg".equalsIgnoreCase(attachment.mimeType) || "image/jpg".equalsIgnoreCase(attachment.mimeType)) || attachment.uri == null || sizeLimit <= 0 || width <= 0 || height <= 0) {
            return null;
        }
        final int scaleFactor = calculateSampleSize(width, height);
        if (Log.isLoggable("Mail.app", 2)) {
            Log.v(TAG, "getResizedImageData: sizeLimit=" + sizeLimit + ", mWidth=" + width + ", mHeight=" + height + " scaleFactor=" + scaleFactor);
        }
        // Prefixing the current time in milliseconds to the attachment name keeps repeated resizes
        // of the same attachment from sharing one cache file.
        final File dest = EmailProvider.getCacheFile(context, System.currentTimeMillis() + attachment.name);
        InputStream inputStream = null;
        try {
            dest.createNewFile();
            inputStream = context.getContentResolver().openInputStream(attachment.uri);
        } catch (final IOException e2) {
            Log.e(TAG, "IOException caught", e2);
            return null;
        }

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scaleFactor;
            // enable inNativeAlloc where the platform has it
            try {
                // getField finds only public fields. When the platform's options class has no such
                // field the lookup throws, and the options are used unchanged.
                final Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
                if (field != null) {
                    field.set(options, true);
                }
            } catch (final SecurityException e) {
                // ignore exception
            } catch (final NoSuchFieldException e) {
                // ignore exception
            } catch (final IllegalArgumentException e) {
                // ignore exception
            } catch (final IllegalAccessException e) {
                // ignore exception
            }

            // binary search for a size between 80% and 100% of the limit
            int curWidth = width / scaleFactor;
            // The search starts from the decoded size, which is the upper bound; the lower bounds
            // start at zero.
            int curHeight = height / scaleFactor;
            int minWidth = 0;
            int minHeight = 0;
            int maxWidth = curWidth;
            int maxHeight = curHeight;
            int attempt = 1;
            Bitmap bitmap = null;
            Bitmap scaledBitmap = null;
            boolean finished = false;
            // Each pass compresses one candidate size and narrows the bounds. The loop stops early
            // on a decode or scale failure, an out-of-memory error or a missing source.
            while (curWidth > 0 && curHeight > 0) {
                try {
                    // First pass only: decode the source once at the sample size and compress that
                    // bitmap as it is. Later passes scale from this decoded bitmap.
                    if (bitmap == null) {
                        inputStream = context.getContentResolver().openInputStream(attachment.uri);
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        if (bitmap == null) {
                            break;
                        }
                        scaledBitmap = bitmap;
                    } else {
                        scaledBitmap = Bitmap.createScaledBitmap(bitmap, curWidth, curHeight, false);
                        if (scaledBitmap == null) {
                            break;
                        }
                    }
                    // The cache file is overwritten on every pass, so after the loop it holds the
                    // last candidate's JPEG.
                    final int size = compressToFile(scaledBitmap, dest);

                    // Too big: lower the upper bounds below the current size. Too small (under 80%
                    // of the limit): raise the lower bounds above it. In between: accept this
                    // size.
                    if (size > sizeLimit) {
                        maxWidth = curWidth - 1;
                        maxHeight = curHeight - 1;
                    } else if (size < (sizeLimit * 0.8)) {
                        minWidth = curWidth + 1;
                        minHeight = curHeight + 1;
                    } else {
                        finished = true;
                        break;
                    }

                    if (Log.isLoggable("Mail.app", 2)) {
                        Log.v(TAG, "attempt=" + attempt + " size=" + size + " width=" + curWidth + " height=" + curHeight);
                    }

                } catch (final OutOfMemoryError e) {
                    Log.e(TAG, e.getMessage(), e);
                    break;
                } catch (final FileNotFoundException e) {
                    Log.e(TAG, e.getMessage(), e);
                    break;
                }

                // Each scaled copy is freed once it has been compressed, but the decoded bitmap is
                // kept as the source for later passes.
                if (bitmap != scaledBitmap) {
                    recycleBitmap(scaledBitmap);
                }
                // The next candidate is the midpoint. Example: a 1000 x 800 decode that compresses
                // over the limit sets max to 999 x 799, so the next try is 499 x 399. If that is
                // under 80%, min becomes 500 x 400 and the next try is 749 x 599.
                curWidth = (minWidth + maxWidth) / 2;
                curHeight = (minHeight + maxHeight) / 2;
                // Stopping because the bounds met or attempts ran out still counts as finished;
                // whether that last compression fits is checked after the loop.
                if (minWidth >= maxWidth || minHeight >= maxHeight || ++attempt > maxAttempts) {
                    finished = true;
                    break;
                }
            }
            // Reached only through one of the failure breaks: the partial output is removed and
            // null is returned.
            if (!finished) {
                recycleBitmap(bitmap);
                if (dest != null && dest.exists()) {
                    dest.delete();
                }
                return null;
            }
            // After an accepted size, the last scaled copy is still alive. After the other exit it
            // was already freed in the loop, and recycleBitmap skips it.
            recycleBitmap(scaledBitmap);
            recycleBitmap(bitmap);
            attachment.size = dest.length();
            // A search that ended by exhausting attempts may have left an over-limit file. The
            // length is checked once more, and the file is dropped when it is too large.
            if (attachment.size > sizeLimit) {
                dest.delete();
                if (Log.isLoggable("Mail.app", 2)) {
                    Log.v(TAG, "resize failed: byteLimit=" + sizeLimit + " but final resized size =" + attachment.size);
                }
                return null;
            }
            if (Log.isLoggable("Mail.app", 2)) {
                Log.v(TAG, "resize success: byteLimit=" + sizeLimit + " final resized size =" + attachment.size);
            }
            return dest;
        } finally {
            // Closes whichever stream was opened last; failures while closing are ignored.
            org.apache.commons.io.IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Returns the first path that does not exist yet, numbering from _2. Example: name photo with
     * suffix jpg tries photo.jpg, then photo_2.jpg, photo_3.jpg and so on; an empty suffix tries
     * photo, photo_2 and so on. The file is not created, so another writer can still take the name
     * before the caller does.
     */
    public static File getUniqueFile(final String name, final String suffix) {
        int i = 2;
        File f = (TextUtils.isEmpty(suffix)) ? new File(name) : new File(name + "." + suffix);
        while (f.exists()) {
            if (TextUtils.isEmpty(suffix)) {
                f = new File(name + "_" + i);
            } else {
                f = new File(name + "_" + i + "." + suffix);
            }
            i++;
        }
        return f;
    }

    /**
     * Uses the address of the first contact whose type is 0. If that address is non-empty, the
     * result is a new text of address, comma, the timestamp formatted as yyyyMMdd,kkmm, comma,
     * CRLF, then the body. Without such a contact the body is returned unchanged.
     */
    private static CharSequence prependSenderAndTime(final ContactInfo[] contactInfos, final long timestamp, final CharSequence body) {
        String signature = null;
        for (final ContactInfo info : contactInfos) {
            if (info.type == 0) {
                signature = info.address;
                break;
            }
        }
        CharSequence result = body;
        if (!TextUtils.isEmpty(signature)) {
            final StringBuilder sb = new StringBuilder();
            final CharSequence time = DateFormat.format("yyyyMMdd,kkmm", timestamp);
            sb.append(signature).append(",").append(time).append(",\r\n").append(body);
            result = sb;
        }
        return result;
    }

    /**
     * Formats in kilobytes of 1024 bytes, rounding up, with one decimal below 921.6 bytes.
     * Examples: 50 bytes gives 0.1KB. 500 bytes gives (500 + 102.4 - 1) / 102.4 = 5.87, truncated
     * to 0.5KB. 2000 bytes gives (2000 + 1023) >> 10 = 2KB. Negative sizes fall into the first
     * branch.
     */
    public static String formatFileSize(final long size) {
        String result = null;
        if (size < 1024 * 0.1) {
            result = "0.1";
        } else if (size < 1024 * 0.9) {
            result = "0." + (int) ((size + (1024 * 0.1) - 1) / (1024 * 0.1));
        } else {
            result = String.valueOf((size + 1024 - 1) >> 10);
        }

        result += "KB";
        return result;
    }

    /**
     * Keeps names within MailConfig.getMaxFileNameLength() characters while keeping the extension.
     * Example with a limit of 10: abcdefghijkl.txt becomes abcdef.txt, i.e. 10 - 3 - 1 = 6 name
     * characters plus .txt. An empty or null name becomes a fixed default.
     */
    public static String truncateFileName(final String fileName) {
        String truncateName;
        final int fileNameMaxsize = MailConfig.getMaxFileNameLength();

        if (TextUtils.isEmpty(fileName)) {
            truncateName = "default name";
        } else if (fileName.length() > fileNameMaxsize) {
            final String extension = getFileExtension(fileName);
            // If extension is null then add only (fileNameMaxsize) characters to truncateName
            if (TextUtils.isEmpty(extension)) {
                truncateName = fileName.substring(0, fileNameMaxsize);
                // else add the extension to the truncateName
            } else {
                truncateName = fileName.substring(0, fileNameMaxsize - extension.length() - 1) + "." + extension;
            }
        } else {
            truncateName = fileName;
        }
        return truncateName;
    }

    /**
     * Builds "key in (a,b,c)" from the front of the list and removes every id it writes, so
     * callers loop until the list is empty to cover all ids in chunks. The length is checked
     * before each append, so a clause can pass 800 characters by one id. Example: key _id with ids
     * 1, 2, 3 gives _id in (1,2,3) and leaves the list empty.
     */
    public static String buildInClause(final String key, final ArrayList ids) {
        // Keeps the clause at about 800 characters; ids that do not fit stay in the list.
        final StringBuilder sb = new StringBuilder(key);
        sb.append(" in (");
        while (sb.length() <= 800 && ids.size() > 0) {
            sb.append(ids.remove(0));
            sb.append(",");
        }
        // Drops the trailing comma. With an empty list nothing was appended, the last char is the
        // opening bracket, and the result is "key in ()".
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(")");
        return sb.toString();
    }

    public static String buildIdInClause(final ArrayList ids) {
        return buildInClause("_id", ids);
    }

    /**
     * Boxes each id into a Long, keeping order and duplicates, for use with buildInClause and
     * other list-based helpers.
     */
    public static ArrayList toLongArrayList(final long[] ids) {
        final ArrayList longIds = new ArrayList(ids.length);
        for (final long id : ids) {
            longIds.add(Long.valueOf(id));
        }
        return longIds;
    }

    /**
     * Extract all the URLs from the URL spans. Ignores duplicate URLs.
     */
    public static ArrayList extractUrls(final URLSpan[] spans) {
        final int count = spans.length;
        final ArrayList urls = new ArrayList();
        // Keeps the first occurrence of each URL in span order. The contains check is exact and
        // case-sensitive, so case variants survive here; addLinkMenuItems merges them later.
        for (int i = 0; i < count; i++) {
            final String url = spans[i].getURL();
            // skip URLs that are already in the list
            if (!urls.contains(url)) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Integer division truncates to whole seconds: 1000 and 1999 match, 999 and 1000 do not.
     */
    private static boolean isSameSecond(final long t1, final long t2) {
        return t1 / 1000 == t2 / 1000;
    }

    /**
     * Wi-Fi must be both available and connected, while the mobile check needs only availability
     * plus the user's cellular settings.
     */
    public static boolean isNetworkAvailable(final Context context) {
        return isWifiConnected(context) || isMobileNetworkAvailable(context);
    }

    /**
     * Checks the user-controlled switches first, and only then asks ConnectivityManager whether a
     * mobile network exists and is available. A missing mobile network info gives false.
     */
    public static boolean isMobileNetworkAvailable(final Context context) {
        boolean available = false;
        if (isCellularAllowed(context)) {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            available = ni != null && ni.isAvailable();
        }
        return available;
    }

    public static boolean isNetworkRoaming(final Context context) {
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.isNetworkRoaming();
    }

    public static String getSubscriberId(final Context context) {
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getSubscriberId();
    }

    /**
     * Reads deliveryReportStatus from the first delivery row of the message; any value other than
     * -1 and 64 counts as OK. No row gives false.
     */
    public static boolean isDeliveryReportOk(final Context context, final long messageId) {
        boolean result = false;
        final Uri uri = ContentUris.withAppendedId(AddressUris.MESSAGE_URI, messageId);
        final Cursor cursor = context.getContentResolver().query(uri, new String[] { "deliveryReportStatus" }, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                if (cursor.getInt(0) != -1 && cursor.getInt(0) != 64) {
                    result = true;
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * True when at least one activity answers an intent aimed explicitly at the component, with
     * default-category matching.
     */
    public static boolean isComponentAvailable(final Context context, final ComponentName componentName) {
        final Intent visitIntent = new Intent();
        visitIntent.setComponent(componentName);
        final PackageManager pm = context.getPackageManager();
        final List components = pm.queryIntentActivities(visitIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return components.size() > 0;
    }

    /**
     * Passes type 1 with no attachments. That branch never reads the attachment list, so null is
     * allowed here.
     */
    public static boolean isOverLimit(final Context context, final CharSequence inputText, final int backgroundColor, final int textColor, final String charset) {
        return isOverLimit(context, inputText, null, backgroundColor, textColor, charset, 1); // check preview size only
    }

    /**
     * Type 0: HTML must pass both the text-length limit and the HTML size limit, with referenced
     * inline attachments counted.
     */
    public static boolean isOverLimit(final Context context, final CharSequence inputText, final ArrayList attachments, final int backgroundColor, final int textColor, final String charset) {
        return isOverLimit(context, inputText, attachments, backgroundColor, textColor, charset, 0);
    }

    /**
     * Type 2: only the HTML size limit with referenced inline attachments counted; there is no
     * text-length check.
     */
    public static boolean isOverTotalLimit(final Context context, final CharSequence inputText, final ArrayList attachments, final int backgroundColor, final int textColor, final String charset) {
        return isOverLimit(context, inputText, attachments, backgroundColor, textColor, charset, 2);
    }

    /**
     * Empty text is never over the limit. Plain text, as judged by HtmlTextUtils against the
     * background colour, is checked only by character count, whatever the type. Other text is
     * rendered to HTML and its length compared per type. For types 0 and 2 the attachment list
     * must be non-null, because it is locked and walked.
     */
    private static boolean isOverLimit(final Context context, final CharSequence inputText, final ArrayList attachments, final int backgroundColor, final int textColor, final String charset, final int type) {
        boolean isOverLimit = false;
        if (TextUtils.isEmpty(inputText)) {
            isOverLimit = false;
        } else if (HtmlTextUtils.isPlainText(inputText, backgroundColor)) {
            // check preview size only for plain text message.
            isOverLimit = (inputText.length() > MailConfig.getMaxTextLength());
        } else {
            final String content = HtmlTextUtils.toHtml(inputText, backgroundColor, textColor, true, charset);
            int contentSize = content.length();
            switch (type) {
                case 0:
                    if (contentSize > MailConfig.getMaxTextLength()) {
                        isOverLimit = true;
                        break;
                    }
                    // Locking the list keeps other threads that synchronize on it from editing
                    // attachments while sizes are summed.
                    synchronized (attachments) {
                        for (final Attachment attachment : (ArrayList<Attachment>) attachments) {
                            // An inline attachment adds its byte size only when the HTML refers to
                            // it as cid: plus its content id; unreferenced inline parts add
                            // nothing.
                            if (attachment.isInline() && content.contains("cid:" + attachment.contentId)) {
                                contentSize = (int) (attachment.size + contentSize);
                            }
                        }
                    }
                    isOverLimit = (contentSize > MailConfig.getMaxHtmlSize());
                    break;
                case 1:
                    isOverLimit = (contentSize > MailConfig.getMaxTextLength());
                    break;
                case 2:
                    synchronized (attachments) {
                        for (final Attachment attachment : (ArrayList<Attachment>) attachments) {
                            if (attachment.isInline() && content.contains("cid:" + attachment.contentId)) {
                                contentSize = (int) (attachment.size + contentSize);
                            }
                        }
                    }
                    isOverLimit = (contentSize > MailConfig.getMaxHtmlSize());
                    break;
                default:
                    isOverLimit = false;
                    break;
            }
        }
        return isOverLimit;
    }

    /**
     * Returns the input unchanged when it fits. Otherwise it binary searches over prefix lengths
     * using the type-0 check. Example: 100 characters of which 70 fit tries midpoints 50, 75, 62,
     * 68, 71 and 69, and the search ends at 70, which fits and is returned.
     */
    public static CharSequence truncateToLimit(final Context context, CharSequence inputText, final ArrayList attachments, final int backgroundColor, final int textColor, final String charset) {
        if (isOverLimit(context, inputText, attachments, backgroundColor, textColor, charset)) {
            // binary search for the longest prefix within the limit
            int high = inputText.length();
            int mid = high / 2;
            int low = 0;
            do {
                if (isOverLimit(context, inputText.subSequence(0, mid), attachments, backgroundColor, textColor, charset)) {
                    high = mid - 1;
                } else {
                    low = mid + 1;
                }
                mid = (low + high) / 2;
            } while (low < high);
            // The last midpoint has not always been tested; if it is still over the limit, one
            // character fewer is taken.
            inputText = inputText.subSequence(0, isOverLimit(context, inputText.subSequence(0, mid), attachments, backgroundColor, textColor, charset) ? mid - 1 : mid);
        }
        return inputText;
    }

    /**
     * A sender is a spam candidate when it is not in contacts and is at least 7 characters long.
     * It must also not be one of three fixed sender names or addresses, not the user's own number
     * or mail address, and not end in a fixed domain suffix. RecipientAddress.create runs before
     * the length check, so address must not be null.
     */
    public static boolean isSpamCandidate(final Context context, final String address, final String displayName) {
        final RecipientAddress recipient = RecipientAddress.create(address, displayName, false);
        return !recipient.isInContacts() && address.length() >= 7 && !("Information".equalsIgnoreCase(address)) && !("MAILER-DAEMON@mail.example".equalsIgnoreCase(address)) && !("auto-reply@spam-report.example".equalsIgnoreCase(address)) && !MessageUtil.isLocalNumber(context, address) && !address.toLowerCase().endsWith("mobile.example");
    }

    /**
     * True for a mail row (msg_type 1) with status 0, flagLoaded 0 or 2, and a folderId other than
     * -3 and -2. Throws IllegalArgumentException if the cursor lacks any of these columns.
     */
    public static boolean isServerMail(final Cursor cursor) {
        final int flagLoaded = cursor.getInt(cursor.getColumnIndexOrThrow("flagLoaded"));
        final int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        final long folderId = cursor.getLong(cursor.getColumnIndexOrThrow("folderId"));
        final int messageType = cursor.getInt(cursor.getColumnIndexOrThrow("msg_type"));
        return (flagLoaded == 2 || flagLoaded == 0) && status == 0 && folderId != -3L && folderId != -2L && messageType == 1;
    }

    public static boolean isEmptyList(final List dataList) {
        return dataList == null || dataList.size() <= 0;
    }

    /**
     * Check if address and current local number is the same
     */
    private static boolean isLocalNumber(final Context context, final String address) {
        final String local = MessageUtil.getLocalPhoneNumber(context);
        final String localMail = MessageUtil.getLocalMailAddress(context);
        // When both the stored local number and the address are valid phone numbers,
        // PhoneNumberUtils.compare decides a match. In every other case, including no match, the
        // address is compared with the stored local mail address ignoring case, and a missing mail
        // address gives false.
        return (local == null || !PhoneUtils.isValidPhoneNumber(local) || !PhoneUtils.isValidPhoneNumber(address) || !PhoneNumberUtils.compare(local, address)) ? (localMail != null ? localMail.equalsIgnoreCase(address) : false) : true;
    }

    /**
     * Compares two senders, where t2 is the second message's folder id; a t2 of -2 matches any
     * sender. A null sender matches a null or address-less one. Two present senders match on the
     * same address ignoring case or on the same valid phone number.
     */
    private static boolean isSameRecipient(final ContactInfo r1, final long t1, final ContactInfo r2, final long t2) {
        boolean result = false;
        if (t2 == -2) {
            result = true;
        } else if (r1 == null) {
            if (r2 == null || TextUtils.isEmpty(r2.address)) {
                result = true;
            }
        } else if (r2 == null) {
            // here r1 must not be null
            result = TextUtils.isEmpty(r1.address);
        } else {
            result = MessageUtil.isSameText(r1.address, r2.address) || (PhoneUtils.isValidPhoneNumber(r1.address) && PhoneUtils.isValidPhoneNumber(r2.address) && PhoneUtils.isSamePhoneNumber(r1.address, r2.address));
        }
        return result;
    }

    /**
     * A null s1 matches anything, including a non-null s2. Otherwise the comparison ignores case,
     * so a non-null s1 against a null s2 gives false.
     */
    private static boolean equalsOrNull(final String s1, final String s2) {
        return (s1 == null) ? true : s1.equalsIgnoreCase(s2);
    }

    /**
     * Null and empty count as the same text, and the comparison ignores case. The second equality
     * test covers text1 being null while text2 is not, which fails unless both are empty.
     */
    private static boolean isSameText(final String text1, final String text2) {
        return (TextUtils.isEmpty(text1) && TextUtils.isEmpty(text2)) || (text1 != null && text1.equalsIgnoreCase(text2)) || (text2 != null && text2.equalsIgnoreCase(text1));
    }

    /**
     * Free bytes on the data partition, computed as available blocks times block size. Both
     * factors are held as long, so the product does not overflow int on large partitions.
     */
    public static long getAvailableStorage() {
        final File path = Environment.getDataDirectory();
        final StatFs stat = new StatFs(path.getPath());
        final long blockSize = stat.getBlockSize();
        final long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Builds a new list with each entry trimmed and empty entries dropped, keeping only first
     * occurrences; two spellings of one phone number count as duplicates. The original list is
     * left untouched.
     */
    public static ArrayList copyValidRecipients(final ArrayList origin) {
        final ArrayList result = new ArrayList();
        if (origin != null) {
            for (int i = 0; i < origin.size(); i++) {
                MessageUtil.addAddressIfNew(result, (String) origin.get(i));
            }
        }
        return result;
    }

    /**
     * A null list counts as not new, so addAddressIfNew never adds into a null list.
     */
    public static boolean isNewAddress(final ArrayList recipients, final String newAddr) {
        final boolean isNew = !(recipients == null || indexOfAddress(recipients, newAddr) != -1);
        return isNew;
    }

    /**
     * Trims before both the empty check and the duplicate check, so padded duplicates are caught.
     */
    public static void addAddressIfNew(final ArrayList recipients, String address) {
        if (address != null) {
            address = address.trim();
        }
        if (!TextUtils.isEmpty(address) && isNewAddress(recipients, address)) {
            recipients.add(address);
        }
    }

    /**
     * Moves messages by id in chunks built by buildIdInClause, setting folderId and, when
     * regrouping, the shared thread id. The messages list is emptied as a side effect. Null or
     * empty input does nothing.
     */
    private static void moveMessagesToFolder(final Context context, final long folderId, final ArrayList messages, final boolean toThread) {
        if (messages != null && messages.size() > 0) {
            // assignThreadId drains the list it is given, so it gets a clone; the original is
            // still needed for the folder update below.
            final long threadId = toThread ? assignThreadId(context, (ArrayList) messages.clone()) : -1;
            while (!isEmptyList(messages)) {
                final String sql = MessageUtil.buildIdInClause(messages);
                final ContentValues values = new ContentValues(2);
                values.put("folderId", Long.valueOf(folderId));
                if (threadId != -1) {
                    values.put("threadId", Long.valueOf(threadId));
                }
                context.getContentResolver().update(MessageContract.messageUri, values, sql, null);
            }
        }
    }

    /**
     * Creates or reuses a thread for the recipient set of the first message id, dated with that
     * message's date, then writes that thread id onto every message in the list, emptying it. The
     * first id is concatenated into the selection, so the list must hold id values. Errors during
     * the update are logged, and the thread id is returned anyway.
     */
    private static long assignThreadId(final Context context, final ArrayList msgIds) {
        final Cursor c = context.getContentResolver().query(MessageContract.threadUri, new String[] { "_id", "date", "recipient_ids" }, "Message._id=" + msgIds.get(0), null, null);
        long date = 0;
        String idString = "";
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    date = c.getLong(1);
                    idString = c.getString(2);
                }
            } finally {
                c.close();
            }
        }
        final long threadId = MessageUtil.getOrCreateThreadId(context, idString, date);
        final ContentValues values = new ContentValues(1);
        final Uri updateUri = MessageContract.messageUri.buildUpon().appendQueryParameter("skip_refresh_all", "true").build();
        try {
            while (!isEmptyList(msgIds)) {
                final String sql = MessageUtil.buildIdInClause(msgIds);
                // values is cleared after every chunk and the thread id put back first, so each
                // update carries only threadId.
                values.put("threadId", Long.valueOf(threadId));
                context.getContentResolver().update(updateUri, values, sql, null);
                values.clear();
            }
        } catch (final RuntimeException e) {
            Log.e(TAG, "Exception happens when refreshing spam message.", e);
        }
        return threadId;
    }

    /**
     * Non-cancellable error notice whose OK button only closes it.
     */
    public static Dialog createSdcardErrorDialog(final Context context, final boolean isThemed) {
        final AlertDialog newDialog = new AlertDialog.Builder(context).setTitle(R.string.failed).setIcon(SkinResourceManager.getDrawable("alert_dialog_icon", isThemed)).setMessage(R.string.sdcard_not_found_for_template).setNeutralButton(R.string.alert_dialog_ok, null).setCancelable(false).create();
        return newDialog;
    }

    /**
     * Plain notice; its OK button only closes it.
     */
    public static Dialog createAutoReceivingAlertDialog(final Context context, final boolean isThemed) {
        final AlertDialog newDialog = new AlertDialog.Builder(context).setIcon(SkinResourceManager.getDrawable("alert_dialog_icon", isThemed)).setTitle(R.string.alert_auto_receiving_title).setMessage(R.string.alert_auto_receiving_message).setNeutralButton(R.string.alert_dialog_ok, null).create();
        return newDialog;
    }

    /**
     * Starts from the default inbox screen, asks it to start a download, reuses an existing top
     * instance via FLAG_ACTIVITY_SINGLE_TOP, and copies mms_transaction_id from the incoming
     * intent.
     */
    private static Intent buildTransactionIntent(final Context context, final Intent origin, final boolean simple) {
        final Intent intent = MessageUtil.getDefaultInboxIntent(context);
        if (intent != null) {
            intent.putExtra("invoke_download", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("mms_transaction_id", origin.getStringExtra("mms_transaction_id"));
        }
        return intent;
    }

    /**
     * Wraps decodeScaledBitmap so that running out of memory while decoding gives null instead of
     * an error.
     */
    public static Bitmap decodeBitmapSafely(final String filePath, final String contentType, final boolean isInSimpleMode) {
        Bitmap bitmap = null;
        try {
            bitmap = decodeScaledBitmap(filePath, contentType, isInSimpleMode);
        } catch (final OutOfMemoryError e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return bitmap;
    }

    /**
     * Text after the last dot. Examples: a.tar.gz gives gz. A name ending in a dot, a name with no
     * dot, and null all give an empty string.
     */
    public static String getFileExtension(final String fileName) {
        String extension = "";
        if (fileName != null && fileName.length() > 0) {
            final int dotIndex = fileName.lastIndexOf('.');
            if (-1 < dotIndex && dotIndex + 1 < fileName.length()) {
                extension = fileName.substring(dotIndex + 1);
            }
        }
        return extension;
    }

    /**
     * Suffix tests on the lower-cased name, with null giving false. The name-based video, audio
     * and template checks below work the same way.
     */
    public static boolean isImageFile(final String name) {
        if (name == null) {
            return false;
        }
        final String imageName = name.toLowerCase();
        return imageName.endsWith(".gif") || imageName.endsWith(".jpe") || imageName.endsWith(".jpg") || imageName.endsWith(".jpeg") || imageName.endsWith(".png");
    }

    public static boolean isVideoFile(final String name) {
        if (name == null) {
            return false;
        }
        final String videoName = name.toLowerCase();
        return videoName.endsWith(".3gp") || videoName.endsWith(".mp4");
    }

    public static boolean isAudioFile(final String name) {
        if (name == null) {
            return false;
        }
        final String audioName = name.toLowerCase();
        return audioName.endsWith(".mid") || audioName.endsWith(".midi") || audioName.endsWith(".amr");
    }

    public static boolean isHmtFile(final String name) {
        return name != null ? name.toLowerCase().endsWith(".hmt") : false;
    }

    /**
     * Forwards a message as a spam report. With no network, or with storage full (status 2 from
     * getStorageStatus), only a toast is shown. Otherwise the message at uri is loaded as a draft,
     * given priority 3, addressed to one fixed report address, prefixed with the original sender
     * and timestamp when available, and sent.
     */
    static void sendSpamReport(final Context context, final Uri uri, final boolean isSimpleInboxRunning) {
        if (!MessageUtil.isNetworkAvailable(context)) {
            final Toast toast = Toast.makeText(context, R.string.message_queued, Toast.LENGTH_LONG);
            toast.show();
        } else if (MessageUtil.getStorageStatus(context) == 2) {
            final Toast toast = Toast.makeText(context, R.string.storage_full_warning, Toast.LENGTH_LONG);
            toast.show();
        } else {
            // WorkingMessage needs an editor instance; this one is created without ever being
            // shown on screen.
            final RichTextEditor fakeEditor = new RichTextEditor(context, null);
            final WorkingMessage newMessage = new WorkingMessage(context, null, fakeEditor, isSimpleInboxRunning);
            newMessage.loadDraft(uri, false, false, true);
            newMessage.setPriority(3);
            newMessage.markEdited();
            final ArrayList recipients = new ArrayList(1);
            MessageUtil.addAddressIfNew(recipients, "stop@spam-report.example");
            newMessage.setToRecipients(recipients);
            CharSequence body = newMessage.getBody();
            // Contacts for the message id parsed from the URI; prependSenderAndTime uses the first
            // one of type 0.
            final ContactInfo[] tos = ContactInfo.loadForMessage(context, ContentUris.parseId(uri));
            final Cursor c = ContentQueryHelper.query(context, context.getContentResolver(), uri, new String[] { "timeStamp" }, null, null, null);
            // When no timestamp row is found, the body is sent without the sender line.
            if (c != null && c.moveToFirst()) {
                try {
                    // get date
                    final long date = c.getLong(c.getColumnIndex("timeStamp"));
                    body = MessageUtil.prependSenderAndTime(tos, date, body);
                } finally {
                    c.close();
                }
            }
            newMessage.setBody(body);
            newMessage.sendMessage(true);
        }
    }

    /**
     * Opens the contact editor with startActivityForResult, so the activity gets addReplyCode
     * back.
     */
    public static void addContact(final Activity activity, final RecipientAddress recipient, final int addReplyCode) {
        MessageUtil.addContactIntent(activity, recipient, true, addReplyCode);

    }

    /**
     * Starts the contact editor without expecting a result, so the context need not be an
     * Activity.
     */
    public static void addContact(final Context context, final RecipientAddress recipient) {
        MessageUtil.addContactIntent(context, recipient, false, 0);
    }

    /**
     * WcmMailApp keeps a flag per task id. When that flag differs from the caller's mode, the
     * activity finishes. If it was the task root, it restarts with the same intent so it comes
     * back in the current mode. The flag must already be registered for the task.
     */
    public static void restartActivityIfModeChanged(final Activity activity, final boolean isSimpleMode) {
        final Boolean flagSet = WcmMailApp.getFlag(Integer.valueOf(activity.getTaskId()));
        if (isSimpleMode != flagSet.booleanValue()) {
            activity.finish();
            if (activity.isTaskRoot()) {
                activity.startActivity(activity.getIntent());
            }
        }
    }

    /**
     * Start delivery report activity.
     */
    public static void startDeliveryReport(final Context context, final long messageId, final int type) {
        final Intent intent = new Intent(context, DeliveryReportActivity.class);
        intent.putExtra("message_id", messageId);
        intent.putExtra("message_type", type);
        context.startActivity(intent);
    }

    /**
     * Moves the given list of message to given folder without changing any thread.
     */
    public static void moveMessagesToFolder(final Context context, final long folderId, final ArrayList messages) {
        MessageUtil.moveMessagesToFolder(context, folderId, messages, false);
    }

    /**
     * Moves the given list of message to given folder and regroups them into one thread.
     */
    public static void moveMessagesToFolderAndThread(final Context context, final long folderId, final ArrayList messages) {
        MessageUtil.moveMessagesToFolder(context, folderId, messages, true);
    }

    /**
     * A null context or URI does nothing. The status is reset to 0 before the transaction is
     * cancelled. The cancel uses the message's msg_type and happens only when the URI matches
     * exactly one row.
     */
    public static void cancelSending(final Context context, final Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        MailMessage.updateStatus(context, uri, 0);
        final Cursor cursor = ContentQueryHelper.query(context, context.getContentResolver(), uri, new String[] { "msg_type" }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    TransactionManager.getInstance(context).cancelTransaction(uri, cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Adds call, message, contact and browser menu entries for the URL spans between start and
     * end, then hides the platform copy-URL entry. Nothing is added for empty text or for a range
     * with no URL spans.
     */
    public static void addLinkMenuItems(final Context context, final ContextMenu menu, final SpannableString text, final int start, final int end) {
        if (!TextUtils.isEmpty(text)) {
            final URLSpan[] urls = (URLSpan[]) text.getSpans(start, end, URLSpan.class);
            ArrayList urlSet = MessageUtil.extractUrls(urls);
            if (!urlSet.isEmpty()) {
                // Remove duplicates: the same URL ignoring case, or two tel URLs with the same number.
                final String telString = "tel:";
                // Pairwise dedupe: for each entry, later entries are scanned from the end, so
                // removing one never shifts an entry still to be checked. Example: with tel:A,
                // TEL:A and tel:B, the second is removed as a case variant of the first.
                for (int i = 0; i < urlSet.size() - 1; i++) {
                    for (int j = urlSet.size() - 1; j > i; j--) {
                        final String sourceA = (String) urlSet.get(i);
                        final String sourceB = (String) urlSet.get(j);
                        if (sourceA.equalsIgnoreCase(sourceB)) {
                            urlSet.remove(j);
                        } else if (sourceA.indexOf(telString, 0) > -1 && sourceB.indexOf(telString, 0) > -1) {
                            if (PhoneUtils.isSamePhoneNumber(sourceA.substring(sourceA.indexOf(telString, 0) + telString.length()), sourceB.substring(sourceB.indexOf(telString, 0) + telString.length()))) {
                                urlSet.remove(j);
                            }
                        } else {
                            continue;
                        }
                    }
                }
                // Linkify the urls.
                String currentUrl = null;
                while (urlSet.size() > 0) {
                    currentUrl = (String) urlSet.remove(0);
                    String scheme = null;
                    String url = null;
                    // Splits at the first colon. A URL without one leaves scheme and url null and
                    // gets no menu entries.
                    final int colonIndex = currentUrl.indexOf(":");
                    if (colonIndex >= 0) {
                        scheme = currentUrl.substring(0, colonIndex);
                        url = currentUrl.substring(colonIndex + 1);
                    }
                    // Phone links get call, message and contact entries; mailto links get the same
                    // minus the call entry. The contact entry is add or view, depending on whether
                    // the address is already in contacts.
                    if ("tel".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme)) {
                        final RecipientAddress recipient = RecipientAddress.create(url, false);
                        final MenuItem.OnMenuItemClickListener l = new ItemMenuClickListener(context, recipient);
                        if ("tel".equalsIgnoreCase(scheme)) {
                            menu.add(0, 4097, 0, context.getString(R.string.menu_call_back, url)).setOnMenuItemClickListener(l);
                        }
                        menu.add(0, 4098, 0, context.getString(R.string.menu_send_message, url)).setOnMenuItemClickListener(l);
                        if (!recipient.isInContacts()) {
                            menu.add(0, 4099, 0, context.getString(R.string.menu_add_address_to_contacts, url)).setOnMenuItemClickListener(l);
                        } else {
                            // provide "view contact" option
                            menu.add(0, 4100, 0, context.getString(R.string.menu_view_contact, url)).setOnMenuItemClickListener(l);
                        }
                    } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        // strip the leading "//" so the URI is built as scheme://host
                        if (url != null && url.startsWith("//")) {
                            url = url.substring(2);
                        }
                        final MenuItem.OnMenuItemClickListener l = new ItemMenuClickListener(context, Uri.parse(scheme.toLowerCase() + "://" + url));
                        menu.add(0, 4101, 0, context.getString(R.string.menu_start_browser, url)).setOnMenuItemClickListener(l);
                    }
                    // remove copy-url
                    final int urlLength = menu.size();
                    // The copy-URL item is hidden rather than removed, and the scan stops at the
                    // first match. The scan repeats for every URL and leaves an already hidden
                    // item hidden.
                    for (int i = 0; i < urlLength; i++) {
                        if (android.R.id.copyUrl == menu.getItem(i).getItemId()) {
                            menu.getItem(i).setVisible(false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Stored as the fallback that getLocalPhoneNumber reads when the device reports no number;
     * commit writes synchronously.
     */
    public static void saveLocalPhoneNumber(final Context context, final String localPhoneNumber) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString("pref_key_local_phone_number", localPhoneNumber);
        editor.commit();
    }

    /**
     * Asks MailService to delete the listed server mails by uid; endDeleteServerMails sends the
     * matching end action.
     */
    public static void sendDeleteServerMails(final Context context, final ArrayList serverMailUidsList) {
        final Intent intent = new Intent(context, MailService.class);
        intent.setAction("jp.ne.talsalin.decoremail.DELETE_SERVER_MAILS");
        intent.putStringArrayListExtra("mail_uid", serverMailUidsList);
        context.startService(intent);
    }

    /**
     * A null recipient or address does nothing. Otherwise the recipient's URI is opened with
     * ACTION_VIEW, and the flag clears the opened activity when the task is reset.
     */
    public static void viewLink(final Context context, final RecipientAddress recipient) {
        if (recipient == null || recipient.getAddress() == null) {
            return;
        }
        final Uri uri = recipient.getUri();
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        context.startActivity(intent);
    }

    /**
     * Opens the platform insert-or-edit contact screen prefilled with the address. It goes in as
     * email when PhoneUtils accepts it as one, and otherwise as a phone number with type 2. When
     * isKantanpkDefault reports that launcher as default home and its add activity exists, that
     * activity is targeted instead.
     */
    private static void addContactIntent(final Context context, final RecipientAddress recipient, final boolean useActivityOp, final int addReplyCode) {
        if (recipient == null || recipient.getAddress() == null) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType("vnd.android.cursor.item/contact");
        final String address = recipient.getAddress();
        // use the launcher's own "add new contact" activity when that launcher is the default home
        if (MessageUtil.isKantanpkDefault(context)) {
            final ComponentName visitName = new ComponentName("jp.softbank.mb.kantanpk", "jp.softbank.mb.kantanpk.activity.phone.PhoneBookAddActivity");
            if (isComponentAvailable(context, visitName)) {
                intent.setComponent(visitName);
            }
        }

        // The email test decides which extra the editor receives; anything PhoneUtils rejects as
        // email is sent as a phone number.
        if (PhoneUtils.isValidEmailAddress(address)) {
            intent.putExtra("email", address);
        } else {
            // assume that the address is a phone number
            intent.putExtra("phone", address);
            intent.putExtra("phone_type", 2);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // With useActivityOp set, the context must be an Activity, since it is cast in order to
        // start for a result.
        if (useActivityOp) {
            ((Activity) context).startActivityForResult(intent, addReplyCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Works only when the spam folder setting is on. A message in folder -1 whose sender is a spam
     * candidate and which is not a delivery report moves to folder -5, the value isSpamFolderId
     * checks; it is also marked read and saved. message.from must be non-null.
     */
    public static void moveToSpamIfNeeded(final Context context, final MailMessage message) {
        final MailSettings configs = new MailSettings(context);
        if (configs.isSpamMailFolder()) {
            final String username = message.from.displayName;
            final String address = message.from.address;
            if (-1L == message.folderId && isSpamCandidate(context, address, username) && !message.deliveryReport) {
                message.folderId = -5L;
                message.read = true;
                message.save(context);
            }
        }
    }

    /**
     * Serializes one message to a VMessage on the writer. Common flags are copied first, and
     * delivery details are added for delivery-report messages. Mail gets its full MIME body with
     * CRLF line ends. SMS (messageType 2) gets sender, first recipient and UTF-8 text with the
     * message date.
     */
    public static void writeMessage(final Context context, final MailMessage message, final Writer writer) throws IOException {
        final VMessage vm = new VMessage();
        vm.setRead(message.read);
        vm.setSyncServerId(message.syncServerId);
        final boolean smsType = message.messageType == 2;
        vm.setMessageType(smsType);
        vm.setBox((int) message.folderId);
        vm.setFolderNo(message.folderId);
        vm.setMessageId(message.id);
        vm.setLoadedFlag(message.loadState);
        vm.setAttachmentPartIds(message.attachmentPartIds);
        vm.setFlags(message.flags);
        vm.setDelivery(message.deliveryReport);
        vm.setLocked(message.locked);
        if (message.deliveryReport) {
            final Uri uri = ContentUris.withAppendedId(AddressUris.MESSAGE_URI, message.id);
            final String[] projection = new String[] { "deliveryReportStatus", "deliveryTime", "address_id" };
            final Cursor cursor = ContentQueryHelper.query(context, context.getContentResolver(), uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    // Each delivery row is matched to the recipient whose id equals its
                    // address_id. Rows without a matching recipient are skipped, and each match
                    // adds address, status and time.
                    while (cursor.moveToNext()) {
                        for (final ContactInfo address : (ArrayList<ContactInfo>) message.toAddresses) {
                            if (address.id == cursor.getLong(2)) {
                                vm.addDeliveryDetail(address.address, cursor.getInt(0), cursor.getLong(1));
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (!smsType) {
            // prepare email body
            final ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
            try {
                // The body is built in memory through a CRLF-normalizing stream and handed to the
                // VMessage as a byte stream.
                MessageWriter.writeMessage(context, message, new org.eclipse.angus.mail.util.CRLFOutputStream(bodyStream), false);
                vm.setBodyStream(new ByteArrayInputStream(bodyStream.toByteArray()));
            } catch (final mailstore.core.mime.store.MessageException e) {
                Log.e(TAG, "MessagingException occurs when prepare email body");
            } finally {
                try {
                    bodyStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (message.from != null) {
                vm.setSenderPhone(message.from.address);
            }
            if (message.toAddresses != null && message.toAddresses.size() > 0) {
                final ContactInfo dest = (ContactInfo) message.toAddresses.get(0);
                if (dest != null) {
                    vm.setRecipientPhone(dest.address);
                }
            }
            // prepare sms content
            final Date messageDate = new Date(message.date);
            vm.setContent("UTF-8", message.textContent, messageDate);
        }

        if (message.messageType == 1 && message.folderId != -2L && message.folderId != -3L && (message.loadState == 0 || message.loadState == 2)) {
            vm.setSyncServerId(message.syncServerId);
        }

        vm.writeMessage(writer);
    }

    /**
     * Writes the has_new_mail preference synchronously with commit.
     */
    public static void saveHasNewMail(final Context context, final boolean hasNewMail) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("has_new_mail", hasNewMail);
        editor.commit();
    }

    /**
     * Sets drawable bounds for display. With no view, it uses the bitmap's pixel size, or the
     * intrinsic size for other drawables. With a view, small images may be doubled when the
     * relevant enlarge setting is on. Anything at least as wide as the available width is scaled
     * down to that width, keeping its aspect ratio.
     */
    public static void setDrawableBounds(final Drawable sourceDrawable, final TextView view, final int width, final boolean isDownScale) {
        if (view == null) {
            int contentWidth = sourceDrawable.getIntrinsicWidth();
            int contentHeight = sourceDrawable.getIntrinsicHeight();
            if (sourceDrawable instanceof BitmapDrawable) {
                contentWidth = ((BitmapDrawable) sourceDrawable).getBitmap().getWidth();
                contentHeight = ((BitmapDrawable) sourceDrawable).getBitmap().getHeight();
            }
            sourceDrawable.setBounds(0, 0, contentWidth, contentHeight);
        } else {
            // The shorter screen side is used so the limits do not change with rotation; images up
            // to half of it count as small.
            final int displaySize = Math.min(view.getContext().getResources().getDisplayMetrics().widthPixels, view.getContext().getResources().getDisplayMetrics().heightPixels);
            final int boundWidth = displaySize / 2;
            final int viewWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
            // Available width: the view's content width once laid out, else the width argument if
            // positive, else the short screen side minus the view's padding.
            final int maxWidth = (viewWidth > 0) ? viewWidth : width > 0 ? width : (displaySize - view.getPaddingLeft() - view.getPaddingRight());

            int contentWidth = sourceDrawable.getIntrinsicWidth();
            int contentHeight = sourceDrawable.getIntrinsicHeight();
            if (sourceDrawable instanceof BitmapDrawable) {
                contentWidth = ((BitmapDrawable) sourceDrawable).getBitmap().getWidth();
                contentHeight = ((BitmapDrawable) sourceDrawable).getBitmap().getHeight();
            }

            // Check the double enlarge setting
            final MailSettings configs = new MailSettings(view.getContext());
            // isDownScale selects the simple-mode enlarge setting instead of the standard one.
            final boolean isEnlargeSetting = (isDownScale ? configs.isSimpleDoubleEnlargeImage() : configs.isDoubleEnlargeImage());

            // Double small images when the setting is on
            if (isEnlargeSetting && (contentWidth <= boundWidth)) {
                contentWidth *= 2;
                contentHeight *= 2;
            }
            // Example: short side 480 (small limit 240), content width 440, enlarge on. A 200 x
            // 150 image doubles to 400 x 300 and fits. A 600 x 400 image is not doubled and is
            // scaled to 440 x 293 by integer division.
            if (contentWidth < maxWidth) {
                sourceDrawable.setBounds(0, 0, contentWidth, contentHeight);
            } else {
                contentHeight = contentHeight * maxWidth / contentWidth;
                contentWidth = maxWidth;
                sourceDrawable.setBounds(0, 0, contentWidth, contentHeight);
            }
        }
    }

    /**
     * Walks the preference tree depth-first, setting the highlight on every Themeable preference
     * and recursing into groups, so nested screens follow the same theme.
     */
    public static void applyToPreferences(final PreferenceGroup container, final boolean isThemed) {
        for (int i = 0; i < container.getPreferenceCount(); i++) {
            final Preference pref = container.getPreference(i);
            if (pref instanceof Themeable) {
                ((Themeable) pref).setHighlighted(isThemed);
            }
            if (pref instanceof PreferenceGroup) {
                applyToPreferences((PreferenceGroup) pref, isThemed);
            }
        }
    }

    /**
     * Shared by every view given the twill background; built once and reused until clearCache
     * resets it.
     */
    private static BitmapDrawable twillDrawable = null;

    public synchronized static void setTwillBackground(final View view) {
        setTwillBackground(view, false);
    }

    /**
     * Synchronized so two callers cannot build the cached drawable twice. The isThemed value of
     * the first call after a reset decides the skin; later calls reuse that drawable whatever flag
     * they pass.
     */
    public static synchronized void setTwillBackground(final View view, final boolean isThemed) {
        if (twillDrawable == null) {
            twillDrawable = (BitmapDrawable) SkinResourceManager.getDrawable("twill_tile", isThemed);
            twillDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        view.setBackgroundDrawable(twillDrawable);
    }

    /**
     * On devices whose model name contains SH, P, K or WX04K, asks the input method through editor
     * extras to allow emoji but not decorated emoji. Other devices are left unchanged.
     */
    public static void allowEmojiInput(final EditText input) {
        if (isShModel() || isPModel() || isKModel() || isWX04KModel()) {
            final Bundle bundle = input.getInputExtras(true);
            bundle.putBoolean("allowEmoji", true);
            bundle.putBoolean("allowDecoEmoji", false);
        }
    }

    /**
     * Shows the icon only when the cursor has rows. Any row with deliveryReportStatus 128 selects
     * the failure icon; otherwise the OK icon is used. The cursor is advanced from its current
     * position and not closed, so the caller owns and positions it.
     */
    public static void setDeliveryReportIcon(final ImageView icon, final Cursor cursor, final boolean themed) {
        if (cursor != null) {
            icon.setVisibility((cursor.getCount() > 0) ? View.VISIBLE : View.GONE);
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndexOrThrow("deliveryReportStatus")) == 128) {
                    icon.setImageDrawable(SkinResourceManager.getDrawable("ic_header_info_delivery_report_ng", themed));
                    return;
                }
            }
            icon.setImageDrawable(SkinResourceManager.getDrawable("ic_header_info_delivery_report_ok", themed));
        }
    }

    /**
     * Shows the parsed recipient's display name rather than the raw address.
     */
    public static void bindAddress(final TextView view, final String address) {
        view.setText(RecipientAddress.parse(address, false).getDisplayName());
    }

    /**
     * Limits the view to the given image size plus its own padding, and adjust-view-bounds keeps
     * the aspect ratio. Null inputs or negative sizes leave the view unchanged.
     */
    public static void setBoundedImage(final ImageView container, final Drawable image, final int height, final int width) {
        if (container != null && image != null && height > -1 && width > -1) {
            container.setAdjustViewBounds(true);
            container.setMaxHeight(container.getPaddingBottom() + height + container.getPaddingTop());
            container.setMaxWidth(container.getPaddingLeft() + width + container.getPaddingRight());
            container.setImageDrawable(image);
        }
    }

    /**
     * Both colours are unboxed directly, so the skin must define them.
     */
    public static void styleSortOrderText(final TextView view, final boolean isThemed) {
        view.setBackgroundColor(SkinResourceManager.getColor("sort_order_text_background_color", isThemed).intValue());
        view.setTextColor(SkinResourceManager.getColor("sort_order_text_color", isThemed).intValue());
    }

    public static void styleToolbar(final LinearLayout area) {
        styleToolbar(area, false);
    }

    /**
     * Gives the toolbar and each direct Button child the skin's backgrounds and text colours.
     * Other children and nested buttons are left alone, and a null layout does nothing.
     */
    public static void styleToolbar(final LinearLayout area, final boolean isThemed) {
        if (area != null) {
            area.setBackgroundDrawable(SkinResourceManager.getDrawable("toolbar_background", isThemed));
            for (int i = 0; i < area.getChildCount(); i++) {
                final View child = area.getChildAt(i);
                if (child instanceof Button) {
                    child.setBackgroundDrawable(SkinResourceManager.getDrawable("toolbar_button_background", isThemed));
                    final ColorStateList textColors = SkinResourceManager.getColorStateList("toolbar_button_text_color", isThemed);
                    ((Button) child).setTextColor(textColors);
                }
            }
        }
    }

    /**
     * White text on black or on the two dark palette colours; black text on any other background.
     */
    public static void setTextColorForBackground(final TextView view, final int color) {
        final int azure = view.getContext().getResources().getColor(R.color.deco_color_deep_azure);
        final int darkGray = view.getContext().getResources().getColor(R.color.deco_color_dark_gray);
        if (Color.BLACK == color || azure == color || darkGray == color) {
            view.setTextColor(Color.WHITE);
        } else {
            view.setTextColor(Color.BLACK);
        }
    }

    public static boolean isWifiConnected(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (ni != null && ni.isAvailable() && ni.isConnected());
    }

    /**
     * Decides whether the given simple-mode screen is running in this app's most recent relevant
     * task. Tasks come most recent first, and other packages' tasks are skipped. The first of this
     * app's tasks based on the wanted screen gives true, and the first based on a non-simple
     * screen gives false. Tasks based on other simple-mode screens are passed over, and names not
     * in the list give false.
     */
    private static boolean isSimpleActivityRunning(final Context context, final String subActivityName) {
        final int subIndex = simpleActivityNames.indexOf(subActivityName);
        if (subIndex >= 0) {
            final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final List taskList = manager.getRunningTasks(Integer.MAX_VALUE);
            final Iterator i = taskList.iterator();
            while (i.hasNext()) {
                final ActivityManager.RunningTaskInfo info = (ActivityManager.RunningTaskInfo) i.next();
                if (info.baseActivity.getPackageName().equals(context.getPackageName())) {
                    final String currentName = info.baseActivity.getClassName();
                    final int curIndex = simpleActivityNames.indexOf(currentName);
                    if (curIndex == subIndex) {
                        return true;
                    }
                    if (curIndex < 0) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Class names of the simple-mode screens. isSimpleActivityRunning compares positions in this
     * list, so each name should appear once.
     */
    private static final List simpleActivityNames = new ArrayList();
    static {
        simpleActivityNames.add(NewMessageDialogActivity.class.getName());
        simpleActivityNames.add(SimpleInboxAllMessageListActivity.class.getName());
        simpleActivityNames.add(SimpleDraftMessageListActivity.class.getName());
        simpleActivityNames.add(SimpleSentMessageListActivity.class.getName());
        simpleActivityNames.add(SimpleSettingTabsActivity.class.getName());
        simpleActivityNames.add(SimpleSMailComposeActivity.class.getName());
        simpleActivityNames.add(SimpleSMSComposeActivity.class.getName());
    }

    /**
     * Compares against the id held in ViewMessageActivity's static field; the context is not
     * consulted.
     */
    public static boolean isMessageDisplayed(final Context context, final long messageId) {
        return ViewMessageActivity.displayedMessageId == messageId;
    }

    /**
     * True only when the message row exists and its folderId is -5, the value isSpamFolderId
     * checks.
     */
    public static boolean isMessageInSpamFolder(final Context context, final long messageId) {
        final Uri uri = ContentUris.withAppendedId(MessageContract.messageUri, messageId);
        boolean result = false;
        final Cursor cursor = ContentQueryHelper.query(context, context.getContentResolver(), uri, new String[] { "folderId" }, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                result = -5 == cursor.getInt(0);
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Example: image/png gives unnamed.png, and an unknown type gives plain unnamed.
     */
    public static String createUnnamedFileName(final String contentType) {

        return "unnamed" + getExtensionForMimeType(contentType);
    }

    /**
     * Case-insensitive mapping from content type to a dotted extension; unknown or null types give
     * an empty string. image/jpeg and image/jpg map to different extensions.
     */
    public static String getExtensionForMimeType(final String contentType) {
        String extension = "";
        if ("message/rfc822".equalsIgnoreCase(contentType)) {
            extension = ".eml";
        } else if ("text/plain".equalsIgnoreCase(contentType)) {
            extension = ".txt";
        } else if ("text/html".equalsIgnoreCase(contentType)) {
            extension = ".html";
        } else if ("text/x-vcalendar".equalsIgnoreCase(contentType)) {
            extension = ".vcs";
        } else if ("text/x-vmessage".equalsIgnoreCase(contentType)) {
            extension = ".vmg";
        } else if ("image/gif".equalsIgnoreCase(contentType)) {
            extension = ".gif";
        } else if ("image/jpeg".equalsIgnoreCase(contentType)) {
            extension = ".jpeg";
        } else if ("image/jpg".equalsIgnoreCase(contentType)) {
            extension = ".jpg";
        } else if ("image/png".equalsIgnoreCase(contentType)) {
            extension = ".png";
        } else if ("image/gif".equalsIgnoreCase(contentType)) {
            extension = ".gif";
        } else if ("audio/3gpp".equalsIgnoreCase(contentType)) {
            extension = ".3gp";
        } else if ("audio/mid".equalsIgnoreCase(contentType)) {
            extension = ".mid";
        } else if ("audio/midi".equalsIgnoreCase(contentType)) {
            extension = ".midi";
        } else if ("audio/amr".equalsIgnoreCase(contentType)) {
            extension = ".amr";
        } else if ("video/mp4".equalsIgnoreCase(contentType)) {
            extension = ".mp4";
        } else if ("video/3gpp".equalsIgnoreCase(contentType)) {
            extension = ".3gp";
        } else if ("application/x-shockwave-flash".equalsIgnoreCase(contentType)) {
            extension = ".swf";
        } else if ("application/pdf".equalsIgnoreCase(contentType)) {
            extension = ".pdf";
        } else if ("application/msword".equalsIgnoreCase(contentType)) {
            extension = ".doc";
        } else if ("application/vnd.ms-excel".equalsIgnoreCase(contentType)) {
            extension = ".xls";
        } else if ("application/vnd.ms-powerpoint".equalsIgnoreCase(contentType)) {
            extension = ".ppt";
        } else if ("application/x-s-pictogram-multipart".equalsIgnoreCase(contentType)) {
            extension = ".gpk";
        } else if ("application/x-htmlmail-template".equalsIgnoreCase(contentType)) {
            extension = ".hmt";
        } else if ("text/x-vcard".equalsIgnoreCase(contentType)) {
            extension = ".vcf";
        }
        return extension;
    }

    /**
     * Drops the cached tiled background, so the next setTwillBackground call reloads it, possibly
     * with a different theme flag.
     */
    public static void clearCache() {
        twillDrawable = null;
    }

    /**
     * These model checks match substrings of Build.MODEL, so any model name containing the text
     * matches. isKModel and isPModel match any model containing that single letter.
     */
    public static boolean isSpecialDevice() {
        return Build.MODEL.contains("X06HT") || Build.MODEL.contains("001HT");
    }

    public static boolean isKModel() {
        return Build.MODEL.contains("K");
    }

    public static boolean isPModel() {
        return Build.MODEL.contains("P");
    }

    public static boolean isShModel() {
        return Build.MODEL.contains("SH");
    }

    public static boolean isWX06KModel() {
        return Build.MODEL.contains("WX06K");
    }

    public static boolean is001DLModel() {
        return Build.MODEL.contains("001DL");
    }

    public static boolean is007HWModel() {
        return Build.MODEL.contains("007HW");
    }

    public static boolean is101DLModel() {
        return Build.MODEL.contains("101DL");
    }

    public static boolean is101NModel() {
        return Build.MODEL.contains("101N");
    }

    public static boolean is102PModel() {
        return Build.MODEL.contains("102P");
    }

    public static boolean isWX04KModel() {
        return Build.MODEL.contains("WX04K");
    }

    /**
     * Reads the shared NetworkStateMonitor's state; 0 counts as idle.
     */
    public static boolean isServiceIdle() {
        return NetworkStateMonitor.getInstance().getServiceState() == 0;
    }

    /**
     * Statuses 2 to 6 count as finished. The pending-transaction queries below exclude exactly
     * this set.
     */
    public static boolean isFinishedStatus(final int status) {
        return status == 3 || status == 2 || status == 4 || status == 5 || status == 6;
    }

    /**
     * Reads the secure mobile_data setting and treats a missing value as enabled.
     */
    private static boolean isMobileDataEnabled(final Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) == 1;

    }

    private static boolean isCellularAllowed(final Context context) {
        // Mobile data needs airplane mode off and mobile data on.
        boolean cellular = !isAirplaneModeOn(context) && isMobileDataEnabled(context);

        // When roaming, data roaming must be enabled as well.
        if (isNetworkRoaming(context)) {
            cellular = cellular && isDataRoamingEnabled(context);
        }
        return cellular;
    }

    /**
     * Reads the data roaming setting. Any positive value counts as on, and a missing setting
     * counts as off.
     */
    @SuppressWarnings("deprecation")
    public static boolean isDataRoamingEnabled(final Context context) {
        boolean ret = false;
        try {
            if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING) > 0) {
                ret = true;
            }
        } catch (final Settings.SettingNotFoundException e) {
            // return default false
        }
        return ret;
    }

    /**
     * A missing setting counts as airplane mode off.
     */
    public static boolean isAirplaneModeOn(final Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Opens the given message in the compose screen.
     */
    public static void editMessage(final Context context, final Uri uri, final int messageType, final boolean isDraft) {
        final Intent intent = new Intent(context, ComposeActivity.class);
        intent.putExtra("message_type", messageType);
        // Drafts open with action_type 3 and other messages with 0.
        intent.putExtra("action_type", isDraft ? 3 : 0);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static void replyMessage(final Context context, final Uri uri, final ArrayList toRecipient, final ArrayList ccRecipient, final int messageType, final boolean isAutoContainOriginalMessage) {
        replyMessage(context, uri, toRecipient, ccRecipient, messageType, isAutoContainOriginalMessage, true);
    }

    /**
     * Opens the compose screen as a reply (action_type 1) with the given recipients and the
     * quoting and subject-prefix choices. When PhoneUtils.trimToLimit reports that the lists were
     * cut, a toast showing the limit of 20 appears first.
     */
    public static void replyMessage(final Context context, final Uri uri, final ArrayList toRecipient, final ArrayList ccRecipient, final int messageType, final boolean isAutoContainOriginalMessage, final boolean addSubjectPrefix) {
        if (PhoneUtils.trimToLimit(toRecipient, ccRecipient)) {
            Toast.makeText(context, context.getString(R.string.recipient_cut_tip, Integer.valueOf(20)), Toast.LENGTH_LONG).show();
        }
        final Intent intent = new Intent(context, ComposeActivity.class);
        intent.putExtra("message_type", messageType);
        intent.putExtra("action_type", 1);
        intent.putExtra("quote_type", isAutoContainOriginalMessage);
        intent.putExtra("subject_prefix", addSubjectPrefix);
        intent.putStringArrayListExtra("toRecipient", toRecipient);
        intent.putStringArrayListExtra("ccRecipient", ccRecipient);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * If isKantanpkDefault reports that launcher as default home and its dial activity exists, the
     * number goes to it as an extra. Otherwise the platform dialer opens with a tel: URI.
     * ACTION_DIAL only shows the number in the dialer and does not place the call.
     */
    public static void dialContact(final Context context, final RecipientAddress recipient) {
        if (recipient == null || recipient.getAddress() == null) {
            return;
        }
        if (MessageUtil.isKantanpkDefault(context)) {
            final ComponentName visitName = new ComponentName("jp.softbank.mb.kantanpk", "jp.softbank.mb.kantanpk.activity.phone.DialActivity");
            if (isComponentAvailable(context, visitName)) {
                final Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setComponent(visitName);
                intent.putExtra("dial_number", recipient.getAddress());
                context.startActivity(intent);
                return;
            }
        }
        final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + recipient.getAddress()));
        context.startActivity(intent);
    }

    public static void composeSms(final Context context) {
        context.startActivity(new Intent(context, ComposeActivity.class).putExtra("message_type", 2));
    }

    /**
     * Recipients that report isEmail open mail compose (type 1); others open SMS compose (type 2).
     * Both use action_type 4 and pass the address as a single string extra.
     */
    public static void composeToRecipient(final Context context, final RecipientAddress recipient) {
        if (recipient == null || recipient.getAddress() == null) {
            return;
        }
        final Intent compose = new Intent(context, ComposeActivity.class);
        compose.putExtra("message_type", recipient.isEmail() ? 1 : 2);
        compose.putExtra("action_type", 4);
        compose.putExtra("toRecipient", recipient.getAddress());
        context.startActivity(compose);
    }

    /**
     * Composes a new mail.
     */
    public static void composeNewMail(final Context context) {
        context.startActivity(new Intent(context, ComposeActivity.class).putExtra("message_type", 1));
    }

    /**
     * Tries to resend failed messages.
     */
    public static void resendFailedMessages(final Context context) {
        // Matches every message with status 4, of both kinds.
        resendMessages(context, "status = 4");
    }

    /**
     * Tries to resend failed SMS.
     */
    public static void resendFailedSms(final Context context) {
        resendMessages(context, "status = 4 AND msg_type = 2");

    }

    public static void resendFailedMail(final Context context) {
        resendMessages(context, "status = 4 AND msg_type = 1");

    }

    /**
     * Skips entirely while a backup or restore runs. Otherwise, for each message matching the
     * selection, it starts the SMS or mail sending service and registers a transaction, unless the
     * message already has an unfinished transaction. The selection is used as given, so callers
     * pass constant SQL.
     */
    private static void resendMessages(final Context context, final String where) {
        if (new MailSettings(context).isBackupRestoreRunning()) {
            Log.v(TAG, "Backup or Restore is ongoing, do not resend currently.");
            return;
        }
        final Cursor c = ContentQueryHelper.query(context, context.getContentResolver(), MessageContract.messageUri, new String[] { "_id", "msg_type" }, where, null, null);
        if (c != null) {
            try {
                List pendlings = null;
                // The pending-id list is fetched only when there is something to resend; with no
                // rows, the loop body never runs.
                if (c.getCount() > 0) {
                    pendlings = getPendingContentIds(context);
                }
                while (c.moveToNext()) {
                    final long messageId = c.getLong(0);
                    // The long id is boxed to a Long, matching the Long values in the pending
                    // list, so the equality test works.
                    if (pendlings.contains(messageId)) continue;
                    final int messageType = c.getInt(1);
                    final Uri uri = ContentUris.withAppendedId(MessageContract.messageUri, messageId);
                    Intent intent;
                    // msg_type 2 goes to the SMS service. Every other type goes to the mail
                    // service, which also gets the id as mail_id.
                    if (messageType == 2) {
                        intent = new Intent("jp.ne.talsalin.decoremail.transaction.SEND_SMS", uri);
                        intent.setClass(context, SmsReceiverService.class);
                    } else {
                        intent = new Intent("jp.ne.talsalin.decoremail.SEND_MAIL", uri);
                        intent.setClass(context, MailService.class);
                        intent.putExtra("mail_id", ContentUris.parseId(uri));
                    }
                    context.startService(intent);
                    if (Log.isLoggable("Mail.transaction", Log.VERBOSE)) {
                        Log.v(TAG, "Resending message: " + uri);
                    }
                    TransactionManager.getInstance(context).addTransaction(uri, messageType, false);
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Collects content_id from every transaction row whose status is not one of the finished
     * values 2 to 6.
     */
    private static List getPendingContentIds(final Context context) {
        final List contentIds = new ArrayList();
        final Cursor c = ContentQueryHelper.query(context, context.getContentResolver(), MailUris.CONTENT_URI, new String[] { "content_id" }, "(status != 3 AND status != 2 AND status != 4 AND status != 6 AND status != 5)", null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    contentIds.add(Long.valueOf(c.getLong(0)));
                }
            } finally {
                c.close();
            }
        }
        return contentIds;
    }

    /**
     * Scans unfinished transaction rows oldest first by _id. It returns 2 at the first row of type
     * 3, 1 at the first of type 1, 2, 4 or 6, and 0 when neither appears; other types are skipped.
     */
    public static int getPendingTransactionType(final Context context) {
        final Cursor c = ContentQueryHelper.query(context, context.getContentResolver(), MailUris.CONTENT_URI, new String[] { "type" }, "(status != 3 AND status != 2 AND status != 4 AND status != 6 AND status != 5)", null, "_id asc");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    final int type = c.getInt(0);
                    if (3 == type) {
                        return 2;
                    }
                    if (6 == type || 4 == type || 1 == type || 2 == type) {
                        return 1;
                    }
                }
            } finally {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Companion of sendDeleteServerMails that sends MailService its end action with no data.
     */
    public static void endDeleteServerMails(final Context context) {
        final Intent intent = new Intent(context, MailService.class);
        intent.setAction("jp.ne.talsalin.decoremail.END_DELETE_SERVER_MAILS");
        context.startService(intent);
    }

    /**
     * The simple UI is used when the user chose it, or when the launcher checked by
     * isKantanpkDefault is the default home app.
     */
    public static boolean shouldShowSimpleUi(final Context context) {
        final MailSettings configs = new MailSettings(context);
        final boolean prefSimpleMode = configs.isSimpleMode();
        final boolean isSystemChanged = isKantanpkDefault(context);
        return prefSimpleMode || isSystemChanged;
    }

    /**
     * Compares a fixed launcher package name with the default home package, which may be null.
     */
    public static boolean isKantanpkDefault(final Context context) {
        final String kantanpkPackage = "jp.softbank.mb.kantanpk";

        return kantanpkPackage.equals(MessageUtil.getDefaultHomePackage(context));
    }

    /**
     * Each of these three asks isSimpleActivityRunning about one simple-mode list screen.
     */
    public static boolean isSimpleInboxRunning(final Context context) {
        return isSimpleActivityRunning(context, SimpleInboxAllMessageListActivity.class.getName());
    }

    public static boolean isSimpleSentRunning(final Context context) {
        return isSimpleActivityRunning(context, SimpleSentMessageListActivity.class.getName());
    }

    public static boolean isSimpleDraftRunning(final Context context) {
        return isSimpleActivityRunning(context, SimpleDraftMessageListActivity.class.getName());
    }

    /**
     * Retrieves the user's local phone number.
     * 
     * @return The phone number, null if can not be identified.
     */
    public static String getLocalPhoneNumber(final Context context) {
        // The device-reported number wins. The preference saved by saveLocalPhoneNumber is the
        // fallback when that number is empty.
        String phoneNumber = PhoneUtils.getPhoneNumber(context);
        if (TextUtils.isEmpty(phoneNumber)) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            phoneNumber = sp.getString("pref_key_local_phone_number", null);
        }

        return phoneNumber;
    }

    /**
     * Retrieves the user's local mail address.
     * 
     * @return The mail address, null if can not be identified.
     */
    public static String getLocalMailAddress(final Context context) {
        // Only the stored preference is consulted; the mail address is never read from the device.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final String userAddress = sp.getString("pref_key_local_mail_address", null);

        return userAddress;
    }

    public static void showInvalidRecipientsToast(final Context context) {
        Toast.makeText(context, context.getString(R.string.toast_for_invalid_recipients), Toast.LENGTH_SHORT).show();
    }

    /**
     * True when some task of this app has a flag registered in WcmMailApp for its task id; other
     * apps' tasks are skipped.
     */
    public static boolean isAppInForeground(final Context context) {
        boolean isForeground = false;
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List tasks = am.getRunningTasks(Integer.MAX_VALUE);
        final Iterator it = tasks.iterator();
        while (it.hasNext()) {
            final ActivityManager.RunningTaskInfo task = (ActivityManager.RunningTaskInfo) it.next();
            if (!task.baseActivity.getPackageName().equals(context.getPackageName())) continue;
            if (WcmMailApp.getFlag(task.id) != null) {
                isForeground = true;
                break;
            }
        }
        return isForeground;
    }

    /**
     * Unread messages outside folders -3 and -2, newest first, with id as the tie-breaker. The
     * caller owns and must close the cursor; createComposeIntent hands it to createViewIntent,
     * which closes it.
     */
    public static Cursor queryUnreadInbox(final Context context) {
        final String selection = "(folderId != -3 AND folderId != -2 AND flagRead = 0)";
        return ContentQueryHelper.query(context, context.getContentResolver(), MessageContract.messageListUri, MessageContract.idColumns, selection, null, "timeStamp desc, Message._id desc");
    }

    /**
     * A running simple inbox wins. Otherwise message_folder_mode (default true) picks the folder
     * list, and false picks the thread list. Never returns null.
     */
    public static Intent getDefaultInboxIntent(final Context context) {
        Intent intent;
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (MessageUtil.isSimpleInboxRunning(context)) {
            intent = new Intent(context, SimpleInboxAllMessageListActivity.class);
        } else {
            final boolean isShowFolder = sp.getBoolean("message_folder_mode", true);
            intent = isShowFolder ? new Intent(context, MessageFolderListActivity.class) : new Intent(context, ThreadListActivity.class);
        }
        return intent;
    }

    /**
     * Scans the user's preferred activities for a filter with action MAIN and categories HOME and
     * DEFAULT, and returns that activity's package. If several match, the last one wins; null
     * means none. getPreferredActivities fills the filter and component lists in parallel, so
     * index i in one belongs to index i in the other.
     */
    public static String getDefaultHomePackage(final Context context) {
        String name = null;
        final List<ComponentName> activities = new ArrayList<ComponentName>();
        final List<IntentFilter> filters = new ArrayList<IntentFilter>();
        context.getPackageManager().getPreferredActivities(filters, activities, null);
        for (int i = 0; i < activities.size(); i++) {
            final ComponentName cn = activities.get(i);
            final IntentFilter filter = filters.get(i);
            for (int j = 0; j < filter.countActions(); j++) {
                if (!filter.getAction(j).equals("android.intent.action.MAIN")) continue;
                boolean isDefault = false;
                boolean isHome = false;
                for (int k = 0; k < filter.countCategories(); k++) {
                    if (filter.getCategory(k).equals("android.intent.category.HOME")) {
                        isHome = true;
                    }
                    if (filter.getCategory(k).equals("android.intent.category.DEFAULT")) {
                        isDefault = true;
                    }
                }
                if (isHome && isDefault) {
                    name = cn.getPackageName();
                }
            }
        }
        return name;
    }

    /**
     * True while any transaction of type 6 has a status outside 2 to 6 and not -1.
     */
    public static boolean isAutoRetrievalRunning(final Context context) {
        boolean result = false;
        final Cursor cursor = context.getContentResolver().query(MailUris.CONTENT_URI, null, "type=6 AND status!=3 AND status!=2 AND status!=4 AND status!=5 AND status!=6 AND status!=-1", null, null);
        if (cursor != null) {
            try {
                result = (cursor.getCount() > 0);
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Asks the folder provider for _count over folders with id above -1. A result of -1 means the
     * query gave no cursor or no row.
     */
    public static int getFolderCount(final Context context) {
        final Cursor cursor = context.getContentResolver().query(FolderColumns.CONTENT_URI, new String[] { "_count" }, "_id > ?", new String[] { String.valueOf(-1) }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Warns for both low (1) and full (2) storage.
     */
    public static void warnIfStorageLow(final Context context) {
        if (MessageUtil.getStorageStatus(context) != 0L) {
            final Toast toast = Toast.makeText(context, R.string.storage_low_warning, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * @return 0 if storage is fine, 1 if it is low, 2 if it is full.
     */
    public static int getStorageStatus(final Context context) {
        // 0 when the monitor reports no low storage. Otherwise 2 when free space is below the
        // largest upload size from MailConfig, else 1.
        final long availableStorage = getAvailableStorage();
        final long maxUploadSize = MailConfig.getMaxUploadBytes();
        return StorageStatusMonitor.isLowStorage() ? (availableStorage < maxUploadSize ? 2 : 1) : 0;
    }

    /**
     * Steps to the previous entry of the font_size array. A size not in the array, or already the
     * first entry, is returned unchanged. Example with 12, 14, 16: 14 gives 12, and 12 stays 12.
     */
    public static int decreaseFontSize(final Context context, final int fontSize) {
        int size = fontSize;
        final int[] fontSizes = context.getResources().getIntArray(R.array.font_size);
        int currentIndex = fontSizes.length;
        for (int i = 0; i < fontSizes.length; i++) {
            if (fontSizes[i] == fontSize) {
                currentIndex = i;
                break;
            }
        }
        if (currentIndex != 0 && fontSizes.length > currentIndex) {
            size = fontSizes[currentIndex - 1];
        }
        return size;
    }

    /**
     * Steps to the next entry. A size not found leaves currentIndex at the array length, so the
     * bound check fails and the size is returned unchanged. Example with 12, 14, 16: 14 gives 16,
     * and 16 stays 16.
     */
    public static int increaseFontSize(final Context context, final int fontSize) {
        int size = fontSize;
        final int[] fontSizes = context.getResources().getIntArray(R.array.font_size);
        int currentIndex = fontSizes.length;
        for (int i = 0; i < fontSizes.length; i++) {
            if (fontSizes[i] == fontSize) {
                currentIndex = i;
                break;
            }
        }
        if (fontSizes.length - 1 > currentIndex) {
            size = fontSizes[currentIndex + 1];
        }
        return size;
    }

    /**
     * Adds clickable spans to a TextView or a SpannableString in three passes: web URLs, then
     * email addresses prefixed with mailto:, then phone numbers prefixed with tel:. The match
     * filters decide which hits become links. Any other argument type is logged.
     */
    public static void linkifyText(final Object view) {
        SpannableString contentString = null;
        TextView textView = null;
        // Only one linkify run proceeds at a time, and the shared vector is cleared before any
        // pass.
        synchronized (MessageUtil.linkCache) {
            if (view instanceof TextView) {
                textView = (TextView) view;
            } else if (view instanceof SpannableString) {
                contentString = (SpannableString) view;
            } else {
                Log.e(TAG, "The parameter of andLinks() must be TextView or SpannableString!");
                assert false;
            }
            MessageUtil.linkCache.clear();
            // linkify Url
            final Pattern urlPattern = Pattern.compile("(http|https|Http|Https):\\/\\/[a-zA-Z0-9\\$\\-\\_\\.\\+\\!\\*\\'\\(\\)\\,\\;\\?\\&\\=\\%\\:\\@\\/]+");
            final Linkify.MatchFilter h_urlFilter = new EmailExcludingMatchFilter();
            final Linkify.TransformFilter h_urlTransformFilter = new HttpPrefixTransform();
            if (textView != null) {
                Linkify.addLinks(textView, urlPattern, "", h_urlFilter, h_urlTransformFilter);
            } else {
                Linkify.addLinks(contentString, urlPattern, "", h_urlFilter, h_urlTransformFilter);
            }
            // linkify mailAddress
            final Pattern emailPattern = android.util.Patterns.EMAIL_ADDRESS;
            final Linkify.MatchFilter h_emailFilter = new NonOverlappingMatchFilter();
            if (textView != null) {
                Linkify.addLinks(textView, emailPattern, "mailto:", h_emailFilter, null);
            } else {
                Linkify.addLinks(contentString, emailPattern, "mailto:", h_emailFilter, null);
            }
            // linkify phone Number
            final Pattern telPattern = Pattern.compile("(tel:|TEL:)?(\\+[0-9]+[\\-\\.]*)?(\\([0-9]+\\)[\\-\\.]*)?([0-9][0-9\\-\\.]+[0-9])");
            final Linkify.MatchFilter h_telFilter = new PhoneNumberMatchFilter();
            if (textView != null) {
                Linkify.addLinks(textView, telPattern, "tel:", h_telFilter, null);
            } else {
                Linkify.addLinks(contentString, telPattern, "tel:", h_telFilter, null);
            }
        }
    }

    /**
     * Returns a copy with every character from invalidFileChars replaced by an underscore.
     * Example: a:b?.txt becomes a_b_.txt. A null name throws.
     */
    public static String replaceInvalidChars(final String name) {
        final char[] nameChars = name.toCharArray();
        for (int i = 0; i < nameChars.length; i++) {
            if (MessageUtil.isInvalidFileChar(nameChars[i])) {
                nameChars[i] = '_';
            }
        }
        return new String(nameChars);
    }

    private static boolean isInvalidFileChar(final char ch) {
        boolean isInvalid = false;
        for (final char c : invalidFileChars) {
            if (ch == c) {
                isInvalid = true;
                break;
            }
        }
        return isInvalid;
    }

    public static boolean isSpamFolderId(final long folderId) {
        return folderId == -5L;
    }

    /**
     * Adds file paths under dir to the list. A file path is added as it is. A directory's direct
     * files are added, and subdirectories are entered only while the reduced depth stays at 0 or
     * above. Example: depth 0 adds only direct files, and depth 1 also adds files one level down.
     * A negative depth on a directory adds nothing.
     */
    public static void collectFiles(final String dir, final int depth, final List hmts) {
        final File file = new File(dir);
        if (file.isFile()) {
            hmts.add(dir);
        } else if (file.isDirectory() && depth >= 0) {
            final File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        hmts.add(files[i].getAbsolutePath());
                    } else if (files[i].isDirectory() && depth - 1 >= 0) {
                        MessageUtil.collectFiles(files[i].getAbsolutePath(), depth - 1, hmts);
                    }
                }
            }
        }
    }

    /**
     * Replaces backslash with the yen sign, the wave dash U+301C with the fullwidth tilde U+FF5E,
     * and CRLF with LF. Null or empty input comes back unchanged.
     */
    public static String normalizeText(final String srcString) {
        String dstString = srcString;

        if (!TextUtils.isEmpty(srcString)) {
            dstString = srcString.replace('\\', '\u00A5');
            dstString = dstString.replace('\u301C', '\uFF5E');
            dstString = dstString.replace("\r\n", "\n");
        }

        return dstString;
    }

    /**
     * Case-sensitive prefix test; a null or empty subject gives false.
     */
    public static boolean startsWithPrefix(final String subject, final String prefix) {
        return !TextUtils.isEmpty(subject) && subject.startsWith(prefix);
    }

    /**
     * Records the sender as a recently used phone number of type 1 unless it is the device's own
     * number. The current time is used when the message has no date.
     */
    public static void updateRecentPhoneNumber(final Context context, final MailMessage message) {
        long date = message.date;
        if (date == 0L) {
            date = System.currentTimeMillis();
        }
        final String localNumber = PhoneUtils.getPhoneNumber(context);
        final String contact = message.from.address;
        if (!PhoneNumberUtils.compare(localNumber, contact)) {
            final ContentValues valueForSms = new ContentValues(3);
            valueForSms.put("phone_number", contact);
            valueForSms.put("last_used_time", Long.valueOf(date));
            valueForSms.put("type", Integer.valueOf(1));

            ContentQueryHelper.update(context, context.getContentResolver(), RecentRecipientContract.CONTENT_URI, valueForSms, contact, null);
        }
    }

}
