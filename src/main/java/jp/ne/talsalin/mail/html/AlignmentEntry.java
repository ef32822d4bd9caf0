/*
 * A queued div alignment: its span and text range, applied at document end.
 */
package jp.ne.talsalin.mail.html;

import android.text.style.AlignmentSpan;

class AlignmentEntry {
    public int end;
    public AlignmentSpan.Standard span;
    public int start;
}
