/*
 * Copies the content behind a Uri into a file in the attachment directory whose name starts with a
 * timestamp, and returns an Attachment that describes it. copyToCache opens the stream, fills the
 * name and MIME type through fillInfo, then copies the bytes. For file Uris the type comes from
 * the path's extension, with the caller's type used as a fallback. For other schemes the data
 * comes from a one-row content query, and the caller's type takes precedence over the row's. Open,
 * create and copy errors give null.
 */
package jp.ne.talsalin.mail.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.provider.EmailProvider;
import jp.ne.talsalin.mail.util.MessageUtil;

public class UriAttachmentLoader {
    private final Context context;
    private final Uri uri;

    /**
     * Throws IllegalArgumentException for a null context or uri.
     */
    public UriAttachmentLoader(Context context, Uri uri) {
        if(context == null || uri == null) {
            throw new IllegalArgumentException();
        }
        
        this.uri = uri;
        this.context = context;
    }

    /**
     * For file Uris the type found from the extension takes precedence, and the caller's mimeType
     * fills in only when none is found. For example, photo.jpg maps to image/jpeg whatever the
     * caller passed.
     */
    private void fillInfo(Uri uri, Attachment attachment, String mimeType) {
        uri.getScheme();
		// A Uri without a scheme returns null from getScheme, so this equals call throws
		// NullPointerException.
		if (uri.getScheme().equals("file")) {
			attachment.mimeType = getMimeType(uri.getPath());
			if( attachment.mimeType == null ) {
			    attachment.mimeType = mimeType;
			}
			attachment.name = uri.getLastPathSegment();
		}
		else {
        		queryInfo(uri, attachment, mimeType);
		}
     }
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * If getFileExtensionFromUrl returns nothing, the text after the last dot is used instead.
     * With no dot, the empty extension is looked up as it is.
     */
    private String getMimeType(String path) {
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (TextUtils.isEmpty(extension)) {
            int lastDot = path.lastIndexOf('.');
            if (lastDot >= 0) {
                extension = path.substring(lastDot + 1);
            }
        }
        return mtm.getMimeTypeFromExtension(extension);
    }

    /**
     * Needs exactly one row and a DISPLAY_NAME column. The mime_type column is read, and must
     * exist, only when the caller gave no type. Otherwise it throws IllegalArgumentException,
     * which copyToCache does not catch.
     */
    private void queryInfo(Uri uri, Attachment attachment, String mimeType) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = ContentQueryHelper.query(context, resolver, uri, null, null, null, null);

        if (cursor == null) {
            throw new IllegalArgumentException("Query on " + uri + " returns null result.");
        }
        try {
            if ((cursor.getCount() != 1) || !cursor.moveToFirst()) {
                throw new IllegalArgumentException("Query on " + uri + " returns 0 or multiple rows.");
            }
            String name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            attachment.name = name;
            if( mimeType == null ) {
                attachment.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
            }
            else {
                attachment.mimeType = mimeType;
            }
        }
        finally {
            cursor.close();
        }
    }
     

	
	
    /**
     * Returns null on FileNotFoundException or IOException. Errors from queryInfo pass through to
     * the caller as IllegalArgumentException. Because the stream is opened before fillInfo, a Uri
     * that cannot be opened fails before any query runs.
     */
    public Attachment copyToCache(String mimeType) {
     
        InputStream in = null;
        FileOutputStream fileOutputStream = null;
        File file = null;
		Attachment attach = new Attachment();
        try {

            ContentResolver resolver = context.getContentResolver();
            in = resolver.openInputStream(uri);
            // If mkdirs fails, createNewFile later throws IOException, and the method returns
            // null.
            File dir = EmailProvider.getAttachmentDir(context);
            if (!dir.exists()) {
				   dir.mkdirs();
			}
            fillInfo(uri, attach, mimeType);
     			attach.uri = uri;
			// The name is cut to its base name and shortened, then given the current milliseconds
			// as a prefix. For example, /x/a.pdf becomes <millis>a.pdf in the name passed to
			// getAttachmentFile.
			attach.name = MessageUtil.truncateFileName(baseName(attach.name));
			file = EmailProvider.getAttachmentFile(context, System.currentTimeMillis() + attach.name);
			file.createNewFile();
			fileOutputStream = new FileOutputStream(file);
            // size is the count that IOUtils.copy returns, which is -1 for content larger than
            // Integer.MAX_VALUE bytes.
            attach.size = IOUtils.copy(in, fileOutputStream);
			attach.filePath = file.getAbsolutePath();
			
		}

        catch (FileNotFoundException e) {
            Log.e("urifile", "IOException caught while opening stream", e);
            return null;
        }
        catch (IOException e) {
            Log.e("urifile", "IOException caught while create new file", e);
            return null;
        }
        finally {
            // Both streams are closed here on every path, and errors while closing are only
            // logged.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    Log.e("urifile", "IOException caught while closing stream", e);
                }
            }
            if (fileOutputStream != null) {
            	try {
            		fileOutputStream.close();
            	}
            	catch (IOException e) {
            		Log.e("urifile", "IOException caught while closing stream", e);
            	}
            }
        }
		return attach;
	}
}
