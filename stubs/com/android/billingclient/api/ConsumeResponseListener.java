// Stand-in for the Play Billing client (Play Billing Library 3 API): no store runs here.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
