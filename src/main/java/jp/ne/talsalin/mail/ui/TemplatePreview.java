/*
 * Mutable render result: preview text, links, background colour and a visibility flag.
 */
package jp.ne.talsalin.mail.ui;

import java.util.List;

public class TemplatePreview {
    public CharSequence text;
    public List links;
    public int backgroundColor;
    public boolean visible;
}
