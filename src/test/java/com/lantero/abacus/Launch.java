/*
 * Drives the whole app once under Robolectric and prints what a user would see. A location fix and
 * a C2DM registration id are fed in first, then the home activity starts and its update run
 * downloads the background images. One push is delivered with the app in front and again with
 * another app on top, and each resulting notification is tapped. After each step the main looper
 * is idled, so queued broadcasts, callbacks and dialogs take effect before the next step. The run
 * ends by rendering the home window to a PNG.
 */
package com.lantero.abacus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start example, not a test: Robolectric creates the app from the manifest, and this plays the
 * part of Android and of C2DM, Google's push service, against the back-end stand-in (stubs/BackEnd.java).
 * Run it with: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false [-Dmessage=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Makes packageName's activity the only running task.
	 * PushManager.isApplicationSentToBackground reads this to tell whether the app is in front.
	 */
	private void topTask(String packageName)
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private void deliver(Intent intent)
	{
		// Adds the app's package as the broadcast's category, then idles the main looper so the
		// receivers run before this method returns.
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void printAlert()
	{
		System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The reset ensures the next call reads a dialog shown after this one, rather than this
		// one again.
		ShadowAlertDialog.reset();
	}

	@Test
	public void run() throws Exception
	{
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.8566);
		fix.setLongitude(2.3522);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		// Prints the first service the app started, which StartTest expects to be the C2DM
		// REGISTER request.
		System.out.println("C2DM asked: " + shadowOf(app).getNextStartedService());
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "launch-device"));
		// The pause gives the registration post time to finish before the home screen starts.
		Thread.sleep(2000);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityController<AppsvisionActivity> home = Robolectric.buildActivity(AppsvisionActivity.class, launcher).setup();
		// Two rounds: the first waits for the updates request, the second for the image downloads
		// it queues. A no-op FutureTask on SERIAL_EXECUTOR completes only after every task queued
		// before it, and idling then delivers their results on the main thread.
		for (int round = 0; round < 2; round++)
		{
			FutureTask<Void> done = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(done);
			// Each round waits at most 30 seconds, then fails with a TimeoutException.
			done.get(30, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", System.getProperty("message", "Hello"));
		// With the app's own task on top, the push is expected to appear as a dialog in the home
		// activity and not as a notification.
		topTask(app.getPackageName());
		deliver(push);
		System.out.print("In front, ");
		printAlert();
		// With the launcher on top, the same push becomes a notification. Its saved tap intent is
		// replayed through newIntent, so onNewIntent shows the alert.
		topTask("com.android.launcher");
		deliver(push);
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
		{
			System.out.println("Behind, notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			home.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
			System.out.print("Tapped, ");
			printAlert();
		}

		System.out.println("Background images: " + Arrays.toString(new File(app.getFilesDir(), "backgroundImages").list()));
		View decor = home.get().getWindow().getDecorView();
		// The bitmap takes the decor view's size, and the drawing includes the window background,
		// which is the home image when it was downloaded.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		screen.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/home.png"));
		System.out.println("Home screen saved as target/home.png");
	}
}
