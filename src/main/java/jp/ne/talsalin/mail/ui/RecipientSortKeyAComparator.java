/*
 * Comparator that delegates to compareSortKeyA; CompositeRecipientComparator tries it first, so
 * any non-zero result from it decides the order.
 */
package jp.ne.talsalin.mail.ui;

import java.util.Comparator;

/**
 * Comparator for recipients using SelectRecipientTabsActivity.compareSortKeyA.
 * 
 */
class RecipientSortKeyAComparator implements Comparator {
    public int compareBySortKeyA(RecipientRow r1, RecipientRow r2) {
        return SelectRecipientTabsActivity.compareSortKeyA(r1, r2);
    }

    public int compare(Object o1, Object o2) {
        return compareBySortKeyA((RecipientRow) o1, (RecipientRow) o2);
    }
}
