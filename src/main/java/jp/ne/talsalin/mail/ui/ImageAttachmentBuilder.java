/*
 * Turns an image Uri into an Attachment stored as a file in the attachment directory, and resizes
 * large JPEGs when needed. ensureInfo fills one cached Attachment through readInfo, which sets the
 * name, MIME type, GIF flag and pixel size. needsCompression and canSkipCompression then choose
 * between a MessageUtil resize and a plain byte copy, with maxSize as the byte limit.
 * prepareAttachment records a failure message id that getErrorResId returns afterwards.
 * canCompress answers the resize question without copying anything.
 */
package jp.ne.talsalin.mail.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.gif.GifDecoder;
import jp.ne.talsalin.mail.provider.EmailProvider;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.util.MessageUtil;

public class ImageAttachmentBuilder {
    private final Context context;
    private final Uri uri;
    /**
     * Failure message id. prepareAttachment resets it on each call and switches it to
     * can_not_attach_file on stream errors.
     */
    private int errorResId = R.string.can_not_attach_file;

    /**
     * Byte limit for the attachment. Zero or a negative value makes prepareAttachment fail at
     * once.
     */
    private int maxSize;

    /**
     * Built on first use by ensureInfo and reused by later calls. It is set back to null when
     * prepareAttachment ends up with no file.
     */
    private Attachment info;

    /**
     * Pixel bounds read by readInfo and passed on to the resize call.
     */
    private int height;

    private int width;

    /**
     * Set to true by readInfo when GifDecoder recognises the stream.
     */
    private boolean isGif;

    /**
     * Throws IllegalArgumentException for a null context or uri. maxSize is stored as given and
     * only tested later.
     */
    public ImageAttachmentBuilder(Context context, Uri uri, int maxSize) {

        if (context == null || uri == null) {
            throw new IllegalArgumentException();
        }

        this.uri = uri;
        this.context = context;
        this.maxSize = maxSize;
    }

