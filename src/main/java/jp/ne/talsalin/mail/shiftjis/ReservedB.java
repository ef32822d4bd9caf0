/*
 * Declares an empty class with no fields or methods.
 */
package jp.ne.talsalin.mail.shiftjis;

class ReservedB
{
}
