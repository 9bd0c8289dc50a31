/*
 * Sends POST requests to the back-end and returns the response body as UTF-8 text. Both postData
 * overloads build a body string and pass it to the private post, which opens the connection,
 * writes the body, checks the status and reads the answer. Encoding failures, I/O failures and
 * error statuses all surface as WSException, so callers handle a single checked type.
 */
package com.lantero.abacus.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts to the back-end and returns its answer as text.
 */
public class HTTPUtil
{
	/**
	 * The updates address. Callers append the query, starting with "?".
	 */
	public static final String IMAGES_UPDATES_LINK = Settings.SERVER_URL + "updates";

	/**
	 * Posts the JSON as the request body.
	 */
	public static String postData(JSONObject json, String url) throws WSException
	{
		return post(url, "application/json", json.toString());
	}

	/**
	 * Posts the entries form-encoded. A null map posts an empty body.
	 */
	public static String postData(HashMap<String, String> params, String url) throws WSException
	{
		StringBuilder body = new StringBuilder();
		try
		{
			if (params != null)
			{
				for (Map.Entry<String, String> param : params.entrySet())
				{
					if (body.length() > 0)
					{
						body.append("&");
					}
					// Keys and values are each URL-encoded as UTF-8, so the entry "a b" to "c&d"
					// becomes a+b=c%26d. Pairs are joined with "&" in HashMap iteration order, so
					// the order of fields in the body is not fixed.
					body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
			}
		}
		catch (IOException e)
		{
			throw new WSException("Cannot encode " + params, e);
		}
		return post(url, "application/x-www-form-urlencoded", body.toString());
	}

	private static String post(String url, String contentType, String body) throws WSException
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// Any status from 400 up becomes a WSException naming the status and the address,
			// before the body is read; statuses below 400 go on to have their body read.
			if (status >= 400)
			{
				throw new WSException("HTTP " + status + " from " + url, null);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// Reads in 1024-byte chunks until read returns -1; a 2500-byte answer takes three
			// reads, of 1024, 1024 and 452 bytes.
			while ((len = in.read(buf)) != -1)
			{
				response.write(buf, 0, len);
			}
			in.close();
			return response.toString("UTF-8");
		}
		catch (IOException e)
		{
			throw new WSException("Cannot post to " + url, e);
		}
	}
}
