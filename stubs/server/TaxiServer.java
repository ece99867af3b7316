// Stand-in for the app's backend (the CARURL *.asp endpoints) and for the two outside URLs the app names
// (the offline-map package and the reverse geocoder, reached through the JVM proxy setting): written for this
// app from its callers; keeps its state in memory. Run: java stubs/server/TaxiServer.java [port]
package taxiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TaxiServer {

	public static final int RADIUS = 10000;		// metres: the farthest car a search or a group call finds
	public static final int MAX_CARS = 20;		// cars listed by one search at most
	public static final int REFERRAL_POINTS = 10;	// points an introducer gets for each new account

	public static class Account {
		public String mob, password, introducer, version = "", nicheng = "", area = "", qianming = "", userPic = "", profileMob = "";
		public int points;
		public String created = now();
	}

	public static class Taxi {
		public String carNo, driver, tel;
		public double lat, lng;	// WGS-84 degrees
		public int state;	// 0 free, 1 occupied (as read from taxis.txt)
		public int speed, direct;	// km/h (0 standing still), degrees from north, clockwise
	}

	public static class Place {
		public double lat, lng;	// BD-09 degrees, as the app sends them to the geocoder
		public String name;
	}

	public static class Search {
		public String posId, uid, isGPS, st, time = now();
		public int lat, lon;
		public List<String> carNos = new ArrayList<>();
	}

	public static class Order {
		public int id;
		public String mob, carNo, posId, status = "new", time = now();
	}

	public static class Rating {
		public String carNo, driverMob, star, post, place, customer, driveDate, date = now();
	}

	public static class Group {
		public String tag, mob, lat, lon, lat2, lon2, place, gotoPlace, needTime, fee, pinChe, created = now();
		public List<String> carNos = new ArrayList<>();
	}

	public static class Msg {
		public String tag, alias, txt, sendno, time = now();
	}

	public record Near(Taxi taxi, int dis) {}

	public final Map<String, Account> accounts = new LinkedHashMap<>();	// by upper-cased phone number
	public final Map<String, Taxi> taxis = new LinkedHashMap<>();		// by CarNo
	public final List<Place> places = new ArrayList<>();
	public final Map<String, Search> searches = new LinkedHashMap<>();	// by PosID
	public final List<Order> orders = new ArrayList<>();
	public final Map<String, List<Rating>> ratings = new LinkedHashMap<>();	// by CarNo, oldest first
	public final Map<String, Group> groups = new LinkedHashMap<>();		// by tag
	public final List<Msg> messages = new ArrayList<>();			// pushtodrv, in arrival order
	public final List<String> mapRanges = new ArrayList<>();		// Range of each map package GET, in arrival order
	public volatile Semaphore mapGate;	// when set, the map package's body goes out a kilobyte per permit (a slow line)
	private HttpServer http;

	/** Starts on port (0 = any free one); data files come from -Dtaxiserver.dir, else stubs/server. */
	public static TaxiServer start(int port) throws IOException {
		TaxiServer s = new TaxiServer();
		Path dir = Path.of(System.getProperty("taxiserver.dir", "stubs/server"));
		for (String line : Files.readAllLines(dir.resolve("taxis.txt"), UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.trim().split("\\s+");
			Taxi t = new Taxi();
			t.carNo = f[0]; t.driver = f[1]; t.tel = f[2];
			t.lat = Double.parseDouble(f[3]); t.lng = Double.parseDouble(f[4]); t.state = Integer.parseInt(f[5]);
			t.speed = Integer.parseInt(f[6]); t.direct = Integer.parseInt(f[7]);
			s.taxis.put(t.carNo, t);
		}
		for (String line : Files.readAllLines(dir.resolve("places.txt"), UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.trim().split("\\s+", 3);
			Place p = new Place();
			p.lat = Double.parseDouble(f[0]); p.lng = Double.parseDouble(f[1]); p.name = f[2];
			s.places.add(p);
		}
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		TaxiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("TaxiServer on http://127.0.0.1:" + s.port() + "/ (" + s.taxis.size() + " taxis, " + s.places.size() + " places)");
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			// A proxied request carries an absolute URI; getPath() is its path either way.
			String path = ex.getRequestURI().getPath();
			String file = path.substring(path.lastIndexOf('/') + 1), name = file.toLowerCase();
			if (path.startsWith("/download/map/") && name.endsWith(".zip")) {
				mapZip(ex, file);
				return;
			}
			Map<String, String> p = params(ex);
			String body;
			switch (name) {
			case "login.asp": body = login(p); break;
			case "userreg.asp": body = userReg(p); break;
			case "userresetpsw.asp": body = userResetPsw(p); break;
			case "userchginfo.asp": body = userChgInfo(p); break;
			case "getnearcarpos3.asp": body = getNearCarPos3(p); break;
			case "postorder.asp": body = postOrder(p); break;
			case "postdriverstar.asp": body = postDriverStar(p); break;
			case "getdriverpost.asp": body = getDriverPost(p, "POST".equals(ex.getRequestMethod())); break;
			case "getnearcarpush.asp": body = getNearCarPush(p); break;
			case "pushtodrv.asp": body = pushToDrv(p); break;
			case "geocoder": body = geocoder(p); break;
			default: send(ex, 404, "Not found: " + path); return;
			}
			send(ex, 200, body);
		} catch (RuntimeException e) {
			send(ex, 400, "Bad request: " + e);
		} finally {
			ex.close();
		}
	}

	// ---- accounts

	private String login(Map<String, String> p) {
		Account a = accounts.get(key(g(p, "Mob")));
		if (a == null || !a.password.equals(g(p, "Mima"))) return "0";
		a.version = g(p, "V");
		return "1";
	}

	/** 1 registered, 11 and the introducer credited, 10 but the introducer is unknown, 0 already registered. */
	private String userReg(Map<String, String> p) {
		String mob = key(g(p, "Mob")), mima = g(p, "Mima"), introducer = key(g(p, "Introducer"));
		if (mob.isEmpty() || mima.isEmpty()) return "-1";
		if (accounts.containsKey(mob)) return "0";
		Account a = new Account();
		a.mob = mob; a.password = mima; a.introducer = introducer;
		accounts.put(mob, a);
		if (introducer.isEmpty()) return "1";
		Account i = accounts.get(introducer);
		if (i == null || i == a) return "10";
		i.points += REFERRAL_POINTS;
		return "11";
	}

	private String userResetPsw(Map<String, String> p) {
		Account a = accounts.get(key(g(p, "Mob")));
		if (a == null) return "0";
		if (g(p, "Mima").isEmpty()) return "-1";
		a.password = g(p, "Mima");
		return "1";
	}

	/** The account is named by User (the login), else by Mob; Mob is kept as the profile's phone. */
	private String userChgInfo(Map<String, String> p) {
		String user = key(g(p, "User"));
		Account a = accounts.get(user.isEmpty() ? key(g(p, "Mob")) : user);
		if (a == null) return "0";
		a.nicheng = g(p, "Nicheng"); a.area = g(p, "Area"); a.qianming = g(p, "Qianming");
		a.userPic = g(p, "User_pic"); a.profileMob = g(p, "Mob");
		if (!g(p, "Mima").isEmpty()) a.password = g(p, "Mima");
		return "1";
	}

	// ---- cars, orders, ratings

	/** A car is occupied when taxis.txt says so or when an order has booked it. */
	public int state(Taxi t) {
		if (t.state != 0) return 1;
		for (Order o : orders)
			if (o.carNo.equals(t.carNo) && "new".equals(o.status)) return 1;
		return 0;
	}

	/** Cars within RADIUS of the WGS-84 E6 point, nearest first; only free ones unless all. */
	public List<Near> near(int latE6, int lonE6, boolean all) {
		List<Near> list = new ArrayList<>();
		for (Taxi t : taxis.values()) {
			int dis = (int) Math.round(distance(latE6 / 1e6, lonE6 / 1e6, t.lat, t.lng));
			if (dis <= RADIUS && (all || state(t) == 0)) list.add(new Near(t, dis));
		}
		list.sort(Comparator.comparingInt(Near::dis));
		return list.size() > MAX_CARS ? list.subList(0, MAX_CARS) : list;
	}

	/** st=0 free cars only, any other st all cars; Lat/Lon are taken as WGS-84 E6 (see SearchActivity). */
	private String getNearCarPos3(Map<String, String> p) {
		Search s = new Search();
		s.posId = String.valueOf(searches.size() + 1);
		s.uid = g(p, "uid"); s.isGPS = g(p, "isGPS"); s.st = g(p, "st");
		s.lat = Integer.parseInt(g(p, "Lat")); s.lon = Integer.parseInt(g(p, "Lon"));
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>\n");
		for (Near n : near(s.lat, s.lon, !"0".equals(s.st))) {
			Taxi t = n.taxi();
			s.carNos.add(t.carNo);
			x.append("<ResultBack>").append(tag("Result", "OK")).append(tag("PosID", s.posId))
				.append(tag("CarNo", t.carNo)).append(tag("Driver", t.driver)).append(tag("Tel", t.tel))
				.append(tag("Lat", Math.round(t.lat * 1e6))).append(tag("Lon", Math.round(t.lng * 1e6)))
				.append(tag("LastTime", s.time)).append(tag("Dis", n.dis())).append(tag("Speed", t.speed))
				.append(tag("Direct", t.direct)).append(tag("State", state(t))).append("</ResultBack>\n");
		}
		searches.put(s.posId, s);
		return x.append("</Root>").toString();
	}

	/** Books the car for the user: 1 stored, 0 unknown car or no user. */
	private String postOrder(Map<String, String> p) {
		if (!taxis.containsKey(g(p, "CarNo")) || key(g(p, "Mob")).isEmpty()) return "0";
		Order o = new Order();
		o.id = orders.size() + 1; o.mob = key(g(p, "Mob")); o.carNo = g(p, "CarNo"); o.posId = g(p, "PosID");
		orders.add(o);
		return "1";
	}

	private String postDriverStar(Map<String, String> p) {
		float star;
		try {
			star = Float.parseFloat(g(p, "Star"));
		} catch (NumberFormatException e) {
			return "0";
		}
		if (g(p, "CarNo").isEmpty() || star <= 0 || star > 5) return "0";
		Rating r = new Rating();
		r.carNo = g(p, "CarNo"); r.driverMob = g(p, "DriverMob"); r.star = g(p, "Star"); r.post = g(p, "Post");
		r.place = g(p, "Place"); r.customer = g(p, "Customer"); r.driveDate = g(p, "DriveDate");
		ratings.computeIfAbsent(r.carNo, k -> new ArrayList<>()).add(r);
		return "1";
	}

	/** The car's ratings, newest first; the POST form answers -1 when there are none. */
	private String getDriverPost(Map<String, String> p, boolean post) {
		List<Rating> list = ratings.getOrDefault(g(p, "CarNo"), List.of());
		if (post && list.isEmpty()) return "-1";
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>\n");
		for (int i = list.size() - 1; i >= 0; i--) {
			Rating r = list.get(i);
			x.append("<ResultBack>").append(tag("Result", "OK")).append(tag("Post", r.post)).append(tag("Date", r.date))
				.append(tag("Star", r.star)).append(tag("Place", r.place)).append(tag("DriveTime", r.driveDate))
				.append(tag("Customer", r.customer)).append("</ResultBack>\n");
		}
		return x.append("</Root>").toString();
	}

	// ---- group calls and chat

	/** Opens group call tag with the free cars near Lat2/Lon2 (WGS-84 E6): 1, or 0 when none is near. */
	private String getNearCarPush(Map<String, String> p) {
		if (g(p, "tag").isEmpty()) return "-1";
		List<Near> cars = near(Integer.parseInt(g(p, "Lat2")), Integer.parseInt(g(p, "Lon2")), false);
		if (cars.isEmpty()) return "0";
		Group gr = new Group();
		gr.tag = g(p, "tag"); gr.mob = key(g(p, "Mob")); gr.lat = g(p, "Lat"); gr.lon = g(p, "Lon");
		gr.lat2 = g(p, "Lat2"); gr.lon2 = g(p, "Lon2"); gr.place = g(p, "Place"); gr.gotoPlace = g(p, "GotoPlace");
		gr.needTime = g(p, "NeedTime"); gr.fee = g(p, "Fee"); gr.pinChe = g(p, "PinChe");
		for (Near n : cars) gr.carNos.add(n.taxi().carNo);
		groups.put(gr.tag, gr);
		return "1";
	}

	private String pushToDrv(Map<String, String> p) {
		Msg m = new Msg();
		m.tag = g(p, "tag"); m.alias = g(p, "alias"); m.txt = g(p, "txt"); m.sendno = g(p, "sendno");
		if (m.txt.isEmpty()) return "err-消息为空";
		if (m.tag.isEmpty() && m.alias.isEmpty()) return "err-没有指定打车群或司机";
		if (!m.tag.isEmpty() && !groups.containsKey(m.tag)) return "err-打车群不存在或已过期";
		messages.add(m);
		return "1";
	}

	// ---- outside URLs

	/** Reverse geocoder: location=lat,lng (BD-09 degrees) → formatted_address of the nearest place. */
	private String geocoder(Map<String, String> p) {
		String[] ll = g(p, "location").split(",");
		Place best = null;
		if (ll.length == 2) {
			double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
			for (Place pl : places)
				if (best == null || distance(lat, lng, pl.lat, pl.lng) < distance(lat, lng, best.lat, best.lng)) best = pl;
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<GeocoderSearchResponse>\n"
			+ (best == null ? "<status>INVALID_PARAMETERS</status>\n"
				: "<status>OK</status>\n<result>" + tag("formatted_address", best.name) + "</result>\n")
			+ "</GeocoderSearchResponse>";
	}

	/** A small zip built in memory: folder <name>/ with readme.txt and tiles.dat; HEAD, GET and Range. */
	private void mapZip(HttpExchange ex, String name) throws IOException {
		String dir = name.substring(0, name.length() - 4) + "/";
		byte[] tiles = new byte[8192];
		new Random(name.hashCode()).nextBytes(tiles);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			zipEntry(z, dir, new byte[0]);
			zipEntry(z, dir + "readme.txt", ("Offline map package " + name + "\n").getBytes(UTF_8));
			zipEntry(z, dir + "tiles.dat", tiles);
		}
		byte[] data = b.toByteArray();
		long total = data.length, from = 0, to = total - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split(",")[0].trim().split("-", 2);
			if (r[0].isEmpty()) from = Math.max(0, total - Long.parseLong(r[1]));
			else if (!r[1].isEmpty()) { from = Long.parseLong(r[0]); to = Math.min(to, Long.parseLong(r[1])); }
			else from = Long.parseLong(r[0]);
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
		}
		long len = to - from + 1;
		ex.getResponseHeaders().set("Content-Type", "application/zip");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		mapRanges.add(range);
		ex.sendResponseHeaders(code, len);
		for (int i = (int) from; i <= to; i += 1024) {
			if (mapGate != null) mapGate.acquireUninterruptibly();
			ex.getResponseBody().write(data, i, (int) Math.min(1024, to + 1 - i));
			ex.getResponseBody().flush();
		}
	}

	private static void zipEntry(ZipOutputStream z, String name, byte[] data) throws IOException {
		ZipEntry e = new ZipEntry(name);
		e.setTime(1356998400000L);	// fixed, so every build of the package is the same bytes
		z.putNextEntry(e);
		z.write(data);
		z.closeEntry();
	}

	// ---- helpers

	/** Query and form fields merged, names case-insensitive (as the app's CarNo/CARNO needs). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		parse(ex.getRequestURI().getRawQuery(), p);
		parse(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
		return p;
	}

	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8);
			if (!k.isEmpty()) p.putIfAbsent(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	private static String g(Map<String, String> p, String name) {
		return p.getOrDefault(name, "");
	}

	private static String key(String mob) {
		return mob.trim().toUpperCase();
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", (body.startsWith("<") ? "text/xml" : "text/plain") + "; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
	}

	private static String tag(String name, Object text) {
		String t = String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + t + "</" + name + ">";
	}

	/** Metres between two points in degrees (haversine). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
			+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}
}
