package jp.ne.talsalin.mail;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The phone's SMS service: SmsManager.divideMessage asks it, and Robolectric has none; a text
 * goes as one part. The SIM card's messages are the list {@link #sim}. Installed for every test (robolectric.properties): SmsManager keeps its
 * instances for the whole process.
 */
@Implements(SmsManager.class)
public class SmsServiceShadow extends ShadowSmsManager {
    /**
     * Shared by every test in the process; nothing in this class empties it, so a test that fills
     * it must clear it afterwards.
     */
    public static final ArrayList<SmsMessage> sim = new ArrayList<>();

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        // Always one part, however long the text, so nothing sent through this shadow is ever
        // split.
        return new ArrayList<>(Arrays.asList(text));
    }

    @Implementation
    protected ArrayList<SmsMessage> getAllMessagesFromIcc() {
        // A copy, so deleting from the SIM while walking the returned list leaves that list
        // unchanged.
        return new ArrayList<>(sim);
    }

    @Implementation
    protected boolean deleteMessageFromIcc(int index) {
        // Removes every message with that SIM index, and returns false when none had it.
        return sim.removeIf(message -> message.getIndexOnIcc() == index);
    }
}
