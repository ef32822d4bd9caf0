/*
 * Covers send results, attachment changes, mail or SMS conversion requests and saved drafts.
 */
package jp.ne.talsalin.mail.draft;

/**
 * {@link WorkingMessage} の状態変化を画面へ通知するリスナーです。
 */
public interface MessageListener {

    void onSendResult(boolean success, boolean sendRequested, boolean isSms);

    void onAttachmentsChanged();

    void onConversionNeeded(boolean toMail);

    void onDraftSaved();
}
