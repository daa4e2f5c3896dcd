/*
 * Feeds ResponseParser UTF-8 bodies built from shared XML fragments and checks the object it
 * leaves in Payload.data. Kind 3 gives an InitResponse, 4 an ItemGroup, 5 a MessageSyncResponse, 6
 * an array of days or a status string, and 8 a RequestInfo. Most assertions join several fields
 * with '|' so that one comparison shows every parsed value.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** ResponseParser on answers as the server sends them (XML declaration, whitespace, entities). */
public class ProtocolResponseTest {
	/**
	 * CRLF after the declaration, with the root element starting on the next line.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
	/**
	 * Two messages. The first is self-closed, with &amp;, &lt;, &gt; and &quot; in attributes. The
	 * second has an explicit end tag and an empty from. cacheid is single-quoted.
	 */
	private static final String MSGS = "  <msgs cacheid='7'>\n"
			+ "    <msg tid=\"news\" top=\"1\" url=\"http://news.newsapp.example/a.aspx?id=1&amp;p=2\" title=\"&lt;头条&gt; &quot;一&quot;\""
			+ " from=\"新华社\" idate=\"2026-12-12 10:30\"/>\n"
			+ "    <msg tid=\"sport\" top=\"0\" url=\"u2\" title=\"t2\" from=\"\" idate=\"2026-12-11 09:05\"></msg>\n"
			+ "  </msgs>\n";
	/**
	 * Two days. The second has an empty icon attribute.
	 */
	private static final String WEATHER = "  <weather>\n"
			+ "    <w day=\"0\" time=\"今天\" date=\"12月12日\" city=\"北京\" citycode=\"101010100\" icon=\"3\" desc=\"晴\" degree=\"-3~5℃\" wind=\"北风3级\"/>\n"
			+ "    <w day=\"1\" time=\"明天\" date=\"12月13日\" city=\"北京\" citycode=\"101010100\" icon=\"\" desc=\"多云\" degree=\"0~6℃\" wind=\"微风\"/>\n"
			+ "  </weather>\n";

	@BeforeClass
	public static void boot() {
		Harness.device(); // Globals (read by DatedRecord.parseDate) needs a Font
	}

	/**
	 * The payload id is fixed at 1, and a null xml passes null bytes. The bad-body test expects
	 * data to be null when parsing fails.
	 */
	private static Object parse(int kind, String xml) throws Exception {
		Payload payload = new Payload(1, kind);
		ResponseParser.parseResponse(payload, xml == null ? null : xml.getBytes("UTF-8"));
		return payload.data;
	}

