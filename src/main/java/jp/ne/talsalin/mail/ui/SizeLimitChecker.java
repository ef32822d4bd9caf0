package jp.ne.talsalin.mail.ui;

/**
 * [機 能 説 明]サイズ制限インタフェース
 * 
 */
public interface SizeLimitChecker {
    /**
     * サイズ制限警告処理
     */
    public void showSizeExceeded();

    /**
     * サイズ制限の確認
     * @return 確認結果
     */
    public boolean isOverLimit();
}
