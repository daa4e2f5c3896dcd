/*
 * Turns a stream of parser callbacks into rows and controls for one BrowserPage. The callbacks are
 * a start tag with its attribute list, a run of text, and an end tag. startTag records the
 * lower-cased tag in currentTag and opens pending state: a row array, a link entry, a form field,
 * a form target or a table's column data. handleText fills that state according to currentTag, and
 * handleEndTag or flushText commits it through addTag, addControl or the link and form-target
 * vectors. Which vectors are used depends on context.channelMode. Outside channel mode, nothing
 * more is added once context.rows holds 150 entries. finish clears needsLayout.
 */
package unnamed;

import java.util.Vector;

/**
 * Its fields carry state from one callback to the next, so the callbacks for a page must arrive in
 * document order.
 */
public final class HtmlTagHandler {
	/**
	 * Set by an onevent whose type is onenterbackward, ontimer or onenterforward. While it is set,
	 * startTag lets only go through, and handleText and handleEndTag return early, except that the
	 * end of onevent clears it first.
	 */
	public boolean suppressed = false;
	private BrowserPage context;
	/**
	 * Row under construction. Slot 0 names its kind ("#text", "a", "img", "button", "td", "br"),
	 * and the remaining slots depend on that kind. It is committed by handleText, by flushText, or
	 * by handleEndTag.
	 */
	private String[] pendingRow = null;
	/**
	 * Entry destined for linkList or channelLinks. For an a element its slots are href, one
	 * text-like attribute, pid and py, and flushText puts the link text in slot 3.
	 */
	private String[] pendingLinkEntry = null;
	/**
	 * Its single slot is set to "prev" when a prev tag arrives outside suppression.
	 */
	private String[] navRow = new String[1];
	/**
	 * Static, so every handler shares it. handleEndTag overwrites it with "text_" after committing
	 * a pending row, and with "go" at the end of a go.
	 */
	public static String currentTag = "";
	/**
	 * Offset into formRow for the next postfield pair. It grows by 2 for each postfield and goes
	 * back to 0 at the end of an anchor.
	 */
	private int postfieldIndex = 0;
    private String[] anchorRow;
    /**
     * Holds the list tag followed by each item's text, every piece ending in '&'. At the outer
     * list's end it is split on '&' into one row.
     */
    private StringBuffer listBuffer;
    public int listDepth = 0;
    /**
     * Allocated afresh for each table and set to null at its end. Only the first 50 col or
     * colgroup entries are stored.
     */
    private String[] columnInfo;
    private int columnCount = 0;
    /**
     * Column of the next td within the current tr. It is used to look up that column's align and
     * span.
     */
    private int cellIndex = 0;
    /**
     * Counts how many extra cells have stayed on the current column because of its span value.
     */
    private int spanCounter = 0;
    /**
     * Stays true after a div start only if that div's style gave a foreground or background color.
     * While true, text rows carry fgColor and bgColor in slots 3 and 4.
     */
    private boolean inDiv = false;
    /**
     * Hex digits that followed '#' in the style, cut to at most 6 characters.
     */
    private String bgColor;
    private String fgColor;
    /**
     * For a select, element 0 is the select's own field and each later element is one option.
     */
    private Vector options = null;
    private ViewState currentField = null;
    private int maxOptionWidth = 0;
    private boolean hasSelected = false;
    private boolean inForm = false;
    /**
     * Slot 0 holds the action or href, slot 1 the method, and later slots name and value pairs. A
     * form gets 4 slots and an anchor gets 100.
     */
    private String[] formRow;
    /**
     * Starts at -1 so the first form or anchor gets index 0. Fields copy it to tie themselves to
     * their form.
     */
    public int formIndex = -1;
    public boolean inScript = false;
    public boolean inLink = false;
    /**
     * Shared by two uses: collecting a link's text between a and its end, and holding text seen
     * after an input or textarea until it is attached as a label.
     */
    private StringBuffer textBuffer = null;
    private boolean pendingText = false;
    /**
     * Set when the card or page title contains a fixed string. While it is true, a and img tags
     * and text inside a are ignored.
     */
    private boolean skipContent = false;
    
    public HtmlTagHandler(BrowserPage page) {
    	this.context = page;
    }
    
