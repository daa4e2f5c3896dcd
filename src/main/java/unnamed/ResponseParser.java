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
		// Null or empty input leaves pkg.data unchanged, so callers keep whatever value it already
		// held.
		if ((message == null) || (message.length == 0)) return;

		InputStreamReader isr = null;
		ByteArrayInputStream bis = null;
		XmlParser parser = new XmlParser();
		try {
			bis = new ByteArrayInputStream(message);
			try {
				isr = new InputStreamReader(bis, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				isr = new InputStreamReader(bis);
				e.printStackTrace();
			}
			// Any parse or I/O failure returns silently and leaves pkg.data untouched, and the
			// streams are then not closed here.
			parser.parse(new XmlReader(isr));
			isr.close();
			bis.close();
		} catch (Exception e) {
			return;
		}
		// Only a root element named "resp", compared case-insensitively, is handled; any other
		// root leaves pkg.data unchanged.
		XmlElement root = parser.getRootElement();
		if (root.name.toLowerCase().equals("resp")) {
			XmlAttribute item;

			// The flags value chooses the result type stored in pkg.data; values not listed here
			// leave pkg.data unchanged.
			switch (pkg.flags) {
			case 2:
			case 3:
				InitResponse r = new InitResponse();

				// init attrs
				item = root.getAttribute("ret");
				if (item != null) {
					// Integer.parseInt throws on a non-numeric "ret", and nothing in this method
					// catches it.
					r.ret = Integer.parseInt(item.value);
				}
				item = root.getAttribute("tabid");
				if (item != null) {
					r.token = item.value;
				}
				root.getAttribute("txt");
				item = root.getAttribute("sessionid");
				if (item != null) {
					r.serverUrl = item.value;
				}
				item = root.getAttribute("heartbeatspan");
				if (item != null) {
					r.accountPair = item.value;
				}
				item = root.getAttribute("msgstamp");
				if (item != null) {
					r.userName = item.value;
				}
				item = root.getAttribute("hisstamp");
				if (item != null) {
					r.password = item.value;
				}
				item = root.getAttribute("download");
				if (item != null) {
					r.redirectUrl = item.value;
				}
				item = root.getAttribute("upgradeprompt");
				if (item != null) {
					r.label = item.value;
				}
				// ret defaults to -1 in MessageSyncResponse, so a missing "ret" attribute is
				// treated as an error in that branch too; here it depends on InitResponse's
				// default.
				if (r.ret == -1){
					// 说明出错了。
					pkg.data = r;
					return;
				}    

				// Children are read only after the error check, so an error response carries
				// attributes but no tabs, msgs or weather.
				int count = root.getChildCount();
				// search AFTER the failing exit
				for (int i = 0; i < count; i++){
					// Type 4 children are the element nodes; text and other node types are
					// skipped.
					if (root.getType(i) != 4)
						continue;
					XmlElement ele = root.getElement(i);
					if (ele.name.equals("tab")) {
						// If a child name repeats, the later child overwrites the earlier result.
						r.tabs = parseItems(ele);
					} else if (ele.name.equals("msgs")) {
						ele.getAttribute("cacheid");
						r.articles = parseMessages(ele);
					} else if (ele.name.equals("weather")) {
						r.cities = parseWeather(ele);
					}
				}
				pkg.data = r;
				return;

			case 4:
				ItemGroup gr = new ItemGroup();

				// init attrs
				item = root.getAttribute("ret");
				if (item != null) {
					gr.id = Integer.parseInt(item.value);
				}
				item = root.getAttribute("tabid");
				if (item != null) {
					gr.name = item.value;
				}
				root.getAttribute("txt");
				item = root.getAttribute("nextspan");
				if (item != null) {
					gr.url = item.value;
				}
				item = root.getAttribute("msgstamp");
				if (item != null) {
					gr.summary = item.value;
				}
				// An id of -1 means the server reported an error; only the attributes are kept.
				if (gr.id == -1){
					// 说明出错了。
					pkg.data = gr;
					return;
				}
				int cnt = root.getChildCount();
				// search AFTER the failing exit
				for (int i = 0; i < cnt; i++){
					if (root.getType(i) != 4)
						continue;
					XmlElement ele = root.getElement(i);
					if (ele.name.equals("tab")) {
						gr.rules = parseItems(ele);
					} else if (ele.name.equals("msgs")) {
						ele.getAttribute("cacheid");
						gr.sections = parseMessages(ele);
					} else if (ele.name.equals("weather")) {
						gr.books = parseWeather(ele);
					}
				}
				pkg.data = gr;
				return;

			case 5:
				MessageSyncResponse resp = new MessageSyncResponse();

				//init attrs
				item = root.getAttribute("ret");
				if (item != null) {
					resp.ret = Integer.parseInt(item.value);
				}
				root.getAttribute("txt");
				item = root.getAttribute("msgstamp");
				if (item != null) {
					resp.msgStamp = item.value;
				}
				item = root.getAttribute("hisstamp");
				if (item != null) {
					resp.hisStamp = item.value;
				}

				if (resp.ret == -1){
					// 说明出错了。
					pkg.data = resp;
					return;
				}

				int _cnt = root.getChildCount();
				// search AFTER the failing exit
				for (int i = 0; i < _cnt; i++){
					if (root.getType(i) != 4)
						continue;
					XmlElement ele = root.getElement(i);
					if (ele.name.equals("msgs")) {
						ele.getAttribute("cacheid");
						resp.msgs = parseMessages(ele);
					}
				}
				pkg.data = resp;
				return;

			case 6:
				item = root.getAttribute("ret");
				// On error, pkg.data becomes the String "-1" rather than a response object, so
				// callers must check its type.
				if (item != null && item.value.equals("-1")){
					pkg.data = item.value;
					return;
				}
				int _count = root.getChildCount();
				// search AFTER the failing exit
				for (int i = 0; i < _count; i++){
					if (root.getType(i) != 4)
						continue;
					XmlElement ele = root.getElement(i);
					if (ele.name.equals("weather")) {
						// Only the first "weather" child is used; without one, pkg.data is left
						// unchanged.
						pkg.data = parseWeather(ele);
						return;
					}
				}					
				return;

			case 7:
				TabInfo ti = new TabInfo();

				// init attrs
				item = root.getAttribute("ret");
				if (item != null) {
					ti.id = Integer.parseInt(item.value);
				}
				item = root.getAttribute("tabid");
				if (item != null) {
					ti.name = item.value;
				}
				root.getAttribute("txt");
				item = root.getAttribute("hisstamp");
				if (item != null) {
					ti.url = item.value;
				}
				root.getAttribute("refreshtab");
				item = root.getAttribute("nomore");
				if (item != null) {
					ti.summary = item.value;
				}
				// An id of -1 means the server reported an error; only the attributes are kept.
				if (ti.id == -1){
					// 说明出错了。
					pkg.data = ti;
					return;
				}        
				int _cc = root.getChildCount();
				// search AFTER the failing exit
				for (int i = 0; i < _cc; i++){
					if (root.getType(i) != 4)
						continue;
					XmlElement ele = root.getElement(i);
					if (ele.name.equals("msgs")) {
						ele.getAttribute("cacheid");
						ti.entries = parseMessages(ele);
					}
				}
				pkg.data = ti;
				return;

			case 8:
				RequestInfo info = new RequestInfo();

				// init attrs
				item = root.getAttribute("ret");
				if (item != null) {
					info.status = Integer.parseInt(item.value);
				}
				item = root.getAttribute("download");
				if (item != null) {
					info.body = item.value;
				}
				item = root.getAttribute("txt");
				if (item != null) {
					info.message = item.value;
				}
				item = root.getAttribute("upgradeprompt");
				if (item != null) {
					info.url = item.value;
				}

				// This branch has no error check and no child parsing; it uses root attributes
				// only.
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
		XmlElement child = null;
		ElementInfo item = null;
		ElementInfo[] items = null;
		Vector vs = new Vector();
		int count = parent.getChildCount();
		try {
			for (int i = 0; i < count; i++) {
				if (parent.getType(i) == 4) {
					item = new ElementInfo();
					child = parent.getElement(i);
					// An element child with another name still adds a default ElementInfo, so
					// positions match the element children.
					if (child.name.equals("item")) {
						XmlAttribute id = child.getAttribute("id");
						if (id != null) {
							item.title = id.value;
						}
						XmlAttribute type = child.getAttribute("type");
						if (type != null) {
							// A bad number throws; the catch below keeps the items built so far
							// and drops the rest.
							item.level = Integer.parseInt(type.value);
						}
						XmlAttribute url = child.getAttribute("url");
						if (url != null) {
							item.author = url.value;
						}
						XmlAttribute txt = child.getAttribute("txt");
						if (txt != null) {
							item.url = txt.value;
						}
						XmlAttribute isshow = child.getAttribute("isshow");
						if (isshow != null) {
							item.width = Integer.parseInt(isshow.value);
						}
						XmlAttribute canorder = child.getAttribute("canorder");
						if (canorder != null) {
							item.height = Integer.parseInt(canorder.value);
						}
						XmlAttribute def = child.getAttribute("def");
						if (def != null) {
							item.description = def.value;
						}

					}
					vs.addElement(item);
				}
			}
		} catch (Exception e) {
		}

		if (vs.size() > 0) {
			items = new ElementInfo[vs.size()];
			vs.copyInto(items);
		}
		return items;
	}

	/**
	 * 从XML节点的子节点中解析天气预报信息
	 *
	 * @param parent 父节点
	 */
	private static ItemInfo[] parseWeather(XmlElement parent) {
		XmlElement child = null;
		ItemInfo item = new ItemInfo();
		ItemInfo[] items = null;
		Vector vs = new Vector();
		int count = parent.getChildCount();
		try {
			for (int i = 0; i < count; i++) {
				if (parent.getType(i) == 4) {
					item = new ItemInfo();
					child = parent.getElement(i);
					if (child.name.equals("w")) {
						XmlAttribute day = child.getAttribute("day");
						if (day != null) {
							item.index = Integer.parseInt(day.value);
						}
						XmlAttribute time = child.getAttribute("time");
						if (time != null) {
							item.title = time.value;
						}
						XmlAttribute date = child.getAttribute("date");
						if (date != null) {
							item.author = date.value;
						}
						XmlAttribute city = child.getAttribute("city");
						if (city != null) {
							item.cover = city.value;
						}
						XmlAttribute citycode = child.getAttribute("citycode");
						if (citycode != null) {
							item.publisher = citycode.value;
						}
						XmlAttribute icon = child.getAttribute("icon");
						// An empty icon is skipped so that parseInt does not throw and cut the
						// list short.
						if (icon != null && icon.value.length() > 0) {
							item.year = Integer.parseInt(icon.value);
						}
						XmlAttribute desc = child.getAttribute("desc");
						if (desc != null) {
							item.isbn = desc.value;
						}
						XmlAttribute degree = child.getAttribute("degree");
						if (degree != null) {
							item.language = degree.value;
						}
						XmlAttribute wind = child.getAttribute("wind");
						if (wind != null) {
							item.description = wind.value;
						}

					}
					vs.addElement(item);
				}
			}
		} catch (Exception e) {
		}

		if (vs.size() > 0) {
			items = new ItemInfo[vs.size()];
			vs.copyInto(items);
		}
		return items;
	}

	/**
	 * 从XML节点的子节点中解析消息信息
	 *
	 * @param parent 父节点
	 */
	private static DatedRecord[] parseMessages(XmlElement parent) {
		XmlElement child = null;
		DatedRecord item = new DatedRecord();
		DatedRecord[] items = null;
		Vector vs = new Vector();
		int count = parent.getChildCount();
		try {
			for (int i = 0; i < count; i++) {
				if (parent.getType(i) == 4) {
					item = new DatedRecord();
					child = parent.getElement(i);
					if (child.name.equals("msg")) {
						XmlAttribute tid = child.getAttribute("tid");
						if (tid != null) {
							item.name = tid.value;
						}
						XmlAttribute top = child.getAttribute("top");
						if (top != null) {
							item.priority = Integer.parseInt(top.value);
						}
						XmlAttribute url = child.getAttribute("url");
						if (url != null) {
							item.summary = url.value;
						}
						XmlAttribute title = child.getAttribute("title");
						if (title != null) {
							item.creator = title.value;
						}
						XmlAttribute from = child.getAttribute("from");
						if (from != null) {
							item.source = from.value;
						}
						XmlAttribute idate = child.getAttribute("idate");
						if (idate != null) {
							// A message with a bad "top" value throws before this line, so it and
							// all later messages are lost.
							item.parseDate(idate.value);
						}
					}
					vs.addElement(item);
				}
			}
		} catch (Exception e) {
		}

		if (vs.size() > 0) {
			items = new DatedRecord[vs.size()];
			vs.copyInto(items);
		}
		return items;
	}
}
