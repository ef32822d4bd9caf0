package jp.ne.talsalin.mail.ui;

interface SelectionListener {
    void onAllSelected();
    void onNoneSelected();
}
