/*
 * Zero-width marker that holds a div's align attribute until the div closes.
 */
package jp.ne.talsalin.mail.html;

final class AlignTag {
    public String align;

    public AlignTag(String align) {
        this.align = align;
    }
}
