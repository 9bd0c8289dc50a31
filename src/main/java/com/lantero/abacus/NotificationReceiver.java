/*
 * Handles push broadcasts. A registration intent stores the registration id, then posts the device
 * details to the registration server on a new thread. A received message is either rebroadcast
 * inside the app or shown as a status-bar notification, depending on PushManager's background
 * check and whether the screen is on. Both display paths put the message text under the "alert"
 * extra with the same action string, so one consumer can read either. The extras of every received
 * message are then logged, and any other action is only logged.
 */
package com.lantero.abacus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.lantero.abacus.push.PushManager;
import com.lantero.abacus.utilities.HTTPUtil;
import com.lantero.abacus.utilities.Settings;
import com.lantero.abacus.utilities.WSException;

import java.util.Iterator;
import java.util.Random;

import org.json.JSONObject;

/**
 * 
 * Listener that listen new notification
 *
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "NotificationReceiver";
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    final Settings settings = Settings.getInstance();
		String action = intent.getAction();
		if (action.equals("com.google.android.c2dm.intent.REGISTRATION"))
		{
		    settings.setRegId(intent.getStringExtra("registration_id"));
		    // onReceive runs on the main thread, so the HTTP post goes to a separate thread. A
		    // WSException there is only printed and the post is not repeated.
		    new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject json = Settings.generateJSON();
                    try
                    {
                        HTTPUtil.postData(json, settings.getRegServerUrl());
                        Log.i(LOG_TAG, "Registered device [JSON = " + json + "]");
                    }
                    catch (WSException e)
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
		}
		else if (action.equals("com.google.android.c2dm.intent.RECEIVE"))
		{
		    final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		    // When PushManager does not report the app as sent to background and the screen is on,
		    // only an in-app broadcast is sent and no notification is posted. In every other case
		    // a notification is built.
		    if (!PushManager.isApplicationSentToBackground(context) && pm.isScreenOn())
		    {
		        // generic message broadcast to the application
		        Intent notificationIntent = new Intent();
	            notificationIntent.setAction("com.appsvision.android.notif");
	            notificationIntent.putExtra("alert", intent.getStringExtra("message"));
	            context.sendBroadcast(notificationIntent);
		    }
		    else
		    {
		        // create statusbar message
	            String message = intent.getStringExtra("message");
	            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	            CharSequence title = context.getString(R.string.app_name);
	            Intent notificationIntent = new Intent(context, AppsvisionActivity.class);

	            // SINGLE_TOP with CLEAR_TOP brings an existing AppsvisionActivity to the front and
	            // hands it this intent instead of stacking a new copy.
	            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            notificationIntent.setAction("com.appsvision.android.notif");
	            notificationIntent.putExtra("alert", message);

	            Bundle bundle = intent.getExtras();
	            // Every extra of the push is copied onto the activity intent as a string.
	            // getStringExtra yields null for a key whose value is not a String.
	            Iterator<String> iterator = bundle.keySet().iterator();
	            String key;
                while (iterator.hasNext())
                {
                    key = iterator.next();
                    if (intent.hasExtra(key))
                    {
                        notificationIntent.putExtra(key, intent.getStringExtra(key));
                    }
                }
	            // The random value is both the PendingIntent request code and the notification id.
	            // Successive messages therefore usually get distinct PendingIntents carrying their
	            // own extras, and they do not replace one another in the status bar.
	            int rand = new Random().nextInt() + 1;
	            PendingIntent intentSend = PendingIntent.getActivity(context, rand, notificationIntent, 0);

	            Notification notification = new NotificationCompat.Builder(context)
	                .setContentTitle(title)
	                .setContentText(message)
	                .setSmallIcon(R.drawable.icon)
	                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
	                .setContentIntent(intentSend)
	                .setNumber(1)
	                .build();
	            // Auto-cancel removes the notification once it is tapped, and the default sound is
	            // added on top of the builder settings.
	            notification.flags |= Notification.FLAG_AUTO_CANCEL;
	            notification.defaults |= Notification.DEFAULT_SOUND;
	            notificationManager.notify(rand, notification);
		    }
		    // Runs after either display path.
		    logPushExtras(intent);
		}
		else
		{
		    Log.d(LOG_TAG, "Other action [" + action + "]");
		}
	}
    
    /**
     * Reads every extra as a string, so values of other types are logged as null.
     */
    private void logPushExtras(Intent intent)
    {
        Iterator<String> iterator = intent.getExtras().keySet().iterator();
        String key;
        while (iterator.hasNext())
        {
            key = iterator.next();
            Log.i(LOG_TAG, "Push Notification Extra: [" + key + " : " + intent.getStringExtra(key) + "]");
        }
    }
}
