/*
 * Holds one recipient's address, delivery status code and pending flag, and maps status codes to
 * string and icon resources. There are two mappings. The switch methods handle the exact codes 0
 * and 128–135, while the ForCode methods classify by the thresholds 64 and 128. getStatusText uses
 * the threshold mapping for pending recipients and the exact mapping otherwise.
 */
package jp.ne.talsalin.mail.ui;

import jp.ne.talsalin.mail.R;

public class DeliveryRecipient {
    String address;
    int status;
    boolean isPending;

    public DeliveryRecipient(String address, int statusCode, boolean isPending) {
        this.address = address;
        status = statusCode;
        this.isPending = isPending;
    }

    /**
     * Codes other than 0 and 128–135 get the failed text; for example, 129 and 134 both give
     * delivered, and 131 gives deferred.
     */
    public static int statusTextResource(int status) {
        int result;
        switch (status) {
        case 0:
            result = R.string.status_pending;
            break;

        case 128:
            result = R.string.status_expired;
            break;

        case 129:
        case 134:
            result = R.string.status_delivered;
            break;

        case 130:
        case 132:
        case 133:
            result = R.string.status_unknown;
            break;

        case 131:
            result = R.string.status_deferred;
            break;

        case 135:
            result = R.string.status_unreachable;
            break;

        default:
            result = R.string.status_failed;
            break;
        }

        return result;
    }

    public static int statusIconResource(int status) {
        // Starts at the not-delivered icon, so unlisted codes such as 135 or 200 keep it.
        int result = R.drawable.ic_sms_mms_not_delivered;
        switch (status) {
        case 0:
            result = R.drawable.ic_sms_mms_pending;
            break;

        case 128:
        case 130:
        case 131:
        case 132:
        case 133:
            // -1 means no icon is shown for these codes.
            result = -1;
            break;

        case 129:
        case 134:
            result = R.drawable.ic_sms_mms_delivered;
            break;

        default:
            break;
        }

        return result;
    }

    /**
     * -1 gives no status, 128 and up gives failed, 64–127 gives pending, and anything lower gives
     * delivered; for example, 70 gives pending and 0 gives delivered.
     */
    public static int statusTextForCode(int statusCode) {
        return statusCode == -1 ? R.string.status_none : (statusCode >= 128 ?
                R.string.status_failed : (statusCode >= 64 ? R.string.status_pending :
                        R.string.status_delivered));
    }

    /**
     * Uses the same thresholds as statusTextForCode, but returns -1 for code -1 instead of an
     * icon.
     */
    public static int statusIconForCode(int statusCode) {
        return statusCode != -1 ? (statusCode >= 128 ? R.drawable.ic_sms_mms_not_delivered :
                (statusCode >= 64 ? R.drawable.ic_sms_mms_pending :
                        R.drawable.ic_sms_mms_delivered)) : -1;
    }

    public int getStatus() {
        return status;
    }

    public int getStatusText() {
        return isPending ? statusTextForCode(status) : statusTextResource(status);
    }

}
