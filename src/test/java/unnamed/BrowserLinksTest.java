/*
 * The tests run in name order and share the one MIDlet that a_ starts, so each test begins on the
 * screen the previous one left. They cover GoTonav and AddFav links, following a channel, which
 * the server records, the help page, anchors that carry a go, forms with several hidden fields,
 * and markup the parser has to read past.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Special links (GoTonav id and subid, AddFav), the follow settings page, the usage help, sending
 * controls and markup the parser reads past.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserLinksTest extends BrowserBaseTest {

	@Test
	public void a_goTonavReturnsToThatChannel() throws Exception {
		startNews();
		// Moving off the first tab makes the return to tab "1" below a real change.
		key('3');
		BrowserPage page = open(WEB + "/index.wml");
		focus(page, 13); // 回到要闻: GoTonav?id=1
		fire();
		waitState(3);
		assertEquals("1", MainCanvas.currentTabId());
	}

	@Test
	public void b_addFavBookmarksThePage() throws Exception {
		BrowserPage page = open(WEB + "/index.wml");
		focus(page, 14); // 收藏本页
		fire();
		// Element 0 is the bookmark just added: it holds the page title and its url.
		Vector list = (Vector) field("favoriteList");
		assertEquals("讯达首页", ((ListRow) list.elementAt(0)).text);
		assertEquals(WEB + "/index.wml", ((ListRow) list.elementAt(0)).url);
	}

	@Test
	public void c_followSettingsListsTheChannelsAndFollowsOne() throws Exception {
		// Up to three presses, so whatever b_ left open is closed first.
		for (int i = 0; i < 3 && state() != 3; i++) {
			key(SOFT_RIGHT); // the message, then the page
		}
		keys(SOFT_LEFT, '4', '1'); // 设置, 关注设置
		BrowserPage page = loaded();
		assertEquals("关注设置", page.title);
		String text = text(page.rows);
		assertTrue(text, text.contains("选择要关注的频道") && text.contains("体育"));
		focus(page, 2); // 关注 体育: GoTonav?subid=4, a channel not in the bar
		fire();
		// httpTask is null once the follow request has finished; only then are the new tab's
		// articles checked.
		Harness.waitFor("describe answer", 10000, () -> state() == 3 && field("httpTask") == null);
		assertTrue(MainCanvas.selectTabByKey("4")); // in the bar
		assertTrue(((DatedRecord[]) field("articles")).length > 0);
		String users = new String(Files.readAllBytes(new File(Harness.dataDir(), "users.txt").toPath()), "UTF-8");
		// The leading newline makes the match start a line of users.txt: tab id, device id, then
		// channel 4.
		assertTrue(users, users.contains("\n" + Globals.tabId + "|" + Globals.deviceId + "|4|")); // the server notes the follow
	}

	@Test
	public void d_usageHelpIsAPageOfKeys() throws Exception {
		keys(SOFT_LEFT, '5', '2'); // 帮助, 使用帮助: help.htm, after the follow stopped the page's parser
		waitState(4);
		BrowserPage page = browser();
		assertEquals("帮助", page.title);
		assertTrue(text(page.rows).contains("欢迎使用讯达") && text(page.rows).contains("可以翻页"));
		key(SOFT_RIGHT);
		waitState(3);
	}

	@Test
	public void e_anAnchorsTextSendsItsGoAndAFormAllItsHiddenFields() throws Exception {
		page("b_send.html", "<p><anchor>返回<prev/></anchor></p><p><anchor>发送<go href=\"/answer.html\" method=\"post\"><postfield name=\"from\" value=\"anchor\"/></go></anchor></p>"
				+ "<form action=\"/answer.html\" method=\"get\"><input type=\"hidden\" name=\"a\" value=\"1 2\"/>"
				+ "<input type=\"hidden\" name=\"b\" value=\"3\"/><input type=\"submit\" name=\"s\" value=\"搜索\"/></form>");
		BrowserPage page = open(WEB + "/b_send.html");
		assertTrue(text(page.rows).contains("返回")); // text, as the anchor sends no go
		focus(page, 1);
		// Item 1 is the second anchor, because the first has no go and stays plain text.
		BrowserFormTest.submit("方法：POST", "from = anchor");
		page = open(WEB + "/b_send.html");
		focus(page, 2);
		// The value "1 2" comes back whole, space included, after going out in a GET query.
		BrowserFormTest.submit("方法：GET", "a = 1 2", "b = 3", "s = 搜索");
	}

	@Test
	public void f_markupAroundCommentsCdataAttributesWithoutQuotesOrValueAndNestedLists() throws Exception {
		page("b_markup.html", "<p>一<!-->二<!-- 三 -->四</p><p>五<![CDATA[六]]>七</p>"
				+ "<p><input type=\"checkbox\" name=\"c\" value=\"y\" checked>八</p>"
				+ "<ul><li>甲</li><li>乙<ol><li>丙</li></ol></li><li>丁</li></ul><p class=x>九</p>");
		BrowserPage page = open(WEB + "/b_markup.html");
		String text = text(page.rows);
		// 一 and 四 on adjacent lines show that nothing between <!--> and the next --> became text,
		// 二 included.
		assertTrue(text, text.contains("一\n四\n") && text.contains("五\n六\n七\n") && text.contains("九"));
		assertTrue(BrowserFormTest.option(page, 1, 0).checked); // checked, without a value
		// The list row is its kind "15" followed by every item in document order, with the nested
		// ol item 丙 flattened between 乙 and 丁.
		assertEquals("[15, 甲, 乙, 丙, 丁]", Arrays.toString(row(page.rows, "15")));
	}
}
