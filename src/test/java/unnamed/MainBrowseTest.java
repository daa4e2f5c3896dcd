/*
 * Drives the browser screen in name order, so each test starts where the previous one left the
 * canvas: a opens a page, b opens a form on top of it, and c leaves that form and pauses. The
 * canvas state read through the base class is compared as a plain number: 4 for the page, 3 for
 * the news list, and 8 for a message box whose mode tells which box is shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.mimeno.MimeNo;

/** In the browser: 收藏资讯 adds the page once and asks at 50; 转发资讯 records the shared link; a pause and resume keep the page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainBrowseTest extends MainBaseTest {

	/**
	 * Opens, loads and closes the favorites store on each call, so each assertion sees the rows as
	 * written at that moment.
	 */
	static String[] storedBookmarks() {
		RecordStoreWrapper store = new RecordStoreWrapper();
		store.open("favorites");
		String[] rows = store.load();
		store.closeStore();
		return rows;
	}

	/**
	 * Returns -1 when no box is up, so an assertion on a mode also fails if the box never
	 * appeared.
	 */
	static int box() throws Exception {
		return state() == 8 ? ((AboutPanel) field("alertScreen")).mode : -1;
	}

	@Test
	public void a_collectAddsThePageOnceAndAsksBeforeOverwritingAtFifty() throws Exception {
		startNews();
		key(gameKey(Canvas.DOWN));
		fire();
		// The page loads in the background, so the test waits for state 4 with an active browser
		// before it reads the title.
		Harness.waitFor("page", 20000, () -> state() == 4 && ((BrowserPage) field("browser")).active);
		String title = ((BrowserPage) field("browser")).title;
		key(SOFT_LEFT);
		key('2'); // 2.收藏资讯
		// Adding shows a mode 1 box. The stored row's first field, split on the 0xFF separator, is
		// the page title.
		assertEquals(1, box());
		assertEquals(1, storedBookmarks().length);
		assertEquals(title, StringUtil.split(storedBookmarks()[0], '\u00ff')[0]);
		// The right soft key closes the box and returns to the page.
		key(SOFT_RIGHT);
		assertEquals(4, state());
		key(SOFT_LEFT);
		key('2'); // the same page again
		// Collecting the same page again still shows mode 1, but the store keeps its single row.
		assertEquals(1, box());
		assertEquals(1, storedBookmarks().length);
		key(SOFT_RIGHT);

		// Drops the canvas's bookmark list before the store is refilled with 50 rows, so the next
		// add works from the store's contents.
		setField("favoriteList", null);
		MainBookmarkTest.storeBookmarks(50);
		key(SOFT_LEFT);
		key('2');
		// At 50 rows the add asks first with a mode 7 box, and the left soft key confirms.
		assertEquals(7, box());
		key(SOFT_LEFT); // 是
		String[] rows = storedBookmarks();
		// The count stays at 50, with the new page in row 0 and "page 48" in the last row.
		assertEquals(50, rows.length);
		assertEquals(title, StringUtil.split(rows[0], '\u00ff')[0]);
		assertEquals("page 48", StringUtil.split(rows[49], '\u00ff')[0]);
		key(SOFT_RIGHT);
		assertEquals(4, state());
	}

	@Test
	public void b_forwardRecordsTheSharedLinkForTheHeartbeat() throws Exception {
		// Starts on the page left open by test a.
		key(SOFT_LEFT);
		key('1'); // 1.转发资讯
		Harness.waitFor("form", 5000, () -> Harness.current() instanceof Form);
		((TextField) field("recipientField")).setString("13800000000");
		// Calls the canvas's command handler directly with the send command and the current form,
		// as the form would.
		MimeNo.canvas.commandAction((Command) field("recommendCommand"), Harness.current());
		String link = ((TextField) field("messageField")).getString();
		// The message text carries the link after other words. Cutting at the first "http" leaves
		// the URL, which is the share log's key.
		link = link.substring(link.indexOf("http"));
		assertEquals("13800000000", Globals.shareLog.get(link));
	}

	@Test
	public void c_pauseAndResumeKeepTheCanvasAndThePage() throws Exception {
		MimeNo.canvas.commandAction((Command) field("backCommand"), Harness.current()); // 返回 from the form
		Harness.waitFor("canvas", 10000, () -> Harness.current() == MimeNo.canvas);
		MainCanvas canvas = MimeNo.canvas;
		Object page = field("browser");
		// Pauses and restarts through the emulator's MIDlet access.
		MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		host.pauseApp(); // as the phone does for a call
		host.startApp();
		// The canvas, the state and the same page object all survive the resume.
		assertSame(canvas, MimeNo.canvas);
		assertEquals(4, state());
		assertSame(page, field("browser"));
		key(SOFT_RIGHT); // 返回 still works on the same page
		// The right soft key then goes back to the news list.
		assertEquals(3, state());
	}
}
