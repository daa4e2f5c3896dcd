package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Globals.clearLogs empties the read and forward logs the heartbeat sends; Globals.scaleImage shrinks rows as it shrinks columns. */
public class MainRulesTest {

	@Test
	public void clearCachesEmptiesBothLogs() {
		Harness.device();
		for (int i = 0; i < 5; i++) {
			// Distinct keys, so each log holds five entries before clearing.
			Globals.readLog.put("2026-06-01 10:0" + i, "http://news.newsapp.example/" + i);
			Globals.shareLog.put("1380000000" + i, "http://news.newsapp.example/" + i);
		}
		Globals.clearLogs();
		assertEquals(0, Globals.readLog.size);
		assertEquals(0, Globals.shareLog.size);
	}

	@Test
	public void shrinkingPicksRowsAsItPicksColumns() {
		Harness.device();
		int[] pixels = new int[64];
		for (int i = 0; i < 64; i++) {
			pixels[i] = i % 8 * 100 + i / 8; // column * 100 + row
		}
		int[] out = new int[16];
		// 8x8 shrunk to 4x4; out is row by row, so out[i] is column i of row 0 and out[i * 4] is
		// row i of column 0; the mask drops the alpha byte.
		Globals.scaleImage(Image.createRGBImage(pixels, 8, 8, false), 4, 4).getRGB(out, 0, 4, 0, 0, 4, 4);
		for (int i = 0; i < 4; i++) {
			assertEquals((out[i] & 0xffffff) / 100, (out[i * 4] & 0xffffff) % 100); // column i and row i come from the same source index
		}
	}
}
