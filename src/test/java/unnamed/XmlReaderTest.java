package unnamed;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

/** The tokens XmlElement.read relies on. */
public class XmlReaderTest {

	@Test
	public void emptyElementTagIsFollowedByItsEndTag() throws Exception {
		XmlReader reader = new XmlReader(new StringReader("<a><b x='1'/><c></c></a>"));
		int[] types = new int[8];
		String names = "";
		for (int i = 0; i < types.length; i++) {
			ParseEvent e = reader.next();
			types[i] = e.type;
			names += (e instanceof ParsedTag ? ((ParsedTag) e).name : e.getName()) + " ";
		}
		assertArrayEquals(new int[] { 4, 4, 16, 4, 16, 16, 1, 1 }, types);
		assertEquals("a b b c c a null null ", names);

		XmlParser doc = new XmlParser();
		doc.parse(new XmlReader(new StringReader("<a><b x='1'/><c></c></a>")));
		XmlElement a = doc.getRootElement();
		assertEquals(2, a.getChildCount());
		assertEquals(0, a.getElement(0).getChildCount()); // <b/> has no children
		assertEquals(256, a.getElement(1).getType(0)); // <c></c> gets an empty text child
	}

	@Test
	public void declarationsAreSkippedAndEntitiesDecoded() throws Exception {
		XmlReader reader = new XmlReader(new StringReader(
				"<?xml version='1.0'?><!DOCTYPE r><!-- a <b> --><r t=\"&#20013;&#x6587;&amp;&apos;\" u='&quot;'>x &lt; y<![CDATA[<z>&amp;]]></r>"));
		ParsedTag r = (ParsedTag) reader.next();
		assertEquals("中文&'", ((XmlAttribute) r.attributes.elementAt(0)).value);
		assertEquals("\"", ((XmlAttribute) r.attributes.elementAt(1)).value);
		assertEquals("x < y", reader.next().text);
		assertEquals("<z>&amp;", reader.next().text);
		assertEquals(16, reader.next().type);
		assertEquals(1, reader.next().type);
	}
}
