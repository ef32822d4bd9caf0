/*
 * Turns raw MIME input into MailMessage objects and writes MailMessage objects back out as MIME.
 * The parse methods build a MimeMessage from a stream or file. The bind methods fill a MailMessage
 * through MimePartLoader and PartCollector and can render it into a TextView. writeMessage writes
 * the headers, loads the stored body, writes the multipart text and then each attachment between
 * boundaries of one shared boundary string. Text goes through a Writer and raw bytes through the
 * OutputStream beneath it, so the Writer is flushed before each raw write to keep bytes in order.
 */
package jp.ne.talsalin.mail.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import jp.ne.talsalin.mail.shiftjis.ShiftJisCharsetProvider;
import jp.ne.talsalin.mail.html.StyledTextConverter;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.model.MessageBody;
import jp.ne.talsalin.mail.provider.EmailProvider;
import jp.ne.talsalin.mail.ui.EmoticonReplacer;
import mail.common.lib.core.transport.MimeOutput;
import mailstore.core.mime.MimePartLoader;
import mailstore.core.mime.store.MessageException;
import mailstore.core.mime.store.MimeMessage;
import mailstore.core.mime.store.util.PartCollector;
import org.apache.james.mime4j.codec.EncoderUtil;

/**
 * MimeMessageをMailMessageに変換してTextViewに表示したり、
 * MailMessageをMIME形式で書き出します。
 */
public class MimeMessageWriter extends MimeOutput {

  private static String logTag = "LinkMessageUtil";

  public MimeMessageWriter() {
  }

  /**
   * InputStreamからMimeMessageを取り出します。 InputStreamは呼び出し側でクローズして下さい。
   * 解析に失敗した場合は nullを返します。
   */
  public static MimeMessage parseMimeStream(Context context, InputStream input) {

    // The stream is wrapped, not consumed up front. Only IOException and MessageException map to
    // null; other exceptions propagate.
    try {
      MimeMessage message = new MimeMessage(new BufferedInputStream(
          input));
      return message;

    } catch (IOException io) {
      Log.e(logTag, "IOException.");
    } catch (MessageException mes) {
      Log.e(logTag, "MessagingException.");
    }
    return null;
  }

  /**
   * ファイルパスのファイルからMimeMessageを作成します。
   * ファイルが無い場合や解析に失敗した場合は nullを返します。
   * 
   * @param path --- 読み込むファイルのパス
   */
  public static MimeMessage parseMimeFile(Context context, String path) {

    try {
      InputStream input;
      File f = new File(path);
      // FileNotFoundException is a subclass of IOException, so its catch must come before the
      // IOException one to be reachable.
      input = new FileInputStream(f);
      MimeMessage message = new MimeMessage(new BufferedInputStream(
          input));
      return message;

    } catch (FileNotFoundException io) {
      Log.e(logTag, "template file is not found.");
    } catch (IOException io) {
      Log.e(logTag, "IOException.");
    } catch (MessageException mes) {
      Log.e(logTag, "MessagingException.");
    }
    return null;
  }

  /**
   * MimeMessageからMailMessageを作成します。
   */
  public static MailMessage bindMimeMessage(Context context, MimeMessage message) {
    // With all three flags false, inline parts are kept, the body is not trimmed, and attachments
    // are not loaded.
    return bindMimeMessageInternal(context, message, false, false, false);
  }

  /**
   * MimeMessageからMailMessageを作成します。
   */
  public static MailMessage bindMimeMessageFlags(Context context, MimeMessage message,
      boolean isNoneIncludeAllInline, boolean stripBodyStartToFirstRef) {
    return bindMimeMessageInternal(context, message, isNoneIncludeAllInline,
        stripBodyStartToFirstRef, false);
  }

