/*
 * Comparator for RecipientRow objects that defers to compareStartsWithLetter; the contact adapter
 * sorts with it before counting the leading rows flagged startsWithLetter.
 */
package jp.ne.talsalin.mail.ui;

import java.util.Comparator;

/**
 * Comparator for recipients using SelectRecipientTabsActivity.compareStartsWithLetter.
 * 
 */
class RecipientFavoriteComparator implements Comparator {
    public int compareByFavorite(RecipientRow r1, RecipientRow r2) {
        return SelectRecipientTabsActivity.compareStartsWithLetter(r1, r2);
    }

    public int compare(Object o1, Object o2) {
        return compareByFavorite((RecipientRow) o1, (RecipientRow) o2);
    }
}
