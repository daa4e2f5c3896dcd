/*
 * Runs in name order. Test a starts against a port where nothing listens, then points the gateway
 * at the test server and retries. Test b restarts over the record stores that test a left. Field 2
 * of the "more" store must hold the registered tab id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up: first start registers (after a retry when the server was unreachable), a second start shows the stored news. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainStartupTest extends MainBaseTest {

	@Test
	public void a_unreachableServerAsksToRetryAndRetryRegisters() throws Exception {
		Harness.startMidlet("http://127.0.0.1:1");
		Harness.waitFor("retry box", 60000, () -> state() == 8);
		// Mode 0 is the retry box. The gateway is switched before 重试, so the retry reaches the
		// server.
		assertEquals(0, ((AboutPanel) field("alertScreen")).mode);

		Globals.gateway = "http://127.0.0.1:" + Harness.server();
		key(SOFT_LEFT); // 重试
		waitState(3);
		assertTrue(Globals.tabId.length() > 0);
		assertTrue(Globals.sessionId.length() > 0);
		assertTrue(((ItemBar) field("tabMenu")).items.length > 0);
		RecordStoreWrapper more = new RecordStoreWrapper();
		more.open("more");
		assertEquals(Globals.tabId, more.load()[2]);
		more.closeStore();
	}

	@Test
	public void b_secondStartShowsStoredChannelsAndNews() throws Exception {
		Harness.waitFor("news list", 10000, () -> field("articles") != null);
		String token = Globals.tabId;
		String firstTitle = ((DatedRecord[]) field("articles"))[0].title;
		int tabs = ((ItemBar) field("tabMenu")).items.length;
		// The stores are kept across the restart, so the same tab id, channel count and first
		// title must come back.
		restartKeepingStores();
		waitState(3);
		assertEquals(token, Globals.tabId);
		assertEquals(tabs, ((ItemBar) field("tabMenu")).items.length);
		assertEquals(firstTitle, ((DatedRecord[]) field("articles"))[0].title);
	}
}
