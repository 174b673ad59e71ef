/*
 * Checks MyFirebaseMessagingService with messages built from plain key/value Bundles. A
 * notification payload must post notification 1 on the "zombies2018" channel, and tapping it opens
 * UnityPlayerActivity. A data payload must start MyJobService through the job dispatcher, and a
 * new token must land in MainActivity's static messageToken. Started services and notifications
 * are read back through Robolectric shadows.
 */
package com.privozo.fallenAngelWar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The push jobs; the test plays FCM and hands messages to the service that Robolectric creates. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private MyFirebaseMessagingService service;

	@Before
	public void createService() {
		service = Robolectric.setupService(MyFirebaseMessagingService.class);
	}

	static RemoteMessage message(String... keysAndValues) {
		Bundle bundle = new Bundle();
		// Arguments come in key, value pairs: message("event", "raid") gives a bundle with
		// event=raid, and an odd count throws on the missing last value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new RemoteMessage(bundle);
	}

	@Test
	public void notificationPayloadPostsANotificationThatOpensTheGame() {
		service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.body", "The horde is coming"));

		NotificationManager manager = service.getSystemService(NotificationManager.class);
		NotificationChannel channel = manager.getNotificationChannel("zombies2018");
		assertEquals("zombies", channel.getName());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("zombies2018", notification.getChannelId());
		assertEquals("The horde is coming", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		// The auto-cancel flag removes the notification once it is tapped.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// The tap opens UnityPlayerActivity by class name, not MainActivity.
		assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void dataPayloadRunsMyJobService() {
		service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.body", "no data"));
		// Notification keys alone must start no job, and null here means no service was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		service.onMessageReceived(message("event", "raid"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MyJobService.class.getName(), started.getComponent().getClassName());
		assertEquals("my-job-tag", started.getStringExtra("tag"));
		// Running the started intent shows that the tag reaches onStartJob, though the test only
		// checks that MyJobService logged something.
		Robolectric.buildService(MyJobService.class, started).create().startCommand(0, 1);
		assertFalse(ShadowLog.getLogsForTag("MyJobService").isEmpty());
	}

	@Test
	public void newTokenReachesMainActivity() {
		service.onNewToken("token-1");
		// messageToken is static, so this value outlives the test and any later test in the same
		// process sees it.
		assertEquals("token-1", MainActivity.messageToken);
	}
}
