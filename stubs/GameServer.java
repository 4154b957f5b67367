// Stand-in for the game's online server (services/adapter/1052), which cannot be had. It serves every
// service the client calls over HTTP on 127.0.0.1, with ServiceWorker's codec, on state held in memory
// (lost when it stops). Host side, Java SE 8.
//   java -cp <game jar> [-Dsms.outbox=sms-outbox.txt] [-Dhotc=.. -Dhclabel=.. -Dhclink=..] GameServer <port>
// The phone-validation PIN goes "by SMS" to the same outbox file as the SMS centre stand-in (SmsCentre).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.*;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class GameServer {
	static final String PREFIX = "/services/adapter/1052/";
	static final int[] LEVELS = { 0, 28500, 48000, 60000, 120000 }; // GameMenu.levelThresholds
	static final int SEATS = 16;
	static final String[] BOARDS = { "PT", "This period", "LT", "All time" };
	static final Object[][] TROPHIES = { { 20203, "", "3" }, { 20204, "Good Friend", "4" },
			{ 20705, "Explorer", "2" }, { 20806, "Champion", "1" }, { 20907, "Coin Hoarder", "0" } };
	static final Random rnd = new Random();
	static final Map<String, Account> accounts = new HashMap<>(); // upper-case name -> account
	static final Map<Object, Account> tokens = new HashMap<>();
	static final Map<Object, Object> lastUcnt = new HashMap<>(); // token -> last reported ucnt
	static final List<Cafe> cafes = new ArrayList<>();
	static final Map<String, Map<Account, Integer>> boards = new HashMap<>();

	static class Account {
		String name, pin, phone;
		Hashtable props; // null = no avatar
		Vector inv;
		int scr;
		Cafe cafe;
	}

	static class Cafe {
		int id;
		String name, passcode;
		int sc, le = 1, nt;
		List<Account> members = new ArrayList<>();
	}

	static class Fail extends Exception {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		for (int i = 0; i < BOARDS.length; i += 2) {
			boards.put(BOARDS[i], new LinkedHashMap<>());
		}
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext(PREFIX, GameServer::handle);
		s.start();
		System.out.println("GameServer: WG-ServerUrl=http://127.0.0.1:" + port + "/");
	}

	static synchronized void handle(HttpExchange x) throws IOException {
		int http = 200;
		Hashtable res = new Hashtable();
		try {
			if (!x.getRequestMethod().equals("POST")) {
				throw new IOException("not POST");
			}
			Hashtable q = (Hashtable) ServiceWorker.read(new DataInputStream(x.getRequestBody()));
			boolean chain = q.get("*chain*") instanceof String[];
			String[] steps = chain ? (String[]) q.get("*chain*")
					: new String[] { x.getRequestURI().getPath().substring(PREFIX.length()) };
			res.put("retc", 0);
			for (String step : steps) {
				String svc = step.startsWith("/") ? step.substring(1) : step;
				Hashtable r = new Hashtable();
				int code = 0;
				try {
					call(svc, q, r);
				} catch (Fail f) {
					code = f.code;
					r.put("msg", f.getMessage());
				} catch (Throwable e) { // also an Error, so that the client gets an answer
					code = 500;
					r.put("msg", "Server error: " + e);
				}
				Account a = tokens.get(q.containsKey("tok") ? q.get("tok") : r.get("tok"));
				String line = svc + " [" + (a != null ? a.name : str(q, q.containsKey("un") ? "un" : "accountName")) + "] -> retc=" + code + " " + show(r);
				System.out.println(line.length() > 400 ? line.substring(0, 400) + "..." : line);
				if (code != 0) {
					res.put("retc", code);
					res.put("msg", r.get("msg"));
					break;
				}
				if (chain) {
					res.put("/" + svc, r);
				} else {
					res.putAll(r);
				}
			}
		} catch (Exception e) {
			http = 400;
			System.out.println("bad request: " + e);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (http == 200) {
			ServiceWorker.write(new DataOutputStream(buf), res);
		}
		x.getResponseHeaders().set("Content-Type", "application/octet-stream");
		x.sendResponseHeaders(http, buf.size() > 0 ? buf.size() : -1);
		x.getResponseBody().write(buf.toByteArray());
		x.close();
	}

	static void call(String svc, Hashtable q, Hashtable r) throws Exception {
		Account a;
		Cafe c;
		switch (svc) {
		case "reg/newAccount":
			String name = str(q, "accountName"), un = name;
			if (name.isEmpty()) {
				throw new Fail(104, "Please enter a name.");
			}
			for (int i = 2; accounts.containsKey(un.toUpperCase()); i++) {
				if (!Boolean.TRUE.equals(q.get("var"))) {
					throw new Fail(103, "This name is taken.");
				}
				un = name + i;
			}
			a = new Account();
			a.name = un;
			accounts.put(un.toUpperCase(), a);
			r.put("tok", token(a));
			if (!un.equals(name)) {
				r.put("un", un);
			}
			return;
		case "account/login":
			a = accounts.get(str(q, "un").toUpperCase());
			if (a == null) {
				throw new Fail(100, "Unknown user name.");
			}
			if (a.pin == null) {
				throw new Fail(101, "This account has no PIN yet.");
			}
			if (!a.pin.equals(str(q, "pin"))) {
				throw new Fail(102, "Wrong PIN.");
			}
			r.put("tok", token(a));
			return;
		case "account/validateAccountWithPhoneNumber":
			a = account(q);
			if (str(q, "fph").isEmpty()) {
				throw new Fail(105, "Please enter a phone number.");
			}
			a.phone = str(q, "fph");
			a.pin = String.format("%04d", rnd.nextInt(10000));
			sms(a.phone, "Your Word Game PIN for " + a.name + " is " + a.pin);
			r.put("vm", "outofband");
			return;
		case "account/isAccountValidated":
			a = account(q);
			r.put("val", a.pin != null);
			if (a.pin != null) {
				r.put("pin", a.pin);
			}
			return;
		case "avatar/getAvatar":
			r.put("prof", prof(avatar(account(q)), true));
			return;
		case "avatar/createAvatar":
			a = account(q);
			if (a.props != null && !Boolean.TRUE.equals(q.get("del"))) {
				throw new Fail(1951, "You already have an avatar.");
			}
			Hashtable p = (Hashtable) q.get("prof");
			a.props = new Hashtable((Map) p.get("props"));
			a.props.remove("scr");
			a.inv = p.get("inv") != null ? new Vector((Vector) p.get("inv")) : new Vector();
			a.scr = 0;
			return;
		case "avatar/updateAvatar":
			a = avatar(account(q));
			Hashtable ch = (Hashtable) ((Hashtable) q.get("prof")).get("change");
			if (ch.get("props") != null) {
				a.props.putAll((Map) ch.get("props"));
				a.props.remove("scr");
			}
			if (ch.get("inv") != null) {
				for (Object o : (Vector) ch.get("inv")) {
					Object tag = ((Hashtable) o).get("tag");
					a.inv.removeIf(e -> ((Hashtable) e).get("tag").equals(tag));
					a.inv.add(o);
				}
			}
			return;
		case "stats/reportStats":
			a = avatar(account(q));
			if (q.get("ucnt") != null && q.get("ucnt").equals(lastUcnt.put(q.get("tok"), q.get("ucnt")))) {
				return; // a repeat counts once
			}
			int chips = (Integer) q.get("chips");
			a.scr += chips;
			if ((c = a.cafe) != null) {
				c.sc += chips;
				while (c.le < 5 && c.sc - c.nt >= LEVELS[c.le]) {
					c.nt += LEVELS[c.le++];
				}
			}
			Hashtable data = (Hashtable) q.get("data");
			for (String nm : boards.keySet()) {
				Hashtable t = data != null ? (Hashtable) data.get(nm) : null;
				if (t != null) {
					int sum = 0;
					for (Object row : (Vector) t.get("table")) {
						Integer[] v = (Integer[]) ((Hashtable) row).get(nm + "-SC");
						for (int i = 0; v != null && i < v.length; i++) {
							sum += v[i];
						}
					}
					boards.get(nm).merge(a, sum, Integer::sum);
				}
			}
			return;
		case "cafe/createCafe":
			a = account(q);
			name = str(q, "name");
			if (name.isEmpty() || name.length() > 24) {
				throw new Fail(1201, "Café names have 1 to 24 characters.");
			}
			if (findCafe(name) != null) {
				throw new Fail(1200, "This café name is taken.");
			}
			if (a.props == null) {
				throw new Fail(1202, "You need an avatar to open a café.");
			}
			join(a, newCafe(name));
			cafe(a, q, r);
			return;
		case "cafe/joinCafe":
			a = avatar(account(q));
			String pc = str(q, "passcode");
			if (!pc.isEmpty()) {
				c = cafes.stream().filter(k -> k.passcode.equals(pc)).findFirst()
						.orElseThrow(() -> new Fail(1204, "No café has this code."));
				if (c != a.cafe && c.members.size() >= SEATS) {
					throw new Fail(1205, "This café is full.");
				}
			} else {
				// a random other café with room; else stay, or open one named after the player
				List<Cafe> room = new ArrayList<>();
				for (Cafe k : cafes) {
					if (k != a.cafe && k.members.size() < SEATS) {
						room.add(k);
					}
				}
				if (!room.isEmpty()) {
					c = room.get(rnd.nextInt(room.size()));
				} else if ((c = a.cafe) == null) {
					name = a.name.length() > 20 ? a.name.substring(0, 20) : a.name;
					String n = name;
					for (int i = 2; findCafe(n) != null; i++) {
						n = name + i;
					}
					c = newCafe(n);
				}
			}
			join(a, c);
			cafe(a, q, r);
			return;
		case "cafe/getCafe":
			if ((a = account(q)).cafe == null) {
				throw new Fail(1208, "You are not in a café.");
			}
			cafe(a, q, r);
			return;
		case "misc/getHotChocolate":
			account(q);
			if (System.getProperty("hotc") != null) {
				r.put("hotc", System.getProperty("hotc"));
				if (System.getProperty("hclabel") != null && System.getProperty("hclink") != null) {
					r.put("hclabel", System.getProperty("hclabel"));
					r.put("hclink", System.getProperty("hclink"));
				}
			}
			return;
		case "cafe/getTrophyNames":
			Vector tro = new Vector();
			for (Object[] t : TROPHIES) {
				Hashtable h = new Hashtable();
				h.put("tag", t[0]);
				h.put("name", t[1]);
				h.put("desc", t[2]);
				tro.add(h);
			}
			r.put("tro", tro);
			return;
		case "stats/getLeaderBoardList":
			account(q);
			Vector lb = new Vector();
			for (int i = 0; i < BOARDS.length; i += 2) {
				Hashtable h = new Hashtable();
				h.put("nm", BOARDS[i]);
				h.put("tl", BOARDS[i + 1]);
				h.put("gid", 1);
				lb.add(h);
			}
			r.put("lb", lb);
			return;
		case "stats/getLeaderBoard":
			a = account(q);
			Hashtable tables = new Hashtable();
			for (String nm : str(q, "table").split(",")) {
				Map<Account, Integer> b = boards.get(nm.trim().toUpperCase());
				if (b != null) {
					tables.put(nm.trim().toUpperCase(), board(b, a, num(q, "maxtop", 5), num(q, "maxadj", 3)));
				}
			}
			r.put("tables", tables);
			return;
		default:
			throw new Fail(404, "Unknown service " + svc);
		}
	}

	// the top rows, then maxadj rows around the player; columns rank, name, score
	static Hashtable board(Map<Account, Integer> b, Account a, int top, int adj) {
		List<Account> order = new ArrayList<>(b.keySet());
		order.sort((x, y) -> b.get(y) - b.get(x));
		List<Integer> idx = new ArrayList<>();
		for (int i = 0; i < order.size() && i < top; i++) {
			idx.add(i);
		}
		int p = order.indexOf(a);
		if (p >= top) {
			for (int i = Math.max(top, Math.min(p - adj / 2, order.size() - adj)), e = i + adj; i < e && i < order.size(); i++) {
				idx.add(i);
			}
		}
		int n = idx.size();
		Integer[] rank = new Integer[n], score = new Integer[n];
		String[] name = new String[n];
		for (int i = 0; i < n; i++) {
			rank[i] = idx.get(i) + 1;
			name[i] = order.get(idx.get(i)).name;
			score[i] = b.get(order.get(idx.get(i)));
		}
		Vector cols = new Vector();
		cols.add(one("rank", rank));
		cols.add(one("name", name));
		cols.add(one("score", score));
		Hashtable t = one("cols", 3);
		t.put("rows", n);
		t.put("table", cols);
		return t;
	}

	// café data of the player's café: cafeid, passcode, name, pr {sc, le, nt}, ava when ia
	static void cafe(Account a, Hashtable q, Hashtable r) {
		Cafe c = a.cafe;
		r.put("cafeid", c.id);
		r.put("passcode", c.passcode);
		r.put("name", c.name);
		Hashtable pr = one("sc", c.sc);
		pr.put("le", c.le);
		pr.put("nt", c.nt);
		r.put("pr", pr);
		if (Boolean.TRUE.equals(q.get("ia"))) {
			Vector ava = new Vector();
			int max = num(q, "max", 0);
			for (Account m : c.members) {
				if (m.props != null && (m != a || !Boolean.FALSE.equals(q.get("sf"))) && (max <= 0 || ava.size() < max)) {
					Hashtable e = prof(m, !Boolean.FALSE.equals(q.get("inv")));
					e.put("name", m.name);
					ava.add(e);
				}
			}
			r.put("ava", ava);
		}
	}

	static Hashtable prof(Account m, boolean inv) {
		Hashtable props = new Hashtable(m.props);
		props.put("scr", m.scr);
		Hashtable e = one("props", props);
		if (inv) {
			e.put("inv", m.inv);
		}
		return e;
	}

	static Cafe newCafe(String name) {
		Cafe c = new Cafe();
		c.id = cafes.size() + 1;
		c.name = name;
		do {
			c.passcode = String.format("%06d", rnd.nextInt(1000000));
		} while (cafes.stream().anyMatch(k -> k.passcode.equals(c.passcode)));
		cafes.add(c);
		return c;
	}

	static Cafe findCafe(String name) {
		return cafes.stream().filter(k -> k.name.equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	static void join(Account a, Cafe c) {
		if (a.cafe != null) {
			a.cafe.members.remove(a);
		}
		a.cafe = c;
		c.members.add(a);
	}

	static String token(Account a) {
		String t = Long.toString(rnd.nextLong() & Long.MAX_VALUE, 36);
		tokens.put(t, a);
		return t;
	}

	static Account account(Hashtable q) throws Fail {
		Account a = tokens.get(q.get("tok"));
		if (a == null) {
			throw new Fail(3, "Your account is not known here. Please register again.");
		}
		return a;
	}

	static Account avatar(Account a) throws Fail {
		if (a.props == null) {
			throw new Fail(1950, "You have no avatar yet.");
		}
		return a;
	}

	static Hashtable one(String k, Object v) {
		Hashtable h = new Hashtable();
		h.put(k, v);
		return h;
	}

	static String str(Hashtable q, String k) {
		return q.get(k) != null ? q.get(k).toString().trim() : "";
	}

	static int num(Hashtable q, String k, int def) {
		return q.get(k) instanceof Integer ? (Integer) q.get(k) : def;
	}

	// the same outbox line as SmsCentre
	static void sms(String to, String text) throws IOException {
		String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + " to=" + to + " text="
				+ text.replace("\n", "\\n");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8")) {
			w.write(line + "\n");
		}
		System.out.println("SMS " + line);
	}

	static String show(Object o) {
		if (o instanceof Object[]) {
			return Arrays.toString((Object[]) o);
		}
		if (o instanceof Map) {
			StringJoiner j = new StringJoiner(", ", "{", "}");
			for (Object k : new TreeSet(((Map) o).keySet())) {
				j.add(k + "=" + show(((Map) o).get(k)));
			}
			return j.toString();
		}
		if (o instanceof List) {
			StringJoiner j = new StringJoiner(", ", "[", "]");
			for (Object e : (List) o) {
				j.add(show(e));
			}
			return j.toString();
		}
		return String.valueOf(o);
	}
}
