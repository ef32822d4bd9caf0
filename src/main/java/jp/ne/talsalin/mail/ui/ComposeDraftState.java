/*
 * Plain mutable holder for compose state: an attachment, untyped data, text and three flags, which
 * the constructor starts as not GIF, newly added and decoded.
 */
package jp.ne.talsalin.mail.ui;

import jp.ne.talsalin.mail.model.Attachment;

/**
 * 編集中のメッセージの状態を保持するクラス
 *
 */
class ComposeDraftState {
    Attachment attachment;
    Object data;
    CharSequence text;
    boolean isGif;
    boolean newlyAdded;
    boolean decoded;

    /** コンストラクタ
     * @param activity ComposeActivity
     */
    ComposeDraftState(ComposeActivity activity) {
        isGif = false;
        newlyAdded = true;
        decoded = true;
        this.activity = activity;
    }

    final ComposeActivity activity;
}
