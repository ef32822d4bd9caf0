package jp.ne.talsalin.mail.ui;

/**
 * [機 能  説 明] 連絡先リスト表示項目のクラス
 * 
 */
class ContactEntry {

    /**
     * 連絡先タイプラベル
     */
    int typeLabel;
    /**
     * 連絡先アドレス
     */
    String address;

    /**
     * 連絡先タイプ表示
     */
    boolean showTypeLabel;
}
