package jp.ne.talsalin.mail.model;

public class ContactInfo {
}
