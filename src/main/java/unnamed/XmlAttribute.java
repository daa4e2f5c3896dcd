/*
 * Holds one attribute; a null prefix is stored as empty, and toString writes {prefix}name="value",
 * or name="value" when the prefix is empty.
 */
package unnamed;

public final class XmlAttribute {

	public String prefix;
	public String localName;
	public String value;

	// --------------

	public XmlAttribute(final String prefix, final String localName, final String value) {
		this.prefix = ((prefix == null) ? "" : prefix);
		this.localName = localName;
		this.value = value;
	}

	public final String toString() {
		String s = this.localName;
		if (!this.prefix.equals("")) {
			s = "{" + this.prefix + "}" + this.localName;
		}
		return s + "=\"" + this.value + "\"";
	}
}
