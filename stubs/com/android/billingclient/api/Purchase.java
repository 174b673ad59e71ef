// Stand-in for the Play Billing client (Play Billing Library 3 API): no store runs here.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

	private final String sku;
	private final String packageName;
	private final String orderId;
	private final String purchaseToken;
	private final int purchaseState;
	private final AccountIdentifiers accountIdentifiers;

	/**
	 * Built from fields here, while Play Billing builds a Purchase from the purchase JSON and its
	 * signature.
	 */
	Purchase(String sku, String packageName, String orderId, String purchaseToken,
			int purchaseState, AccountIdentifiers accountIdentifiers) {
		this.sku = sku;
		this.packageName = packageName;
		this.orderId = orderId;
		this.purchaseToken = purchaseToken;
		this.purchaseState = purchaseState;
		this.accountIdentifiers = accountIdentifiers;
	}

	public String getSku() {
		return sku;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	/** Library 3 takes no developer payload at purchase time, so it is empty. */
	public String getDeveloperPayload() {
		return "";
	}

	public AccountIdentifiers getAccountIdentifiers() {
		return accountIdentifiers;
	}

	@Override
	public String toString() {
		return "Purchase(" + sku + ", " + orderId + ", " + purchaseToken + ")";
	}

	public static class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	public static class PurchasesResult {

		private final BillingResult billingResult;
		private final List<Purchase> purchasesList;

		PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
			this.billingResult = billingResult;
			this.purchasesList = purchasesList;
		}

		public int getResponseCode() {
			return billingResult.getResponseCode();
		}

		public List<Purchase> getPurchasesList() {
			return purchasesList;
		}
	}
}
