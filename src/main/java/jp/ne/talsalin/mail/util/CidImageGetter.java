package jp.ne.talsalin.mail.util;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.mail.gif.GifDecoder;
import mailstore.core.mime.store.MessageException;
import mailstore.core.mime.store.Part;

/**
 * This class is embedding attached images into an HTML body.
 */
public class CidImageGetter implements Html.ImageGetter {

    /** A list of attached files. */
    private ArrayList attachments;
    private List parts;
    private boolean loadImages;

    /**
     * Both lists are kept by reference, so later changes to them show up in lookups here.
     */
    public CidImageGetter(ArrayList attachments, List parts, boolean show){
        this.attachments = attachments;
        this.parts = parts;
        this.loadImages = show;
    }

    /**
     * Method to decode the attached image with the given CID into a {@link GifDecoder} by reading
     * its body from the attachment list. A decoded image is also pushed into the
     * {@link RecentItemBuffer}.
     * 
     * @param s
     *            Valid CID (Content ID) to fetch from mime message
     * 
     * @return A {@link GifDecoder} instance or null
     */
    public GifDecoder loadCidImage(String s) {
        GifDecoder gd = null;
        InputStream is = null;
        // With image loading off this returns null without touching the attachments.
        if(loadImages){
            
            // Only sources of the form "cid:<id>" are looked up; "cid:img1" is matched against the
            // Content-ID "img1".
            if (this.attachments != null && s != null && s.indexOf("cid:", 0) == 0) {
                String cid = s.substring(4, s.length());
                
                // a failing attachment does not stop the search
                for (Part part : (ArrayList<Part>) this.attachments) {
                    try {
                        if (part.getContentId().equals(cid)) {
                            is = part.getBody().getInputStream();
                            gd = GifDecoder.decodeSingleFrame(is);
                            break;
                        }
                    } catch (MessageException e) {
                        Log.e("TemplateUtil.ImageGetter", "MessagingException", e);
                    } catch (IOException e) {
                    } catch (OutOfMemoryError er) {
                    } finally {
                        if (is != null) {
                            try {
                                if (gd != null) {
                                    is.close();
                                }
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
            // Only successfully decoded images are pushed into the recent-item buffer.
            if( gd != null) {
                RecentItemBuffer.getInstance().push(gd);
            }
        }
        return gd;
    }
    
    public boolean getLoadImages(){
        return loadImages;
    }
    
    public List getParts(){
        return parts;
    }

    /**
     * Unlike loadCidImage, this ignores the loadImages flag and always resolves "cid:" sources.
     * Returns null when no attachment has a matching Content-ID or the source is not a "cid:"
     * reference.
     */
    public Drawable getDrawable(String s) {       
        BitmapDrawable bd = null;
        InputStream is = null;
        
        if (this.attachments != null && s != null && s.indexOf("cid:", 0) == 0) {
            String cid = s.substring(4, s.length());
            
            for (Part part : (ArrayList<Part>) this.attachments) {
                try {
                    // A MessageException on one part is logged and the loop moves on to the next
                    // attachment.
                    if (part.getContentId().equals(cid)) {
                        //create android bitmap object and fill drawable 
                        is = part.getBody().getInputStream();
                        bd = new BitmapDrawable((android.content.res.Resources)null, is);
                        break;
                    }
                } catch (MessageException e) {
                    Log.e("TemplateUtil.ImageGetter", "MessagingException");
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return bd;
    }
}
