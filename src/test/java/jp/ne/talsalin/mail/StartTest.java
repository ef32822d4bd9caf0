package jp.ne.talsalin.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.ui.MessageFolderListActivity;

/**
 * The start command: the app launched as Android's launcher does; each screen is drawn to
 * target/screens and its text printed, and each dialog on the way is answered with its OK button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launchReachesTheHomeScreen() {
        Host host = new Host().drawing();
        host.launch();
        // At most five dialogs are answered; the loop stops as soon as the folder list is the top
        // activity, so a start with no dialogs skips it.
        for (int i = 0; i < 5 && !(host.top() instanceof MessageFolderListActivity); i++) {
            host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10);
            System.out.println("-- dialog\n" + host.text());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Neutral when the dialog has one, otherwise positive: whichever button is the
            // dialog's OK.
            host.press(dialog.getButton(DialogInterface.BUTTON_NEUTRAL) != null
                    ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE);
            // Waiting for the close keeps the next pass from finding this same dialog as the
            // latest one.
            host.await(() -> !dialog.isShowing(), 10);
        }
        assertEquals(MessageFolderListActivity.class, host.top().getClass());
        // Only reached after the loop, so every dialog on the way has already been answered.
        assertTrue(new MailSettings(host.app).isWifiUserSetUp()); // the first start's Wi-Fi set-up, over the mobile network
    }
}
