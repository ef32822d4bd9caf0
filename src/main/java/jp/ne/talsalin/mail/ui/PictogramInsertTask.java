/*
 * Inserts pictograms and images into the compose body in two stages. buildPictograms runs off the
 * UI thread, turning either one picked image URI or a piece of text with per-character image files
 * into ComposeDraftState items, and adds each image as an attachment of the working message.
 * insertPictogram then runs on the UI thread and writes each item into the body editor as text, a
 * GIF or a bitmap. Items are published in batches through onProgressUpdate and the rest at the
 * end. The text form reports failures in one summary toast, while the single-URI form toasts each
 * failure.
 */
package jp.ne.talsalin.mail.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.gif.GifDecoder;
import jp.ne.talsalin.mail.util.MessageUtil;

import org.apache.commons.io.IOUtils;

/**
 * [機 能  説 明] 絵文字挿入クラス
 * 
 */
class PictogramInsertTask extends AsyncTask {

    private final ComposeActivity activity;
    /**
     * Source URIs in processing order. A null entry stands for a character kept as plain text.
     */
    private List imageUris = new ArrayList();

    /**
     * These are the values of resultState: no failure, some items failed, or all items failed.
     */
    private final int stateNone = 0;
    private final int stateSome = 1;
    private final int stateAll = 2;

    /**
     * True for the text constructor. It suppresses per-item error toasts and enables attachmentMap
     * reuse and the final summary toast.
     */
    private boolean isInlineSource;
    private int resultState;

    private String text;
    private List filePaths;
    /**
     * Parallel to filePaths: keys.get(i) maps to filePaths.get(i).
     */
    private List keys;

    /**
     * Single-image form: exactly one URI, no text, and a toast for each error.
     */
    public PictogramInsertTask(ComposeActivity activity, Uri uri) {
        this.activity = activity;
        this.imageUris.add(uri);
        this.isInlineSource = false;
        this.resultState = stateNone;
    }

    /**
     * Text form: imageUris starts empty and buildPictograms fills it with one entry per character.
     */
    public PictogramInsertTask(ComposeActivity activity, String text, ArrayList filePaths, ArrayList keys) {
        this.activity = activity;
        this.isInlineSource = true;
        this.resultState = stateNone;
        this.text = text;
        this.filePaths = filePaths;
        this.keys = keys;
    }

    /**
     * Called for each published batch and for the final remainder. Items are inserted at the
     * editor's current selection start, in list order.
     */
    private synchronized void insertPictogram(List list) {
        int replaceCount = 0;

        for (int i=0; i<list.size(); i++) {
            ComposeDraftState state = (ComposeDraftState)list.get(i);

            if (state.text != null) {
                activity.bodyEditor.getText().insert(activity.bodyEditor.getSelectionStart(), state.text);
                replaceCount++;
                continue;
            }

            // 添付ファイルの絵文字挿入
            if (state.attachment != null) {
                // When decoding failed for an attachment this task newly added, the attachment is
                // removed again, so the message does not keep an image that never reaches the
                // body.
                if (!state.decoded) {
                    if (state.newlyAdded) {
                        activity.workingMessage.removeAttachment(state.attachment);
                    }
                }
                // Only items with decoded image data are inserted and counted, and the attachment
                // list's lock is held during insertion.
                if (state.data != null) {
                    synchronized (activity.workingMessage.getAttachments()) {
                        if (state.isGif) {
                            activity.bodyEditor.insertGif((GifDecoder)state.data, state.attachment);
                        } else {
                            activity.bodyEditor.insertBitmap((BitmapDrawable)state.data, state.attachment);
                        }
                        replaceCount++;
                    }
                }
                continue;
            }
        }

        // Only the text form records failures. A batch with nothing replaced sets stateAll only if
        // no failure was seen before. A batch with some but not all items replaced sets stateSome,
        // which overrides stateAll. Example: 10 of 10 then 4 of 10 gives stateSome, and 0 of 10
        // then 0 of 3 gives stateAll.
        if (isInlineSource) {
            if (replaceCount != list.size()) {
                if (replaceCount == 0 && resultState == stateNone) {
                    resultState = stateAll;
                } else {
                    if (replaceCount > 0) {
                        resultState = stateSome;
                    }
                }
            }
        }
    }

