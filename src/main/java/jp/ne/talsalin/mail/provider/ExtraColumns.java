/*
 * Declares an empty column interface that carries only the inherited BaseColumns constants.
 */
package jp.ne.talsalin.mail.provider;

import android.provider.BaseColumns;

public interface ExtraColumns extends BaseColumns {
}
