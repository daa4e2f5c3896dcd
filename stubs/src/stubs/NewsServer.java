package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Stand-in for the news service the MIDlet talks to: the API host s.newsapp.example (register,
 * login, heartbeat, describe, weather, isnewest; answers are &lt;resp&gt; documents as
 * unnamed.ResponseParser reads them) and the web hosts (news.newsapp.example, wap.newsapp.example
 * or any other: WML/XHTML pages, the follow settings page gzh.aspx, channel and news pages,
 * generated PNG images). Requests come through the gateway with X-Online-Host naming the real
 * host, or directly. Everything comes from the data folder (see stubs/data/README), read again on
 * every request; users.txt, readlog.txt and shares.txt are written there.
 * Usage: java stubs.NewsServer [port [dataDir]] (defaults 8080, stubs/data).
 */
public class NewsServer {
	static final String API_HOST = "s.newsapp.example";
	static final String NEWS_HOST = "http://news.newsapp.example";
	private final File data;
	private final Random random = new Random();
	private int hits;

	NewsServer(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("NewsServer on http://127.0.0.1:" + port + "/");
		Thread.sleep(Long.MAX_VALUE);
	}

	/** Starts the server on 127.0.0.1 (port 0: a free port) and returns the bound port. */
	public static int start(int port, File dataDir) throws IOException {
		final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final NewsServer server = new NewsServer(dataDir);
		Thread accept = new Thread("NewsServer") {
			public void run() {
				while (true) {
					try {
						final Socket s = socket.accept();
						Thread t = new Thread("NewsServer request") {
							public void run() {
								server.serve(s);
							}
						};
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		return socket.getLocalPort();
	}

	/** One HTTP/1.x exchange per connection. */
	void serve(Socket s) {
		Exchange ex = new Exchange();
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] line = readLine(in).split(" ");
			ex.method = line[0];
			String uri = line.length > 1 ? line[1] : "/";
			for (String h; (h = readLine(in)).length() > 0;) {
				int colon = h.indexOf(':');
				if (colon > 0) {
					ex.in.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
				}
			}
			byte[] body = new byte[ex.in.containsKey("content-length") ? Integer.parseInt(ex.in.get("content-length")) : 0];
			for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r) {
			}
			synchronized (this) {
				handle(ex, uri, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.reply(500, "text/plain", String.valueOf(e).getBytes());
		}
		try {
			OutputStream out = s.getOutputStream();
			StringBuilder h = new StringBuilder("HTTP/1.1 " + ex.code + (ex.code == 200 ? " OK" : ex.code == 404 ? " Not Found" : " Error") + "\r\n");
			for (String[] header : ex.out) {
				h.append(header[0]).append(": ").append(header[1]).append("\r\n");
			}
			h.append("Content-Length: ").append(ex.body.length).append("\r\nConnection: close\r\n\r\n");
			out.write(h.toString().getBytes("UTF-8"));
			out.write(ex.body);
			out.flush();
			s.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static class Exchange {
		String method;
		Map<String, String> in = new LinkedHashMap<String, String>();
		List<String[]> out = new ArrayList<String[]>();
		int code = 500;
		byte[] body = new byte[0];

		void reply(int code, String type, byte[] body) {
			this.code = code;
			out.add(new String[] { "Content-Type", type });
			this.body = body;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0 && c != '\n';) {
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString("UTF-8");
	}

	private void handle(Exchange ex, String uri, byte[] body) throws IOException {
		String host = ex.in.containsKey("x-online-host") ? ex.in.get("x-online-host") : ex.in.get("host");
		host = host == null ? "" : host.replaceAll(":.*", "").toLowerCase();
		int query = uri.indexOf('?');
		String path = (query < 0 ? uri : uri.substring(0, query)).replaceAll("^http://[^/]*", "").replaceAll("^/*", "/");
		Map<String, List<String>> q = parse(query < 0 ? null : uri.substring(query + 1));
		if ("POST".equalsIgnoreCase(ex.method)) {
			q.putAll(parse(new String(body, "UTF-8")));
		}
		System.out.println(now() + " " + ex.method + " " + host + path + (q.containsKey("act") ? " act=" + one(q, "act") : ""));
		if (host.equals(API_HOST)) {
			ex.reply(200, "text/xml; charset=utf-8", api(q).getBytes("UTF-8"));
		} else {
			web(ex, host, path, q);
		}
	}

	// ---------------------------------------------------------------- API host

	private String api(Map<String, List<String>> q) throws IOException {
		String act = one(q, "act");
		String[] user = null;
		if ("register".equals(act)) {
			user = new String[] { "t" + Long.toHexString(random.nextLong() & 0xffffffffffL), one(q, "deviceid"), "", "010" };
			List<String[]> users = table("users.txt");
			users.add(user);
			save("users.txt", users);
			return init(user, "", one(q, "ver"));
		}
		if ("isnewest".equals(act)) {
			String[] v = version(one(q, "ver"));
			return "<resp ret=\"0\" txt=\"\"" + attr("download", v[0]) + attr("upgradeprompt", v[1]) + "/>";
		}
		if ("login".equals(act)) {
			user = user(one(q, "tabid"));
			return user == null ? "<resp ret=\"-1\" txt=\"unknown tabid\"/>" : init(user, one(q, "msgstamp"), one(q, "ver"));
		}
		String sid = one(q, "sessionid");
		user = user(sid.replaceAll("-[^-]*$", ""));
		if (user == null) {
			return "<resp ret=\"-1\" txt=\"unknown session\"/>";
		}
		if ("heartbeat".equals(act)) {
			List<String> reads = all(q, "read"), shares = all(q, "share"), tos = all(q, "to");
			for (String url : reads) {
				append("readlog.txt", now() + "\t" + user[0] + "\t" + url);
			}
			for (int i = 0; i < shares.size(); i++) {
				append("shares.txt", now() + "\t" + user[0] + "\t" + shares.get(i) + "\t" + (i < tos.size() ? tos.get(i) : ""));
			}
			StringBuilder msgs = new StringBuilder();
			String stamp = msgs(user, one(q, "msgstamp"), null, msgs);
			return "<resp ret=\"0\"" + attr("tabid", user[0]) + attr("nextspan", span().replaceAll(".*,", "")) + attr("msgstamp", stamp) + ">"
					+ msgs + weather(user[3]) + "</resp>";
		}
		if ("describe".equals(act)) {
			String sub = one(q, "subid");
			String[] ch = row(table("channels.txt"), sub);
			if (ch == null) {
				return "<resp ret=\"-1\" txt=\"unknown subid\"/>";
			}
			if ((ch[5].equals("1")) && !("," + user[2] + ",").contains("," + sub + ",")) {
				user[2] = user[2].length() == 0 ? sub : user[2] + "," + sub;
				update(user);
			}
			StringBuilder msgs = new StringBuilder();
			msgs(user, "", sub, msgs);
			return "<resp ret=\"0\">" + msgs + "</resp>";
		}
		if ("weather".equals(act)) {
			String w = weather(one(q, "city"));
			if (w.length() == 0) {
				return "<resp ret=\"-1\" txt=\"unknown city\"/>";
			}
			user[3] = one(q, "city");
			update(user);
			return "<resp ret=\"0\">" + w + "</resp>";
		}
		return "<resp ret=\"-1\" txt=\"unknown act\"/>";
	}

	/** Register and login answer: session, channels as this user sees them, news newer than stamp, weather. */
	private String init(String[] user, String stamp, String ver) throws IOException {
		StringBuilder s = new StringBuilder("<resp ret=\"0\"");
		s.append(attr("tabid", user[0])).append(attr("sessionid", user[0] + "-" + (System.currentTimeMillis() % 100000000)));
		s.append(attr("heartbeatspan", span()));
		StringBuilder msgs = new StringBuilder();
		s.append(attr("msgstamp", msgs(user, stamp, null, msgs)));
		String[] v = version(ver);
		s.append(attr("download", v[0])).append(attr("upgradeprompt", v[1])).append("><tab>");
		for (String[] c : table("channels.txt")) {
			s.append("<item").append(attr("id", c[0])).append(attr("txt", c[1])).append(attr("type", c[2]));
			s.append(attr("url", c[3])).append(attr("isshow", shown(user, c) ? "1" : "0"));
			s.append(attr("canorder", c[5])).append(attr("def", c[6])).append("/>");
		}
		return s.append("</tab>").append(msgs).append(weather(user[3])).append("</resp>").toString();
	}

	/** Seconds to the first background heartbeat, then between them: -Dnewsserver.heartbeatspan=FIRST,NEXT. */
	static String span() {
		return System.getProperty("newsserver.heartbeatspan", "30,120");
	}

	private boolean shown(String[] user, String[] channel) {
		return channel[4].equals("1") || ("," + user[2] + ",").contains("," + channel[0] + ",");
	}

	/**
	 * Appends &lt;msgs&gt; with the items newer than stamp of the user's shown news channels (or of
	 * channel only), oldest first, 30 per channel at most; returns the newest stamp.
	 */
	private String msgs(String[] user, String stamp, String channel, StringBuilder out) throws IOException {
		List<String[]> channels = table("channels.txt");
		List<String[]> items = new ArrayList<String[]>();
		String newest = stamp;
		List<String[]> news = table("news.txt");
		Collections.sort(news, (a, b) -> b[2].compareTo(a[2]));
		for (String[] n : news) {
			String[] ch = row(channels, n[1]);
			if (ch == null || !ch[2].equals("0") || (channel != null ? !channel.equals(n[1]) : !shown(user, ch))) {
				continue;
			}
			String s = n[2].replaceAll("[^0-9]", "");
			if (s.compareTo(stamp.replaceAll("[^0-9]", "")) > 0 || channel != null) {
				int count = 0;
				for (String[] i : items) {
					count += i[1].equals(n[1]) ? 1 : 0;
				}
				if (count < 30) {
					items.add(n);
				}
				newest = s.compareTo(newest) > 0 ? s : newest;
			}
		}
		Collections.sort(items, (a, b) -> a[2].compareTo(b[2]));
		out.append("<msgs cacheid=\"0\">");
		for (String[] n : items) {
			out.append("<msg").append(attr("tid", n[1])).append(attr("top", n[3])).append(attr("url", NEWS_HOST + "/news/" + n[0]));
			out.append(attr("title", n[4])).append(attr("from", n[5])).append(attr("idate", n[2])).append("/>");
		}
		out.append("</msgs>");
		return newest;
	}

	/** &lt;weather&gt; with the city's days (dates counted from today), or "" for an unknown city. */
	private String weather(String city) throws IOException {
		StringBuilder s = new StringBuilder();
		String[] week = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		for (String[] w : table("weather.txt")) {
			if (w[0].equals(city)) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(w[2]));
				s.append("<w").append(attr("day", w[2])).append(attr("time", new SimpleDateFormat("MM-dd").format(c.getTime())));
				s.append(attr("date", new SimpleDateFormat("M月d日 ").format(c.getTime()) + week[c.get(Calendar.DAY_OF_WEEK) - 1]));
				s.append(attr("city", w[1])).append(attr("citycode", w[0])).append(attr("icon", w[3])).append(attr("desc", w[4]));
				s.append(attr("degree", w[5])).append(attr("wind", w[6])).append("/>");
			}
		}
		return s.length() == 0 ? "" : "<weather>" + s + "</weather>";
	}

	/** {download URL, prompt} when version.txt names a version newer than ver, else {"", ""}. */
	private String[] version(String ver) throws IOException {
		String[] v = table("version.txt").get(0);
		return newer(v[0], ver) ? new String[] { v[1], v[2] } : new String[] { "", "" };
	}

	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0, r = i < y.length && y[i].matches("\\s*\\d+\\s*") ? Integer.parseInt(y[i].trim()) : 0;
			if (p != r) {
				return p > r;
			}
		}
		return false;
	}

	private String[] user(String token) throws IOException {
		return token.length() == 0 ? null : row(table("users.txt"), token);
	}

	private void update(String[] user) throws IOException {
		List<String[]> users = table("users.txt");
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i)[0].equals(user[0])) {
				users.set(i, user);
			}
		}
		save("users.txt", users);
	}

	// ---------------------------------------------------------------- web hosts

	private void web(Exchange ex, String host, String path, Map<String, List<String>> q) throws IOException {
		String sid = one(q, "tomesid");
		q.remove("tomesid");
		if (path.equals("/")) {
			path = "/index.wml";
		}
		if (path.startsWith("/img/") && path.endsWith(".png")) {
			ex.reply(200, "image/png", png(path, one(q, "w"), one(q, "h")));
			return;
		}
		Map<String, String> vars = new LinkedHashMap<String, String>();
		vars.put("host", host);
		vars.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		vars.put("count", String.valueOf(++hits));
		String page;
		if (path.equals("/gzh.aspx")) {
			page = follow(user(sid.replaceAll("-[^-]*$", "")));
		} else if (path.startsWith("/ch/")) {
			page = channel(path.substring(4));
		} else if (path.startsWith("/news/")) {
			page = news(path.substring(6));
		} else {
			File f = new File(new File(data, "pages"), path.substring(1));
			if (path.contains("..") || !f.isFile()) {
				ex.reply(404, "text/html; charset=utf-8", xhtml("找不到页面", "<p>没有这个页面：" + esc(path) + "</p>").getBytes("UTF-8"));
				return;
			}
			page = new String(Files.readAllBytes(f.toPath()), "UTF-8");
			String cookies = ex.in.get("cookie");
			vars.put("cookies", esc(cookies == null ? "（没有）" : cookies));
			vars.put("method", ex.method);
			StringBuilder fields = new StringBuilder();
			for (Map.Entry<String, List<String>> e : q.entrySet()) {
				for (String v : e.getValue()) {
					fields.append("<p>").append(esc(e.getKey())).append(" = ").append(esc(v)).append("</p>\n");
				}
			}
			vars.put("fields", fields.length() == 0 ? "<p>（没有字段）</p>" : fields.toString());
			if (path.equals("/setcookie.html")) {
				ex.out.add(new String[] { "Set-Cookie", "visitor=v" + hits + "; path=/; expires=Fri, 31-Dec-2038 23:59:59 GMT" });
				ex.out.add(new String[] { "Set-Cookie", "lang=zh-cn; path=/" });
			}
		}
		for (Map.Entry<String, String> v : vars.entrySet()) {
			page = page.replace("${" + v.getKey() + "}", v.getValue());
		}
		String type = path.endsWith(".wml") ? "text/vnd.wap.wml; charset=utf-8"
				: path.endsWith(".html") || path.endsWith(".htm") ? "text/html; charset=utf-8" : "application/xhtml+xml; charset=utf-8";
		ex.reply(200, type, page.getBytes("UTF-8"));
	}

	/** Follow settings: the followable channels, a follow link for each one the user does not see yet. */
	private String follow(String[] user) throws IOException {
		StringBuilder s = new StringBuilder("<p>选择要关注的频道：</p>\n");
		for (String[] c : table("channels.txt")) {
			if (c[5].equals("1")) {
				boolean on = user != null && shown(user, c);
				s.append("<p>").append(on ? "<a href=\"GoTonav?id=" + c[0] + "\">查看</a> " : "<a href=\"GoTonav?subid=" + c[0] + "\">关注</a> ");
				s.append(esc(c[1])).append(on ? "（已关注）" : "").append("<br/></p>\n");
			}
		}
		return xhtml("关注设置", s.append("<p><a href=\"/index.wml\">首页</a><br/></p>\n").toString());
	}

	/** A web channel (type not 0): its items as links, with a picture. */
	private String channel(String id) throws IOException {
		String[] c = row(table("channels.txt"), id);
		if (c == null) {
			return xhtml("频道", "<p>没有这个频道</p>");
		}
		StringBuilder s = new StringBuilder("<p><img src=\"/img/ch" + esc(id) + ".png?w=200&amp;h=40\" width=\"200\"/></p>\n");
		for (String[] n : table("news.txt")) {
			if (n[1].equals(id)) {
				s.append("<p><a href=\"/news/").append(n[0]).append("\">").append(esc(n[4])).append("</a> ").append(esc(n[2].substring(5))).append("<br/></p>\n");
			}
		}
		return xhtml(c[1], s.toString());
	}

	/** A news item: title, source and date, a picture, the text, a bookmark link and a link back to its channel. */
	private String news(String id) throws IOException {
		String[] n = row(table("news.txt"), id);
		if (n == null) {
			return xhtml("新闻", "<p>没有这条新闻</p>");
		}
		StringBuilder s = new StringBuilder("<p><b>" + esc(n[4]) + "</b><br/></p>\n<p>" + esc(n[5]) + " " + esc(n[2]) + "</p>\n");
		s.append("<p><img src=\"/img/news").append(n[0]).append(".png?w=160&amp;h=90\" width=\"160\"/></p>\n");
		for (String para : n[6].split("\\\\n")) {
			s.append("<p>").append(esc(para)).append("</p>\n");
		}
		s.append("<p><a href=\"AddFav?title=").append(esc(n[4])).append("&amp;url=").append(NEWS_HOST).append("/news/").append(n[0]).append("\">收藏本页</a><br/></p>\n");
		s.append("<p><a href=\"GoTonav?id=").append(n[1]).append("\">返回频道</a><br/><a href=\"/index.wml\">首页</a><br/></p>\n");
		return xhtml(n[4], s.toString());
	}

	static String xhtml(String title, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" "
				+ "\"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\">\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head><title>"
				+ esc(title) + "</title></head>\n<body>\n" + body + "</body>\n</html>\n";
	}

	/** A PNG drawn now: w x h (default 60 x 40), colours from the name. */
	static byte[] png(String name, String w, String h) throws IOException {
		BufferedImage img = new BufferedImage(w.matches("\\d{1,3}") ? Integer.parseInt(w) : 60, h.matches("\\d{1,3}") ? Integer.parseInt(h) : 40,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		int c = name.hashCode();
		g.setColor(new Color(c & 0x7f7f7f | 0x404040));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.WHITE);
		g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
		g.fillOval(img.getWidth() / 4, img.getHeight() / 4, img.getWidth() / 2, img.getHeight() / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- helpers

	/** The rows of a data file: lines split at '|', blank lines and '#' comments left out. */
	private List<String[]> table(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		File f = new File(data, name);
		if (f.isFile()) {
			for (String line : new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\r?\n")) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					rows.add(line.split("\\|", -1));
				}
			}
		}
		return rows;
	}

	private static String[] row(List<String[]> rows, String id) {
		for (String[] r : rows) {
			if (r[0].equals(id)) {
				return r;
			}
		}
		return null;
	}

	private void save(String name, List<String[]> rows) throws IOException {
		StringBuilder s = new StringBuilder("# token|deviceid|followed channels|weather city (written by NewsServer)\n");
		for (String[] r : rows) {
			s.append(String.join("|", r)).append('\n');
		}
		Files.write(new File(data, name).toPath(), s.toString().getBytes("UTF-8"));
	}

	private void append(String name, String line) throws IOException {
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(data, name), true), "UTF-8");
		try {
			w.write(line + "\n");
		} finally {
			w.close();
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static Map<String, List<String>> parse(String s) throws IOException {
		Map<String, List<String>> m = new LinkedHashMap<String, List<String>>();
		if (s != null) {
			for (String pair : s.split("&")) {
				if (pair.length() > 0) {
					int eq = pair.indexOf('=');
					String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
					if (!m.containsKey(k)) {
						m.put(k, new ArrayList<String>());
					}
					m.get(k).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return m;
	}

	static String one(Map<String, List<String>> q, String k) {
		return q.containsKey(k) ? q.get(k).get(0) : "";
	}

	static List<String> all(Map<String, List<String>> q, String k) {
		return q.containsKey(k) ? q.get(k) : new ArrayList<String>();
	}

	static String attr(String name, String value) {
		return " " + name + "=\"" + esc(value) + "\"";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
