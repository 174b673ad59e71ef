// Stand-in for the Play Billing client (Play Billing Library 3 API): no store runs here. It plays
// the store and answers unpaid: a billing flow ends USER_CANCELED unless a test calls setPaid(true).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

	private static boolean paid;
	private static int orderCount;

	private final Context context;
	private final PurchasesUpdatedListener listener;
	/** Purchases bought and not yet consumed. */
	private final List<Purchase> owned = new ArrayList<>();
	private boolean ready;

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	/** For tests only: whether the billing flows that follow end paid. */
	public static void setPaid(boolean paid) {
		BillingClient.paid = paid;
	}

	public void startConnection(BillingClientStateListener stateListener) {
		ready = true;
		// Always ready at once with OK, unlike the Play Billing client, which connects to Google
		// Play asynchronously.
		stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
	}

	public boolean isReady() {
		return ready;
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
		List<SkuDetails> details = new ArrayList<>();
		// Every requested sku gets details, unlike Play Billing, which leaves out products the
		// store does not sell.
		for (String sku : params.skusList) {
			details.add(new SkuDetails(sku));
		}
		detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (paid) {
			Purchase purchase = new Purchase(params.getSku(), context.getPackageName(),
					"GPA." + ++orderCount, UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED,
					new AccountIdentifiers(params.obfuscatedAccountId, params.obfuscatedProfileId));
			owned.add(purchase);
			listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
					Collections.singletonList(purchase));
		} else {
			listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null);
		}
		return new BillingResult(BillingResponseCode.OK, "");
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		// The sku type is ignored, and only this client's own unconsumed purchases are listed.
		return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(owned));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
		for (Purchase purchase : owned) {
			if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
				owned.remove(purchase);
				consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken);
				return;
			}
		}
		consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned"),
				params.purchaseToken);
	}

	public static class Builder {

		private final Context context;
		private PurchasesUpdatedListener listener;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(context, listener);
		}
	}

	public @interface BillingResponseCode {
		int FEATURE_NOT_SUPPORTED = -2;
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int SERVICE_UNAVAILABLE = 2;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_UNAVAILABLE = 4;
		int DEVELOPER_ERROR = 5;
		int ERROR = 6;
		int ITEM_NOT_OWNED = 8;
	}

	public @interface SkuType {
		String INAPP = "inapp";
	}
}
