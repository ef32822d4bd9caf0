/*
 * Marker that holds a marquee's behavior attribute until the marquee closes.
 */
package jp.ne.talsalin.mail.html;

class MarqueeTag {
    public String behavior;

    public MarqueeTag(String behavior) {
        this.behavior = behavior;
    }
}
