/*
 * Drives MyBillingImpl through the activity's billing field the way the Lua side calls it, with
 * BillingClient playing a store that answers unpaid until setPaid(true).
 * UnityPlayer.UnitySendMessage writes each message for the game to the "Unity" log tag, and each
 * test reads the messages back from there and parses them as JSON. login and buy are the usual
 * opening: set the user, then load a product and pay for it.
 */
package com.privozo.fallenAngelWar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The billing jobs as the Lua side calls them through MainActivity; each reads what reaches the game. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private MainActivity activity;

	@Before
	public void startGame() {
		// The paid flag is static, so it is reset before each activity starts; otherwise a paid
		// test would leak into the next one.
		BillingClient.setPaid(false);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The messages that reached the game through UnitySendMessage, oldest first. */
	static List<JSONObject> toGame() throws JSONException {
		List<JSONObject> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// Each entry reads "Main.OnAndroidMessage {...}", and the part after the first space
			// is the JSON, since neither name holds a space.
			messages.add(new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1)));
		}
		return messages;
	}

	private static JSONObject last(List<JSONObject> messages) {
		return messages.get(messages.size() - 1);
	}

	private void login(String uid) throws JSONException {
		// The ucid is always "c-" plus the uid, so "u1" gives "c-u1", which the assertions check.
		activity.billing.setUserData(new JSONObject().put("uid", uid).put("ucid", "c-" + uid));
	}

	private void buy(String sku) {
		// The sku is loaded first because paying for a product that was never loaded sends
		// nothing; the order id becomes "cp-gem" for "gem".
		activity.billing.querySkuDetails(Arrays.asList(sku));
		activity.billing.PayForProduct(activity, sku, "cp-" + sku);
	}

	@Test
	public void startingMainActivitySetsUpBilling() {
		assertTrue(activity.IabSetupSuccess);
	}

	@Test
	public void userDataWithAMissingKeyIsLoggedAndKeepsWhatParsed() throws JSONException {
		login("u1");
		// This call lacks "ucid", so the test expects an error logged under "myBilling", the uid
		// already changed to "u2" and the ucid left at "c-u1".
		activity.billing.setUserData(new JSONObject().put("uid", "u2"));
		assertTrue(ShadowLog.getLogsForTag("myBilling").stream()
				.anyMatch(item -> item.msg.startsWith("setuserdata error!")));

		BillingClient.setPaid(true);
		buy("gem");
		JSONObject verify = last(toGame());
		assertEquals("u2", verify.getString("uid"));
		assertEquals("c-u1", verify.getString("ucid"));
	}

	@Test
	public void onlyLoadedProductsCanBeBought() throws JSONException {
		login("u1");
		activity.billing.querySkuDetails(Arrays.asList("gem", "coin"));
		activity.billing.PayForProduct(activity, "sword", "cp-1");
		assertTrue(toGame().isEmpty());
		assertTrue(activity.getSharedPreferences("cp_order_id", Context.MODE_PRIVATE).getAll().isEmpty());

		activity.billing.PayForProduct(activity, "coin", "cp-2");
		assertEquals(1, toGame().size());
	}

	@Test
	public void unpaidFlowSavesTheOrderAndReportsCancelled() throws JSONException {
		login("u1");
		buy("gem");

		JSONObject saved = new JSONObject(activity.getSharedPreferences("cp_order_id", Context.MODE_PRIVATE)
				.getString("gem", null));
		assertEquals("cp-gem", saved.getString("cp_order_id"));
		assertEquals("u1", saved.getString("uid"));
		JSONObject cancelled = last(toGame());
		assertEquals("ANDROID_MESSAGE_PAY_CANCELLED", cancelled.getString("cmd"));
		assertEquals("u1", cancelled.getString("uid"));
		// 1 is BillingResponseCode.USER_CANCELED, which the unpaid store sends.
		assertEquals(1, cancelled.getInt("response_code"));
		assertFalse(cancelled.has("sku"));
	}

	@Test
	public void paidFlowAsksTheGameToVerify() throws JSONException {
		login("u1");
		BillingClient.setPaid(true);
		buy("gem");

		JSONObject verify = last(toGame());
		assertEquals("ANDROID_MESSAGE_VERIFY", verify.getString("cmd"));
		assertEquals("u1", verify.getString("uid"));
		assertEquals("c-u1", verify.getString("ucid"));
		// The package name comes from the store's purchase, which takes it from the app context.
		assertEquals("com.privozo.fallenAngelWar", verify.getString("packageName"));
		assertEquals("gem", verify.getString("sku"));
		assertEquals("cp-gem", verify.getString("cp_order_id"));
		assertFalse(verify.getString("token").isEmpty());
		assertFalse(verify.getString("orderId").isEmpty());
	}

	@Test
	public void confirmingConsumesTheWaitingPurchaseOnce() throws JSONException {
		login("u1");
		BillingClient.setPaid(true);
		buy("gem");
		activity.billing.PaySuccessfulForItem("gem");

		List<JSONObject> messages = toGame();
		JSONObject consumed = last(messages);
		assertEquals("ANDROID_MESSAGE_CONSUME_SUCCESFUL", consumed.getString("cmd"));
		assertEquals("gem", consumed.getString("sku"));
		activity.billing.PaySuccessfulForItem("gem");
		// The store no longer holds the purchase after the first confirm, and the test expects a
		// second confirm to add no message.
		assertEquals(messages.size(), toGame().size());
	}

	@Test
	public void lostOrdersAreVerifiedAgainWithTheGamesOrderIdOrConsumedForAnotherAccount() throws JSONException {
		BillingClient.setPaid(true);
		login("u1");
		buy("gem");
		login("u2");
		buy("coin");
		activity.billing.setCpOrderIdData(new JSONObject().put("sku", "coin").put("cp_order_id", "cp-lost"));
		// Counts the earlier messages so that only the ones from queryPurchaseAsync are checked.
		int before = toGame().size();

		// With "u2" logged in, both unconsumed purchases come back. The test expects "gem", bought
		// by "u1", to be consumed at once, and "coin" to be sent for verification again with the
		// cp order id given by setCpOrderIdData.
		activity.billing.queryPurchaseAsync();
		List<JSONObject> messages = toGame().subList(before, toGame().size());
		assertEquals(2, messages.size());
		assertEquals("ANDROID_MESSAGE_CONSUME_SUCCESFUL", messages.get(0).getString("cmd"));
		assertEquals("gem", messages.get(0).getString("sku"));
		assertEquals("ANDROID_MESSAGE_VERIFY", messages.get(1).getString("cmd"));
		assertEquals("coin", messages.get(1).getString("sku"));
		assertEquals("u2", messages.get(1).getString("uid"));
		assertEquals("cp-lost", messages.get(1).getString("cp_order_id"));

		login("u1");
		activity.billing.PaySuccessfulForItem("gem");
		// Unlike the double confirm above, the test here expects a consume error message for the
		// purchase that queryPurchaseAsync already consumed.
		assertEquals("ANDROID_MESSAGE_CONSUME_ERROR", last(toGame()).getString("cmd"));
	}
}
