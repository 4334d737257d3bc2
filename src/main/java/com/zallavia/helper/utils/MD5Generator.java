package com.zallavia.helper.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as text.
 */
public class MD5Generator {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * The MD5 digest of the string's UTF-8 bytes as 32 lowercase hex digits. A null string is
	 * digested as the text "null".
	 */
	public static String generateMD5OfString(String value) {
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform is required to provide MD5
			throw new IllegalStateException("MD5 is not available", e);
		}
		byte[] digest = messageDigest.digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			hex.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
		}
		return hex.toString();
	}
}
