/*
 * Declares an empty package-private class with no members or behavior.
 */
package jp.ne.talsalin.mail.template;

class TemplatePlaceholder {
}
