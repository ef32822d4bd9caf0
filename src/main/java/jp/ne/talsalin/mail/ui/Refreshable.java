package jp.ne.talsalin.mail.ui;

public interface Refreshable {

    void refresh();
}
