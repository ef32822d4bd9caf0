package jp.ne.talsalin.mail.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import jp.ne.talsalin.mail.Host;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.preinstall.PreinstallService;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.shiftjis.ShiftJisCharsetProvider;
import jp.ne.talsalin.mail.template.TemplateFile;
import lib.mail.mime.internal.util.MessageSizeCalculator;

/** MIME writing and reading, decoration-mail templates, the pre-installed files. */
@RunWith(RobolectricTestRunner.class)
public class MimeTest {
    private final Host host = new Host();
    private final Context context = host.app;

    private static final Charset SJIS = new ShiftJisCharsetProvider().charsetForName("Shift_JIS");

    private byte[] gif() throws Exception {
        try (InputStream in = context.getAssets().open("mypict/face/smile.gif")) {
            return IOUtils.toByteArray(in);
        }
    }

    private File file(String name, byte[] data) throws Exception {
        File f = new File(context.getCacheDir(), name);
        FileUtils.writeByteArrayToFile(f, data);
        return f;
    }

    private static MimeMessage jakarta(byte[] data) throws Exception {
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data));
    }

    private static ContactInfo contact(String address, int type) {
        ContactInfo contact = new ContactInfo();
        contact.address = address;
        contact.type = type;
        return contact;
    }

    @Test
    public void outgoingMessageIsWrittenAsMimeOfTheSizeCounted() throws Exception {
        MailMessage message = new MailMessage();
        message.date = 1700000000000L;
        message.subject = "こんにちは";
        message.from = contact("me@example.com", 0);
        message.toAddresses.add(contact("you@example.com", 1));
        message.toAddresses.add(contact("090/TYPE=PLMN", 1));
        message.ccAddresses.add(contact("cc@example.com", 2));
        message.priority = 1;
        message.deliveryReport = true;
        message.textContent = "本文です";
        message.htmlContent = "<html><body>本文です<img src=\"cid:pic1\"></body></html>";
        Attachment inline = new Attachment();
        inline.name = "smile.gif";
        inline.mimeType = "image/gif";
        inline.contentId = "pic1";
        inline.setFile(file("smile.gif", gif()));
        Attachment doc = new Attachment();
        doc.name = "メモ.txt";
        doc.mimeType = "text/plain";
        doc.setFile(file("memo.txt", "memo".getBytes("US-ASCII")));
        message.attachments.add(inline);
        message.attachments.add(doc);

        message.insert(context);
        // as SendMailTransaction writes it
        message = MailMessage.load(context, message.id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageWriter.writeMessage(context, message, out, true);
        byte[] written = out.toByteArray();

        MimeMessage mime = jakarta(written);
        assertEquals("こんにちは", mime.getSubject());
        assertTrue(mime.getHeader("Subject")[0].startsWith("=?Shift_JIS?B?"));
        assertEquals(1700000000000L, mime.getSentDate().getTime());
        assertEquals("you@example.com, 090", mime.getHeader("To")[0]);
        assertEquals("cc@example.com", mime.getHeader("Cc")[0]);
        assertEquals("1", mime.getHeader("X-Priority")[0]);
        assertEquals("High", mime.getHeader("X-MMS-Priority")[0]);
        assertEquals("Yes", mime.getHeader("X-Mms-Delivery-Report")[0]);
        assertEquals("1.0", mime.getHeader("X-VF-htmlmail")[0]);
        assertTrue(mime.getContentType().startsWith("multipart/related"));
        Multipart related = (Multipart) mime.getContent();
        assertEquals(3, related.getCount());
        Multipart alternative = (Multipart) related.getBodyPart(0).getContent();
        assertEquals("本文です", alternative.getBodyPart(0).getContent());
        assertTrue(alternative.getBodyPart(0).isMimeType("text/plain"));
        assertTrue(alternative.getBodyPart(1).isMimeType("text/html"));
        assertTrue(((String) alternative.getBodyPart(1).getContent()).contains("cid:pic1"));
        BodyPart picture = related.getBodyPart(1);
        assertEquals("<pic1>", picture.getHeader("Content-ID")[0]);
        assertEquals("inline", picture.getDisposition());
        assertEquals(gif().length, IOUtils.toByteArray(picture.getInputStream()).length);
        BodyPart attached = related.getBodyPart(2);
        assertEquals(BodyPart.ATTACHMENT, attached.getDisposition());
        assertEquals("メモ.txt", jakarta.mail.internet.MimeUtility.decodeText(attached.getFileName()));
        assertEquals("memo", attached.getContent());

        assertEquals(written.length, MessageSizeCalculator.calculateSize(context, message, true));
    }

    @Test
    public void plainTextMessageHasNoMultipart() throws Exception {
        MailMessage message = new MailMessage();
        message.subject = "ascii";
        message.textContent = "hello";
        message.folderId = -3L;
        ContactInfo from = new ContactInfo();
        from.address = "me@example.com";
        message.from = from;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageWriter.writeMessage(context, message, out, false);
        MimeMessage mime = jakarta(out.toByteArray());
        assertEquals("ascii", mime.getHeader("Subject")[0]);
        assertTrue(mime.isMimeType("text/plain"));
        assertTrue(mime.getContentType().contains("us-ascii"));
        assertEquals("hello", mime.getContent());
        assertNull(mime.getHeader("X-VF-htmlmail"));
    }

    @Test
    public void composedMessageSavedAsEmlReadsBack() throws Exception {
        MailMessage message = new MailMessage();
        message.subject = "下書き";
        message.toAddresses.add(contact("you@example.com", 1));
        message.textContent = "本文です";
        message.htmlContent = "<html><body>本文です</body></html>";
        Attachment doc = new Attachment();
        doc.name = "memo.txt";
        doc.mimeType = "text/plain";
        doc.setFile(file("memo.txt", "memo".getBytes("US-ASCII")));
        message.attachments.add(doc);
        message.hasAttachments = true; // as WorkingMessage.saveAsEml
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MimeMessageWriter.writeMessage(context, message, out);

        MailMessage read = MimeMessageWriter.bindMimeMessage(context,
                MimeMessageWriter.parseMimeStream(context, new ByteArrayInputStream(out.toByteArray())));
        assertEquals("下書き", read.subject);
        assertEquals("you@example.com", ((ContactInfo) read.toAddresses.get(0)).address);
        assertEquals("本文です", read.textContent.trim());
        assertEquals("<html><body>本文です</body></html>", read.htmlContent.trim());
        assertEquals("memo.txt", ((Attachment) read.attachments.get(0)).name);
    }

    private static final String RECEIVED = "From: =?ISO-2022-JP?B?GyRCOzNFRBsoQg==?= <yamada@example.jp>\r\n"
            + "To: me@example.com\r\n"
            + "Subject: =?Shift_JIS?B?grGC8YLJgr+CzQ==?=\r\n"
            + "Date: Tue, 14 Nov 2023 22:13:20 +0000\r\n"
            + "MIME-Version: 1.0\r\n"
            + "Content-Type: multipart/related; boundary=\"b1\"\r\n"
            + "\r\n"
            + "--b1\r\n"
            + "Content-Type: multipart/alternative; boundary=\"b2\"\r\n"
            + "\r\n"
            + "--b2\r\n"
            + "Content-Type: text/plain; charset=Shift_JIS\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "\r\n"
            + "lnuVtoLFgrc=\r\n"
            + "--b2\r\n"
            + "Content-Type: text/html; charset=Shift_JIS\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "\r\n"
            + "PGh0bWw+PGJvZHk+lnuVtoLFgrc8aW1nIHNyYz0iY2lkOnBpYzEiPjwvYm9keT48L2h0bWw+\r\n"
            + "--b2--\r\n"
            + "--b1\r\n"
            + "Content-Type: image/gif; name=\"smile.gif\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "Content-Disposition: inline; filename=\"smile.gif\"\r\n"
            + "Content-ID: <pic1>\r\n"
            + "\r\n"
            + "%s\r\n"
            + "--b1--\r\n";

    @Test
    public void receivedMailIsReadIntoTheAppsMessage() throws Exception {
        byte[] data = String.format(RECEIVED, Base64.getMimeEncoder().encodeToString(gif()))
                .getBytes("US-ASCII");
        MailMessage message = MimeMessageWriter.bindMimeMessage(context,
                MimeMessageWriter.parseMimeStream(context, new ByteArrayInputStream(data)));
        assertEquals("こんにちは", message.subject);
        assertEquals("yamada@example.jp", message.from.address);
        assertEquals("山田", message.from.displayName);
        assertEquals(1700000000000L, message.date);
        assertEquals("本文です", message.textContent);
        assertTrue(message.htmlContent.contains("本文です<img src=\"cid:pic1\">"));
        assertEquals(1, message.attachments.size());
        Attachment picture = (Attachment) message.attachments.get(0);
        assertEquals("pic1", picture.contentId);
        assertEquals("image/gif", picture.mimeType);
    }

    @Test
    public void brokenStreamGivesNoMessage() {
        InputStream broken = new InputStream() {
            @Override
            public int read() throws java.io.IOException {
                throw new java.io.IOException("gone");
            }
        };
        assertNull(MimeMessageWriter.parseMimeStream(context, broken));
    }

    private static byte[] template(String title, String body) {
        return ("HTMLMail-Template-Version: 1.0\r\nHTMLMail-Template-Title: " + title + "\r\n\r\n" + body)
                .getBytes(SJIS);
    }

    @Test
    public void decorationTemplateIsParsedFromItsFile() throws Exception {
        File hmt;
        try (InputStream in = context.getAssets().open("template/simple.hmt")) {
            hmt = file("simple.hmt", IOUtils.toByteArray(in));
        }
        TemplateFile template = TemplateUtil.loadTemplate(context, hmt.getPath());
        assertEquals("シンプル", template.getTitle());
        assertTrue(template.getBody().contains("こんにちは"));
        assertTrue(template.getBody().startsWith("<html><body bgcolor=\"#FFF0F5\">"));
        assertEquals(0, template.getEntries().size());

        File untitled = file("untitled.hmt", template("", "Content-Type: text/html; charset=Shift_JIS\r\n\r\n<p>x</p>\r\n"));
        assertEquals("untitled", TemplateUtil.loadTemplate(context, untitled.getPath()).getTitle());
        assertNull(TemplateUtil.loadTemplate(context, new File(context.getCacheDir(), "none.hmt").getPath()));
    }

    @Test
    public void templatePicturesAreShownThroughTheirCid() throws Exception {
        String mime = "Content-Type: multipart/related; boundary=\"t\"\r\n\r\n"
                + "--t\r\nContent-Type: text/html; charset=Shift_JIS\r\n\r\n<img src=\"cid:dot\">\r\n"
                + "--t\r\nContent-Type: image/gif\r\nContent-Transfer-Encoding: base64\r\n"
                + "Content-ID: <dot>\r\n\r\n" + Base64.getMimeEncoder().encodeToString(gif()) + "\r\n--t--\r\n";
        File hmt = file("pict.hmt", template("pict", mime));
        TemplateFile template = TemplateUtil.loadTemplate(context, hmt.getPath());
        assertEquals("<img src=\"cid:dot\">", template.getBody().trim());

        CidImageGetter getter = new CidImageGetter(template.getEntries(), null, true);
        BitmapDrawable drawable = (BitmapDrawable) getter.getDrawable("cid:dot");
        assertEquals(20, drawable.getBitmap().getWidth());
        // a still picture is drawn, not animated
        assertNull(getter.loadCidImage("cid:dot"));
        assertNull(getter.getDrawable("cid:other"));
        assertNull(getter.getDrawable("http://example.com/dot.gif"));
        assertNull(new CidImageGetter(template.getEntries(), null, false).loadCidImage("cid:dot"));
    }

    @Test
    public void preinstalledFilesAreInstalledAndReset() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File template = new File(PreinstallUtil.templateDirectory, "simple.hmt");
        File picture = new File(PreinstallUtil.pictureDirectory, "dot.png");
        File face = new File(PreinstallUtil.appDirectory, "mypict/Face/smile.gif");
        host.app.startService(new Intent(context, PreinstallService.class)
                .setAction("jp.ne.talsalin.mail.preinstall.PREINSTALL").putExtra("preinstall_anyaway", true));
        assertTrue(host.await(() -> new MailSettings(context).isFinishPreinstall(), 10));
        assertTrue(template.isFile() && picture.isFile() && face.isFile());
        assertTrue(new File(PreinstallUtil.appDirectory, "mypict/Weather/sun.gif").isFile());
        assertTrue(new File(PreinstallUtil.noMediaPath).exists());

        File mine = new File(PreinstallUtil.templateDirectory, "mine.hmt");
        FileUtils.writeStringToFile(mine, "x", "US-ASCII");
        new FileOutputStream(face).close();
        PreinstallUtil.resetPreinstall(context);
        assertFalse(mine.exists());
        assertEquals(gif().length, face.length());
        assertTrue(template.isFile() && picture.isFile());
    }
}
