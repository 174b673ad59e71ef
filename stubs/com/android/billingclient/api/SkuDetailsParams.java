// Stand-in for the Play Billing client (Play Billing Library 3 API): no store runs here.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

	List<String> skusList;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {

		private final SkuDetailsParams params = new SkuDetailsParams();

		/** Only in-app products are sold here. */
		public Builder setType(String skuType) {
			return this;
		}

		public Builder setSkusList(List<String> skusList) {
			params.skusList = skusList;
			return this;
		}

		public SkuDetailsParams build() {
			return params;
		}
	}
}
