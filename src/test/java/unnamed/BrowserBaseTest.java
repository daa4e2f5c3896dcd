package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/** Helpers of the Browser*Test classes: the pages MainCanvas shows and the text they laid out. */
public abstract class BrowserBaseTest extends MainBaseTest {
	/**
	 * Every path appended here is served from the pages folder of dataDir(), so files written by
	 * page() open as WEB + "/" + name.
	 */
	static final String WEB = "http://news.newsapp.example";

	static BrowserPage browser() throws Exception {
		return (BrowserPage) field("browser");
	}

	static BrowserPage cityView() throws Exception {
		return (BrowserPage) field("channelView");
	}

	/** Opens url as a news item does (on the event thread, between paints) and waits until it is shown. */
	static BrowserPage open(String url) throws Exception {
		serially(() -> MainCanvas.openUrl(url));
		return loaded();
	}

	/** Waits for the page that a key or call has begun to load (or taken from history). */
	static BrowserPage loaded() throws Exception {
		// Checking loading as well as active keeps a page that is still loading, or the page shown
		// before it, from passing as loaded.
		Harness.waitFor("page", 10000, () -> state() == 4 && browser().active && !browser().loading);
		painted(); // the focus is found as the page is drawn
		return browser();
	}

	/** Moves the focus to item with the up and down keys. */
	static void focus(BrowserPage page, int item) throws Exception {
		// At most 60 presses; if item is never reached, the assertion below fails instead of the
		// loop running on.
		for (int i = 0; i < 60 && page.focusedItem != item; i++) {
			key(gameKey(page.focusedItem < item ? Canvas.DOWN : Canvas.UP));
		}
		org.junit.Assert.assertEquals(item, page.focusedItem);
	}

	/** A page of the stand-in server's pages folder. */
	static void page(String name, String body) throws Exception {
		// The pages folder must already exist and an existing file is overwritten; name also
		// becomes the title, which tests compare against.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(new File(Harness.dataDir(), "pages"), name)), "UTF-8")) {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html><head><title>" + name + "</title></head><body>" + body
					+ "</body></html>\n");
		}
	}

	/** The first row of a kind: "2" a picture, "15" a list. */
	static String[] row(Vector rows, String kind) {
		// Starts at 1, as text() does, so element 0 is never searched; null when no row has that
		// kind.
		for (int i = 1; i < rows.size(); i++) {
			if (rows.elementAt(i) instanceof String[] && kind.equals(((String[]) rows.elementAt(i))[0])) {
				return (String[]) rows.elementAt(i);
			}
		}
		return null;
	}

	/** The texts of all rows, one line each (a control's label in brackets). */
	static String text(Vector rows) {
		StringBuffer b = new StringBuffer();
		for (int i = 1; i < rows.size(); i++) {
			Object o = rows.elementAt(i);
			if (o instanceof String[]) {
				String[] r = (String[]) o;
				// Texts sit at index 2 and every 7th slot after it (2, 9, 16, ...); a picture row
				// ("2") adds no text, only its newline.
				for (int j = 2; j < r.length && !"2".equals(r[0]); j += 7) {
					b.append(r[j] == null ? "" : r[j]);
				}
			} else if (o instanceof Vector) {
				// A control is a Vector whose first ViewState carries the label.
				b.append('[').append(((ViewState) ((Vector) o).elementAt(0)).label).append(']');
			}
			b.append('\n');
		}
		return b.toString();
	}
}
