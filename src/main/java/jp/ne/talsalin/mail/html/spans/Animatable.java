/*
 * Contract for spans that can start animating and be rebound to a TextView.
 */
package jp.ne.talsalin.mail.html.spans;

import android.widget.TextView;

public interface Animatable {
    void start();
    void attachView(TextView view);
}
