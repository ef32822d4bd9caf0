/*
 * Encodes chars to Shift_JIS with the platform charset, except that chars found in the encode
 * table are written as their mapped code. Each encodeLoop call scans the input without consuming
 * it for table hits, then alternates encoding the plain run before each hit with writing that
 * hit's code.
 */
package jp.ne.talsalin.mail.shiftjis;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;

public class ShiftJisEncoder extends CharsetEncoder {
	private static Charset sjis = Charset.forName("Shift_JIS");

	/**
	 * Keys are Unicode chars; values hold the Shift_JIS code as a char.
	 */
	HashMap mappings;

	public ShiftJisEncoder(final Charset cs) {
		super(cs, 2.0F, sjis.newEncoder().maxBytesPerChar());

		mappings = new HashMap();
		ShiftJisCharset.fillMappings(mappings, CodecDirection.ENCODE);
	}

	private CoderResult rewindBy(final CharBuffer cb, final int skip) {
		((Buffer) cb).position(cb.position() - skip);
		return CoderResult.OVERFLOW;
	}

	/**
	 * Encodes the next safeCharsLength chars; if the bytes don't fit, it rewinds, encodes
	 * incrementally only what fits into bb, advances past the chars consumed and returns OVERFLOW.
	 */
	private CoderResult encodeRun(final CharBuffer cb, final ByteBuffer bb,
			final int safeCharsLength) {
		if (safeCharsLength > 0) {
			ByteBuffer temp;

			// encode safe chars, raise overflow as needed
			if (!cb.hasArray()) {
				final char[] safeBytes = new char[safeCharsLength];
				cb.get(safeBytes);
				temp = ByteBuffer.wrap(new String(safeBytes).getBytes(sjis));
			} else {
				temp = ByteBuffer.wrap(new String(cb.array(), cb.arrayOffset()
						+ cb.position(), safeCharsLength).getBytes(sjis));
				((Buffer) cb).position(cb.position() + safeCharsLength);
			}

			if (bb.remaining() < temp.remaining()) {
				// encode what fits, leave the rest for the next call
				rewindBy(cb, safeCharsLength);
				final CharBuffer run = (CharBuffer) cb.slice().limit(safeCharsLength);
				sjis.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
						.onUnmappableCharacter(CodingErrorAction.REPLACE).encode(run, bb, false);
				((Buffer) cb).position(cb.position() + run.position());
				return CoderResult.OVERFLOW;
			} else {
				bb.put(temp);
			}

		}
		return CoderResult.UNDERFLOW;
	}

	/**
	 * Each char is looked up alone; mark and reset keep the position unchanged, so offsets are
	 * absolute.
	 */
	private ArrayList findMappedChars(final CharBuffer cb) {
		final ArrayList hits = new ArrayList();
		((Buffer) cb).mark();

		while (cb.hasRemaining()) {
			final char c = cb.get();

			EncodeHit hit;
			hit = lookup(c);
			if (hit != null) {
				hit.offset = cb.position() - 1;
				hits.add(hit);
			}
		}
		((Buffer) cb).reset();

		return hits;
	}

	private EncodeHit lookup(final char c) {
		final EncodeHit hit = new EncodeHit(this);

		final Character d = (Character) mappings.get(Character.valueOf(c));
		if (d != null) {
			hit.character = d.charValue();
		} else {
			return null;
		}

		return hit;
	}

	@Override
	protected CoderResult encodeLoop(final CharBuffer cb, final ByteBuffer bb) {
		CoderResult cr;

		final ArrayList hits = findMappedChars(cb);
		for (int i = 0; i < hits.size(); i++) {
			final EncodeHit hit = (EncodeHit) hits.get(i);
			// Chars between the position and this hit, encoded before the hit.
			final int safeCharsLength = hit.offset - cb.position();

			cr = encodeRun(cb, bb, safeCharsLength);
			if (cr != CoderResult.UNDERFLOW) {
				return cr;
			} else if (!bb.hasRemaining()) {
				return CoderResult.OVERFLOW;
			}

			// encode the mapped char
			cb.get();
			// A backslash mapping is written as the single byte 0x5C; any other code is written as
			// two bytes in bb's byte order.
			if (hit.character == '\\') {
				bb.put((byte) '\\');
			} else {
				bb.putChar(hit.character);
			}
		}

		if (cb.hasRemaining()) {
			// All remaining chars go through the platform encoder since no hits remain.
			cr = encodeRun(cb, bb, cb.remaining());
			if (cr != CoderResult.UNDERFLOW) {
				return cr;
			}
		}

		return CoderResult.UNDERFLOW;
	}

}
