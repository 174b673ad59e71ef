// Stand-in for the Play Billing client (Play Billing Library 3 API): no store runs here.
package com.android.billingclient.api;

public class ConsumeParams {

	String purchaseToken;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {

		private final ConsumeParams params = new ConsumeParams();

		public Builder setPurchaseToken(String purchaseToken) {
			params.purchaseToken = purchaseToken;
			return this;
		}

		public ConsumeParams build() {
			return params;
		}
	}
}
