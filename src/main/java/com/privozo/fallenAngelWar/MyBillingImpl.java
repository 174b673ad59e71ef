/*
 * Bridges Google Play Billing and the Lua game layer: it connects a BillingClient, loads product
 * details, launches purchases, and sends each purchase to Lua as JSON so it can be checked before
 * the item is consumed. The expected order is setUserData and initialize, then querySkuDetails so
 * PayForProduct can find the product. A purchase that arrives through onPurchasesUpdated or
 * queryPurchaseAsync goes to verifyPurchasePaid, which parks it in waitConsume and messages Lua. A
 * later PaySuccessfulForItem call consumes it. cp_order_id_list maps each sku to the game server
 * order number, which is attached to the verification message.
 */
package com.privozo.fallenAngelWar;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchasesResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBillingImpl implements PurchasesUpdatedListener,
		SkuDetailsResponseListener {

	private static final String TAG = "myBilling";
	/**
	 * The ANDROID_MESSAGE_* strings go into the "cmd" field of messages sent to Lua and tell the
	 * receiver which outcome the message reports.
	 */
	private static final String ANDROID_MESSAGE_VERIFY = "ANDROID_MESSAGE_VERIFY";
	private static final String ANDROID_MESSAGE_PAY_ERROR = "ANDROID_MESSAGE_PAY_ERROR";
	private static final String ANDROID_MESSAGE_PAY_CANCELLED = "ANDROID_MESSAGE_PAY_CANCELLED";
	private static final String ANDROID_MESSAGE_CONSUME_SUCCESFUL = "ANDROID_MESSAGE_CONSUME_SUCCESFUL";
	private static final String ANDROID_MESSAGE_CONSUME_ERROR = "ANDROID_MESSAGE_CONSUME_ERROR";

	private BillingClient billingClient;
	/**
	 * Holds the last requested sku list. onSkuDetailsResponse reads its size, so querySkuDetails
	 * must set it before any details response arrives.
	 */
	private List<String> _list_of_sku;

	/**
	 * SendResultTolua and SaveCpOrderId use this record as the base of every message they build.
	 * They call toString on it, so setUserData must run before either of them.
	 */
	private JSONObject _userData;
	/**
	 * These ids are passed as the profile and account ids when a purchase is launched.
	 * equalsDeveloperPayload later compares them with the ids carried by a purchase.
	 */
	private String payload_uid;
	private String payload_ucid;

	/**
	 * Product details keyed by sku. onSkuDetailsResponse fills it and nothing here removes
	 * entries, so details from earlier queries stay.
	 */
	private Hashtable<String, SkuDetails> skusWithSkuDetails = new Hashtable<>();
	/**
	 * Purchases waiting to be consumed, keyed by sku. The table is created on first use, and only
	 * the first purchase per sku is kept until a consume with matching ids removes it.
	 */
	private Hashtable<String, Purchase> waitConsume;

	private Hashtable<String, String> cp_order_id_list = new Hashtable<>(); // sku 与游戏服务器订单号的对应关系
	private JSONArray localOrderList = null;

	/**
	 * If "uid" or "ucid" is missing, the exception is only logged. A field that was not reached
	 * keeps its old value, so uid can be updated while ucid is not.
	 */
	public void setUserData(JSONObject jsonObject) {
		_userData = jsonObject;
		try {
			payload_uid = jsonObject.getString("uid");
			payload_ucid = jsonObject.getString("ucid");
		} catch (JSONException e) {
			Log.e(TAG, "setuserdata error!" + e.getMessage());
		}
	}

	// 更新lua传来的订单号
	public void setCpOrderIdData(JSONObject jsonObject) {
		// A repeated sku overwrites its earlier order number, so only the latest order per sku is
		// kept.
		try {
			String sku = jsonObject.getString("sku");
			String cp_order_id = jsonObject.getString("cp_order_id");
			cp_order_id_list.put(sku, cp_order_id);
		} catch (JSONException e) {
			Log.e(TAG, "setCpOrderIdData error!" + e.getMessage());
		}
	}

	/**
	 * enablePendingPurchases lets the client accept pending purchases. The connection completes
	 * asynchronously, so the other methods check isReady themselves instead of relying on this
	 * call having finished.
	 */
	public void initialize(final MainActivity activity) {
		this.billingClient = BillingClient.newBuilder(activity)
				.setListener(this).enablePendingPurchases().build();

		this.billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				int errorCode = result.getResponseCode();
				Log.d(TAG, "onBillingSetupFinished: " + errorCode + " "
						+ result.getDebugMessage());
				if (errorCode == BillingResponseCode.OK) {
					activity.IabSetupSuccess = true;
				} else {
					Log.e(TAG, "onBillingSetupFinished, errorCode:" + errorCode);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				Log.d(TAG, "onBillingServiceDisconnected");
				// Disconnection only clears the flag; nothing here reconnects.
				activity.IabSetupSuccess = false;
			}
		});
	}

	/**
	 * Reads the client's cached INAPP purchases through the synchronous queryPurchases call. Each
	 * PURCHASED one is handled as an order that was paid but never finished.
	 */
	public void queryPurchaseAsync() {

		Log.d(TAG, "queryPurchaseAsync start");
		if (!this.billingClient.isReady()) {
			Log.e(TAG, "queryPurchaseHistoryAsync: BillingClient is not ready");
			return;
		}

		PurchasesResult result = billingClient
				.queryPurchases(BillingClient.SkuType.INAPP);

		int errorCode = result.getResponseCode();
		if (errorCode == BillingResponseCode.OK) {
			List<Purchase> purchases = result.getPurchasesList();
			Log.d(TAG, "queryPurchaseAsync ok: len=" + purchases.size());
			if (purchases.size() > 0) {
				for (Purchase purchase : purchases) {
					int purchaseState = purchase.getPurchaseState();
					Log.d("newbilling",
							"_queryPurchases: " + purchase.toString() + "__"
									+ purchaseState);

					if (purchaseState == Purchase.PurchaseState.PURCHASED) {
						// 查询丢单的票据
						Log.d(TAG, "queryPurchases 处理丢单。");
						// A purchase made under other account ids is consumed at once, without
						// verification. A matching one goes through verification as if it had just
						// been bought.
						if (!equalsDeveloperPayload(purchase)) {
							Log.d(TAG,
									"queryPurchases 处理丢单，账号不匹配，直接消耗");
							consumePurchase(purchase);
						} else {
							Log.d(TAG, "queryPurchases 处理丢单，账号匹配OK");
							verifyPurchasePaid(BillingClient.SkuType.INAPP,
									purchase);
						}
					} else if (purchaseState == Purchase.PurchaseState.PENDING) {
						Log.d("newbilling", "state: PurchaseState.PENDING");
					} else if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
						Log.d("newbilling",
								"state: PurchaseState.UNSPECIFIED_STATE");
					}

				}
			}
		} else {
			Log.e(TAG, "queryPurchaseAsync, errorCode:" + errorCode);
		}
	}

	/**
	 * The result arrives later in onSkuDetailsResponse on this same object, which is registered as
	 * the listener.
	 */
	public void querySkuDetails(List<String> list) {
		Log.d(TAG, "querySkuDetails");

		if (!this.billingClient.isReady()) {
			Log.e(TAG, "querySkuDetails: BillingClient is not ready");
			return;
		}

		this._list_of_sku = list;

		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setType(BillingClient.SkuType.INAPP).setSkusList(list)
				.build();

		Log.i(TAG, "querySkuDetailsAsync");
		this.billingClient.querySkuDetailsAsync(params, this);
	}

	@Override
	public void onSkuDetailsResponse(BillingResult billingResult,
			List<SkuDetails> skuDetailsList) {

		int errorCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		switch (errorCode) {
		case BillingResponseCode.OK:
			Log.i(TAG, "onSkuDetailsResponse: " + errorCode + " "
					+ debugMessage);

			// The count check uses the total size of the accumulated map, not this response.
			// Example: an earlier query stored "a"; now ["b","c","d"] is requested and only b and
			// c come back. The map size is 3, equal to count, so "Found 3" is logged and d is not
			// reported as missing.
			int count = _list_of_sku.size();
			if (skuDetailsList == null) {
				Log.e(TAG,
						"onSkuDetailsResponse: Expected "
								+ count
								+ ", "
								+ "Found null SkuDetails. "
								+ "Check to see if the SKUs you requested are correctly published "
								+ "in the Google Play Console.");
			} else {
				for (SkuDetails details : skuDetailsList) {
					skusWithSkuDetails.put(details.getSku(), details);
				}

				int countRead = skusWithSkuDetails.size();
				if (countRead == count) {
					Log.i(TAG, "onSkuDetailsResponse: Found " + countRead
							+ " SkuDetails");
				} else {
					// Logs each requested sku that still has no stored details.
					for (int i = 0; i < _list_of_sku.size(); i++) {
						String sku = _list_of_sku.get(i);
						SkuDetails skuDetails = skusWithSkuDetails.get(sku);
						if (skuDetails == null) {
							Log.d(TAG, "lostdetail " + sku);
						}
					}

					Log.d(TAG, "onSkuDetailsResponse: Expected " + count
							+ ", " + "Found " + countRead + " SkuDetails. "
							+ "Check to see if the SKUs you requested are "
							+ "correctly published "
							+ "in the Google Play Console.");
				}
			}
			break;
		case BillingResponseCode.SERVICE_DISCONNECTED:
		case BillingResponseCode.SERVICE_UNAVAILABLE:
		case BillingResponseCode.BILLING_UNAVAILABLE:
		case BillingResponseCode.ITEM_UNAVAILABLE:
		case BillingResponseCode.DEVELOPER_ERROR:
		case BillingResponseCode.ERROR:
			Log.e(TAG, "onSkuDetailsResponse: " + errorCode + " "
					+ debugMessage);
			break;
		case BillingResponseCode.USER_CANCELED:
			Log.i(TAG, "onSkuDetailsResponse: " + errorCode + " "
					+ debugMessage);
			break;
		// These response codes are not expected.
		case BillingResponseCode.FEATURE_NOT_SUPPORTED:
		case BillingResponseCode.ITEM_NOT_OWNED:
		default:
			Log.wtf(TAG, "onSkuDetailsResponse: " + errorCode + " "
					+ debugMessage);
		}
	}

	// 支付道具
	public void PayForProduct(Activity activity, String sku, String cp_order_id) {
		// Details must already have been loaded by querySkuDetails. Otherwise the purchase is
		// dropped and Lua gets no message.
		SkuDetails skuDetails = this.skusWithSkuDetails.get(sku);
		if (skuDetails == null) {
			Log.wtf(TAG,
					"请求购买的商品未找到!" + sku + "," + this.skusWithSkuDetails.size());
			return;
		}

		// 保存cp 订单号
		cp_order_id_list.put(sku, cp_order_id);
		// The order number is stored and passed to MainActivity before the readiness check, so it
		// is recorded even when the flow does not launch.
		SaveCpOrderId(sku, cp_order_id);

		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetails)
				.setObfuscatedAccountId(this.payload_ucid)
				.setObfuscatedProfileId(this.payload_uid).build();
		Log.i(TAG, "launchBillingFlow: sku: " + flowParams.getSku()
				+ ", oldSku: " + flowParams.getOldSku());

		if (!this.billingClient.isReady()) {
			Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
			return;
		}

		// Only the launch result is logged here. The purchase outcome arrives later through
		// onPurchasesUpdated.
		BillingResult billingResult = this.billingClient.launchBillingFlow(
				activity, flowParams);
		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " "
				+ debugMessage);
	}

	@Override
	public void onPurchasesUpdated(BillingResult result,
			List<Purchase> purchases) {

		int errorCode = result.getResponseCode();

		// An OK code with a null list falls through to the error branch. Trace: code OK, purchases
		// null, so PAY_ERROR is sent with the OK code as response_code.
		if (errorCode == BillingResponseCode.OK && purchases != null) {
			Log.d(TAG, "Purchase success");
			for (Purchase purchase : purchases) {
				verifyPurchasePaid(BillingClient.SkuType.INAPP, purchase);
			}
		} else if (errorCode == BillingResponseCode.USER_CANCELED) {
			Log.d(TAG, "Purchase canceled.");
			// An empty sku makes SendResultTolua leave the sku key out.
			SendResultTolua(ANDROID_MESSAGE_PAY_CANCELLED, "", errorCode);
		} else {
			Log.d(TAG, "Purchase error." + errorCode);
			SendResultTolua(ANDROID_MESSAGE_PAY_ERROR, "", errorCode);
		}
	}

	// 验证票据。
	private void verifyPurchasePaid(String productType, Purchase purchase) {
		// Stores the purchase for PaySuccessfulForItem. If a purchase for this sku is already
		// waiting, the new one is not stored, and the older one is what gets consumed.
		String sku = purchase.getSku();
		if (productType.equals(BillingClient.SkuType.INAPP)) {
			if (this.waitConsume == null) {
				this.waitConsume = new Hashtable<>();
			}
			if (!this.waitConsume.containsKey(sku)) {
				this.waitConsume.put(sku, purchase);
			}
		}

		String packageName = purchase.getPackageName();
		String orderId = purchase.getOrderId();
		String purchaseToken = purchase.getPurchaseToken();
		String payload = purchase.getDeveloperPayload();
		AccountIdentifiers accountIdentifiers = purchase
				.getAccountIdentifiers();

		Log.d(TAG, "packageName=" + packageName + ",payload=" + payload);

		// 通知lua 验证票据
		String cp_order_id = cp_order_id_list.get(sku);
		// A missing order number is only logged. The message is still sent, and JSONObject.put
		// with a null value leaves the cp_order_id key out.
		if (cp_order_id == null || cp_order_id.isEmpty()) {
			Log.e(TAG, "没找到游戏服务器订单号，sdk=" + sku);
		}
		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("ucid",
					accountIdentifiers.getObfuscatedAccountId());
			jsonObject.put("uid", accountIdentifiers.getObfuscatedProfileId());
			jsonObject.put("packageName", packageName);
			jsonObject.put("sku", sku);
			jsonObject.put("token", purchaseToken);
			jsonObject.put("orderId", orderId);
			jsonObject.put("cp_order_id", cp_order_id);
			// This message goes straight to MainActivity.SendMessageToLua rather than through
			// SendResultTolua, so it carries none of the _userData fields.
			jsonObject.put("cmd", ANDROID_MESSAGE_VERIFY);

			String msg = jsonObject.toString();

			Log.d(TAG, "通知后端验证已购买道具：" + msg);
			MainActivity.SendMessageToLua(msg);
		} catch (JSONException ex) {
			Log.e(TAG, "verifyPurchasePaid JSONException: " + ex);
		}
	}

	// 在支付成功后，验证完成后，消耗道具
	public void PaySuccessfulForItem(String sku) {
		// An sku with no waiting purchase does nothing, and Lua gets no reply.
		Purchase purchase = null;
		if (this.waitConsume != null && this.waitConsume.containsKey(sku)) {
			purchase = this.waitConsume.get(sku);
		}
		if (purchase != null) {
			consumePurchase(purchase);
		}
	}

	// 消耗道具
	public void consumePurchase(final Purchase purchase) {
		// Consumption is asynchronous, and the listener reports the result to Lua with the sku. On
		// OK, the entry leaves waitConsume only if the account ids match. A mismatched purchase,
		// such as one consumed from queryPurchaseAsync, still reports CONSUME_SUCCESFUL and leaves
		// waitConsume untouched.
		Log.d(TAG, "consumePurchase START");

		ConsumeParams params = ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken()).build();
		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult,
					String outToken) {

				int errorCode = billingResult.getResponseCode();
				String ack = ANDROID_MESSAGE_CONSUME_SUCCESFUL;
				if (errorCode == BillingResponseCode.OK) {
					// 检查uid是否一致
					if (!equalsDeveloperPayload(purchase)) {
						Log.d(TAG, "consumePurchase,but uid not match.");
					} else {
						String sku = purchase.getSku();
						if (waitConsume != null) {
							waitConsume.remove(sku);
						}
						Log.d(TAG, "consumePurchase successful. Provisioning.");
					}

				} else {
					Log.e(TAG, "consumePurchase,error：" + errorCode);
					ack = ANDROID_MESSAGE_CONSUME_ERROR;
				}

				SendResultTolua(ack, purchase.getSku());
			}
		};

		this.billingClient.consumeAsync(params, listener);
	}

	private boolean equalsDeveloperPayload(Purchase purchase) {
		// Returns true only when both ids match the values from setUserData. The stored uid is
		// compared with the profile id and the stored ucid with the account id, the same pairing
		// PayForProduct uses.
		AccountIdentifiers accountIdentifiers = purchase
				.getAccountIdentifiers();
		String ucid = accountIdentifiers.getObfuscatedAccountId();
		String uid = accountIdentifiers.getObfuscatedProfileId();

		boolean result = (this.payload_uid.equals(uid))
				&& (this.payload_ucid.equals(ucid));
		if (!result) {
			Log.d(TAG, "账号不匹配：订单（uid=" + uid + ", ucid=" + ucid + "),  userdata(uid="
					+ this.payload_uid + ",ucid=" + this.payload_ucid + ")");
		}

		return result;
	}

	public void SendResultTolua(String ack, String sku) {
		// The two-argument form always reports response_code 0.
		SendResultTolua(ack, sku, 0);
	}

	public void SendResultTolua(String ack, String sku, int responseCode) {
		// 通知lua 支付结果
		try {
			// Copies _userData by parsing its text, so the added keys never change the stored
			// record.
			JSONObject jsonObject = new JSONObject(this._userData.toString());
			jsonObject.put("cmd", ack);
			// sku must not be null; an empty string leaves the key out.
			if (!sku.isEmpty()) {
				jsonObject.put("sku", sku);
			}
			jsonObject.put("response_code", responseCode);

			String purchasesJson = jsonObject.toString();
			if (purchasesJson.isEmpty()) {
				Log.e(TAG, "SendResultTolua Error purchasesJson");
			} else {
				MainActivity.SendMessageToLua(purchasesJson);
			}
		} catch (JSONException ex) {
			Log.e(TAG, "JSendResultTolua SONException: " + ex);
		}
	}

	public void SaveCpOrderId(String sku, String cp_order_id) {
		try {
			// Uses the same copy pattern and hands the user fields plus sku and order id to
			// MainActivity.SaveCpOrderId.
			JSONObject jsonObject = new JSONObject(this._userData.toString());
			jsonObject.put("sku", sku);
			jsonObject.put("cp_order_id", cp_order_id);

			String purchasesJson = jsonObject.toString();
			if (purchasesJson.isEmpty()) {
				Log.e(TAG, "SaveCpOrderId Error purchasesJson");
			} else {
				MainActivity.SaveCpOrderId(purchasesJson);
			}
		} catch (JSONException ex) {
			Log.e(TAG, "SaveCpOrderId SONException: " + ex);
		}
	}
}
