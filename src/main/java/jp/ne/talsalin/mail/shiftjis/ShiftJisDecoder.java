/*
 * Decodes Shift_JIS with the platform charset, but turns any two-byte code found in the decode
 * table into its mapped char. Each decodeLoop call scans the input without consuming it,
 * collecting hits at absolute offsets and setting leadByteLeft, then alternates decoding the plain
 * run before each hit with emitting that hit's char.
 */
package jp.ne.talsalin.mail.shiftjis;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;

public class ShiftJisDecoder extends CharsetDecoder {

	private static Charset sjis = Charset.forName("Shift_JIS");

	/**
	 * Keys are two-byte codes packed as lead<<8|trail; values are the decoded chars.
	 */
	HashMap mappings;

	// the input ends with the lead byte of a two-byte character
	private boolean leadByteLeft;

	public ShiftJisDecoder(final Charset cs) {
		super(cs, sjis.newDecoder().averageCharsPerByte(), sjis.newDecoder().maxCharsPerByte());

		mappings = new HashMap();
		ShiftJisCharset.fillMappings(mappings, CodecDirection.DECODE);
	}

	private CoderResult rewindBy(final ByteBuffer bb, final int skip) {
		((Buffer) bb).position(bb.position() - skip);
		return CoderResult.OVERFLOW;
	}

	/**
	 * Decodes the next safeBytesLength bytes, reading them in place when bb is array-backed. If
	 * the chars don't fit, e.g. 6 bytes giving 4 chars with room for 2, it rewinds and decodes
	 * incrementally what fits, then returns OVERFLOW.
	 */
	private CoderResult decodeRun(final ByteBuffer bb, final CharBuffer cb,
			final int safeBytesLength) {
		if (safeBytesLength > 0) {
			CharBuffer temp;

			// decode safe bytes, raise overflow as needed
			if (!bb.hasArray()) {
				final byte[] safeBytes = new byte[safeBytesLength];
				bb.get(safeBytes);
				temp = CharBuffer.wrap(new String(safeBytes, sjis));
			} else {
				temp = CharBuffer.wrap(new String(bb.array(), bb.arrayOffset()
						+ bb.position(), safeBytesLength, sjis));
				((Buffer) bb).position(bb.position() + safeBytesLength);
			}

			if (cb.remaining() < temp.remaining()) {
				// decode what fits, leave the rest for the next call
				rewindBy(bb, safeBytesLength);
				final ByteBuffer run = (ByteBuffer) bb.slice().limit(safeBytesLength);
				sjis.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
						.onUnmappableCharacter(CodingErrorAction.REPLACE).decode(run, cb, false);
				((Buffer) bb).position(bb.position() + run.position());
				return CoderResult.OVERFLOW;
			} else {
				cb.put(temp);
			}

		}
		return CoderResult.UNDERFLOW;
	}

	/**
	 * Scans from a mark and resets, leaving position unchanged. Bytes 0x81–0x9F and 0xE0 up start
	 * a two-byte code, e.g. 0x82 0xA0 gives 0x82A0.
	 */
	private ArrayList findMappedChars(final ByteBuffer bb) {
		final ArrayList hits = new ArrayList();
		leadByteLeft = false;
		((Buffer) bb).mark();

		while (bb.hasRemaining()) {
			final int i = bb.get() & 0xff;

			if ((i >= 0x81 && i <= 0x9f) || i >= 0xe0) {
				if (bb.hasRemaining()) {
					final int j = bb.get() & 0xff;
					final char c = (char) ((i << 8) | j);

					final DecodeHit hit = lookup(c);
					if (hit != null) {
						hit.offset = bb.position() - 2;
						hits.add(hit);
					}
				} else {
					leadByteLeft = true;
				}
			}

		}
		((Buffer) bb).reset();

		return hits;
	}

	private DecodeHit lookup(final char c) {
		final DecodeHit hit = new DecodeHit(this);

		final Character d = (Character) mappings.get(Character.valueOf(c));
		if (d != null) {
			hit.character = d.charValue();
		} else {
			return null;
		}

		return hit;
	}

	@Override
	protected CoderResult decodeLoop(final ByteBuffer bb, final CharBuffer cb) {
		CoderResult cr;

		final ArrayList hits = findMappedChars(bb);
		for (int i = 0; i < hits.size(); i++) {
			final DecodeHit hit = (DecodeHit) hits.get(i);
			// Position 10 and offset 14 give a 4-byte plain run first.
			final int safeBytesLength = hit.offset - bb.position();

			cr = decodeRun(bb, cb, safeBytesLength);
			if (cr != CoderResult.UNDERFLOW) {
				return cr;
			} else if (!cb.hasRemaining()) {
				return CoderResult.OVERFLOW;
			}

			// decode the unsafe char
			bb.getChar();
			cb.put(hit.character);
		}

		if (bb.hasRemaining()) {
			// Leaves a trailing lead byte unread, so UNDERFLOW asks for more input and it is later
			// decoded with its trail byte.
			cr = decodeRun(bb, cb, bb.remaining() - (leadByteLeft ? 1 : 0));
			if (cr != CoderResult.UNDERFLOW) {
				return cr;
			}
		}

		return CoderResult.UNDERFLOW;
	}

}
