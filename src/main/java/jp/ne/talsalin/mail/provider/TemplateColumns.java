package jp.ne.talsalin.mail.provider;

import android.provider.BaseColumns;

/**
 * テンプレート関連のINTERFACE
 */
public interface TemplateColumns extends BaseColumns {
    /** タイトル */
    public static final String TITLE = "title";
    /** ファイルパス */
    public static final String FILE_PATH = "file_path";
    /** ファイルサイズ */
    public static final String SIZE = "size";
    /** 作成日時 */
    public static final String CREATE_TIME = "create_time";
    /** 使用した日時 */
    public static final String LAST_USED_TIME = "last_used_time";
    /** 表示フラグ */
    public static final String FLAG_VIEW = "flag_view";
    /** サムネイルのパス */
    public static final String THUMBNAIL_PATH = "thumbnail_path";
}
