package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Weather (state 7): the forecast, the city picker sends the chosen city (and shows before any forecast), back to the news; a one-frame icon. */
public class MainWeatherTest extends MainBaseTest {

	/** A pixel inside the top of the city picker's province list, as the weather screen paints it. */
	static int pickerPixel() throws Exception {
		CityPicker picker = (CityPicker) field("weatherView");
		Image shot = Image.createImage(Globals.screenWidth, Globals.screenHeight);
		serially(() -> picker.paint(shot.getGraphics()));
		int[] rgb = new int[1];
		// Five pixels of margin, the search icon, a two-pixel gap and one Chinese character
		// across; eight pixels below the header.
		shot.getRGB(rgb, 0, 1, 5 + Globals.searchIcon.getWidth() + 2 + Globals.hanWidth, Globals.dhlBackground.getHeight() + 8, 1, 1);
		return rgb[0];
	}

	@Test
	public void pickingACityLoadsItsWeather() throws Exception {
		startNews();
		key(SOFT_LEFT);
		key('2'); // 2.天气
		waitState(7);
		fire(); // the search icon opens the picker
		assertTrue(CityPicker.selecting);
		// Before any pick the city is the one from the register answer.
		assertEquals("010", Globals.weatherCity); // the city of the register answer
		keys(gameKey(Canvas.DOWN));
		fire(); // 上海, 021
		assertFalse(CityPicker.selecting);
		// The weather request answers later, so wait for state 7 with the new city.
		Harness.waitFor("weather of 021", 10000, () -> state() == 7 && "021".equals(Globals.weatherCity));

		// With no forecast the picker must still paint; a pixel is compared before and after
		// opening it.
		CityPicker.setForecasts(null); // no forecast loaded yet
		int closed = pickerPixel();
		fire();
		assertTrue(CityPicker.selecting);
		assertNotEquals(closed, pickerPixel()); // the picker shows
		// The picker opens on its first entry, 北京.
		fire(); // 北京, 010
		Harness.waitFor("weather of 010", 10000, () -> state() == 7 && "010".equals(Globals.weatherCity));
		key(SOFT_RIGHT); // 返回
		assertEquals(3, state());
	}

	@Test
	public void aOneFrameIconSetsItsFrame() {
		Harness.device();
		// A 20x20 image with 20x20 frames holds one frame; setFrame(0) and paint must not throw.
		Sprite icon = new Sprite(Image.createImage(20, 20), 20, 20); // a strip of one icon
		icon.setFrame(0);
		icon.paint(Image.createImage(20, 20).getGraphics());
	}
}
