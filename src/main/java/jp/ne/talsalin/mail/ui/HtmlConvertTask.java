package jp.ne.talsalin.mail.ui;

import android.os.AsyncTask;
import android.text.TextUtils;

import jp.ne.talsalin.mail.html.StyledTextConverter;

/**
 * HTML to display text conversion task.
 */
class HtmlConvertTask extends AsyncTask<CharSequence, Void, CharSequence> {
    final ViewMessageActivity activity;
    private StyledTextConverter renderer;

    HtmlConvertTask(ViewMessageActivity activity) {
        this.activity = activity;
    }

    /**
     * Compose the main text of the message by converting
     * @param htmls HTML string
     * @return Main text of the message
     */
    protected CharSequence buildDisplayText(final CharSequence... htmls) {
        // A new converter is made on each call. showDisplayText attaches this same instance to the
        // body view, so it must run after this method.
        renderer = new StyledTextConverter(
                activity.getApplicationContext(), activity.messageId, null, activity.isSimpleMode());
        CharSequence displayText = htmls[0];
        // Null or empty input is returned as is, with no conversion and no fallback.
        if (!TextUtils.isEmpty(displayText)) {
            // If convert throws, displayText still holds the original HTML, so the fallback below
            // runs only when conversion returns empty text.
            try {
                displayText = renderer.convert(displayText.toString());
            } catch (RuntimeException e) {
                // keep the unconverted text
            } finally {
                // fall back to the plain text body or the long raw text
                if (TextUtils.isEmpty(displayText)) {
                    // The text body is preferred. The raw HTML is used only when it is longer than
                    // 10240 characters; otherwise the empty result is returned.
                    if (!TextUtils.isEmpty(activity.message.textBody)) {
                        displayText = activity.message.textBody;
                    } else if (!TextUtils.isEmpty(htmls[0])
                            && htmls[0].length() > 10240) {
                        displayText = htmls[0];
                    }
                }
            }
        }
        return displayText;
    }

    /**
     * Display the text
     * @param text main text of message
     */
    protected void showDisplayText(final CharSequence text) {
        // A cancelled task only hides the progress. A null result leaves the body untouched.
        if (isCancelled()) {
            activity.setProgressVisible(false);
        } else if (text != null) {
            activity.bodyView.setText(text);
            renderer.setView(activity.bodyView);
            activity.registerLongTextClick(text);
        }
    }

    @Override
    protected CharSequence doInBackground(CharSequence... params) {
        return buildDisplayText(params);
    }

    @Override
    protected void onPostExecute(CharSequence result) {
        showDisplayText(result);
    }
}
