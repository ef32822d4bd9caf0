// Stand-in for the bundled AOSP Email Flag, mapped onto Jakarta Mail flags.
package mailstore.core.mime.store;

import jakarta.mail.Flags;

public enum Flag {
    DELETED(Flags.Flag.DELETED);

    final Flags.Flag flag;

    Flag(Flags.Flag flag) {
        this.flag = flag;
    }
}
