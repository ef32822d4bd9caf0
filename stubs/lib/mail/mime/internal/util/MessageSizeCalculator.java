// Stand-in for the bundled mail library's message size calculator: the bytes MessageWriter writes for a message.
package lib.mail.mime.internal.util;

import android.content.Context;

import java.io.IOException;

import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.util.MessageWriter;
import mailstore.core.mime.store.MessageException;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;

public class MessageSizeCalculator {
    public static int calculateSize(Context context, MailMessage message, boolean includeQuotedText) {
        CountingOutputStream out = new CountingOutputStream(NullOutputStream.INSTANCE);
        try {
            MessageWriter.writeMessage(context, message, out, includeQuotedText);
        } catch (IOException e) {
            throw new MessageException(e.getMessage(), e);
        }
        return out.getCount();
    }
}
