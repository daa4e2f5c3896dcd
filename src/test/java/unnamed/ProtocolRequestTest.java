/*
 * Boots the MIDlet once for the class with a one-second heartbeat. It then checks the form-encoded
 * bodies RequestBuilder makes, that a record store keeps trailing empty fields, and that the
 * running heartbeat carries the read log. decode turns a body back into lines so the expected
 * values can be written unencoded.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Request bodies as the stand-in server reads them, the background heartbeat, and the record layout. */
public class ProtocolRequestTest {

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("newsserver.heartbeatspan", "1,1"); // the login answer sets a heartbeat a second
		Harness.startMidlet(); // the version comes from the MIDlet's attributes
		// The bodies below include the session id, which registering provides.
		Harness.waitFor("register", 20000, () -> Globals.sessionId.length() > 0);
	}

	/** Decodes a form body back to "name=value" lines. */
	private static String decode(byte[] body) throws Exception {
		StringBuilder out = new StringBuilder();
		// The -1 limit keeps empty trailing pairs. Each pair is cut at its first '=', so an '='
		// inside a value stays %-encoded until URLDecoder turns it back.
		for (String pair : new String(body, "US-ASCII").split("&", -1)) {
			int eq = pair.indexOf('=');
			out.append(pair, 0, eq).append('=').append(URLDecoder.decode(pair.substring(eq + 1), "UTF-8")).append('\n');
		}
		return out.toString();
	}

	@Test
	public void bodiesCarryEveryValueFormEncoded() throws Exception {
		// Every body starts with act, deviceid and ver in this order.
		String head = "deviceid=" + Globals.deviceId + "\nver=1.2.2\n";
		OrderedMap read = new OrderedMap();
		read.put("2026-12-12 10:30", "http://news.newsapp.example/a.aspx?id=1&p=2");
		OrderedMap share = new OrderedMap();
		share.put("13800000000|13900000000", "http://news.newsapp.example/b.aspx?id=2");
		// Spaces, '=' and Chinese text in the values check the encoding. The regex lets only
		// letters, digits, '%', '+', '&', '=', '.', '_', '*' and '-' appear on the wire.
		byte[] body = RequestBuilder.buildHeartbeat("令牌 1", "消息=2", "新闻", read, share);
		assertTrue(new String(body, "ISO-8859-1").matches("[A-Za-z0-9%+&=._*-]*"));
		// The share log's key lists recipients joined by '|'. They go out as "to", after the
		// entry's URL as "share".
		assertEquals("act=heartbeat\n" + head + "sessionid=" + Globals.sessionId + "\ntabid=令牌 1\nmsgstamp=消息=2\ncurtab=新闻\n"
				+ "read=http://news.newsapp.example/a.aspx?id=1&p=2\nshare=http://news.newsapp.example/b.aspx?id=2\nto=13800000000|13900000000\n",
				decode(body));
		assertEquals("act=register\n" + head + "tabid=-1\n", decode(RequestBuilder.buildRegister("-1")));
		// A null tab id and msg stamp are sent as empty values, not left out.
		assertEquals("act=login\n" + head + "tabid=\nmsgstamp=\n", decode(RequestBuilder.buildLogin(null, null)));
		assertEquals("act=weather\n" + head + "sessionid=" + Globals.sessionId + "\ncity=北京\n", decode(RequestBuilder.buildUpdateWeather("北京")));
	}

	@Test
	public void settingsRecordKeepsEmptyTrailingFields() {
		RecordStoreWrapper store = new RecordStoreWrapper();
		store.open("ptest");
		// Two empty trailing fields must survive save and load, so the loaded array still has four
		// entries.
		store.save(new String[] { "false", "id1", "", "" });
		assertArrayEquals(new String[] { "false", "id1", "", "" }, store.load());
		store.closeStore();
	}

	@Test
	public void backgroundHeartbeatSendsTheReadLogAndKeepsTheScreen() throws Exception {
		// state and updater are static, which is why they are read with get(null).
		Field state = MainCanvas.class.getDeclaredField("state");
		state.setAccessible(true);
		Field updater = MainCanvas.class.getDeclaredField("updater");
		updater.setAccessible(true);
		// between two heartbeats: an answer clears all the log
		Harness.waitFor("news list", 10000, () -> state.getInt(null) == 3 && !((ConfigUpdater) updater.get(null)).loading);
		Globals.readLog.put("2026-12-12 10:30", "http://news.newsapp.example/a.aspx?id=9");
		File log = new File(Harness.dataDir(), "readlog.txt");
		// Ends once the log is empty and the server's file holds the URL. State 3 afterwards shows
		// the background heartbeat left the screen as it was.
		Harness.waitFor("read log at the server, and its answer", 20000, () -> Globals.readLog.size == 0 && log.isFile()
				&& new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("http://news.newsapp.example/a.aspx?id=9"));
		assertEquals(3, state.getInt(null));
	}
}
