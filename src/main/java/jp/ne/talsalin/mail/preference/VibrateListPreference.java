package jp.ne.talsalin.mail.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;

import java.util.HashMap;

import jp.ne.talsalin.mail.R;

/**
 * バイブレーションパターン設定用カスタムリストプリファレンス。
 * リスト毎のバイブレーションパターン表示も行う。
 */
public class VibrateListPreference extends CustomListPreference {
    // Vibration patterns by list index
    private static HashMap patterns = new HashMap();

    // Current selected index
    int selectedIndex = 0;

    static {
        // Each array alternates off and on times in milliseconds, starting with off. Pattern 1
        // waits 100, vibrates 300, waits 100, then vibrates 300. Pattern 0 never vibrates.
        patterns.put(0, new long[] {
                0, 0 });
        patterns.put(1, new long[] {
                100, 300, 100, 300, });
        patterns.put(2, new long[] {
                100, 300, 100, 300, 700, 300, 100, 300, });
        patterns.put(3, new long[] {
                100, 300, 100, 300, 700, 300, 100, 300, 700, 300, 100, 300, 700, 300, 100, 300, });
    }

    /**
     * Get the vibration pattern for the given key.
     * 
     * @param key The key.
     * @return The vibration pattern.
     */
    public static long[] getPattern(int key) {
        // The keys are boxed Integers, so an int key finds them. An unknown index returns null.
        return (long[])patterns.get(key);
    }

    public VibrateListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Preview the vibration pattern.
     * 
     * @param pattern The index of the vibration pattern.
     */
    final void playPattern(int pattern) {
        // The repeat index of -1 plays the pattern once.
        Vibrator v = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Play the pattern
        v.vibrate(getPattern(pattern), -1);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Init
        selectedIndex = findIndexOfValue(getValue());

        // selectedIndex starts at the stored value, so pressing OK without a new pick keeps it.
        builder.setTitle(R.string.pick_vibrate_pattern);
        builder.setPositiveButton(android.R.string.ok, new VibrateConfirmListener(this));
        builder.setNegativeButton(android.R.string.cancel, null);
        // The stored value must be a decimal index into vibrate_pattern_entries, as
        // VibrateConfirmListener writes it.
        builder.setSingleChoiceItems(R.array.vibrate_pattern_entries, Integer.parseInt(getValue()),
                new VibratePatternListener(this));
    }
}
