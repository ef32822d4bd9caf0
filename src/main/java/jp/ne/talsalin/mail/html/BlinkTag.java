/*
 * Zero-width marker that records where a blink element began in the text.
 */
package jp.ne.talsalin.mail.html;

final class BlinkTag {
}