  private static MailMessage bindMimeMessageInternal(Context context, MimeMessage message,
      boolean isNoneIncludeAllInline, boolean stripBodyStartToFirstRef, boolean doPrepare) {
    // The message is created outside the try, so even when loading throws, the partly filled
    // object is returned rather than null.
    MailMessage mailMessage = new MailMessage();
    try {

      MimePartLoader.loadHeaders(context, message, mailMessage);

      ArrayList includes = new ArrayList();
      ArrayList attaches = new ArrayList();

      // When isNoneIncludeAllInline is true, the strip flag is forced to false. For example,
      // (true, true) passes false to collectParts.
      PartCollector.collectParts(message, includes, attaches, isNoneIncludeAllInline ? false
          : stripBodyStartToFirstRef);

      PartCollector.prepareAttachments(attaches);

      if (includes.size() > 0) {
        // partMode is set to 1 only when body parts were found; otherwise it keeps its default.
        mailMessage.partMode = 1;
        MimePartLoader.loadBodyText(mailMessage, includes, isNoneIncludeAllInline);
      }

      if (attaches.size() > 0) {
        MimePartLoader.loadAttachments(context, mailMessage, attaches);
        // doPrepare is true only when called from bindMimeMessageToView.
        if (doPrepare) {
          for (Attachment attachment : (ArrayList<Attachment>) mailMessage.attachments) {
            prepareAttachment(context, mailMessage.id, attachment);
          }
        }
      }

      return mailMessage;

    } catch (Throwable e) {
      Log.e(logTag, "bindMimeMessage ", e);
    }
    return mailMessage;
  }

  // HTML変換と絵文字変換をしてTextViewに表示する
  public static MailMessage bindMimeMessageToView(Context context, TextView text,
      MimeMessage message, boolean isNoneIncludeAllInline, boolean canOpenEditor) {

    // doPrepare is true here, so each attachment without a contentUri is loaded before the
    // converter is given the list.
    MailMessage mailMessage = bindMimeMessageInternal(context, message, false, false,
        true);

    StyledTextConverter htmlWriter = new StyledTextConverter(text, 0L, null, canOpenEditor);

    // Both lists may be null, so the copy happens only when both exist.
    if (htmlWriter.getAttachments() != null && mailMessage.attachments != null) {
      htmlWriter.getAttachments().addAll(mailMessage.attachments);
    }

    CharSequence writerText = null;
    // HTML, when present, wins over the plain text; plain text is shown as-is without conversion.
    if (TextUtils.isEmpty(mailMessage.htmlContent)) {
      writerText = mailMessage.textContent;
    } else {
      writerText = htmlWriter.convert(mailMessage.htmlContent);
    }

    if (TextUtils.isEmpty(writerText)) {
      // An empty result still calls setText(""), so content left from a previous message is
      // cleared.
      text.setText("");
    } else {
      text.setText(EmoticonReplacer.getInstance(context).replaceEmoticons(writerText, true));

    }

    return mailMessage;
  }

  private static void prepareAttachment(Context context, long MessageId, Attachment attach) {

    // Only attachments without a contentUri are loaded. messageId is set before load, and id is
    // set to -1 afterwards.
    if (attach != null && attach.contentUri == null) {
      attach.messageId = MessageId;
      attach.load(context);
      attach.id = -1L;
    }

  }



