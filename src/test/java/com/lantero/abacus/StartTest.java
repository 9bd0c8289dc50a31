/*
 * Checks what the app does at start. First, the C2DM REGISTER request it sends. Next, the
 * coordinates it keeps in Settings from location fixes, which come from GPS or, when GPS is off,
 * from the network. Then, the registration JSON it posts once C2DM answers with an id. A JDK
 * HttpServer bound to the host and port that Settings.SERVER_URL names records what the app posts.
 * The same server is also used to check that an error status makes HTTPUtil throw WSException.
 */
package com.lantero.abacus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lantero.abacus.utilities.HTTPUtil;
import com.lantero.abacus.utilities.Settings;
import com.lantero.abacus.utilities.WSException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Push registration, the coordinates, and the registration posted to the back-end.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	private static Location fix(String provider, double latitude, double longitude)
	{
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * Reads the coordinates back through generateJSON, the object that is posted to the back-end.
	 * A delta of 0 means the values must match exactly.
	 */
	private static void assertCoordinates(double latitude, double longitude) throws Exception
	{
		JSONObject json = Settings.generateJSON();
		assertEquals(latitude, json.getDouble("Latitude"), 0);
		assertEquals(longitude, json.getDouble("Longitude"), 0);
	}

	@Test
	public void startRegistersWithC2dm()
	{
		// The application is created before each test, so its REGISTER request is already recorded
		// as the first started service.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertNotNull((PendingIntent) register.getParcelableExtra("app"));
		assertEquals(app.getString(R.string.c2dm_sender), register.getStringExtra("sender"));
	}

	@Test
	public void coordinatesFollowGpsFixes() throws Exception
	{
		ShadowLocationManager shadow = shadowOf(locationManager);
		shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 48.85, 2.35));
		// onCreate is called again so the app reads the last known GPS fix set above. The later
		// simulated fix only shows up in Settings after the main looper is idled.
		app.onCreate();
		assertCoordinates(48.85, 2.35);
		shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 43.3, 5.37));
		shadowOf(Looper.getMainLooper()).idle();
		assertCoordinates(43.3, 5.37);
	}

	@Test
	public void coordinatesComeFromNetworkWhenGpsIsOff() throws Exception
	{
		ShadowLocationManager shadow = shadowOf(locationManager);
		shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// A GPS fix is present but GPS is disabled, so the expected coordinates come from the
		// network fix alone.
		shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1, 1));
		shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 45.76, 4.83));
		app.onCreate();
		assertCoordinates(45.76, 4.83);
	}

	@Test
	public void registrationIsPostedToBackEnd() throws Exception
	{
		// Capacity is 1: a second request would make add throw IllegalStateException inside the
		// handler.
		BlockingQueue<String> posted = new ArrayBlockingQueue<>(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/", exchange -> {
			// Records the path and body as one string. The split below uses limit 2, so spaces
			// inside the JSON stay in the body part.
			posted.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName());
			app.sendBroadcast(registration.putExtra("registration_id", "device-42"));
			shadowOf(Looper.getMainLooper()).idle();
			// poll returns null after 10 seconds without a request, and the test then fails with a
			// NullPointerException on split.
			String[] request = posted.poll(10, TimeUnit.SECONDS).split(" ", 2);
			// Only the path is compared, because the server sees the request path without scheme,
			// host or port.
			assertEquals(new java.net.URL(Settings.getInstance().getRegServerUrl()).getPath(), request[0]);
			JSONObject json = new JSONObject(request[1]);
			assertEquals("device-42", json.getString("RegistrationID"));
			assertEquals(Settings.getInstance().getAppsvisionAppId(), json.getString("ApplicationID"));
		}
		finally
		{
			// Stopping the server in finally frees the port for the next test, which binds it
			// again.
			server.stop(0);
		}
	}

	@Test
	public void errorStatusRaisesWSException() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends the 500 with no response body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		try
		{
			// An empty JSON object is enough, because only the status decides the outcome.
			HTTPUtil.postData(new JSONObject(), Settings.getInstance().getRegServerUrl());
			fail("no WSException");
		}
		catch (WSException expected)
		{}
		finally
		{
			server.stop(0);
		}
	}
}
