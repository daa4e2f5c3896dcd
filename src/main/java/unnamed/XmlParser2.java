/*
 * Scans a byte array once as a state machine kept in state, and reports start tags with their
 * attributes, end tags and trimmed text to an HtmlTagHandler. Name, value and text bytes collect
 * in one shared buffer that each state empties when it hands its content on; a byte that ends one
 * token is often reread in the next state through continue. depth counts open elements, and when
 * it returns to 0 the parser enters state 18, which no case handles, so bytes after the root
 * element are ignored. stop, called from another thread, ends the loop early.
 */
package unnamed;

import java.util.Vector;

public final class XmlParser2 {
	// parsing
	private int state;
	private boolean inCdata;
	private boolean matchingEnd;
	/**
	 * Most writes are bounds-checked and drop bytes past the last slot, so long names, values and
	 * text are truncated; CDATA swaps in a larger array.
	 */
	private byte[] buffer;
	private int bufferLength;

	// parsing conditions
	private int quoteChar;
	/**
	 * volatile so a stop from another thread is seen by the parse loop; parse never clears it, so
	 * once set every later parse skips the scan and goes to finish().
	 */
	public volatile boolean stopped;

	public HtmlTagHandler listener;

	// ---------------------------

	public XmlParser2() {
		this.stopped = false;
		this.state = 0;
		this.inCdata = false;
		this.matchingEnd = false;
		this.buffer = new byte['\u096c'];
		this.bufferLength = 0;
		this.quoteChar = '\"';
	}

	public XmlParser2(final HtmlTagHandler aListener) {
		this();
		this.listener = aListener;
	}

	// ---------------------------

