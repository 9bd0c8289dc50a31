package com.lantero.abacus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.lantero.abacus.data_loader.DownloadListener;
import com.lantero.abacus.data_loader.GetUpdatesTask;
import com.lantero.abacus.data_loader.ModuleType;

import java.io.File;

/**
 * The home screen: shows the pushed alerts and the home module's image, and updates the images.
 */
public class AppsvisionActivity extends Activity implements DownloadListener
{
	private static final String TIME_LAST_UPDATE = "timeLastUpdate";
	private SharedPreferences mPreferences;
	private GetUpdatesTask mUpdatesTask;

	/**
	 * Receives the pushes that NotificationReceiver broadcasts while the app is in front.
	 */
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showAlert(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showBackground();
		mPreferences = getSharedPreferences("appsvision_preferences", Context.MODE_PRIVATE);
		mUpdatesTask = new GetUpdatesTask(this, this, mPreferences.getLong(TIME_LAST_UPDATE, 0));
		mUpdatesTask.execute();
		showAlert(getIntent());
	}

	/**
	 * A tapped notification reaches the activity here when it is already on top.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		showAlert(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		registerReceiver(notificationReceiver, new IntentFilter("com.appsvision.android.notif"));
	}

	@Override
	protected void onPause()
	{
		unregisterReceiver(notificationReceiver);
		super.onPause();
	}

	/**
	 * The run's time is kept only when every image is current, so a failed image is asked for again.
	 */
	@Override
	public void onCompleate(boolean isDownloadOk)
	{
		if (isDownloadOk)
		{
			mPreferences.edit().putLong(TIME_LAST_UPDATE, mUpdatesTask.getTimeLastUpdate()).commit();
		}
		showBackground();
	}

	@Override
	public void onCancel() {}

	/**
	 * An intent without an alert, such as a plain launch, shows nothing.
	 */
	private void showAlert(Intent intent)
	{
		String alert = intent.getStringExtra("alert");
		if (alert != null)
		{
			new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(alert)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		}
	}

	private void showBackground()
	{
		File image = new File(getFilesDir(), "backgroundImages/" + ModuleType.ACCUEIL.getFileName());
		if (image.exists())
		{
			getWindow().setBackgroundDrawable(Drawable.createFromPath(image.getPath()));
		}
	}
}
