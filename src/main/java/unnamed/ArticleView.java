/*
 * Lays out and paints a scrollable page of wrapped text, links, images, rules, lists, table cells
 * and form controls, and moves focus among its numbered items. addTag and addControl append to
 * rows (channelRows in channel mode): a Vector whose element 0 is the placeholder "0", and whose
 * other elements are String[] rows of 7-string segments, control Vectors headed by a ViewState, or
 * null rows that paintRow treats as lower rows of the control above. Each link, image, button and
 * control takes the next number from nextItemIndex. paint draws the rows from scrollRow down,
 * rebuilding hitBoxes and recording in minRowIndex, selectedIndex, selectedLine and renderRow
 * where selectable and focused items landed. The key, pointer and focus methods read those values
 * to change focusedItem or scrollRow, then clear them with resetFocusTracking so the next paint
 * records them again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The public hooks onSelectKey, onBackKey, onStarKey, onNum9Key, updateSnapshot and showSnapshot
 * do nothing here; handleKey, activateItemAt and onImagesLoaded call them, so a subclass gives
 * them behaviour.
 */
public class ArticleView {
	/**
	 * Top-left corner of the last dropdown box painted, set by paintItemRow for kind 0 controls.
	 */
	public int itemX, itemY;
	public static int initialCount = 0;
	/**
	 * Static, so shared by every instance: the links, images and controls drawn by the latest
	 * paintRows. moveFocusDown scrolls instead of moving focus while at the top with at most one
	 * of them drawn.
	 */
	private static int drawnItemCount = 0;
	public boolean needsLayout = false;
	/**
	 * True only while paint runs; every return path of paint sets it back to false.
	 */
	public boolean painting = false;
	private int leftMargin = 6;// 左边距
	private int viewHeight = 0;// 区域高度
	public int topY = 0;// 区域起始Y坐标
	/**
	 * Fixed at construction, 11 pixels narrower than the screen; appendText breaks text into
	 * pieces no wider than this.
	 */
	private int wrapWidth = Globals.screenWidth - 11;// 折行宽度
	/**
	 * Kind of the focused item found by the latest paint: 0 none drawn, 1 link or image, 3 text
	 * input or textarea, 4 submit, 10 dropdown, 11 checkbox, 12 radio.
	 */
	public byte focusKind;
	public Font font = Globals.font;
	/**
	 * Side of the checkbox square and radio circle, indent of list entries after their bullet or
	 * number, and the width unit for every two textarea columns.
	 */
	private int checkSize = Globals.hanWidth;

	// Color
	private int textColor = 0;
	private int linkColor = 0x0505D6;
	private int imageSelectColor = 0xA4005B;
	private int selectionColor = 0x72FF;
	private int backgroundColor = 0xFFFFFF;
	private int scrollTrackColor = 0xE6E6EC;
	private int scrollThumbColor = 0xE6E6EC;
	/**
	 * paint draws rows only when this is 1 or 9. addTag and addControl set 1, markForRepaint and
	 * an empty loaded page set 9, and handleKey ignores every key while it is 0.
	 */
	public byte mode;
	/**
	 * lastRow is rows.size() - 1, the index of the last content row, since element 0 is the
	 * placeholder; rowStride is the pixel height of one row.
	 */
	public int lineHeight, lastRow, rowStride;
	public boolean dirtyFlag;
	public boolean loadCancelled;
	/**
	 * Index into rows of the top visible row; it starts at 1 because element 0 is the placeholder.
	 */
	public int scrollRow;
	/**
	 * The channel vectors stand in for rows, linkList and formTargets while channelMode is set;
	 * reset recreates only the set for the current mode.
	 */
	public Vector rows, linkList, formTargets, channelRows, channelLinks, channelFormTargets;

	/**
	 * Images for a channel page; onImagesLoaded lays them into the cached rows and then drops the
	 * array.
	 */
	public Image[] channelImages;

	private int nextItemIndex = 1;// 下一个可选项目的编号
	public int selectedLine = 0;// 当前选择项目所在行
	/**
	 * 1024 means no row has drawn the focused item since the last resetFocusTracking.
	 */
	private int selectedIndex = 1024;
	/**
	 * Index of the last row painted that held a selectable item, 0 after resetFocusTracking.
	 */
	private int renderRow = 0;
	/**
	 * Index of the topmost row painted with a selectable item; 1024 until one is drawn.
	 */
	private int minRowIndex = 1024;
	/**
	 * Set after a scroll so the next paint moves focus to the first item on the topmost selectable
	 * row.
	 */
	public boolean resetSelection = false;
	/**
	 * Set when the view reaches its last scroll position; paint then keeps focus on the page's
	 * last selectable item.
	 */
	public boolean atBottom = false;

	public int focusedItem = 1;// 当前选择项目

	/**
	 * Loaded page images, indexed by an image row's field [4].
	 */
	public Image[] images;

	public String[] imageUrlArray, valueTexts;
	public Vector imageUrls;

	// 缓冲区
	private boolean breakPending = false;
	/**
	 * rowBuffer holds the row that addTag or appendText is building, and is set back to null once
	 * the row is stored.
	 */
	private String[] currentTag = null, rowBuffer;

	/**
	 * Pixels already used on the last row, read from its last segment's cumulative width before
	 * more text is appended.
	 */
	private int lineWidthUsed = 0;
	public Vector imageDataRows = new Vector();

	public boolean loading = false;
	/**
	 * Set when moveFocusDown scrolls without a focused item on screen; the next paint then moves
	 * focus onto each next-numbered link or image it draws below the second line.
	 */
	private boolean autoAdvance = false;

	public String title = "";
	public boolean channelMode = false;
	public boolean keepImages = false; // 是否保留图片

	/**
	 * In channel mode maps a key to a Vector whose element 3 holds that page's rows.
	 */
	public OrderedMap snapshotCache = null;

	/**
	 * Copied into each new image row's field [4] as its slot in the image array; onImagesLoaded
	 * sets it to -1 afterwards.
	 */
	public int pendingImageIndex;

	/**
	 * While set, paint draws no focus highlight and records no focused row.
	 */
	public boolean suppressSelection = false;

	/**
	 * Scrollbar thumb size and top, computed by the latest paintScrollbar.
	 */
	private int thumbHeight = 0, thumbY = 0;
	// 每项 5 个整数: xMin, yMin, xMax, yMax, 项目编号
	private int[] hitBoxes = new int[100 * 3];
	/**
	 * Next free slot in hitBoxes, advancing by five per box. Each paint reallocates hitBoxes with
	 * room for a box per segment or control of the rows it draws, and the hit scans stop at the
	 * first slot whose xMax is 0.
	 */
	private int hitCount = 0;
	/**
	 * scrollRow when a drag direction was chosen; a drag scrolls at most one page minus a row away
	 * from it.
	 */
	private int scrollAnchor = 0;

	/**
	 * rowStride adds two pixels between rows; paint recomputes topY and viewHeight from the
	 * current header height each time.
	 */
	public ArticleView() {
		topY = MainCanvas.headerHeight;// 区域起始Y坐标
		viewHeight = Globals.pageHeight;

		scrollRow = 1;
		lineHeight = font.getHeight();
		rowStride = lineHeight + 2;// 行距
	}

	/**
	 * Clears layout state for a new page. In channel mode only the channel vectors are recreated,
	 * and scroll position and focus stay; otherwise rows restarts and focus returns to item 1.
	 * Image URLs survive while keepImages is set.
	 */
	public final void reset() {
		if (!keepImages) {
			imageUrls = null;
			imageUrls = new Vector();
		}
		breakPending = false;
		nextItemIndex = 1;
		rowBuffer = null;
		lineWidthUsed = 0;
		atBottom = false;

		if (channelMode) {
			channelRows = null;
			channelRows = new Vector();
			// Element 0 is the placeholder, so content rows start at index 1, matching the first
			// scrollRow.
			channelRows.addElement("0");

			channelLinks = null;
			channelLinks = new Vector();
			channelFormTargets = null;
			channelFormTargets = new Vector();
		} else {
			scrollRow = 1;
			lastRow = 0;
			focusedItem = 1;

			rows = null;
			rows = new Vector();
			rows.addElement("0");

			linkList = null;
			linkList = new Vector();
			formTargets = null;
			formTargets = new Vector();
		}
		resetFocusTracking();
	}

	/**
	 * Caller colors apply only under the night theme; the day theme always uses white, black and
	 * the default link blue. Both scrollbar colors are taken in either theme.
	 */
	public final void setColors(int bgColor, int textColor, int linkColor,
			int scrollTrackColor, int scrollThumbColor) {
		if (Globals.nightTheme) {
			this.backgroundColor = bgColor;
			this.textColor = textColor;
			this.linkColor = linkColor;
		} else {
			this.backgroundColor = 0xFFFFFF;
			this.textColor = 0x000000;
			this.linkColor = 0x0505D6;
		}
		this.scrollTrackColor = scrollTrackColor;
		this.scrollThumbColor = scrollThumbColor;
	}

