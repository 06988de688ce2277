// Stand-in for the service's API server behind api.tvapp.example and api.tvservice.example
// (stubs/hosts maps both to 127.0.0.1). It answers the paths under /Tv/<version>/ in the
// "Key:Value,Key:Value" form from a plain data file (data.txt beside it), keeps one account per
// device id, serves the update package with ranges and the http play addresses.
// Run: java stubs/server/ApiServer.java [data file]   (listens on 127.0.0.1:80)
// A new device gets the next MId, unpaid and with no days left; only a Java caller's
// setAccount gives it days.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ApiServer {
	public static final int PORT = 80;

	private final Path dataFile;
	private final HttpServer server;
	private final Map<String, String> settings = new HashMap<String, String>();
	private final List<String> classes = new ArrayList<String>();
	private final List<String> channels = new ArrayList<String>();
	private final Map<String, String[]> plays = new HashMap<String, String[]>();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Account> logins = new HashMap<String, Account>();
	private final List<String> requests = new ArrayList<String>();
	private byte[] updatePackage;
	private int nextMId;

	static class Account {
		int mid, isBuy, buyTime, minutes;
	}

	public static void main(String[] args) throws IOException {
		Path data = Paths.get(args.length > 0 ? args[0] : "stubs/server/data.txt");
		start(data);
		System.out.println("ApiServer: listening on 127.0.0.1:" + PORT + ", data " + data);
	}

	public static ApiServer start(Path dataFile) throws IOException {
		return new ApiServer(dataFile);
	}

	private ApiServer(Path dataFile) throws IOException {
		this.dataFile = dataFile;
		reset();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	// Reads the data file again and forgets accounts, logins and requests.
	public synchronized void reset() throws IOException {
		settings.clear();
		classes.clear();
		channels.clear();
		plays.clear();
		accounts.clear();
		logins.clear();
		requests.clear();
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			int p = line.indexOf(':');
			if (line.startsWith("#") || p == -1) {
				continue;
			}
			String key = line.substring(0, p), value = line.substring(p + 1).trim();
			if (key.equals("Class")) {
				classes.add(value);
			} else if (key.equals("Channel")) {
				channels.add(value);
			} else if (key.equals("Play")) {
				int q = value.indexOf(':');
				plays.put(value.substring(0, q), value.substring(q + 1).trim().split("\\s+"));
			} else {
				settings.put(key, value);
			}
		}
		nextMId = Integer.parseInt(settings.get("FirstMId"));
		updatePackage = new byte[Integer.parseInt(settings.get("UpdateSize"))];
		for (int i = 0; i < updatePackage.length; i++) {
			updatePackage[i] = (byte) (i * 31 + i / 251);
		}
	}

	// Sets a field of the Server answer, such as Status or Edition.
	public synchronized void set(String key, String value) {
		settings.put(key, value);
	}

	public synchronized void setAccount(String deviceId, int mid, int isBuy, int buyTime) {
		Account a = account(deviceId);
		a.mid = mid;
		a.isBuy = isBuy;
		a.buyTime = buyTime;
	}

	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public byte[] updatePackage() {
		return updatePackage.clone();
	}

	private Account account(String deviceId) {
		Account a = accounts.get(deviceId);
		if (a == null) {
			a = new Account();
			a.mid = nextMId++;
			accounts.put(deviceId, a);
		}
		return a;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		String address = ex.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			requests.add(ex.getRequestURI().toString());
		}
		try {
			if (path.startsWith("/Download/")) {
				sendRange(ex, updatePackage);
			} else if (path.startsWith("/Live/")) {
				send(ex, 200, "HugoTv live stream " + path.substring(6) + "\n");
			} else if (path.startsWith("/Tv/")) {
				send(ex, 200, answer(path.substring(path.lastIndexOf('/') + 1), query, address,
						ex.getRequestHeaders().getFirst("Host")));
			} else {
				send(ex, 404, "");
			}
		} finally {
			ex.close();
		}
	}

	private synchronized String answer(String call, Map<String, String> q, String address, String host) {
		if (call.equals("Server")) {
			return "Status:" + settings.get("Status") + ",Edition:" + settings.get("Edition")
					+ ",ScrollText:" + settings.get("ScrollText")
					+ ",UpdateUrl:http://" + host + "/Download/HugoTv_" + settings.get("Edition") + ".apk"
					+ ",UpdateLog:" + settings.get("UpdateLog");
		}
		if (call.equals("Login")) {
			Account a = account(q.getOrDefault("DeviceId", ""));
			if (a.mid != 0 && a.buyTime != 0) {
				logins.put(address, a);
			} else {
				logins.remove(address);
			}
			return "MId:" + a.mid + ",IsBuy:" + a.isBuy + ",BuyTime:" + a.buyTime;
		}
		Account a = logins.get(address);
		if (a == null) {
			return "Info:NoLogin";
		}
		if (call.equals("GetClass")) {
			return String.join(",", classes);
		}
		if (call.equals("GetChannel")) {
			return String.join("\r\n", channels);
		}
		if (call.equals("PlayChannel")) {
			String[] nodes = plays.get(q.getOrDefault("ChannelId", ""));
			int point = Integer.parseInt(q.getOrDefault("Point", "0"));
			// Point 0 (auto) plays through node 1
			return "Info:" + (nodes == null ? "" : nodes[Math.max(point, 1) - 1]);
		}
		if (call.equals("GetUpdate")) {
			a.minutes++;
			return "Info:OK";
		}
		if (call.equals("GetPlayTime")) {
			return "Info:" + a.minutes;
		}
		return "Info:Unknown";
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int p = pair.indexOf('=');
				if (p != -1) {
					q.put(pair.substring(0, p), URLDecoder.decode(pair.substring(p + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static void sendRange(HttpExchange ex, byte[] body) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, body, 0, body.length);
			return;
		}
		String[] r = range.substring(6).split("-", 2);
		int from = Integer.parseInt(r[0]);
		int to = r[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(r[1]), body.length - 1);
		if (from >= body.length || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			send(ex, 416, new byte[0], 0, 0);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		send(ex, 206, body, from, to - from + 1);
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		send(ex, status, body, 0, body.length);
	}

	private static void send(HttpExchange ex, int status, byte[] body, int off, int len) throws IOException {
		ex.sendResponseHeaders(status, len == 0 ? -1 : len);
		if (len > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body, off, len);
			out.close();
		}
	}
}
