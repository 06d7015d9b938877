// A plain stand-in for the ad network, not the network itself: it serves the slot files of
// stubs/ads so that the SDK can be tried and tested on this machine.
//
//   java stubs/AdServer.java [port]      (from the project's folder; port 8080 by default)
//
// GET /ad?apkey=...&aid=ID...  the slot file ads/ID.json, each {base} in it replaced by this
//                              server's http://localhost:PORT; an unknown slot is a 404
// GET /img/NAME                the bytes of ads/NAME
// GET /click/...               a plain page that tells the click arrived
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer
{
	private static final Path ADS = Paths.get("stubs", "ads");
	private static final Pattern AID = Pattern.compile("(?:^|&)aid=([^&]*)");

	private final HttpServer server;
	/** The query of each ad request, in order. */
	public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

	public AdServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final String base = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/ad", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			System.out.println("ad request: " + query);
			queries.add(query);
			Matcher aid = AID.matcher(query == null ? "" : query);
			Path slot = ADS.resolve((aid.find() ? aid.group(1) : "") + ".json");
			byte[] body = Files.isRegularFile(slot)
					? Files.readString(slot).replace("{base}", base).getBytes(StandardCharsets.UTF_8) : null;
			send(exchange, "application/json", body);
		});
		server.createContext("/img/", exchange -> {
			Path image = ADS.resolve(exchange.getRequestURI().getPath().substring("/img/".length()));
			send(exchange, "application/octet-stream", Files.isRegularFile(image) ? Files.readAllBytes(image) : null);
		});
		server.createContext("/click/", exchange -> send(exchange, "text/plain",
				("Ad clicked: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8)));
		server.start();
	}

	/** The address to give MasAdView.setServerUrl. */
	public String url()
	{
		return "http://localhost:" + server.getAddress().getPort() + "/ad";
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Answers with the body, or a 404 when there is none. */
	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		if (body == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Ad network stand-in at " + server.url());
	}
}
