package jp.ne.talsalin.mail.ui;

/**
 * Utility class to contain information about an option for selected links.
 */
public class LinkOption {

    /**
     * The action runs when the option is chosen. The description is the text shown for it.
     */
    Runnable action;

    String description;

    protected LinkOption() {
    }

}