  /**
   * バイナリファイルをメッセージに書き込む
   * <p>
   * 本文部分を書き込んだwriterを一端flushして、後から別のoutputStreamを使って書き込む。<br/>
   * また、バイナリを書き込んだ後にwriterで共通の境界文字列を書き込むため、ここでflushが必要。
   * </p>
   * 
   * 
   * @param writer --- ファイルヘッダー用ライター
   * @param os --- ファイルデータ用outputStream
   * @throws MessageException
   * @throws IOException
   */
  private static void writeAttachment(Context context, Writer writer, OutputStream os,
      Attachment att) throws MessageException, IOException {
    // A null name becomes "", so the header writes below never call getBytes on null.
    String attachmentName = att.name != null ? att.name : "";

    // A name that needs encoding becomes a Shift_JIS B-encoded word, for example
    // =?Shift_JIS?B?...?=.
    if (attachmentName != null && EncoderUtil.hasToBeEncoded(attachmentName, 0))
      attachmentName = EncoderUtil.encodeEncodedWord(attachmentName, EncoderUtil.Usage.WORD_ENTITY, 0,
          new ShiftJisCharsetProvider().charsetForName("shift_JIS"),
          EncoderUtil.Encoding.B);

    // Writer text buffered so far must reach the stream before these raw bytes, or it would appear
    // after them.
    writer.flush();

    // MIMEヘッダ書き込み
    os.write("Content-Type: ".getBytes());
    // These getBytes calls use the platform default charset.
    os.write(att.mimeType.getBytes());
    os.write("; name=\"".getBytes());
    os.write(attachmentName.getBytes());
    os.write("\"\r\n".getBytes());
    os.flush();

    writeHeader(writer, "Content-Transfer-Encoding", "base64");

    if (att.isInline()) {
      // inline添付ファイルはContent-IDを挿入
      os.write("Content-Disposition: ".getBytes());
      os.write("inline; filename=\"".getBytes());
      os.write(attachmentName.getBytes());
      os.write("\"\r\n".getBytes());
      os.write("Content-ID: <".getBytes());
      os.write(att.contentId.getBytes("shift_jis"));
      os.write(">\r\n".getBytes());
      os.flush();

    } else {
      // 通常添付ファイルはsizeを挿入
      writeHeader(writer, "Content-Disposition", "attachment; filename=\"" + attachmentName + "\""
          + "; size=" + Long.toString(att.size));

    }

    // 本文とヘッダの境界
    writer.append("\r\n");

    try {
      // 実ファイルの書き込み
      if (att.filePath != null) {

        File f = EmailProvider.fileFromPath(context, att.filePath);
        FileInputStream fs = new FileInputStream(f);
        // Flushing here puts the blank header/body line, which is still in the writer's buffer,
        // ahead of the base64 data.
        writer.flush();

        // NO_CLOSE keeps os open when bos is closed, and closing bos writes the final base64
        // block. CRLF makes wrapped lines end in \r\n.
        Base64OutputStream bos = new Base64OutputStream(os, Base64.NO_CLOSE | Base64.CRLF);
        org.apache.commons.io.IOUtils.copy(fs, bos);
        bos.close();
        fs.close();

        // ベースと本文の境界
        os.write((byte) 0x0D);
        os.write((byte) 0x0A);
        os.flush();
      }

    } catch (FileNotFoundException ioe) {
      // ファイルが見つからない場合はデータを書き込まない
    } catch (IOException ioe) {
      // Any other IOException is rethrown as a MessageException.
      throw new MessageException("Invalid attachment.", ioe);
    }


  }

  /**
   * 本文(text/plainとtext/html)をmultipartで書き込む
   * 
   * @param psuedoMixedBoundary --- 外側のmultipartのboundary
   * @throws IOException
   */
  private static void writeMultipartBody(Context context, Writer writer, OutputStream os,
      MailMessage mailMessage, boolean isNoneIncludeAllInline, boolean isHtmlMail,
      String psuedoMixedBoundary) throws IOException {

    // HTML handling is needed when there is either HTML content or HTML resources.
    boolean needHtmlRelated = false;
    if (!TextUtils.isEmpty(mailMessage.htmlContent)
        || !TextUtils.isEmpty(mailMessage.htmlResources)) {
      needHtmlRelated = true;
    }

    // If hasAttachments is false, nothing beyond the optional X-VF header is written here.
    boolean needMixed = mailMessage.hasAttachments;

    // HTMLのあるものはHeaderにつける
    if (needHtmlRelated) {
      writeHeader(writer, "X-VF-htmlmail", "1.0");
    }

    // ========== Mixed Multipart Header ==========
    if (needMixed) {
      // The outer type is related when HTML is present and mixed otherwise. For example, an HTML
      // mail with attachments gets multipart/related; boundary="<psuedoMixedBoundary>".
      String S = "multipart/"
          + (needHtmlRelated ? "related" : "mixed") + "; boundary=\""
          + psuedoMixedBoundary + "\"";
      writeHeader(writer, "Content-Type", S);
      writer.write("\r\n");

      // ========== Mixed Multipart START ==========
      writeBoundary(writer, psuedoMixedBoundary, false);

      // multipart/alternativeの中にtext/plainとtext/htmlを入れる
      String alternativeBoundary = getNextBoundary();

      S = "multipart/alternative; boundary=\""
          + alternativeBoundary + "\"";
      writeHeader(writer, "Content-Type", S);
      writer.write("\r\n");

      // ========== Alternative Multipart Start ==========
      writeBoundary(writer, alternativeBoundary, false);

      // ========== Mail Text Part Start ==========
      writeTextPart(writer, os, "text/plain", mailMessage.textContent);

      writeBoundary(writer, alternativeBoundary, false);

      writeTextPart(writer, os, "text/html", mailMessage.htmlContent);

      // ========== Alternative Multipart End ==========
      writeBoundary(writer, alternativeBoundary, true);
    }

  }

