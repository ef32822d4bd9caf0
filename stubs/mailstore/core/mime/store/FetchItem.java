// Stand-in for the bundled AOSP Email FetchProfile.Item.
package mailstore.core.mime.store;

public enum FetchItem {
    HEADER, STRUCTURE, BODY
}
