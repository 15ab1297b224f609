/*
 * Fixes the request-signing rule: the sign is the lowercase hex SHA-1 of the parameters sorted by
 * key as "k=v&k=v", followed directly by the nonce key, and the nonce string has 32 letters or
 * digits.
 */
package com.tc.tt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Request signing. */
public class SignTest {

	@Test
	public void signIsShaOfSortedPairsAndKey() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", "phone13800000000");
		params.put("appid", "YOUR_APP_ID");
		params.put("t", 7);
		// A HashMap keeps no order, so getSign itself must sort the keys: appid, t, uid; the
		// integer 7 appears as "7".
		byte[] sha = MessageDigest.getInstance("SHA-1")
				.digest("appid=YOUR_APP_ID&t=7&uid=phone13800000000YOUR_APP_NONCE_KEY".getBytes("UTF-8"));
		// %040x pads to 40 hex digits so a digest with leading zero bytes still matches.
		assertEquals(String.format("%040x", new BigInteger(1, sha)), DQApplication.getSign(params));

		String nonce = DQApplication.getNoncestr();
		assertTrue(nonce, nonce.matches("[A-Za-z0-9]{32}"));
	}
}
