/*
 * Comparator that delegates to compareSortKeyC; CompositeRecipientComparator consults it last,
 * only when sort key A and the name key both tie.
 */
package jp.ne.talsalin.mail.ui;

import java.util.Comparator;

/**
 * Comparator for recipients using SelectRecipientTabsActivity.compareSortKeyC.
 * 
 */
class RecipientSortKeyCComparator implements Comparator {
    public int compareBySortKeyC(RecipientRow r1, RecipientRow r2) {
        return SelectRecipientTabsActivity.compareSortKeyC(r1, r2);
    }

    public int compare(Object o1, Object o2) {
        return compareBySortKeyC((RecipientRow) o1, (RecipientRow) o2);
    }
}
