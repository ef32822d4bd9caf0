/*
 * Records where a table-mapped char sits in the input and the code it encodes to.
 */
package jp.ne.talsalin.mail.shiftjis;

class EncodeHit
{
    int offset;
    char character;
    final ShiftJisEncoder encoder;

    EncodeHit(final ShiftJisEncoder encoder) {
        this.encoder = encoder;
    }
}