  public static void writeMessage(Context context, MailMessage message, OutputStream out)
      throws MessageException, IOException {
    // A null message fails before anything is written.
    if (message == null) {
      throw new IllegalArgumentException("message shouldn't be null");
    }
    // The writer uses the platform default charset and sits on the same stream that raw parts
    // write to directly.
    Writer writer = new OutputStreamWriter(out);

    // 適正ヘッダの生成
    writeHeaders(context, writer, message, false);

    // BODY DataLoad
    MessageBody body = MessageBody.load(context, message.id);
    // The stored body, when found, replaces the in-memory HTML, resources, text, encoding and
    // flowed values; without it, the existing fields are kept.
    if (body != null) {
      message.htmlContent = body.html;
      message.htmlResources = body.htmlResources;
      message.textContent = body.text;

      message.encoding = body.encoding;
      message.flowed = body.flowed;
    }

    String text = buildTextBody(message.subject, message.textContent, message.flowed, message.encoding, false);

    Log.d("Rfc822Output", "writeToRakuDeko message.mText : " + message.textContent);
    Log.d("Rfc822Output", "writeToRakuDeko message.mHtml : " + message.htmlContent);
    Log.d("Rfc822Output", "writeToRakuDeko text : " + text);

    try {
      String topmostMixedBoundary = getNextBoundary();
      boolean isSendIncludeInline = true;

      // isSendIncludeInline is true, so isNoneIncludeAllInline is passed as false.
      writeMultipartBody(context, writer, out, message, !isSendIncludeInline, true,
          topmostMixedBoundary);

      // 添付ファイルを送る
      if (message.hasAttachments && message.attachments != null) {
        for (Attachment attachment : (ArrayList<Attachment>) message.attachments) {

          // Each attachment is preceded by an outer boundary line.
          writeBoundary(writer, topmostMixedBoundary, false);
          writeAttachment(context, writer, out, attachment);

        }
      }

      // 終端のboundary
      writeBoundary(writer, topmostMixedBoundary, true);

    } finally {
      if (writer != null) {
        // Closing the OutputStreamWriter also closes out, so callers cannot write more to it
        // afterwards.
        writer.close();
      }
    }
  }

  /**
   * Writes part headers declaring Shift_JIS and 8bit, then the body as raw Shift_JIS bytes.
   */
  protected static void writeTextPart(Writer writer, OutputStream os, String mimeType, String text)
      throws IOException {

    String S = mimeType + "; charset=Shift_JIS";
    writeHeader(writer, "Content-Type", S);
    writeHeader(writer, "Content-Transfer-Encoding", "8bit");
    writer.write("\r\n");

    // The flush empties the writer, so the raw body bytes land after the headers and before any
    // later writer output.
    writer.flush();

    String body;
    // Null or empty text becomes a single CRLF. Otherwise CRLF is appended, for example "abc"
    // becomes "abc\r\n".
    if (TextUtils.isEmpty(text)) {
      body = "\r\n";
    } else {
      body = text + "\r\n";
    }

    byte[] data = body.getBytes("Shift_JIS");
    os.write(data);
  }

}
