/*
 * Declares an empty package-private class with no members.
 */
package jp.ne.talsalin.mail.preference;

class PreferenceStub {

}
