package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Message boxes: 检测版本 waits in a box and comes back to the news screen; 关于 opens and closes. */
public class MainMessageTest extends MainBaseTest {

	@Test
	public void checkVersionReturnsToTheNewsScreenAndAboutCloses() throws Exception {
		startNews();
		key(SOFT_LEFT);
		keys('5', '3'); // 5.帮助 → 3.检测版本
		// The version check waits on the server, so poll until the box shows mode 1.
		Harness.waitFor("version answer", 10000, () -> state() == 8 && ((AboutPanel) field("alertScreen")).mode == 1);
		key(SOFT_RIGHT); // 返回
		assertEquals(3, state());

		key(SOFT_LEFT);
		keys('5', '4'); // 5.帮助 → 4.关于
		// 关于 is tracked by the showingAbout flag; 返回 clears it and leaves state 3.
		assertTrue(((Boolean) field("showingAbout")).booleanValue());
		key(SOFT_RIGHT); // 返回
		assertFalse(((Boolean) field("showingAbout")).booleanValue());
		assertEquals(3, state());
	}
}