	/**
	 * Draws the header unless in channel mode, then clips all drawing to the content band between
	 * header and soft keys.
	 */
	public final void paint(Graphics g) {
		if (!channelMode) {
			MainCanvas.drawHeader(g);
		}

		painting = true;
		focusKind = 0;

		topY = MainCanvas.headerHeight;// 区域起始Y坐标
		viewHeight = Globals.screenHeight - topY
				- MainCanvas.softKeyHeight;
		g.setClip(0, topY, Globals.screenWidth, viewHeight);

		if (mode == 1 || mode == 9) {
			g.setFont(font);
			g.setColor(backgroundColor);
			g.fillRect(0, topY, Globals.screenWidth, viewHeight);

			g.setColor(textColor);
			// With only the placeholder there is nothing to draw; once loading has stopped, mode 9
			// marks the page as painted empty.
			if (rows == null || rows.size() < 2) {
				if (!loading) {
					mode = 9;
				}
				painting = false;
				return;
			}

			if (rows == null) {
				painting = false;
				return;
			}
			// Holds the rows monitor while painting, which excludes only other code that
			// synchronizes on the same Vector.
			synchronized (rows) {
				if (rows.size() >= 2) {
					paintRows(g);
				}
			}
		}
		painting = false;
		// Restores the full-screen clip for whatever paints after this view.
		g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
	}

	private void paintRows(Graphics g) {
		// Rows that fit on screen, or fewer on a short page. Example: viewHeight 280 and rowStride
		// 14 give 20; with lastRow 12 only 12 rows are painted.
		int availableHeight = viewHeight / rowStride;
		if (lastRow <= availableHeight) {
			availableHeight = lastRow;
		}

		// A row draws at most one box per 7-string segment, and a control row one.
		int boxes = 0;
		for (int i = scrollRow; i < scrollRow + availableHeight && i < rows.size(); ++i) {
			boxes += rows.elementAt(i) instanceof String[] ? ((String[]) rows.elementAt(i)).length / 7 : 1;
		}
		hitBoxes = null;
		hitBoxes = new int[5 * boxes];
		hitCount = 0;
		// Counted afresh for each paint.
		drawnItemCount = 0;

		for (int i = 0; i < availableHeight; ++i) {
			paintRow(g, i);

			// On the last visible line, while atBottom is set, focus is forced onto the page's
			// last selectable item.
			if ((i == availableHeight - 1) && atBottom) {
				focusedItem = findLastSelectableItem();
			}
		}

		// The scrollbar appears only when the page has more rows than the view shows.
		if (lastRow > availableHeight) {
			paintScrollbar(g);
		}

		System.gc();
	}

	/**
	 * type = 0 : text type = 1 : link type = 2 : image type = 3 : button
	 */
	private int findLastSelectableItem() {
		int cnt = rows.size();
		for (int i = cnt - 1; i >= 0; i--) {
			Object o;
			if ((o = rows.elementAt(i)) instanceof Vector) {
				return ((ViewState) ((Vector) o).elementAt(0)).index;
			}

			String segments[];
			byte code;
			// List rows (15, 16) hold entry texts, and a table cell (17) its alignment in [1], so a
			// cell's row counts only for a link or button after the cell.
			if (o instanceof String[] && (code = Byte.parseByte((segments = (String[]) o)[0])) != 0 && code != 10
					&& code != 15 && code != 16 && (code != 17 || segments.length > 7 && !segments[7].equals("0") && !segments[7].equals("17"))) {
				// A text segment's [1] is null or a "#" color and a cell's is its alignment, so
				// such rows take the number of their second segment at [8].
				return Integer.parseInt((segments[1] == null || segments[1].startsWith("#") || code == 17) ? segments[8] : segments[1]);
			}
		}
		return 1;
	}

