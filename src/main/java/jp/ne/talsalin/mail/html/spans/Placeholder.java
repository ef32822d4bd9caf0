/*
 * Declares an empty package-private class with no fields or methods.
 */
package jp.ne.talsalin.mail.html.spans;

class Placeholder {
}
