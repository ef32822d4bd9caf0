/*
 * Draws a horizontal line in a set colour across the view's available width. The span takes no
 * horizontal room itself, because ViewSpan reports zero width. start only redraws the view.
 */
package jp.ne.talsalin.mail.html.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class RuleSpan extends ViewSpan {

       private int color;

       public RuleSpan(TextView view, int color){
              super(view);
              this.color = color;
       }

       @Override
       public void start() {
              TextView view = (TextView) viewRef.get();
              if (view != null) {
                     view.invalidate();
              }
       }

       public void attachView(TextView view){
              this.viewRef = new WeakReference(view);
       }

       public int getColor() {
              return color;
       }

       @Override
    public void draw(Canvas canvas, CharSequence text,
            int start, int end, float x,
            int top, int y, int bottom, Paint paint) {
        // Sets the colour on the paint that layout passes in.
        paint.setColor(this.color);
        // Vertical middle of the line box; top 10 and bottom 30 give 20.
        int h = (top + bottom) / 2;
        canvas.drawLine(x, h, x + getAvailableWidth(), h, paint);
    }

}
