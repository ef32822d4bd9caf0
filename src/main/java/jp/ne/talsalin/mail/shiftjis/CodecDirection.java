package jp.ne.talsalin.mail.shiftjis;

/**
 * Direction in which the mapping table is filled.
 */
enum CodecDirection {
	DECODE, ENCODE
}
