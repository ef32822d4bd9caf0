package jp.ne.talsalin.mail.model;

public class CursorBinder {
}
