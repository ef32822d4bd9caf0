/*
 * Runs the marquee state machine for a MarqueeSpan on the looper of the thread that creates the
 * handler, reading and setting the span's state.
 */
package jp.ne.talsalin.mail.html.spans;

import android.os.Handler;
import android.os.Message;

class MarqueeHandler extends Handler {
       private final MarqueeSpan owner;
       MarqueeHandler(MarqueeSpan owner) {
              super();
              this.owner = owner;
       }
       @Override
       public void handleMessage(Message msg) {
              switch (msg.what) {
              // Begin scrolling
              case MarqueeSpan.MSG_START:
                     {
                            // Entering SCROLLING is what lets step advance; step returns early in
                            // any other state.
                            owner.state = MarqueeSpan.SCROLLING;
                            owner.step();
                     }
                     break;
              // Scroll the text
              case MarqueeSpan.MSG_TICK:
                     owner.step();
                     break;
              // Restart while still active
              case MarqueeSpan.MSG_RESTART:
                     // Once stop has set STOPPED, a restart that still arrives does nothing.
                     if (owner.state == MarqueeSpan.SCROLLING || owner.state == MarqueeSpan.RUNNING) {
                            owner.start();
                     }
                     break;
              }
       }
}
