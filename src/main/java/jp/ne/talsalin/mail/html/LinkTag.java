/*
 * Marker that holds an anchor's href until the closing tag creates the link.
 */
package jp.ne.talsalin.mail.html;

final class LinkTag {
    public String href;

    public LinkTag(String href) {
        this.href = href;
    }
}
