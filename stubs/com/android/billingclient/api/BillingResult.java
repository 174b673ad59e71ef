// Stand-in for the Play Billing client (Play Billing Library 3 API): no store runs here.
package com.android.billingclient.api;

public class BillingResult {

	private final int responseCode;
	private final String debugMessage;

	BillingResult(int responseCode, String debugMessage) {
		this.responseCode = responseCode;
		this.debugMessage = debugMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getDebugMessage() {
		return debugMessage;
	}
}