	/**
	 * Dispatches on the lower-cased tag name. Most branches only open pending state and return,
	 * and the matching text or end callback finishes the work.
	 */
	public final void startTag(String tag, ItemList params) {
		// After an event only its go is taken, and it ends the suppression.
		if(this.inScript || context.parser == null || suppressed && !"go".equalsIgnoreCase(tag)) {
			return;
		}
		// Stored lower-cased so handleText and handleEndTag can compare against lower-case names.
		currentTag = tag.toLowerCase();
        // All work below happens only while a load is running and has not been cancelled.
        if(context.loading && !context.loadCancelled) {
        	// The first tag of a new load clears what the page held before anything is added.
        	if(context.awaitingContent) {
        		context.reset();
        		context.reloadPending = false;
        		context.awaitingContent = false;
        	}
        	if(context.channelMode || context.rows == null) {
        		context.needsLayout = true;
        	} else {
        		// Outside channel mode with a row list, tags are dropped once 150 rows exist,
        		// which caps the size of the page.
        		if(context.rows.size() < 150) {
        			context.needsLayout = true;
        		} else {
        			return;
        		}
        	}
        	// Text after an input or textarea is its label, attached before the next tag adds a row.
        	if(this.pendingText && !"span".equals(currentTag)) {
        		this.pendingText = false;
        		this.context.addControl(null, this.textBuffer.toString());
        		this.textBuffer = null;
        	}
        	// A tag with no attribute list adds nothing, even br or hr, although a pending label
        	// has already been flushed above.
        	if(params == null) {
        		return;
        	}
        	int paramCount = params.size();
        	String paramName;
        	String paramValue;
        	int i;
        	if("title".equals(currentTag)) {
        		return;
        	}
        	if("script".equals(currentTag)) {
        		this.inScript = true;
        		return;
        	}
        	if("table".equals(currentTag)) {
	    		// 100 slots give room for 50 columns of align and 50 of span.
	    		columnInfo = new String[100];
	    		columnCount = 0;
	    		return;
	    	}
	    	if("caption".equals(currentTag)) {
	    		return;
	    	}
	    	if("col".equals(currentTag) || "colgroup".equals(currentTag)) {
	    		// align values are stored at [n], span values at [n + 50]
	    		for(i = 0; i < paramCount; ++i) {
	    			paramName = params.get(i).name;
	    			paramValue = params.get(i).value;
		    			// Attributes past the 50th column are dropped, but columnCount still
		    			// advances below. For example, a second col with align="right" span="2"
		    			// sets columnInfo[1] to "right" and columnInfo[51] to "2".
		    			if(columnInfo == null || columnCount >= 50) {
		    				continue;
		    			}
		    			if(paramName.equals("align")) {
		    				columnInfo[columnCount] = paramValue;
		    			}
		    			if(paramName.equals("span")) {
		    				columnInfo[50 + columnCount] = paramValue;
		    			}
	    		}
    			++columnCount;
	    		return;
	    	}
	    	// A new row starts again at its first column.
	    	if("tr".equals(currentTag)) {
	    		this.cellIndex = 0;
	    		return;
	    	}
	    	if("td".equals(currentTag)) {
	    		return;
	    	}
	    	if("div".equals(currentTag)) {
	    		inDiv = true;
	    		for(i = 0; i < paramCount; ++i) {
		    		paramName = params.get(i).name;
		    		paramValue = params.get(i).value;
	    			if(paramName.equals("style")) {
	    				String[] styleParts;
	    				String styleValue;
	    				int colorPos;
	    				// A value with no ';', or with ';' only at position 0, is read as a single
	    				// declaration. For example, "color:#ff000080" gives fgColor "ff000080",
	    				// which the cut below trims to "ff0000".
	    				if(paramValue.indexOf(";") <= 0) {
	    					if(paramValue.startsWith("background-color")) {
		    					if((colorPos = paramValue.indexOf("#")) >= 0) {
		    						bgColor = paramValue.substring(colorPos + 1);
		    					}
	    					} else {
	    						if(paramValue.startsWith("color")) {
	    							if((colorPos = paramValue.indexOf("#", 0)) >= 0) {
	    								fgColor = paramValue.substring(colorPos + 1);
	    							}
	    						}
	    					}
	    				} else {
	    					// For example, "background-color:#112233;color:#445566" splits into
	    					// two parts, giving bgColor "112233" and fgColor "445566".
	    					styleParts = Globals.split(paramValue, ';');
	    					if(styleParts.length > 0) {
	    						for(int j = 0; j < styleParts.length; ++j) {
	    							styleValue = styleParts[j];
	    							if(styleValue.startsWith("background-color")) {
		    							if((colorPos = styleValue.indexOf("#")) >= 0) {
		    								bgColor = styleValue.substring(colorPos + 1);
		    							}
	    							} else {
	    								styleValue = styleParts[j];
	    								if(styleValue.startsWith("color")) {
			    							if((colorPos = styleValue.indexOf("#")) >= 0) {
			    								fgColor = styleValue.substring(colorPos + 1);
			    							}
		    							}
	    							}
	    						}
	    					}
	    				}
	    				if(fgColor != null && fgColor.length() > 6) {
	    					fgColor = fgColor.substring(0, 6);
	    					}
	    				if(bgColor != null && bgColor.length() > 6) {
		    				bgColor = bgColor.substring(0, 6);
	    				}
	    			}
	    		}
	    		// With no color found, the div adds no coloring to the text inside it.
	    		if(fgColor == null && bgColor == null) {
	    			inDiv = false;
	    		}
	    		return;
	    	}
	    	// Reads a refresh from http-equiv="Refresh" and its content, then writes
	    	// valueTexts[0], or "0" when it is null, into element 0 of the active row list.
	    	if("meta".equals(currentTag)) {
	    		context.valueTexts = null;
	    		context.valueTexts = new String[2];
	    		boolean isRefresh = false;
	    		for(i = 0; i < paramCount; ++i) {
		    		paramName = params.get(i).name;
		    		paramValue = params.get(i).value;
	    			// content counts only when the Refresh attribute came earlier in the same
	    			// list. With content before http-equiv, nothing is taken.
	    			if("content".equals(paramName) && isRefresh) {
	    				context.refreshSpec = paramValue;
	    				break;
	    			}
	    			if("http-equiv".equals(paramName) && "Refresh".equals(paramValue)) {
	    				isRefresh = true;
	    				// When refreshSpec is already non-empty, scanning stops so the existing
	    				// value is kept.
	    				if(!"".equals(context.refreshSpec)) {
	    					break;
	    				}
	    			}
	    		}
	    		if(context.valueTexts != null && context.valueTexts[0] != null && !context.valueTexts[0].equals("max-age=0")) {
	    			context.historyEnabled = false;
	    		}
	    		if(context.channelMode) {
	    			context.channelRows.setElementAt(context.valueTexts != null && context.valueTexts[0] != null ? context.valueTexts[0] : "0", 0);
	    		} else if(context.rows != null) {
	    			context.rows.setElementAt(context.valueTexts != null && context.valueTexts[0] != null ? context.valueTexts[0] : "0", 0);
	    		}
	    		return;
	    	}
	    	// A card's title becomes the page title and is followed by a break. onenterforward or
	    	// ontimer sets refreshSpec to the target prefixed with "3;", in the same shape as a
	    	// refresh content value.
	    	if("card".equals(currentTag)) {
	    		for(i = 0; i < paramCount; ++i) {
		    		paramName = params.get(i).name;
		    		paramValue = params.get(i).value;
	    			if("title".equals(paramName)) {
	    				this.pendingRow = new String[3];
	    				this.pendingRow[0] = "#text";
	    				this.pendingRow[1] = null;
	    				this.pendingRow[2] = paramValue;
	    				context.addTag(this.pendingRow);
	    				context.title = paramValue;
	    				this.skipContent = paramValue != null && paramValue.indexOf("新浪微博") >= 0;
	    				addBreakRow();
	    			} else if("onenterforward".equals(paramName) || "ontimer".equals(paramName)) {
	    				context.refreshSpec = "3;" + paramValue;
	    			}
	    		}
	    		return;
	    	}
	    	// Only the three listed event types start suppression. Any other type leaves the
	    	// following tags handled normally.
	    	if("onevent".equals(currentTag)) {
    			String eventType;
    			for(i = 0; i < paramCount; ++i) {
		    		paramName = params.get(i).name;
		    		paramValue = params.get(i).value;
    				if("type".equals(paramName)) {
    					eventType = paramValue;
    					if("onenterbackward".equals(eventType) || "ontimer".equals(eventType) || "onenterforward".equals(eventType)) {
    						this.suppressed = true;
    					}
    				}
    			}
    			return;
    		}
    		// This is the single go accepted while suppressed. Its href becomes the "3;"-prefixed
    		// refreshSpec.
    		if("go".equals(currentTag) && this.suppressed) {
    			this.suppressed = false;
	    		for(i = 0; i < paramCount; ++i) {
		    		paramName = params.get(i).name;
		    		paramValue = params.get(i).value;
		    		if("href".equals(paramName)) {
	    				context.refreshSpec = "3;" + paramValue;
	    			}
	    		}
	    		return;
    		}
    		// A form begins with a break row and a fresh 4-slot target. That leaves room for
    		// action, method and one name and value pair.
    		if("form".equals(currentTag)) {
    			this.pendingRow = new String[1];
    			this.pendingRow[0] = "br";
    			context.addTag(this.pendingRow);
    			pendingRow = null;
    			this.formRow = new String[4];
    			this.inForm = true;
    			++formIndex;
    			for(i = 0; i < paramCount; ++i) {
		    		paramName = params.get(i).name;
		    		paramValue = params.get(i).value;
    				if(paramName.equals("action")) {
    					this.formRow[0] = paramValue;
    				} else if(paramName.equals("method")) {
    					this.formRow[1] = paramValue;
    				}
    			}
    			this.options = new Vector();
    			return;
    		}
    		// An input becomes a ViewState of kind 1. Its width is the value's text width plus 5,
    		// or 100 for an empty value. A size attribute overrides this with size times the width
    		// of one fixed glyph. Because the value only sets the width while it is still 0, a
    		// size listed before the value wins over it.
    		if("input".equals(currentTag)) {
    			this.currentField = new ViewState();
    			this.currentField.kind = 1;
    			this.pendingLinkEntry = new String[2];
    			this.pendingLinkEntry[0] = "input";
    			for(i = 0; i < paramCount; ++i) {
		    		paramName = params.get(i).name;
		    		paramValue = params.get(i).value;
		    		if(paramName.equals("type")) {
		    			this.currentField.type = paramValue;
		    		} else if(paramName.equals("name")) {
		    			this.currentField.name = paramValue;
		    		} else if(paramName.equals("value")) {
		    			this.currentField.value = paramValue;
		    			if(this.currentField.width == 0) {
		    				if(paramValue != null && paramValue.length() > 0) {
		    					this.currentField.width = context.font.stringWidth(paramValue) + 5;
		    				} else {
		    					this.currentField.width = 100;
		    				}
		    			}
		    		} else if(paramName.equals("checked")) {
		    			if(paramValue.equals("checked")) {
		    				this.currentField.checked = true;
		    			}
		    		} else if(paramName.equals("size")) {
		    			if(paramValue.length() > 0) {
		    				try {
		    					this.currentField.width = Integer.parseInt(paramValue) * context.font.stringWidth("汉");
		    				} catch(NumberFormatException e) {
		    				}
		    			}
		    		}
    			}
    			// A missing type defaults to "text", so the hidden tests below fail for it.
    			if(this.currentField.type == null) {
    				this.currentField.type = "text";
    				}
    			Vector viewItem;
    			if(this.inForm) {
    				if(this.currentField.type != null && this.currentField.type.equals("hidden")) {
    					// For example, hidden a=1 then b=2 leaves slot 2 as "a=1&b" and slot 3 as
    					// "2".
    					if(this.formRow[2] == null || this.formRow[3] == null) {
    						this.formRow[2] = this.currentField.name;
    						this.formRow[3] = this.currentField.value;
    					} else if(this.currentField.value != null) {
    						// The form sends one hidden pair as "&[2]=[3]": the ones before the last
    						// go into the name slot as they are sent.
    						this.formRow[2] = this.formRow[2] + "=" + StringUtil.encodeUrl(this.formRow[3])
    								+ "&" + this.currentField.name;
    						this.formRow[3] = this.currentField.value;
    					}
    				} else {
    					// Visible inputs need a width to be drawn, so 100 is used when neither
    					// value nor size set one.
    					if(this.currentField.width == 0) {
    						this.currentField.width = 100;
    					}
    					this.currentField.formIndex = this.formIndex;
    					(viewItem = new Vector()).addElement(this.currentField);
    					this.context.addControl(viewItem, null);
    					(this.context.channelMode ? this.context.channelLinks : this.context.linkList).addElement(this.pendingLinkEntry);
    					this.pendingLinkEntry = null;
    				}
    				return;
    			}
    			// A hidden input outside a form adds no control and no link entry.
    			if(this.currentField.type != null && this.currentField.type.equals("hidden")) {
    			} else {
    				(viewItem = new Vector()).addElement(this.currentField);
    				this.context.addControl(viewItem, null);
    				(this.context.channelMode ? this.context.channelLinks : this.context.linkList).addElement(this.pendingLinkEntry);
    				this.pendingLinkEntry = null;
    				this.currentField = null;
    				return;
    			}
    			return;
    		}
    		// A textarea becomes a ViewState of kind 2. Attribute names and values are trimmed,
    		// and cols and rows that fail to parse stay at their previous values.
    		if("textarea".equals(currentTag)) {
    			this.currentField = new ViewState();
    			this.currentField.kind = 2;
    			this.pendingLinkEntry = new String[2];
    			this.pendingLinkEntry[0] = "textarea";
    			for(i = 0; i < paramCount; ++i) {
	    			paramName = params.get(i).name.trim();
	    			paramValue = params.get(i).value.trim();
		    		if("cols".equals(paramName)) {
		    			if(paramValue.length() > 0) {
		    				try {
		    					this.currentField.cols = Integer.parseInt(paramValue);
		    				} catch(NumberFormatException e) {
		    				}
		    			}
	    			} else if("rows".equals(paramName)) {
		    			if(paramValue.length() > 0) {
		    				try {
		    					this.currentField.rows = Integer.parseInt(paramValue);
		    				} catch(NumberFormatException e) {
		    				}
		    			}
	    			} else if("name".equals(paramName)) {
	    				this.currentField.name = paramValue;
	    			}
    			}
    			if(this.inForm) {
    				this.currentField.formIndex = this.formIndex;
    			}
    			Vector viewItem;
    			(viewItem = new Vector()).addElement(this.currentField);
    			this.context.addControl(viewItem, null);
    			// One null row is added for each line after the first, reserving height. For
    			// example, rows="3" adds two null rows after the control.
    			for(i = 1; i < this.currentField.rows; ++i) {
    				this.context.addTag(null);
    			}
    			(this.context.channelMode ? this.context.channelLinks : this.context.linkList).addElement(this.pendingLinkEntry);
    			this.pendingLinkEntry = null;
    			this.currentField = null;
    			return;
    		}
    		// The button's row and link entry are only opened here. Its label arrives in
    		// handleText, which commits both.
    		if("button".equals(currentTag)) {
    			this.pendingRow = new String[3];
    			this.pendingLinkEntry = new String[2];
    			this.pendingRow[0] = "button";
    			this.pendingLinkEntry[0] = "button";
    			for(i = 0; i < paramCount; ++i) {
	    			paramName = params.get(i).name;
	    			paramValue = params.get(i).value;
		    		if("type".equals(paramName)) {
	    				this.pendingRow[2] = paramValue;
		    		}
    			}
    			return;
    		}
    		if("ul".equals(currentTag) || "ol".equals(currentTag)) {
    			// A nested list's items join the list it is in, which ends with the outer list.
    			if(this.listDepth++ > 0) {
    				return;
    			}
    			// Only the outermost list starts a buffer, seeded with its own tag name.
    			this.listBuffer = new StringBuffer();
    			this.listBuffer.append(currentTag + "&");
    			return;
    		}
    		if("li".equals(currentTag)) {
    			return;
    		}
    		// Each postfield fills the next name and value pair in formRow, up to its length. A
    		// form's 4 slots hold one pair. An anchor's 100 slots hold 49 pairs, with the last
    		// name at 98 and value at 99.
    		if("postfield".equals(currentTag)) {
    			for(i = 0; i < paramCount; ++i) {
	    			paramName = params.get(i).name;
	    			paramValue = params.get(i).value;
		    		if("name".equals(paramName)) {
		    			if(this.formRow != null && 2 + this.postfieldIndex < this.formRow.length) {
		    				this.formRow[2 + this.postfieldIndex] = paramValue;
		    			}
		    		} else if("value".equals(paramName)) {
		    			if(this.formRow != null && 3 + this.postfieldIndex < this.formRow.length) {
		    				this.formRow[3 + this.postfieldIndex] = paramValue;
		    			}
		    		}
    			}
    			this.postfieldIndex += 2;
    			return;
    		}
    		// href, text, browser, callto, name, pid and py fill the link entry. text, browser,
    		// callto and name share slot 1, so the last of them listed wins.
    		if("a".equals(currentTag)) {
                if(this.skipContent) {
                	return;
                }
    			this.pendingRow = new String[5];
    			this.pendingLinkEntry = new String[4];
    			this.pendingRow[0] = "a";
    			for(i = 0; i < paramCount; ++i) {
    				paramName = params.get(i).name;
	    			paramValue = params.get(i).value;
	    			if("href".equals(paramName)) {
	    				this.pendingLinkEntry[0] = paramValue;
	    			} else if("text".equals(paramName)) {
	    				this.pendingLinkEntry[1] = paramValue;
	    			} else if("browser".equals(paramName)) {
	    				this.pendingLinkEntry[1] = paramValue;
	    			} else if("callto".equals(paramName)) {
	    				this.pendingLinkEntry[1] = paramValue;
	    			} else if("name".equals(paramName)) {
	    				this.pendingLinkEntry[1] = paramValue;
	    			} else if("pid".equals(paramName)) {
	    				this.pendingLinkEntry[2] = paramValue;
	    			} else if("py".equals(paramName)) {
	    				this.pendingLinkEntry[3] = paramValue;
	    			}
    			}
    			this.inLink = true;
    			this.textBuffer = new StringBuffer();
    			return;
    		}
    		// Bumps the page's pendingImageIndex and builds an img row with the resolved src in
    		// slot 1, hanWidth in slot 3 and the width attribute in slot 4. The row itself is
    		// committed by handleEndTag.
    		if("img".equals(currentTag)) {
    			if(this.skipContent) {
		    		return;
    			}
    			String imageSrc = null;
    			String imageWidth = null;
    			++context.pendingImageIndex;
    			this.pendingRow = new String[5];
    			this.pendingRow[3] = String.valueOf(Globals.hanWidth);
    			// Inside a link, the link's own entry is the one added below and then cleared, so
    			// flushText finds none left to add.
    			if(!this.inLink) {
    				this.pendingLinkEntry = new String[2];
    			}
    			this.pendingRow[0] = "img";
    			for(i = 0; i < paramCount; ++i) {
    				paramName = params.get(i).name;
	    			paramValue = params.get(i).value;
	    			if("src".equals(paramName)) {
	    				imageSrc = paramValue;
	    				this.pendingRow[1] = imageSrc;
	    				if(!imageSrc.startsWith("http")) {
    						if(imageSrc.startsWith("/")) {
    							imageSrc = "http://" + BrowserPage.host + imageSrc;
    							this.pendingRow[1] = imageSrc;
    						} else {
    							imageSrc = BrowserPage.baseUrlOf(Globals.currentPageUrl) + paramValue;
    							this.pendingRow[1] = imageSrc;
		    				}
	    				}
	    			} else if("width".equals(paramName)) {
	    				imageWidth = paramValue;
	    				this.pendingRow[4] = imageWidth;
	    			}
    			}
    			(context.channelMode ? context.channelLinks : context.linkList).addElement(this.pendingLinkEntry);
    			this.pendingLinkEntry = null;
    			return;
    		}
    		// An anchor opens a 100-slot form target, so its go and postfields are collected as
    		// for a form.
    		if("anchor".equals(currentTag)) {
    			this.formRow = new String[100];
    			this.inForm = true;
    			++formIndex;
    			return;
    		}
    		// Outside a link, a font opens a text row whose slot 1 gets a color beginning with
    		// '#'. Inside a colored div that color also becomes fgColor, without the '#'.
    		if("font".equals(currentTag)) {
    			if(!this.inLink) {
	    			this.pendingRow = new String[3];
	    			this.pendingRow[0] = "#text";
	    			for(i = 0; i < paramCount; ++i) {
		    			paramName = params.get(i).name;
		    			paramValue = params.get(i).value.trim();
			    		if("color".equals(paramName)) {
			    			if(paramValue.startsWith("#")) {
			    				this.pendingRow[1] = paramValue;
			    				if(this.inDiv) {
			    					this.fgColor = paramValue.substring(1);
			    				}
			    			}
			    		}
	    			}
	    			return;
    			}
    		}
    		// A select becomes a ViewState of kind 0 and starts a fresh options vector with itself
    		// at element 0. The control is added only at the select's end.
    		if("select".equals(currentTag)) {
    			this.options = new Vector();
    			this.currentField = new ViewState();
    			this.currentField.kind = 0;
    			this.pendingLinkEntry = new String[2];
    			this.pendingLinkEntry[0] = "select";
    			for(i = 0; i < paramCount; ++i) {
	    			paramName = params.get(i).name;
	    			paramValue = params.get(i).value;
		    		if("name".equals(paramName)) {
	    				this.currentField.name = paramValue;
		    		} else if("multiple".equals(paramName)) {
	    				if(paramValue.equals("multiple")) {
	    					;
	    				}
		    		}
    			}
    			if(this.inForm) {
    				this.currentField.formIndex = this.formIndex;
    			}
    			this.options.addElement(this.currentField);
    			this.currentField = null;
    			return;
    		}
    		// Each option's field waits for its text in handleText before it joins the options
    		// vector.
    		if("option".equals(currentTag)) {
    			this.currentField = new ViewState();
    			for(i = 0; i < paramCount; ++i) {
	    			paramName = params.get(i).name;
	    			paramValue = params.get(i).value;
		    		if("value".equals(paramName)) {
	    				this.currentField.value = paramValue;
		    		} else if("selected".equals(paramName)) {
	    				if(paramValue.equals("selected")) {
	    					this.currentField.checked = true;
	    					this.hasSelected = true;
	    				}
		    		}
    			}
    			return;
    		}
    		if("br".equals(currentTag)) {
    			String[] brRow = {"br", ""};
    			this.context.addTag(brRow);
    			return;
    		}
    		if("hr".equals(currentTag)) {
    			String[] hrRow = {"hr", "hr", "hr"};
    			this.context.addTag(hrRow);
    			return;
    		}
    		// Only the name is taken here. The following text becomes slot 1, and the row goes to
    		// imageDataRows.
    		if("imgdata".equals(currentTag)) {
    			this.pendingRow = new String[2];
    			for(i = 0; i < paramCount; ++i) {
	    			paramName = params.get(i).name;
	    			paramValue = params.get(i).value;
		    		if("name".equals(paramName)) {
		    			this.pendingRow[0] = paramValue;
		    		}
    			}
    			return;
    		}
    		// A go outside a form or anchor (as in a do element) has nowhere to keep its target.
    		if("go".equals(currentTag) && !this.suppressed && this.formRow != null) {
    			for(i = 0; i < paramCount; ++i) {
	    			paramName = params.get(i).name;
	    			paramValue = params.get(i).value;
		    		if("href".equals(paramName)) {
		    			this.formRow[0] = paramValue;
		    		} else if("method".equals(paramName)) {
		    			this.formRow[1] = paramValue;
		    		}
    			}
    			// Text held from the anchor is replayed while currentTag is "go", which turns it
    			// into a submit control. anchorRow is cleared first so the anchor's end does not
    			// show it again.
    			if(this.anchorRow != null) {
    				String label = this.anchorRow[2];
    				this.anchorRow = null;
    				handleText(label);
    			}
    			return;
    		}
    		if("prev".equals(currentTag) && !this.suppressed) {
    			this.navRow[0] = "prev";
    			return;
    		}
    		if("iframe".equals(currentTag)) {
    			return;
    		}
        }
	}
	/**
	 * Places a run of text according to currentTag: as a plain text row, as a pending row's
	 * missing part, as a control label, or into a buffer kept for a later end tag.
	 */
	public final void handleText(String text) {
		if(context.loading && !context.loadCancelled && !this.inScript && 
				context.parser != null 
				&& !this.suppressed) {
			if(context.awaitingContent) {
				context.reloadPending = false;
				context.reset();
				context.awaitingContent = false;
			}
			if(context.channelMode || context.rows == null) {
				context.needsLayout = true;
			} else {
				if(context.rows.size() < 150) {
	        		context.needsLayout = true;
	        	} else {
	        		return;
	        	}
	        }
			// A label held from an input or textarea is added now. Inside a span the new text is
			// appended to it first.
			if(this.pendingText && this.textBuffer != null) {
				this.pendingText = false;
				if("span".equals(this.currentTag)) {
					this.textBuffer.append(text);
					this.context.addControl(null, this.textBuffer.toString());
					this.textBuffer = null;
					return;
				}
				this.context.addControl(null, this.textBuffer.toString());
				this.textBuffer = null;
			}
			// Text after no tag, after body, or after an end tag that committed a row ("text_") is
			// added as a plain text row.
			if(!"".equals(this.currentTag) && !"body".equals(this.currentTag) && !"text_".equals(this.currentTag)) {
				// Sets the page title and adds a break, and updates skipContent from the title
				// text.
				if("title".equals(this.currentTag)) {
					this.pendingRow = new String[3];
					this.pendingRow[0] = "#text";
					this.pendingRow[1] = null;
					this.pendingRow[2] = text;
					context.title = text;
					this.skipContent = text != null && text.indexOf("新浪微博") >= 0;
					addBreakRow();
					// One fixed title text adds a fixed message row below it.
					if(text.equals("域名访问提示")) {
						this.pendingRow = new String[3];
						this.pendingRow[0] = "#text";
						this.pendingRow[1] = null;
						this.pendingRow[2] = "您访问的网站不存在，请重新尝试！";
						this.context.addTag(this.pendingRow);
					}
					this.pendingRow = null;
					return;
				}
				// Button text completes both the row opened by startTag and its link entry.
				if("button".equals(this.currentTag)) {
					if(this.pendingRow != null) {
						this.pendingRow[1] = text;
						this.context.addTag(this.pendingRow);
						this.pendingRow = null;
					}
					if(this.pendingLinkEntry != null) {
						this.pendingLinkEntry[1] = text;
						(this.context.channelMode ? this.context.channelLinks : this.context.linkList).addElement(this.pendingLinkEntry);
						this.pendingLinkEntry = null;
					}
					return;
				}
				if("li".equals(this.currentTag)) {
					this.listBuffer.append(text + "&");
				} else {
					// Empty link text is ignored. Inside an open link the text is buffered until
					// the a element ends.
					if("a".equals(this.currentTag)) {
	                    if(this.skipContent) {
	                    	return;
	                    }
						if(text == null || text.length() == 0) {
							return;
						}
						if(this.inLink) {
		                    this.textBuffer.append(text);
		                    return;
						}
						addTextRow(text);
					} else {
						if("anchor".equals(this.currentTag)) {
							// The anchor's own text waits for its task: a go makes it the label of
							// the control that sends the go, else the anchor's end shows it as text.
							this.anchorRow = new String[3];
							this.anchorRow[0] = "#text";
							this.anchorRow[2] = text;
							return;
						}
						// Text under go becomes a submit input bound to the current formIndex. Its
						// width is the text width plus 5.
						if("go".equals(this.currentTag)) {
							this.currentField = new ViewState();
							this.currentField.kind = 1;
							this.pendingLinkEntry = new String[2];
							this.pendingLinkEntry[0] = "input";
							this.currentField.type = "submit";
		    				this.currentField.value = text;
		    				if(this.currentField.width == 0 && text != null && text.length() > 0) {
		    					this.currentField.width = this.context.font.stringWidth(text) + 5;
		    				}
		    				this.currentField.formIndex = this.formIndex;
		    				Vector viewItem;
		    				(viewItem = new Vector()).addElement(this.currentField);
		    				this.context.addControl(viewItem, null);
		    				(this.context.channelMode ? this.context.channelLinks : this.context.linkList).addElement(this.pendingLinkEntry);
		    				this.pendingLinkEntry = null;
		    				return;
						}
						if("description".equals(this.currentTag)) {
							this.pendingRow = new String[3];
							this.pendingRow[0] = "#text";
							this.pendingRow[1] = null;
							this.pendingRow[2] = text;
							this.context.addTag(this.pendingRow);
							addBreakRow();
							return;
						}
						// Paragraph text is followed by a break.
						if("p".equals(this.currentTag)) {
							addTextRow(text);
							addBreakRow();
							return;
						}
						// Outside a link the text goes into the font row's slot 2, and
						// handleEndTag commits that row.
						if("font".equals(this.currentTag)) {
							if(this.inLink) {
			                    this.textBuffer.append(text);
			                    return;
							}
							this.pendingRow[2] = text;
							return;
						}
						// maxOptionWidth tracks the widest option label, and the select's end uses
						// it to size the control.
						if("option".equals(this.currentTag)) {
							this.currentField.label = text;
							if(this.context.font.stringWidth(text) > this.maxOptionWidth) {
								this.maxOptionWidth = this.context.font.stringWidth(text);
							}
							this.options.addElement(this.currentField);
							this.currentField = null;
							return;
						}
						if("br".equals(this.currentTag)) {
							String[] textRow;
							(textRow = new String[3])[0] = "#text";
							textRow[2] = text;
							this.context.addTag(textRow);
							return;
						}
						// Image data goes to a separate list and clears needsLayout instead of
						// setting it.
						if("imgdata".equals(this.currentTag)) {
							this.pendingRow[1] = text;
							this.context.imageDataRows.addElement(this.pendingRow);
							this.pendingRow = null;
							this.context.needsLayout = false;
							return;
						}
						// The text is held as a label and attached before the next row is added.
						if("input".equals(this.currentTag) || "textarea".equals(this.currentTag)) {
							this.pendingText = true;
							this.textBuffer = new StringBuffer();
		                    this.textBuffer.append(text);
							return;
						}
						if("style".equals(this.currentTag)) {
							return;
						}
						if("address".equals(this.currentTag)) {
							this.pendingRow = new String[3];
							this.pendingRow[0] = "#text";
							this.pendingRow[1] = null;
							this.pendingRow[2] = text;
							this.context.addTag(this.pendingRow);
							this.pendingRow = null;
							return;
						}
						if("table".equals(this.currentTag)) {
							return;
						}
						if("caption".equals(this.currentTag)) {
							this.pendingRow = new String[3];
							this.pendingRow[0] = "#text";
							this.pendingRow[1] = null;
							this.pendingRow[2] = text;
							this.context.addTag(this.pendingRow);
							addBreakRow();
							return;
						}
						if("col".equals(this.currentTag)) {
							return;
						}
						if("colgroup".equals(this.currentTag)) {
							return;
						}
						if("tr".equals(this.currentTag)) {
							return;
						}
						// Adds a td row with its column's align, then moves cellIndex on. If the
						// column has a span value, the index stays until spanCounter reaches it.
						// For example, span "2" keeps three cells on that column (counter 0 to 1,
						// 1 to 2, then advance and reset). A span that fails to parse counts as 0
						// and advances at once.
						if("td".equals(this.currentTag)) {
							this.pendingRow = new String[3];
							this.pendingRow[0] = "td";
							boolean hasColumn = this.columnInfo != null && this.cellIndex >= 0 && this.cellIndex < 50;
							this.pendingRow[1] = hasColumn ? this.columnInfo[this.cellIndex] : null;
							this.pendingRow[2] = text;
							this.context.addTag(this.pendingRow);
							this.pendingRow = null;
							if(!hasColumn || this.columnInfo[this.cellIndex + 50] == null) {
								++this.cellIndex;
								return;
							}
							int span;
							try {
								span = Integer.parseInt(this.columnInfo[this.cellIndex + 50].trim());
							} catch(NumberFormatException e) {
								span = 0;
							}
							if(this.spanCounter < span) {
								++this.spanCounter;
								return;
							}
							++this.cellIndex;
							this.spanCounter = 0;
							return;
						}
						// Bold and span text inside a link joins the link's buffer. Other
						// non-heading text becomes a plain row, and heading text is followed by a
						// break.
						if(!"h1".equals(this.currentTag) && !"h2".equals(this.currentTag) && !"h3".equals(this.currentTag) && !"h4".equals(this.currentTag) && !"h5".equals(this.currentTag) && !"h6".equals(this.currentTag)) {
							if("b".equals(this.currentTag)) {
								if(this.inLink) {
				                    this.textBuffer.append(text);
				                    return;
								}
							} else {
								if("span".equals(this.currentTag)) {
									if(this.inLink) {
					                    this.textBuffer.append(text);
					                    return;
									}
								}
							}
							addTextRow(text);
						} else {
							addTextRow(text);
							String[] breakRow = new String[1];
							breakRow[0] = "br";
							this.context.addTag(breakRow);
						}
					}
				}
			} else {
				String[] textRow;
				(textRow = new String[3])[0] = "#text";
				textRow[1] = null;
				textRow[2] = text;
				this.context.addTag(textRow);
			}
		}
	}
	
