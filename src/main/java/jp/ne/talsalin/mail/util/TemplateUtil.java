/*
 * Finds .hmt template files on disk, loads them, and renders a template body with its images into
 * a TextView. It also saves a small PNG preview of that rendering, and generateThumbnail reuses
 * renderTemplate on an off-screen view with no attachments. Inline image parts of a message are
 * written to temporary cache files and turned into attachments that carry their content IDs.
 */
package jp.ne.talsalin.mail.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.mail.html.StyledTextConverter;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.template.TemplateFile;
import jp.ne.talsalin.mail.ui.EmoticonReplacer;
import jp.ne.talsalin.mail.ui.ImageAttachmentBuilder;
import jp.ne.talsalin.mail.ui.TemplatePreview;
import mailstore.core.mime.store.MessageException;
import mailstore.core.mime.store.Part;

public class TemplateUtil {

    private static String TAG = "TemplateUtil";

    /**
     * Takes the quoted value of the part's disposition as a cache file name; a missing
     * disposition, a read error or an empty result falls back to the current time in milliseconds.
     */
    private static String resolveFileName(Part multiPart) {
        String fileName = null;
        try {
            String disposition = multiPart.getDisposition();
            fileName = disposition == null ? null : extractQuotedValue(disposition);
        } catch(MessageException m) {
            // ignore
        }

        // keep only the last path segment so the name cannot leave the cache directory
        if(fileName != null) {
            fileName = new File(fileName).getName();
        }

        if(TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(System.currentTimeMillis());
        }
        return fileName;
    }

