// Stand-in for the Play Billing client (Play Billing Library 3 API): no store runs here.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

	void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList);
}
