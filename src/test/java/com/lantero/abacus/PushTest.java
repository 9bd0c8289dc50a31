/*
 * Checks how a C2DM push reaches the user depending on the task on top and the screen. With the
 * app's own activity on top, the push becomes an alert dialog and no notification is posted. When
 * another app is on top, or the screen is off, it becomes an auto-cancelling notification. That
 * notification's tap intent opens AppsvisionActivity with the message as its alert extra. The tap
 * is checked both for a fresh start and for an activity that is already running.
 */
package com.lantero.abacus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A push shown in the app when it is in front, as a notification otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private void topTask(String packageName)
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private void push(String message)
	{
		// The category is the app's package. pushId "7" travels with the message so the test can
		// check that it comes back in the tap intent.
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		app.sendBroadcast(receive.putExtra("message", message).putExtra("pushId", "7"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestAlert()
	{
		// Returns null when no dialog has been shown since the last reset.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void pushInFrontShowsAlert()
	{
		Robolectric.buildActivity(AppsvisionActivity.class).setup();
		// A plain launch intent has no alert extra, so no dialog appears.
		assertNull(latestAlert());
		topTask(app.getPackageName());
		push("Sale today");
		assertEquals("Sale today", latestAlert());
		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
	}

	@Test
	public void pushBehindPostsNotificationThatShowsAlert()
	{
		ActivityController<AppsvisionActivity> running = Robolectric.buildActivity(AppsvisionActivity.class).setup();
		topTask("com.other.app");
		push("Behind");
		// Even with the app on top, turning the screen off sends the second push to a notification
		// instead of a dialog.
		topTask(app.getPackageName());
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
		push("Screen off");
		List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
		// Two pushes give two notifications, and neither push was shown as a dialog.
		assertEquals(2, notifications.size());
		assertNull(latestAlert());
		for (Notification notification : notifications)
		{
			assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		}
		// The first notification is the "Behind" push. The tap's alert is compared with the
		// notification's own text, so the check does not depend on which message landed first.
		Notification behind = notifications.get(0);
		String message = behind.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		Intent tap = shadowOf(behind.contentIntent).getSavedIntent();
		assertEquals(AppsvisionActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(message, tap.getStringExtra("alert"));
		assertEquals("7", tap.getStringExtra("pushId"));
		// A cold start from the tap shows the alert through onCreate. The already running activity
		// shows it through onNewIntent.
		Robolectric.buildActivity(AppsvisionActivity.class, tap).setup();
		assertEquals(message, latestAlert());
		// The reset clears the cold start's dialog, so the next assertion can only pass on the
		// dialog raised by newIntent.
		ShadowAlertDialog.reset();
		running.newIntent(tap);
		assertEquals(message, latestAlert());
	}
}
