package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mimeno.MimeNo;

/** Article pages: layout with pictures, lists, cells and controls, links by keys, the 0 * 7 9 keys, history back, leaving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserArticleTest extends BrowserBaseTest {

	@Test
	public void a_aNewsItemOpensWithItsTextAndPicture() throws Exception {
		startNews();
		key(gameKey(Canvas.DOWN));
		fire();
		BrowserPage page = loaded();
		assertTrue(text(page.rows).contains("返回频道"));
		// This waits until no picture is pending and the page has been repainted.
		Harness.waitFor("picture", 10000, () -> page.pendingImageIndex == -1 && !page.dirtyFlag);
		String[] picture = row(page.rows, "2");
		assertEquals("", picture[5]);
		assertNotNull(page.images[Integer.parseInt(picture[4])]);
		// the rows the picture covers are laid out: the page ends at the last row
		assertEquals(page.rows.size() - 1, page.lastRow);
		page.painting = true; // while a paint runs, the image loader's wait still sleeps
		long start = System.currentTimeMillis();
		page.repaintWait(null);
		// At least 250 ms shows that repaintWait slept instead of returning at once.
		assertTrue(System.currentTimeMillis() - start >= 250);
	}

	@Test
	public void b_keysMoveBetweenLinksFollowOneAndGoBack() throws Exception {
		BrowserPage page = open(WEB + "/index.wml");
		keys(gameKey(Canvas.DOWN), gameKey(Canvas.DOWN));
		assertEquals(3, page.focusedItem); // the picture, then 今冬首场降雪将至, then 图片频道
		Vector rows = page.rows;
		fire();
		assertEquals("图片", loaded().title);
		// Key 9 goes back in history.
		key('9');
		assertEquals("讯达首页", page.title);
		assertSame(rows, page.rows); // from history, not loaded again
		focus(page, 2);
		// Key 7 opens the focused link, item 2 here.
		key('7');
		assertEquals("今冬首场降雪将至", loaded().title);
		key(SOFT_RIGHT);
		key(SOFT_RIGHT); // back from the first page leaves the browser
		// Both ways of leaving end in state 3.
		waitState(3);
	}

	@Test
	public void c_starReloadsAndZeroLeaves() throws Exception {
		BrowserPage page = open(WEB + "/enter.wml");
		String first = text(page.rows);
		// Key * reloads the page.
		key('*');
		loaded();
		assertFalse(first.equals(text(page.rows))); // a new request count
		key('0');
		waitState(3);
	}

	@Test
	public void d_aMissingPictureShowsTheErrorIcon() throws Exception {
		page("broken.html", "<p><img src=\"/nothing.png\"/>text</p>");
		BrowserPage page = open(WEB + "/broken.html");
		Harness.waitFor("picture", 10000, () -> page.pendingImageIndex == -1 && !page.dirtyFlag);
		// Field 5 of the picture row is "false" when loading failed and "" when it loaded.
		assertEquals("false", row(page.rows, "2")[5]);
	}

	@Test
	public void e_aTapFollowsTheLinkUnderIt() throws Exception {
		BrowserPage page = open(WEB + "/index.wml");
		Field f = ArticleView.class.getDeclaredField("hitBoxes");
		f.setAccessible(true);
		serially(() -> { // on the event thread, as the phone sends it: not while a paint is finding the focus and the boxes
			try {
				int[] boxes = (int[]) f.get(page); // left, top, right, bottom, item of each link drawn
				int i = 0;
				// Groups of five are scanned for item 2. Item 2 must have been drawn, or the scan
				// runs past the array.
				while (boxes[i + 4] != 2) {
					i += 5;
				}
				// The tap lands at the centre of the link's box.
				int x = (boxes[i] + boxes[i + 2]) / 2, y = (boxes[i + 1] + boxes[i + 3]) / 2;
				MimeNo.canvas.pointerPressed(x, y);
				MimeNo.canvas.pointerReleased(x, y);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("今冬首场降雪将至", loaded().title);
	}

	@Test
	public void f_aPageOfManyLinksCellsAndAListIsPaintedToItsEnd() throws Exception {
		StringBuffer body = new StringBuffer("<table><col align=\"left\"/><col/><tr><td>左</td><td>右</td></tr></table><p>");
		for (int i = 1; i <= 80; i++) {
			body.append("<a href=\"/index.wml\">").append(i % 10).append("</a>"); // 80 links on the first screen
		}
		body.append("</p>");
		for (int i = 1; i <= 40; i++) {
			body.append("<p>第").append(i).append("段</p>");
		}
		body.append("<table><col align=\"left\"/><tr><td>左<a href=\"/index.wml\">甲</a></td></tr></table>");
		page("c_end.html", body.append("<p>乙</p><p><a href=\"/index.wml\">末</a></p><ul><li>甲</li><li>乙</li></ul>").toString());
		BrowserPage page = open(WEB + "/c_end.html");
		assertFalse(page.painting); // the paint ran to its end
		key('#'); // to the end: the focus goes to the last link, above the list
		// Links count from 1: the 80 links are 1 to 80, the cell link is 81 and the last link is
		// 82.
		assertEquals(82, page.focusedItem);
		int end = page.scrollRow;
		keys(gameKey(Canvas.UP), gameKey(Canvas.UP)); // to the link in the cell, the end's topmost item; then a row up
		assertEquals(81, page.focusedItem);
		assertEquals(end - 1, page.scrollRow);
		key(gameKey(Canvas.RIGHT)); // a page down: the focus goes to the topmost item, in the cell
		assertEquals(81, page.focusedItem);
		assertEquals(end, page.scrollRow);
		assertFalse(page.painting);
	}

	/** A held key's step (GameScreen.repeating): focus jumps to the item of the row above or below. */
	static void held(BrowserPage page, boolean down) throws Exception {
		// This runs on the event thread so it does not overlap a paint.
		serially(() -> {
			if (down) {
				page.moveFocusDown(true);
			} else {
				page.moveFocusUp(true);
			}
			MimeNo.canvas.repaint();
		});
		// This waits for the repaint before the caller checks the focus.
		painted();
	}

	@Test
	public void g_focusMovesPastListsTextareasAndColouredText() throws Exception {
		page("c_keys.html", "<p><a href=\"/index.wml\">一</a></p><ul><li>甲</li><li>乙</li></ul><p><a href=\"/index.wml\">二</a></p>"
				+ "<textarea name=\"t\" rows=\"2\"></textarea><a href=\"/index.wml\">三</a>"
				+ "<input type=\"text\" name=\"q\"/><a href=\"/index.wml\">四</a><font color=\"#ff0000\">红</font>");
		BrowserPage page = open(WEB + "/c_keys.html");
		assertTrue(text(page.rows).endsWith("[null]\n\n三\n[null]\n四红\n")); // links after a control start their own rows
		held(page, true); // over the list row
		assertEquals(2, page.focusedItem);
		held(page, false);
		assertEquals(1, page.focusedItem);
		focus(page, 4);
		held(page, false); // from the row under the textarea's lower row
		assertEquals(3, page.focusedItem);
		focus(page, 6);
		key(gameKey(Canvas.DOWN)); // the last link, followed by coloured text
		// Focus stays on 6, because the coloured text after the last link is not an item.
		assertEquals(6, page.focusedItem);
	}
}
