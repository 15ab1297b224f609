/*
 * Computes the SHA-1 digest of a string as hex text.
 */
package com.tc.pay;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Rsa {

	/**
	 * Lower-case hex SHA-1 digest of the UTF-8 text.
	 */
	public static String getSHA(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes negative bytes print as two digits, so the 20-byte
				// digest always gives 40 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
