/*
 * Runs AppsvisionActivity's image update against a local HttpServer. The server answers /img/
 * paths with the app icon's bytes and every other path with the text in answer. The fields steer
 * each test: missingImage gets a 404, and brokenImage gets half its bytes followed by a cut
 * connection. The tests check the files under backgroundImages, the per-module dates and
 * timeLastUpdate in the shared preferences, the window background, and the MajDate sent. Repeated
 * runs within one test share the same files and preferences.
 */
package com.lantero.abacus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;

import com.lantero.abacus.data_loader.Module;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The background images update that AppsvisionActivity starts.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest
{
	/**
	 * Two modules whose InsertDate is in seconds. The tests expect the dates stored in
	 * milliseconds under Accueil for ModuleID 0 and Flyer for ModuleID 1.
	 */
	private static final String MODULES = "[{\"ModuleID\":0,\"InsertDate\":1700000000,\"FilePath\":\"http://localhost:8080/img/0\"},"
			+ "{\"ModuleID\":1,\"InsertDate\":1700000500,\"FilePath\":\"http://localhost:8080/img/1\"}]";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = app.getSharedPreferences("appsvision_preferences", Context.MODE_PRIVATE);
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private String answer = MODULES;
	private String missingImage = "";
	private String brokenImage = "";
	private byte[] image;
	private HttpServer server;

	@Before
	public void startServer() throws Exception
	{
		image = Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath());
		server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Image URLs carry no query, so image requests are recorded with "?null";
			// imageRequests only looks at the path prefix.
			requests.add(path + "?" + exchange.getRequestURI().getQuery());
			byte[] body = path.startsWith("/img/") ? image : answer.getBytes("UTF-8");
			boolean broken = path.equals(brokenImage);
			// For the broken image, a length of 0 announces a chunked body and only half is
			// written. The exception then aborts the exchange, so the client sees the stream cut
			// before it ends.
			exchange.sendResponseHeaders(path.equals(missingImage) ? 404 : 200, broken ? 0 : body.length);
			exchange.getResponseBody().write(body, 0, broken ? body.length / 2 : body.length);
			if (broken)
			{
				exchange.getResponseBody().flush();
				throw new IOException("Connection cut");
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/**
	 * Starts AppsvisionActivity and waits for its update run: the request, then the downloads.
	 */
	private AppsvisionActivity runUpdate() throws Exception
	{
		AppsvisionActivity activity = Robolectric.buildActivity(AppsvisionActivity.class).setup().get();
		// A no-op task on SERIAL_EXECUTOR finishes only after every task queued before it. Idling
		// the main looper then runs the results and anything they schedule, so the second round
		// catches the downloads queued in the first.
		for (int round = 0; round < 2; round++)
		{
			FutureTask<Void> done = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(done);
			done.get(10, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	private long imageRequests()
	{
		return requests.stream().filter(request -> request.startsWith("/img/")).count();
	}

	@Test
	public void imagesAreDownloadedOnceAndHomeImageShown() throws Exception
	{
		AppsvisionActivity activity = runUpdate();
		assertArrayEquals(image, Files.readAllBytes(new File(app.getFilesDir(), "backgroundImages/accueil.png").toPath()));
		assertArrayEquals(image, Files.readAllBytes(new File(app.getFilesDir(), "backgroundImages/flyer.png").toPath()));
		// Stored dates are InsertDate times 1000; for example, 1700000500 seconds becomes
		// 1700000500000.
		assertEquals(1700000000000L, preferences.getLong("Accueil", 0));
		assertEquals(1700000500000L, preferences.getLong("Flyer", 0));
		assertTrue(preferences.contains("timeLastUpdate"));
		assertTrue(activity.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
		// The second run asks for no image again given the stored dates: two image requests in
		// total, one per module.
		runUpdate();
		assertEquals(2, imageRequests());
		// Only backgroundImages remains in the files folder, with no temporary download left
		// beside it.
		assertArrayEquals(new String[] {"backgroundImages"}, app.getFilesDir().list());
	}

	@Test
	public void failedImageIsReportedAsFailure() throws Exception
	{
		// With the second image missing, the first image is still saved, but timeLastUpdate is not
		// written, so the next run asks again.
		missingImage = "/img/1";
		runUpdate();
		assertTrue(new File(app.getFilesDir(), "backgroundImages/accueil.png").exists());
		assertFalse(new File(app.getFilesDir(), "backgroundImages/flyer.png").exists());
		assertFalse(preferences.contains("timeLastUpdate"));
		missingImage = "";
		// A download cut halfway must leave no partial flyer.png and no Flyer date.
		brokenImage = "/img/1";
		runUpdate();
		assertFalse(new File(app.getFilesDir(), "backgroundImages/flyer.png").exists());
		assertFalse(preferences.contains("Flyer"));
		assertFalse(preferences.contains("timeLastUpdate"));
	}

	@Test
	public void failedCopyEndsTheRunAsFailure() throws Exception
	{
		// A directory already sitting at flyer.png's path makes storing that image fail. The run
		// is then not recorded, but the home image is still shown.
		assertTrue(new File(app.getFilesDir(), "backgroundImages/flyer.png/taken").mkdirs());
		AppsvisionActivity activity = runUpdate();
		assertFalse(preferences.contains("timeLastUpdate"));
		assertTrue(activity.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void emptyAnswerEndsTheRunAndUnreadableOneKeepsTheTime() throws Exception
	{
		// An empty list leaves nothing to download, so the run succeeds and stores a newer time.
		// The unparsable "{" leaves the stored time at 5.
		answer = "[]";
		preferences.edit().putLong("timeLastUpdate", 5).commit();
		runUpdate();
		assertTrue(preferences.getLong("timeLastUpdate", 0) > 5);
		answer = "{";
		preferences.edit().putLong("timeLastUpdate", 5).commit();
		runUpdate();
		assertEquals(5, preferences.getLong("timeLastUpdate", 0));
	}

	@Test
	public void majDateIsTheLaterOfStoredDateAndLastUpdate() throws Exception
	{
		// Each run is expected to send MajDate in yyyy/MM/dd form, as the later of the stored
		// dateMaj and timeLastUpdate. With no dateMaj, timeLastUpdate alone is used.
		answer = "[]";
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		preferences.edit().putString("dateMaj", "2020/01/02").putLong("timeLastUpdate", format.parse("2024/05/06").getTime()).commit();
		runUpdate();
		// With answer "[]", each run makes exactly one request, so requests.get(n) holds the query
		// of run n.
		assertTrue(requests.get(0), requests.get(0).contains("MajDate=2024/05/06"));
		preferences.edit().putString("dateMaj", "2030/01/02").putLong("timeLastUpdate", format.parse("2024/05/06").getTime()).commit();
		runUpdate();
		assertTrue(requests.get(1), requests.get(1).contains("MajDate=2030/01/02"));
		preferences.edit().remove("dateMaj").putLong("timeLastUpdate", format.parse("2024/05/06").getTime()).commit();
		runUpdate();
		assertTrue(requests.get(2), requests.get(2).contains("MajDate=2024/05/06"));
	}

	@Test
	public void parseJsonTakesSecondsAndLeavesUnknownTypeNull() throws Exception
	{
		// ModuleID 99 matches no module type, so getType returns null, and InsertDate 2 seconds
		// becomes 2000 milliseconds.
		Module module = Module.parseJson("[{\"ModuleID\":99,\"InsertDate\":2,\"FilePath\":\"http://localhost:8080/img/9\"}]").get(0);
		assertEquals(2000, module.getDateUpdate());
		assertNull(module.getType());
	}
}
