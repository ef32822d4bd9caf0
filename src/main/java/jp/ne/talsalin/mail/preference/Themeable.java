package jp.ne.talsalin.mail.preference;

/**
 * Lets any of these preferences be restyled by selection state.
 */
public interface Themeable {
    /**
     * 選択状態に応じてテーマを適用する。
     * 
     * @param highlighted 選択されているか否か
     */
    public void setHighlighted(boolean highlighted);
}
