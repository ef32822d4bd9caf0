// Stand-in for the bundled AOSP Email Address: one mail address, kept as written.
package mail.common.lib.core;

public class MailAddress {
    private final String address;

    public MailAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
