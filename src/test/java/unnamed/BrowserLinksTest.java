package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Special links (GoTonav id and subid, AddFav), the follow settings page and the usage help. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserLinksTest extends BrowserBaseTest {

	@Test
	public void a_goTonavReturnsToThatChannel() throws Exception {
		startNews();
		key('3');
		BrowserPage page = open(WEB + "/index.wml");
		focus(page, 13); // 回到要闻: GoTonav?id=1
		fire();
		waitState(3);
		assertEquals("1", MainCanvas.currentTabName());
	}

	@Test
	public void b_addFavBookmarksThePage() throws Exception {
		BrowserPage page = open(WEB + "/index.wml");
		focus(page, 14); // 收藏本页
		fire();
		Vector list = (Vector) field("favoriteList");
		assertEquals("讯达首页", ((ListRow) list.elementAt(0)).text);
		assertEquals(WEB + "/index.wml", ((ListRow) list.elementAt(0)).url);
	}

	@Test
	public void c_followSettingsListsTheChannelsAndFollowsOne() throws Exception {
		for (int i = 0; i < 3 && state() != 3; i++) {
			key(SOFT_RIGHT); // the message, then the page
		}
		keys(SOFT_LEFT, '4', '1'); // 设置, 关注设置
		BrowserPage page = loaded();
		assertEquals("关注设置", page.title);
		String text = text(page.rows);
		assertTrue(text, text.contains("选择要关注的频道") && text.contains("体育"));
		focus(page, 2); // 关注 体育: GoTonav?subid=4
		fire();
		File users = new File(Harness.dataDir(), "users.txt"); // the server notes the followed channel
		Harness.waitFor("followed", 10000, () -> new String(Files.readAllBytes(users.toPath()), "UTF-8").matches("(?s).*\\|[0-9,]*4[0-9,]*\\|.*"));
	}

	@Test
	public void d_usageHelpIsAPageOfKeys() throws Exception {
		startNews();
		keys(SOFT_LEFT, '5', '2'); // 帮助, 使用帮助: help.htm through the page's parser
		waitState(4);
		BrowserPage page = browser();
		assertEquals("帮助", page.title);
		assertTrue(text(page.rows).contains("欢迎使用讯达") && text(page.rows).contains("可以翻页"));
		key('#');
		assertTrue(page.scrollRow > 1);
		key('#');
		assertEquals(1, page.scrollRow);
		key('6');
		assertTrue(page.scrollRow > 1);
		key(SOFT_RIGHT);
		waitState(3);
	}
}
