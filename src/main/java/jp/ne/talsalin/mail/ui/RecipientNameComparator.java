/*
 * Comparator that delegates to compareSortKeyB; CompositeRecipientComparator tries it second,
 * after sort key A and before sort key C.
 */
package jp.ne.talsalin.mail.ui;

import java.util.Comparator;

/**
 * Comparator for recipients using SelectRecipientTabsActivity.compareSortKeyB.
 * 
 */
class RecipientNameComparator implements Comparator {
    public int compareByName(RecipientRow r1, RecipientRow r2) {
        return SelectRecipientTabsActivity.compareSortKeyB(r1, r2);
    }

    public int compare(Object o1, Object o2) {
        return compareByName((RecipientRow) o1, (RecipientRow) o2);
    }
}
