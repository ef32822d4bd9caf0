package jp.ne.talsalin.mail;

import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The phone's SMS service: SmsManager.divideMessage asks it, and Robolectric has none; a text
 * goes as one part. Installed for every test (robolectric.properties): SmsManager keeps its
 * instances for the whole process.
 */
@Implements(SmsManager.class)
public class SmsServiceShadow extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        return new ArrayList<>(Arrays.asList(text));
    }
}
