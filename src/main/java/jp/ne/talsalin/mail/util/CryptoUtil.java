/*
 * Provides string-level crypto helpers: an HMAC-SHA256 signature returned as Base64, and AES
 * encryption returned as lowercase hex, with a matching decrypt that reads that hex back. encrypt
 * and decrypt both turn the caller's secret into a 256-bit AES key through deriveAesKey, so text
 * from encrypt can only be decrypted by passing the same secret bytes. Text is converted with the
 * platform default charset on both sides.
 */
package jp.ne.talsalin.mail.util;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	/**
	 * 使用指定的keyObject作为密钥，对指定的data进行HmacSHA256签名，签名结果Base64编码后输出;
	 * 
	 * @param keyObject
	 * @param signData
	 * @return
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public static String hmacSha256(String keyObject, String signData)
			throws InvalidKeyException, NoSuchAlgorithmException {
		// A null or empty key or payload yields null rather than an exception, so callers must
		// handle a null result.
		if (TextUtils.isEmpty(keyObject) || TextUtils.isEmpty(signData)) {
			return null;
		}
		// HmacSHA256
		final SecretKeySpec secret = new SecretKeySpec(keyObject.getBytes(),
				"HmacSHA256");
		final Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(secret);
		// The 32-byte digest becomes a 44-character Base64 string with no line breaks: 32 bytes
		// are 10 full groups of three plus two bytes, which encode as 11 groups of four ending in
		// one '=' pad.
		final byte[] digest = mac.doFinal(signData.getBytes());
		final String signStr = toBase64(digest);
		return signStr;
	}

	/**
	 * 使用指定的secret作为种子，对指定的message进行AES加密，加密结果以16进位的形式输出;
	 * 
	 * @param secret
	 * @param message
	 * @return
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static String encrypt(final byte[] secret, final String message)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		// A null or empty secret, or a null or empty message, returns null before any key is
		// derived.
		if (secret == null || secret.length <= 0
				|| TextUtils.isEmpty(message)) {
			return null;
		}

		final byte[] key = deriveAesKey(secret);

		final byte[] plain = message.getBytes();

		final byte[] encrypted = aesEncrypt(key, plain);

		final String hexEncrypted = bytesToHex(encrypted);

		return hexEncrypted;
	}

	/**
	 * 以16进制输出<code>bytes</code>的字符串表示;
	 * 
	 * @param bytes
	 * @return
	 */
	private static String bytesToHex(final byte[] bytes) {
		// A null array yields an empty string, not null.
		if (bytes == null) {
			return "";
		}
		// use 2 characters to represent a byte.
		final StringBuilder buf = new StringBuilder(bytes.length * 2);

		for (int i = 0; i < bytes.length; i++) {
			// Each byte becomes exactly two hex digits, and negative bytes print as their unsigned
			// value, so 10 gives "0a" and -1 gives "ff". hexToBytes turns these back into the same
			// bytes.
			buf.append(String.format("%1$02x", bytes[i]));
		}

		return buf.toString();
	}

	/**
	 * 使用AES加密算法，对<code>data</code>进行加密操作;
	 * 
	 * @param rawKey
	 * 
	 * @param data
	 * @return
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	private static byte[] aesEncrypt(final byte[] rawKey, final byte[] data)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		final SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		final Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(data);
	}

	/**
	 * 使用指定种子<code>seed</code>生成AES所需要的密钥；
	 * 
	 * @param seed
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	private static byte[] deriveAesKey(final byte[] seed)
			throws NoSuchAlgorithmException {
		final KeyGenerator kgen = KeyGenerator.getInstance("AES");
		final SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		sr.setSeed(seed);
		// 256 bits gives a 32-byte key, drawn from the SHA1PRNG instance that was seeded with the
		// caller's bytes.
		kgen.init(256, sr);
		return kgen.generateKey().getEncoded();
	}

	/**
	 * @param digest
	 * @return
	 */
	private static String toBase64(final byte[] digest) {
		final byte[] base64bytes = Base64.encode(digest, Base64.NO_WRAP);
		final String hashString = new String(base64bytes);
		return hashString;
	}

	private static byte[] hexToBytes(final String secret) {
		// Reads two characters per byte, so "0aff" becomes {10, -1}. The length is halved by
		// integer division, so a trailing odd character is not read, and non-hex characters make
		// parseInt throw NumberFormatException.
		final byte[] bytes = new byte[secret.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			final String str = secret.substring(i * 2, i * 2 + 2);
			final byte b = (byte) Integer.parseInt(str, 16);
			bytes[i] = b;
		}
		return bytes;
	}

	public static String decrypt(final byte[] secret, final String message)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		if (secret == null || secret.length <= 0
				|| TextUtils.isEmpty(message)) {
			return null;
		}
		final byte[] key = deriveAesKey(secret);
		final byte[] encrypted = hexToBytes(message);
		// Mirrors encrypt in reverse: hex to bytes, decrypt with the key derived from the same
		// secret, then default-charset bytes back to text.
		final byte[] plain = aesDecrypt(key, encrypted);
		final String decrypted = new String(plain);
		return decrypted;
	}

	private static byte[] aesDecrypt(final byte[] key, final byte[] data)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		final Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return cipher.doFinal(data);
	}
}
