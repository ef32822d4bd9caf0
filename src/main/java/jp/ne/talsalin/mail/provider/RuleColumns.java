/*
 * Declares an empty rule column interface holding only the inherited BaseColumns constants.
 */
package jp.ne.talsalin.mail.provider;

import android.provider.BaseColumns;

public interface RuleColumns extends BaseColumns {
}
