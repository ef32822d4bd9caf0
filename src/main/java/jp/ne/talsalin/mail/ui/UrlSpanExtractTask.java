/*
 * Extracts URLs from a message's text on a background thread and, back on the UI thread, loads
 * them into the activity's option list, showing a progress bar in between.
 */
package jp.ne.talsalin.mail.ui;

import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.View;

import java.util.ArrayList;

import jp.ne.talsalin.mail.util.MessageUtil;

class UrlSpanExtractTask extends AsyncTask {
    final ThreadMessageListActivity activity;

    UrlSpanExtractTask(ThreadMessageListActivity threadmessagelistactivity) {
        super();
        activity = threadmessagelistactivity;
    }

    /**
     * Only the first argument is used: it is linkified in place, then every URLSpan across its
     * full length goes to extractUrls.
     */
    protected ArrayList findUrls(SpannableString aspannablestring[]) {
        SpannableString spannablestring = aspannablestring[0];
        MessageUtil.linkifyText(spannablestring);
        URLSpan aurlspan[] = (URLSpan[]) spannablestring.getSpans(0, spannablestring.length(), URLSpan.class);
        return MessageUtil.extractUrls(aurlspan);
    }

    protected void showUrls(ArrayList arraylist) {
        if (isCancelled()) {
            if (activity.progressBar2 != null) {
                activity.progressBar2.setVisibility(View.GONE);
            }
            return;
        }
        // Options are rebuilt only if URLs were found and the dialog is still showing; the
        // progress bar is hidden either way.
        if (arraylist.size() > 0 && activity.syncHelper != null && activity.dialog != null && activity.dialog.isShowing()) {
            activity.syncHelper.buildOptions(arraylist);
            activity.syncHelper.notifyDataSetChanged();
        }
        if (activity.progressBar2 != null) {
            activity.progressBar2.setVisibility(View.GONE);
        }
    }

    /**
     * AsyncTask calls this on a worker thread and calls onPreExecute and onPostExecute on the UI
     * thread, so the views are touched only there.
     */
    protected Object doInBackground(Object aobj[]) {
        return findUrls((SpannableString[]) aobj);
    }

    protected void onPostExecute(Object obj) {
        showUrls((ArrayList) obj);
    }

    protected void onPreExecute() {
        if (activity.progressBar2 != null) {
            activity.progressBar2.setVisibility(View.VISIBLE);
        }
    }
}