	public final synchronized void parse(final byte[] data, int startOffset) throws Exception {
		// A null array returns at once, without resetting the listener or calling finish(). Bytes
		// before startOffset are skipped one by one, not parsed.
		if (data == null) return;
		// These are reset on every call, so the listener never sees a form index, a stop or an open
		// list left over from an earlier parse.
		if (this.listener != null) this.listener.formIndex = -1;
		if (this.listener != null) this.listener.suppressed = false;
		if (this.listener != null) this.listener.listDepth = 0;

		String tagName = "";
		String endTagName = "";
		String attributeName = "";
		String attributeValue = null;
		// Never reassigned, so decodeText always unescapes here and never returns empty.
		String defaultEncoding = "UTF-8";
		ItemList attributeList = new ItemList();

		this.state = 0;
		int depth = 0;
		boolean inDeclaration = false;
		// Names of open elements, pushed at each start tag and popped at each end tag; it is
		// cleared when state 0 sees a '<' and after the loop.
		final Vector openTags = new Vector();

		int position = 0;
		byte ch = 0;
		this.bufferLength = 0;

		// The loop also ends early when stop() sets stopped, and finish() is still called
		// afterwards. While the listener is suppressed (in an event, until its go or end) it drops
		// what it is given.
		while (data.length > position && !this.stopped) {
			// ch is still 0 on the first pass, so this only fires if a later byte brought
			// position back to 0. It never happens within one pass.
			if (position == 0 && ch == '<') {
				startOffset = 0;
			}
			if (position < startOffset) {
				position++;
			} else {
				if (data != null) {
					ch = data[position];
				}
				// Carriage returns are skipped before the switch, so no state ever sees byte 13
				// and CRLF acts as LF.
				if (ch == 13) {
					position++;
				} else {

					// parse state logic
					switch (state) {

						// Outside elements everything is ignored until a '<'.
						case 0: {
							if (!isWhitespace(ch) && ch == '<') {
								state = 1;
								openTags.removeAllElements();
							}
							break;
						}

						// After '<': '?' starts a declaration only at depth 0 and is otherwise
						// ignored; '!' starts a comment, CDATA or other markup; a name start
						// begins a start tag and raises depth; '/' begins an end tag.
						case 1: {
							if (ch == '?') {
								if (depth == 0) {
									inDeclaration = true;
									state = 12;
								}
							} else if (ch == '!') {
								state = 14;
							} else if (isNameStart(ch)) {
								state = 4;
								depth++;
								if (this.bufferLength < this.buffer.length - 1) {
									this.buffer[this.bufferLength] = ch;
									this.bufferLength++;
								}
							} else if (ch == 47) {
								state = 2;
							}
							break;
						}

						case 2: {
							if (isNameStart(ch)) {
								state = 6;
								if (this.bufferLength < this.buffer.length - 1) {
									this.buffer[this.bufferLength] = ch;
									this.bufferLength++;
								}
							}
							break;
						}

						// Reached on '/' inside a start tag; at '>' the listener gets startTag
						// with the collected attributes and at once handleEndTag, so <br/> reports
						// both, and depth drops as for a real end tag.
						case 3: {
							if (ch == '>') {
								if (this.listener != null) {
									this.listener.startTag(tagName, attributeList);
								}
								attributeList.clear();
								openTags.removeElement(openTags.lastElement());
								if (--depth == 0) {
									state = 18;
								} else {
									state = 17;
								}

								if (this.listener != null) {
									this.listener.handleEndTag(tagName);
								}
							}
							break;
						}

						case 4: {
							if (isNameChar(ch)) {
								if (this.bufferLength < this.buffer.length - 1) {
									this.buffer[this.bufferLength] = ch;
									this.bufferLength++;
								}
							} else if (isWhitespace(ch)) {
								if (!inDeclaration) {
									tagName = decodeBytes(this.buffer, 0, this.bufferLength);
									openTags.addElement(tagName);
									this.bufferLength = 0;
								}
								this.state = 5;
							} else if (ch == 47) {
								if (!inDeclaration) {
									this.state = 3;
									tagName = new String(buffer, 0, bufferLength);
									openTags.addElement(tagName);
									this.bufferLength = 0;
								}
							} else if (ch == 62) {
								if (!inDeclaration) {
									tagName = decodeBytes(this.buffer, 0, this.bufferLength);
									openTags.addElement(tagName);
									this.bufferLength = 0;

									if (this.listener != null) {
										this.listener.startTag(tagName, attributeList);
									}
									attributeList.clear();
									this.state = 17;
								}
							} else if (ch == 63 && inDeclaration) {
								this.state = 13;
							}
							break;
						}

						// Between attributes: whitespace is skipped, '/' leads to the self-close
						// check, '>' reports the start tag and moves to text, and a name start
						// begins the next attribute.
						case 5: {
							if (isNameStart(ch)) {
								this.state = 8;
								if (this.bufferLength < this.buffer.length - 1) {
									this.buffer[this.bufferLength] = ch;
									this.bufferLength++;
								}
							} else {
								if (isWhitespace(ch)) {
									break;
								}
								if (ch == 47) {
									this.state = 3;
								} else if (ch == 62) {
									this.state = 17;
									if (this.listener != null) {
										this.listener.startTag(tagName, attributeList);
									}
									attributeList.clear();
								} else if (ch == 63) {
									this.state = 13;
								}
							}
							break;
						}

						// End tag name; a '>' right after it, or after trailing whitespace in
						// state 7, reports handleEndTag and lowers depth.
						case 6: {
							if (isNameChar(ch)) {
								if (this.bufferLength < this.buffer.length - 1) {
									this.buffer[this.bufferLength] = ch;
									this.bufferLength++;
								}
							} else if (isWhitespace(ch)) {
								endTagName = decodeBytes(this.buffer, 0, this.bufferLength);
								this.bufferLength = 0;
								this.state = 7;
							} else if (ch == 62) {
								endTagName = decodeBytes(this.buffer, 0, this.bufferLength);
								this.bufferLength = 0;
								if (this.listener != null) {
									this.listener.handleEndTag(endTagName);
								}
								openTags.removeElement(openTags.lastElement());
								if (--depth == 0) {
									state = 18;
								} else {
									this.state = 17;
								}
							}
							break;
						}

						case 7: {
							if (isWhitespace(ch)) {
								break;
							}
							if (ch == 62) {
								if (this.listener != null) {
									this.listener.handleEndTag(endTagName);
								}
								openTags.removeElement(openTags.lastElement());
								if (--depth == 0) {
									this.state = 18;
								} else {
									this.state = 17;
								}
							}
							break;
						}

						case 8: {
							if (isNameChar(ch)) {
								if (this.bufferLength < this.buffer.length - 1) {
									this.buffer[this.bufferLength] = ch;
									this.bufferLength++;
								}
							} else if (isWhitespace(ch)) {
								// Whitespace after an attribute name waits for '='.
								this.state = 9;
							} else if (ch == 61) {
								attributeName = decodeBytes(this.buffer, 0, this.bufferLength);
								this.bufferLength = 0;
								this.state = 10;
							} else {
								// any other byte ('>', '/') ends an attribute without a value: state 9 reads it again
								this.state = 9;
								continue;
							}
							break;
						}

						case 9: {
							if (ch == 61) {
								attributeName = decodeBytes(this.buffer, 0, this.bufferLength);
								this.bufferLength = 0;
								this.state = 10;
							} else {
								if (isWhitespace(ch)) {
									// whitespace before '=' is skipped
								} else {
									// An attribute without a value (selected, checked) takes its
									// name as value, and this byte is read again between attributes.
									final Card attribute = new Card();
									attribute.name = decodeBytes(this.buffer, 0, this.bufferLength);
									attribute.value = attribute.name;
									this.bufferLength = 0;
									attributeList.add(attribute);
									this.state = 5;
									continue;
								}
							}
							break;
						}
						// Whitespace before the opening quote is skipped. The quote character chosen
						// here is the only one that ends the value; a value without quotes
						// (width=100) ends at whitespace or '>'.
						case 10: {
							if (ch != 34 && ch != 39) {
								if (!isWhitespace(ch)) {
									// this byte is the unquoted value's first, read again in state 11
									this.quoteChar = 0;
									this.state = 11;
									continue;
								}
								break;
							}
							this.quoteChar = ch;
							this.state = 11;
							break;
						}
						case 11: {
							// Example: in <td width=100> the '1' came back here with quoteChar 0,
							// "100" is buffered, and '>' stores width=100 and is reread in state
							// 5, which reports the start tag.
							if (ch == this.quoteChar || this.quoteChar == 0 && (isWhitespace(ch) || ch == 62)) {
								final Card attribute = new Card();
								attribute.name = attributeName;
								attributeValue = decodeBytes(this.buffer, 0, this.bufferLength);
								this.bufferLength = 0;
								// Values are trimmed and then entity-unescaped, so "  a&amp;b " is
								// stored as "a&b".
								attribute.value = this.decodeText(attributeValue.trim(), defaultEncoding, true);
								attributeList.add(attribute);
								this.state = 5;
								if (ch == 62) {
									// the '>' after an unquoted value ends the tag: read again
									continue;
								}
								break;
							}
							if (this.bufferLength < this.buffer.length - 1) {
								this.buffer[this.bufferLength] = ch;
								this.bufferLength++;
								break;
							}
							break;
						}
						case 12: {
							if (ch == 60) {
								inDeclaration = false;
								this.state = 1;
								break;
							}
							break;
						}
						case 13: {
							if (ch == 62) {
								attributeList.clear();
								this.state = 0;
								inDeclaration = false;
								break;
							}
							break;
						}
						case 14: {
							String text;
							// Gathers the bytes after "<!": a first byte other than '[' or '-' (a
							// DOCTYPE, say) skips to '>' through state 19; "--" opens a comment;
							// "[CDATA[" or "[cdata[" opens CDATA with a larger buffer; anything
							// else that passes seven bytes enters state 18, and the rest of the
							// input is ignored.
							this.buffer[this.bufferLength] = ch;
							this.bufferLength++;
							if (this.bufferLength == 1) {
								if (ch != 91 && ch != 45) {
									this.state = 19;
									this.bufferLength = 0;
									break;
								}
								break;
							} else if (this.bufferLength == 2) {
								text = decodeBytes(this.buffer, 0, 2);
								if (text.equals("--")) {
									this.state = 15;
									this.bufferLength = 0;
									break;
								}
								break;
							} else if (this.bufferLength == 7) {
								text = decodeBytes(this.buffer, 0, 7);
								if (text.equals("[cdata[") || text.equals("[CDATA[")) {
									this.state = 16;
									this.buffer = new byte['\u2800'];
									this.inCdata = true;
									this.bufferLength = 0;
									break;
								}
								break;
							} else {
								if (this.bufferLength > 7) {
									this.state = 18;
									break;
								}
								break;
							}
						}
						case 15: {
							String text;
							// Comment bytes are kept only to spot "-->"; when the buffer reaches
							// 2411 bytes it restarts from 0, and nothing is reported to the
							// listener.
							this.matchingEnd = true;
							if (this.matchingEnd) {
								if (this.bufferLength == 2411) {
									this.bufferLength = 0;
								} else {
									this.buffer[this.bufferLength] = ch;
									this.bufferLength++;
								}
							}
							if (this.bufferLength == 2411) {
								this.bufferLength = 0;
								this.matchingEnd = false;
							}
							// A '>' among the first two bytes (as in "<!-->") or just after a wrap
							// cannot end the comment.
							if (ch == 62 && this.bufferLength > 2) {
								text = decodeBytes(this.buffer, this.bufferLength - 3, 3);
								if (text.equals("-->")) {
									// text may follow inside an element
									this.state = depth > 0 ? 17 : 0;
									this.bufferLength = 0;
									break;
								}
								break;
							} else {
								break;
							}
						}
						case 16: {
							String text;
							// While inCdata every byte is buffered as text; after a 10239-byte
							// flush inCdata is off and only bytes from the first ']' on are kept,
							// just to find "]]>", so the rest of that section is not reported.
							if (this.inCdata) {
								if (this.bufferLength < this.buffer.length - 1) {
									this.buffer[this.bufferLength] = ch;
									this.bufferLength++;
								}
							} else {
								if (ch == 93) {
									this.matchingEnd = true;
								}
								if (this.matchingEnd) {
									if (this.bufferLength == 10239) {
										this.bufferLength = 0;
									} else {
										this.buffer[this.bufferLength] = ch;
										this.bufferLength++;
									}
								}
								if (this.bufferLength == 10239) {
									this.bufferLength = 0;
									this.matchingEnd = false;
								}
							}
							// flush a full CDATA buffer as text
							if (this.bufferLength == 10239 && this.inCdata) {
								this.inCdata = false;
								if (this.listener != null) {
									text = decodeBytes(this.buffer, 0, this.bufferLength);
									this.bufferLength = 0;
									String trimmed;
									if ((trimmed = text.trim()).length() > 0) {
										this.listener.handleText(this.decodeText(trimmed, defaultEncoding, true));
									}
								}
								this.bufferLength = 0;
							}
							if (ch == 62 && this.bufferLength > 2) {
								text = decodeBytes(this.buffer, this.bufferLength - 3, 3);
								if (text.equals("]]>")) {
									// After "]]>" the text before it is reported like element text
									// (trimmed and unescaped, so &amp; inside CDATA becomes &),
									// and the default-size buffer is restored.
									this.state = depth > 0 ? 17 : 0;
									this.matchingEnd = false;
									if (this.listener != null && this.inCdata) {
										text = decodeBytes(this.buffer, 0, this.bufferLength - 3);
										this.bufferLength = 0;
										String trimmed;
										if ((trimmed = text.trim()).length() > 0) {
											this.listener.handleText(this.decodeText(trimmed, defaultEncoding, true));
										}
									}
									this.inCdata = false;
									this.bufferLength = 0;
									this.buffer = new byte['\u096c'];
									break;
								}
								break;
							} else {
								break;
							}
						}
						// Element text collects until the next '<', then is trimmed, unescaped and
						// reported; whitespace-only text is dropped. Example: <p> a &lt; b </p>
						// gives handleText("a < b").
						case 17: {
							if (ch == 60) {
								this.state = 1;
								if (this.listener != null) {
									String text = decodeBytes(this.buffer, 0, this.bufferLength);
									this.bufferLength = 0;
									String trimmed;
									if ((trimmed = text.trim()).length() > 0) {
										this.listener.handleText(this.decodeText(trimmed, defaultEncoding, true));
									}
								}
								break;
							}
							if (this.bufferLength < this.buffer.length - 1) {
								this.buffer[this.bufferLength] = ch;
								this.bufferLength++;
								break;
							}
							break;
						}
						// Skips other "<!" markup up to its first '>'.
						case 19: {
							if (ch == 62) {
								this.state = 0;
								this.bufferLength = 0;
								break;
							}
							break;
						}
					}

					if (ch != 13) {
						position++;
					}
				}
			}
		}

		if (this.listener != null) {
			this.listener.finish();
		}
		openTags.removeAllElements();
		if (this.stopped) {
			return;
		}
	}

