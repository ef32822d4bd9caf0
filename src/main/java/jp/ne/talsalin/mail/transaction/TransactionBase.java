/*
 * Abstract base that keeps the int code given to its constructor for subclasses.
 */
package jp.ne.talsalin.mail.transaction;

public abstract class TransactionBase {

    protected int code;

    public TransactionBase(int code) {
        this.code = code;
    }
}
