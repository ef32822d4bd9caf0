/*
 * Thrown when a required backup child node is absent; carries the raising helper.
 */
package jp.ne.talsalin.mail.restore;

/**
 * 必須の要素が見つからなかったときに投げる例外.
 */
class MissingFieldException extends Exception {
    final RestoreHelper helper;

    public MissingFieldException(RestoreHelper helper) {
        this.helper = helper;
    }
}
