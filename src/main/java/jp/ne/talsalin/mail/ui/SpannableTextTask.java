package jp.ne.talsalin.mail.ui;

import android.os.AsyncTask;
import android.text.SpannableString;

import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Display task of the main text of a message.
 */
class SpannableTextTask extends AsyncTask<CharSequence, Void, CharSequence> {
    final ViewMessageActivity activity;

    SpannableTextTask(ViewMessageActivity activity) {
        this.activity = activity;
    }

    /**
     * Build the spannable main text with emoticons and links.
     * @param strings 0 = main text of a message
     * @return spannable main text
     */
    protected CharSequence buildSpannableText(final CharSequence... strings) {
        // Null is returned as is, with no emoticon or link handling.
        CharSequence displayText = strings[0];
        if (displayText != null) {
            // handling emoticons
            displayText =
                EmoticonReplacer.getInstance(activity).replaceEmoticons(displayText, true);
            // Wrapped when replaceEmoticons returns plain text, so linkifyText always receives a
            // SpannableString.
            if (!(displayText instanceof SpannableString)) {
                displayText = new SpannableString(displayText);
            }
            // handling links
            MessageUtil.linkifyText(displayText);
        }
        return displayText;
    }

    /**
     * Display text.
     * @param text main text of a mail
     */
    protected void showSpannableText(final CharSequence text) {
        if (!isCancelled() && text != null) {
            activity.bodyView.setText(text);
            // The progress stays visible while htmlTask exists and has not finished.
            if (activity.htmlTask == null || Status.FINISHED == activity.htmlTask.getStatus()) {
                activity.setProgressVisible(false);
            }
        }
    }

    @Override
    protected CharSequence doInBackground(CharSequence... params) {
        return buildSpannableText(params);
    }

    @Override
    protected void onPostExecute(CharSequence result) {
        showSpannableText(result);
    }
}
