/*
 * Delivers animation wake-ups for an AnimatedImageSpan on the given looper, calling the span's
 * tick whenever a message carries its frame id.
 */
package jp.ne.talsalin.mail.html.spans;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class FrameHandler extends Handler {
    final AnimatedImageSpan owner;
    public FrameHandler(AnimatedImageSpan owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == owner.frameMessage) {
            owner.tick();
        }
    }
}
