package jp.ne.talsalin.mail.provider;

import android.provider.BaseColumns;

/**
 * 最近使用した絵文字関連のインターフェース
 */
public interface RecentPictogramColumns extends BaseColumns {
}
