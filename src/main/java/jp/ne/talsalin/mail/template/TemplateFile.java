/*
 * Loads a template file by running it through a permissive mime4j stream parser. The constructor
 * wraps the file in an 8192-byte buffered stream, and parse() attaches a TemplateParseListener
 * that writes version, title and document straight into this object. Once parsing finishes,
 * extractFields() splits the parsed document with PartCollector. It keeps the text of the first
 * collected part as the body and the second list as entries. Title lookups fall back to "untitled"
 * whenever no usable title was found.
 */
package jp.ne.talsalin.mail.template;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

import jp.ne.talsalin.mail.shiftjis.ShiftJisCharsetProvider;
import mail.library.core.api.internal.TempFiles;
import mailstore.core.mime.store.MessageException;
import mailstore.core.mime.store.MimeMessage;
import mailstore.core.mime.store.Part;
import mailstore.core.mime.store.util.PartCollector;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.parser.MimeStreamParser;
import org.apache.james.mime4j.stream.MimeConfig;

public class TemplateFile {
    private Context context;
    /**
     * version, title and document are package-private because TemplateParseListener assigns them
     * while the stream is parsed.
     */
    String version;
    String title;
    private String body;
    private ArrayList<Part> entries;
    MimeMessage document;

    public TemplateFile(Context context, File file) throws MessageException, IOException {
        parse(context, new BufferedInputStream(new FileInputStream(file), 8192));
    }

    /**
     * Returns "untitled" for an empty input and also for an empty decoded result. When the
     * UnsupportedEncodingException path is taken, the raw title is returned unchanged.
     */
    final String decodeTitle(String title) {
        String result = null;
        if (TextUtils.isEmpty(title)) {
            result = "untitled";
        } else {
            try {
                // Each char carries one raw byte of the Shift_JIS encoded title
                byte[] bytes = new byte[title.length()];
                // Only the low 8 bits of each char are kept. For example, char 0x00E9 becomes byte
                // 0xE9, but char 0x3042 becomes 0x42.
                for (int i = 0; i < title.length(); ++i) {
                    bytes[i] = (byte) (title.charAt(i) & 0xff);
                }
                ShiftJisCharsetProvider provider = new ShiftJisCharsetProvider();
                Charset charset = provider.charsetForName("shift_JIS");
                // The app's own Shift_JIS provider is tried first. The platform charset lookup by
                // name is used only when the provider returns null.
                if (charset != null) {
                    result = charset.decode(ByteBuffer.wrap(bytes)).toString();
                } else {
                    result = new String(bytes, "shift_JIS");
                }
            } catch (UnsupportedEncodingException e) {
                Log.e("TemplateMessage", "Failed to decode template title", e);
                result = title;
            }
        }
        if (TextUtils.isEmpty(result)) {
            result = "untitled";
        }
        return result;
    }

    private void parse(Context context, BufferedInputStream in) throws MessageException, IOException {
        this.context = context;
        // This runs before the parser starts, so it is already set when the listener builds the
        // MimeMessage.
        TempFiles.setDirectory(this.context.getCacheDir());
        MimeStreamParser mimeStreamParser = new MimeStreamParser(MimeConfig.PERMISSIVE);
        TemplateParseListener parseListener = new TemplateParseListener(this);
        mimeStreamParser.setContentHandler(parseListener);
        try {
            mimeStreamParser.parse(in);
        } catch (MimeException e) {
            throw new IOException(e);
        } catch (RuntimeException e) {
            if (e.getCause() instanceof MessageException) {
                throw (MessageException) e.getCause();
            }
            throw e;
        }
        // This needs document to have been set by a body event during parse().
        extractFields();
    }

    private void extractFields() {
        // The two lists are filled by PartCollector. The body comes from the first element of
        // names, so that list must not be empty or get(0) throws. entries is replaced with a new
        // list on every call.
        ArrayList<Part> names = new ArrayList<Part>();
        entries = new ArrayList<Part>();
        PartCollector.collectParts(document, names, entries);
        body = PartCollector.getTextFromPart(names.get(0));
    }

    /**
     * title stays null when no title header was seen.
     */
    public String getTitle() {
        return TextUtils.isEmpty(title) ? "untitled" : title;
    }

    public String getBody() {
        return body;
    }

    public ArrayList<Part> getEntries() {
        return entries;
    }
}
