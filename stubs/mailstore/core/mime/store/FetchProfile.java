// Stand-in for the bundled AOSP Email FetchProfile: FetchItems and Parts to fetch.
package mailstore.core.mime.store;

import java.util.ArrayList;

public class FetchProfile extends ArrayList<Object> {
}
