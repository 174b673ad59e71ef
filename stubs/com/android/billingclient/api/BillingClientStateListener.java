// Stand-in for the Play Billing client (Play Billing Library 3 API): no store runs here.
package com.android.billingclient.api;

public interface BillingClientStateListener {

	void onBillingSetupFinished(BillingResult result);

	void onBillingServiceDisconnected();
}
