/*
 * Outcome of a payment, as TCAlipayResult.getResult reports it.
 */
package com.tc.pay;

public enum TCPayStatus {
	Success, Failed, Cancel
}
