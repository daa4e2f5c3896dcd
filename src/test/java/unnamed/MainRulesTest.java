package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Globals.clearCaches empties the read and forward logs the heartbeat sends. */
public class MainRulesTest {

	@Test
	public void clearCachesEmptiesBothLogs() {
		Harness.device();
		for (int i = 0; i < 5; i++) {
			Globals.primaryItems.put("2026-06-01 10:0" + i, "http://news.newsapp.example/" + i);
			Globals.secondaryItems.put("1380000000" + i, "http://news.newsapp.example/" + i);
		}
		Globals.clearCaches();
		assertEquals(0, Globals.primaryItems.size);
		assertEquals(0, Globals.secondaryItems.size);
	}
}
