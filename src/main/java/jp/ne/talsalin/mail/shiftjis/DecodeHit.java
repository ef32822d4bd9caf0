/*
 * Records where a table-mapped code starts in the input and the char it decodes to.
 */
package jp.ne.talsalin.mail.shiftjis;

class DecodeHit
{
    int offset;
    char character;
    final ShiftJisDecoder decoder;

    DecodeHit(final ShiftJisDecoder decoder) {
        this.decoder = decoder;
    }
}
