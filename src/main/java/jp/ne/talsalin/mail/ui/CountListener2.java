package jp.ne.talsalin.mail.ui;

interface CountListener2 {
    void onCountChanged(int newCount);
}