    public static String generateThumbnail(Context context, TemplateFile tmplFile) throws IOException {
        // Render template for thumbnail
        TextView tempView = new TextView(context);

        // The view is capped at the shorter screen side, so the same width applies in portrait and
        // landscape.
        int maximumWidth = Math.min(context.getResources().getDisplayMetrics().widthPixels, 
                                    context.getResources().getDisplayMetrics().heightPixels);
        tempView.setMaxWidth(maximumWidth);

        TemplateUtil.renderTemplate(context, tempView, tmplFile, null, false, maximumWidth);

        tempView.measure(-1, -1);

        int measuredWidth = tempView.getMeasuredWidth();
        // The height is forced to 3:2 of the width, so a 480-pixel-wide rendering is laid out as
        // 480 by 720 whatever the text length.
        int measuredHeight = measuredWidth * 3 / 2;

        // layout to compute bakground image
        tempView.layout(0, 0, measuredWidth, measuredHeight);
        tempView.setDrawingCacheEnabled(true);
        // The drawing cache can be null, for example when the view has no size; that case is
        // logged and null is returned.
        Bitmap templateBitmap = tempView.getDrawingCache();

        String name = null;

        // generate thumbnail file
        if(templateBitmap!=null) {
            final int thumbWidth = 72;
            float scaleW = (float)thumbWidth / (float) measuredWidth;
            float scaleH = (float)(thumbWidth * 3 / 2) / (float) measuredHeight;
            // The smaller of the width and height ratios is used; for 480 by 720 both are 72/480 =
            // 0.15, giving a 72 by 108 thumbnail.
            float scale = scaleW > scaleH ? scaleH : scaleW;
            // OPTIONS_RECYCLE_INPUT lets extractThumbnail recycle the drawing-cache bitmap, so
            // only the thumbnail is used from here on.
            templateBitmap = ThumbnailUtils.extractThumbnail(templateBitmap, (int) (measuredWidth * scale), (int) (measuredHeight * scale), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            final String thumbDir = context.getFilesDir()+"/";

            // The file goes in the app's files directory, named from the template title through
            // MessageUtil helpers with a PNG extension; its absolute path is the result.
            final File thumbFile =
                MessageUtil.getUniqueFile(thumbDir+MessageUtil.replaceInvalidChars(tmplFile.getTitle()), "PNG");
            final OutputStream out = new FileOutputStream(thumbFile);
            templateBitmap.compress(Bitmap.CompressFormat.PNG, 75, out);
            templateBitmap.recycle();
            out.close();
            name = thumbFile.getAbsolutePath();
        } else {
            Log.w(TAG, "Faile to generate thumbnail for template " + tmplFile.getTitle()
                  + " measuredWidth,measuredHeight=" + measuredWidth + "," + measuredHeight);            
        }

        return name;
    }

    /**
     * Returns everything after the first double quote, up to but not including the last character,
     * so inline; filename="a.gif" gives a.gif. No quote, or a quote as the last character, gives
     * null.
     */
    private static String extractQuotedValue(String s) {
        String ret = null;
        int index = s.indexOf("\"");
        if(index>=0 && (index!=s.length()-1)) {
            ret = s.substring(index+1, s.length()-1);
        }
        return ret;
    }

    /**
     * For each part, copies its body into a cache file, turns that file into an image attachment
     * scaled for maxWidth, and tags it with the part's content ID. A part whose copy, attachment
     * or content-ID step fails is left out, so the list can be shorter than the input.
     */
    public static List buildInlineImageParts(Context context, ArrayList multipartList, int maxWidth) {
        List tocidBitmaps = new ArrayList();
        for(Object item : multipartList) {
            Part multi = (Part) item;
            String fileName = TemplateUtil.resolveFileName(multi);
            File f = new File(context.getCacheDir(), fileName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                org.apache.commons.io.IOUtils.copy(multi.getBody().getInputStream(), fos);
            } catch(FileNotFoundException e) {
                Log.d(TAG, "FileNotFoundException when creating temp inline image file.", e);
                continue;
            } catch(IOException e) {
                Log.d(TAG, "IOException when creating temp inline image file.", e);
                continue;
            } catch(MessageException e) {
                Log.d(TAG, "MessagingException when creating temp inline image file.", e);
                continue;
            } finally {
                if(fos != null) {
                    try {
                        fos.close();
                    } catch(IOException e) { }
                }
            }
            Attachment map = new ImageAttachmentBuilder(context, Uri.fromFile(f), maxWidth).prepareAttachment(true, true);
            if(map != null) {
                try {
                    map.contentId = multi.getContentId();
                } catch(MessageException e) {
                    Log.d(TAG, "MessagingException when getting content id.", e);
                    continue;
                }
                tocidBitmaps.add(map);
                // The temp file is deleted only after the attachment has been kept, and the
                // attachment's source is cleared because that file is gone.
                f.delete();
                map.source = null;
            }
        }

        return tocidBitmaps;
    }

    /**
     * Returns null when the file is missing or cannot be read or parsed; the cause is only logged.
     */
    public static TemplateFile loadTemplate(Context context, String path) {
        TemplateFile ret = null;
        try {
            File f = new File(path);
            ret = new TemplateFile(context, f);
        } catch(FileNotFoundException fe) {
            Log.e(TAG, "template file is not found.");
        } catch(IOException ie) {
            Log.e(TAG, "IOException.");
        } catch(MessageException me) {
            Log.e(TAG, "MessagingException.");
        }

        return ret;
    }

    /**
     * Returns null and leaves the view unchanged when the body is empty. Otherwise the body
     * becomes styled text, with images resolved from the template entries and the given
     * attachments, and emoticons replaced. The text is shown on a white background, and the
     * preview holds it together with the converter's background color.
     */
    public static TemplatePreview renderTemplate(Context context, TextView entryPreview,
            TemplateFile tmpl, List attachments, boolean loading, int screenWidth) {

        String preview = tmpl.getBody();
        TemplatePreview tmplPreview = null;
        if (!TextUtils.isEmpty(preview)) {
            entryPreview.setBackgroundColor(Color.WHITE);

            ArrayList entries = tmpl.getEntries();
            CidImageGetter imageGetter =
                new CidImageGetter(entries, attachments, loading);
            
            StyledTextConverter stc = 
                new StyledTextConverter(entryPreview, 0L, imageGetter, screenWidth, true);
            
            Spanned previewSpanned = stc.convert(preview);
            CharSequence text = EmoticonReplacer.getInstance(context).
                replaceEmoticons(previewSpanned, true);
            entryPreview.setText(text);
            
            tmplPreview = new TemplatePreview();
            tmplPreview.text = text;
            tmplPreview.backgroundColor = stc.getBackgroundColor();
        }

        return tmplPreview;
    }

    /**
     * Adds dir itself if it is a template file; otherwise scans it down to depth levels. Depth 0
     * takes only its direct template files, depth 1 also takes those one level down, and a
     * negative depth scans nothing. Files are added in listFiles order, and an unreadable
     * directory is skipped.
     */
    public static void collectTemplateFiles(File dir, int depth, List files) {
        if(isTemplateFile(dir)) {
            files.add(dir);
        } else if(dir.isDirectory()) {
            if(depth >= 0) {
                File childFiles[] = dir.listFiles();
                depth--;
                if (childFiles != null) {
                    for (int i = 0; i < childFiles.length; i++)
                        if (isTemplateFile(childFiles[i]))
                            files.add(childFiles[i]);
                        else if (childFiles[i].isDirectory() && depth >= 0)
                            collectTemplateFiles(childFiles[i], depth, files);
                }
            }
        }        
    }

    public static void collectTemplateFilesExcluding(File dir, File excluded, int depth, List files) {
        // Paths are compared as strings, not as canonical files. Only the start path and recursed
        // subdirectories are checked; template files directly inside a scanned directory are added
        // without the check.
        if(excluded==null || !dir.getPath().equals(excluded.getPath())) {
            // dir is not excluded, process it
            if(isTemplateFile(dir)) {
                files.add(dir);
            } else if(dir.isDirectory()) {
                if(depth >= 0) {
                    File childFiles[] = dir.listFiles();
                    depth--;
                    if (childFiles != null) {
                        for (int i = 0; i < childFiles.length; i++)
                            if (isTemplateFile(childFiles[i]))
                                files.add(childFiles[i]);
                            else if (childFiles[i].isDirectory() && depth >= 0)
                                collectTemplateFilesExcluding(childFiles[i], excluded, depth, files);
                    }
                }
            }
        }
    }

    private static boolean isTemplateFile(File file) {
        // Rejects names starting with a dot, and matches the .hmt extension in any letter case.
        return file!=null && file.getName().charAt(0)!='.' && file.isFile() && file.getName().toLowerCase().endsWith(".hmt");
    }
}
