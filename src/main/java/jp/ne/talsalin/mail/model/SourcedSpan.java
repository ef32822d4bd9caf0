package jp.ne.talsalin.mail.model;

public interface SourcedSpan {
}
