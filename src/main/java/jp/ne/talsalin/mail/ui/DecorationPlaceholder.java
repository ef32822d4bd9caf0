/*
 * Empty package-private class with no fields or methods.
 */
package jp.ne.talsalin.mail.ui;

class DecorationPlaceholder {
}
