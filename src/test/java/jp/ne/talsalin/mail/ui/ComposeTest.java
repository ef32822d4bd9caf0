/*
 * Robolectric tests that open the compose and thread screens through MessageUtil intents or direct
 * starts, work their views, menus and dialogs, then check WorkingMessage state, stored drafts,
 * mail received by a local MailServer, the shadow SmsManager's last send and the intents recorded
 * in host.started. Each test gets a new Host, caller activity and contacts provider holding one
 * contact, Taro; a MailServer exists only when a test starts one, and tearDown stops it. Most
 * steps are an action followed by host.settle() or an idle of the main looper, so posted work has
 * run before the next assertion.
 */
package jp.ne.talsalin.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.TextView;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.ne.talsalin.mail.Host;
import jp.ne.talsalin.mail.MailServer;
import jp.ne.talsalin.mail.util.MessageUtil;

/** Composing mail and SMS, from the intents MessageUtil sends, through the compose screen's own views. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = PickerAndTemplatesTest.AsyncFilter.class)
public class ComposeTest {
    /**
     * JUnit makes a new test instance per test, so each test starts with a fresh Host and caller.
     */
    private final Host host = new Host();
    /**
     * Stays null unless a test starts it, which tearDown relies on.
     */
    private MailServer server;
    /** The screen the app composes from (MessageUtil needs an activity context). */
    private final android.app.Activity caller = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();

    @Before
    public void contacts() {
        // The provider class comes from PickerAndTemplatesTest and is registered under the real
        // contacts authority.
        Robolectric.setupContentProvider(PickerAndTemplatesTest.Contacts.class, ContactsContract.AUTHORITY);
        // One email row for contact 1, Taro, which recipientAutocompletesFromContacts finds by
        // typing "Tar".
        ContentValues v = new ContentValues();
        v.put("contact_id", 1);
        v.put("display_name", "Taro");
        v.put("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        v.put("data1", "taro@example.com");
        v.put("data2", 1);
        host.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    @After
    public void tearDown() {
        // Tests that never start a server leave it null.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Runs the starter, settles, and casts whatever is on top; a ClassCastException means the
     * compose screen did not end up on top.
     */
    private ComposeActivity compose(Runnable send) {
        send.run();
        host.settle();
        return (ComposeActivity) host.top();
    }

    /**
     * IME_ACTION_DONE commits the typed text as a recipient; idling the main looper lets the
     * posted work that adds it run before the caller asserts.
     */
    private static void addRecipient(ComposeActivity a, String address) {
        a.recipientsEditor.requestFocus();
        a.recipientsEditor.setText(address);
        a.recipientsEditor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string, or
     * null; contentEquals compares a styled CharSequence by its characters only.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void click(View view) {
        // Settling after the click lets any popup or activity it opens appear before the next
        // step.
        view.performClick();
        host.settle();
    }

    private void pickInPopup(int position) {
        // Takes the first child of the latest dialog's content as the grid, so it only works while
        // a grid popup is the newest dialog; the position doubles as the item id.
        GridView grid = (GridView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        grid.performItemClick(null, position, position);
        host.settle();
    }

    private void send(ComposeActivity a) {
        // Send opens a confirmation dialog, which the positive button accepts.
        click(a.sendButton);
        host.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void newDecoratedMailArrivesWithItsColour() throws Exception {
        server = new MailServer().start(host.app);
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        addRecipient(a, "friend@example.com");
        // An invalid address is still counted as a recipient here; the toast checked below and the
        // single delivered recipient show it is dropped at sending.
        addRecipient(a, "not an address");
        assertEquals(2, a.workingMessage.getToRecipients().size());
        a.subjectEditor.setText("Hello");
        a.bodyEditor.requestFocus();
        a.bodyEditor.setText("red words");
        // Selects "red", characters 0 to 3, so only that word gets the colour.
        a.bodyEditor.setSelection(0, 3);
        // 文字色 is the text colour button; grid position 1 comes out as #ffffff in the HTML checked
        // below.
        click(find(a.findViewById(jp.ne.talsalin.mail.R.id.decoration_menu), "文字色"));
        pickInPopup(1);
        // Menu item 5, list item 0 and the positive button together lead to the X-Priority "1"
        // header asserted below.
        shadowOf(a).clickMenuItem(5);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        host.press(DialogInterface.BUTTON_POSITIVE);
        send(a);
        // Sending is asynchronous, so the test polls the server until one message has arrived.
        assertTrue(host.await(() -> server.greenMail.getReceivedMessages().length == 1, 30));
        MimeMessage mail = server.greenMail.getReceivedMessages()[0];
        assertTrue(ShadowToast.showedToast(a.getString(jp.ne.talsalin.mail.R.string.toast_for_invalid_recipients)));
        assertEquals("friend@example.com", mail.getAllRecipients()[0].toString());
        assertEquals("Hello", mail.getSubject());
        assertEquals("1", mail.getHeader("X-Priority")[0]);
        // The HTML body is expected as the second part of the multipart message.
        String html = (String) ((MimeMultipart) mail.getContent()).getBodyPart(1).getContent();
        assertTrue(html, html.contains("<font color=\"#ffffff\">red</font> words"));
        assertTrue(host.await(() -> a.isFinishing(), 10));
    }

    @Test
    public void newSmsGoesThroughSmsManager() throws Exception {
        // With this preference on, the send must carry a delivery intent, which the next check
        // waits for.
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("pref_key_smail_delivery_report", true).commit();
        ComposeActivity a = compose(() -> MessageUtil.composeSms(caller));
        // In these tests messageType 2 is SMS and 1 is mail.
        assertEquals(2, a.messageType);
        addRecipient(a, "09012345678");
        a.bodyEditor.setText("hi there");
        assertEquals(1, a.workingMessage.getAllRecipients().size());
        send(a);
        // sent with the delivery report the preference asks for
        assertTrue(host.await(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null
                && shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDeliveryIntents().get(0) != null, 20));
        assertEquals("09012345678", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        // the phone fills the SMS-STATUS-REPORT (delivered) into the delivery intent
        android.app.PendingIntent report = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDeliveryIntents().get(0);
        // SmsTest.hex turns the hex text into the PDU bytes put in the "pdu" extra; the report
        // toast should then name the number.
        report.send(host.app, 0, new android.content.Intent().putExtra("pdu",
                jp.ne.talsalin.mail.transaction.SmsTest.hex("00060B0B81" + "9010325476F8" + "42101291000000" + "42101291000000" + "00")));
        assertTrue(host.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("09012345678"), 10));
    }

    @Test
    public void smsSwitchesToMailForAnEmailAddressOrLongText() {
        ComposeActivity a = compose(() -> MessageUtil.composeSms(caller));
        // An email address in an SMS turns the message into mail, type 1.
        addRecipient(a, "friend@example.com");
        assertEquals(1, a.messageType);
        ComposeActivity b = compose(() -> MessageUtil.composeSms(caller));
        // 200 characters of body alone are enough to switch a new SMS to mail.
        char[] text = new char[200];
        Arrays.fill(text, 'a');
        b.bodyEditor.setText(new String(text));
        host.settle();
        assertEquals(1, b.messageType);
    }

    @Test
    public void backSavesDraftThenEditAndReplyReadIt() {
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        addRecipient(a, "friend@example.com");
        a.subjectEditor.setText("Plan");
        a.bodyEditor.setText("see you");
        a.onBackPressed();
        host.settle();
        // Back opens a dialog; accepting it saves the draft and closes the screen.
        host.press(DialogInterface.BUTTON_POSITIVE);
        Uri draft = a.workingMessage.getDraftUri();
        assertNotNull(draft);
        assertTrue(a.isFinishing());
        // Reopening the draft must restore subject, body and the one To recipient.
        ComposeActivity edit = compose(() -> MessageUtil.editMessage(caller, draft, 1, true));
        assertEquals("Plan", edit.subjectEditor.getText().toString());
        assertEquals("see you", edit.bodyEditor.getText().toString().trim());
        assertEquals(1, edit.workingMessage.getToRecipients().size());
        ArrayList to = new ArrayList(Arrays.asList("boss@example.com"));
        // The last argument decides quoting: true quotes the draft's body under a "Re:" subject,
        // false leaves the body empty, as the next reply checks.
        ComposeActivity reply = compose(() -> MessageUtil.replyMessage(caller, draft, to, null, 1, true));
        assertTrue(reply.subjectEditor.getText().toString(), reply.subjectEditor.getText().toString().startsWith("Re:"));
        assertTrue(reply.bodyEditor.getText().toString().contains("see you"));
        assertEquals("boss@example.com", String.valueOf(reply.workingMessage.getToRecipients().get(0)));
        ComposeActivity unquoted = compose(() -> MessageUtil.replyMessage(caller, draft, to, null, 1, false));
        assertTrue(unquoted.subjectEditor.getText().toString().startsWith("Re:"));
        assertEquals("", unquoted.bodyEditor.getText().toString().trim());
    }

    @Test
    public void composeToAddressFromContact() {
        // Starting from a single parsed address gives a mail compose screen with that one
        // recipient.
        ComposeActivity a = compose(() -> MessageUtil.composeToRecipient(caller,
                jp.ne.talsalin.mail.draft.RecipientAddress.parse("friend@example.com", true)));
        assertEquals(1, a.messageType);
        assertEquals(1, a.workingMessage.getToRecipients().size());
    }

    @Test
    public void recipientRowEditButtonOpensContactPicker() {
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        addRecipient(a, "friend@example.com");
        View edit = a.recipientsList.findViewById(jp.ne.talsalin.mail.R.id.change_recipient_button);
        // The row's edit button opens the contact picker for recipient index 0, and the row stays
        // in the list while the picker is open.
        click(edit);
        assertTrue(host.top() instanceof SelectRecipientTabsActivity);
        assertEquals(0, host.top().getIntent().getIntExtra("recipient_index", -1));
        assertEquals(1, a.recipientsList.getRecipientCount());
    }

    @Test
    public void blinkAndMarqueePopupsOpen() {
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        // 点滅 opens the blink popup and スクロール the scrolling one; the second must be a new dialog
        // that is showing.
        click(find(a.findViewById(jp.ne.talsalin.mail.R.id.decoration_menu), "点滅"));
        Dialog blink = ShadowDialog.getLatestDialog();
        assertTrue(blink.isShowing());
        click(find(a.findViewById(jp.ne.talsalin.mail.R.id.decoration_menu), "スクロール"));
        assertTrue(ShadowDialog.getLatestDialog() != blink && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recipientAutocompletesFromContacts() {
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        a.recipientsEditor.requestFocus();
        // Appended rather than set, so the editor's text watchers see typing; the contact query is
        // awaited because filtering runs off the main thread.
        a.recipientsEditor.getText().append("Tar");
        assertTrue(host.await(() -> a.recipientsEditor.getAdapter().getCount() == 1, 10));
        // Choosing suggestion 0 must store the contact's address, not the typed text.
        a.recipientsEditor.getOnItemClickListener().onItemClick(null, null, 0, 0);
        host.settle();
        assertEquals("taro@example.com", String.valueOf(a.workingMessage.getToRecipients().get(0)));
    }

    @Test
    public void presetPhraseIsInsertedAndDiscardCloses() {
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        a.bodyEditor.requestFocus();
        // Menu item 3 opens the preset phrase list; item 0 inserts the first entry of preset_texts
        // into the focused body.
        shadowOf(a).clickMenuItem(3);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        host.settle();
        assertEquals(a.getResources().getTextArray(jp.ne.talsalin.mail.R.array.preset_texts)[0].toString(),
                a.bodyEditor.getText().toString());
        // Menu item 8 with the positive button discards the message and closes the screen.
        shadowOf(a).clickMenuItem(8);
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void simpleModeShortcutComposesMail() {
        // The intent opens the simple-mode compose screen with MessageMainActivity above it, so
        // the compose activity sits at the bottom of host's stack.
        caller.startActivity(MessageUtil.createComposeIntent(caller, true, true));
        host.settle();
        assertTrue(host.top() instanceof MessageMainActivity);
        ComposeActivity a = (ComposeActivity) host.stack.get(0).get();
        assertEquals(jp.ne.talsalin.mail.simpleui.SimpleSMailComposeActivity.class, a.getClass());
        assertEquals(1, a.messageType);
        assertTrue(a.isSimpleMode() && !a.isFinishing());
    }
    /**
     * Clicks a row of the newest AlertDialog's list and idles the main looper so its handler has
     * run.
     */
    private static void choose(int position) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void recipientTypeRowsAndTwentyLimit() {
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        // A long click offers the recipient type: row 1 makes the next address Cc, row 2 Bcc.
        a.recipientsEditor.performLongClick();
        choose(1);
        addRecipient(a, "cc@example.com");
        a.recipientsEditor.performLongClick();
        choose(2);
        addRecipient(a, "bcc@example.com");
        assertEquals("cc@example.com", String.valueOf(a.workingMessage.getCcRecipients().get(0)));
        assertEquals("bcc@example.com", String.valueOf(a.workingMessage.getBccRecipients().get(0)));
        // Two addresses are already there, so 20 more make 22 attempts; only 20 are kept in both
        // the list view and the message.
        for (int i = 0; i < 20; i++) {
            addRecipient(a, "u" + i + "@example.com");
        }
        assertEquals(20, a.recipientsList.getRecipientCount());
        assertEquals(20, a.workingMessage.getAllRecipients().size());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pickedPictureIsCompressedAndFileIsAttachedThenRemoved() throws Exception {
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        java.io.File jpeg = new java.io.File(host.app.getCacheDir(), "big.jpg");
        // Random noise with a fixed seed, saved at quality 100, gives a large JPEG that is the
        // same on every run.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(1600, 1200, android.graphics.Bitmap.Config.ARGB_8888);
        int[] noise = new java.util.Random(1).ints(1600 * 1200).toArray();
        bitmap.setPixels(noise, 0, 1600, 0, 0, 1600, 1200);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(jpeg)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Menu item 1 opens the media chooser; row 0 is the image pick, whose intent type is
        // checked.
        shadowOf(a).clickMenuItem(1);
        choose(0);
        host.settle();
        android.content.Intent pick = host.started.get(host.started.size() - 1);
        assertEquals("image/*", pick.getType());
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(Uri.fromFile(jpeg)));
        assertTrue(host.await(() -> a.workingMessage.getAttachments().size() == 1, 20));
        jp.ne.talsalin.mail.model.Attachment picture = (jp.ne.talsalin.mail.model.Attachment) a.workingMessage.getAttachments().get(0);
        assertTrue(picture.mimeType, picture.mimeType.startsWith("image/"));
        long size = jp.ne.talsalin.mail.provider.EmailProvider.fileFromPath(a, picture.filePath).length();
        // The attached file must be non-empty and smaller than the source, and size <= available +
        // size holds only when getAvailableSize(null) is not negative, that is, the picture fits
        // the budget.
        assertTrue(size + " of " + jpeg.length(), size > 0 && size <= a.workingMessage.getAvailableSize(null) + size && size < jpeg.length());
        java.io.File text = new java.io.File(host.app.getCacheDir(), "note.txt");
        org.apache.commons.io.FileUtils.writeStringToFile(text, "note", "UTF-8");
        // Kind 4 opens SelectFileActivity; the test closes it and delivers the chosen file itself.
        a.pickMedia(4);
        host.settle();
        assertTrue(host.top() instanceof SelectFileActivity);
        host.top().finish();
        host.settle();
        shadowOf(a).receiveResult(new android.content.Intent(a, SelectFileActivity.class), android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(Uri.fromFile(text)));
        assertTrue(host.await(() -> a.workingMessage.getAttachments().size() == 2, 20));
        assertEquals(2, a.attachmentEditor.getChildCount());
        // Removing through the editor must drop the attachment from both the message and the
        // editor's views.
        a.attachmentEditor.removeAttachment(picture);
        assertEquals(1, a.workingMessage.getAttachments().size());
        assertEquals(1, a.attachmentEditor.getChildCount());
    }

    @Test
    public void templateStartsAMailAndInsertsIntoOne() {
        // Preinstalled templates need external storage reported as mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        jp.ne.talsalin.mail.util.PreinstallUtil.installPreinstall(host.app, true);
        String path = jp.ne.talsalin.mail.util.PreinstallUtil.templateDirectory + "simple.hmt";
        assertTrue(path, new java.io.File(path).exists());
        // action_type 6 with templatePath starts a compose screen whose body is filled from that
        // template.
        ComposeActivity a = (ComposeActivity) host.start(new android.content.Intent(host.app, ComposeActivity.class)
                .putExtra("message_type", 1).putExtra("action_type", 6).putExtra("templatePath", path));
        assertTrue(a.bodyEditor.getText().length() > 0);
        ComposeActivity b = compose(() -> MessageUtil.composeNewMail(caller));
        // Menu item 2 opens TemplateActivity; its result is delivered by hand and the following
        // dialog accepted, after which the body must match the one built straight from the
        // template.
        shadowOf(b).clickMenuItem(2);
        host.settle();
        assertTrue(host.top() instanceof TemplateActivity);
        host.top().finish();
        host.settle();
        shadowOf(b).receiveResult(new android.content.Intent(b, TemplateActivity.class), android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("templatePath", path));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.bodyEditor.getText().toString(), b.bodyEditor.getText().toString());
    }

    @Test
    public void deliveryReportIsKeptAndSendingCanBeCancelled() {
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        addRecipient(a, "friend@example.com");
        a.bodyEditor.setText("hello");
        // Menu item 6, list item 0 and the positive button turn on the delivery report.
        shadowOf(a).clickMenuItem(6);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.workingMessage.getDeliveryReport());
        a.sendButton.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog sending = ShadowDialog.getLatestDialog();
        sending.findViewById(jp.ne.talsalin.mail.R.id.cancel_sending_or_receiving).performClick();
        host.settle();
        assertTrue(!sending.isShowing());
        android.content.Intent cancel = null;
        // Keeps the last matching intent; a mail_id above 0 shows the mail was stored before the
        // cancel was sent.
        for (android.content.Intent i : host.started) {
            if ("jp.ne.talsalin.decoremail.CANCEL_SEND_MAIL".equals(i.getAction())) {
                cancel = i;
            }
        }
        assertNotNull(cancel);
        assertTrue(cancel.getLongExtra("mail_id", -1) > 0);
    }
    private static String draftHtml(ComposeActivity a) {
        // commitDraft writes the draft so that getDraftUri is set; the saved MailMessage is then
        // loaded by the Uri's id.
        a.commitDraft(false);
        return jp.ne.talsalin.mail.model.MailMessage.load(a, android.content.ContentUris.parseId(a.workingMessage.getDraftUri())).htmlContent;
    }

    /** The HTML WorkingMessage makes of the body (HtmlTextUtils with the editor's colours). */
    private static String html(ComposeActivity a) {
        return jp.ne.talsalin.mail.html.HtmlTextUtils.toHtml(a.bodyEditor.getText(), a.bodyEditor.getBackgroundColor(),
                a.bodyEditor.getTextColors().getDefaultColor(), true, "UTF-8");
    }

    @Test
    public void toolbarDecorationsReachTheHtmlWithUndoRedoAndRemoval() {
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        View menu = a.findViewById(jp.ne.talsalin.mail.R.id.decoration_menu);
        a.bodyEditor.requestFocus();
        a.bodyEditor.setText("big words");
        a.bodyEditor.setSelection(0, 3);
        click(find(menu, "サイズ"));
        pickInPopup(2);
        click(find(menu, "配置"));
        pickInPopup(1);
        click(find(menu, "背景色"));
        pickInPopup(2);
        // Offset 9 is the end of "big words", so the line goes after the text.
        a.bodyEditor.setSelection(9);
        click(find(menu, "ライン"));
        pickInPopup(0);
        // Undo takes the rule back out and redo restores it; the HTML after redo is kept for the
        // check below.
        click(find(menu, "元に戻す"));
        assertTrue(html(a), !html(a).contains("<hr"));
        click(find(menu, "やり直し"));
        String html = html(a);
        // Removing decoration, once confirmed, leaves plain "big words".
        click(find(menu, "装飾削除"));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(html(a), html(a).contains("<body>big words"));
        assertTrue(html, html.contains("<body bgcolor=\"#ff0000\"><div align=\"center\"><font size=\"5\">big</font> words<br><hr"));
        a.bodyEditor.setSelection(0, 9);
        click(find(menu, "文字色"));
        pickInPopup(1);
        // 'w' is at offset 4 of "big words", so the red at 4 to 5 splits the white span: 'w' red
        // and "ords" still white.
        a.bodyEditor.setSelection(4, 5);
        click(find(menu, "文字色"));
        pickInPopup(2);
        assertTrue(html(a), html(a).contains("<font color=\"#ff0000\">w</font><font color=\"#ffffff\">ords</font>"));
        // aligning the second line leaves the first as it was
        a.bodyEditor.setText("one\ntwo");
        // Offset 5 is inside "two", the second line of "one\ntwo".
        a.bodyEditor.setSelection(5);
        click(find(menu, "配置"));
        pickInPopup(1);
        assertTrue(html(a), html(a).contains("<body>one<br><div align=\"center\">two</div>"));
    }

    @Test
    public void pictogramAndDecorationPictureAreInsertedInline() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        jp.ne.talsalin.mail.util.PreinstallUtil.installPreinstall(host.app, true);
        // The first preinstalled GIF under mypict and the first PNG under the picture directory
        // serve as the two pictures.
        String smile = org.apache.commons.io.FileUtils.listFiles(new java.io.File(jp.ne.talsalin.mail.util.PreinstallUtil.appDirectory, "mypict"),
                new String[] {"gif"}, true).iterator().next().getPath();
        String dot = org.apache.commons.io.FileUtils.listFiles(new java.io.File(jp.ne.talsalin.mail.util.PreinstallUtil.pictureDirectory),
                new String[] {"png"}, true).iterator().next().getPath();
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        a.bodyEditor.requestFocus();
        click(a.findViewById(jp.ne.talsalin.mail.R.id.insert_pictogram_button));
        assertTrue(host.top() instanceof InsertPictogramsActivity);
        host.top().finish();
        host.settle();
        // The pictogram screen is closed and its result delivered by hand with one file and key 0.
        shadowOf(a).receiveResult(new android.content.Intent(a, InsertPictogramsActivity.class), android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("pictogram_text", "\u007f")
                        .putStringArrayListExtra("pictogram_files", new ArrayList<>(Arrays.asList(smile)))
                        .putIntegerArrayListExtra("pictogram_keys", new ArrayList<>(Arrays.asList(0))));
        assertTrue(host.await(() -> a.workingMessage.getAttachments().size() == 1, 20));
        // Kind 5 opens the decoration picture viewer, whose result adds the PNG.
        a.pickMedia(5);
        host.settle();
        assertTrue(host.top() instanceof DecorePictureViewerActivity);
        host.top().finish();
        host.settle();
        shadowOf(a).receiveResult(new android.content.Intent(a, DecorePictureViewerActivity.class), android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(Uri.fromFile(new java.io.File(dot))));
        assertTrue(host.await(() -> a.workingMessage.getAttachments().size() == 2, 20));
        // each picture's span is set on the main thread after its attachment is added
        assertTrue(host.await(() -> a.bodyEditor.getText().getSpans(0, a.bodyEditor.length(), android.text.style.ImageSpan.class).length == 2, 10));
        String html = draftHtml(a);
        // With limit -1, split keeps trailing empty pieces, so 3 pieces mean exactly two "cid:"
        // references, one per picture.
        assertTrue(html, html.split("cid:", -1).length == 3);
        // Reopening the draft must bring back both inline pictures as attachments.
        ComposeActivity edit = compose(() -> MessageUtil.editMessage(caller, a.workingMessage.getDraftUri(), 1, true));
        assertEquals(2, edit.workingMessage.getAttachments().size());
    }

    @Test
    public void builtInPictogramIsListedAndInserted() {
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        a.bodyEditor.requestFocus();
        click(a.findViewById(jp.ne.talsalin.mail.R.id.insert_pictogram_button));
        // The built-in pictogram grid is expected as the third child of the screen's first content
        // child.
        GridView grid = (GridView) ((ViewGroup) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        assertTrue(grid.getAdapter().getCount() > 0);
        String pictogram = (String) grid.getAdapter().getItem(0);
        grid.performItemClick(null, 0, 0);
        // The OK button is found by its text on the pictogram screen and pressed to return the
        // choice.
        click(find(host.top().getWindow().getDecorView(), host.top().getString(android.R.string.ok)));
        assertTrue(host.await(() -> a.bodyEditor.getText().toString().equals(pictogram), 10));
    }

    @Test
    public void simpleSmsShortcutComposesSmsAndClosesWithTheMailScreen() {
        // Started directly, the simple SMS shortcut also leaves MessageMainActivity on top of an
        // SMS compose screen.
        host.start(new android.content.Intent(host.app, jp.ne.talsalin.mail.simpleui.SimpleSMSComposeActivity.class));
        assertTrue(host.top() instanceof MessageMainActivity);
        ComposeActivity a = (ComposeActivity) host.stack.get(0).get();
        assertEquals(2, a.messageType);
        assertTrue(a.isSimpleMode() && !a.isFinishing());
        // Closing the top screen brings that compose screen back to the top.
        host.top().finish();
        host.settle();
        assertTrue(host.top() == a);
    }
    private static android.view.MenuItem contextItem(int id, int position) {
        // The menu info carries a list position, so onContextItemSelected acts on that row.
        return new org.robolectric.fakes.RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    @Test
    public void threadScreenSendsInlineThenLocksAndDeletes() {
        // the borrowed contacts table has no photo column (data15); the thread header asks for it
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, null);
        // The first SMS is sent from a compose screen; the rest of the test works on the thread it
        // creates.
        ComposeActivity a = compose(() -> MessageUtil.composeSms(caller));
        addRecipient(a, "09012345678");
        a.bodyEditor.setText("first");
        send(a);
        assertTrue(host.await(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null
                && shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().contains("first"), 20));
        // the thread row and intent as ThreadListActivity reads and sends them
        android.database.Cursor thread = host.app.getContentResolver().query(jp.ne.talsalin.mail.provider.ThreadRegroupUris.CONTENT_URI,
                ThreadListActivity.PROJECTION, "thread_type!=3 AND message_count>0", null, "date desc");
        assertTrue(thread.moveToFirst());
        host.start(new android.content.Intent(host.app, ThreadMessageListActivity.class).putExtra("_id", thread.getLong(0))
                .putExtra("is_spam_thread", false).putExtra("recipient_ids", thread.getString(3)));
        thread.close();
        ThreadMessageListActivity t = (ThreadMessageListActivity) host.top();
        assertTrue(host.await(() -> t.historyList.getCount() == 1, 10));
        // A second message sent from the thread screen must reach SmsManager and appear as a
        // second row.
        t.bodyEditor.setText("second");
        send(t);
        assertTrue(host.await(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().contains("second"), 20));
        assertTrue(host.await(() -> t.historyList.getCount() == 2, 10));
        t.showContacts(null);
        assertEquals(1, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        // Item 1 locks row 0; item 2 deletes row 1 after confirmation, leaving one row.
        t.onContextItemSelected(contextItem(1, 0));
        assertTrue(host.await(() -> t.threadAdapter.isLocked(0), 10));
        t.onContextItemSelected(contextItem(2, 1));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> t.historyList.getCount() == 1, 10));
    }
    @Test
    public void pasteOverTheSizeLimitIsUndone() {
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        a.bodyEditor.requestFocus();
        a.bodyEditor.setText("keep");
        a.bodyEditor.setSelection(4);
        // One character past the limit: pasting it must be undone with the edit-failed toast.
        char[] big = new char[jp.ne.talsalin.mail.MailConfig.getMaxMessageSize() + 1];
        Arrays.fill(big, 'a');
        a.getSystemService(android.content.ClipboardManager.class).setPrimaryClip(android.content.ClipData.newPlainText(null, new String(big)));
        a.bodyEditor.onTextContextMenuItem(android.R.id.paste);
        assertTrue(host.await(() -> "keep".contentEquals(a.bodyEditor.getText()), 20));
        assertEquals(a.getString(jp.ne.talsalin.mail.R.string.edit_mail_failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // typed (not pasted) past the limit: the send confirmation names the recipient, the send check stops it
        addRecipient(a, "friend@example.com");
        // setText skips the paste check, so only the check at send time can stop this text.
        a.bodyEditor.setText(new String(big));
        click(a.sendButton);
        assertTrue(host.text(), host.text().contains(a.getString(jp.ne.talsalin.mail.R.string.menu_send_message, "friend@example.com")));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(jp.ne.talsalin.mail.R.string.exceed_mail_size_limitation), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // No SEND_MAIL intent and an open screen show the send was refused.
        assertTrue(lastStarted("jp.ne.talsalin.decoremail.SEND_MAIL") == null && !a.isFinishing());
    }

    @Test
    public void forwardKeepsTheAttachmentAsACopy() throws Exception {
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        java.io.File text = new java.io.File(host.app.getCacheDir(), "note.txt");
        org.apache.commons.io.FileUtils.writeStringToFile(text, "note", "UTF-8");
        a.pickMedia(4);
        host.settle();
        host.top().finish();
        host.settle();
        shadowOf(a).receiveResult(new android.content.Intent(a, SelectFileActivity.class), android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(Uri.fromFile(text)));
        assertTrue(host.await(() -> a.workingMessage.getAttachments().size() == 1, 20));
        a.subjectEditor.setText("Memo");
        a.commitDraft(false);
        Uri draft = a.workingMessage.getDraftUri();
        // The draft's attachment path is kept to prove the forward gets its own copy.
        String original = ((jp.ne.talsalin.mail.model.Attachment) a.workingMessage.getAttachments().get(0)).filePath;
        // action_type 2 with the draft as data forwards it: "Fw:" is prepended to the subject.
        ComposeActivity fw = (ComposeActivity) host.start(new android.content.Intent(host.app, ComposeActivity.class)
                .putExtra("message_type", 1).putExtra("action_type", 2).setData(draft));
        assertEquals("Fw:Memo", fw.subjectEditor.getText().toString());
        assertEquals(1, fw.workingMessage.getAttachments().size());
        jp.ne.talsalin.mail.model.Attachment copy = (jp.ne.talsalin.mail.model.Attachment) fw.workingMessage.getAttachments().get(0);
        // The copy has its own path but the same 4 bytes as "note" in UTF-8.
        assertTrue(copy.filePath, !copy.filePath.equals(original) && jp.ne.talsalin.mail.provider.EmailProvider.fileFromPath(fw, copy.filePath).length() == 4);
    }

    /**
     * Returns the last started intent with that action, or null; intents without an action never
     * match.
     */
    private android.content.Intent lastStarted(String action) {
        android.content.Intent found = null;
        for (android.content.Intent i : host.started) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Opens the newest thread with at least one message, read as ThreadListActivity reads it; the
     * cursor is closed once its values are in the intent.
     */
    private ThreadMessageListActivity openThread() {
        android.database.Cursor thread = host.app.getContentResolver().query(jp.ne.talsalin.mail.provider.ThreadRegroupUris.CONTENT_URI,
                ThreadListActivity.PROJECTION, "thread_type!=3 AND message_count>0", null, "date desc");
        assertTrue(thread.moveToFirst());
        ThreadMessageListActivity t = (ThreadMessageListActivity) host.start(new android.content.Intent(host.app, ThreadMessageListActivity.class)
                .putExtra("_id", thread.getLong(0)).putExtra("is_spam_thread", false).putExtra("recipient_ids", thread.getString(3)));
        thread.close();
        return t;
    }

    private void chooseOption(ThreadMessageListActivity t, int position, int text) {
        // A long press fills syncHelper with the row's options; the option whose description
        // matches the string resource is clicked through a view made by getView.
        t.historyList.getOnItemLongClickListener().onItemLongClick(t.historyList, null, position, 0);
        for (int i = 0; i < t.syncHelper.getCount(); i++) {
            if (t.getString(text).equals(t.syncHelper.getOption(i).description)) {
                t.syncHelper.getView(i, null, t.historyList).findViewById(jp.ne.talsalin.mail.R.id.option_desc).performClick();
            }
        }
        host.settle();
    }

    @Test
    public void threadScreenRestoresDraftSwitchesToMailDeclaresSpamUnlocksAndDeletesServerCopy() {
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, null);
        // An incoming message from the number, with server id 42, later checked in the server
        // delete.
        jp.ne.talsalin.mail.model.MailMessage in = new jp.ne.talsalin.mail.model.MailMessage();
        in.textContent = "from the number";
        in.date = System.currentTimeMillis() - 2000;
        in.syncServerId = "42";
        in.from = new jp.ne.talsalin.mail.model.ContactInfo();
        in.from.setAddress("09012345678");
        in.applyDefaults(host.app);
        // A stored SMS on the thread from the same number, whose Uri is kept to read its status
        // later.
        jp.ne.talsalin.mail.model.MailMessage queued = new jp.ne.talsalin.mail.model.MailMessage();
        queued.messageType = 2;
        queued.folderId = -3;
        queued.status = 4;
        queued.textContent = "queued";
        queued.date = in.date + 1000;
        queued.toAddresses.add(in.from);
        queued.prepare(host.app);
        Uri queuedUri = queued.save(host.app);
        ThreadMessageListActivity t = openThread();
        assertTrue(host.await(() -> t.historyList.getCount() == 2, 10));
        t.bodyEditor.setText("my draft");
        // Menu item 5 closes the thread screen and keeps the typed text, which appears as a third
        // row on reopening.
        shadowOf(t).clickMenuItem(5);
        assertTrue(t.isFinishing());
        host.settle();
        ThreadMessageListActivity u = openThread();
        assertTrue(host.await(() -> u.historyList.getCount() == 3, 10));
        // Clicking the draft row puts its text back in the editor as an SMS.
        u.historyList.performItemClick(null, 2, 0);
        host.settle();
        assertEquals("my draft", u.bodyEditor.getText().toString());
        assertEquals(2, u.messageType);
        // Menu item 1, once confirmed, switches the thread's compose type to mail.
        shadowOf(u).clickMenuItem(1);
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, u.messageType);
        // Declaring row 0 as spam sends a report mail to the spam report address.
        chooseOption(u, 0, jp.ne.talsalin.mail.R.string.declare_spam_mail);
        host.press(DialogInterface.BUTTON_POSITIVE);
        android.content.Intent report = lastStarted("jp.ne.talsalin.decoremail.SEND_MAIL");
        assertNotNull(report);
        assertEquals("stop@spam-report.example", ((jp.ne.talsalin.mail.model.ContactInfo) jp.ne.talsalin.mail.model.MailMessage
                .load(u, report.getLongExtra("mail_id", -1)).toAddresses.get(0)).address);
        // Clicking row 1, the queued SMS, and accepting the dialog must bring its status to 0.
        u.historyList.performItemClick(null, 1, 0);
        host.settle();
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> jp.ne.talsalin.mail.model.MailMessage.load(u, android.content.ContentUris.parseId(queuedUri)).status == 0, 10));
        chooseOption(u, 0, jp.ne.talsalin.mail.R.string.delete);
        assertTrue(host.top() instanceof DeleteServerMailDialogActivity);
        ((android.widget.CheckBox) host.top().findViewById(jp.ne.talsalin.mail.R.id.delete_server_mail_check)).setChecked(true);
        ((DeleteServerMailDialogActivity) host.top()).onConfirmButtonClick(null);
        host.settle();
        assertEquals(Arrays.asList("42"), lastStarted("jp.ne.talsalin.decoremail.DELETE_SERVER_MAILS").getStringArrayListExtra("mail_uid"));
        assertTrue(host.await(() -> u.historyList.getCount() == 1, 10));
    }

    /**
     * A gallery's picks, content://picks/TYPE/SUBTYPE/NAME, read from the cache directory; as the media
     * store, it answers the scan Android asks for before a camera intent with a file output (targetSdk 22).
     */
    public static class Picks extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return uri.getPathSegments().get(0) + "/" + uri.getPathSegments().get(1);
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with the file name and its type, the two columns the app reads.
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {"_display_name", "mime_type"});
            c.addRow(new Object[] {uri.getLastPathSegment(), getType(uri)});
            return c;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Reads the cache file named by the Uri's last segment.
            return android.os.ParcelFileDescriptor.open(new java.io.File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            // Answers any call with a file Uri for the path in arg.
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
            return out;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private android.content.Intent pick(ComposeActivity a, int kind, android.content.Intent result) {
        // Menu item 1 opens the media chooser and kind selects a row; the newest started intent is
        // the request, returned so its type can be checked.
        shadowOf(a).clickMenuItem(1);
        choose(kind);
        host.settle();
        android.content.Intent request = host.started.get(host.started.size() - 1);
        shadowOf(a).receiveResult(request, android.app.Activity.RESULT_OK, result);
        return request;
    }

    private static void jpeg(java.io.File file, int width) throws java.io.IOException {
        // The parent directory is created first because a camera output path may point into a
        // directory that does not exist yet.
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(width, width, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void videoAudioAndCameraPicksAreAttachedAndAPictureReplaced() throws Exception {
        // Registered under both authorities: the picks Uris and the media store the app asks
        // before a camera capture.
        Robolectric.setupContentProvider(Picks.class, "picks");
        Robolectric.setupContentProvider(Picks.class, android.provider.MediaStore.AUTHORITY);
        org.apache.commons.io.FileUtils.writeStringToFile(new java.io.File(host.app.getCacheDir(), "clip.mp4"), "video", "UTF-8");
        org.apache.commons.io.FileUtils.writeStringToFile(new java.io.File(host.app.getCacheDir(), "song.mp3"), "audio", "UTF-8");
        ComposeActivity a = compose(() -> MessageUtil.composeNewMail(caller));
        assertEquals("video/*", pick(a, 2, new android.content.Intent().setData(Uri.parse("content://picks/video/mp4/clip.mp4"))).getType());
        assertEquals("audio/*", pick(a, 3, new android.content.Intent().setData(Uri.parse("content://picks/audio/mpeg/song.mp3"))).getType());
        // the camera app writes its shot where the app asked, then answers without data
        shadowOf(a).clickMenuItem(1);
        choose(1);
        host.settle();
        android.content.Intent camera = host.started.get(host.started.size() - 1);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        java.io.File shot = new java.io.File(((Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
        jpeg(shot, 64);
        // The camera result has no data; the picture must be read from the EXTRA_OUTPUT path.
        shadowOf(a).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        assertTrue(host.await(() -> a.workingMessage.getAttachments().size() == 3, 20));
        shot.delete();
        ArrayList attachments = a.workingMessage.getAttachments();
        jp.ne.talsalin.mail.model.Attachment picture = (jp.ne.talsalin.mail.model.Attachment) attachments.get(2);
        assertEquals("video/mp4", ((jp.ne.talsalin.mail.model.Attachment) attachments.get(0)).mimeType);
        assertEquals("audio/mpeg", ((jp.ne.talsalin.mail.model.Attachment) attachments.get(1)).mimeType);
        assertTrue(picture.name, picture.name.startsWith("Image") && picture.mimeType.startsWith("image/"));
        assertTrue(a.attachmentEditor.getChildAt(0) instanceof VideoAttachmentComposerView);
        assertTrue(a.attachmentEditor.getChildAt(1) instanceof AudioAttachmentComposerView);
        assertTrue(a.attachmentEditor.getChildAt(2) instanceof ImageAttachmentComposerView);
        // replacing: the new picture takes the old one's place
        java.io.File other = new java.io.File(host.app.getCacheDir(), "other.jpg");
        jpeg(other, 32);
        // The convert task gets a builder for the new picture and the attachment to replace.
        new ConvertAttachmentTask(a.attachmentEditor).execute(new ImageAttachmentBuilder(a, Uri.fromFile(other),
                a.workingMessage.getAvailableSize(picture)), picture);
        assertTrue(host.await(() -> !a.workingMessage.getAttachments().contains(picture), 20));
        // Replacing keeps the count at 3 and puts other.jpg at index 2, where the old picture was.
        assertEquals(3, a.workingMessage.getAttachments().size());
        assertEquals("other.jpg", ((jp.ne.talsalin.mail.model.Attachment) a.workingMessage.getAttachments().get(2)).name);
        assertEquals(3, a.attachmentEditor.getChildCount());
    }
}
