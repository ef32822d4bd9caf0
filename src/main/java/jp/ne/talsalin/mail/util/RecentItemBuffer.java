/*
 * Keeps the 500 most recently pushed GifDecoder objects in a process-wide ring buffer. Each push
 * fills the next slot, wrapping to 0 after 499, and recycles the decoder already there. A decoder
 * is therefore recycled once 500 newer ones have arrived.
 */
package jp.ne.talsalin.mail.util;

import jp.ne.talsalin.mail.gif.GifDecoder;

class RecentItemBuffer {

    private static RecentItemBuffer instance;

    private GifDecoder[] buffer;
    private int index;
    
    private RecentItemBuffer() {
        buffer = new GifDecoder[500];
        index = 0;
    }

    public static RecentItemBuffer getInstance() {
        if(instance==null) {
            instance = new RecentItemBuffer();
        }
        return instance;
    }

    private void advanceIndex() {
        index++;
        index = (index < 500 ? index : 0);
    }

    public void push(GifDecoder item) {
        if(buffer[index] != null) {
            buffer[index].recycle();
        }
        buffer[index] = item;
        advanceIndex();
    }
}
