package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.Test;

/** Loading: the progress bar runs while a page loads; 取消 stops it and the browser stays usable. */
public class BrowserLoadTest extends BrowserBaseTest {

	/** Points the gateway at a port that takes connections but never answers, runs load, cancels it. */
	static void cancelWhileLoading(Runnable load, Harness.Check loading) throws Exception {
		String gateway = Globals.gateway;
		// With a backlog of 5 the connection is accepted although accept() is never called, so the
		// request hangs without an answer.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Globals.gateway = "http://127.0.0.1:" + silent.getLocalPort();
			serially(load);
			// progress > 2 makes the cancel hit a load that is already running, not one that has
			// not begun.
			Harness.waitFor("progress", 5000, () -> loading.ok() && MainCanvas.progress > 2);
			key(SOFT_RIGHT); // 取消
		} finally {
			// Restored even when the wait fails, as Globals is shared by the later tests in this
			// JVM.
			Globals.gateway = gateway;
		}
	}

	@Test
	public void cancelStopsTheLoadAndTheBrowserStaysUsable() throws Exception {
		startNews();
		cancelWhileLoading(() -> MainCanvas.openUrl(WEB + "/index.wml"), () -> state() == 9);
		waitState(3); // the first page: back to the news
		BrowserPage page = open(WEB + "/index.wml");
		Vector rows = page.rows;
		focus(page, 3);
		cancelWhileLoading(() -> page.onAction(), () -> state() == 4 && !page.active); // a link loads under the page
		// The same rows Vector: cancelling brings back the page as it was, without a reload.
		Harness.waitFor("the page again", 10000, () -> page.active && page.rows == rows);
		assertEquals("讯达首页", page.title);
		fire(); // the same link once more
		assertEquals("图片", loaded().title);
	}
}
