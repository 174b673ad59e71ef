/*
 * Plays one session in order and prints what each part produced instead of asserting. The activity
 * starts, the Lua side logs in, names an order, loads two products, pays for one and confirms it.
 * FCM then sends a message carrying both a notification body and data, plus a new token, and the
 * job service that the message started is run. setPaid is never called, so the store's static paid
 * flag decides how the payment ends.
 */
package com.privozo.fallenAngelWar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: plays the host. Unity starts MainActivity, the Lua side calls the billing
 * bridge, FCM delivers a message and a token; it prints what reaches the game.
 * Run it with: mvn -B -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void play() throws JSONException {
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("IabSetupSuccess: " + game.IabSetupSuccess);

		game.billing.setUserData(new JSONObject().put("uid", "1001").put("ucid", "c1001"));
		game.billing.setCpOrderIdData(new JSONObject().put("sku", "gem_60").put("cp_order_id", "order-1"));
		game.billing.querySkuDetails(Arrays.asList("gem_60", "gem_300"));
		game.billing.PayForProduct(game, "gem_60", "order-1");
		game.billing.PaySuccessfulForItem("gem_60");

		MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
		// The "event" key makes this a data message as well, so besides posting the notification
		// it starts MyJobService, as PushTest expects.
		fcm.onMessageReceived(PushTest.message("gcm.n.e", "1", "gcm.n.body", "The horde is coming", "event", "raid"));
		fcm.onNewToken("fcm-token-1");
		Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// startCommand calls onStartJob with the intent's "tag" extra; without this step the job
		// would never run.
		Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1);

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("to the game: " + item.msg);
		}
		Notification notification = shadowOf(fcm.getSystemService(NotificationManager.class)).getNotification(1);
		System.out.println("notification on " + notification.getChannelId() + ": "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		System.out.println("job run: " + job.getComponent().getShortClassName() + " " + job.getStringExtra("tag"));
		System.out.println("message token: " + MainActivity.messageToken);
	}
}
