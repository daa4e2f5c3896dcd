package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.mimeno.MimeNo;

/** Soft keys and the popup menu: 设置 → 更改主题 → 夜间模式 by number keys, then 退出 saves the theme; each tab's background is scaled from the theme's image; a current command that is also added counts once. */
public class MainMenuTest extends MainBaseTest {

	@Test
	public void nightThemeFromTheMenuChangesAtOnceAndIsSavedOnExit() throws Exception {
		startNews();
		assertFalse(Globals.nightTheme);
		// a list row holds its two lines, the bar above it one (the sizes of the theme's images)
		assertTrue(MainCanvas.rowHeight >= 2 * Globals.fontHeight && MainCanvas.headerHeight > Globals.fontHeight);
		key(SOFT_LEFT); // 菜单
		assertTrue(GameScreen.commands.popupOpen);
		keys('4', '2'); // 4.设置 → 2.更改主题
		// the current theme carries the check mark (a disabled entry)
		assertFalse(((ToggleCommand) field("classicModeCommand")).enabled);
		assertTrue(((ToggleCommand) field("nightModeCommand")).enabled);
		key('2'); // 2.夜间模式
		assertFalse(GameScreen.commands.popupOpen);
		assertTrue(Globals.nightTheme);
		// 2565927 is 0x272727; the background colour changes at once, without a restart.
		assertEquals(2565927, MainCanvas.backgroundColor);
		assertEquals(MainCanvas.rowHeight, Globals.fybsBar.getHeight()); // the night images are as large
		assertEquals(MainCanvas.headerHeight, Globals.dhlBackground.getHeight());
		// The check mark moved: classic is selectable again.
		assertTrue(((ToggleCommand) field("classicModeCommand")).enabled);
		assertEquals(3, state());

		key(SOFT_RIGHT); // 退出
		assertEquals(8, state());
		assertEquals(2, ((AboutPanel) field("alertScreen")).mode);
		// The MIDlet ends on this key, so the test presses it directly and then waits for the
		// MIDlet to be gone rather than for a state.
		MimeNo.canvas.keyPressed(SOFT_LEFT); // 确定 ends the MIDlet
		MimeNo.canvas.keyReleased(SOFT_LEFT);
		Harness.waitFor("exit", 10000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof MimeNo));
		RecordStoreWrapper more = new RecordStoreWrapper();
		more.open("more");
		// Field 0 of "more" holds the night-theme flag as text, written on exit.
		assertEquals("true", more.load()[0]);
		more.closeStore();
	}

	@Test
	public void aCurrentCommandIsCountedOnceAmongTheSoftKeys() throws Exception {
		Harness.device();
		CommandRouter router = new CommandRouter();
		Vector<Object> fired = new Vector<Object>();
		router.listener = (c, d) -> fired.add(c);
		ToggleCommand ok = new ToggleCommand("确定", 8, 1), back = new ToggleCommand("返回", 2, 1);
		router.addCommand(ok);
		router.setCurrentCommand(ok); // added and current: one soft key
		router.paint(Image.createImage(240, 320).getGraphics());
		router.keyPressed(0x20000000); // right soft key
		assertEquals(ok, fired.lastElement());

		router.addCommand(back);
		router.setCurrentCommand(back);
		// Setting the same command again must not add a third entry; with three the left key would
		// open the popup instead of firing ok.
		router.setCurrentCommand(back); // set again: still two soft keys, no popup
		router.keyPressed(0x40000000); // left soft key
		assertFalse(router.popupOpen);
		assertEquals(ok, fired.lastElement());
	}

	/**
	 * All pixels row by row, with the image width as the scan length.
	 */
	static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	@Test
	public void eachTabBackgroundIsScaledFromTheGivenImage() {
		Harness.device();
		String[] labels = { "国内新闻", "体育", "国际新闻" };
		ElementInfo[] tabs = new ElementInfo[labels.length];
		for (int i = 0; i < labels.length; i++) {
			tabs[i] = new ElementInfo();
			tabs[i].text = labels[i]; // the tab's label
		}
		ItemBar bar = new ItemBar(tabs, null, null, 240);
		int[] columns = new int[40];
		for (int i = 0; i < columns.length; i++) {
			// Each column a different grey: 39 * 0x06 = 234 stays under 256 in each channel, so
			// any column taken from the wrong place changes the pixels.
			columns[i] = i * 0x060606;
		}
		Image middle = Image.createRGBImage(columns, 40, 1, false);
		bar.setBackgrounds(middle, null);
		for (MenuItem tab : bar.items) {
			// Each tab gets the 40x1 image scaled to its own width, still 1 pixel high.
			assertArrayEquals(pixels(Globals.scaleImage(middle, tab.background.getWidth(), 1)), pixels(tab.background));
		}
	}
}
