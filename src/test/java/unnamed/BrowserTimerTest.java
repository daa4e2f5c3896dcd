package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * A meta Refresh, a WML ontimer card and an event's go load the page again once their seconds
 * have passed.
 */
public class BrowserTimerTest extends BrowserBaseTest {

	static void reloadsAfter(String url, int seconds) throws Exception {
		BrowserPage page = open(url);
		String first = text(page.rows);
		long loaded = System.currentTimeMillis();
		// not seconds * 1000 frames late
		Harness.waitFor("reload of " + url, seconds * 1000 + 10000, () -> {
			Vector rows = page.rows; // null for a moment as the reload starts
			// Each answer counts the requests, so a reload changes the text; comparing with first
			// tells it from the original load.
			return rows != null && text(rows).contains("次请求") && !first.equals(text(rows));
		});
		// The reload must not come early: at least seconds less 500 ms after the load, e.g. 4500
		// ms for refresh.html.
		assertTrue(url, System.currentTimeMillis() - loaded >= seconds * 1000 - 500);
	}

	@Test
	public void refreshAndOntimerReloadThePage() throws Exception {
		startNews();
		reloadsAfter(WEB + "/refresh.html", 5);
		reloadsAfter(WEB + "/timer.wml", 3);
		reloadsAfter(WEB + "/b_event.wml", 3); // the rest of the card after do elements (prev, go) and the event
	}
}
