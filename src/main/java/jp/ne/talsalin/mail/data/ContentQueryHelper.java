package jp.ne.talsalin.mail.data;

public final class ContentQueryHelper {
}
