/*
 * Reduces the server's quota roots to four numbers. A resource named STORAGE fills the size pair,
 * and any resource whose name begins with MESSAGE fills the count pair; names are upper-cased
 * first, so case does not matter. If several quotas report the same resource, the last one wins; a
 * resource never reported stays 0.
 */
package jp.ne.talsalin.mail.transaction;

import jakarta.mail.Quota;

/**
 * The server's INBOX quota: STORAGE (KB) and MESSAGE (count) usage and limits.
 */
public class StorageStatus {
    private long usedSize;
    private long totalSize;
    private int usedCount;
    private int totalCount;

    StorageStatus(Quota[] quotas) {
        for (Quota quota : quotas) {
            for (Quota.Resource resource : quota.resources) {
                String name = resource.name.toUpperCase();
                if (name.equals("STORAGE")) {
                    usedSize = resource.usage;
                    totalSize = resource.limit;
                } else if (name.startsWith("MESSAGE")) {
                    // Counts are narrowed from long to int.
                    usedCount = (int) resource.usage;
                    totalCount = (int) resource.limit;
                }
            }
        }
    }

    public long getUsedSize() {
        return usedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
