package jp.ne.talsalin.mail.ui;

import java.util.Comparator;
import java.util.Map;

/**
 * Comparator for the recipients by the order that the given map holds for
 * their keys.
 * 
 */
final class RecipientOrderComparator implements Comparator {
    final Map orderMap;

    RecipientOrderComparator(Map orderMap) {
        this.orderMap = orderMap;
    }

    /**
     * Rows are ordered by the Integer that orderMap holds for each row's column-1 string, so both
     * keys are expected in the map.
     */
    public int compareByOrder(RecipientRow r1, RecipientRow r2) {
        return ((Integer) this.orderMap.get(r1.columns[1].toString()))
                .compareTo(((Integer) this.orderMap.get(r2.columns[1]
                        .toString())));
    }

    public int compare(Object o1, Object o2) {
        return compareByOrder((RecipientRow) o1, (RecipientRow) o2);
    }
}
