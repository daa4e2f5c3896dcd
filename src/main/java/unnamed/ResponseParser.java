/*
 * Decodes a server reply, given as UTF-8 XML bytes, into a typed result object stored in
 * Payload.data. parseResponse parses the whole document with XmlParser and checks that the root is
 * a resp element. It then picks the result class by pkg.kind, copies root attributes into it and
 * hands the root's child lists to parseItems, parseWeather or parseMessages. Each helper walks the
 * children of one element and returns an array, or null when it collected none. pkg.data is the
 * only state written; on empty input, a parse failure, another root name or an unlisted kind it is
 * left as it was.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 解析服务器返回的数据包
 *
 */
public final class ResponseParser {
	/**
	 * 将服务器返回的数据解析到pkg的data域中。
	 * @param pkg 将数据按pkg里定的数据结构放入到pkg中。
	 * @param message 从服务器获得的新的数据。
	 */
	public static void parseResponse(Payload pkg, byte[] message) {
		// Null or empty input returns at once, so pkg.data keeps whatever value it held before.
		if ((message == null) || (message.length == 0)) return;

		InputStreamReader isr = null;
		ByteArrayInputStream bis = null;
		XmlParser parser = new XmlParser();
		try {
			bis = new ByteArrayInputStream(message);
			try {
				// UTF-8 is requested explicitly; if the runtime rejects that charset, the reader
				// falls back to the platform default encoding and parsing goes on.
				isr = new InputStreamReader(bis, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				isr = new InputStreamReader(bis);
				e.printStackTrace();
			}
			// The whole document is parsed before any field is read; any exception from parsing or
			// closing is caught and returns without touching pkg.data.
			parser.parse(new XmlReader(isr));
			isr.close();
			bis.close();
		} catch (Exception e) {
			return;
		}
		XmlElement root = parser.getRootElement();
		// The root name is lowercased before the comparison, so RESP or Resp pass too.
		if (root.name.toLowerCase().equals("resp")) {
			XmlAttribute attr;

			// The kind chooses the result type stored in pkg.data; values not listed here
			// leave pkg.data unchanged.
			switch (pkg.kind) {
			case 2:
			case 3:
				InitResponse init = new InitResponse();

				// init attrs
				attr = root.getAttribute("ret");
				if (attr != null) {
					// parseInt runs outside the try block, so a non-numeric ret throws
					// NumberFormatException out of parseResponse.
					init.ret = Integer.parseInt(attr.value);
				}
				attr = root.getAttribute("tabid");
				if (attr != null) {
					init.tabId = attr.value;
				}
				root.getAttribute("txt");
				attr = root.getAttribute("sessionid");
				if (attr != null) {
					init.sessionId = attr.value;
				}
				attr = root.getAttribute("heartbeatspan");
				if (attr != null) {
					init.heartbeatSpan = attr.value;
				}
				attr = root.getAttribute("msgstamp");
				if (attr != null) {
					init.msgStamp = attr.value;
				}
				attr = root.getAttribute("hisstamp");
				if (attr != null) {
					init.hisStamp = attr.value;
				}
				attr = root.getAttribute("download");
				if (attr != null) {
					init.downloadUrl = attr.value;
				}
				attr = root.getAttribute("upgradeprompt");
				if (attr != null) {
					init.upgradePrompt = attr.value;
				}
				// With ret equal to -1, the object is stored with only its attributes filled and
				// the children are never read, so a msgs child in such a reply leaves articles
				// unset.
				if (init.ret == -1){
					// 说明出错了。
					pkg.data = init;
					return;
				}    

				int initChildCount = root.getChildCount();
				// search AFTER the failing exit
				for (int i = 0; i < initChildCount; i++){
					if (root.getType(i) != 4)
						continue;
					XmlElement child = root.getElement(i);
					if (child.name.equals("tab")) {
						init.tabs = parseItems(child);
					} else if (child.name.equals("msgs")) {
						child.getAttribute("cacheid");
						init.articles = parseMessages(child);
					} else if (child.name.equals("weather")) {
						init.cities = parseWeather(child);
					}
				}
				pkg.data = init;
				return;

			case 4:
				// Same flow as the case above but fills an ItemGroup, reading nextspan instead of
				// the session, heartbeat, history, download and upgrade attributes.
				ItemGroup group = new ItemGroup();

				// init attrs
				attr = root.getAttribute("ret");
				if (attr != null) {
					group.ret = Integer.parseInt(attr.value);
				}
				attr = root.getAttribute("tabid");
				if (attr != null) {
					group.tabId = attr.value;
				}
				root.getAttribute("txt");
				attr = root.getAttribute("nextspan");
				if (attr != null) {
					group.nextSpan = attr.value;
				}
				attr = root.getAttribute("msgstamp");
				if (attr != null) {
					group.msgStamp = attr.value;
				}
				if (group.ret == -1){
					// 说明出错了。
					pkg.data = group;
					return;
				}
				int groupChildCount = root.getChildCount();
				// search AFTER the failing exit
				for (int i = 0; i < groupChildCount; i++){
					if (root.getType(i) != 4)
						continue;
					XmlElement child = root.getElement(i);
					if (child.name.equals("tab")) {
						group.tabs = parseItems(child);
					} else if (child.name.equals("msgs")) {
						child.getAttribute("cacheid");
						group.articles = parseMessages(child);
					} else if (child.name.equals("weather")) {
						group.cities = parseWeather(child);
					}
				}
				pkg.data = group;
				return;

			case 5:
				MessageSyncResponse resp = new MessageSyncResponse();

				//init attrs
				attr = root.getAttribute("ret");
				if (attr != null) {
					resp.ret = Integer.parseInt(attr.value);
				}
				root.getAttribute("txt");
				attr = root.getAttribute("msgstamp");
				if (attr != null) {
					resp.msgStamp = attr.value;
				}
				attr = root.getAttribute("hisstamp");
				if (attr != null) {
					resp.hisStamp = attr.value;
				}

				// ret defaults to -1 in MessageSyncResponse, so a reply without a ret attribute
				// also takes this branch and msgs stays null.
				if (resp.ret == -1){
					// 说明出错了。
					pkg.data = resp;
					return;
				}

				int syncChildCount = root.getChildCount();
				// search AFTER the failing exit
				for (int i = 0; i < syncChildCount; i++){
					if (root.getType(i) != 4)
						continue;
					XmlElement child = root.getElement(i);
					// Only msgs children are used here; tab or weather children are skipped.
					if (child.name.equals("msgs")) {
						child.getAttribute("cacheid");
						resp.msgs = parseMessages(child);
					}
				}
				pkg.data = resp;
				return;

			case 6:
				attr = root.getAttribute("ret");
				// ret is compared as the exact string "-1", and that String itself becomes
				// pkg.data, so for this kind pkg.data may hold a String or an ItemInfo array.
				if (attr != null && attr.value.equals("-1")){
					pkg.data = attr.value;
					return;
				}
				int weatherChildCount = root.getChildCount();
				// search AFTER the failing exit
				for (int i = 0; i < weatherChildCount; i++){
					if (root.getType(i) != 4)
						continue;
					XmlElement child = root.getElement(i);
					if (child.name.equals("weather")) {
						pkg.data = parseWeather(child);
						return;
					}
				}					
				return;

			case 7:
				TabInfo tab = new TabInfo();

				// init attrs
				attr = root.getAttribute("ret");
				if (attr != null) {
					tab.ret = Integer.parseInt(attr.value);
				}
				attr = root.getAttribute("tabid");
				if (attr != null) {
					tab.tabId = attr.value;
				}
				root.getAttribute("txt");
				attr = root.getAttribute("hisstamp");
				if (attr != null) {
					tab.hisStamp = attr.value;
				}
				root.getAttribute("refreshtab");
				attr = root.getAttribute("nomore");
				if (attr != null) {
					tab.noMore = attr.value;
				}
				// Like the cases above, ret of -1 stores the TabInfo without reading any msgs
				// child into entries.
				if (tab.ret == -1){
					// 说明出错了。
					pkg.data = tab;
					return;
				}        
				int tabChildCount = root.getChildCount();
				// search AFTER the failing exit
				for (int i = 0; i < tabChildCount; i++){
					if (root.getType(i) != 4)
						continue;
					XmlElement child = root.getElement(i);
					if (child.name.equals("msgs")) {
						child.getAttribute("cacheid");
						tab.entries = parseMessages(child);
					}
				}
				pkg.data = tab;
				return;

			case 8:
				// No ret check and no child walk here: the RequestInfo is stored whatever ret
				// holds, with ret kept in status.
				RequestInfo info = new RequestInfo();

				// init attrs
				attr = root.getAttribute("ret");
				if (attr != null) {
					info.status = Integer.parseInt(attr.value);
				}
				attr = root.getAttribute("download");
				if (attr != null) {
					info.downloadUrl = attr.value;
				}
				attr = root.getAttribute("txt");
				if (attr != null) {
					info.message = attr.value;
				}
				attr = root.getAttribute("upgradeprompt");
				if (attr != null) {
					info.upgradePrompt = attr.value;
				}

				pkg.data = info;
				return;
			}
		}
	}

	/**
	 * 从XML节点的子节点中解析功能分类的信息
	 *
	 * @param parent 父节点
	 */
	private static ElementInfo[] parseItems(XmlElement parent) {
		// Builds one ElementInfo per type 4 child of parent, in document order; a type 4 child not
		// named item still adds an ElementInfo with default fields. An absent attribute leaves the
		// matching field at its default.
		XmlElement child = null;
		ElementInfo item = null;
		ElementInfo[] items = null;
		Vector list = new Vector();
		int count = parent.getChildCount();
		// A non-numeric type, isshow or canorder ends the loop: the current item is dropped, items
		// already added are kept and the exception does not reach the caller.
		try {
			for (int i = 0; i < count; i++) {
				if (parent.getType(i) == 4) {
					item = new ElementInfo();
					child = parent.getElement(i);
					if (child.name.equals("item")) {
						XmlAttribute id = child.getAttribute("id");
						if (id != null) {
							item.id = id.value;
						}
						XmlAttribute type = child.getAttribute("type");
						if (type != null) {
							item.type = Integer.parseInt(type.value);
						}
						XmlAttribute url = child.getAttribute("url");
						if (url != null) {
							item.url = url.value;
						}
						XmlAttribute txt = child.getAttribute("txt");
						if (txt != null) {
							item.text = txt.value;
						}
						XmlAttribute isshow = child.getAttribute("isshow");
						if (isshow != null) {
							item.shown = Integer.parseInt(isshow.value);
						}
						XmlAttribute canorder = child.getAttribute("canorder");
						if (canorder != null) {
							item.canOrder = Integer.parseInt(canorder.value);
						}
						XmlAttribute def = child.getAttribute("def");
						if (def != null) {
							item.isDefault = def.value;
						}

					}
					list.addElement(item);
				}
			}
		} catch (Exception e) {
		}

		// An empty list gives null rather than a zero-length array.
		if (list.size() > 0) {
			items = new ElementInfo[list.size()];
			list.copyInto(items);
		}
		return items;
	}

	/**
	 * 从XML节点的子节点中解析天气预报信息
	 *
	 * @param parent 父节点
	 */
	private static ItemInfo[] parseWeather(XmlElement parent) {
		// Same walk as parseItems, but over w children into ItemInfo objects; for example children
		// [type 4 w, another type, type 4 w] give a two-element array.
		XmlElement child = null;
		ItemInfo item = new ItemInfo();
		ItemInfo[] items = null;
		Vector list = new Vector();
		int count = parent.getChildCount();
		try {
			for (int i = 0; i < count; i++) {
				if (parent.getType(i) == 4) {
					item = new ItemInfo();
					child = parent.getElement(i);
					if (child.name.equals("w")) {
						XmlAttribute day = child.getAttribute("day");
						if (day != null) {
							item.day = Integer.parseInt(day.value);
						}
						XmlAttribute time = child.getAttribute("time");
						if (time != null) {
							item.time = time.value;
						}
						XmlAttribute date = child.getAttribute("date");
						if (date != null) {
							item.date = date.value;
						}
						XmlAttribute city = child.getAttribute("city");
						if (city != null) {
							item.city = city.value;
						}
						XmlAttribute citycode = child.getAttribute("citycode");
						if (citycode != null) {
							item.cityCode = citycode.value;
						}
						XmlAttribute icon = child.getAttribute("icon");
						// An empty icon is skipped instead of passed to parseInt, so it keeps its
						// default rather than ending the loop; a non-empty, non-numeric icon or
						// day still ends it through the catch below.
						if (icon != null && icon.value.length() > 0) {
							item.icon = Integer.parseInt(icon.value);
						}
						XmlAttribute desc = child.getAttribute("desc");
						if (desc != null) {
							item.description = desc.value;
						}
						XmlAttribute degree = child.getAttribute("degree");
						if (degree != null) {
							item.temperature = degree.value;
						}
						XmlAttribute wind = child.getAttribute("wind");
						if (wind != null) {
							item.wind = wind.value;
						}

					}
					list.addElement(item);
				}
			}
		} catch (Exception e) {
		}

		if (list.size() > 0) {
			items = new ItemInfo[list.size()];
			list.copyInto(items);
		}
		return items;
	}

	/**
	 * 从XML节点的子节点中解析消息信息
	 *
	 * @param parent 父节点
	 */
	private static DatedRecord[] parseMessages(XmlElement parent) {
		// Same walk over msg children into DatedRecord objects, returning null when none were
		// collected.
		XmlElement child = null;
		DatedRecord item = new DatedRecord();
		DatedRecord[] items = null;
		Vector list = new Vector();
		int count = parent.getChildCount();
		try {
			for (int i = 0; i < count; i++) {
				if (parent.getType(i) == 4) {
					item = new DatedRecord();
					child = parent.getElement(i);
					if (child.name.equals("msg")) {
						XmlAttribute tid = child.getAttribute("tid");
						if (tid != null) {
							item.tabId = tid.value;
						}
						XmlAttribute top = child.getAttribute("top");
						if (top != null) {
							// A non-numeric top ends the loop; records collected before it are
							// still returned.
							item.priority = Integer.parseInt(top.value);
						}
						XmlAttribute url = child.getAttribute("url");
						if (url != null) {
							item.url = url.value;
						}
						XmlAttribute title = child.getAttribute("title");
						if (title != null) {
							item.title = title.value;
						}
						XmlAttribute from = child.getAttribute("from");
						if (from != null) {
							item.source = from.value;
						}
						XmlAttribute idate = child.getAttribute("idate");
						if (idate != null) {
							// The raw idate text goes to the record's own parseDate.
							item.parseDate(idate.value);
						}
					}
					list.addElement(item);
				}
			}
		} catch (Exception e) {
		}

		if (list.size() > 0) {
			items = new DatedRecord[list.size()];
			list.copyInto(items);
		}
		return items;
	}
}