    protected List buildPictograms(Void... uris) {
        // 選択テキストの変換
        if (text != null) {
            // Builds a key-to-path map from the parallel lists, then looks up each character index
            // from 0 to length-1. A hit adds that file's URI and a miss adds null, so the
            // character stays text. The lookup uses the Integer index i, so a key matches only if
            // it equals that Integer.
            int count = text.length();
            Map chars = new HashMap();
            for (int i=0; i<keys.size(); i++) {
                chars.put(keys.get(i), filePaths.get(i));
            }
            for (int i=0; i<count; i++) {
                CharSequence fileName = (CharSequence)chars.get(i);
                if (fileName != null) {
                    String path = fileName.toString();
                    File f = new File(path);
                    imageUris.add(Uri.fromFile(f));
                } else {
                    imageUris.add(null);
                }
            }
        }

        // One state per URI is added before any checks, so a URI that fails still takes a slot and
        // counts as not replaced in insertPictogram.
        List insteadList = new ArrayList(imageUris.size());
        // The remaining message size is read once, so every image in this run is checked against
        // the same value.
        int sizeLimit = activity.workingMessage.getRemainingLength();
        for (int i=0; i<imageUris.size(); i++) {
            Uri uri = (Uri)imageUris.get(i);
            ComposeDraftState state = new ComposeDraftState(activity);
            insteadList.add(state);
            // A null URI keeps the character at the same index as text. In the single-URI form
            // this leaves an empty item.
            if (uri == null) {
                if (text != null && text.length() > i) {
                    state.text = text.subSequence(i, i + 1);
                }
            } else {
                GifDecoder gif = null;
                int fileSize = 0;
                InputStream is = null;
                InputStream googleIs = null;
                try {
                    is = activity.getContentResolver().openInputStream(uri);
                    // available() serves as the file size, and a GIF larger than the remaining
                    // size is skipped, leaving its state empty.
                    fileSize = is.available();

                    // The GIF frame is decoded from a second stream opened on the same URI rather
                    // than from the one isGif read.
                    if (GifDecoder.isGif(is)) {
                        if (fileSize > sizeLimit) {
                            if (!isInlineSource) {
                                publishProgress(R.string.insert_image_failed);
                            }
                            continue;
                        }
                        googleIs =
                                activity.getContentResolver().openInputStream(
                                        uri);
                        gif = GifDecoder.decodeSingleFrame(googleIs);
                    }

                } catch (FileNotFoundException e) {
                    // A missing file leaves gif null and processing continues below as a still
                    // image.
                    Log.e("ComposeActivity", "Cannot find file " + uri);
                    gif = null;
                } catch (IOException e) {
                    // 読み込めない場合は静止画として扱う
                } catch (OutOfMemoryError oom) {
                    if (!isInlineSource) {
                        publishProgress(R.string.image_is_too_large_to_insert);
                    }
                    continue;
                } finally {
                    // Both streams are closed on every path, including the continue branches, and
                    // closeQuietly ignores nulls.
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(googleIs);
                }
                if (isInlineSource) {
                    // The text form reuses an attachment already recorded for this URI in the
                    // activity's attachmentMap.
                    state.attachment = (Attachment)activity.attachmentMap.get(uri);
                }
                if (state.attachment == null) {
                    // Otherwise an attachment is built against the same size limit. On failure,
                    // its error resource becomes a toast in the single-URI form and the item is
                    // skipped.
                    ImageAttachmentBuilder request = new ImageAttachmentBuilder(activity, uri, sizeLimit);
                    state.attachment = request.prepareAttachment(true, false);
                    if (state.attachment == null) {
                        if (!isInlineSource) {
                            publishProgress(request.getErrorResId());
                        }
                        continue;
                    }
                }
                // 既存の添付ファイルリストに同じものがある場合は追加しない
                synchronized (activity.workingMessage.getAttachments()) {
                    // Holding the list's lock makes the contains check and the add one step with
                    // respect to other code locking the same list. If adding fails, the attachment
                    // is removed again.
                    if (!activity.workingMessage.containsAttachment(state.attachment)) {
                        if (!activity.workingMessage.addAttachment(state.attachment)) {
                            // add failed
                            activity.workingMessage.removeAttachment(state.attachment);
                            if (!isInlineSource) {
                                publishProgress(R.string.attach_file_failed);
                            }
                            continue;
                        }
                        if (isInlineSource) {
                            // Only a newly added attachment is recorded in attachmentMap for later
                            // reuse.
                            activity.attachmentMap.put(uri, state.attachment);
                        }
                    } else {
                        Log.w("ComposeActivity", "Duplicate attachment." + " Do not add again.");
                        // A duplicate is still inserted into the body. newlyAdded=false stops
                        // insertPictogram from removing the shared attachment if decoding fails.
                        state.newlyAdded = false;
                    }
                }
                // GIFs keep the decoded first frame. Other images are decoded as a scaled bitmap
                // from the attachment's file, and a null bitmap leaves data null, so the item is
                // not inserted.
                if (gif != null) {
                    state.isGif = true;
                    state.data = gif;
                } else {
                    try {
                        Bitmap bm = MessageUtil.decodeScaledBitmap(state.attachment.filePath, state.attachment.mimeType, true);
                        if (bm != null) {
                            state.data = new BitmapDrawable(null, bm);
                        }
                    } catch (OutOfMemoryError oom) {
                        if (!isInlineSource) {
                            publishProgress(R.string.image_is_too_large_to_insert);
                        }
                        // decoded=false lets insertPictogram drop a newly added attachment that
                        // has no image.
                        state.decoded = false;
                    }
                }
            }
            // When the pending list reaches a multiple of ten after a completed item, a copy is
            // published for insertion on the UI thread. The copy is needed because the list is
            // cleared right after. Items that leave through continue skip this check.
            if (insteadList.size() % 10 == 0) {
                publishProgress(new ArrayList(insteadList));
                insteadList.clear();
            }
        }

        // Returns the items not yet published, which showResults inserts.
        return insteadList;
    }

