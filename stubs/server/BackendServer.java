/*
 * Replacement for the app's PHP backend (stubs/): a small HTTP server on loopback, plain JDK,
 * that keeps its data in memory and answers the endpoints the app calls, as JSON objects with
 * code and msg. Start it from the project's root:  java stubs/server/BackendServer.java [port]
 * (the port defaults to 18080, the one that the string app_baseurl names). Tests start it
 * in-process and put in the data that no job of the app creates (line infos, check-ins).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {
	public static final int DEFAULT_PORT = 18080;
	static final int PAGE_SIZE = 20;
	static final int FREE_LOOKUPS_PER_DAY = 3;
	static final List<String> PLACE = Arrays.asList("fromprovince", "fromcity", "fromcounty",
			"toprovince", "tocity", "tocounty");
	static final Map<String, List<String>> FIELDS = new HashMap<>();
	static {
		FIELDS.put("goods", join(PLACE, "goodtype", "goodamount", "carlong", "cartype", "fee"));
		FIELDS.put("trucks", join(PLACE, "carlong", "cartype", "carload", "carnumber"));
		FIELDS.put("lines", join(PLACE, "title", "carlong", "cartype", "startime", "course", "mark"));
	}

	private final HttpServer http;
	private final File www;
	private final List<Map<String, Object>> infos = new ArrayList<>();
	private final List<Map<String, Object>> checkins = new ArrayList<>();
	private final List<Map<String, String>> users = new ArrayList<>();
	/** user and day -> the aids of other users' infos whose contacts the user looked up */
	private final Map<String, Set<Object>> lookups = new HashMap<>();
	private int nextId = 1;

	public BackendServer(int port, File root) throws IOException {
		www = new File(root, "www");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new BackendServer(port, new File("stubs/server"));
		System.out.println("backend listening on http://localhost:" + port + "/");
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized void clear() {
		infos.clear();
		checkins.clear();
		users.clear();
		lookups.clear();
		nextId = 1;
	}

	/** Puts in an info of the type (goods, trucks, lines) for the user; keyValues are field, value pairs. */
	public synchronized int addInfo(String type, String userid, String... keyValues) {
		Map<String, String> fields = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2)
			fields.put(keyValues[i], keyValues[i + 1]);
		return (Integer) store(type, userid, fields).get("aid");
	}

	/** Makes an account, bound to the QQ openid when one is given; answers its authkey. */
	public synchronized String addUser(String username, String password, String realname, String mobile,
			String openid) {
		Map<String, String> account = new HashMap<>();
		account.put("username", username);
		account.put("password", password);
		account.put("realname", realname);
		account.put("mobile", mobile);
		account.put("openid", openid);
		account.put("authkey", UUID.randomUUID().toString());
		users.add(account);
		return account.get("authkey");
	}

	/** Puts in a check-in of the user. */
	public synchronized void addCheckin(String userid, String province, String city, String county) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("id", nextId++);
		row.put("userid", userid);
		row.put("province", province);
		row.put("city", city);
		row.put("county", county);
		row.put("signtime", now());
		checkins.add(row);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
		p.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		byte[] body;
		String type = "application/json; charset=utf-8";
		if (path.startsWith("www/") && !path.contains("..") && new File(www, path.substring(4)).isFile()) {
			body = Files.readAllBytes(new File(www, path.substring(4)).toPath());
			type = "text/html; charset=utf-8";
		} else {
			Map<String, Object> reply = reply(path, p);
			if (reply == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			body = json(reply).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Map<String, Object> reply(String path, Map<String, String> p) {
		Map<String, String> user = byKey(p.get("authkey"));
		switch (path) {
		case "info_pages.php":
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> info : infos) {
				boolean match = info.get("type").equals(p.get("infotype"));
				for (String key : Arrays.asList("fromprovince", "fromcity", "toprovince", "tocity", "userid"))
					match &= isEmpty(p.get(key)) || p.get(key).equals(info.get(key));
				if (match) {
					Map<String, Object> row = new LinkedHashMap<>(info);
					row.remove("type");
					if (!"lines".equals(info.get("type"))) {
						row.remove("linkman");
						row.remove("phone");
					}
					rows.add(row);
				}
			}
			return page(rows, "aid", p.get("last_id"));
		case "info_details.php":
			if (user == null)
				return result(-10, "请先登录");
			Map<String, Object> info = find(p.get("aid"));
			if (info == null)
				return result(-1, "信息不存在");
			if (!info.get("userid").equals(user.get("username"))) {
				Set<Object> seen = lookups.computeIfAbsent(user.get("username") + " " + now().substring(0, 10),
						k -> new HashSet<>());
				if (!seen.contains(info.get("aid")) && seen.size() >= FREE_LOOKUPS_PER_DAY)
					return result(-20, "今天的免费查看次数已经用完");
				seen.add(info.get("aid"));
			}
			Map<String, Object> contact = new LinkedHashMap<>();
			contact.put("linkman", info.get("linkman"));
			contact.put("phone", info.get("phone"));
			return result(0, "", "infos", Arrays.asList(contact));
		case "republish.php":
			if (user == null)
				return result(-10, "请先登录");
			Map<String, Object> old = find(p.get("oldid"));
			if (old == null || !old.get("userid").equals(user.get("username")))
				return result(-1, "只能重发自己发布的信息");
			Map<String, Object> copy = new LinkedHashMap<>(old);
			copy.put("aid", nextId++);
			copy.put("pubdate", now());
			infos.add(copy);
			return result(0, "信息重发成功");
		case "mytrace.php":
			if (user == null)
				return result(-10, "请先登录");
			List<Map<String, Object>> mine = new ArrayList<>();
			for (Map<String, Object> checkin : checkins)
				if (checkin.get("userid").equals(user.get("username")))
					mine.add(checkin);
			return page(mine, "id", p.get("last_id"));
		case "publish.php":
			if (user == null)
				return result(-10, "请先登录");
			Map<String, String> form = parse(decode(p.get("postr")));
			if (!FIELDS.containsKey(p.get("infotype")) || "lines".equals(p.get("infotype"))
					|| isEmpty(form.get("fromprovince")) || isEmpty(form.get("toprovince")))
				return result(-1, "请填写完整的出发地和目的地");
			form.put("linkman", decode(p.get("linkman")));
			form.put("phone", p.get("phone"));
			store(p.get("infotype"), user.get("username"), form);
			return result(0, "信息发布成功");
		case "register.php":
			Map<String, String> reg = parse(decode(p.get("postr")));
			if (isEmpty(reg.get("username")) || isEmpty(reg.get("password")))
				return result(-1, "用户名和密码不能为空");
			for (Map<String, String> u : users)
				if (u.get("username").equals(reg.get("username")))
					return result(-1, "用户名已被注册");
			addUser(reg.get("username"), reg.get("password"), reg.getOrDefault("realname", ""),
					reg.getOrDefault("mobile", ""), reg.getOrDefault("openid", ""));
			return result(0, "注册成功");
		case "login.php":
			for (Map<String, String> u : users) {
				boolean byPassword = !isEmpty(p.get("username")) && u.get("username").equals(p.get("username"))
						&& u.get("password").equals(p.get("password"));
				boolean byOpenid = !isEmpty(p.get("openid")) && p.get("openid").equals(u.get("openid"));
				if (byPassword || byOpenid)
					return result(0, "登录成功", "username", u.get("username"), "authkey", u.get("authkey"),
							"realname", u.get("realname"), "mobile", u.get("mobile"));
			}
			return result(-1, "用户名或密码错误");
		default:
			return null;
		}
	}

	private Map<String, Object> store(String type, String userid, Map<String, String> fields) {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("aid", nextId++);
		info.put("type", type);
		info.put("userid", userid);
		info.put("pubdate", now());
		for (String key : join(FIELDS.get(type), "linkman", "phone"))
			info.put(key, fields.getOrDefault(key, ""));
		infos.add(info);
		return info;
	}

	/** Newest first, PAGE_SIZE at most, only ids below lastId when it is positive. */
	private static Map<String, Object> page(List<Map<String, Object>> rows, String idKey, String lastId) {
		int before = isEmpty(lastId) ? -1 : Integer.parseInt(lastId);
		List<Map<String, Object>> page = new ArrayList<>();
		for (int i = rows.size() - 1; i >= 0 && page.size() < PAGE_SIZE; i--)
			if (before <= 0 || (Integer) rows.get(i).get(idKey) < before)
				page.add(rows.get(i));
		Object last = page.isEmpty() ? before : page.get(page.size() - 1).get(idKey);
		return result(0, "", "infos", page, "last_id", last);
	}

	private Map<String, Object> find(String aid) {
		for (Map<String, Object> info : infos)
			if (String.valueOf(info.get("aid")).equals(aid))
				return info;
		return null;
	}

	private Map<String, String> byKey(String authkey) {
		for (Map<String, String> u : users)
			if (!isEmpty(authkey) && u.get("authkey").equals(authkey))
				return u;
		return null;
	}

	private static Map<String, Object> result(int code, String msg, Object... keyValues) {
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("code", code);
		reply.put("msg", msg);
		for (int i = 0; i < keyValues.length; i += 2)
			reply.put((String) keyValues[i], keyValues[i + 1]);
		return reply;
	}

	/** An empty value, or the "null" that the app sends for a missing one, filters nothing. */
	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty() || value.equals("null");
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&"))
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
		return map;
	}

	private static String decode(String value) {
		return value == null ? "" : URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static List<String> join(List<String> first, String... more) {
		List<String> all = new ArrayList<>(first);
		all.addAll(Arrays.asList(more));
		return all;
	}

	private static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder out = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return out.append('}').toString();
		}
		if (value instanceof List) {
			StringBuilder out = new StringBuilder("[");
			for (Object item : (List<?>) value)
				out.append(out.length() > 1 ? "," : "").append(json(item));
			return out.append(']').toString();
		}
		if (value instanceof Integer)
			return value.toString();
		StringBuilder out = new StringBuilder("\"");
		for (char c : String.valueOf(value).toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return out.append('"').toString();
	}
}
