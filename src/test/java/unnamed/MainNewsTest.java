/*
 * Walks the news screen in name order, with each test continuing from the screen the previous one
 * left: key moves through the channel bar and the list, a tap that opens a row, a refresh, then a
 * tap on a tab. The helpers read the canvas's tab bar, row index and article array by field name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mimeno.MimeNo;

/** The news screen: channel bar and list by keys and taps, opening an item marks it read, refresh sends the read log. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainNewsTest extends MainBaseTest {

	static ItemBar bar() throws Exception {
		return (ItemBar) field("tabMenu");
	}

	static int row() throws Exception {
		return ((Integer) field("articleIndex")).intValue();
	}

	static DatedRecord[] news() throws Exception {
		return (DatedRecord[]) field("articles");
	}

	@Test
	public void a_keysMoveThroughChannelsAndList() throws Exception {
		// Appends twenty items to the server's news file before start-up, so the first channel
		// lists 24 items, enough to page through.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(Harness.dataDir(), "news.txt"), true), "UTF-8")) {
			for (int i = 10; i < 30; i++) {
				w.write("1" + i + "|1|2026-12-09 10:" + i + "|0|旧闻" + i + "|新闻网|正文\n");
			}
		}
		startNews();
		assertEquals(24, news().length);
		assertTrue(bar().focused); // the bar has the focus at first
		// Key 3 moves the bar one channel right, and the list switches to that channel's three
		// items.
		key('3');
		assertEquals(1, bar().selectedIndex);
		assertEquals(3, news().length);
		key(gameKey(Canvas.LEFT));
		assertEquals(0, bar().selectedIndex);
		assertEquals(24, news().length);

		key(gameKey(Canvas.DOWN)); // into the list
		assertFalse(bar().focused);
		// Keys 8 and 2 step the row down and up by one.
		keys('8', '8');
		assertEquals(2, row());
		key('2');
		assertEquals(1, row());
		// From row 1, '#' jumps to the last row, 23. From the last row it wraps to row 0.
		key('#');
		assertEquals(23, row());
		key('#');
		assertEquals(0, row());
		// '6' moves more than one row, and '4' brings the row back to 0.
		key('6');
		assertTrue(row() > 1);
		key('4');
		assertEquals(0, row());
		key(gameKey(Canvas.UP)); // up from the first item: the bar again
		assertTrue(bar().focused);
	}

	@Test
	public void b_tapSelectsAndOpensAnItemWhichIsMarkedRead() throws Exception {
		key(gameKey(Canvas.DOWN));
		// The middle of the third row: the header, then two 35-pixel rows, then half a row.
		int y = MainCanvas.headerHeight + 2 * 35 + MainCanvas.rowHeight / 2;
		MimeNo.canvas.pointerPressed(20, y);
		// The press only selects the row. The release opens it, marks it read and logs its URL.
		assertEquals(2, row());
		DatedRecord item = news()[2];
		assertFalse(item.opened);
		MimeNo.canvas.pointerReleased(20, y);
		assertTrue(item.opened);
		assertNotNull(Globals.readLog.get(item.url));
		// Opening leads to the browser page, which test c leaves with the right soft key.
		Harness.waitFor("page", 20000, () -> state() == 4 && ((BrowserPage) field("browser")).active);
	}

	@Test
	public void c_refreshSendsTheReadLogAndClearsIt() throws Exception {
		key(SOFT_RIGHT); // 返回
		waitState(3);
		String url = news()[2].url;
		key('*'); // 刷新
		// Refresh sends a heartbeat. The wait ends when nothing is sending and the read log is
		// empty, and then the server's readlog.txt must hold the URL opened in test b.
		Harness.waitFor("heartbeat", 20000, () -> !MainCanvas.sending && Globals.readLog.size == 0);
		String log = new String(Files.readAllBytes(new File(Harness.dataDir(), "readlog.txt").toPath()), "UTF-8");
		assertTrue(log.contains(url));
	}

	@Test
	public void e_tappingATabSelectsIt() throws Exception {
		key('3');
		assertEquals(1, bar().selectedIndex);
		// The bar's private tab edges. The tap lands halfway between entry 0 and entry
		// items.length, at half the header's height, and selects channel 0 again.
		Field f = ItemBar.class.getDeclaredField("itemBounds");
		f.setAccessible(true);
		int[] bounds = (int[]) f.get(bar());
		MimeNo.canvas.pointerPressed((bounds[0] + bounds[bar().items.length]) / 2, MainCanvas.headerHeight / 2);
		assertEquals(0, bar().selectedIndex);
		assertEquals(24, news().length);
	}
}
