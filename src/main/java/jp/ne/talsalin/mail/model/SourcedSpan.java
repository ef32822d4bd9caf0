package jp.ne.talsalin.mail.model;

/**
 * A span whose image source follows an attachment's content id.
 */
public interface SourcedSpan {
    /**
     * The content id the span's image is taken from.
     */
    void setSource(String source);

    String getSource();
}
