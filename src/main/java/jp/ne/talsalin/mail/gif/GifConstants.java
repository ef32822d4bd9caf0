/*
 * Declares a package-private class in the gif package that has no fields or methods.
 */
package jp.ne.talsalin.mail.gif;

class GifConstants {
}