	/**
	 * Draws rows[scrollRow + row] at screen line row. Text, link and cell segments flow left to
	 * right by xPos, and each link, image or control adds a box to hitBoxes.
	 */
	private void paintRow(Graphics g, int row) {
		if (scrollRow + row >= lastRow + 1) {
			return;
		}

		g.setFont(font);
		g.setColor(textColor);
		Object o = null;

		if ((o = rows.elementAt(scrollRow + row)) == null) {
			// A null row is a lower row of a taller control. Only at the top line is it drawn, by
			// painting the control found above at a negative line so the clip shows its lower
			// part; e.g. a control at scrollRow - 1 is drawn at line -1.
			if (row > 0) return;

			// 向上找到占多行的控件行
			int offset = 1;
			while (o == null && scrollRow - offset > 0) {
				o = rows.elementAt(scrollRow - offset++);
			}
			if (o != null) {
				paintItemRow(g, -offset + 1, (Vector) o);
			}
			return;
		} else if (o instanceof Vector) {
			paintItemRow(g, row, (Vector) o);
			return;
		}
		String[] segments = (String[]) rows.elementAt(scrollRow + row);
		int count;
		count = segments.length / 7;// 一行中的片段数
		// List rows hold entry texts rather than 7-string segments, so they are drawn as a single
		// item.
		if (segments[0].equals("15") || segments[0].equals("16")) {
			count = 1;
		}
		int xPos = 0;
		for (int c = 0; c < count; ++c) {
			int code = Byte.parseByte(segments[7 * c]);
			// Codes 0, 10, 15, 16 and 17 are not selectable and skip the focus bookkeeping below.
			if (code == 0 || code == 10 || code == 17 || code == 16 || code == 15) {
			} else {
				if (minRowIndex > scrollRow + row) {
					minRowIndex = scrollRow + row;
				}

				renderRow = scrollRow + row;
				// After a scroll, focus moves to the first item on the topmost selectable row. If
				// a segment's item number starts with "#", or it is a table cell's (17) alignment,
				// the next segment's number at [8] or [15] is used.
				if (resetSelection) {
					String[] first = (String[]) rows.elementAt(minRowIndex);
					if (first[1] != null
							|| first.length > 7 && first[8] != null
							|| first.length > 14 && first[15] != null) {
						focusedItem = Integer.parseInt(first[1] != null && !first[1].startsWith("#")
								&& holdsItemNumber(first) ? first[1] : (first[8] == null ? first[15] : first[8]));
					}

					resetSelection = false;
					autoAdvance = false;
				}

				// At the bottom, focus stays on the page's last item and this row is recorded as
				// where focus sits.
				if (atBottom) {
					focusedItem = findLastSelectableItem();
					selectedIndex = scrollRow + row;
				}
			}

			switch (code) {// 标签决定如何画图
				// Plain text: [6] is an optional background and [5] a text color, each six hex
				// digits; the night theme replaces both.
				case 0 :
					if ((segments[c * 7 + 6] != null)
							&& (segments[c * 7 + 6].length() == 6))// 设置背景
					{
						if (Globals.nightTheme) {
							g.setColor(0x043955);
						} else {
							g.setColor(Integer.parseInt(segments[c * 7 + 6], 16));
						}

						// The band starts at the left edge for a row's first segment, otherwise at
						// the segment's x, and runs to the screen edge.
						g.fillRect(xPos == 0 ? 0 : leftMargin + xPos, row * rowStride
								+ topY - 1, Globals.screenWidth, lineHeight + 2);
					}

					if (Globals.nightTheme || segments[c * 7 + 5] == null
							|| segments[c * 7 + 5].length() != 6) {
						g.setColor(textColor);
					} else {
						g.setColor(Integer.parseInt(segments[c * 7 + 5], 16));
					}
					g.drawString(segments[c * 7 + 2], leftMargin + xPos, row
							* rowStride + topY, 0);
					// [4] is the segment's own width, so xPos ends where the next segment starts.
					xPos += Integer.parseInt(segments[c * 7 + 4]);
					break;

				case 1 :
					if ((segments[c * 7 + 6] != null)
							&& (segments[c * 7 + 6].length() == 6))// 设置背景
					{
						if (Globals.nightTheme) {
							g.setColor(0x043955);
						} else {
							g.setColor(Integer.parseInt(segments[c * 7 + 6], 16));
						}
						g.fillRect(xPos == 0 ? 0 : leftMargin + xPos, row * rowStride
								+ topY - 1, Globals.screenWidth, lineHeight + 2);
					}

					// Only on lines below the second does autoAdvance step focus onto the very
					// next item number.
					if (autoAdvance) {
						if (row > 1
								&& segments[c * 7 + 1] != null
								&& focusedItem + 1 == Integer
										.parseInt(segments[c * 7 + 1])) {
							++focusedItem;
						}
					}

					// Every piece of a wrapped link carries the same number, so all of its pieces
					// highlight together.
					if (segments[c * 7 + 1] != null
							&& (focusedItem == Integer.parseInt(segments[c * 7 + 1])) && !suppressSelection) {
						autoAdvance = false;
						if (selectedIndex > scrollRow + row) {
							selectedIndex = scrollRow + row;
						}
						selectedLine = scrollRow + row;
						g.setColor(selectionColor);
						g.fillRect(leftMargin - 1 + xPos, row * rowStride + topY,
								(Integer.parseInt(segments[c * 7 + 4])) + 2,
								lineHeight);
						if (Globals.nightTheme) {
							g.setColor(0x58B9F9);
						} else {
							g.setColor(0xffffff);
						}
						focusKind = 1;
					} else {
						g.setColor((segments[c * 7 + 5] != null && segments[c * 7 + 5]
								.length() == 6) ? Integer.parseInt(
								segments[c * 7 + 5], 16) : linkColor);
					}

					// The box is the text plus two pixels wide and one line tall; a null number
					// maps to item 1.
					hitBoxes[hitCount + 0] = leftMargin + xPos;
					hitBoxes[hitCount + 1] = row * rowStride + topY;
					hitBoxes[hitCount + 2] = hitBoxes[hitCount + 0]
							+ (Integer.parseInt(segments[c * 7 + 4])) + 2;
					hitBoxes[hitCount + 3] = hitBoxes[hitCount + 1] + lineHeight;
					hitBoxes[hitCount + 4] = (segments[c * 7 + 1] != null) ? Integer
							.parseInt(segments[c * 7 + 1])
							: 1;
					hitCount += 5;

					g.drawString(segments[c * 7 + 2],
							leftMargin + xPos, row * rowStride
									+ topY, 0);

					xPos += Integer.parseInt(segments[c * 7 + 4]);
					drawnItemCount++;

					break;

				case 2 :
					// Image rows hold one segment, so fields come from the start of the array: [1]
					// item number, [3] which row of the image this is, [4] image slot, [5] null
					// while loading, "false" after a failure, "" once loaded.
					g.setColor(linkColor);
					if (autoAdvance) {
						if (row > 1
								&& segments[c * 7 + 1] != null
								&& focusedItem + 1 == Integer.parseInt(segments[c * 7 + 1])) {
							focusedItem++;
						}
					}
					if (segments[5] == null) {
						// 图片尚未加载
						try {
							if ((focusedItem == Integer.parseInt(segments[1])) && !suppressSelection) {
								autoAdvance = false;
								g.setColor(selectionColor);
								if (selectedIndex > scrollRow + row) {
									selectedIndex = scrollRow + row;
								}
								selectedLine = scrollRow + row;
								g.fillRect(leftMargin - 1, row * rowStride
										+ topY, (Globals.errorIcon
										.getWidth()) + 2, (Globals.errorIcon
										.getHeight() + 2));
								g.setColor(imageSelectColor);
								focusKind = 1;
							} else {
								g.setColor(textColor);
							}

							hitBoxes[hitCount + 0] = leftMargin - 1;
							hitBoxes[hitCount + 1] = row * rowStride + topY;
							hitBoxes[hitCount + 2] = hitBoxes[hitCount + 0]
									+ (Globals.errorIcon.getWidth()) + 2;
							hitBoxes[hitCount + 3] = hitBoxes[hitCount + 1]
									+ (Globals.errorIcon.getHeight()) + 2;
							hitBoxes[hitCount + 4] = Integer.parseInt(segments[1]);
							hitCount += 5;
							g.drawImage(Globals.picIcon, leftMargin,
									row * rowStride + topY + 1, Graphics.TOP | Graphics.LEFT);
						} catch (Exception e) {
							g.drawImage(Globals.errorIcon, leftMargin, row
									* rowStride + topY + 1, Graphics.TOP | Graphics.LEFT);
						}
					} else if (segments[5].equals("false")) {
						// 图片加载失败
						if ((focusedItem == Integer.parseInt(segments[1])) && !suppressSelection) {
							autoAdvance = false;
							g.setColor(selectionColor);
							if (selectedIndex > scrollRow + row) {
								selectedIndex = scrollRow + row;
							}
							selectedLine = scrollRow + row;
							g.fillRect(leftMargin - 1, row * rowStride
									+ topY, (Globals.errorIcon
									.getWidth()) + 2, (Globals.errorIcon
									.getHeight() + 2));
							focusKind = 1;
						}
						hitBoxes[hitCount + 0] = leftMargin - 1;
						hitBoxes[hitCount + 1] = row * rowStride + topY;
						hitBoxes[hitCount + 2] = hitBoxes[hitCount + 0]
								+ (Globals.errorIcon.getWidth()) + 2;
						hitBoxes[hitCount + 3] = hitBoxes[hitCount + 1]
								+ (Globals.errorIcon.getHeight()) + 2;
						hitBoxes[hitCount + 4] = Integer.parseInt(segments[1]);
						hitCount += 5;
						g.setColor(textColor);
						g.drawImage(Globals.errorIcon, leftMargin, row
								* rowStride + topY, Graphics.TOP | Graphics.LEFT);
					} else {
						try {
							Image img = images[Integer.parseInt(segments[4])];
							if ((focusedItem == Integer.parseInt(segments[1])) && !suppressSelection) {
								autoAdvance = false;
								if (selectedIndex > scrollRow + row) {
									selectedIndex = scrollRow + row;
								}
								selectedLine = scrollRow + row;
								g.drawRect(leftMargin, rowStride
										* (row - Integer.parseInt(segments[3]))
										+ topY, img.getWidth() + 3, img
										.getHeight() + 3);
								focusKind = 1;
							}
							hitBoxes[hitCount + 0] = leftMargin;
							hitBoxes[hitCount + 1] = rowStride
									* (row - Integer.parseInt(segments[3]))
									+ topY;
							hitBoxes[hitCount + 2] = hitBoxes[hitCount + 0]
									+ img.getWidth() + 3;
							hitBoxes[hitCount + 3] = hitBoxes[hitCount + 1]
									+ img.getHeight() + 3;
							hitBoxes[hitCount + 4] = Integer.parseInt(segments[1]);
							hitCount += 5;
							g.drawImage(img, leftMargin + 2, rowStride
									* (row - Integer.parseInt(segments[3]))
									+ 2 + topY, Graphics.TOP | Graphics.LEFT);
							xPos += (img.getWidth() + 3) + 2;
						} catch (Exception e) {
							g.drawImage(Globals.errorIcon, leftMargin, row
									* rowStride + 2 + topY, Graphics.TOP | Graphics.LEFT);
						}
					}
					// Unloaded and failed images leave xPos at 0, so it moves on by the error
					// icon's width plus five.
					if (xPos == 0) {
						xPos += Globals.errorIcon.getWidth() + 3 + 2;
					}
					drawnItemCount++;
					break;

				case 10 :
					g.setColor(textColor);
					// Horizontal rule through the middle of the row, inset by leftMargin.
					g.drawLine(leftMargin, row * rowStride + topY + (rowStride >> 1),
							Globals.screenWidth - 2 * leftMargin, row
									* rowStride + topY + (rowStride >> 1));
					break;

				case 15 :
				case 16 : {
					// 15: 无序列表, 16: 有序列表
					g.setColor(textColor);
					int x = leftMargin + 1;
					int y = row * rowStride + topY;
					// Entry j is drawn (j - 1) line heights below the row top, past the row's own
					// stride; the bullet is a 5-pixel disc lifted by (lineHeight - 10) / 2, e.g. 3
					// pixels for lineHeight 16.
					for (int j = 1; j < segments.length; j++) {
						if (code == 15) {
							g.fillArc(x, y + (j - 1) * lineHeight
									+ (lineHeight - 10 >> 1), 5, 5, 0, 360);
						} else {
							g.drawString(String.valueOf(j), x, y + (j - 1) * lineHeight, 0);
						}
						g.drawString(segments[j], x + checkSize, y + (j - 1) * lineHeight, 0);
					}
					break;
				}

				case 17 :
					// [1] is the cell's alignment: "left" draws at xPos, "right" ends the text 20
					// pixels from the screen edge, anything else draws nothing. xPos then moves on
					// by the width plus a 20-pixel gap.
					g.setColor(textColor);
					if (segments[c * 7 + 1] != null && segments[c * 7 + 1].equals("left")) {
						g.drawString(segments[c * 7 + 2],
								leftMargin + xPos, row * rowStride
										+ topY, 0);

					} else if (segments[c * 7 + 1] != null && segments[c * 7 + 1].equals("right")) {
						g.drawString(segments[c * 7 + 2],
								Globals.screenWidth - 20, row * rowStride
								+ topY, Graphics.TOP | Graphics.RIGHT);
					}
					xPos += Integer.parseInt(segments[c * 7 + 4]) + 20;

					break;

				default :
					break;
			}
		}
	}

