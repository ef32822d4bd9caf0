/*
 * Static helpers for addressing messages to phone numbers and email addresses. They validate
 * recipients, compare and normalize numbers, and remove the user's own number and address. They
 * also cap the recipient count and format timestamps for lists or message bodies. The device
 * number and the body date pattern are cached in static fields after first use.
 */
package jp.ne.talsalin.mail.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.WcmMailApp;

public class PhoneUtils {
    /**
     * Matches a whole string of the form name <address>, where the name is quoted or is free text
     * without quotes or angle brackets; group 2 is the bracketed part, so "Name" <addr> yields
     * addr.
     */
    public static final Pattern ADDRESS_PATTERN = Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

    private static String cachedLine1Number;
    private static String cachedDateFormat;

    private static final char[] PHONE_SEPARATORS = {'-', '.', ',', '(', ')', ' ', '/', '\\', '*', '#', '+'};

    private static HashMap SEPARATOR_MAP;

    static {
        // Maps each separator character to itself, with keys and values boxed as Character.
        SEPARATOR_MAP = new HashMap(PHONE_SEPARATORS.length);
        for(int i=0;i<PHONE_SEPARATORS.length;i++) {
            SEPARATOR_MAP.put(PHONE_SEPARATORS[i], PHONE_SEPARATORS[i]);
        }
    }