	/**
	 * Runs at the end of an a element. Collected text fills the link row's slot 1 and the link
	 * entry's slot 3, replacing any py value, and the row takes the div colors. With no text, the
	 * pending row and entry are dropped.
	 */
	private void flushText() {
		if(this.textBuffer != null && this.textBuffer.length() != 0) {
			String text = this.textBuffer.toString();
			if(this.pendingRow == null) {
				addTextRow(text);
			} else {
				this.pendingRow[1] = text;
				this.pendingRow[2] = null;
				if(this.inDiv) {
					this.pendingRow[3] = this.fgColor;
					this.pendingRow[4] = this.bgColor;
				}
				this.context.addTag(this.pendingRow);
				this.pendingRow = null;
			}
			if(this.pendingLinkEntry != null) {
				this.pendingLinkEntry[3] = text;
				(this.context.channelMode ? this.context.channelLinks : this.context.linkList).addElement(this.pendingLinkEntry);
			}
			this.pendingLinkEntry = null;
			this.inLink = false;
			this.textBuffer = null;
		} else {
			this.pendingRow = null;
			this.pendingLinkEntry = null;
			this.inLink = false;
		}
	}
	
	/**
	 * A 5-slot text row, with the div colors when inside a colored div. It also clears
	 * pendingLinkEntry, so no link entry survives a plain text row.
	 */
	private void addTextRow(String text) {
		String[] textRow;
		(textRow = new String[5])[0] = "#text";
		textRow[2] = text;
		if(this.inDiv) {
			textRow[3] = this.fgColor;
			textRow[4] = this.bgColor;
		}
    	this.context.addTag(textRow);
    	this.pendingLinkEntry = null;
	}
	
