/*
 * Two tests. The first loads a page that sets cookies. It then adds two cookies straight to
 * NetClient's static cookies Vector, one already expired and one on a deeper path, and reads back
 * a page that lists the cookies it received. The second checks Cookie.matches and the parsed
 * expiry on their own, without the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Test;

/** Cookies: kept from Set-Cookie, sent back to their host and path only, expired ones not. */
public class BrowserCookieTest extends BrowserBaseTest {

	@Test
	public void cookiesGoBackToTheirHostAndPathButNotOnceExpired() throws Exception {
		startNews();
		open(WEB + "/setcookie.html");
		// f.get(null) reads a static field, so the list is shared by every later request in this
		// JVM, including the ones below.
		Field f = NetClient.class.getDeclaredField("cookies");
		f.setAccessible(true);
		Vector kept = (Vector) f.get(null);
		kept.addElement(new Cookie("old=1; expires=01-Jan-2015 00:00:00 GMT", "news.newsapp.example"));
		kept.addElement(new Cookie("deep=1; path=/deep", "news.newsapp.example"));
		String page = text(open(WEB + "/cookies.html").rows);
		assertTrue(page, page.contains("visitor=v"));
		assertTrue(page, page.contains("; lang=zh"));
		assertFalse(page, page.contains("old=1"));
		assertFalse(page, page.contains("deep=1"));
		// A host that set nothing gets no cookies, and the page's own "none" text is shown.
		assertTrue(text(open("http://other.example/cookies.html").rows).contains("（没有）"));
	}

	@Test
	public void aCookieMatchesItsHostOrDomainAndPathAndExpiresInTheEvening() {
		Cookie cookie = new Cookie(Cookie.stripDayName("id=7; path=/news; expires=Fri, 31-Dec-2038 23:59:59 GMT"),
				"news.newsapp.example");
		assertTrue(cookie.matches("news.newsapp.example", "/news/1"));
		assertFalse(cookie.matches("wap.newsapp.example", "/news/1")); // no domain attribute: its host only
		assertFalse(cookie.matches("news.newsapp.example", "/other"));
		assertFalse(cookie.matches("news.example", "/news/1"));
		Cookie shared = new Cookie("id=8; domain=newsapp.example", "news.newsapp.example");
		assertTrue(shared.matches("wap.newsapp.example", "/"));
		// The domain must match on a dot boundary: othernewsapp.example ends with newsapp.example
		// but is still refused.
		assertFalse(shared.matches("othernewsapp.example", "/"));
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTime(cookie.expires);
		assertEquals(23, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
		// Hour 23, day 31 and millisecond 0 in GMT show the expiry was read to the second, with no
		// zone shift.
		assertEquals(0, c.get(Calendar.MILLISECOND));
		assertEquals("id=7", cookie.toString());
	}
}
