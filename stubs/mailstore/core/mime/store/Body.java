// Stand-in for the bundled AOSP Email Body: the decoded content of a part.
package mailstore.core.mime.store;

import java.io.InputStream;

public interface Body {
    InputStream getInputStream();
}