    /**
     * Sets the name from the Uri, then opens the stream twice: once to test for GIF data and once
     * to decode only the image bounds. Failures to open are logged and leave those fields unset.
     */
    private void readInfo(Uri uri, Attachment attachment) {
        String scheme = uri.getScheme();

        if ("file".equalsIgnoreCase(scheme)) {
        	// For this fixed temporary JPEG path, a new name is built from the current time and
        	// the original extension, giving Image<millis>.jpg.
        	if ("/sdcard/decoremail/scrapSpace/.temp.jpg".equals(uri.getPath())) {
	            String fullFileName = uri.getLastPathSegment();
	            // For this path the last segment is .temp.jpg, so the suffix taken after the last
	            // dot is .jpg.
	            int pointIndex = fullFileName.lastIndexOf('.');
	            String suffix = fullFileName.substring(pointIndex);
	            long time = System.currentTimeMillis();
	            String tempFileName = "Image" + time + suffix;
	            attachment.name = tempFileName;
        	} else {
        		attachment.name = uri.getLastPathSegment();
        	}
        }
        else if ("content".equalsIgnoreCase(scheme)) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = ContentQueryHelper.query(context, resolver, uri, null, null, null, null);

            if (cursor == null) {
                throw new IllegalArgumentException("Query on " + uri + " returns null result.");
            }
            try {
                if ((cursor.getCount() != 1) || !cursor.moveToFirst()) {
                    throw new IllegalArgumentException("Query on " + uri + " returns 0 or multiple rows.");
                }
                // Both branches read DISPLAY_NAME, so the first path segment does not change the
                // result.
                if (uri.getPathSegments().get(0).equalsIgnoreCase("Attachment")) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    attachment.name = name;
                }
                else {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    attachment.name = name;
                }
            }
            finally {
                cursor.close();
            }
        }

        // Uris with any other scheme leave the name unset, but their stream is still read below.
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(this.uri);
            if (GifDecoder.isGif(in)) {
                // A GIF sets image/gif here, but the bounds decode below then replaces mimeType
                // with what BitmapFactory reports.
                attachment.mimeType = "image/gif";
                isGif = true;
            }
        }
        catch (FileNotFoundException e) {
            Log.e("uriimage", "FileNotFoundException caught while opening stream", e);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    Log.e("uriimage", "IOException caught while closing stream", e);
                }
            }
        }
        try {
            in = context.getContentResolver().openInputStream(this.uri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding only the bounds fills outWidth, outHeight and outMimeType without building
            // pixels. Data that cannot be decoded gives -1 sizes and a null MIME type.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            attachment.mimeType = options.outMimeType;

            width = options.outWidth;
            height = options.outHeight;
        }
        catch (FileNotFoundException e) {
            Log.e("uriimage", "IOException caught while opening stream", e);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    Log.e("uriimage", "IOException caught while closing stream", e);
                }
            }
        }
    }

    /**
     * Decides whether the raw bytes may be copied unchanged: yes when they fit in maxSize or when
     * forced, otherwise only if the type is not JPEG. For example, with maxSize 100000, a
     * 200000-byte PNG gives true and a JPEG of the same size gives false.
     */
    private boolean canSkipCompression(boolean force, String mimeType, int fileSize) {

        boolean withinCapacity = fileSize <= maxSize;
        if (withinCapacity || force) {
            return true;
        }

        boolean isJpeg = "image/jpeg".equalsIgnoreCase(mimeType) || "image/jpg".equalsIgnoreCase(mimeType);
        return !isJpeg;
    }

    /**
     * Removes any directory part, so a/b/c.jpg becomes c.jpg. null is returned as null.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * Runs readInfo only the first time, so later calls reuse the stored name, type and size.
     */
    private void ensureInfo() {

        if (info == null) {
            info = new Attachment();
            readInfo(uri, info);
        }
    }

    /**
     * Only a JPEG larger than maxSize qualifies. When forced, that alone decides; otherwise the
     * image limitation from settings must also be at most maxSize. Example: a 300000-byte JPEG
     * with maxSize 100000 and a limitation of 200000, not forced, gives false.
     */
    private boolean needsCompression(boolean force, String mimeType, int fileSize) {

        boolean isJpeg = "image/jpeg".equalsIgnoreCase(mimeType) || "image/jpg".equalsIgnoreCase(mimeType);

        boolean needResize = isJpeg && (fileSize > maxSize);

        if (force) {
            return needResize;
        }

        int maxSyncSize = new MailSettings(context).getImageLimitation();
        return needResize && maxSyncSize <= maxSize;
    }

    /**
     * Get error resource id when result is null
     * 
     * @return the error info resource id
     */
    public int getErrorResId() {
        return errorResId;
    }

    /**
     * Prepare attachment info for future operation
     * 
     * @param forAction true if the image is inserted into the message body.
     * 
     * @param verbose true if need pop toast when error occurs or not.
     * 
     * @return the attachment or null.
     */
    public Attachment prepareAttachment(boolean forAction, boolean verbose) {
        // Chooses the failure message by use: inserting into the body or attaching a file.
        errorResId = forAction ? R.string.insert_image_failed : R.string.attach_file_failed;

        Attachment result = null;
        // A limit that is not positive fails before any stream is opened.
        if (maxSize <= 0) {
            if (verbose) {
                Toast.makeText(context, errorResId, Toast.LENGTH_LONG).show();
            }
            return null;
        }

        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            File dir = EmailProvider.getAttachmentDir(context);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The name is cut to its base name and shortened by MessageUtil before it goes into
            // the cache file name.
            ensureInfo();
            info.uri = uri;
            info.name = MessageUtil.truncateFileName(baseName(info.name));

            File file = null;

            // There are three outcomes: resize a large JPEG, copy the bytes unchanged, or neither.
            // Neither happens for an unforced large JPEG whose limitation is above maxSize; the
            // file then stays null and the call fails.
            if (needsCompression(forAction, info.mimeType, in.available())) {
                if (verbose) {
                    Toast.makeText(context, R.string.compressing, Toast.LENGTH_SHORT).show();
                }
                info.size = in.available();
                file = MessageUtil.resizeImageForAttachment(context, width, height, maxSize, info, 10);
            }
            else if (canSkipCompression(forAction, info.mimeType, in.available())) {
                // The cache file name is the current time in milliseconds followed by the
                // attachment name.
                file = EmailProvider.getAttachmentFile(context, System.currentTimeMillis() + info.name);
                file.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // Here size becomes the number of bytes actually copied, not the available()
                // estimate.
                info.size = IOUtils.copy(in, fileOutputStream);
                fileOutputStream.close();
            }

            if (file != null) {
                info.filePath = file.getAbsolutePath();
                if (forAction) {
                    // Inline images get a content id made of the current milliseconds followed by
                    // @decomail.
                    info.contentId = System.currentTimeMillis() + "@decomail";
                }
                result = info;
            }
            else {
                if (verbose) {
                    Toast.makeText(context, errorResId, Toast.LENGTH_LONG).show();
                }
                // Clearing the cached info makes the next call run readInfo again.
                info = null;
            }
            in.close();
        }
        catch (FileNotFoundException e) {
            // On stream errors getErrorResId returns can_not_attach_file, and no toast is shown,
            // even when verbose is true.
            errorResId = R.string.can_not_attach_file;
            result = null;
            Log.e("uriimage", "IOException caught while opening stream", e);
        }
        catch (IOException e) {

            errorResId = R.string.can_not_attach_file;
            result = null;
            Log.e("uriimage", "IOException caught while closing stream", e);
        }

        return result;
    }

    /**
     * Check if this image needs to be compressed
     * 
     * @param forAction true if the image is inserted into the message body.
     * @return true if the image needs compression.
     */
    public boolean canCompress(boolean forAction) {

        // Uses the cached info and the stream's available() count. A failure to open or read the
        // stream gives false.
        ensureInfo();

        boolean result = false;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            result = needsCompression(forAction, info.mimeType, in.available());
        }
        catch (FileNotFoundException e) {
            Log.e("uriimage", "IOException caught while opening stream", e);
        }
        catch (IOException e) {
            Log.e("uriimage", "IOException caught while closing stream", e);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // Ignore
                }
            }
        }

        return result;
    }
}