    public static String getPhoneNumber(Context context) {
        // The cache is re-read whenever it is null or empty, so a device that reports no number
        // queries TelephonyManager on every call.
        if(TextUtils.isEmpty(cachedLine1Number)) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            cachedLine1Number = tm.getLine1Number();
        }
        return cachedLine1Number;
    }

    public static String formatTimestamp(Context context, long timestamp, boolean inBody) {
        String timestampStr = null;
        if(inBody) {
            // The body pattern yyyy/MM/dd kk:mm is built once and reused by later calls.
            if(TextUtils.isEmpty(cachedDateFormat)) {
                StringBuilder buf = new StringBuilder();
                buf .append('y').append('y').append('y').append('y')
                        .append('/').append('M').append('M')
                        .append('/').append('d').append('d')
                        .append(' ').append('k').append('k')
                        .append(':').append('m').append('m');
                cachedDateFormat = buf.toString();
            }
            timestampStr = (String) DateFormat.format(cachedDateFormat, timestamp);
        } else {
            Time sentTime = new Time();
            sentTime.set(timestamp);
            Time currentTime = new Time();
            currentTime.setToNow();
            int flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_CAP_AMPM;
            // Outside the body, the detail shrinks as the message gets older. A message from
            // another year shows date and year, one from another day this year shows the date
            // only, and one from earlier today shows only its time.
            if (sentTime.year != currentTime.year) {
                flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
            } else if (sentTime.yearDay != currentTime.yearDay) {
                flags |= DateUtils.FORMAT_SHOW_DATE;
            } else {
                flags |= DateUtils.FORMAT_SHOW_TIME;
            }
            timestampStr = DateUtils.formatDateTime(context, timestamp, flags);
        }
        return timestampStr;
    }

    public static String joinAddresses(ArrayList<String> addresses) {
        String addressesString = "";
        if(!addresses.isEmpty()) {
            final int count = addresses.size();
            final StringBuilder buf = new StringBuilder();            
            for(int i=0;i<count;i++) {
                // Each address is wrapped with BidiFormatter so mixed-direction text keeps its
                // order, then followed by a comma; the last comma is cut below, and an empty list
                // gives an empty string.
                buf.append(android.text.BidiFormatter.getInstance().unicodeWrap(addresses.get(i))).append(",");
            }
            if(buf.length()>0) {
                addressesString = buf.substring(0, buf.length()-1).toString();
            } else {
                addressesString = null;
            }
        }

        return addressesString;
    }

    public static ArrayList<String> filterRecipients(Context context, ArrayList<String> recipients, ArrayList<String> ccs) {
        ArrayList<String> filteredRecipients = new ArrayList<String>();
        // A HashSet merges both lists, dropping exact case-sensitive duplicates and losing the
        // original order; null lists count as empty.
        HashSet<String> allRecipients = new HashSet<String>();
        if(null != recipients) {
            allRecipients.addAll(recipients);
        }
        if(null != ccs) {
            allRecipients.addAll(ccs);
        }
        if(!allRecipients.isEmpty()) {
            final MailConfig config =
                ((WcmMailApp)context.getApplicationContext()).getAccountConfig();
            final String phoneNumber =
                PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "pref_key_local_phone_number", null);
            final String emailAddress = config.getAccountAddress();
            for (String item : allRecipients) {
                // Drops entries equal to the account address (ignoring case) and entries that
                // match the stored local number under PhoneNumberUtils.compare.
                if(!emailAddress.equalsIgnoreCase(item) && !PhoneNumberUtils.compare(phoneNumber, item)) {
                    filteredRecipients.add(item);
                }
            }
        }
        return filteredRecipients;
    }

    /**
     * Null or empty input is invalid; otherwise the text must fully match the phone pattern, or
     * the email pattern too when allowEmail is set.
     */
    public static boolean isValidRecipient(CharSequence dest, boolean allowEmail) {
        if(!TextUtils.isEmpty(dest)) {
            if (allowEmail) {
                return PhoneUtils.isValidPhoneNumber(dest.toString()) ||
                    PhoneUtils.isValidEmailAddress(dest.toString());
            } else {
                return PhoneUtils.isValidPhoneNumber(dest.toString());
            }
        } else {
            return false;
        }
    }

    public static boolean isValidEmailAddress(String address) {
        if(TextUtils.isEmpty(address)) {
            return false;
        } else {
            // A display-name form is reduced to its bracketed address before matching, so "Name"
            // <addr> is checked as addr.
            String email = extractAddress(address);
            Matcher emailMatcher = android.util.Patterns.EMAIL_ADDRESS.matcher(email);
            return emailMatcher.matches();
        }
    }

    public static boolean isLocalNumber(String number, Context context) {
        return PhoneNumberUtils.compare(number, MessageUtil.getLocalPhoneNumber(context));
    }

    public static boolean isSamePhoneNumber(String num1, String num2) {
        // Both sides are reduced to digits plus a leading plus sign and must match exactly; null
        // or digit-less input never counts as equal, while (03) 1234-5678 matches 03-1234-5678
        // because both become 0312345678.
        String n1 = (num1==null ? null : PhoneUtils.normalizePhoneNumber(num1));
        String n2 = (num2==null ? null : PhoneUtils.normalizePhoneNumber(num2));
        return (! TextUtils.isEmpty(n1) && !TextUtils.isEmpty(n2) && n1.equals(n2));
    }

    /**
     * Caps to and cc at 20 addresses combined and returns whether anything was removed. It removes
     * from the end of cc first, then from the end of to. With 22 in to and 1 in cc, the excess of
     * 3 takes the cc entry and the last 2 of to.
     */
    public static boolean trimToLimit(ArrayList<String> to, ArrayList<String> cc) {
        final int tolength = (to==null ? 0 : to.size());
        final int cclength = (cc==null ? 0 : cc.size());

        boolean needTrimming = false;
        int extra = 0;
        int total = tolength + cclength;
        if(total > 20) {
            needTrimming = true;
            extra = total - 20;
        } else {
            return false;
        }

        int removeCount = 0;
        int ccindex = cclength - 1;
        for(int i=ccindex;i>=0;i--) {
            cc.remove(i);
            removeCount++;
            if(removeCount==extra) {
                return needTrimming;
            }
        }

        int toindex = tolength - 1;
        for(int i=toindex;i>=0;i--) {
            to.remove(i);
            removeCount++;
            if(removeCount==extra) {
                return needTrimming;
            }
        }

        return needTrimming;
    }

    public static boolean isValidPhoneNumber(String phoneNumber) {
        if(TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        Matcher phoneMatcher = android.util.Patterns.PHONE.matcher(phoneNumber);
        return phoneMatcher.matches();
    }

    public static String extractAddress(String addrs) {
        Matcher localeMatcher = ADDRESS_PATTERN.matcher(addrs);
        // Only a full match is unwrapped; any other text, including a bare address, comes back
        // unchanged.
        if(localeMatcher.matches()) {
            return localeMatcher.group(2);
        } else {
            return addrs;
        }
    }

    /**
     * Keeps digits, plus a plus sign only in first position, so +81 (90) 1234 becomes +81901234;
     * Character.isDigit also keeps non-ASCII digits such as full-width ones.
     */
    public static String normalizePhoneNumber(String number) {
        StringBuffer buf = new StringBuffer();
        int length = number.length();
        for(int i=0;i<length;i++) {
            char ch = number.charAt(i);
            if(Character.isDigit(ch)) {
                buf.append(ch);
            } else if(i==0 && ch=='+') {
                buf.append(ch);
            }
        }
        return buf.toString();
    }

    // Valid phone numbers get the "/TYPE=PLMN" address suffix
    public static String withPlmnType(String phoneNumber) {
        // The number is normalized before the suffix is added, so 090-1234-5678 becomes
        // 09012345678/TYPE=PLMN; other input is returned as given.
        if(isValidPhoneNumber(phoneNumber)) {
            phoneNumber = normalizePhoneNumber(phoneNumber)+"/TYPE=PLMN";
        }
        return phoneNumber;
    }

}
