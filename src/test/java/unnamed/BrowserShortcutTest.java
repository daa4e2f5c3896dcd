package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 快捷操作 menu of a page (前进7, 后退9, 页首页尾#, 首页0) and the page up key. */
public class BrowserShortcutTest extends BrowserBaseTest {

	@Test
	public void theShortcutMenuFollowsGoesBackJumpsAndLeaves() throws Exception {
		startNews();
		StringBuffer body = new StringBuffer("<p><a href=\"/index.wml\">首页</a><br/></p>");
		// 60 paragraphs make the page several screens long, so its end lies past row 20 and a page
		// up moves more than 5 rows.
		for (int i = 1; i <= 60; i++) {
			body.append("<p>第").append(i).append("段</p>");
		}
		page("long.html", body.toString());
		BrowserPage page = open(WEB + "/long.html");
		keys(SOFT_LEFT, '3', '5'); // 快捷操作 → 页首页尾#: to the end
		int end = page.scrollRow;
		assertTrue(page.atBottom && end > 20);
		key('4'); // a page up: a screen less one row
		assertTrue(end - page.scrollRow > 5);
		keys(SOFT_LEFT, '3', '5'); // back to the top
		// The top of the page is scroll row 1, not 0.
		assertEquals(1, page.scrollRow);

		// Item 1 is the 首页 link, which is what 前进 then follows.
		focus(page, 1);
		keys(SOFT_LEFT, '3', '3'); // 前进7: follows the focused link
		assertEquals("讯达首页", loaded().title);
		keys(SOFT_LEFT, '3', '4'); // 后退9
		assertEquals("long.html", loaded().title);
		keys(SOFT_LEFT, '3', '2'); // 首页0 leaves the browser
		waitState(3);
	}
}
