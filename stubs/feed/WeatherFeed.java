// Stand-in for the weather feed's server, which cannot be reached from here. It answers the weather
// widget's request (format=json, num_of_days, q as "lat,lon" or a zip) from the places in places.csv:
// a zip, or the nearest place within one degree of lat,lon. An unknown place gets a body without
// data.current_condition. Start it with: java stubs/feed/WeatherFeed.java [port]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherFeed {
	static final Path PLACES = Path.of("stubs", "feed", "places.csv");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Weather feed on http://127.0.0.1:" + server.getAddress().getPort() + "/feed?key=local");
	}

	/** Starts the feed on 127.0.0.1; port 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		List<String[]> places = new ArrayList<>();
		for (String line : Files.readAllLines(PLACES, StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.isBlank()) places.add(line.split(","));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = answer(places, query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	static String[] find(List<String[]> places, String q) {
		String[] found = null;
		if (q.contains(",")) {
			double lat = Double.parseDouble(q.split(",")[0].trim()), lon = Double.parseDouble(q.split(",")[1].trim());
			double best = 1;
			for (String[] p : places) {
				double d = Math.max(Math.abs(Double.parseDouble(p[2]) - lat), Math.abs(Double.parseDouble(p[3]) - lon));
				if (d <= best) {
					best = d;
					found = p;
				}
			}
		} else {
			for (String[] p : places) if (p[0].equals(q.trim())) found = p;
		}
		return found;
	}

	static String answer(List<String[]> places, Map<String, String> params) {
		String[] p;
		try {
			p = find(places, params.getOrDefault("q", ""));
		} catch (NumberFormatException e) {
			p = null;
		}
		if (p == null) {
			return "{\"data\":{\"error\":[{\"msg\":\"Unable to find any matching weather location to the query submitted!\"}]}}";
		}
		int days = Integer.parseInt(params.getOrDefault("num_of_days", "1"));
		String[] codes = p[8].trim().split(" ");
		StringBuilder json = new StringBuilder("{\"data\":{\"current_condition\":[{\"temp_C\":\"" + p[4] + "\",\"temp_F\":\""
				+ fahrenheit(p[4]) + "\",\"weatherCode\":\"" + p[5] + "\"}],\"weather\":[");
		for (int i = 0; i < days; i++) {
			String code = codes[i % codes.length];
			json.append(i > 0 ? "," : "").append("{\"date\":\"").append(LocalDate.now().plusDays(i))
					.append("\",\"maxtempC\":\"").append(p[6]).append("\",\"maxtempF\":\"").append(fahrenheit(p[6]))
					.append("\",\"mintempC\":\"").append(p[7]).append("\",\"mintempF\":\"").append(fahrenheit(p[7]))
					.append("\",\"hourly\":[");
			for (int h = 0; h < 8; h++) json.append(h > 0 ? "," : "").append("{\"time\":\"").append(h * 300)
					.append("\",\"weatherCode\":\"").append(code).append("\"}");
			json.append("]}");
		}
		return json.append("]}}").toString();
	}

	static long fahrenheit(String celsius) {
		return Math.round(Integer.parseInt(celsius) * 9 / 5.0 + 32);
	}
}