    /**
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    protected void showResults(List list) {
        // Cancels the delayed message scheduled in onPreExecute and hides the activity's
        // insertingDialog before inserting the final items. In the text form it then shows at most
        // one summary toast.
        activity.uiHandler.removeMessages(0);
        activity.insertingDialog.hide();
        insertPictogram(list);
        if (isInlineSource) {
            if (resultState != stateNone) {
                String failed;
                // stateAll selects the all-failed message and stateSome the part-failed one.
                if (resultState == stateAll) {
                    failed = activity.getString(R.string.inster_pictogram_all_failed, activity.getString(R.string.text));
                } else {
                    failed = activity.getString(R.string.inster_pictogram_part_failed, activity.getString(R.string.text));
                }
                Toast.makeText(activity, failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return buildPictograms();
    }

    /**
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Object result) {
        showResults((List)result);
    }

    /**
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        // Removes any earlier message 0 and schedules one 300 ms later on the activity's
        // uiHandler. showResults removes it again, so a run finishing within 300 ms never delivers
        // it.
        activity.uiHandler.removeMessages(0);
        activity.uiHandler.sendEmptyMessageDelayed(0, 300);
    }

    /**
     * @see android.os.AsyncTask#onProgressUpdate(Progress[])
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        // Integer values are string resource ids for error toasts. List values are batches of
        // ComposeDraftState built by buildPictograms.
        if (values[0] instanceof Integer) {
            Toast.makeText(activity, ((Integer)values[0]).intValue(), Toast.LENGTH_LONG).show();
        } else if (values[0] instanceof List) {
            insertPictogram((List)values[0]);
        }
    }
}
