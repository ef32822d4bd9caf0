// Stand-in for the bundled AOSP Email Part: one MIME part of a message.
package mailstore.core.mime.store;

public interface Part {
    String[] getHeader(String name);

    String getMimeType();

    int getSize();

    String getContentId();

    String getDisposition();

    Body getBody();
}
