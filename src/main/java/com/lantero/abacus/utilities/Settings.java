package com.lantero.abacus.utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings and the device's state that the back-end is told of.
 */
public class Settings
{
	/**
	 * The back-end's address; the other addresses derive from it.
	 */
	public static final String SERVER_URL = "http://localhost:8080/";
	private static final String APPSVISION_APP_ID = "1";
	private static Settings instance;

	private String regId;
	private double latitude;
	private double longitude;

	public static synchronized Settings getInstance()
	{
		if (instance == null)
		{
			instance = new Settings();
		}
		return instance;
	}

	public void setRegId(String regId)
	{
		this.regId = regId;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public String getAppsvisionAppId()
	{
		return APPSVISION_APP_ID;
	}

	public String getRegServerUrl()
	{
		return SERVER_URL + "register";
	}

	/**
	 * The device's registration for the back-end.
	 */
	public static JSONObject generateJSON()
	{
		Settings settings = getInstance();
		JSONObject json = new JSONObject();
		try
		{
			json.put("ApplicationID", settings.getAppsvisionAppId());
			json.put("RegistrationID", settings.regId);
			json.put("Latitude", settings.latitude);
			json.put("Longitude", settings.longitude);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}
}
