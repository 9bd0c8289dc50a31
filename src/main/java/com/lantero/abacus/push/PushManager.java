package com.lantero.abacus.push;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lantero.abacus.R;

import java.util.List;

/**
 * Registers the device with C2DM, Google's push service.
 */
public class PushManager
{
	private static PushManager instance;
	private Context mContext;

	public static synchronized PushManager getInstance()
	{
		if (instance == null)
		{
			instance = new PushManager();
		}
		return instance;
	}

	public void init(Context context)
	{
		mContext = context.getApplicationContext();
	}

	/**
	 * C2DM answers with a REGISTRATION broadcast that NotificationReceiver handles.
	 */
	public void register()
	{
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", mContext.getString(R.string.c2dm_sender));
		mContext.startService(registrationIntent);
	}

	/**
	 * True when the top activity of the running task belongs to another package.
	 */
	public static boolean isApplicationSentToBackground(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return !tasks.isEmpty() && !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
	}
}
