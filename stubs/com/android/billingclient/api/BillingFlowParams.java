// Stand-in for the Play Billing client (Play Billing Library 3 API): no store runs here.
package com.android.billingclient.api;

public class BillingFlowParams {

	SkuDetails skuDetails;
	String obfuscatedAccountId;
	String obfuscatedProfileId;

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getSku() {
		return skuDetails.getSku();
	}

	/** No subscription is replaced here, so there is no old sku. */
	public String getOldSku() {
		return null;
	}

	public static class Builder {

		private final BillingFlowParams params = new BillingFlowParams();

		public Builder setSkuDetails(SkuDetails skuDetails) {
			params.skuDetails = skuDetails;
			return this;
		}

		public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
			params.obfuscatedAccountId = obfuscatedAccountId;
			return this;
		}

		public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
			params.obfuscatedProfileId = obfuscatedProfileId;
			return this;
		}

		public BillingFlowParams build() {
			return params;
		}
	}
}
