/*
 * Holds the program-wide static state: display, gateway and session stamps, the read and share
 * logs, font metrics, UI images and indexed message tables, all given values in the static block.
 * loadImages loads the fixed icons and then calls loadThemeImages, which picks day or night
 * resources by nightTheme and stretches the backgrounds to screenWidth and to heights derived from
 * the font. The remaining helpers split parameter strings, scale images by nearest-neighbour
 * sampling, read the IMEI from vendor system properties and empty the logs.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Globals {
	public static boolean directConnection = false;
	/** The operator's WAP gateway; the MIDlet attribute MimeNo-Gateway replaces it at start. */
	public static String gateway = "http://10.0.0.172:80";
	public static Display display;
	public static boolean nightTheme = false;
	public static String deviceId = "";
	public static String deviceModel = null;
	public static final Font font;
	/**
	 * Pixel width of one CJK ideograph in the small system font, measured once at class load.
	 */
	public static final int hanWidth;
	public static final int fontHeight;
	/**
	 * Start at 240 by 320; loadThemeImages and loadListBackground stretch images to screenWidth,
	 * so it must hold the real width before they run.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Each inner array holds a header name at index 0 and its value at index 1.
	 */
	public static final String[][] httpHeaders;
	public static String sessionId;
	public static String tabId;
	public static String msgStamp;
	public static String hisStamp;
	public static String weatherCity;
	public static OrderedMap readLog;
	public static OrderedMap shareLog;
	public static Vector tasks;
	public static int currentMonth;
	public static int currentDay;
	public static String currentPageUrl;
	public static int pageHeight;
	public static Image vIcon;
	public static Image dhlBackground;
	public static Image ztlBackground;
	public static Image listFocus;
	public static Image fybsBar;
	public static Image selectMiddle;
	public static Image selectLeft;
	public static Image selectRight;
	public static Image focusLeft;
	public static Image lightIcon;
	public static Image zdIcon;
	public static Image ptIcon;
	public static Image ydIcon;
	public static Image menuFocus;
	public static Image searchIcon;
	public static Image searchIconActive;
	public static Image collectionIcon;
	public static Image collectionIconActive;
	public static Image mimenoLogo;
	public static Image errorIcon;
	public static Image picIcon;
	/**
	 * Both tables are read by position, so reordering their entries changes the text every caller
	 * shows.
	 */
	public static String[] loadingMessages;
	public static String[] errorMessages;

	static {
		// The declaration initialisers run first, so these lines set the same defaults a second
		// time.
		directConnection = false;
		nightTheme = false;
		deviceId = "";
		deviceModel = null;
		// hanWidth and fontHeight are final and derived from this font, so they are fixed for the
		// life of the class.
		font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		hanWidth = font.stringWidth( "\u6c49" );
		fontHeight = font.getHeight();
		screenWidth = 240;
		screenHeight = 320;
		httpHeaders = new String[][] {
				{ "User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0" },
				{
						"Accept",
						"text/xml,text/html,application/xml,application/xhtml+xml,text/plain;q=0.8,image/png,image/gif, image/jpeg,*/*;q=0.5" },
				{ "Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7" } };
		sessionId = "";
		tabId = null;
		msgStamp = null;
		hisStamp = null;
		weatherCity = null;
		readLog = new OrderedMap();
		shareLog = new OrderedMap();
		tasks = new Vector();
		currentMonth = 0;
		currentDay = 0;
		currentPageUrl = "";
		pageHeight = 0;
		loadingMessages = new String[] { "\u6b63\u5728\u52a0\u8f7d\u4e2d..",
				"\u6b63\u5728\u5237\u65b0...", "\u52a0\u8f7d\u7f51\u9875\u4e2d..",
				"\u67e5\u770b\u66f4\u591a", "\u7248\u672c\u68c0\u6d4b\u4e2d..." };
		errorMessages = new String[] {
				"\u53d1\u73b0\u53ef\u5347\u7ea7\u7248\u672c\uff0c\u662f\u5426\u5347\u7ea7",
				"\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u91cd\u8bd5",
				"\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u6bcf\u8baf\u5417?",
				"\u6536\u85cf\u8d44\u8baf\u6210\u529f",
				"\u6b63\u5728\u66f4\u65b0\u6570\u636e,\u8bf7\u7a0d\u4faf...",
				"\u767b\u9646\u5931\u8d25",
				"\u83b7\u53d6\u66f4\u591a\u5931\u8d25",
				"\u83b7\u53d6\u5929\u6c14\u5931\u8d25",
				"\u5b9a\u5236\u9891\u9053\u5931\u8d25",
				"\u63a5\u5165\u70b9\u8fde\u63a5\u5931\u8d25",
				"\u65e0\u6548\u7684\u8fde\u63a5",
				"\u7f51\u9875\u6570\u636e\u9519\u8bef\uff0c\u8bf7\u5237\u65b0\u7f51\u9875\u518d\u8bd5\u3002",
				"RMS\u7a7a\u95f4\u4e0d\u8db3", "\u5185\u5b58\u7a7a\u95f4\u4e0d\u8db3\uff01" };
	}

	/**
	 * Call after screenWidth is known, since loadThemeImages scales to it; System.gc at the end
	 * asks for memory from dropped images to be reclaimed.
	 */
	public static void loadImages() {
		vIcon = loadImage( "/v.png" );
		loadThemeImages();
		menuFocus = loadImage( "/menu_focus.png" );
		searchIcon = loadImage( "/search_j.png" );
		searchIconActive = loadImage( "/search_y.png" );
		collectionIcon = loadImage( "/collection_j.png" );
		collectionIconActive = loadImage( "/collection_y.png" );
		mimenoLogo = loadImage( "/meixunlogo_2.png" );
		errorIcon = loadImage( "/error.png" );
		picIcon = loadImage( "/pic.png" );
		ydIcon = loadImage( "/ydicon_ys.png" );
		System.gc();
	}

	public static void loadThemeImages() {
		// fybsBar is set only after a previous load, so a theme switch first clears the old set,
		// including ztlBackground, which lets the null checks below reload it for the new theme.
		if ( fybsBar != null ) {
			releaseImages();
		}
		if ( nightTheme ) {
			fybsBar = loadImage( "/fybs_n.png" );
			selectLeft = loadImage( "/select_l_n.png" );
			selectRight = loadImage( "/select_r_n.png" );
			selectMiddle = loadImage( "/select_m_n.png" );
			focusLeft = loadImage( "/focus_l_n.png" );
			lightIcon = loadImage( "/light_n.png" );
			dhlBackground = loadImage( "/dhl_bj_n.png" );
			// Keeps the image's own height unless the font is taller, e.g. fontHeight 16 and an
			// image 12 high give a screenWidth by 16 image.
			dhlBackground = ( fontHeight < dhlBackground.getHeight() ) ? scaleImage(
					dhlBackground, screenWidth, dhlBackground.getHeight() )
					: scaleImage( dhlBackground, screenWidth, fontHeight );
			if ( ztlBackground == null ) {
				ztlBackground = loadImage( "/ztl_bj_n.png" );
				// The floor is one text line plus 3 pixels, e.g. fontHeight 16 and an image 18
				// high give height 19.
				ztlBackground = ( fontHeight + 3 < ztlBackground.getHeight() ) ? scaleImage(
						ztlBackground, screenWidth, ztlBackground.getHeight() )
						: scaleImage( ztlBackground, screenWidth,
								fontHeight + 3 );
			}
			listFocus = loadImage( "/list_focus_n.png" );
			// The floor is two text lines plus 2 pixels, e.g. fontHeight 16 gives at least 34.
			listFocus = ( 2 * fontHeight + 2 < listFocus.getHeight() ) ? scaleImage(
					listFocus, screenWidth, listFocus.getHeight() )
					: scaleImage( listFocus, screenWidth,
							2 * fontHeight + 2 );
			zdIcon = loadImage( "/zdicon_ys_n.png" );
			ptIcon = loadImage( "/pticon_ys_n.png" );
		} else {
			// Same loading order and sizing rules as the night branch, with the day file names.
			fybsBar = loadImage( "/fybs.png" );
			selectLeft = loadImage( "/select_l.png" );
			selectRight = loadImage( "/select_r.png" );
			selectMiddle = loadImage( "/select_m.png" );
			focusLeft = loadImage( "/focus_l.png" );
			lightIcon = loadImage( "/light.png" );
			dhlBackground = loadImage( "/dhl_bj.png" );
			dhlBackground = ( fontHeight < dhlBackground.getHeight() ) ? scaleImage(
					dhlBackground, screenWidth, dhlBackground.getHeight() )
					: scaleImage( dhlBackground, screenWidth, fontHeight );
			if ( ztlBackground == null ) {
				ztlBackground = loadImage( "/ztl_bj.png" );
				ztlBackground = ( fontHeight + 3 < ztlBackground.getHeight() ) ? scaleImage(
						ztlBackground, screenWidth, ztlBackground.getHeight() )
						: scaleImage( ztlBackground, screenWidth,
								fontHeight + 3 );
			}
			listFocus = loadImage( "/list_focus.png" );
			listFocus = ( 2 * fontHeight + 2 < listFocus.getHeight() ) ? scaleImage(
					listFocus, screenWidth, listFocus.getHeight() )
					: scaleImage( listFocus, screenWidth,
							2 * fontHeight + 2 );
			zdIcon = loadImage( "/zdicon_ys.png" );
			ptIcon = loadImage( "/pticon_ys.png" );
		}
	}

	/**
	 * Reloads only ztlBackground for the current theme, leaving the other theme images as they
	 * are, with the same height rule as in loadThemeImages.
	 */
	public static void loadListBackground() {
		if ( nightTheme ) {
			ztlBackground = loadImage( "/ztl_bj_n.png" );
			ztlBackground = ( fontHeight + 3 < ztlBackground.getHeight() ) ? scaleImage(
					ztlBackground, screenWidth, ztlBackground.getHeight() )
					: scaleImage( ztlBackground, screenWidth, fontHeight + 3 );
		} else {
			ztlBackground = loadImage( "/ztl_bj.png" );
			ztlBackground = ( fontHeight + 3 < ztlBackground.getHeight() ) ? scaleImage(
					ztlBackground, screenWidth, ztlBackground.getHeight() )
					: scaleImage( ztlBackground, screenWidth, fontHeight + 3 );
		}
	}

	/**
	 * Drops references to the old theme images before new ones are decoded, so both sets need not
	 * be held in memory at once.
	 */
	private static void releaseImages() {
		fybsBar = null;
		selectLeft = null;
		selectRight = null;
		dhlBackground = null;
		ztlBackground = null;
		listFocus = null;
		selectMiddle = null;
		selectMiddle = null;
		System.gc();
	}

	/**
	 * Returns null for a null or empty name; a resource that cannot be read gives a blank 10 by 10
	 * image instead, so callers that call getHeight on the result still get an image.
	 */
	public static Image loadImage( String name ) {
		Image image = null;
		try {
			if ( name == null || name.length() <= 0 ) {
				return null;
			}
			image = Image.createImage( name );
		} catch ( IOException ex ) {
			image = Image.createImage( 10, 10 );
		}
		return image;
	}

	public static String getImei() {
		String imei = null;
		// Tries vendor property names in order and stops at the first non-null value; the empty
		// branches only end the chain, and null is returned when even com.imei is unset.
		if ( ( imei = System.getProperty( "IMEI" ) ) != null ) {
		} else if ( ( imei = System.getProperty( "com.motorola.IMEI" ) ) != null ) {
		} else if ( ( imei = System.getProperty( "phone.imei" ) ) != null ) {
		} else if ( ( imei = System.getProperty( "com.nokia.mid.imei" ) ) != null ) {
		} else if ( ( imei = System.getProperty( "com.nokia.IMEI" ) ) != null ) {
		} else if ( ( imei = System.getProperty( "com.sonyericsson.imei" ) ) != null ) {
		} else if ( ( imei = System.getProperty( "com.siemens.imei" ) ) != null ) {
		} else if ( ( imei = System.getProperty( "com.samsung.imei" ) ) != null ) {
		} else {
			imei = System.getProperty( "com.imei" );
		}
		return imei;
	}

	/**
	 * Records today's month (1 to 12) and day of month in the GMT+8 zone used by DateTime.
	 */
	public static void initDateTime() {
		final DateTime date = new DateTime();
		currentMonth = date.month;
		currentDay = date.day;
	}

	// a trailing '&' is dropped before splitting
	public static String[] split( String param, final char delim ) {
		final String[] result = new String[ 1000 ];
		int count = 0;
		String rest = null;
		boolean restTaken = false;

		if ( param.endsWith( "&" ) ) {
			rest = param.substring( 0, param.length() - 1 );
			restTaken = false;
		} else {
			restTaken = true;
		}
		// restTaken false means rest holds the part not yet split, which the next pass moves into
		// param before searching again.
		while ( true ) {
			if ( restTaken ) {
				int index = param.indexOf( delim );
				if ( index >= 0 ) {
					result[ count++ ] = param.substring( 0, index ).trim();
					rest = param.substring( index + 1 );
					restTaken = false;
					continue;
				}
				// An empty last piece is skipped, e.g. "x,y," on ',' gives just "x" and "y".
				if ( !"".equals( param ) ) {
					result[ count++ ] = param;
				}
				final String[] pieces = new String[ count ];
				System.arraycopy( result, 0, pieces, 0, count );
				return pieces;
			}
			param = rest;
			restTaken = true;
		}
	}

	/**
	 * Resizes by nearest neighbour: two lookup tables map each target row and column to a source
	 * one, then the pixels are copied through them.
	 */
	public static Image scaleImage( Image src, int w, int h ) {
		int oldW = src.getWidth();
		int oldH = src.getHeight();
		int[] srcPixels = new int[ oldW * oldH ];
		int source;
		int index;
		// Scanlength oldW packs rows back to back, so source row r starts at r * oldW.
		src.getRGB( srcPixels, 0, oldW, 0, 0, oldW, oldH );
		int rowTargetSum = 0;
		int targetRow = 0;
		int rowSourceSum = 0;
		int rowSteps = ( oldH > h ) ? oldH : h;
		int[] sourceRowOf = new int[ h ];
		int[] sourceColOf = new int[ w ];
		// source row for each target row
		for ( source = 0, index = 0; index <= rowSteps; index++ ) {
			sourceRowOf[ targetRow ] = source;
			rowSourceSum += oldH;
			rowTargetSum += h;
			if ( rowSourceSum > rowSteps ) {
				rowSourceSum -= rowSteps;
				source++;
			}
			if ( rowTargetSum > rowSteps ) {
				rowTargetSum -= rowSteps;
				targetRow++;
			}
		}
		// source column for each target column
		source = 0;
		index = 0;
		int colSourceSum = 0;
		int colTargetSum = 0;
		int pos;
		int colSteps = ( oldW > w ) ? oldW : w;
		// Same stepping as the row table, applied to widths.
		for ( pos = 0; pos <= colSteps; pos++ ) {
			sourceColOf[ index ] = ( short ) source;
			colSourceSum += oldW;
			colTargetSum += w;
			if ( colSourceSum > colSteps ) {
				colSourceSum -= colSteps;
				source++;
			}
			if ( colTargetSum > colSteps ) {
				colTargetSum -= colSteps;
				index++;
			}
		}
		int[] pixels = new int[ w * h ];
		int sourceStart = 0;
		pos = 0;
		int lastSourceRow = -1;
		for ( int targetY = 0; targetY < h; targetY++ ) {
			// With sourceRowOf {0, 0, 1, 1}, rows 0 and 2 are sampled and rows 1 and 3 are copies
			// of them.
			if ( lastSourceRow != sourceRowOf[ targetY ] ) {
				sourceStart = sourceRowOf[ targetY ] * oldW;
				for ( int targetX = 0, dest = pos; targetX < w; targetX++, dest++ ) {
					pixels[ dest ] = srcPixels[ sourceStart + sourceColOf[ targetX ] ];
				}
			} else {
				// same source row as before: repeat the previous target row
				System.arraycopy( pixels, pos - w, pixels, pos, w );
			}
			lastSourceRow = sourceRowOf[ targetY ];
			pos += w;
		}
		// processAlpha false makes every pixel of the result opaque, so transparent source pixels
		// lose their transparency.
		return Image.createRGBImage( pixels, w, h, false );
	}

	public static void clearLogs() {
		if ( readLog != null && readLog.size > 0 ) {
			// The loop starts from the size read before any removal and calls removeAt once for
			// each index from there down to 0.
			for ( int i = readLog.size - 1; i >= 0; i-- ) {
				readLog.removeAt( i );
			}
		}
		if ( shareLog != null && shareLog.size > 0 ) {
			for ( int i = shareLog.size - 1; i >= 0; i-- ) {
				shareLog.removeAt( i );
			}
		}
	}
}
