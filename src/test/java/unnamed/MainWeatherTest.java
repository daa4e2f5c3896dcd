package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Weather (state 7): the forecast, the city picker sends the chosen city, back to the news. */
public class MainWeatherTest extends MainBaseTest {

	@Test
	public void pickingACityLoadsItsWeather() throws Exception {
		startNews();
		key(SOFT_LEFT);
		key('2'); // 2.天气
		waitState(7);
		fire(); // the search icon opens the picker
		assertTrue(CityPicker.selecting);
		assertEquals("010", Globals.nickname); // the city of the register answer
		keys(gameKey(Canvas.DOWN));
		fire(); // 上海, 021
		assertFalse(CityPicker.selecting);
		Harness.waitFor("weather of 021", 10000, () -> state() == 7 && "021".equals(Globals.nickname));
		key(SOFT_RIGHT); // 返回
		assertEquals(3, state());
	}
}
