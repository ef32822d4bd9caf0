/*
 * Reaches SmsManager's SIM message calls through reflection. The constructor looks up both methods
 * once, and the read and delete methods invoke them on the default SmsManager. Failures are logged
 * and returned as a null list or false instead of being thrown.
 */
package jp.ne.talsalin.mail.util;

import android.telephony.SmsManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SmsIccReader {

    private Object smsManager;
    private Method getAllMessagesMethod;
    private Method deleteMessageMethod;

    public SmsIccReader() {
        try {
            smsManager = SmsManager.getDefault();
            Class<?> smsManagerClass = Class.forName("android.telephony.SmsManager");
            getAllMessagesMethod = smsManagerClass.getDeclaredMethod("getAllMessagesFromIcc");
            deleteMessageMethod = smsManagerClass.getDeclaredMethod("deleteMessageFromIcc",Integer.TYPE);
        } catch (Exception ex) {
            Log.e("SmsManagerReflect","construct failed ", ex);
        }
    }

    public ArrayList readAllIccMessages() {
        ArrayList result = null;
        try {
            // If the lookup failed, the Method is null and invoke throws; this catch handles that
            // and returns null.
            result = (ArrayList) getAllMessagesMethod.invoke(smsManager);
        } catch (Exception ex) {
           Log.e("SmsManagerReflect","getAllMessagesFromIcc failed ", ex);
        }
        return result;
    }

    public boolean deleteIccMessage(int id) {
        boolean result = false;
        try {
            // A null Boolean result fails on booleanValue and is also caught, giving false.
            result = ((Boolean) deleteMessageMethod.invoke(smsManager, id)).booleanValue();
        } catch (Exception ex) {
            Log.e("SmsManagerReflect","deleteMessageFromIcc " + id + " failed ", ex);
        }
        return result;
    }
}
