/*
 * Stand-in for the app's back-end server, which can't be had here. JDK only; run it with
 * `java stubs/BackEnd.java <folder>`; it listens on localhost:8080, the app's setting.
 * - POST /register: records the device's registration JSON (printed, and appended to <folder>/registrations.log).
 * - /updates?ApplicationID=A&MajDate=yyyy/MM/dd: the modules of application A changed on or after that day
 *   (all when MajDate is empty or unparsable), made from the files <folder>/A/<ModuleID>.png, as a JSON
 *   array of ModuleID, InsertDate (the file's modification time, in seconds) and FilePath.
 * - GET /files/A/<ModuleID>.png: that file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class BackEnd
{
	public static void main(String[] args) throws IOException
	{
		File folder = new File(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/register", exchange -> {
			String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("Registered: " + json);
			Files.writeString(new File(folder, "registrations.log").toPath(), json + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			answer(exchange, 200, "OK".getBytes());
		});
		server.createContext("/updates", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&"))
			{
				String[] keyValue = pair.split("=", 2);
				query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
			long since = 0;
			try
			{
				since = new SimpleDateFormat("yyyy/MM/dd").parse(query.getOrDefault("MajDate", "")).getTime();
			}
			catch (ParseException e)
			{}
			String appId = query.getOrDefault("ApplicationID", "");
			File[] images = new File(folder, appId).listFiles((dir, name) -> name.matches("\\d+\\.png"));
			StringBuilder modules = new StringBuilder("[");
			for (File image : images == null ? new File[0] : images)
			{
				if (image.lastModified() >= since)
				{
					String moduleId = image.getName().replace(".png", "");
					modules.append(modules.length() > 1 ? "," : "").append("{\"ModuleID\":").append(moduleId)
						.append(",\"InsertDate\":").append(image.lastModified() / 1000)
						.append(",\"FilePath\":\"http://localhost:8080/files/").append(appId).append("/").append(image.getName()).append("\"}");
				}
			}
			System.out.println("Updates for " + query + ": " + modules + "]");
			answer(exchange, 200, modules.append("]").toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/files/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
			if (file.isFile())
			{
				answer(exchange, 200, Files.readAllBytes(file.toPath()));
			}
			else
			{
				answer(exchange, 404, new byte[0]);
			}
		});
		server.start();
		System.out.println("Back-end stand-in on http://localhost:8080/, serving " + folder.getAbsolutePath());
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
