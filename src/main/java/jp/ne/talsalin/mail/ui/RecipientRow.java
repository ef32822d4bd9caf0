/*
 * Holds one copied contact row plus sort data derived from it at construction: sortKey and
 * startsWithLetter come from column 7, and sortName from column 5, each through the shared phone
 * helper.
 */
package jp.ne.talsalin.mail.ui;

class RecipientRow implements ContactProjection {
    /**
     * Eight values in contact projection order; the adapter writes them back out as cursor rows,
     * and RecipientOrderComparator keys on column 1.
     */
    Object[] columns;

    String sortKey;

    boolean startsWithLetter;

    String sortName;

    RecipientRow(Object[] columns) {
        this.columns = columns;
        if (this.columns[7] != null) {
            String phone = this.columns[7].toString();
            String normalized = SelectRecipientTabsActivity.phoneHelper.normalize(phone);
            this.sortKey = SelectRecipientTabsActivity.phoneHelper.toSortKey(normalized);
            // startsWithLetter tests the first character of the raw column 7 text, not the
            // normalized text, and it stays false when that value is null or empty.
            if (phone.toString().length() > 0) {
                this.startsWithLetter = SelectRecipientTabsActivity.phoneHelper
                        .isLetter(phone.substring(0, 1));
            }
        }
        if (this.columns[5] != null) {
            String phone = this.columns[5].toString();
            phone = SelectRecipientTabsActivity.phoneHelper.normalize(phone);
            this.sortName = SelectRecipientTabsActivity.phoneHelper.toSortKey(phone);
        }
    }
}
