package unnamed;

/**
 * One attribute of a tag as XmlParser2 reports it: the attribute's name and its value.
 */
public final class Card {
	/**
	 * Both fields start as null; nothing in this class sets them.
	 */
	public String name;
	public String value;
}
