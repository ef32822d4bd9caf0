/*
 * Marker that holds a font tag's raw color and size values until the tag closes.
 */
package jp.ne.talsalin.mail.html;

class FontTag {
    public String color;
    public String size;

    public FontTag(String color, String size) {
        this.color = color;
        this.size = size;
    }
}
