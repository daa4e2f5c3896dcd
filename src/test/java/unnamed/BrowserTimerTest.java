package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A meta Refresh and a WML ontimer card load the page again once their time has run out. */
public class BrowserTimerTest extends BrowserBaseTest {

	static void reloadsAfter(String url, int ticks) throws Exception {
		BrowserPage page = open(url);
		String first = text(page.rows);
		for (int i = 0; i < ticks - 50; i++) {
			page.tickTimer();
		}
		Thread.sleep(300);
		assertTrue(first.equals(text(page.rows))); // not yet (MainCanvas ticks once a frame as well)
		for (int i = 0; i < 100; i++) {
			page.tickTimer();
		}
		Harness.waitFor("reload of " + url, 10000, () -> text(page.rows).contains("次请求") && !first.equals(text(page.rows)));
	}

	@Test
	public void refreshAndOntimerReloadThePage() throws Exception {
		startNews();
		reloadsAfter(WEB + "/refresh.html", 5000);
		reloadsAfter(WEB + "/timer.wml", 3000);
	}
}
