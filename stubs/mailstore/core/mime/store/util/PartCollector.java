// Stand-in for the bundled AOSP Email MimeUtility (collectParts, getTextFromPart), all renamed copies.
package mailstore.core.mime.store.util;

import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.ParseException;

import java.io.InputStream;
import java.util.ArrayList;

import mailstore.core.mime.store.MimePart;
import mailstore.core.mime.store.Part;

import org.apache.commons.io.IOUtils;

public class PartCollector {

    public static void collectParts(Part part, ArrayList viewables, ArrayList attachments) {
        collectParts(part, viewables, attachments, false);
    }

    // What the bundled copy did with the flag is not known; it is accepted and not used.
    public static void collectParts(Part part, ArrayList viewables, ArrayList attachments, boolean flag) {
        String dispositionType = null;
        String dispositionFilename = null;
        String disposition = part.getDisposition();
        if (disposition != null) {
            try {
                ContentDisposition cd = new ContentDisposition(disposition);
                dispositionType = cd.getDisposition();
                dispositionFilename = cd.getParameter("filename");
            } catch (ParseException e) {
                // an unreadable disposition counts as none
            }
        }
        boolean attachment = "attachment".equalsIgnoreCase(dispositionType)
                || (dispositionFilename != null && !"inline".equalsIgnoreCase(dispositionType));

        ArrayList<Part> children = part instanceof MimePart ? ((MimePart) part).getParts() : null;
        if (children != null) {
            for (Part child : children) {
                collectParts(child, viewables, attachments, flag);
            }
        } else if (!attachment && ("text/html".equalsIgnoreCase(part.getMimeType())
                || "text/plain".equalsIgnoreCase(part.getMimeType()))) {
            viewables.add(part);
        } else {
            attachments.add(part);
        }
    }

    public static void prepareAttachments(ArrayList attachments) {
        // What the bundled copy did here is not known; the list is left as collected.
    }

    public static String getTextFromPart(Part part) {
        try {
            if (part != null && part.getBody() != null && part.getMimeType().startsWith("text/")) {
                InputStream in = part.getBody().getInputStream();
                byte[] data;
                try {
                    data = IOUtils.toByteArray(in);
                } finally {
                    in.close();
                }
                String charset = new ContentType(part.getHeader("Content-Type")[0]).getParameter("charset");
                return new String(data, charset == null ? "ASCII" : MimeUtility.javaCharset(charset));
            }
        } catch (Exception e) {
            // as the bundled copy: an unreadable text part gives null
        }
        return null;
    }
}
