/*
 * Pulls the resultStatus value out of an Alipay result string and maps it to a TCPayStatus.
 */
package com.tc.pay;

/**
 * Alipay's result string, e.g. {@code resultStatus={9000};memo={};result={...}}.
 */
public class TCAlipayResult {

	private final String resultStatus;

	public TCAlipayResult(String rawResult) {
		String status = null;
		if (rawResult != null) {
			// When several parts match, the last one wins; a null or unmatched string leaves the
			// status null, which counts as Failed. E.g. resultStatus={9000} gives 9000.
			for (String part : rawResult.split(";")) {
				if (part.startsWith("resultStatus=")) {
					status = part.substring("resultStatus=".length()).replace("{", "").replace("}", "");
				}
			}
		}
		resultStatus = status;
	}

	/**
	 * 9000 paid, 6001 cancelled by the user, anything else failed.
	 */
	public TCPayStatus getResult() {
		if ("9000".equals(resultStatus)) {
			return TCPayStatus.Success;
		} else if ("6001".equals(resultStatus)) {
			return TCPayStatus.Cancel;
		}
		return TCPayStatus.Failed;
	}
}
