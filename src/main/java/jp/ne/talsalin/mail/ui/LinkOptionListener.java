package jp.ne.talsalin.mail.ui;

/**
 * Interface for objects that want to handle LinkOption instances as
 * they are selected.
 */
public interface LinkOptionListener {

    /**
     * Called after the chosen option's action has run.
     */
    public void onOptionSelected();

}
