/*
 * Selection modes of MessageListAdapter; NONE hides the row check boxes.
 */
package jp.ne.talsalin.mail.ui;

public enum ListMode {
    NONE,
    DELETE_MODE,
    LOCK_UNLOCK_MODE,
    MOVE_MODE
}
