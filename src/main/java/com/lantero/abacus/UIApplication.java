/*
 * Sets up push registration when the process starts. It then seeds Settings with the device's last
 * known latitude and longitude and keeps them updated through a listener. GPS is used when
 * enabled, otherwise the network provider. If neither is enabled, no location is read or
 * requested.
 */
package com.lantero.abacus;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.lantero.abacus.push.PushManager;
import com.lantero.abacus.utilities.Settings;

/**
 * Used to initiate push
 *
 */
public class UIApplication extends Application
{
	/**
	 * Overwrites both coordinates in Settings on each update. A null location leaves them
	 * unchanged.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null)
			{
				Settings.getInstance().setLatitude(location.getLatitude());
				Settings.getInstance().setLongitude(location.getLongitude());
			}
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {}
	};
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Push setup runs outside the try below, so a location failure cannot prevent it.
		PushManager pushManager = PushManager.getInstance();
		pushManager.init(this);
		pushManager.register();
		// Any exception is caught and ignored, for example a SecurityException from the location
		// calls without permission, which leaves Settings without coordinates.
		try
		{
			LocationManager locationManager = (LocationManager)
					getSystemService(Context.LOCATION_SERVICE);
			boolean isGpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetwotkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (isGpsEnabled || isNetwotkEnabled)
			{
				Location location = null;
				// When both providers are enabled, only GPS is read and requested.
				if (isGpsEnabled)
				{
					location = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					// Updates come at most once an hour and only after a move of 100 m.
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, DateUtils.HOUR_IN_MILLIS, 100, locationListener);
				}
				else
				{
					location = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, DateUtils.HOUR_IN_MILLIS, 100, locationListener);
				}
				// getLastKnownLocation can return null when the provider has no cached fix. The
				// stored coordinates then stay as they were until the listener fires.
				if (location != null)
				{
					Settings.getInstance().setLatitude(location.getLatitude());
					Settings.getInstance().setLongitude(location.getLongitude());
				}
			}
		}
		catch (Exception e)
		{}
	}
}
