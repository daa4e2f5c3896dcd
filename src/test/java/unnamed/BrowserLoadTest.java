package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.Test;

/** Loading: the progress bar runs while a page loads; 取消 stops it and the browser stays usable. */
public class BrowserLoadTest extends BrowserBaseTest {

	/** Points the gateway at a port that takes connections but never answers, runs load, cancels it. */
	static void cancelWhileLoading(Runnable load, int back) throws Exception {
		String gateway = Globals.gateway;
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Globals.gateway = "http://127.0.0.1:" + silent.getLocalPort();
			Globals.display.callSerially(load);
			waitState(9);
			Harness.waitFor("progress", 5000, () -> MainCanvas.progress > 2);
			key(SOFT_RIGHT); // 取消
		} finally {
			Globals.gateway = gateway;
		}
		Thread.sleep(300); // the stopped request ends without an error message
		assertEquals(back, state());
	}

	@Test
	public void cancelStopsTheLoadAndTheBrowserStaysUsable() throws Exception {
		startNews();
		cancelWhileLoading(() -> MainCanvas.openUrl(WEB + "/index.wml"), 3); // the first page: back to the news
		BrowserPage page = open(WEB + "/index.wml");
		Vector rows = page.rows;
		focus(page, 3);
		cancelWhileLoading(() -> page.onAction(), 4); // a link: the page stays
		assertSame(rows, page.rows);
		assertEquals("讯达首页", page.title);
		focus(page, 2);
		fire();
		assertEquals("今冬首场降雪将至", loaded().title);
	}
}
