package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** A page that cannot be loaded shows 无效的连接 and leaves the browser usable. */
public class BrowserErrorTest extends BrowserBaseTest {

	static String message() throws Exception {
		Object alert = field("alertScreen");
		// The alert keeps its text in a private field, read here by reflection.
		Field f = alert.getClass().getDeclaredField("text");
		f.setAccessible(true);
		return (String) f.get(alert);
	}

	@Test
	public void aBrokenLinkShowsTheErrorAndTheBrowserStaysUsable() throws Exception {
		startNews();
		serially(() -> MainCanvas.openUrl(WEB + "/missing.html"));
		waitState(8);
		assertEquals(Globals.errorMessages[10], message());
		key(SOFT_RIGHT);
		waitState(3); // the first page: back to the news

		page("bad.html", "<p><a href=\"/missing.html\">坏链接</a><br/><a href=\"/cookies.html\">好链接</a></p>");
		BrowserPage page = open(WEB + "/bad.html");
		// Item 1 is the broken link and item 2 the working one, in the order they appear on
		// bad.html.
		focus(page, 1);
		fire();
		waitState(8);
		key(SOFT_RIGHT);
		assertEquals("bad.html", loaded().title); // the page stays
		// The same page object must still be usable after the error.
		focus(page, 2);
		fire();
		assertEquals("查看Cookie", loaded().title);
	}
}
