/*
 * Runs a weather screen that shows the current conditions, a scrollable list of later forecasts,
 * and a two-level popup for choosing a region whose code is passed to owner.requestWeather. Each
 * provinces entry holds either a code to request directly or "&N", which names the N-th group of
 * cityCodes and opens a second popup listing its cities. Key and pointer handlers change the
 * static selection and scroll state, and paint and drawPopup read it. drawPopup also records each
 * popup's screen bounds, which the pointer handlers hit-test, so a touch acts on the layout of the
 * last paint. A touch moves the highlight on press and commits the choice on release.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class CityPicker {
	/**
	 * Each inner entry is {code, name}; index 0 is what requestWeather receives and index 1 is what the
	 * popup draws.
	 */
	public static final String[][][] cityCodes = {
		//广东
		{{"020","广州"},{"0660","汕尾"},{"0662","阳江"},{"0663","揭阳"},{"0668","茂名"},{"0750","江门"},{"0751","韶关"},{"0752","惠州"},{"0753","梅州"},{"0754","汕头"},{"0755","深圳"},{"0756","珠海"},{"0757","佛山"},{"0758","肇庆"},{"0759","湛江"},{"0760","中山"},{"0762","河源"},{"0763","清远"},{"0766","云浮"},{"0768","潮州"},{"0769","东莞"}},
		//浙江
		{{"0570","衢州"},{"0571","杭州"},{"0572","湖州"},{"0573","嘉兴"},{"0574","宁波"},{"0575","绍兴"},{"0576","台州"},{"0577","温州"},{"0578","丽水"},{"0579","金华"},{"0580","舟山"}},
		//江苏
		{{"025","南京"},{"0510","无锡"},{"0511","镇江"},{"0512","苏州"},{"0513","南通"},{"0514","扬州"},{"0515","盐城"},{"0516","徐州"},{"0517","淮安"},{"0518","连云港"},{"0519","常州"},{"0523","泰州"},{"0527","宿迁"}},
		//海南
		{{"0898","海口"},{"0899","三亚"}},
		//福建
		{{"0591","福州"},{"0592","厦门"},{"0593","宁德"},{"0594","莆田"},{"0595","泉州"},{"0596","漳州"},{"0597","龙岩"},{"0598","三明"},{"0599","南平"}},
		//四川
		{{"028","成都"},{"0812","攀枝花"},{"0813","自贡"},{"0816","绵阳"},{"0818","达州"},{"0817","南充"},{"0825","遂宁"},{"0826","广安"},{"0827","巴中"},{"0830","泸州"},{"0831","宜宾"},{"0832","内江"},{"0835","雅安"},{"0833","乐山"},{"0838","德阳"},{"0839","广元"}},
		//湖南
		{{"0730","岳阳"},{"0731","长沙"},{"0732","湘潭"},{"0733","株洲"},{"0734","衡阳"},{"0735","郴州"},{"0736","常德"},{"0737","益阳"},{"0738","娄底"},{"0739","邵阳"},{"0744","张家界"},{"0745","怀化"},{"0746","永州"}},
		//湖北
		{{"027","武汉"},{"0712","孝感"},{"0713","黄冈"},{"0714","黄石"},{"0715","咸宁"},{"0716","荆州"},{"0717","宜昌"},{"0719","十堰"},{"0722","随州"},{"0724","荆门"}},
		//山东
		{{"0530","菏泽"},{"0531","济南"},{"0532","青岛"},{"0533","淄博"},{"0534","德州"},{"0535","烟台"},{"0536","潍坊"},{"0537","济宁"},{"0538","泰安"},{"0539","临沂"},{"0543","滨州"},{"0546","东营"},{"0631","威海"},{"0632","枣庄"},{"0633","日照"},{"0634","莱芜"},{"0635","聊城"}},
		//安徽
		{{"0550","滁州"},{"0551","合肥"},{"0552","蚌埠"},{"0553","芜湖"},{"0554","淮南"},{"0555","马鞍山"},{"0556","安庆"},{"0557","宿州"},{"0558","阜阳"},{"0559","黄山"},{"0561","淮北"},{"0562","铜陵"},{"0563","宣城"},{"0564","六安"},{"0565","巢湖"},{"0566","池州"}},
		//江西
		{{"0701","鹰潭"},{"0790","新余"},{"0791","南昌"},{"0792","九江"},{"0793","上饶"},{"0794","抚州"},{"0795","宜春"},{"0796","吉安"},{"0797","赣州"},{"0798","景德镇"},{"0799","萍乡"}},
		//广西
		{{"0770","防城港"},{"0771","南宁"},{"0772","柳州"},{"0773","桂林"},{"0779","北海"}},
		//河南
		{{"0370","商丘"},{"0371","郑州"},{"0372","安阳"},{"0373","新乡"},{"0374","许昌"},{"0375","平顶山"},{"0376","信阳"},{"0377","南阳"},{"0378","开封"},{"0379","洛阳"},{"0391","焦作"},{"0392","鹤壁"},{"0393","濮阳"},{"0394","周口"},{"0396","驻马店"},{"0398","三门峡"}},
		//河北
		{{"0310","邯郸"},{"0311","石家庄"},{"0312","保定"},{"0313","张家口"},{"0314","承德"},{"0315","唐山"},{"0316","廊坊"},{"0317","沧州"},{"0318","衡水"},{"0319","邢台"},{"0335","秦皇岛"}},
		//黑龙江
		{{"0451","哈尔滨"},{"0452","齐齐哈尔"},{"0453","牡丹江"},{"0454","佳木斯"},{"0458","伊春"},{"0459","大庆"},{"0464","七台河"},{"0467","鸡西"},{"0468","鹤岗"},{"0469","双鸭山"}},
		//吉林
		{{"0431","长春"},{"0432","吉林"},{"0434","四平"},{"0435","通化"},{"0436","白城"},{"0437","辽源"},{"0438","松原"},{"0439","白山"}},
		//宁夏
		{{"0951","银川"}},
		//云南
		{{"0871","昆明"},{"0877","玉溪"}},
		//甘肃
		{{"0931","兰州"}},
		//辽宁
		{{"024","沈阳"},{"0410","铁岭"},{"0411","大连"},{"0412","鞍山"},{"0413","抚顺"},{"0414","本溪"},{"0415","丹东"},{"0416","锦州"},{"0417","营口"},{"0418","阜新"},{"0419","辽阳"},{"0421","朝阳"},{"0427","盘锦"},{"0429","葫芦岛"}},
		//贵州
		{{"0851","贵阳"}},
		//山西
		{{"0349","朔州"},{"0350","忻州"},{"0351","太原"},{"0352","大同"},{"0353","阳泉"},{"0354","晋中"},{"0355","长治"},{"0356","晋城"},{"0357","临汾"},{"0359","运城"}},
		//青海
		{{"0971","西宁"}},
		//陕西
		{{"029","西安"},{"0911","延安"},{"0912","榆林"},{"0913","渭南"},{"0914","商洛"},{"0915","安康"},{"0916","汉中"},{"0917","宝鸡"},{"0919","铜川"}},
		//新疆
		{{"0901","塔城"},{"0902","哈密"},{"0903","和田"},{"0906","阿勒泰"},{"0908","阿图什"},{"0909","博乐"},{"0990","克拉玛依"},{"0991","乌鲁木齐"},{"0993","石河子"},{"0996","库尔勒"},{"0994","昌吉"},{"0995","吐鲁番"},{"0997","阿拉尔"},{"0997","阿克苏"},{"0999","伊犁"}},
		//西藏
		{{"0891","拉萨"}},
		//内蒙古
		{{"0471","呼和浩特"},{"0472","包头"},{"0473","乌海"}}
	};
	
	/**
	 * Row index is the popup position; "&N" maps to cityCodes[N - 1], so "&1" opens the first
	 * group and "&27" the last, which means the order of both tables must stay in step.
	 */
	public static final String[][] provinces = {
		{"010","北京"},{"021","上海"},{"022","天津"},{"023","重庆"},
		{"&1","广东"},{"&2","浙江"},{"&3","江苏"},{"&4","海南"},{"&5","福建"},{"&6","四川"},
		{"&7","湖南"},{"&8","湖北"},{"&9","山东"},{"&10","安徽"},{"&11","江西"},{"&12","广西"},
		{"&13","河南"},{"&14","河北"},{"&15","黑龙江"},{"&16","吉林"},{"&17","宁夏"},{"&18","云南"},
		{"&19","甘肃"},{"&20","辽宁"},{"&21","贵州"},{"&22","山西"},{"&23","青海"},{"&24","陕西"},{"&25","新疆"},{"&26","西藏"},{"&27","内蒙"}
	};
	
	/**
	 * Width of a sample time string, which reserves a fixed column for each forecast row's time so
	 * the icon and description after it line up across rows.
	 */
	private static final int sampleWidth = Globals.font.stringWidth("12-33");
	/**
	 * Provinces and cities scroll so that at most six rows show; scroll is the index of the top
	 * visible row, and the handlers keep index - scroll between 0 and 5.
	 */
	private static int provinceIndex = 0;
	private static int provinceScroll = 0;
	private static int cityIndex = 0;
	private static int cityScroll = 0;
	/**
	 * True while the city popup for the highlighted province is shown; the key and pointer
	 * handlers then move cityIndex instead of provinceIndex.
	 */
	private static boolean cityOpen = false;
	/**
	 * The cityCodes group that is open, or null when no city popup is shown; the handlers index it
	 * with cityIndex.
	 */
	private static String[][] cityList;
	/**
	 * Element 0 is the current conditions drawn in the header block, and elements 1 onward are the
	 * rows of the scrolling list.
	 */
	private static ItemInfo[] forecasts = null;
	/**
	 * Zero means the search icon has focus and no forecast row is highlighted, since list rows
	 * start at element 1.
	 */
	private static int forecastIndex = 0;
	/**
	 * Zero or negative: each step below zero moves every forecast row up by one 33-pixel row
	 * height.
	 */
	private static int forecastScroll = 0;
	
	private static int margin = 5;
	/**
	 * Replaced on every paint by the header image's height, so key and pointer handlers use the
	 * value from the last paint.
	 */
	private static int headerHeight = 30;
	/**
	 * Top-left of the search icon as last painted; both pointer handlers hit-test taps against
	 * this box.
	 */
	private int panelX = 0;
	private int panelY = 0;
	/**
	 * Province popup bounds saved by drawPopup while no city popup is open; they stay as last
	 * drawn while the city popup is shown.
	 */
	private int provincePopupX = 0;
	private int provincePopupY = 0;
	private int provincePopupHeight = 0;
	private int provincePopupWidth = 0;
	private int cityPopupX = 0;
	private int cityPopupY = 0;
	private int cityPopupHeight = 0;
	private int cityPopupWidth = 0;
	
	/**
	 * Public so other code can see whether the popup is open; the handlers switch it on from the
	 * search icon and off after a request.
	 */
	public static boolean selecting = false;
	
	/**
	 * Weather icons as five equal frames side by side; both stay null until loadIcons succeeds,
	 * and paint skips them while null.
	 */
	private static Sprite largeIcons = null;
	private static Sprite smallIcons = null;
	private static Image provinceFocus = null;
	private static Image cityFocus = null;
	
	private MainCanvas owner;
	private int outerColor;
	private int middleColor;
	private int innerColor;
	private int selectedTextColor;
	private int textColor;
	
	/**
	 * The focus bars are stretched to the widths of the two popups: about three wide characters
	 * for provinces and five for cities, keeping the source height.
	 */
	public CityPicker(MainCanvas owner) {
		this.owner = owner;
		provinceFocus = Globals.scaleImage(Globals.menuFocus, Globals.hanWidth * 3 + 8, Globals.menuFocus.getHeight());
		cityFocus = Globals.scaleImage(Globals.menuFocus, Globals.hanWidth * 5 + 1, Globals.menuFocus.getHeight());
	}
	
	/**
	 * Loads the icons once; a null check lets releaseIcons followed by loadIcons load them again.
	 */
	public static void loadIcons() {
		if (largeIcons == null) {
			Image image = Globals.loadImage("/weather_big.png");
			// Too narrow an image, or a failed load, leaves both sprites null; the small set is
			// loaded only after the large one succeeds.
			if (image != null && image.getWidth() >= 70) {
				int frameWidth = image.getWidth() / 5;
				int frameHeight = image.getHeight();
				// Centres one large frame in the space right of the widest date text. For example,
				// a 240-pixel screen, a 95-pixel text and a 48-pixel frame give 100 + ((240 - 100
				// - 48) >> 1) = 146.
				int x = margin + Globals.font.stringWidth("12月33日 星期日") + (Globals.screenWidth - (margin + Globals.font.stringWidth("12月33日 星期日")) - frameWidth >> 1);
				largeIcons = new Sprite(image, frameWidth, frameHeight);
				largeIcons.moveTo(x, 40);
				image = Globals.loadImage("/weather_small.png");
				frameWidth = image.getWidth() / 5;
				frameHeight = image.getHeight();
				smallIcons = new Sprite(image, frameWidth, frameHeight);
			}
		}
	}
	
	/**
	 * Drops both sprites and asks the VM to collect; paint then draws no icons until loadIcons
	 * runs again.
	 */
	public static void releaseIcons() {
		largeIcons = null;
		smallIcons = null;
		System.gc();
	}
	
	/**
	 * Does not reset forecastIndex or forecastScroll, so the old highlight and offset carry over
	 * to the new array.
	 */
	public static void setForecasts(ItemInfo[] forecasts) {
		CityPicker.forecasts = forecasts;
	}
	
	public final void setColors(int outer, int middle, int inner, int selectedText, int text) {
		this.outerColor = outer;
		this.middleColor = middle;
		this.innerColor = inner;
		this.selectedTextColor = selectedText;
		this.textColor = text;
	}
	
	// Returns true if key processed, false if not
	public final boolean handleKey(int key) {
		// FIRE with the popup open either opens the city list of a grouped province or requests
		// the highlighted code; with it closed it opens the popup only while the search icon has
		// focus.
		if ((key & GameCanvas.FIRE_PRESSED) != 0) {
			if (selecting) {
				if (provinces[provinceIndex][0].startsWith("&")) {
					if (cityOpen) {
						owner.requestWeather(cityList[cityIndex][0]);
						selecting = false;
						resetSelection();
						MainCanvas.enterLoading(0);
						// After a request this branch returns false, while the direct-code branch
						// below falls through to return true.
						return false;
					} else {
						if (!cityOpen) {
							cityOpen = true;
							// "&N" is parsed after stripping "&", then reduced by one to index
							// cityCodes.
							cityList = cityCodes[Integer.parseInt(provinces[provinceIndex][0].substring(1)) - 1];
						}
					}
				} else {
					owner.requestWeather(provinces[provinceIndex][0]);
					selecting = false;
					resetSelection();
					MainCanvas.enterLoading(0);
				}
			} else {
				// A highlighted forecast row takes FIRE with no effect other than returning true.
				if (forecastIndex == 0) {
					selecting = true;
					MainCanvas.refreshSoftKeys();
				}
			}
			return true;
		}
		
		if ((key & GameCanvas.DOWN_PRESSED) != 0) {
			if (selecting) {
				if (cityOpen) {
					// Wraps past the end to the first entry; once past row five, scroll follows so
					// the highlight is the bottom visible row. For example, index 6 with scroll 0
					// gives scroll 1.
					cityIndex = cityIndex < cityList.length - 1 ? cityIndex + 1 : 0;
					if (cityIndex > 5) {
						if (cityIndex - cityScroll > 5) cityScroll = cityIndex - 5;
					} else if (cityIndex == 0) cityScroll = 0;
				} else {
					provinceIndex = provinceIndex < provinces.length - 1 ? provinceIndex + 1 : 0;
					if (provinceIndex > 5) {
						if (provinceIndex - provinceScroll > 5) provinceScroll = provinceIndex - 5;
					} else if (provinceIndex == 0) provinceScroll = 0;
				}
				return true;
			} else {
				// Forecast rows move only when the last painted row ends below the soft keys or
				// the list is already scrolled, so a list that fits needs no scrolling.
				if ((listBottom > (Globals.screenHeight - MainCanvas.softKeyHeight)) || (forecastScroll < 0)) {
					if (forecasts != null && forecasts.length > 0) {
						if (forecastIndex < forecasts.length - 1) {
							++forecastIndex;
							// Tests the bottom edge of the newly highlighted row; if it passes the
							// soft-key line, the list moves up one row.
							if (headerHeight + (Globals.fontHeight * 5) + ((forecastIndex + forecastScroll) * 33) + 30 > (Globals.screenHeight - MainCanvas.softKeyHeight)) --forecastScroll;
							return true;
						}
					}
				}
			}
			return false;
		}
		
		if ((key & GameCanvas.UP_PRESSED) != 0) {
			if (selecting) {
				if (cityOpen) {
					if (cityIndex > 0) {
						--cityIndex;
					} else {
						cityIndex = cityList.length - 1;
						// Wrapping to the last entry shows the final six rows; a list of six or
						// fewer keeps its scroll.
						if (cityList.length > 5) cityScroll = cityIndex - 5;
					}
					if (cityIndex - cityScroll < 0) --cityScroll;
				} else {
					if (provinceIndex > 0) {
						--provinceIndex;
					} else {
						provinceIndex = provinces.length - 1;
						// Provinces always have more than six entries, so wrapping to the last,
						// index 30, sets scroll to 25.
						provinceScroll = provinceIndex - 5;
					}
					if (provinceIndex - provinceScroll < 0) --provinceScroll;
				}
				return true;
			} else {
				if (forecasts != null && forecasts.length > 0) {
					if (forecastIndex > 0) {
						--forecastIndex;
						// The new highlight's row top is above the list top when (forecastIndex -
						// 1 + forecastScroll) is negative. For example, index 3 with scroll -2
						// becomes index 2 with scroll -1, which puts row 2 at the list top.
						if ((headerHeight + (Globals.fontHeight * 5) + (((forecastIndex - 1) + forecastScroll) * 33) + 30 < headerHeight + (Globals.fontHeight * 5) + 30) && forecastIndex > 0) ++forecastScroll;
						return true;
					}
				}
			}
			return false;
		}
		
		if ((key & GameCanvas.RIGHT_PRESSED) != 0) {
			if (selecting) {
				// RIGHT opens the city list only for grouped provinces; on a direct code it
				// returns false.
				if (provinces[provinceIndex][0].startsWith("&")) {
					if (!cityOpen) {
						cityOpen = true;
						cityList = cityCodes[Integer.parseInt(provinces[provinceIndex][0].substring(1)) - 1];
					}
					return true;
				}
			}
			return false;
		}
		
		if ((key & GameCanvas.LEFT_PRESSED) != 0) {
			if (selecting) {
				if (provinces[provinceIndex][0].startsWith("&")) {
					// LEFT always clears the city state for a grouped province, even if no list
					// was open.
					if (cityOpen) cityOpen = false;
					cityIndex = 0;
					cityScroll = 0;
					cityList = null;
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Leaves selecting unchanged, so callers set it themselves.
	 */
	public static void resetSelection() {
		if (cityOpen) cityOpen = false;
		provinceIndex = 0;
		provinceScroll = 0;
		cityIndex = 0;
		cityScroll = 0;
		cityList = null;
	}
	
	public final void paint(Graphics g) {
		int y;
		int x;
		int i;
		
		/* Background */
		g.setColor(0x01273c);
		g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
		
		/* Header */
		MainCanvas.drawHeader(g);
		// Updates the shared header height before any layout below uses it.
		headerHeight = Globals.dhlBackground.getHeight();
		
		y = headerHeight + 7;
		
		panelX = margin;
		panelY = y;
		
		// The icon image depends on whether forecastIndex is zero, which shows whether focus is on
		// the search icon or on a forecast row.
		g.drawImage((forecastIndex == 0) ? Globals.searchIcon : Globals.searchIconActive, margin, y, Graphics.LEFT | Graphics.TOP);
		
		if (forecasts != null && forecasts.length > 0) {
			ItemInfo info = forecasts[0];
			
			g.setColor((Globals.nightTheme) ? textColor : 0xffffff);
			// Centred vertically in a 34-pixel band at the top of the screen.
			g.drawString(info.time, Globals.screenWidth >> 1, (34 - Globals.fontHeight) >> 1, Graphics.TOP | Graphics.HCENTER);
			
			g.drawString(info.city, margin + Globals.searchIcon.getWidth() + 2, y + (Globals.searchIcon.getHeight() - Globals.fontHeight >> 1), Graphics.LEFT | Graphics.TOP);
			
			// Steps past the taller of the icon and a text line, so the city name and the lines
			// below never overlap the icon.
			y += 2 + ((Globals.searchIcon.getHeight() > Globals.fontHeight) ? Globals.searchIcon.getHeight() : Globals.fontHeight);
			
			g.drawString(info.date, margin, y, Graphics.LEFT | Graphics.TOP);
			g.drawString(info.description, margin, y += Globals.fontHeight * 1, Graphics.LEFT | Graphics.TOP);
			g.drawString(info.wind, margin, y += Globals.fontHeight * 1, Graphics.LEFT | Graphics.TOP);
			g.drawString(info.temperature, margin, y += Globals.fontHeight * 1, Graphics.LEFT | Graphics.TOP);
			
			if (largeIcons != null) {
				largeIcons.setFrame(info.icon);
				largeIcons.paint(g);
			}
			
			/* Forecasts */
			
			x = y = 0;
			// The list starts below the five text lines of the current block plus 30 pixels; the
			// handlers repeat this same sum to map rows.
			y = headerHeight + (Globals.fontHeight * 5) + 30;
			// Clips rows to the band between the list top and the soft keys, so rows scrolled past
			// either edge are cut off.
			g.setClip(0, y, Globals.screenWidth, Globals.screenHeight - y - MainCanvas.softKeyHeight);
			for (i = 1; i < forecasts.length; ++i) {
				info = forecasts[i];
				// Row i sits (i - 1 + forecastScroll) rows below the list top. For example, with a
				// header of 30 and a font height of 16 the list top is 140, and row 3 with scroll
				// -1 is at 173.
				y = headerHeight + (Globals.fontHeight * 5) + 30 + ((i - 1 + forecastScroll) * 33);
				g.setColor(0x0768a5);
				g.fillRect(0, y, Globals.screenWidth, 33);
				if (i == forecastIndex) {
					g.setColor(0x1a70bd);
					g.fillRect(1, y + 1, Globals.screenWidth - 2, 31);
					g.setColor((Globals.nightTheme) ? selectedTextColor : 0xffffff);
				} else {
					g.setColor(0x02436d);
					g.fillRect(1, y + 1, Globals.screenWidth - 2, 31);
					g.setColor((Globals.nightTheme) ? textColor : 0xffffff);
				}
				g.drawString(info.time, margin - 1, y + ((33 - Globals.fontHeight) >> 1), Graphics.LEFT | Graphics.TOP);
				// The description starts after the reserved time column; with room it follows a
				// small icon and a 6-pixel gap.
				x = margin - 1 + sampleWidth + 3;
				
				if (Globals.screenWidth > 176 && smallIcons != null) {
					smallIcons.moveTo(x, y + 1);
					smallIcons.setFrame(info.icon);
					smallIcons.paint(g);
					x += 6 + smallIcons.frameWidth;
				}
				
				g.drawString(info.description, x, y + ((33 - Globals.fontHeight) >> 1), Graphics.LEFT | Graphics.TOP);
				// The temperature is placed at a fixed x found from a wide sample string, so it
				// fits at the right edge.
				x = Globals.screenWidth - Globals.font.stringWidth("-44/440C") - 1;
				g.drawString(info.temperature, x, y + ((33 - Globals.fontHeight) >> 1), Graphics.LEFT | Graphics.TOP);
			}
			// The bottom of the last row drawn; DOWN and the pointer handlers compare it with the
			// soft-key line to decide whether scrolling is needed. With only one forecast it is
			// the list top plus 33.
			listBottom = y + 33;
			// Clipping is reset so the popup and clock can draw anywhere.
			g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
		}
		
		/* Selection panel: also without forecasts, so a city can be chosen then */
		
		if (selecting) {
			// The province popup starts beside the search icon; drawPopup draws the city popup
			// itself when one is open.
			drawPopup(g, margin + Globals.searchIcon.getWidth() + 2, headerHeight + 7, (2 + Globals.hanWidth) * 3 + 4, provinceIndex, provinceScroll, provinces, provinceFocus);
		}
		
		owner.drawClock(g);
	}
	
	private void drawPopup(Graphics g, int x, int y, int width, int selectedIndex, int scroll, String[][] list, Image focus) {
		int color;
		int rows;
		int i;
		int selectedY;
		
		// At most six rows are shown, matching the scroll limit the handlers keep.
		rows = (list.length < 6) ? list.length : 6;
		// Rows plus 3 pixels of padding at top and bottom; the hit tests use these same 3-pixel
		// margins.
		int totalHeight = (rows * focus.getHeight()) + 6;
		// A popup that would reach the soft keys is moved up so that its bottom meets them.
		if (y + totalHeight > Globals.screenHeight - MainCanvas.softKeyHeight) y = Globals.screenHeight - MainCanvas.softKeyHeight - totalHeight;
		g.setColor(outerColor);
		// Three nested rectangles draw a border of two one-pixel rings around the inner fill.
		g.fillRect(x - 1, y - 1, width + 2, totalHeight + 2);
		g.setColor(middleColor);
		g.fillRect(x, y, width, totalHeight);
		g.setColor(innerColor);
		g.fillRect(x + 1, y + 1, width - 2, totalHeight - 2);
		// Screen y of the highlighted row; the focus bar, the arrow and the city popup's top all
		// use it.
		selectedY = y + ((selectedIndex - scroll) * focus.getHeight()) + 3;
		// While cityOpen is true both the province call and the nested city call write the city
		// fields; the nested call runs second, so the city popup's bounds are kept.
		if (cityOpen) {
			cityPopupX = x;
			cityPopupY = y;
			cityPopupWidth = width;
			cityPopupHeight = totalHeight;
		} else {
			provincePopupX = x;
			provincePopupY = y;
			provincePopupWidth = width;
			provincePopupHeight = totalHeight;
		}
		g.drawImage(focus, x + 1, selectedY, Graphics.LEFT | Graphics.TOP);
		for (i = 0; i < rows; ++i) {
			color = (selectedIndex == i + scroll) ? selectedTextColor : textColor;
			g.setColor(color);
			g.drawString(list[i + scroll][1], x + 1, y + (i * focus.getHeight()) + 3 + (focus.getHeight() - Globals.fontHeight >> 1), Graphics.LEFT | Graphics.TOP);
		}
		// Only province entries start with "&", so the arrow and nested popup appear only in the
		// province popup.
		if (list[selectedIndex][0].startsWith("&")) {
			g.setColor(textColor);
			// Small right-pointing triangle marking an expandable entry
			int arrowY = selectedY + (focus.getHeight() - 6 >> 1);
			// The arrow's rightmost column sits 4 pixels inside the popup's right edge, and the
			// four lines draw a triangle 7, 5, 3 and 1 pixels tall.
			int arrowX = x + width - 4 - 1;
			g.drawLine(arrowX, arrowY, arrowX, arrowY + 6);
			g.drawLine(arrowX + 1, arrowY + 1, arrowX + 1, arrowY + 5);
			g.drawLine(arrowX + 2, arrowY + 2, arrowX + 2, arrowY + 4);
			g.drawLine(arrowX + 3, arrowY + 3, arrowX + 3, arrowY + 3);
			if (cityOpen) {
				int cityListIndex = Integer.parseInt(list[selectedIndex][0].substring(1)) - 1;
				// The city popup opens to the right of the province popup, level with the
				// highlighted province, and is moved up if it would reach the soft keys.
				drawPopup(g, x + width + 1, selectedY, Globals.hanWidth * 5 + 2 + 1, cityIndex, cityScroll, cityCodes[cityListIndex], cityFocus);
			}
		}
	}
	
	/**
	 * Starts at zero, so before the first paint with forecasts, list scrolling depends only on
	 * forecastScroll.
	 */
	private int listBottom = 0;
	
	public final void handlePointerPressed(int x, int y) {
		boolean consumed = false;
		
		// A press on the search icon only moves focus back to it and clears the list offset; the
		// release toggles the popup.
		if (x >= panelX && x <= panelX + Globals.searchIcon.getWidth() && y >= panelY && y <= panelY + Globals.searchIcon.getHeight()) {
			forecastIndex = 0;
			forecastScroll = 0;
			consumed = true;
		} else {
			if (selecting) {
				if (!cityOpen) {
					// A press outside the popup's width returns without a repaint.
					if (x < provincePopupX || x > provincePopupX + provincePopupWidth) return;
					if (y > provincePopupY + 3 && y < provincePopupY + provincePopupHeight - 3) {
						// Converts the touch to a row below the 3-pixel top padding. For example,
						// with the popup at y 37, a 20-pixel focus bar and a tap at 85, the row is
						// (85 - 40) / 20 = 2 plus the scroll.
						provinceIndex = ((y - provincePopupY - 3) / provinceFocus.getHeight()) + provinceScroll;
						consumed = true;
					} else if (y >= provincePopupY - 10 && y < provincePopupY + 3) {
						if (provinceIndex > 0) {
							--provinceIndex;
						} else {
							provinceIndex = provinces.length - 1;
							provinceScroll = provinceIndex - 5;
						}
						if (provinceIndex - provinceScroll < 0) --provinceScroll;
						consumed = true;
					} else if (y > provincePopupY + provincePopupHeight - 3 && y <= provincePopupY + provincePopupHeight + 10) {
						provinceIndex = provinceIndex < provinces.length - 1 ? provinceIndex + 1 : 0;
						if (provinceIndex > 5) {
							if (provinceIndex - provinceScroll > 5) provinceScroll = provinceIndex - 5;
						} else if (provinceIndex == 0) provinceScroll = 0;
						consumed = true;
					} else {
						return;
					}
				} else {
					if (x < cityPopupX || x > cityPopupX + cityPopupWidth) return;
					// Same mapping as the province rows, but the city rows also accept a tap
					// exactly on the top padding line.
					if (y >= cityPopupY + 3 && y < cityPopupY + cityPopupHeight - 3) {
						cityIndex = ((y - cityPopupY - 3) / cityFocus.getHeight()) + cityScroll;
						consumed = true;
					} else if (y >= cityPopupY - 10 && y < cityPopupY + 3) {
						if (cityIndex > 0) {
							--cityIndex;
						} else {
							cityIndex = cityList.length - 1;
							if (cityList.length > 5) cityScroll = cityIndex - 5;
						}
						if (cityIndex - cityScroll < 0) --cityScroll;
						consumed = true;
					} else if (y > cityPopupY + cityPopupHeight - 3 && y <= cityPopupY + cityPopupHeight + 10) {
						cityIndex = cityIndex < cityList.length - 1 ? cityIndex + 1 : 0;
						if (cityIndex > 5) {
							if (cityIndex - cityScroll > 5) cityScroll = cityIndex - 5;
						} else if (cityIndex == 0) cityScroll = 0;
						consumed = true;
					} else {
						return;
					}
				}
			} else {
				// Forecast taps act only in the list band when the list overflows, or anywhere
				// once it is scrolled.
				if (((listBottom > Globals.screenHeight - MainCanvas.softKeyHeight) && (y > headerHeight + (Globals.fontHeight * 5) + 30) && y < Globals.screenHeight - MainCanvas.softKeyHeight) || forecastScroll < 0) {
					// This gives the visible row number counted from 1; subtracting forecastScroll
					// turns it into an element index. For example, with scroll -2 the second
					// visible row is element 4.
					int index = ((y - (headerHeight + (Globals.fontHeight * 5) + 30)) / 33) + 1; 
					if (index - forecastScroll < forecasts.length) {
						// A tap on the first visible row moves the list down one row if it is
						// scrolled, then repaints and returns at once.
						if (index == 1) {
							if (forecastScroll < 0) ++forecastScroll;
							forecastIndex = index - forecastScroll;
							MainCanvas.needsRepaint = true;
							return;
						}
						// If the tapped row's bottom falls below the soft-key line, the list moves
						// up one row; the index is then computed against the new offset and
						// clamped to the last forecast.
						if (headerHeight + (Globals.fontHeight * 5) + (index * 33) + 30 > (Globals.screenHeight - MainCanvas.softKeyHeight)) --forecastScroll;
						forecastIndex = index - forecastScroll;
						if (forecastIndex > forecasts.length - 1) forecastIndex = forecasts.length - 1;
						consumed = true;
					}
				}
			}
		}
		
		// Only handled taps request a repaint; the early returns above leave the screen as it is.
		if (consumed) MainCanvas.needsRepaint = true;
	}
	
	public final void handlePointerReleased(int x, int y) {
		boolean consumed = false;
		
		// Releasing on the search icon toggles the popup, and closing it also clears every
		// highlight and scroll.
		if (x >= panelX && x <= panelX + Globals.searchIcon.getWidth() && y >= panelY && y <= panelY + Globals.searchIcon.getHeight()) {
			if (selecting) {
				selecting = false;
				resetSelection();
				MainCanvas.refreshSoftKeys();
			} else {
				selecting = true;
				MainCanvas.refreshSoftKeys();
			}
			consumed = true;
		} else {
			if (selecting) {
				if (!cityOpen) {
					// Releases on the padding or outside the popup do nothing; the press has
					// already moved provinceIndex to the touched row.
					if (x < provincePopupX || x > provincePopupX + provincePopupWidth || y < provincePopupY + 3 || y > provincePopupY + provincePopupHeight - 3) return;
					// A grouped province opens its city list; a direct code is requested and the
					// popup closes.
					if (provinces[provinceIndex][0].startsWith("&")) {
						if (!cityOpen) {
							cityOpen = true;
							cityList = cityCodes[Integer.parseInt(provinces[provinceIndex][0].substring(1)) - 1];
						} else {
							cityOpen = false;
							cityIndex = 0;
							cityScroll = 0;
							cityList = null;
						}
					} else {
						owner.requestWeather(provinces[provinceIndex][0]);
						selecting = false;
						resetSelection();
						MainCanvas.enterLoading(0);
					}
					consumed = true;
				} else {
					// Inside the city popup, releasing requests the city the press highlighted.
					if (x < cityPopupX || x > cityPopupX + cityPopupWidth || y < cityPopupY + 3 || y > cityPopupY + cityPopupHeight - 3) return;
					owner.requestWeather(cityList[cityIndex][0]);
					selecting = false;
					resetSelection();
					MainCanvas.enterLoading(0);
					consumed = true;
				}
			}
		}
		
		if (consumed) MainCanvas.needsRepaint = true;
	}
}
