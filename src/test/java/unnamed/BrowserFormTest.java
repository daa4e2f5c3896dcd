package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.mimeno.MimeNo;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Forms: input box, option list, labelled check boxes and radio buttons, POST and GET with hidden fields, WML go. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserFormTest extends BrowserBaseTest {

	/** Focuses the field, opens its input box with FIRE and answers it with 确定. */
	static int type(BrowserPage page, int item, String text) throws Exception {
		// Returns the box's constraints so callers can check the field's type, e.g.
		// TextField.PASSWORD.
		focus(page, item);
		fire();
		Harness.waitFor("input box", 5000, () -> Harness.current() instanceof TextBox);
		TextBox box = (TextBox) Harness.current();
		int constraints = box.getConstraints();
		box.setString(text);
		// okCommand is private; passing it to commandAction acts as pressing 确定.
		Field ok = BrowserPage.class.getDeclaredField("okCommand");
		ok.setAccessible(true);
		page.commandAction((Command) ok.get(page), box);
		// key() only presses while the canvas is current, so the page must be back on screen
		// first.
		Harness.waitFor("page again", 5000, () -> Harness.current() == MimeNo.canvas);
		return constraints;
	}

	/** Submits with the focused item and returns the answer page's text, which holds each of fields. */
	static String submit(String... fields) throws Exception {
		fire();
		// The answer page echoes the method and each field as "name = value", and fields are
		// matched against that text.
		String answer = text(loaded().rows);
		for (String field : fields) {
			assertTrue(field + " in " + answer, answer.contains(field));
		}
		return answer;
	}

	/**
	 * The control whose first ViewState has index item, and its ViewState at index (0 holds the
	 * label); null when no control has that item.
	 */
	static ViewState option(BrowserPage page, int item, int index) {
		for (int i = 1; i < page.rows.size(); i++) {
			Object o = page.rows.elementAt(i);
			if (o instanceof Vector && ((ViewState) ((Vector) o).elementAt(0)).index == item) {
				return (ViewState) ((Vector) o).elementAt(index);
			}
		}
		return null;
	}

	@Test
	public void a_aFilledFormIsPostedWithItsHiddenField() throws Exception {
		startNews();
		BrowserPage page = open(WEB + "/form.html");
		// the text after a check box or radio button is its label
		assertEquals("订阅新闻 女", option(page, 5, 0).label + " " + option(page, 8, 0).label);
		type(page, 1, "张三");
		assertEquals(TextField.PASSWORD, type(page, 2, "abc"));
		type(page, 3, "很好");
		focus(page, 4); // the select opens the option list
		fire();
		waitState(5);
		key(gameKey(Canvas.DOWN));
		fire();
		waitState(4);
		assertTrue(option(page, 4, 3).checked); // 广州 instead of 上海
		assertFalse(option(page, 4, 2).checked);
		focus(page, 6); // check 短信提醒
		fire();
		focus(page, 8); // radio 女
		fire();
		// Choosing 女 clears the other radio button of the same group, item 7.
		assertFalse(option(page, 7, 0).checked);
		focus(page, 9);
		// city = 020 is the value of the chosen option, not its text 广州.
		submit("方法：POST", "name = 张三", "pass = abc", "text = 很好", "news = yes", "sms = yes", "sex = f", "go = 提交", "from = post", "city = 020");
		assertEquals("收到的内容", page.title);
	}

	@Test
	public void b_theSecondFormIsSentByGet() throws Exception {
		// Names run in sorted order; this test relies on the MIDlet a_ started, as it calls no
		// startNews.
		BrowserPage page = open(WEB + "/form.html");
		type(page, 10, "雪");
		focus(page, 11);
		assertFalse(submit("方法：GET", "q = 雪", "s = 搜索", "from = get").contains("city")); // a field of the first form
	}

	@Test
	public void c_aWmlGoSendsItsPostfields() throws Exception {
		BrowserPage page = open(WEB + "/wmlform.wml");
		type(page, 1, "小明");
		focus(page, 3);
		submit("方法：POST", "nick = 小明", "from = wml", "ch = 1"); // ch: the list's first option, chosen when none is
	}

	@Test
	public void d_aRelativeActionIsSentToThePagesFolder() throws Exception {
		// page() creates no folders, so a/ is made first.
		new File(Harness.dataDir(), "pages/a").mkdirs();
		page("a/answer.html", "<p>方法：${method}</p>${fields}");
		page("a/oldanswer.html", "<form action=\"answer.html\"><input type=\"hidden\" name=\"from\" value=\"a\"/>"
				+ "<p><input type=\"submit\" name=\"go\" value=\"提交\"/></p></form>");
		// The action answer.html is relative and resolves against /a/; with no method attribute
		// the answer still has to show POST.
		focus(open(WEB + "/a/oldanswer.html"), 1);
		submit("方法：POST", "go = 提交", "from = a");
	}
}