	@Test
	public void loginAnswerCarriesSessionTabsMessagesAndWeather() throws Exception {
		InitResponse r = (InitResponse) parse(3, HEAD + "<resp ret=\"0\" tabid=\"T1\" sessionid=\"S1\" heartbeatspan=\"60,300\" msgstamp=\"M1\""
				+ " hisstamp=\"H1\" download=\"http://d.newsapp.example/m.jad\" upgradeprompt=\"有新版本\">\n"
				+ "  <tab>\n    <item id=\"news\" txt=\"新闻\" type=\"0\" url=\"\" isshow=\"1\" canorder=\"0\" def=\"1\"/>\n"
				+ "    <item id=\"gzh\" txt=\"公众号\" type=\"1\" url=\"http://news.newsapp.example/gzh.aspx?pid=2.301\" isshow=\"1\" canorder=\"1\" def=\"0\"/>\n"
				+ "  </tab>\n" + MSGS + WEATHER + "</resp>\n");
		assertEquals(0, r.ret);
		// The download URL and upgrade prompt come from attributes of the root element, beside the
		// tab id, session id and stamps.
		assertEquals("T1|S1|60,300|M1|H1|http://d.newsapp.example/m.jad|有新版本",
				r.tabId + "|" + r.sessionId + "|" + r.heartbeatSpan + "|" + r.msgStamp + "|" + r.hisStamp + "|" + r.downloadUrl + "|" + r.upgradePrompt);
		assertEquals(2, r.tabs.length);
		ElementInfo tab = r.tabs[1];
		// For the second tab, type, shown, canOrder and isDefault read 1, 1, 1, 0. The URL keeps
		// its query as given.
		assertEquals("gzh|公众号|1|http://news.newsapp.example/gzh.aspx?pid=2.301|1|1|0",
				tab.id + "|" + tab.text + "|" + tab.type + "|" + tab.url + "|" + tab.shown + "|" + tab.canOrder + "|" + tab.isDefault);
		assertEquals(2, r.articles.length);
		DatedRecord m = r.articles[0];
		// Entities are decoded: &amp; in the URL becomes '&', and the title's &lt;, &gt; and
		// &quot; become '<', '>' and '"'. The top attribute becomes priority.
		assertEquals("news|1|http://news.newsapp.example/a.aspx?id=1&p=2|<头条> \"一\"|新华社|2026-12-12 10:30",
				m.tabId + "|" + m.priority + "|" + m.url + "|" + m.title + "|" + m.source + "|" + m.rawDate);
		// The message written with open and end tags parses like the self-closed one.
		assertEquals("t2", r.articles[1].title);
		assertEquals(2, r.cities.length);
		ItemInfo w = r.cities[0];
		// degree is read into temperature and desc into description. The other attributes keep
		// their names.
		assertEquals("0|今天|12月12日|北京|101010100|3|晴|-3~5℃|北风3级", w.day + "|" + w.time + "|" + w.date + "|" + w.city + "|"
				+ w.cityCode + "|" + w.icon + "|" + w.description + "|" + w.temperature + "|" + w.wind);
		assertEquals("多云", r.cities[1].description);
	}

	@Test
	public void heartbeatAndDescribeAnswers() throws Exception {
		// All attributes here are single-quoted. The heartbeat answer carries nextspan and both
		// the message and weather lists.
		ItemGroup g = (ItemGroup) parse(4, HEAD + "<resp ret='0' tabid='T2' nextspan='120' msgstamp='M2'>\n" + MSGS + WEATHER + "</resp>");
		assertEquals("0|T2|120|M2", g.ret + "|" + g.tabId + "|" + g.nextSpan + "|" + g.msgStamp);
		assertEquals(2, g.articles.length);
		assertEquals(2, g.cities.length);

		MessageSyncResponse d = (MessageSyncResponse) parse(5, HEAD + "<resp ret=\"0\" msgstamp=\"M3\" hisstamp=\"H3\">\n" + MSGS + "</resp>");
		// The describe answer has only messages, counted through msgs.
		assertEquals("0|M3|H3|2", d.ret + "|" + d.msgStamp + "|" + d.hisStamp + "|" + d.msgs.length);
	}

	@Test
	public void weatherAndVersionAnswers() throws Exception {
		ItemInfo[] days = (ItemInfo[]) parse(6, HEAD + "<resp ret=\"0\">\n" + WEATHER + "</resp>");
		assertEquals("明天", days[1].time);
		// A weather answer with ret -1 yields the string "-1" instead of a day array.
		assertEquals("-1", parse(6, HEAD + "<resp ret=\"-1\"/>"));

		// In the version answer, ret fills status and txt fills message.
		RequestInfo v = (RequestInfo) parse(8, HEAD + "<resp ret=\"1\" download=\"http://d.newsapp.example/m.jad\" txt=\"1.3.0\""
				+ " upgradeprompt=\"发现新版本\"/>");
		assertEquals("1|http://d.newsapp.example/m.jad|1.3.0|发现新版本", v.status + "|" + v.downloadUrl + "|" + v.message + "|" + v.upgradePrompt);
	}

	@Test
	public void badBodiesLeaveDataNull() throws Exception {
		// empty, another root, broken
		String[] bodies = { "", "<html><body>502</body></html>", HEAD + "<resp ret=\"0\"><msgs>" };
		// Each body is also the assertion's message, so a failure names which body parsed to
		// something.
		for (int i = 0; i < bodies.length; i++) {
			assertNull(bodies[i], parse(4, bodies[i]));
		}
	}
}
