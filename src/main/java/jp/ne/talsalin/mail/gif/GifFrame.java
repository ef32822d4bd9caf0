/*
 * Holds one decoded frame's bitmap together with the delay, disposal method, frame rectangle and
 * fill color. GifDecoder reads these values when it draws the following frame.
 */
package jp.ne.talsalin.mail.gif;

import android.graphics.Bitmap;

class GifFrame {
    Bitmap bitmap;
    int delay;
    int disposal;
    int left;
    int top;
    int width;
    int height;
    int fillColor;

    GifFrame(Bitmap bitmap, int delay, int disposal, int left, int top, int width, int height, int fillColor) {
        this.bitmap = bitmap;
        this.delay = delay;
        this.disposal = disposal;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.fillColor = fillColor;
    }
}
