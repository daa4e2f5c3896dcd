/*
 * Drives the news screen to the tab with id "6" and waits for its web channel to load. It then
 * checks that the channel's picture arrived, that leaving the tab and coming back reuses the same
 * rows, that '*' reloads them, and that firing a focused link opens it in the browser.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** A web channel inside the news screen: shown once loaded, kept between channels, 刷新, links. */
public class BrowserChannelTest extends BrowserBaseTest {

	@Test
	public void aChannelPageIsKeptUntilRefreshedAndItsLinksOpenInTheBrowser() throws Exception {
		startNews();
		// Each '3' steps to another tab, at most eight times; if tab "6" never comes, the wait
		// below times out.
		for (int i = 0; i < 8 && !MainCanvas.currentTabId().equals("6"); i++) {
			key('3');
		}
		BrowserPage channel = cityView();
		Harness.waitFor("channel", 10000, () -> channel.getSnapshot("6") != null && !MainCanvas.sending && channel.active);
		assertTrue(text(channel.rows).contains("雪后故宫"));
		Harness.waitFor("picture", 10000, () -> channel.pendingImageIndex == -1);
		String[] picture = row(channel.rows, "2");
		assertEquals("", picture[5]);
		assertNotNull(channel.images[Integer.parseInt(picture[4])]);

		Vector rows = channel.rows;
		key('1');
		key('3');
		assertSame(rows, channel.rows); // shown again without a reload

		key('*');
		// rows != channel.rows holds only once a new Vector has replaced the old one, so the
		// reload is proven by identity, not by text.
		Harness.waitFor("refreshed", 10000, () -> !MainCanvas.sending && channel.getSnapshot("6") != null && rows != channel.rows);

		focus(channel, 2);
		fire();
		assertEquals("雪后故宫", loaded().title);
	}
}