	/**
	 * A name must start with an ASCII letter, '_' or '-'; digits may only follow, through
	 * isNameChar.
	 */
	private static boolean isNameStart(final int c) {
		return (c >= 97 && c <= 122) || (c >= 65 && c <= 90) || c == 95 || c == 45;
	}

	/**
	 * Bytes outside this set, such as ':' or any non-ASCII byte, match no branch in state 4 and
	 * are dropped from a tag name, so <x:y> is reported as "xy".
	 */
	private static boolean isNameChar(final int c) {
		return (c >= 97 && c <= 122) || (c >= 65 && c <= 90) || (c >= 48 && c <= 57) || c == 95 || c == 45;
	}

	private static boolean isWhitespace(final int c) {
		return c == 32 || c == 9 || c == 13 || c == 10;
	}

	private String decodeText(final String text, final String encoding, final boolean unescape) {
		// Any encoding other than these three yields an empty string; unescape only chooses
		// whether entities are replaced.
		if (encoding.compareTo("GB2312") == 0 || encoding.compareTo("GBK") == 0 || encoding.compareTo("UTF-8") == 0) {
			if (unescape) {
				return unescapeEntities(text);
			}
			return text;
		} else {
			return "";
		}
	}

	/**
	 * The order matters: "&amp;" is replaced last, so "&amp;lt;" ends up as "&lt;", not "<".
	 */
	private static String unescapeEntities(String s) {
		s = StringUtil.replaceAll(s, "&quot;", "\"");
		s = StringUtil.replaceAll(s, "&apos;", "'");
		s = StringUtil.replaceAll(s, "&nbsp;", " ");
		s = StringUtil.replaceAll(s, "&copy;", "©");
		s = StringUtil.replaceAll(s, "&#32;", " ");
		s = StringUtil.replaceAll(s, "&#160;", " ");
		s = StringUtil.replaceAll(s, "&#183;", "·");
		s = StringUtil.replaceAll(s, "&lt;", "<");
		s = StringUtil.replaceAll(s, "&gt;", ">");
		s = StringUtil.replaceAll(s, "&amp;", "&");
		return s;
	}

	/**
	 * Decodes as UTF-8 and falls back to the platform default charset if the UTF-8 constructor
	 * throws.
	 */
	private static String decodeBytes(final byte[] bytes, final int offset, final int length) {
		String s = null;
		try {
			s = new String(bytes, offset, length, "UTF-8");
		} catch (Exception ex) {
			s = new String(bytes, offset, length);
		}
		return s;
	}

	/**
	 * Not synchronized, unlike parse, so it can be called while another thread is parsing; the
	 * loop checks the flag before each byte.
	 */
	public final void stop() {
		this.stopped = true;
		MainCanvas.needsRepaint = true;
	}
}
