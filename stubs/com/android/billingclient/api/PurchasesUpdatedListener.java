// Stand-in for the Play Billing client (Play Billing Library 3 API): no store runs here.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

	void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
