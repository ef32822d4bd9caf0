/*
 * Orders recipient rows by three keys in turn, moving to the next comparator only when the
 * previous one reports a tie, so rows equal on all three compare as 0.
 */
package jp.ne.talsalin.mail.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class CompositeRecipientComparator implements java.util.Comparator {
    /**
     * Tried in list order: sort key A, then the name key, then sort key C.
     */
    private List comparators = new ArrayList();

    CompositeRecipientComparator() {
        comparators.add(new RecipientSortKeyAComparator());
        comparators.add(new RecipientNameComparator());
        comparators.add(new RecipientSortKeyCComparator());
    }

    public int compareRecipients(RecipientRow r1, RecipientRow r2) {
        // the first comparator that tells the rows apart decides
        for (Iterator i = comparators.iterator(); i.hasNext();) {
            Comparator c = (Comparator) i.next();
            // Only the sign of each result is kept, so the method returns exactly -1, 0 or 1; each
            // comparator may be called twice for a key.
            if (c.compare(r1, r2) > 0) {
                return 1;
            }
            if (c.compare(r1, r2) < 0) {
                return -1;
            }
        }
        return 0;
    }

    public int compare(Object o1, Object o2) {
        // Both arguments must be RecipientRow, or the casts throw ClassCastException.
        return compareRecipients((RecipientRow) o1, (RecipientRow) o2);
    }
}
