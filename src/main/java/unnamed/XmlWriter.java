/*
 * Abstract Writer that keeps namespace bindings as a chain of prefix-to-URI entries in
 * namespaces.bindings and emits the xmlns attributes those bindings need, leaving the markup
 * itself to subclasses through writeStartTag, writeAttribute, endTag and writeToken.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;

public abstract class XmlWriter extends Writer {
	public ElementNode namespaces;

	public XmlWriter() {
		this.namespaces = new ElementNode(null, ChainMap.ROOT, null);
	}

	abstract public void writeStartTag(final ChainMap bindings, final String name) throws IOException;
	abstract public void writeAttribute(final String name, final String value) throws IOException;
	/** Closes the element that the last unclosed writeStartTag opened (XmlElement.write ends each element with it). */
	abstract public void endTag() throws IOException;
	abstract public void writeToken(final int type, final String text) throws IOException;

	public final void writeNsAttribute(final String namespace, final String name, final String value) throws IOException {
		String qualifiedName;
		if (namespace == null || "".equals(namespace)) {
			qualifiedName = name;
		} else {
			String prefix = this.namespaces.bindings.findKeyByValue(namespace);
			// An unprefixed attribute is in no namespace, so a URI that is unbound or bound only
			// as default gets the first generated prefix for which lookupValue returns null: with
			// p0 bound, p1 is bound, xmlns:p1 is written, then p1:name.
			if (prefix == null || prefix.equals("")) {
				// pick the first unused generated prefix
				for (int i = 0; this.namespaces.bindings.lookupValue(prefix = "p" + i++) != null;) {}
				this.namespaces.bindings = new ChainMap(this.namespaces.bindings, prefix, namespace);
				this.writeAttribute("xmlns:" + prefix, namespace);
			}
			qualifiedName = prefix + ":" + name;
		}
		this.writeAttribute(qualifiedName, value);
	}

	public final void startElement(final ChainMap bindings, final String namespace, final String name) throws IOException {
		ChainMap namespaces = bindings;
		if (bindings == null) {
			namespaces = this.namespaces.bindings;
		}
		final String uri = (namespace == null) ? "" : namespace;
		String prefix;
		// A URI with no prefix becomes the default namespace on a new entry passed to
		// writeStartTag; this method does not store it in namespaces.bindings.
		if ((prefix = namespaces.findKeyByValue(uri)) == null) {
			namespaces = new ChainMap(namespaces, "", uri);
			prefix = "";
		}
		final String qualifiedName = (prefix.length() == 0) ? name : (prefix + ':' + name);
		final ChainMap inScope = this.namespaces.bindings;
		this.writeStartTag(namespaces, qualifiedName);
		if (namespaces != inScope) {
			ChainMap entry = namespaces;
			do {
				final String key = entry.key;
				final String entryValue = entry.value;
				// Walks the new entries up to the in-scope chain and declares each one that
				// lookupValue on the full chain still resolves to its own value and whose value
				// differs from the in-scope one, using "xmlns" for the empty prefix.
				if (namespaces.lookupValue(key).equals(entryValue) && !entryValue.equals(inScope.lookupValue(key))) {
					this.writeAttribute(key.equals("") ? "xmlns" : ("xmlns:" + key), entryValue);
				}
			} while ((entry = entry.parent) != null && entry != inScope);
		}
	}
}
