package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.mimeno.MimeNo;

/** Bookmarks (state 10): the list from the record store, opening, moving, deleting down to none. */
public class MainBookmarkTest extends BrowserBaseTest {

	static void storeBookmarks(int count) {
		String[] rows = new String[count];
		for (int i = 0; i < count; i++) {
			rows[i] = RecordStoreWrapper.join(new String[] { "page " + i, "6-1", WEB + (i == 0 ? "/form.html" : "/news/10" + (i + 1)) }, '\u00ff');
		}
		RecordStoreWrapper store = new RecordStoreWrapper();
		store.open("favorites");
		// Written before the list is opened, so the bookmarks screen reads these rows from the
		// store.
		store.save(rows);
		store.closeStore();
	}

	static ListRow[] rows() throws Exception {
		return (ListRow[]) field("favorites");
	}

	static int cursor() throws Exception {
		return ((Integer) field("favoriteIndex")).intValue();
	}

	@Test
	public void deletingKeepsTheCursorOnARowAndAnEmptiedListStaysEmpty() throws Exception {
		startNews();
		int count = ((Integer) field("pageRows")).intValue() + 2; // two rows more than the screen shows
		storeBookmarks(count);
		key(SOFT_LEFT);
		key('3'); // 3.书签
		assertEquals(10, state());
		assertEquals(count, rows().length);
		assertEquals("page 0", rows()[0].text);
		fire(); // 打开
		BrowserPage page = loaded();
		focus(page, 4); // the page's option list keeps its own cursor
		fire();
		waitState(5);
		key(gameKey(Canvas.DOWN));
		fire();
		waitState(4);
		serially(() -> MimeNo.canvas.addFavorite()); // as the page's 收藏本页 link does: the new row goes first
		waitState(8);
		key(SOFT_RIGHT); // 返回 from 收藏资讯成功
		waitState(4);
		key(SOFT_RIGHT); // 返回
		waitState(10);
		assertEquals(0, cursor());
		key(SOFT_LEFT);
		key('2'); // 2.删除 the row under the cursor, not the one added in front of it
		assertEquals(count, rows().length);
		assertEquals("意见反馈", rows()[0].text);
		assertEquals("page 1", rows()[1].text);
		// count - 1 presses from row 0 reach the last row, index count - 1.
		for (int i = 1; i < count; i++) {
			key(gameKey(Canvas.DOWN));
		}
		assertEquals(count - 1, cursor());

		// Stops at two rows, so the checks below can see the cursor step up onto the new last row.
		while (rows().length > 2) {
			key(SOFT_LEFT);
			key('2'); // 2.删除 the last row; the cursor row stays on the screen
			assertTrue(cursor() + ((Integer) field("favScrollOffset")).intValue() >= 0);
		}
		assertEquals(2, rows().length);
		// After the last row is deleted, the cursor moves onto the new last row, index 1, and
		// marks it selected.
		assertEquals(1, cursor());
		assertTrue(rows()[1].selected);
		key(gameKey(Canvas.UP));
		assertEquals(0, cursor());
		assertTrue(rows()[0].selected);

		key(SOFT_LEFT);
		key('2');
		key(SOFT_LEFT);
		key('2');
		// Deleting the last two rows leaves null rather than an empty array, and the store then
		// loads null too.
		assertNull(rows());
		assertEquals(10, state());
		RecordStoreWrapper store = new RecordStoreWrapper();
		store.open("favorites");
		assertNull(store.load());
		store.closeStore();
	}
}