	/**
	 * Overwrites pendingRow, so any row a caller had pending is lost unless it was already added.
	 */
	private void addBreakRow() {
		this.pendingRow = new String[1];
        this.pendingRow[0] = "br";
        this.context.addTag(this.pendingRow);
        this.pendingRow = null;
	}
	
	/**
	 * Commits state that the matching start tag opened: lists, selects, links, forms and anchors,
	 * table rows and divs.
	 */
	public final void handleEndTag(String tagName) {
		// An event whose task is not a go (prev, refresh, noop) ends its suppression here.
		if ("onevent".equals(tagName)) suppressed = false;
		if (context.parser == null || suppressed) return;
		if("script".equals(tagName)) {
			inScript = false;
		}
		if(this.inScript) {
			return;
		}
		// Here the 150-row limit applies even when no load is running.
		if(context.channelMode || context.rows == null) {
			
		} else {
			if(context.rows.size() >= 150) {
				return;
			}
		}
		// A pending row is committed unless a link is still open, except for an img inside a link.
		// Rows while currentTag is a or meta are also left alone. currentTag then becomes "text_",
		// so later text is added as plain rows.
		if(this.pendingRow != null && (!this.inLink || "img".equals(this.currentTag)) && !"a".equals(this.currentTag)
				&& !"meta".equals(this.currentTag)) {
			this.context.addTag(this.pendingRow);
			this.pendingRow = null;
			this.currentTag = "text_";
		}
		// The select control's width is its widest option plus 20. When no option was marked
		// selected, the first option (element 1) is checked.
		if("select".equals(tagName)) {
			(this.context.channelMode ? this.context.channelLinks : this.context.linkList).addElement(this.pendingLinkEntry);
			this.pendingLinkEntry = null;
			((ViewState)this.options.elementAt(0)).width = this.maxOptionWidth + 20;
			if(!this.hasSelected && this.options.size() > 1) {
				((ViewState)this.options.elementAt(1)).checked = true;
			}
			this.context.addControl(this.options, null);
			this.options = null;
			this.maxOptionWidth = 0;
			this.hasSelected = false;
		} else {
			if("a".equals(tagName)) {
				flushText();
			} else {
				// Each form or anchor end appends its target, so targets line up with the
				// formIndex values given to their fields.
				if("form".equals(tagName)) {
					(this.context.channelMode ? this.context.channelFormTargets : this.context.formTargets).addElement(this.formRow);
					this.options = null;
					this.inForm = false;
					this.formRow = null;
					return;
				}
				// Held anchor text that no go consumed is shown as plain text.
				if("anchor".equals(tagName)) {
					if(this.anchorRow != null) {
						this.context.addTag(this.anchorRow);
						this.anchorRow = null;
					}
					this.postfieldIndex = 0;
					(this.context.channelMode ? this.context.channelFormTargets : this.context.formTargets).addElement(this.formRow);
					this.options = null;
					this.inForm = false;
					this.formRow = null;
					return;
				}
				// Restores "go" even if a row was just committed above, so text after the go
				// becomes the submit control's label.
				if("go".equals(tagName)) {
					this.currentTag = "go";
				} else if(!"ul".equals(tagName) && !"ol".equals(tagName)) {
					if("table".equals(tagName)) {
						this.columnInfo = null;
						this.columnCount = 0;
						return;
					}
					if("caption".equals(tagName)) {
						return;
					}
					if("col".equals(tagName)) {
						return;
					}
					if("colgroup".equals(tagName)) {
						return;
					}
					// A table row ends with a break, and column tracking starts over.
					if("tr".equals(tagName)) {
			    		addBreakRow();
						this.cellIndex = 0;
						this.spanCounter = 0;
						return;
					}
					if("td".equals(tagName)) {
						return;
					}
					// Colors last only to the end of the div and are cleared here.
					if("div".equals(tagName)) {
						addBreakRow();
			    		this.inDiv = false;
			    		this.fgColor = null;
				    	this.bgColor = null;
			    		return;
					}
					if("li".equals(tagName)) {
				        addBreakRow();
					}
				} else if(this.listBuffer != null && this.listDepth > 0 && --this.listDepth == 0) {
					String[] listRow = Globals.split(this.listBuffer.toString(), '&');
					this.context.addTag(listRow);
					this.listBuffer = null;
				}
			}
		}
	}
	
	/**
	 * Marks layout as no longer needed once parsing has finished.
	 */
	public final void finish() {
		context.needsLayout = false;
	}
}