	/**
	 * Draws the control whose ViewState heads list at screen line row, adds its hit box, and
	 * updates focus tracking as for a selectable segment; options after element 0 are read only by
	 * the dropdown.
	 */
	private void paintItemRow(Graphics g, int row, Vector list) {
		ViewState option;
		int cnt = list.size();
		ViewState item = (ViewState) list.elementAt(0);

		if (minRowIndex > scrollRow + row) {
			minRowIndex = scrollRow + row;
		}
		if (resetSelection) {
			focusedItem = item.index;

			resetSelection = false;
			autoAdvance = false;
		}
		if (atBottom) {
			focusedItem = findLastSelectableItem();
			selectedIndex = scrollRow + row;
		}
		renderRow = scrollRow + row;
		switch (item.kind) {
			case 0 : {// 下拉选择框
				int tx, ty;

				// itemX and itemY keep the box's corner for other code to read.
				tx = itemX = leftMargin;
				ty = itemY = row * rowStride + topY;
				g.setColor(192, 192, 192);
				g.drawRect(tx + 1, ty + 1, item.width, lineHeight - 3);
				g.setColor(100, 100, 100);
				g.drawRect(tx, ty, item.width, lineHeight - 2);
				if (focusedItem == item.index && !suppressSelection) {
					selectedLine = scrollRow + row;
					selectedIndex = scrollRow + row;

					g.setColor(33, 66, 99);
					g.drawRect(tx, ty, item.width, lineHeight - 2);
					g.setColor(44, 77, 111);
					g.drawRect(tx - 1, ty - 1, item.width, lineHeight);
					focusKind = 10;
				}

				hitBoxes[hitCount + 0] = tx - 1;
				hitBoxes[hitCount + 1] = ty - 1;
				hitBoxes[hitCount + 2] = hitBoxes[hitCount + 0]
						+ item.width;
				hitBoxes[hitCount + 3] = hitBoxes[hitCount + 1]
						+ lineHeight;
				hitBoxes[hitCount + 4] = item.index;
				hitCount += 5;

				g.setColor(textColor);
				// 下拉箭头
				g.drawLine(tx + item.width - 13, ty + 5, tx + item.width - 7, ty + 5);
				g.drawLine(tx + item.width - 12, ty + 6, tx + item.width - 8, ty + 6);
				g.drawLine(tx + item.width - 11, ty + 7, tx + item.width - 9, ty + 7);
				g.drawLine(tx + item.width - 10, ty + 8, tx + item.width - 10, ty + 8);

				// The option shown is the first one after element 0 whose checked flag is set.
				for (int i = 1; i < cnt; ++i) {
					if ((option = (ViewState) list.elementAt(i)).checked) {
						g.drawString(option.label, tx + 1, ty, 0);
						break;
					}
				}
				++drawnItemCount;
				break;
			}
			case 1 : {
				String type = item.type;
				if ("checkbox".equals(type)) {
					if (Globals.nightTheme) {
						g.setColor(33, 66, 99);
					} else {
						g.setColor(selectionColor);
					}
					g.drawRect(leftMargin, row * rowStride + topY + 2, checkSize, lineHeight
							- 4);
					// The tick image is centred inside the square.
					if (item.checked) {
						g.drawImage(Globals.vIcon, leftMargin
								+ (checkSize - Globals.vIcon.getWidth() >> 1), row
								* rowStride + topY + 2
								+ (lineHeight - 4 - Globals.vIcon.getHeight() >> 1),
								Graphics.TOP | Graphics.LEFT);
					}
					if (focusedItem == item.index && !suppressSelection) {
						selectedLine = scrollRow + row;
						selectedIndex = scrollRow + row;
						if (Globals.nightTheme) {
							g.setColor(selectionColor);
							g.drawRect(leftMargin, row * rowStride + topY + 2, checkSize,
									lineHeight - 4);
						} else {
							g.setColor(33, 66, 99);
							g.drawRect(leftMargin, row * rowStride + topY + 2, checkSize,
									lineHeight - 4);
							g.setColor(44, 77, 111);
						}
						g.drawRect(leftMargin - 1, row * rowStride + topY + 1, checkSize + 2,
								lineHeight - 2);
						focusKind = 11;
					}

					hitBoxes[hitCount + 0] = leftMargin - 1;
					hitBoxes[hitCount + 1] = row * rowStride + topY + 1;
					hitBoxes[hitCount + 2] = hitBoxes[hitCount + 0]
							+ checkSize + 2;
					hitBoxes[hitCount + 3] = hitBoxes[hitCount + 1]
							+ lineHeight + 2;
					hitBoxes[hitCount + 4] = item.index;
					hitCount += 5;

					if (item.label != null) {
						g.setColor(textColor);
						g.drawString(item.label, leftMargin + 1 + checkSize, row
								* rowStride + topY, Graphics.TOP | Graphics.LEFT);
					}

				} else if ("radio".equals(type)) {
					if (Globals.nightTheme) {
						g.setColor(33, 66, 99);
					} else {
						g.setColor(selectionColor);
					}
					int diameter = checkSize - 2;
					g.drawArc(leftMargin, row * rowStride + topY + 2, diameter,
							diameter, 0, 360);
					if (item.checked) {
						// A 4-pixel dot placed inside the circle marks a checked radio.
						g.fillArc(leftMargin + (diameter >> 1) - 2 + 1, row
								* rowStride + topY + (diameter >> 1) + 2 - 2 + 1, 4,
								4, 0, 360);
					}
					if (focusedItem == item.index && !suppressSelection) {
						selectedLine = scrollRow + row;
						selectedIndex = scrollRow + row;
						if (Globals.nightTheme) {
							g.setColor(selectionColor);
							g.drawArc(leftMargin, row * rowStride + topY + 2, diameter,
									diameter, 0, 360);
						} else {
							g.setColor(33, 66, 99);
							g.drawArc(leftMargin, row * rowStride + topY + 2, diameter,
									diameter, 0, 360);
							g.setColor(44, 77, 111);
						}
						g.drawArc(leftMargin - 1, row * rowStride + topY + 1, diameter + 2,
								diameter + 2, 0, 360);
						focusKind = 12;
					}

					hitBoxes[hitCount + 0] = leftMargin - 1;
					hitBoxes[hitCount + 1] = row * rowStride + topY + 1;
					hitBoxes[hitCount + 2] = hitBoxes[hitCount + 0]
							+ checkSize + 2;
					hitBoxes[hitCount + 3] = hitBoxes[hitCount + 1]
							+ checkSize + 2;
					hitBoxes[hitCount + 4] = item.index;
					hitCount += 5;

					if (item.label != null) {
						g.setColor(textColor); // 普通文本字
						g.drawString(item.label, leftMargin + 1 + checkSize, row
								* rowStride + topY, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					// Any other input type draws as a white text field of item.width.
					g.setColor(192, 192, 192);
					g.drawRect(leftMargin + 1, row * rowStride + topY + 1, item.width - 1,
							lineHeight - 3);
					g.setColor(100, 100, 100);
					g.drawRect(leftMargin, row * rowStride + topY, item.width,
							lineHeight - 2);
					g.setColor(255, 255, 255);
					g.fillRect(leftMargin + 2, row * rowStride + topY + 2, item.width - 2,
							lineHeight - 4);

					if (focusedItem == item.index && !suppressSelection) {
						selectedLine = scrollRow + row;
						selectedIndex = scrollRow + row;
						if (Globals.nightTheme) {
							g.setColor(selectionColor);
							g.drawRect(leftMargin, row * rowStride + topY, item.width,
									lineHeight - 2);
						} else {
							g.setColor(33, 66, 99);
							g.drawRect(leftMargin, row * rowStride + topY, item.width,
									lineHeight - 2);
							g.setColor(44, 77, 111);
						}
						g.drawRect(leftMargin - 1, row * rowStride + topY - 1, item.width + 2,
								lineHeight);
						// submit gives focusKind 4, every other type in this branch 3.
						focusKind = type.equals("submit") ? (byte) 4 : 3;
					}

					hitBoxes[hitCount + 0] = leftMargin - 1;
					hitBoxes[hitCount + 1] = row * rowStride + topY - 1;
					hitBoxes[hitCount + 2] = hitBoxes[hitCount + 0]
							+ item.width + 2;
					hitBoxes[hitCount + 3] = hitBoxes[hitCount + 1]
							+ lineHeight;
					hitBoxes[hitCount + 4] = item.index;
					hitCount += 5;

					g.setColor(textColor);
					if (null != item.value && "" != item.value) {
						String shownText;
						// Passwords show eight asterisks whatever their length.
						if ("password".equals(item.type)) {
							shownText = "********";
						} else {
							shownText = item.value;
							// 超出输入框宽度时截断
							if (font.stringWidth(shownText) > item.width - 3) {
								for (int i = 2; i < shownText.length(); ++i) {
									if (font.stringWidth(shownText.substring(0,
											i)) > item.width - 3) {
										shownText = shownText.substring(0, i - 1);
										break;
									}
								}
							}
						}
						g.drawString(shownText, leftMargin + 3, row * rowStride + topY,
								0);
						g.setColor(backgroundColor);
					}

					if (item.label != null) {
						g.setColor(textColor);
						// The label sits just right of the field.
						g.drawString(item.label, leftMargin + 3 + item.width,
								row * rowStride + topY, Graphics.TOP | Graphics.LEFT);
					}
				}
				++drawnItemCount;
				break;
			}

			case 2 : {
				// 多行文本框
				int w = (item.cols >> 1) * checkSize;
				// A textarea is cols / 2 characters of checkSize wide and rows lines tall.
				// Example: cols 20, checkSize 12, rows 3, rowStride 14 gives 120 x 42.
				int h = (item.rows) * rowStride;
				g.setColor(192, 192, 192);
				g.drawRect(leftMargin + 1, row * rowStride + topY + 1, w - 1, h - 3);
				g.setColor(100, 100, 100);
				g.drawRect(leftMargin, row * rowStride + topY, w, h - 2);
				g.setColor(255, 255, 255);
				g.fillRect(leftMargin + 2, row * rowStride + topY + 2, w - 2, h - 4);
				if (focusedItem == item.index && !suppressSelection) {
					selectedLine = scrollRow + row;
					selectedIndex = scrollRow + row;
					if (Globals.nightTheme) {
						g.setColor(selectionColor);
						g.drawRect(leftMargin, row * rowStride + topY, w, h - 2);
					} else {
						g.setColor(33, 66, 99);
						g.drawRect(leftMargin, row * rowStride + topY, w, h - 2);
						g.setColor(44, 77, 111);
					}
					g.drawRect(leftMargin - 1, row * rowStride + topY - 1, w + 2, h);
					focusKind = 3;
				}

				if (null != item.value && item.value.length() > 0) {
					// Text wraps to the box width and is clipped to its height, starting at the
					// box's top.
					drawWrappedText(g, leftMargin + 3, row * rowStride + topY, w, h - 2,
							item.value, font, textColor, row * rowStride + topY);
				}

				++drawnItemCount;
				break;
			}

			default :
				return;
		}
	}

	private void paintScrollbar(Graphics g) {
		g.setColor(scrollTrackColor);
		g.fillRoundRect(Globals.screenWidth - 5, topY + 1, 5, viewHeight - 2, 5,
				5);

		g.setColor(scrollThumbColor);
		// Thumb height is the visible share of the page scaled to the track, and its top moves
		// over the spare track by scroll progress. Example: viewHeight 280, rowStride 14, lastRow
		// 60 give a thumb of 92; scrollRow 21 of 40 spare rows gives 20 * 186 / 40 = 93, then +1 +
		// topY.
		thumbHeight = viewHeight * (viewHeight - 2) / (lastRow * rowStride);
		thumbY = (scrollRow - 1) * (viewHeight - 2 - viewHeight * (viewHeight - 2) / (lastRow * rowStride))
				/ ((lastRow - viewHeight / rowStride) == 0 ? 1 : (lastRow - viewHeight
						/ rowStride)) + 1 + topY;

		g.fillRoundRect(Globals.screenWidth - 5, thumbY, 5, thumbHeight, 5, 5);
		g.drawString("",
				Globals.screenWidth, 0, Graphics.LEFT | Graphics.TOP);

		g.setColor(0x000000);
	}

	public final void markForRepaint() {// 强制在本层重绘本区域
		mode = 9;
	}

	/**
	 * Pointer press: focuses the first box, in drawing order, that contains the point. Boxes exist
	 * only for what the last paint drew.
	 */
	public final boolean selectItemAt(int x, int y) {
		if (x < Globals.screenWidth && y > topY
				&& y < topY + viewHeight) {
			// The scan stops at the end of the array or at a slot whose xMax is still 0.
			for (int i = 0; i < hitBoxes.length && hitBoxes[i + 2] != 0; i += 5) {
				if (x >= hitBoxes[i + 0] && x <= hitBoxes[i + 2]
						&& y >= hitBoxes[i + 1] && y <= hitBoxes[i + 3]) {
					focusedItem = hitBoxes[i + 4];
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Pointer release. During a drag it only picks a scroll direction: more than 50 pixels up from
	 * the drag start, with room below, scrolls up; more than 50 down, not at the top, scrolls
	 * down; otherwise the drag is cleared. Each drag case returns true.
	 */
	public final boolean activateItemAt(int x, int y) {
		if (MainCanvas.dragging) {
			if (y < MainCanvas.dragStartY - 50
					&& scrollRow < lastRow - viewHeight / rowStride + 1) {
				MainCanvas.dragUpward = true;
				scrollAnchor = scrollRow;
			} else if (y > MainCanvas.dragStartY + 50 && scrollRow > 1) {
				MainCanvas.dragDownward = true;
				scrollAnchor = scrollRow;
			} else { // 区域未发生滚动
				MainCanvas.clearDragState();
			}
			return true;
		} else if (x < Globals.screenWidth - 5
				&& y > topY && y < topY + viewHeight) {
			for (int i = 0; i < hitBoxes.length && hitBoxes[i + 2] != 0; i += 5) {
				if (x >= hitBoxes[i + 0] && x <= hitBoxes[i + 2]
						&& y >= hitBoxes[i + 1] && y <= hitBoxes[i + 3]) {
					onSelectKey();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * While a drag direction is set, each call scrolls one row whatever code holds. Otherwise code
	 * is a bit set tested in a fixed order, so the first matching bit wins; true means the key was
	 * used.
	 */
	public final boolean handleKey(int code, GameScreen screen) {
		if (mode == 0) {
			return false;
		}
		if (MainCanvas.dragUpward) {
			// A page shorter than the view cannot scroll.
			if (lastRow < viewHeight / rowStride) {
				return false;
			}
			if (scrollRow == lastRow - viewHeight / rowStride + 1) {
				atBottom = true;
				return true;
			}
			// Stops after one page minus a row from scrollAnchor. Example with 20 rows visible:
			// anchor 5 scrolls to 24, then the drag ends.
			if (scrollRow - scrollAnchor < viewHeight / rowStride - 1) {
				++scrollRow;
			} else {
				MainCanvas.dragUpward = false;
				MainCanvas.dragging = false;
			}

			// Clamps to the last top row; lastRow 60 with 20 rows visible makes it 41.
			if (scrollRow > lastRow - viewHeight / rowStride) {
				scrollRow = lastRow - viewHeight / rowStride + 1;
				MainCanvas.dragUpward = false;
				MainCanvas.dragging = false;
			}
			if (scrollRow > 1014) {
				scrollRow = 1014;
			}
			// Scrolling invalidates where items were drawn; resetSelection makes the next paint
			// refocus the topmost selectable row.
			resetFocusTracking();
			resetSelection = true;
			return true;
		} else if (MainCanvas.dragDownward) {
			atBottom = false;
			if (scrollAnchor - scrollRow < viewHeight / rowStride - 1) {
				--scrollRow;
			} else {
				MainCanvas.dragDownward = false;
				MainCanvas.dragging = false;
			}
			if (scrollRow < 1) {
				scrollRow = 1;
				MainCanvas.dragDownward = false;
				MainCanvas.dragging = false;
			}
			resetFocusTracking();
			// Focus goes to item 1 first, then the next paint moves it to the topmost row's item.
			focusedItem = 1;
			resetSelection = true;
			return true;
		}

		boolean handled = false;

		if ((code & 0x8000000) != 0) {
			// In channel mode this bit is reported as unused.
			if (channelMode) {
				return handled;
			} else {
				onStarKey();
			}
		} else if ((code & 0x10000000) != 0) {
			jumpToEnds();
			return true;
		} else if ((code & 0x4000000) != 0) {
			onBackKey();
		} else if ((code & 0x80000) != 0) {
			onSelectKey();
		} else if ((code & 0x20000) != 0) {
			onNum9Key();
		} else if ((code & 2) != 0
				|| (code & 0x1000000) != 0) {
			atBottom = false;
			moveFocusUp(GameScreen.repeating);
		} else if ((code & 0x40) != 0
				|| (code & 0x40000) != 0) {
			atBottom = false;
			moveFocusDown(GameScreen.repeating);
		} else if ((code & 4) != 0
				|| (code & 0x400000) != 0) {
			atBottom = false;
			// Page up keeps one row of overlap: with 20 rows visible, scrollRow 30 becomes 11.
			scrollRow -= viewHeight / rowStride - 1;
			if (scrollRow < 1) {
				scrollRow = 1;
			}

			resetFocusTracking();
			focusedItem = 1;
			resetSelection = true;
		} else if ((code & 0x20) != 0
				|| (code & 0x100000) != 0) {
			if (lastRow < viewHeight / rowStride) {
				return false;
			}
			if (scrollRow == lastRow - viewHeight / rowStride + 1) {
				atBottom = true;
				return true;
			}

			// Page down keeps one row of overlap and clamps: lastRow 60 with 20 visible takes
			// scrollRow 30 to 49, then back to 41.
			scrollRow += viewHeight / rowStride - 1;

			if (scrollRow > lastRow - viewHeight / rowStride) {
				scrollRow = lastRow - viewHeight / rowStride + 1;
			}
			if (scrollRow > 1014) {
				scrollRow = 1014;
			}
			resetFocusTracking();
			resetSelection = true;
		} else if ((code & 0x100) != 0
				|| (code & 0x200000) != 0) {
			onSelectKey();
		} else {
			return handled;
		}

		handled = true;
		return handled;
	}

	/**
	 * On a page longer than the view, jumps from the top to the last scroll position with atBottom
	 * set, or from anywhere else back to the top with focus on item 1.
	 */
	public final void jumpToEnds() {
		if (lastRow > viewHeight / rowStride) {
			if (scrollRow > 1) {
				scrollRow = 1;
				atBottom = false;
				focusedItem = 1;
			} else {
				scrollRow = lastRow - viewHeight / rowStride + 1;
				atBottom = true;
				resetFocusTracking();
			}
		}
	}

	/**
	 * Empty here, like the other key hooks below; a subclass overrides them.
	 */
	public void onNum9Key() {
	}

	public void onStarKey() {
	}

	public void onBackKey() {
	}

	public void onSelectKey() {
	}

	/**
	 * Moves focus to the previous item, or scrolls up a row when that item is off screen. It
	 * relies on the focus tracking from the last paint, and clears it so the next paint records it
	 * again.
	 */
	public final void moveFocusUp(boolean isUserKey) {
		// A single element is just the placeholder.
		if (rows == null || rows.size() == 1) {
			return;
		}

		autoAdvance = false;
		if (scrollRow == 1 && focusedItem == 1) {
			return;
		} else if (focusedItem == 1) {
			--scrollRow;
			resetFocusTracking();
			return;
		} else if (minRowIndex != 1024 && selectedIndex != minRowIndex) {
			// Moving within the visible rows: a user key jumps to the item on the row above the
			// focused one, and otherwise focus steps back by one, as it does onto a control whose
			// lower row is above.
			if (selectedIndex - 1 > rows.size() || rows.elementAt(selectedIndex - 1) == null) {
				--focusedItem;
				return;
			}
			Object o = rows.elementAt(selectedIndex - 1);
			if (o instanceof Vector) {
				ViewState item = (ViewState) ((Vector) o).elementAt(0);
				if (isUserKey && selectedIndex != 1024 && item != null
						&& item.index > 0) {
					focusedItem = item.index;
				} else {
					--focusedItem;
				}
			} else {
				String[] segments = (String[]) o;
				// With the flag, focus jumps to the row above's first item number, from [1] or the
				// second segment's [8]; otherwise it steps back one.
				if (isUserKey && selectedIndex != 1024 && holdsItemNumber(segments)
						&& segments[1] != null && !segments[1].startsWith("#")
						&& !segments[1].startsWith("hr")) {
					focusedItem = Integer.parseInt(segments[1]);
				} else if (isUserKey && selectedIndex != 1024
						&& segments.length > 7 && !segments[0].equals("15") && !segments[0].equals("16") && !segments[7].equals("17")
						&& segments[8] != null
						&& !segments[8].startsWith("#") && !segments[8].startsWith("hr")) {
					focusedItem = Integer.parseInt(segments[8]);
				} else {
					--focusedItem;
				}
			}
		} else {
			// Here focus is on the topmost selectable row, or the focused item was not drawn.
			if (scrollRow == 1) {
				if (focusedItem != 1) {
					--focusedItem;
				}
				return;
			}
			if (selectedIndex == 1024) {
				--scrollRow;
				resetFocusTracking();
				return;
			}
			Object o = rows.elementAt(selectedIndex);
			if (o instanceof Vector) {
				ViewState item = (ViewState) ((Vector) o).elementAt(0);
				// Without the flag, focus steps back through earlier numbers on the same row
				// before the view scrolls.
				if (!isUserKey && selectedIndex != 1024
						&& item != null && item.index != focusedItem) {
					--focusedItem;
					return;
				}
			} else {
				String[] segments = (String[]) o;
				if (!isUserKey && selectedIndex != 1024 && holdsItemNumber(segments)
						&& segments[1] != null && !segments[1].startsWith("#")
						&& !segments[1].startsWith("hr")
						&& Integer.parseInt(segments[1]) != focusedItem) {
					--focusedItem;
					return;
				}
				if (!isUserKey && selectedIndex != 1024 && holdsItemNumber(segments)
						&& segments[1] != null && !segments[1].startsWith("#")
						&& !segments[1].startsWith("hr")
						&& Integer.parseInt(segments[1]) == focusedItem) {
					// Focus already on the row's first item: the view scrolls up instead.
					--scrollRow;
					resetFocusTracking();
					return;
				}

				if (segments.length > 7 && !isUserKey && selectedIndex != 1024
						&& segments[8] != null && !segments[8].startsWith("#")
						&& !segments[8].startsWith("hr")
						&& Integer.parseInt(segments[8]) != focusedItem) {
					--focusedItem;
					return;
				}
			}

			--scrollRow;
		}

		// If focus now lies before the first item of the topmost drawn row, the view scrolls up a
		// row so that item can be drawn.
		Object o = rows.elementAt(minRowIndex);
		if (o instanceof Vector) {
			ViewState topItem = (ViewState) ((Vector) o).elementAt(0);
			if (minRowIndex != 1024 && topItem != null
					&& focusedItem < topItem.index) {
				if (focusedItem > 1) {
					focusedItem = 1;
				}
				--scrollRow;
			}
		} else {
			String[] segments = (String[]) o;
			if (minRowIndex != 1024 && segments[1] != null && holdsItemNumber(segments)
					&& !segments[1].startsWith("#") && !segments[1].startsWith("hr")
					&& focusedItem < Integer.parseInt(segments[1])) {
				if (focusedItem > 1) {
					focusedItem =
							Integer
									.parseInt(segments[1] == null ? (segments[8] == null
											? "1" : segments[8]) : segments[1]);
				}
				--scrollRow;
			}
		}

		resetFocusTracking();
	}

	/**
	 * Moves focus to the next item, or scrolls down a row when none is drawn below. Like
	 * moveFocusUp, it depends on the last paint's tracking and clears it.
	 */
	public final void moveFocusDown(boolean isUserKey) {
		if (rows == null || rows.size() <= 2) {
			return;
		}
		if (scrollRow > 1014) {
			return;
		}
		// A page that fits on screen and has at most one link has nothing to move to.
		if (lastRow <= viewHeight / rowStride && linkList.size() <= 1) {
			return;
		}

		// selectedLine 0 means no focused item was drawn since the last reset, and rows[0] is the
		// "0" placeholder.
		Object o = rows.elementAt(selectedLine);
		if (o.equals("0")) {
			if (scrollRow == lastRow - viewHeight / rowStride + 1) {
				return;
			}
			++scrollRow;
			resetFocusTracking();
			if (focusedItem > 0) {
				// The next paint moves focus onto the next item it draws.
				autoAdvance = true;
			}
			return;
		}

		autoAdvance = false;
		// At the top with at most one item on screen, the view scrolls rather than moving focus.
		if (scrollRow == 1 && drawnItemCount <= 1) {
			++scrollRow;
			resetFocusTracking();
			autoAdvance = true;
			return;
		}
		// The focused item lies above the last selectable row drawn, so focus can move down within
		// the view.
		if (renderRow != 0 && selectedLine != renderRow) {
			// Focus on the last link holds while the page is still loading.
			if (focusedItem == linkList.size() && loading) {
				return;
			}
			Object next = rows.elementAt(selectedLine + 1);
			if (isUserKey && next != null) {
				if (next instanceof Vector) {
					ViewState item = (ViewState) ((Vector) next).elementAt(0);
					focusedItem = item.index;
				} else {
					String[] segments = (String[]) next;
					if (segments[1] != null && !segments[1].startsWith("#") && holdsItemNumber(segments)) {
						focusedItem = Integer.parseInt(segments[1]);
					} else {
						// A text row below the focus has no number of its own in [1], so focus
						// steps forward one.
						focusedItem = focusedItem + 1;
					}
				}
			} else {
				++focusedItem;
			}
		} else {
			// Otherwise the focused item is on the last selectable row drawn.
			if (o instanceof Vector) {
				((Vector) o).elementAt(0);
			} else {
				String[] segments = (String[]) o;
				// segments.length - 6 is field [1] of the row's last segment. If that item is not
				// focused yet, focus moves within the row instead of scrolling. A text's [1] is
				// null or its "#" color, and a table cell's its alignment.
				if (selectedLine != 0
						&& segments.length != 51
						&& segments[segments.length - 6] != null && !segments[segments.length - 6].startsWith("#")
						&& !segments[segments.length - 7].equals("17")
						&& Integer.parseInt(segments[segments.length - 6]) != focusedItem) {
					if (isUserKey && scrollRow < lastRow - viewHeight / rowStride) {
						++scrollRow;
						return;
					}
					++focusedItem;
					return;
				}
			}

			// At the last scroll position focus steps through the remaining numbers up to
			// linkList.size(), and holds on item 1 while loading.
			if (scrollRow > lastRow - viewHeight / rowStride) {
				if (linkList.size() != 0 && linkList != null && focusedItem != linkList.size()) {
					if (focusedItem >= linkList.size()) {
						return;
					}
					if (focusedItem == linkList.size() && loading
							|| focusedItem == 1 && loading) {
						return;
					}
					++focusedItem;
					return;
				}
				return;
			}
			// Otherwise the view scrolls one row and the next paint picks up the focus.
			++scrollRow;
		}
		resetFocusTracking();
	}

	public final boolean isAtTop() {
		if (scrollRow == 1 && focusedItem == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the paint-time tracking to its sentinels; the next paint fills them in again.
	 */
	public final void resetFocusTracking() {
		minRowIndex = 1024;
		selectedIndex = 1024;
		selectedLine = 0;
		renderRow = 0;
	}

	/**
	 * Lays freshly loaded images into their rows. In channel mode it works on the cached rows for
	 * key, stores them back through updateSnapshot and redraws them if key is the current tab.
	 * Both paths drop channelImages and reset pendingImageIndex.
	 */
	public final void onImagesLoaded(String key) {
		if (channelMode) {
			Vector entry;
			// In form mode the page's rows are element 3 of the snapshotCache entry for key. A missing
			// entry just clears the pending images.
			if ((entry = (Vector) snapshotCache.get(key)) == null) {
				channelImages = null;
				pendingImageIndex = -1;
				return;
			}
			Vector pageRows;
			if ((pageRows = (Vector) entry.elementAt(3)) != null && pageRows.size() >= 2) {
				layoutImages(pageRows, channelImages);
				updateSnapshot(key, pageRows, channelImages);
			}
			if (MainCanvas.currentTabId().equals(key)) {
				showSnapshot(key);
			}
			channelImages = null;
			pendingImageIndex = -1;
			return;
		}
		if (rows != null && rows.size() >= 2) {
			layoutImages(rows, images);
		}
		channelImages = null;
		pendingImageIndex = -1;
	}

	// 图片加载后按其高度插入占位行，加载失败的标记为 "false"
	private void layoutImages(Vector pageRows, Image[] loaded) {
		int size = pageRows.size();
		for (int i = 1; i < size; i++) {
			Object o;
			String[] segments;
			if ((o = pageRows.elementAt(i)) instanceof String[] && (segments = (String[]) o) != null
					&& segments[0].equals("2") && segments[5] == null) {
				int imageIndex = Integer.parseInt(segments[4]);
				if (loaded != null && loaded[imageIndex] != null) {
					segments[3] = "0";
					segments[5] = "";
					pageRows.setElementAt(segments, i);
					int extraRows;
					if ((extraRows = loaded[imageIndex].getHeight() / rowStride) > 0) {
						for (int j = 1; j <= extraRows; j++) {
							pageRows.insertElementAt(new String[]{segments[0], segments[1], segments[2],
									"" + j, segments[4], "", ""}, i + j);
						}
						// Skips the inserted rows and refreshes size so the loop still reaches
						// rows they pushed down.
						i += extraRows;
						size = pageRows.size();
					}
				} else {
					// A missing image is marked "false" so paint shows the error icon.
					segments[5] = "false";
					pageRows.setElementAt(segments, i);
				}
			}
		}
	}

	public void updateSnapshot(String urlToken, Vector rows, Image[] images) {
	}

	public boolean showSnapshot(String urlToken) {
		return false;
	}

	// 把文字按折行宽度切分成行，每段占 7 个字符串
	private void appendText(Vector target, String type, String text, String[] tag, boolean isLink) {
		int length = text.length();
		int start = 0;
		// Without a pending break, and with a row of text segments last (not the placeholder, a
		// control or a control's lower row), text continues on the last row.
		if (!breakPending && target.size() != 1 && target.lastElement() instanceof String[]) {
			// 接在上一行末尾继续排
			String[] last = (String[]) target.elementAt(target.size() - 1);
			// last.length - 4 is [3] of the row's last segment, its cumulative width.
			lineWidthUsed = Integer.parseInt(last[last.length - 4]);
			boolean continued = false;
			if (font.stringWidth(text) <= wrapWidth - lineWidthUsed) {
				// Text that fits in the rest of the row becomes one more segment on it.
				rowBuffer = growRow(last);
				rowBuffer[last.length + 0] = type;
				rowBuffer[last.length + 1] = isLink ? "" + nextItemIndex : tag[1];
				rowBuffer[last.length + 2] = text;
				rowBuffer[last.length + 3] = "" + (font.stringWidth(text) + lineWidthUsed);
				rowBuffer[last.length + 4] = "" + font.stringWidth(rowBuffer[last.length + 2]);
				if (tag.length == 5) {
					rowBuffer[last.length + 5] = tag[3];
					rowBuffer[last.length + 6] = tag[4];
				}
				target.setElementAt(rowBuffer, target.size() - 1);
				rowBuffer = null;
				return;
			}
			// The first piece fills the rest of the last row and later pieces start new rows.
			// Example: wrapWidth 100, 80 used, 10-pixel characters: "abcdef" overflows at "abc",
			// so "ab" joins the row and "cdef" starts a new one.
			for (int i = 0; i < length; i++) {
				if (font.stringWidth(text.substring(start, i + 1)) > wrapWidth - (continued ? 0 : lineWidthUsed)
						|| i == length - 1) {
					if (!continued) {
						rowBuffer = growRow(last);
						rowBuffer[last.length + 0] = type;
						rowBuffer[last.length + 1] = isLink ? "" + nextItemIndex : tag[1];
						if (i == length - 1
								&& font.stringWidth(text.substring(start, i + 1)) <= wrapWidth - (continued ? 0 : lineWidthUsed)) {
							rowBuffer[last.length + 2] = text.substring(start, i + 1);
						} else {
							// The piece ends before the overflowing character, and i-- makes that
							// character start the next piece.
							rowBuffer[last.length + 2] = text.substring(start, i);
							start = i;
							i--;
						}
						rowBuffer[last.length + 3] = "" + (font.stringWidth(rowBuffer[last.length + 2]) + lineWidthUsed);
						rowBuffer[last.length + 4] = "" + font.stringWidth(rowBuffer[last.length + 2]);
						if (tag.length == 5) {
							rowBuffer[last.length + 5] = tag[3];
							rowBuffer[last.length + 6] = tag[4];
						}
						target.setElementAt(rowBuffer, target.size() - 1);
					} else {
						// Later pieces start new rows with the full wrapWidth.
						rowBuffer = new String[7];
						rowBuffer[0] = type;
						rowBuffer[1] = isLink ? "" + nextItemIndex : tag[1];
						if (i == length - 1
								&& font.stringWidth(text.substring(start, i + 1)) <= wrapWidth - (continued ? 0 : lineWidthUsed)) {
							rowBuffer[2] = text.substring(start, i + 1);
						} else {
							rowBuffer[2] = text.substring(start, i);
							start = i;
							i--;
						}
						rowBuffer[3] = "" + font.stringWidth(rowBuffer[2]);
						rowBuffer[4] = rowBuffer[3];
						if (tag.length == 5) {
							rowBuffer[5] = tag[3];
							rowBuffer[6] = tag[4];
						}
						target.addElement(rowBuffer);
					}
					rowBuffer = null;
					continued = true;
				}
			}
			return;
		}
		// After a break, or with no text row last, the text starts new rows.
		if (font.stringWidth(text) <= wrapWidth) {
			rowBuffer = new String[7];
			rowBuffer[0] = type;
			rowBuffer[1] = isLink ? "" + nextItemIndex : tag[1];
			rowBuffer[2] = text;
			rowBuffer[3] = "" + font.stringWidth(rowBuffer[2]);
			rowBuffer[4] = rowBuffer[3];
			if (tag.length == 5) {
				rowBuffer[5] = tag[3];
				rowBuffer[6] = tag[4];
			}
			target.addElement(rowBuffer);
			rowBuffer = null;
		} else {
			for (int i = 0; i < length; i++) {
				if (font.stringWidth(text.substring(start, i + 1)) > wrapWidth || i == length - 1) {
					rowBuffer = new String[7];
					rowBuffer[0] = type;
					rowBuffer[1] = isLink ? "" + nextItemIndex : tag[1];
					if (i == length - 1 && font.stringWidth(text.substring(start, i + 1)) <= wrapWidth) {
						rowBuffer[2] = text.substring(start, i + 1);
					} else {
						rowBuffer[2] = text.substring(start, i);
						start = i;
						i--;
					}
					rowBuffer[3] = "" + font.stringWidth(rowBuffer[2]);
					rowBuffer[4] = rowBuffer[3];
					if (tag.length == 5) {
						rowBuffer[5] = tag[3];
						rowBuffer[6] = tag[4];
					}
					target.addElement(rowBuffer);
					rowBuffer = null;
				}
			}
		}
		// Only reached after starting new rows, so a pending break is consumed by them.
		breakPending = false;
	}

	/**
	 * Turns one parsed tag into rows: tag[0] names it; text and cells take tag[2] as text and
	 * tag[1] as [1]; links take tag[1] as their label; a five-entry tag adds colors from tag[3]
	 * and tag[4]. Nothing is added once loadCancelled is set.
	 */
	public final void addTag(String[] tag) {
		if (loadCancelled) {
			needsLayout = false;
			return;
		}
		Vector target = channelMode ? channelRows : rows;
		this.currentTag = tag;
		if (currentTag == null) {
			// A null tag adds a null row, which paintRow treats as a lower row of the control
			// above.
			target.addElement(currentTag);
		} else if (currentTag[0].equals("#text") || currentTag[0].equals("td")) {
			String type = "0";
			if (currentTag[0].equals("td")) {
				type = "17";
			}
			appendText(target, type, currentTag[2], currentTag, false);
		} else if (currentTag[0].equals("a") || currentTag[0].equals("anchor")) {
			String type = "1";
			if (currentTag[0].equals("anchor")) {
				type = "3";
			}
			// A missing label, or the text "null", falls back to a fixed label.
			String label = currentTag[1] != null && !currentTag[1].equals("null") ? currentTag[1] : "\u672a\u77e5";
			if (currentTag[0].equals("anchor")) {
				label = label + "  ";
			}
			appendText(target, type, label, currentTag, true);
			// One number per link, even when its label wraps onto several rows.
			nextItemIndex++;
		} else if (currentTag[0].equals("hr")) {
			// Rules get a row of their own, and the next text starts a new row.
			rowBuffer = new String[7];
			rowBuffer[0] = "10";
			if (!currentTag[0].equals("hr")) {
				rowBuffer[1] = currentTag[1];
			}
			rowBuffer[2] = currentTag[2];
			rowBuffer[3] = "" + font.stringWidth(rowBuffer[2]);
			rowBuffer[4] = rowBuffer[3];
			target.addElement(rowBuffer);
			rowBuffer = null;
			breakPending = true;
		} else if (currentTag[0].equals("img")) {
			// [2] is the image URL, [3] comes from tag[3], and [4] is the image's slot; paint
			// reads [5] as null until layoutImages resolves it.
			rowBuffer = new String[7];
			rowBuffer[0] = "2";
			rowBuffer[1] = "" + nextItemIndex;
			imageUrls.addElement(currentTag[1]);
			rowBuffer[2] = currentTag[1];
			rowBuffer[3] = currentTag[3];
			rowBuffer[4] = "" + pendingImageIndex;
			target.addElement(rowBuffer);
			rowBuffer = null;
			// A non-empty tag[4] makes the next text start a new row.
			breakPending = currentTag[4] != null && currentTag[4].length() > 0;
			lineWidthUsed = 0;
			nextItemIndex++;
		} else if (currentTag[0].equals("button")) {
			rowBuffer = new String[7];
			rowBuffer[0] = "3";
			rowBuffer[1] = "" + nextItemIndex;
			rowBuffer[2] = currentTag[1];
			// [3] is the label's width with two spaces of padding.
			rowBuffer[3] = "" + font.stringWidth(currentTag[1] + "  ");
			target.addElement(rowBuffer);
			rowBuffer = null;
			nextItemIndex++;
		} else if (currentTag[0].equals("br")) {
			breakPending = true;
			lineWidthUsed = 0;
		} else if (currentTag[0].equals("ul")) {
			// The tag array itself becomes the row with [0] overwritten by "15", so the caller's
			// array changes too; its later entries are the list texts.
			rowBuffer = currentTag;
			rowBuffer[0] = String.valueOf(15);
			target.addElement(rowBuffer);
			rowBuffer = null;
			breakPending = true;
		} else if (currentTag[0].equals("ol")) {
			rowBuffer = currentTag;
			rowBuffer[0] = String.valueOf(16);
			target.addElement(rowBuffer);
			rowBuffer = null;
			breakPending = true;
		}
		// In channel mode rows is not touched, so lastRow keeps describing the rows shown.
		if (!channelMode) {
			lastRow = rows.size() - 1;
		}
		mode = 1;
		needsLayout = false;
	}

	/**
	 * Adds a form control, or text that belongs to the nearest control. A non-null control gets
	 * the next item number in its leading ViewState and a row of its own.
	 */
	public final void addControl(Vector control, String text) {
		Vector target = channelMode ? channelRows : rows;
		if (control != null) {
			ViewState item;
			(item = (ViewState) control.elementAt(0)).index = nextItemIndex;
			control.setElementAt(item, 0);
			target.addElement(control);
			nextItemIndex++;
			this.mode = 1;
			needsLayout = false;
		} else if (text != null) {
			// 文字属于最近的控件，否则作为普通文本
			Object last = target.elementAt(target.size() - 1);
			// Starts two from the end because the last element was already read, and walks back
			// past null rows.
			int back = 2;
			while (last == null && target.size() - back > 0) {
				last = target.elementAt(target.size() - back++);
			}
			if (last instanceof Vector) {
				ViewState item;
				// Text for a textarea becomes its value; for any other control it becomes the
				// label.
				if ((item = (ViewState) ((Vector) last).elementAt(0)).kind == 2) {
					item.value = text;
				} else {
					item.label = text;
				}
			} else {
				// With no control before it, the text is laid out as plain text.
				String[] tag = new String[3];
				tag[0] = "#text";
				tag[2] = text;
				addTag(tag);
			}
		}
		if (channelMode) {
			channelRows = target;
			return;
		}
		rows = target;
		lastRow = rows.size() - 1;
	}

	/**
	 * List rows (15, 16) hold entry texts, and table cells (17) their alignment, in [1]; the
	 * other rows hold an item number there (or null, a "#" color or "hr").
	 */
	private static boolean holdsItemNumber(String[] row) {
		return Byte.parseByte(row[0]) < 15;
	}

	/**
	 * Copies row into an array with room for one more 7-string segment.
	 */
	private static String[] growRow(String[] row) {
		String[] grown = new String[row.length + 7];
		for (int i = 0; i < row.length; i++) {
			grown[i] = row[i];
		}
		return grown;
	}

	public static String baseUrlOf(String url) {
		if (url.startsWith("http://")) {
			url = url.substring(7);
		}
		int index = 0;
		if ((index = url.indexOf('?')) > 0
				|| (index = url.indexOf(':')) > 0) {
			url = url.substring(0, index);
		}
		if ((index = url.indexOf('/')) > 0) {
			url = url.substring(0, index);
		}

		return "http://" + url + '/';
	}

	/**
	 * Draws text inside a clipped box, breaking at newlines or where the next character would
	 * exceed width, and returns the height used. Example: width 30, 10-pixel characters: "abcd"
	 * draws "abc" then "d" and returns twice the font height.
	 */
	private static int drawWrappedText(Graphics g, int x, int y, int width,
					int height, String text, Font font, int color, int startY) {
		if (text == null)
			return 0;

		// The caller's clip is saved and restored at the end, because clipRect only narrows it.
		int oldClip[] =
		{
			g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()
		};
		g.clipRect (x, y, width, height);

		g.setFont(font);
		g.setColor(color);

		int startX = x;
		int originY = startY;
		int line_start = 0;
		int line_w = 0;

		int fh = font.getHeight();
		char[] chars = text.toCharArray();
		int charCount = chars.length;

		for (int i = 0; i < charCount; i ++)
		{
			char ch = chars[i];
			line_w += font.charWidth(ch);

			if (ch == '\n')
			{
				String s = new String(chars, line_start, i - line_start);
				line_start = i + 1;
				line_w = 0;
				// Only lines that overlap the box are drawn, but every line still advances startY.
				if (startY + fh > y && startY < y + height)
					g.drawString(s, x, startY, Graphics.LEFT | Graphics.TOP);
				startY += fh;
				x = startX;
				continue;
			}

			if (line_w > width)
			{
				String s = new String(chars, line_start, i - line_start);
				line_start = i;
				line_w = font.charWidth(ch);
				if (startY + fh > y && startY < y + height)
					g.drawString(s, x, startY, Graphics.LEFT | Graphics.TOP);
				startY += fh;
				x = startX;
				// An overflowing last character goes on to be drawn as the final line.
				if (i != charCount - 1) continue;
			}
			if (i != charCount - 1) continue;   // 非最后一个字符

			String s = new String(chars, line_start, charCount - line_start);
			if (startY + fh > y && startY < y + height)
				g.drawString(s, x, startY, Graphics.LEFT | Graphics.TOP);
			startY += fh;
		}

		g.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
		// Height of all lines, drawn or not.
		return startY - originY;
	}
}
