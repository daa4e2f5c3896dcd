/*
 * Draws a soft-key bar at the bottom of a J2ME screen and turns key presses and taps into command
 * events. With one or two commands, their labels sit in the bottom corners. With three or more,
 * the left key opens a numbered popup list, which can open a second and a third list of children
 * looked up in subMenus. Callers register commands with addCommand and addSubCommand, choose the
 * right-key command with setCurrentCommand, then call paint each frame and pass input to
 * keyPressed, pointerPressed and pointerReleased. Painting stores the rectangles of the keys, the
 * lists and the selected row, and the pointer methods test against them, so a release acts on the
 * row chosen by a press only after a repaint. Chosen commands go to listener.commandAction, along
 * with a Displayable.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class CommandRouter {
    /**
     * These values are read from Globals once, when the class initialises. Because the fields are
     * static final, later reassignments of those Globals fields do not reach them.
     */
    private static final Font menuFont = Globals.font;
    private static final int buttonWidth = Globals.hanWidth;
    private static final int lineHeight = Globals.fontHeight;
    /**
     * Static, so every router shares one screen size; setScreenSize changes it for all instances
     * at once.
     */
    private static int screenWidth = Globals.screenWidth;
    private static int screenHeight = Globals.screenHeight;
    private Displayable displayable = null;
    private boolean dirty = false;
    /**
     * Static, unlike the other layout fields, so setItemImage on any router changes the row height
     * that every router uses.
     */
    private static int itemHeight = lineHeight;
    /**
     * Space reserved for the "n." prefix drawn before each label. Every stored label width is
     * numberWidth plus the label's own width in menuFont.
     */
    private int numberWidth = menuFont.stringWidth("8.");

    /**
     * The counts and widest label widths for the three list levels. The child-level values are
     * recomputed each time a child list opens.
     */
    private int itemCount, subItemCount, subSubItemCount;
    private int maxLabelWidth, subMaxLabelWidth, subSubMaxLabelWidth;
    /**
     * Commands in the order they were added. The two-key layout and the key handlers index into
     * this array directly.
     */
    private ToggleCommand[] items = null;
    private ToggleCommand[] subItems = null;
    private ToggleCommand[] subSubItems = null;
    /**
     * The OK-type command with the lowest priority value seen so far. The extra key fires it in
     * every layout.
     */
    private ToggleCommand okCommand = null;
    private ToggleCommand currentCommand = null;
    public CommandListener listener = null;
    /**
     * Only setCurrentCommand assigns this field, and it sets it to false. The single-command
     * branches therefore take the right-aligned path once a current command is set.
     */
    private boolean leftAligned;//0Command at left side

    /**
     * Maps a parent command to the array of its children. The same table serves the second and
     * third levels, because lookup goes by whichever parent is selected; keys match through
     * ToggleCommand equals and hashCode.
     */
    private Hashtable subMenus = null;
    /**
     * The array the popup paints and indexes. addCommand rebuilds it only when there are at least
     * two commands, and clear leaves it as it is.
     */
    private ToggleCommand[] visibleItems = null;

    /**
     * Public, so callers can check whether the popup is open before sending input elsewhere.
     */
    public boolean popupOpen = false;
    private boolean subMenuOpen = false;
    private boolean subSubMenuOpen = false;
    /**
     * Selected row of each level, counted from zero. The paint methods clamp each one to its list
     * length before drawing.
     */
    private int selectedIndex, subSelectedIndex, subSubSelectedIndex;

    private int outerBorderColor = 0x000000;
    private int innerBorderColor = 0x000000;
    private int subBackgroundColor = 0x000000;
    private int highlightColor = 0x000000;
    private int backgroundColor = 0x4f96ff;
    private int selectedBackgroundColor = 0xffffe1;
    /**
     * Graphics.setColor uses only the low 24 bits as RGB, so the extra high bits here have no
     * effect.
     */
    private int softKeyColor = 0x0fffffff;
    private int textColor = 0x000000;
    /**
     * Pixel metrics. The row pitch is itemHeight + itemGap, and a panel's width is its widest
     * label + paddingX + rightPadding.
     */
    private int itemGap = 4;
    private int paddingY = 2;
    private int paddingX = 2;
    private int rightPadding = 12;
    private int imageGap = 1;
    private int imageWidth = 11;
    /**
     * When non-null, paint draws this image at the bottom of the screen and reserves its height in
     * place of the soft-key height.
     */
    private Image bottomImage = null;
    private Image itemImage = null;
    private Image subItemImage = null;
    private Image subSubItemImage = null;

    /**
     * Pixel offsets added to the top of the first and second lists. They start at zero and go
     * negative as the selection moves below the visible area; resetSelection sets both back to
     * zero.
     */
    private int scrollOffset = 0;
    private int subScrollOffset = 0;

    /**
     * These rectangles are written by the paint methods and read by the pointer handlers. They
     * hold whatever the most recent paint drew.
     */
    private int listTop;
    private int subListTop;
    private int leftKeyX, leftKeyY, leftKeyWidth, leftKeyHeight;
    private int rightKeyX, rightKeyY, rightKeyWidth, rightKeyHeight;
    /**
     * hitX and hitY give the top-left of the selected row in the deepest list painted last. Each
     * paint level overwrites them in turn.
     */
    private int listX, listWidth, listItemHeight, hitX, hitY;
    private int subListX, subListWidth, subListItemHeight;
    private int subSubListX, subSubListTop, subSubListWidth, subSubListItemHeight;

    /**
     * The Displayable passed here is the source that keyPressed and the number-key handler send to
     * the listener. The Hashtable is created here, so both constructors get an empty map.
     */
    public CommandRouter(Displayable displayable) {
        this.displayable = displayable;
        subMenus = new Hashtable();
    }

    public CommandRouter() {
        this(null);
    }

    /**
     * Writes the shared static size, so the change applies to every router on its next paint and
     * key handling.
     */
    public static void setScreenSize(int sw, int sh) {
        screenWidth = sw;
        screenHeight = sh;
    }

    
    /**
     * selectedBackgroundColor is not among the parameters and keeps its value.
     */
    public final void setColors(int outerBorderColor, int innerBorderColor, 
            int backgroundColor, int subBackgroundColor, int highlightColor,
            int textColor, int softKeyColor) {
        this.outerBorderColor = outerBorderColor;
        this.innerBorderColor = innerBorderColor;
        this.subBackgroundColor = subBackgroundColor;
        this.highlightColor = highlightColor;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.softKeyColor = softKeyColor;
    }
    //设置焦点图片
    public final void setItemImage(Image image) {
        // The width is maxLabelWidth + imageGap + imageWidth as of this call, so commands should
        // be added first. The height is the larger of lineHeight + 2 * paddingY and the focus
        // image height: with lineHeight 16 and paddingY 2 that is 20, unless the focus image is
        // taller.
        itemImage = Globals.scaleImage(image,
                maxLabelWidth + imageGap + imageWidth,
                lineHeight + 2 * paddingY > Globals.menuFocus.getHeight() ? lineHeight + 2 * paddingY : Globals.menuFocus.getHeight());
        // Row height follows the scaled image, so every row pitch becomes the image height plus
        // itemGap.
        itemHeight = itemImage != null ? itemImage.getHeight() : lineHeight;
    }

    //添加命令
    public final void addCommand(ToggleCommand cmd) {
        // Null is ignored, and so is a command already present by equals, so re-adding one changes
        // neither the list nor the widths.
        if (cmd == null) return;
        if (indexOf(items, cmd) != -1) return;
        int commandType = cmd.getCommandType();
        // command type 4 (OK) with the highest priority (the lowest value) is bound to the extra key
        if (commandType == Command.OK) {
            // A lower priority value wins: adding OK commands with priorities 3 and then 1 keeps
            // the second. On a tie, the first one stays.
            if (okCommand == null || okCommand.getPriority() > cmd.getPriority()) {
                okCommand = cmd;
            }
        }
        //无论退出与否，都在列表中显示
        items = appendItem(items, cmd);
        // setCurrentCommand can later overwrite this count with a different value.
        itemCount = items.length;
        // For example, numberWidth 12 and a label 30 pixels wide give 42; the widest such value
        // sizes the first popup.
        maxLabelWidth = Math.max(maxLabelWidth, numberWidth + menuFont.stringWidth(cmd.getLabel()));
        // With a single command, visibleItems is not refreshed, because that layout never opens
        // the popup.
        if (itemCount > 1) {
            visibleItems = new ToggleCommand[itemCount];
            System.arraycopy(items, 0, visibleItems, 0, itemCount);
        }
        dirty = true;
    }


    /**
     * Appends item to the children of menu, creating the array on first use. Widths are not
     * measured here; they are measured when the child list opens.
     */
    public final void addSubCommand(ToggleCommand item, ToggleCommand menu) {
        if (menu == null || item == null) return;
        ToggleCommand[] subs = (ToggleCommand[]) subMenus.get(menu);
        // indexOf returns -1 for a null array, so the first child for a parent passes this check
        // and starts a new array.
        if (indexOf(subs, item) != -1) return;
        subs = appendItem(subs, item);
        subMenus.put(menu, subs);
        dirty = true;
    }


    /**
     * itemCount becomes the added commands plus this one unless it is one of them. That count
     * decides whether one, two or a popup layout is used. Right alignment is forced.
     */
    public final void setCurrentCommand(ToggleCommand cmd) {
        currentCommand = cmd;
        leftAligned = false;
        // For example, two added commands plus a current command that is not one of them give 3,
        // which switches painting and key handling to the popup layout.
        itemCount = (items == null ? 0 : items.length) + (indexOf(items, cmd) == -1 ? 1 : 0);
    }

    /**
     * Returns a new array one longer than arr, with item last; arr itself is not changed. A null
     * arr gives a one-element array.
     */
    private synchronized static ToggleCommand[] appendItem(ToggleCommand[] arr, ToggleCommand item) {
        ToggleCommand[] newArr;
        if (arr == null) {
            newArr = new ToggleCommand[1];
        } else {
            newArr = new ToggleCommand[arr.length + 1];
            System.arraycopy(arr, 0, newArr, 0, arr.length);
        }
        newArr[newArr.length - 1] = item;
        return newArr;
    }

    /**
     * Scans from the end using item.equals, so it returns the last matching index. A null array or
     * null item gives -1.
     */
    private static int indexOf(ToggleCommand[] arr, ToggleCommand item) {
        if (arr == null || item == null) return -1;
        for (int i = arr.length - 1; i >= 0; i--) {
            if (item.equals(arr[i])) return i;
        }
        return -1;
    }

    /**
     * Uses the same formula as addCommand to size a child panel. arr must not be null; an empty
     * array gives 0.
     */
    private int measureMaxWidth(ToggleCommand[] arr) {
        int max = 0;
        for (int i = arr.length - 1; i >= 0; i--) {
            int width = numberWidth + menuFont.stringWidth(arr[i].getLabel());
            max = Math.max(max, width);
        }
        return max;
    }

    /**
     * Removes every command, child mapping, the OK and current commands and the stored widths. It
     * also closes all list levels and zeroes the selection. The listener, visibleItems and the
     * focus images are kept.
     */
    public final void clear() {
        if (items != null) {
            for (int n = itemCount - 2; n >= 0; n--) {
                items[n] = null;
            }
        }
        items = null;
        subMenus.clear();
        subItems = null;
        subSubItems = null;
        okCommand = null;
        currentCommand = null;
        itemCount = 0;
        maxLabelWidth = 0;
        subMaxLabelWidth = 0;
        subSubMaxLabelWidth = 0;
        resetSelection();
        resetModes();
        dirty = true;
    }

    /**
     * Calls the listener synchronously on the caller's thread; nothing happens if no listener is
     * set.
     */
    private void fireCommand(ToggleCommand cmd, Displayable src) {
        if (listener != null) {
            listener.commandAction(cmd, src);
        }
    }

    /**
     * The left padding passed on is 2 pixels.
     */
    public final void paint(Graphics g) {
        if (bottomImage != null) {
            g.drawImage(bottomImage, Globals.screenWidth / 2, Globals.screenHeight - bottomImage.getHeight(), Graphics.HCENTER | Graphics.TOP);
            // The bottom reserve is the image height when an image is set, otherwise
            // MainCanvas.softKeyHeight.
            paintMenu(g, 2, bottomImage.getHeight());
        } else {
            paintMenu(g, 2, MainCanvas.softKeyHeight);
        }
    }

    /**
     * paddingLeft is the popup's left edge, and paddingBottom is the height kept free at the
     * bottom of the screen for the key row or the bottom image.
     */
    private void paintMenu(Graphics g, int paddingLeft, int paddingBottom) {
        // The flag is cleared on every paint, so a true value means state has changed since the
        // last frame.
        if(dirty){
            dirty = !dirty;
        }
        // Without a current command nothing is drawn, and the stored key rectangles keep their
        // earlier values.
        if (itemCount == 0 || currentCommand == null) return;
        // With paddingLeft 2 and paddingX 2, both soft-key labels sit 4 pixels in from their
        // screen edges.
        final int x = paddingLeft + paddingX; //x coord for softkey(s)
        // For example, screenHeight 320 and lineHeight 16 put the key row at y 304.
        final int y = screenHeight - lineHeight; //y coord for softkey(s)
        g.setFont(menuFont);
        g.setColor(softKeyColor);
        if (itemCount == 1) //only one command
        {
            if (leftAligned) //left-aligned
            {
                g.drawString(currentCommand.getLabel(), x, y, Graphics.TOP | Graphics.LEFT);
                leftKeyX = x;
                leftKeyY = y;
                leftKeyWidth = menuFont.stringWidth(currentCommand.getLabel());
                leftKeyHeight = lineHeight;
            } else //right-aligned
            {
                // Right alignment: with screenWidth 240, x 4 and a label 30 wide, the label starts
                // at 206.
                int width = menuFont.stringWidth(currentCommand.getLabel());
                g.drawString(currentCommand.getLabel(), screenWidth - x - width, y, Graphics.TOP | Graphics.LEFT);
                rightKeyX = screenWidth - x - width;
                rightKeyY = y;
                rightKeyWidth = width;
                rightKeyHeight = lineHeight;
            }
        } else if (itemCount == 2) //two commands
        {
            // Whichever of the two commands is not the current one goes to the left key.
            if (items[0].equals(currentCommand)) {
                g.drawString(items[1].getLabel(), x, y, Graphics.TOP | Graphics.LEFT);
                leftKeyX = x;
                leftKeyY = y;
                leftKeyWidth = menuFont.stringWidth(items[1].getLabel());
                leftKeyHeight = lineHeight;
                int width = menuFont.stringWidth(currentCommand.getLabel());
                g.drawString(currentCommand.getLabel(), screenWidth - x - width, y, Graphics.TOP | Graphics.LEFT);
                rightKeyX = screenWidth - x - width;
                rightKeyY = y;
                rightKeyWidth = width;
                rightKeyHeight = lineHeight;
            } else {
                g.drawString(items[0].getLabel(), x, y, Graphics.TOP | Graphics.LEFT);
                leftKeyX = x;
                leftKeyY = y;
                leftKeyWidth = menuFont.stringWidth(items[0].getLabel());
                leftKeyHeight = lineHeight;
                int width = menuFont.stringWidth(currentCommand.getLabel());
                g.drawString(currentCommand.getLabel(), screenWidth - x - width, y, Graphics.TOP | Graphics.LEFT);
                rightKeyX = screenWidth - x - width;
                rightKeyY = y;
                rightKeyWidth = width;
                rightKeyHeight = lineHeight;
            }
        } else {

            // Popup closed: a fixed label on the left opens the list, and the current command
            // stays on the right.
            if (this.popupOpen == false) {
                g.drawString("\u83dc\u5355", x, y, Graphics.TOP | Graphics.LEFT);
                int width = menuFont.stringWidth(currentCommand.getLabel());
                g.drawString(currentCommand.getLabel(), screenWidth - x - width, y, Graphics.TOP | Graphics.LEFT);
                leftKeyX = x;
                leftKeyY = y;
                leftKeyWidth = menuFont.stringWidth("\u83dc\u5355");
                leftKeyHeight = lineHeight;
                rightKeyX = screenWidth - x - width;
                rightKeyY = y;
                rightKeyWidth = width;
                rightKeyHeight = lineHeight;
            } else { //popup menu
                final int length = visibleItems.length;
                // Keeps the selection inside the list if it has shrunk since the index was set.
                if (selectedIndex >= length) {
                    selectedIndex = length - 1;
                }
                // For example, maxLabelWidth 60 gives a panel 60 + 2 + 12 = 74 wide. Three rows
                // with itemHeight 20 and itemGap 4 give a height of 3 * 24 + 4 = 76.
                final int width = maxLabelWidth + paddingX + rightPadding;
                int height = length * (itemHeight + itemGap) + itemGap;
                // A list taller than the free space is cut to fit, and scrolling brings hidden
                // rows into view.
                if (height > screenHeight - paddingBottom) {
                    height = screenHeight - paddingBottom - 2;
                }
                // The panel sits just above the reserved bottom area. With screenHeight 320,
                // paddingBottom 20 and height 76, its top is 320 - 20 - 76 - 2 = 222.
                final int top = screenHeight - paddingBottom - height - 2;
                // scrollOffset is zero or negative, so rows move up as the selection moves down.
                final int listY = top + itemGap + scrollOffset;
                //draw borders
                g.setColor(outerBorderColor);
                // Two nested fills give a 2-pixel frame: an outer and an inner ring, each 1 pixel
                // wide, around the background.
                g.fillRect(paddingLeft - 2, top - 2, width + 4, height + 4);
                g.setColor(innerBorderColor);
                g.fillRect(paddingLeft - 1, top - 1, width + 2, height + 2);
                //draw background
                g.setColor(backgroundColor);
                g.fillRect(paddingLeft, top, width, height);
                //draw selection background
                g.setClip(0, top, screenWidth, height);
                if (itemImage != null) {
                    g.drawImage(itemImage, x - imageGap, listY + selectedIndex * (itemHeight + itemGap), Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(selectedBackgroundColor);
                    g.fillRect(x - imageGap, listY + selectedIndex * (itemHeight + itemGap), maxLabelWidth + imageGap + imageWidth, itemHeight + 2 * paddingY);
                }
                // Stores the list geometry for pointerPressed and pointerReleased. listWidth is
                // the label width only, not the full panel width.
                listTop = listY;
                listX = x;
                listWidth = maxLabelWidth;
                listItemHeight = itemHeight;
                hitY = listY + selectedIndex * (itemHeight + itemGap);
                hitX = x;
                //draw items
                g.setColor(textColor);
                boolean subMenuVisible = false;
                int subMenuY = 0;
                for (int i = 0; i < length; i++) {
                    g.setColor(selectedIndex == i ? highlightColor : textColor);
                    // Each row starts one pitch below the last. In the example above, row 2 starts
                    // at 222 + 4 + 2 * 24 = 274.
                    int rowY = listY + i * (itemHeight + itemGap);
                    String label = visibleItems[i].getLabel();
                    String shortcut = null;
                    // A label ending in "*" uses the character before the star as a shortcut
                    // badge, and both are removed from the text. For example, "Save S*" shows
                    // "Save " with a badge "S". Such labels need at least two characters.
                    if (label.endsWith("*")) {
                        shortcut = label.substring(label.length() - 2, label.length() - 1);
                        label = label.substring(0, label.length() - 2);
                    }
                    // The text is centred in the row: (20 - 16) >> 1 moves it down 2 pixels.
                    g.drawString((i + 1) + "." + label, x, rowY + ((itemHeight - lineHeight) >> 1), Graphics.TOP | Graphics.LEFT);
                    paintShortcut(g, shortcut, selectedIndex, i, paddingLeft, rowY, width);
                    g.setColor(textColor);
                    if (subMenus.containsKey(visibleItems[i])) {
                        if (i == selectedIndex) {
                            g.setColor(highlightColor);
                        }
                        // Four vertical lines, 7, 5, 3 and 1 pixels tall, side by side, form a
                        // right-pointing triangle. It marks rows that have children.
                        g.drawLine(paddingLeft + width - 4 - 2, rowY + (itemHeight - 6) / 2, paddingLeft + width - 4 - 2, rowY + (itemHeight - 6) / 2 + 6);
                        g.drawLine(paddingLeft + width - 4 - 2 + 1, rowY + (itemHeight - 6) / 2 + 1, paddingLeft + width - 4 - 2 + 1, rowY + (itemHeight - 6) / 2 + 5);
                        g.drawLine(paddingLeft + width - 4 - 2 + 2, rowY + (itemHeight - 6) / 2 + 2, paddingLeft + width - 4 - 2 + 2, rowY + (itemHeight - 6) / 2 + 4);
                        g.drawLine(paddingLeft + width - 4 - 2 + 3, rowY + (itemHeight - 6) / 2 + 3, paddingLeft + width - 4 - 2 + 3, rowY + (itemHeight - 6) / 2 + 3);
                        g.setColor(textColor);

                        // Only the selected row anchors the open child list. Its top is taken as
                        // the row top minus itemGap, so the child panel's first row lines up with
                        // the parent row.
                        if (subMenuOpen && visibleItems[i].equals(visibleItems[selectedIndex])) {
                            subMenuVisible = true;
                            subMenuY = rowY - itemGap;
                        }
                    }
                }
                // The clip is reset so the child panel can draw outside the parent panel's rows.
                g.setClip(0, 0, screenWidth, screenHeight);
                if (subMenuVisible) {
                    int subMenuX;
                    // The child list is placed 4 pixels right of the parent unless that would pass
                    // the screen's right edge; then it is placed 20 pixels plus its label width in
                    // from the right edge. For example, 2 + 74 + 5 + 100 + 14 = 195 fits on a
                    // 240-wide screen, so it goes at x 80.
                    if (paddingLeft + width + 4 + 1 + subMaxLabelWidth + paddingX + rightPadding > Globals.screenWidth) {
                        subMenuX = Globals.screenWidth - subMaxLabelWidth - 20;
                    } else {
                        subMenuX = paddingLeft + width + 4;
                    }
                    paintSubMenu(g, subMenuX, subMenuY, paddingBottom);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(softKeyColor);
                // Both soft-key labels and their hit rectangles are 2 * buttonWidth wide, whatever
                // the text measures.
                g.drawString("\u9009\u62e9", x, y, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u53d6\u6d88", screenWidth - x - 2 * buttonWidth, y, Graphics.TOP | Graphics.LEFT);
                leftKeyX = x;
                leftKeyY = y;
                leftKeyWidth = 2 * buttonWidth;
                leftKeyHeight = lineHeight;
                rightKeyX = screenWidth - x - 2 * buttonWidth;
                rightKeyY = y;
                rightKeyWidth = 2 * buttonWidth;
                rightKeyHeight = lineHeight;
            }
        }
    }

    /**
     * left is the left edge, requestedTop the requested top edge (the parent row's top minus
     * itemGap), and bottomReserve the space reserved at the bottom.
     */
    private void paintSubMenu(Graphics g, int left, int requestedTop, int bottomReserve) {
        // Same clamp as the first list, so a shrunk child array cannot leave the selection past
        // its end.
        if (subSelectedIndex >= subItemCount) {
            subSelectedIndex = subItemCount - 1;
        }
        final int width = subMaxLabelWidth + paddingX + rightPadding;
        int height = subItemCount * (itemHeight + itemGap) + itemGap;
        if (height > screenHeight - bottomReserve) {
            height = screenHeight - bottomReserve - 2;
        }
        int top = requestedTop;

        // A panel that would run into the bottom reserve is moved up. For example, requestedTop
        // 250 and height 76 with screenHeight 320 and reserve 20 gives 250 + 78 > 300, so top
        // becomes 222.
        if (requestedTop + height + 2 > screenHeight - bottomReserve) {
            top = screenHeight - bottomReserve - height - 2;
        }
        // The highlight starts 1 pixel left of the text inset, matching the first list's x -
        // imageGap.
        int x = left + paddingX - imageGap;
        int listY = top + itemGap + subScrollOffset;
        //draw borders
        g.setColor(outerBorderColor);
        g.fillRect(left - 2, top - 2, width + 4, height + 4);
        g.setColor(innerBorderColor);
        g.fillRect(left - 1, top - 1, width + 2, height + 2);
        //draw background
        g.setColor(subBackgroundColor);
        g.fillRect(left, top, width, height);
        //draw selection background
        g.setClip(0, top, screenWidth, height);
        if (subItemImage != null) {
            g.drawImage(subItemImage, x, listY + subSelectedIndex * (itemHeight + itemGap), Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(selectedBackgroundColor);
            g.fillRect(x, listY + subSelectedIndex * (itemHeight + itemGap), subMaxLabelWidth + imageGap + imageWidth, itemHeight + 2 * paddingY);
        }
        // Unlike listWidth, subListWidth is the full panel width. hitX and hitY now point into
        // this list, replacing the values from the first list.
        subListTop = listY;
        subListX = left;
        subListWidth = width;
        subListItemHeight = itemHeight;
        hitY = listY + subSelectedIndex * (itemHeight + itemGap);
        hitX = left;
        //draw items
        boolean subMenuVisible = false;
        int subMenuY = 0;
        for (int i = 0; i < subItemCount; i++) {
            g.setColor(subSelectedIndex == i ? highlightColor : textColor);
            int rowY = listY + i * (itemHeight + itemGap);
            String label = subItems[i].getLabel();
            String shortcut = null;
            if (label.endsWith("*")) {
                shortcut = label.substring(label.length() - 2, label.length() - 1);
                label = label.substring(0, label.length() - 2);
            }
            // Child rows draw their text 5 pixels in from the panel's left edge, rather than at
            // the first list's x.
            g.drawString((i + 1) + "." + label, left + 5, rowY + ((itemHeight - lineHeight) >> 1), Graphics.TOP | Graphics.LEFT);
            // Disabled entries show Globals.vIcon at the right edge of the panel, centred
            // vertically in the row.
            if (subItems[i].enabled == false) {
                g.drawImage(Globals.vIcon, left + width - Globals.vIcon.getWidth(), rowY + ((itemHeight - Globals.vIcon.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
            }
            paintShortcut(g, shortcut, subSelectedIndex, i, left, rowY, width);
            if (subMenus.containsKey(subItems[i])) {
                if (i == subSelectedIndex) {
                    g.setColor(highlightColor);
                }
                g.drawLine(left + width - 4 - 2, rowY + (itemHeight - 6) / 2, left + width - 4 - 2, rowY + (itemHeight - 6) / 2 + 6);
                g.drawLine(left + width - 4 - 2 + 1, rowY + (itemHeight - 6) / 2 + 1, left + width - 4 - 2 + 1, rowY + (itemHeight - 6) / 2 + 5);
                g.drawLine(left + width - 4 - 2 + 2, rowY + (itemHeight - 6) / 2 + 2, left + width - 4 - 2 + 2, rowY + (itemHeight - 6) / 2 + 4);
                g.drawLine(left + width - 4 - 2 + 3, rowY + (itemHeight - 6) / 2 + 3, left + width - 4 - 2 + 3, rowY + (itemHeight - 6) / 2 + 3);
                g.setColor(textColor);
                // As in the first list, only the selected child with children anchors the third
                // panel.
                if (subSubMenuOpen && subItems[i].equals(subItems[subSelectedIndex])) {
                    subMenuVisible = true;
                    subMenuY = rowY - itemGap;
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (subMenuVisible) {
            int subMenuX = 0;
            // Same placement rule as the child list, using the third level's label width.
            if (left + width + 4 + 1 + subSubMaxLabelWidth + paddingX + rightPadding > Globals.screenWidth) {
                subMenuX = Globals.screenWidth - subSubMaxLabelWidth - 20;
            } else {
                subMenuX = left + width + 4;
            }
            paintSubSubMenu(g, subMenuX, subMenuY, bottomReserve);
        }

    }

    /**
     * Parameters are used as in paintSubMenu. This level has no scroll offset and no clip; up and
     * down only move the selection.
     */
    private void paintSubSubMenu(Graphics g, int left, int requestedTop, int bottomReserve) {
        if (subSubSelectedIndex >= subSubItemCount) {
            subSubSelectedIndex = subSubItemCount - 1;
        }
        final int width = subSubMaxLabelWidth + paddingX + rightPadding;
        // The height is not capped here, so only the top is shifted to keep the panel above the
        // reserve.
        int height = subSubItemCount * (itemHeight + itemGap) + itemGap;
        int top = requestedTop;

        if (requestedTop + height + 2 > screenHeight - bottomReserve) {
            top = screenHeight - bottomReserve - height - 2;
        }

        int x = left + paddingX - imageGap;
        int listY = top + itemGap;
        //draw borders
        g.setColor(outerBorderColor);
        g.fillRect(left - 2, top - 2, width + 4, height + 4);
        g.setColor(innerBorderColor);
        g.fillRect(left - 1, top - 1, width + 2, height + 2);
        //draw background
        g.setColor(subBackgroundColor);
        g.fillRect(left, top, width, height);
        //draw selection background
        if (subSubItemImage != null) {
            g.drawImage(subSubItemImage, x, listY + subSubSelectedIndex * (itemHeight + itemGap), Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(selectedBackgroundColor);
            g.fillRect(x, listY + subSubSelectedIndex * (itemHeight + itemGap), subSubMaxLabelWidth + imageGap + imageWidth, itemHeight + 2 * paddingY);
        }

        // Stores the geometry of the third level, which is now the deepest painted. hitX and hitY
        // now point at its selected row.
        subSubListX = left;
        subSubListTop = listY;
        subSubListWidth = width;
        subSubListItemHeight = itemHeight;
        hitY = listY + subSubSelectedIndex * (itemHeight + itemGap);
        hitX = left;
        //draw items
        for (int i = 0; i < subSubItemCount; i++) {
            g.setColor(subSubSelectedIndex == i ? highlightColor : textColor);
            int rowY = listY + i * (itemHeight + itemGap);
            // This level draws labels as they are; a trailing "*" is not turned into a badge.
            String label = subSubItems[i].getLabel();
            g.drawString((i + 1) + "." + label, left + 5, rowY + ((itemHeight - lineHeight) >> 1), Graphics.TOP | Graphics.LEFT);
            if (subSubItems[i].enabled == false) {
                g.drawImage(Globals.vIcon, left + width - Globals.vIcon.getWidth(), rowY + ((itemHeight - Globals.vIcon.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
            }
        }


    }

    /**
     * Draws a badge at the right edge of the row, with colours that depend on selection and
     * Globals.nightTheme. For example, left 2, width 74 and an 8-pixel glyph give a badge at x 62,
     * 12 pixels wide, with the text at 64. Nothing is drawn when shortcut is null.
     */
    private void paintShortcut(Graphics g, String shortcut, int selectedIndex, int i, int left, int rowY, int width) {
        if (shortcut != null) {
            if (selectedIndex != i) {
                g.setColor(Globals.nightTheme ? 0x727272 : 0x1075bb);
                g.fillRect(left + width - 6 - menuFont.stringWidth(shortcut), rowY + ((itemHeight - lineHeight) >> 1), menuFont.stringWidth(shortcut) + 4, lineHeight);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(Globals.nightTheme ? 0xeffaff : 0xffffff);
                g.fillRect(left + width - 6 - menuFont.stringWidth(shortcut), rowY + ((itemHeight - lineHeight) >> 1), menuFont.stringWidth(shortcut) + 4, lineHeight);
                g.setColor(Globals.nightTheme ? 0x000000 : 0x1075bb);
            }
            g.drawString(shortcut, left + width - 4 - menuFont.stringWidth(shortcut), rowY + ((itemHeight - lineHeight) >> 1), Graphics.TOP | Graphics.LEFT);
            g.setColor(textColor);
        }
    }

    // keys is a bit mask of pressed keys
    private int handleKey(int keys, Displayable src) {
        // Dispatch depends on itemCount, which addCommand and setCurrentCommand both set: 0 does
        // nothing, 1 and 2 map soft keys straight to commands, 3 or more use the popup. Bits used
        // here: 0x40000000 is the left soft key, 0x20000000 the right one, 0x100 the extra key, 2
        // up, 0x40 down, 0x20 opens a child list, 4 closes it. Returns 0 when unhandled, 1 after a
        // selection move or when the OK command fires with the popup closed, and 3 after firing,
        // opening or closing.
        switch (itemCount) {
            case 0: {
                return 0;
            }
            // setCurrentCommand clears leftAligned, so in practice the right soft key fires the
            // single command here.
            case 1: {
                if (leftAligned) {
                    if ((keys & 0x40000000) != 0) {
                        fireCommand(currentCommand, src);
                        return 3;
                    }
                } else {
                    if ((keys & 0x20000000) != 0) {
                        fireCommand(currentCommand, src);
                        return 3;
                    }
                }
                // The extra key fires the OK command in every soft-key layout when one exists.
                if (okCommand != null && (keys & GameCanvas.FIRE_PRESSED) != 0) {
                    fireCommand(okCommand, src);
                    return 3;
                } else {
                    return 0;
                }
            }
            case 2: {
                if ((keys & 0x40000000) != 0) {
                    // The left key fires whichever of the two commands is not current, matching
                    // what paint drew on the left.
                    fireCommand(items[items[0].equals(currentCommand) ? 1 : 0], src);
                    return 3;
                } else if ((keys & 0x20000000) != 0) {
                    fireCommand(currentCommand, src);
                    return 3;
                }
                if (okCommand != null && (keys & GameCanvas.FIRE_PRESSED) != 0) {
                    fireCommand(okCommand, src);
                    return 3;
                } else {
                    return 0;
                }

            }
            default: {
                // The popup is closed. The left key is tested first, so if several bits are set,
                // opening the popup wins over firing.
                if (popupOpen == false) {
                    if ((keys & 0x40000000) != 0) {
                        popupOpen = !popupOpen;
                        dirty = true;
                        return 3;
                    }

                    if (okCommand != null && (keys & GameCanvas.FIRE_PRESSED) != 0) {
                        fireCommand(okCommand, src);
                        return 1;
                    }

                    if ((keys & 0x20000000) != 0) {
                        fireCommand(currentCommand, src);
                        return 3;
                    }
                } else {
                    if (!subMenuOpen) {
                        // With the first list open, the left key or the extra key acts on the
                        // selected row. A row with children opens its child list with the first
                        // child selected. Any other row closes the popup before the listener runs,
                        // then the selection is reset.
                        if ((keys & 0x40000000) != 0 || (keys & GameCanvas.FIRE_PRESSED) != 0) {
                            if (subMenus.containsKey(visibleItems[selectedIndex])) {
                                subMenuOpen = !subMenuOpen;
                                subItems = (ToggleCommand[]) subMenus.get(visibleItems[selectedIndex]);
                                subItemCount = subItems.length;
                                subSelectedIndex = 0;
                                subMaxLabelWidth = measureMaxWidth(subItems);
                                // The child focus image is scaled from Globals.menuFocus, with the
                                // same height rule as setItemImage and a width taken from the
                                // widest child.
                                subItemImage = Globals.scaleImage(Globals.menuFocus,
                                        subMaxLabelWidth + imageGap + imageWidth,
                                        lineHeight + 2 * paddingY > Globals.menuFocus.getHeight() ? lineHeight + 2 * paddingY : Globals.menuFocus.getHeight());
                            } else {
                                popupOpen = false;
                                fireCommand(visibleItems[selectedIndex], src);
                                resetSelection();
                            }
                            dirty = true;
                            return 3;

                        } else if ((keys & 0x20000000) != 0) {
                            // The right soft key closes the popup and returns the selection and
                            // scroll to the top.
                            popupOpen = !popupOpen;
                            resetSelection();
                            dirty = true;
                            return 3;
                        } else if ((keys & GameCanvas.UP_PRESSED) != 0) {
                            int length = visibleItems.length;
                            // Moving up scrolls down by one pitch when the new row's top would sit
                            // above itemGap. listTop comes from the last paint.
                            if (selectedIndex > 0) {
                                selectedIndex--;
                                if (listTop + selectedIndex * (itemHeight + itemGap) < itemGap) {
                                    scrollOffset += itemHeight + itemGap;
                                }
                            } else {
                                // Wrapping from the top selects the last row and scrolls so it
                                // shows. With screenHeight 320, softKeyHeight 20 and pitch 24,
                                // count is 12; for 15 rows the offset drops by 3 * 24 = 72.
                                selectedIndex = length - 1;
                                if (listTop + (selectedIndex) * (itemHeight + itemGap) + itemHeight > screenHeight - MainCanvas.softKeyHeight) {

                                    int count = (screenHeight - MainCanvas.softKeyHeight) / (itemHeight + itemGap);
                                    scrollOffset -= (length - count) * (itemHeight + itemGap);

                                }
                            }
                            dirty = true;
                            return 1;
                        } else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
                            final int length = visibleItems.length;
                            // Moving down scrolls by one pitch when the new row's bottom passes
                            // screenHeight - softKeyHeight. Wrapping past the last row returns to
                            // row 0 with no offset.
                            if (selectedIndex < length - 1) {
                                selectedIndex++;
                                if (listTop + (selectedIndex) * (itemHeight + itemGap) + itemHeight > screenHeight - MainCanvas.softKeyHeight) {
                                    scrollOffset -= itemHeight + itemGap;
                                }
                            } else {
                                selectedIndex = 0;
                                scrollOffset = 0;
                            }
                            dirty = true;
                            return 1;
                        } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
                            // Opens the child list only if the row has children, but it still
                            // reports 3 and marks the bar for repaint either way.
                            if (subMenus.containsKey(visibleItems[selectedIndex])) {
                                subMenuOpen = !subMenuOpen;
                                subItems = (ToggleCommand[]) subMenus.get(visibleItems[selectedIndex]);
                                subItemCount = subItems.length;
                                subSelectedIndex = 0;
                                subMaxLabelWidth = measureMaxWidth(subItems);
                                subItemImage = Globals.scaleImage(Globals.menuFocus,
                                        subMaxLabelWidth + imageGap + imageWidth,
                                        lineHeight + 2 * paddingY > Globals.menuFocus.getHeight() ? lineHeight + 2 * paddingY : Globals.menuFocus.getHeight());
                            }
                            dirty = true;
                            return 3;

                        } else if (handleNumberKey(keys, visibleItems)) {

                            dirty = true;
                            return 3;
                        }
                    } else {
                        if (subSubMenuOpen == false) {
                            // The left direction closes only the child list and resets its scroll.
                            // The parent's selection stays where it was.
                            if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
                                subMenuOpen = !subMenuOpen;
                                subScrollOffset = 0;
                                dirty = true;
                                return 3;
                            } else if ((keys & 0x20000000) != 0) {
                                resetModes();
                                resetSelection();
                                dirty = true;
                                return 3;
                            } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {

                                // The right direction opens the third list when the selected child
                                // has children, and does nothing otherwise.
                                if (subMenus.containsKey(subItems[subSelectedIndex])) {
                                    subSubMenuOpen = !subSubMenuOpen;
                                    subSubItems = (ToggleCommand[]) subMenus.get(subItems[subSelectedIndex]);
                                    subSubItemCount = subSubItems.length;
                                    subSubSelectedIndex = 0;
                                    subSubMaxLabelWidth = measureMaxWidth(subSubItems);
                                    subSubItemImage = Globals.scaleImage(Globals.menuFocus,
                                            subSubMaxLabelWidth + imageGap + imageWidth,
                                            lineHeight + 2 * paddingY > Globals.menuFocus.getHeight() ? lineHeight + 2 * paddingY : Globals.menuFocus.getHeight());

                                }

                                dirty = true;
                                return 3;

                            } else if ((keys & 0x40000000) != 0 || (keys & GameCanvas.FIRE_PRESSED) != 0) {
                                if (subMenus.containsKey(subItems[subSelectedIndex])) {
                                    subSubMenuOpen = !subSubMenuOpen;
                                    subSubItems = (ToggleCommand[]) subMenus.get(subItems[subSelectedIndex]);
                                    subSubItemCount = subSubItems.length;
                                    subSubSelectedIndex = 0;
                                    subSubMaxLabelWidth = measureMaxWidth(subSubItems);
                                    subSubItemImage = Globals.scaleImage(Globals.menuFocus,
                                            subSubMaxLabelWidth + imageGap + imageWidth,
                                            lineHeight + 2 * paddingY > Globals.menuFocus.getHeight() ? lineHeight + 2 * paddingY : Globals.menuFocus.getHeight());

                                } else {
                                    // A leaf child closes both open levels before the listener
                                    // runs.
                                    subMenuOpen = false;
                                    popupOpen = false;
                                    fireCommand(subItems[subSelectedIndex], src);
                                    resetSelection();
                                }

                                dirty = true;
                                return 3;

                            } else if ((keys & GameCanvas.UP_PRESSED) != 0) {
                                // Same scroll rules as the first list, applied to the child list
                                // with subListTop and subScrollOffset.
                                if (subSelectedIndex > 0) {
                                    subSelectedIndex--;
                                    if (subListTop + (subSelectedIndex) * (itemHeight + itemGap) < itemGap) {
                                        subScrollOffset += itemHeight + itemGap;
                                    }
                                } else {
                                    subSelectedIndex = subItemCount - 1;
                                    if (subListTop + (subSelectedIndex) * (itemHeight + itemGap) + itemHeight > screenHeight - MainCanvas.softKeyHeight) {

                                        int count = (screenHeight - MainCanvas.softKeyHeight) / (itemHeight + itemGap);
                                        subScrollOffset -= (subItemCount - count) * (itemHeight + itemGap);

                                    }
                                }

                                dirty = true;
                                return 1;
                            } else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {

                                if (subSelectedIndex < subItemCount - 1) {
                                    subSelectedIndex++;
                                    if (subListTop + (subSelectedIndex) * (itemHeight + itemGap) + itemHeight > screenHeight - MainCanvas.softKeyHeight) {
                                        subScrollOffset -= itemHeight + itemGap;
                                    }
                                } else {
                                    subSelectedIndex = 0;
                                    subScrollOffset = 0;
                                }

                                dirty = true;
                                return 1;
                            } else if (handleNumberKey(keys, subItems)) {

                                dirty = true;
                                return 3;
                            }
                        } else {
                            // The left direction closes only the third list; the child list stays
                            // open with its selection.
                            if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
                                subSubMenuOpen = !subSubMenuOpen;
                                dirty = true;
                                return 3;
                            } else if ((keys & 0x20000000) != 0) {
                                resetModes();
                                resetSelection();
                                dirty = true;
                                return 3;
                            } else if ((keys & 0x40000000) != 0 || (keys & GameCanvas.FIRE_PRESSED) != 0) {
                                // Third-level entries are fired without checking for children, so
                                // this is the deepest level that can open.
                                resetModes();
                                fireCommand(subSubItems[subSubSelectedIndex], src);
                                resetSelection();

                                dirty = true;
                                return 3;
                            } else if ((keys & GameCanvas.UP_PRESSED) != 0) {

                                // The third list has no scrolling, so up and down only wrap the
                                // selection.
                                if (subSubSelectedIndex > 0) {
                                    subSubSelectedIndex--;
                                } else {
                                    subSubSelectedIndex = subSubItemCount - 1;
                                }

                                dirty = true;
                                return 1;
                            } else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {

                                if (subSubSelectedIndex < subSubItemCount - 1) {
                                    subSubSelectedIndex++;
                                } else {
                                    subSubSelectedIndex = 0;
                                }

                                dirty = true;
                                return 1;
                            } else if (handleNumberKey(keys, subSubItems)) {

                                dirty = true;
                                return 3;
                            }
                        }
                    }

                }
            }
        }
        // Reached when no tested bit matched, for example a direction key while the popup is
        // closed.
        return 0; //nothing done
    }

    /**
     * Closes all three levels without touching the selections or scroll offsets.
     */
    private void resetModes() {
        subMenuOpen = false;
        popupOpen = false;
        subSubMenuOpen = false;
    }

    /**
     * Sets every selection and both scroll offsets back to the first row.
     */
    private void resetSelection() {
        selectedIndex = 0;
        subSelectedIndex = 0;
        subSubSelectedIndex = 0;
        subScrollOffset = 0;
        scrollOffset = 0;
    }

    /**
     * Opens the next closed level at the given index. If the child list is closed, it reads the
     * children of visibleItems[index]; if only the third list is closed, it reads the children of
     * subItems[index]. It returns false when both are already open. Callers must check that the
     * entry has children.
     */
    private boolean openSubMenu(int selectedIndex) {
        if (!subMenuOpen) {
            subMenuOpen = !subMenuOpen;
            this.selectedIndex = selectedIndex;
            subItems = (ToggleCommand[]) subMenus.get(visibleItems[selectedIndex]);
            subItemCount = subItems.length;
            subSelectedIndex = 0;
            subMaxLabelWidth = measureMaxWidth(subItems);
            subItemImage = Globals.scaleImage(Globals.menuFocus,
                    subMaxLabelWidth + imageGap + imageWidth,
                    lineHeight + 2 * paddingY > Globals.menuFocus.getHeight() ? lineHeight + 2 * paddingY : Globals.menuFocus.getHeight());
            return true;
        } else {
            if (subSubMenuOpen == false) {
                subSubMenuOpen = !subSubMenuOpen;
                subSelectedIndex = selectedIndex;
                subSubItems = (ToggleCommand[]) subMenus.get(subItems[selectedIndex]);
                subSubItemCount = subSubItems.length;
                subSubSelectedIndex = 0;
                subSubMaxLabelWidth = measureMaxWidth(subSubItems);
                subSubItemImage = Globals.scaleImage(Globals.menuFocus,
                        subSubMaxLabelWidth + imageGap + imageWidth,
                        lineHeight + 2 * paddingY > Globals.menuFocus.getHeight() ? lineHeight + 2 * paddingY : Globals.menuFocus.getHeight());
                return true;
            }
        }
        return false;
    }

    // number keys 1..9 and 0 pick the 1st..10th entry
    private boolean handleNumberKey(int keys, ToggleCommand[] items) {
        // Bits are tested from 0x4000000 downward and the first set bit wins. 0x4000000 picks
        // index 9, 0x2000000 index 0, and each halving picks the next index, up to 0x20000 for
        // index 8. The index must be inside the list, or false is returned.
        if ((keys & 0x4000000) != 0) {
            if (items.length >= 10) {
                if (!subMenus.containsKey(items[9])) {
                    resetModes();
                    // Firing here uses the router's own displayable as the source, not a src
                    // argument.
                    fireCommand(items[9], displayable);
                    resetSelection();
                    return true;
                } else {
                    return openSubMenu(9);
                }

            } else {
                return false;
            }
        } else if ((keys & 0x2000000) != 0) {
            if (items.length >= 1) {
                if (!subMenus.containsKey(items[0])) {
                    resetModes();
                    fireCommand(items[0], displayable);
                    resetSelection();
                    return true;
                } else {
                    return openSubMenu(0);
                }
            } else {
                return false;
            }
        } else if ((keys & 0x1000000) != 0) {
            if (items.length >= 2) {
                if (!subMenus.containsKey(items[1])) {
                    resetModes();
                    fireCommand(items[1], displayable);
                    resetSelection();
                    return true;
                } else {
                    return openSubMenu(1);
                }
            } else {
                return false;
            }
        } else if ((keys & 0x800000) != 0) {
            if (items.length >= 3) {
                if (!subMenus.containsKey(items[2])) {
                    resetModes();
                    fireCommand(items[2], displayable);
                    resetSelection();
                    return true;
                } else {
                    return openSubMenu(2);
                }
            } else {
                return false;
            }
        } else if ((keys & 0x400000) != 0) {
            if (items.length >= 4) {
                if (!subMenus.containsKey(items[3])) {
                    resetModes();
                    fireCommand(items[3], displayable);
                    resetSelection();
                    return true;
                } else {
                    return openSubMenu(3);
                }
            } else {
                return false;
            }
        } else if ((keys & 0x200000) != 0) {
            if (items.length >= 5) {
                if (!subMenus.containsKey(items[4])) {
                    resetModes();
                    fireCommand(items[4], displayable);
                    resetSelection();
                    return true;
                } else {
                    return openSubMenu(4);
                }
            } else {
                return false;
            }
        } else if ((keys & 0x100000) != 0) {
            if (items.length >= 6) {
                if (!subMenus.containsKey(items[5])) {
                    resetModes();
                    fireCommand(items[5], displayable);
                    resetSelection();
                    return true;
                } else {
                    return openSubMenu(5);
                }
            } else {
                return false;
            }
        } else if ((keys & 0x80000) != 0) {
            if (items.length >= 7) {
                if (!subMenus.containsKey(items[6])) {
                    resetModes();
                    fireCommand(items[6], displayable);
                    resetSelection();
                    return true;
                } else {
                    return openSubMenu(6);
                }
            } else {
                return false;
            }
        } else if ((keys & 0x40000) != 0) {
            if (items.length >= 8) {
                if (!subMenus.containsKey(items[7])) {
                    resetModes();
                    fireCommand(items[7], displayable);
                    resetSelection();
                    return true;
                } else {
                    return openSubMenu(7);
                }
            } else {
                return false;
            }
        } else if ((keys & 0x20000) != 0) {
            if (items.length >= 9) {
                if (!subMenus.containsKey(items[8])) {
                    resetModes();
                    fireCommand(items[8], displayable);
                    resetSelection();
                    return true;
                } else {
                    return openSubMenu(8);
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Keys are always handled with the Displayable given to the constructor as the event source.
     */
    public final int keyPressed(int keys) {
        return handleKey(keys, displayable);
    }

    /**
     * Only moves the selection to the tapped row of the deepest open list; nothing fires here.
     * While the popup is open it returns true even for taps outside every row, so callers treat
     * the tap as consumed.
     */
    public final boolean pointerPressed(int px, int py) {
        if (popupOpen) {
            if (subMenuOpen) {
                if (subSubMenuOpen) {
                    for (int i = 0; i < subSubItemCount; i++) {
                        int x = subSubListX;
                        int y = subSubListTop + i * (subSubListItemHeight + itemGap);
                        // The bounds are inclusive. A tap in the itemGap between two rows matches
                        // neither, and nothing changes.
                        if (px >= x && px <= x + subSubListWidth
                                && py >= y && py <= y + subSubListItemHeight) {
                            subSubSelectedIndex = i;
                            return true;
                        }
                    }
                } else {
                    for (int i = 0; i < subItemCount; i++) {
                        int x = subListX;
                        int y = subListTop + i * (subListItemHeight + itemGap);
                        if (px >= x && px <= x + subListWidth
                                && py >= y && py <= y + subListItemHeight) {
                            subSelectedIndex = i;
                            return true;
                        }
                    }
                }
            } else {
                for (int i = 0; i < visibleItems.length; i++) {
                    int x = listX;
                    int y = listTop + i * (listItemHeight + itemGap);
                    if (px >= x && px <= x + listWidth
                            && py >= y && py <= y + listItemHeight) {
                        selectedIndex = i;
                        // Tapping a row of the first list also closes any open child list, so the
                        // child list follows the new selection.
                        subMenuOpen = false;
                        return true;
                    }
                }
            }
            return true;
        }
        // indicate menu was not consumed
        return false;
    }

    /**
     * Fires, opens or closes based on the rectangles from the last paint. Row taps act only on the
     * selected row at hitX and hitY, so a row chosen by pointerPressed responds only after a
     * repaint.
     */
    public final boolean pointerReleased(int px, int py, Displayable src) {
        switch (itemCount) {
            case 0: {
                // nothing to do
                return false;
            }
            case 1: {
                if (leftAligned) {
                    // In the single-command layout only the key rectangle that paint drew is
                    // tested; taps elsewhere fall through and return false.
                    if (px >= leftKeyX && px <= leftKeyX + leftKeyWidth
                            && py >= leftKeyY && py <= leftKeyY + leftKeyHeight) {
                        fireCommand(currentCommand, src);
                        return true;
                    }
                } else {
                    if (px >= rightKeyX && px <= rightKeyX + rightKeyWidth
                            && py >= rightKeyY && py <= rightKeyY + rightKeyHeight) {
                        fireCommand(currentCommand, src);
                        return true;
                    }
                }

                // ignore taps outside the left/right key regions
                break;
            }
            case 2: {
                if (px >= leftKeyX && px <= leftKeyX + leftKeyWidth
                        && py >= leftKeyY && py <= leftKeyY + leftKeyHeight) {
                    // Same choice as the left-key press: fires whichever of the two commands is
                    // not current.
                    fireCommand(items[items[0].equals(currentCommand) ? 1 : 0], src);
                    return true;
                } else if (px >= rightKeyX && px <= rightKeyX + rightKeyWidth
                        && py >= rightKeyY && py <= rightKeyY + rightKeyHeight) {
                    fireCommand(currentCommand, src);
                    return true;
                }
                break;
            }
            default: {
                if (popupOpen == false) {
                    if (px >= leftKeyX && px <= leftKeyX + leftKeyWidth
                            && py >= leftKeyY && py <= leftKeyY + leftKeyHeight) {
                        // A tap on the left label opens the popup; a tap on the right label fires
                        // the current command.
                        popupOpen = !popupOpen;
                        return true;
                    } else if (px >= rightKeyX && px <= rightKeyX + rightKeyWidth
                            && py >= rightKeyY && py <= rightKeyY + rightKeyHeight) {
                        fireCommand(currentCommand, src);
                        return true;
                    }
                    break;
                } else {
                    if (subMenuOpen == false) {
                        if (px >= leftKeyX && px <= leftKeyX + leftKeyWidth
                                && py >= leftKeyY && py <= leftKeyY + leftKeyHeight) {
                            // The left label fires the selected row without checking for children,
                            // unlike a tap on the row itself.
                            popupOpen = !popupOpen;
                            fireCommand(visibleItems[selectedIndex], src);
                            resetSelection();
                            return true;
                        }
                        if (px >= rightKeyX && px <= rightKeyX + rightKeyWidth
                                && py >= rightKeyY && py <= rightKeyY + rightKeyHeight) {
                            popupOpen = !popupOpen;
                            return true;
                        }
                        // A tap on the selected row fires it if it is a leaf. Otherwise it opens
                        // the row's children, using the same setup as the key path.
                        if (px >= hitX && px <= hitX + listWidth
                                && py >= hitY && py <= hitY + listItemHeight) {
                            if (!subMenus.containsKey(visibleItems[selectedIndex])) {
                                resetModes();
                                fireCommand(visibleItems[selectedIndex], src);
                                resetSelection();
                                return true;
                            } else {
                                subMenuOpen = !subMenuOpen;
                                subItems = (ToggleCommand[]) subMenus.get(visibleItems[selectedIndex]);
                                subItemCount = subItems.length;
                                subSelectedIndex = 0;
                                subMaxLabelWidth = measureMaxWidth(subItems);
                                subItemImage = Globals.scaleImage(Globals.menuFocus,
                                        subMaxLabelWidth + imageGap + imageWidth,
                                        lineHeight + 2 * paddingY > Globals.menuFocus.getHeight() ? lineHeight + 2 * paddingY : Globals.menuFocus.getHeight());
                                return true;
                            }
                        }
                    } else {
                        if (subSubMenuOpen == false) {
                            if (px >= leftKeyX && px <= leftKeyX + leftKeyWidth
                                    && py >= leftKeyY && py <= leftKeyY + leftKeyHeight) {
                                // With the child list open, the left label closes both levels and
                                // fires the selected child.
                                subMenuOpen = !subMenuOpen;
                                popupOpen = !popupOpen;
                                fireCommand(subItems[subSelectedIndex], src); //leftkey
                                resetSelection();
                                return true;
                            }
                            if (px >= rightKeyX && px <= rightKeyX + rightKeyWidth
                                    && py >= rightKeyY && py <= rightKeyY + rightKeyHeight) {
                                // The right label closes only the child list, leaving the popup
                                // open.
                                subMenuOpen = !subMenuOpen;
                                return true;
                            }
                            if (px >= hitX && px <= hitX + subListWidth
                                    && py >= hitY && py <= hitY + subListItemHeight) {
                                if (!subMenus.containsKey(subItems[subSelectedIndex])) {
                                    resetModes();
                                    fireCommand(subItems[subSelectedIndex], src);
                                    resetSelection();
                                    return true;
                                } else {
                                    subSubMenuOpen = !subSubMenuOpen;
                                    subSubItems = (ToggleCommand[]) subMenus.get(subItems[subSelectedIndex]);
                                    subSubItemCount = subSubItems.length;
                                    subSubSelectedIndex = 0;
                                    subSubMaxLabelWidth = measureMaxWidth(subSubItems);
                                    subSubItemImage = Globals.scaleImage(Globals.menuFocus,
                                            subSubMaxLabelWidth + imageGap + imageWidth,
                                            lineHeight + 2 * paddingY > Globals.menuFocus.getHeight() ? lineHeight + 2 * paddingY : Globals.menuFocus.getHeight());
                                    return true;
                                }
                            }
                        } else {
                            if (px >= leftKeyX && px <= leftKeyX + leftKeyWidth
                                    && py >= leftKeyY && py <= leftKeyY + leftKeyHeight) {
                                resetModes();
                                fireCommand(subSubItems[subSubSelectedIndex], src); //leftkey
                                resetSelection();
                                return true;
                            }
                            if (px >= rightKeyX && px <= rightKeyX + rightKeyWidth
                                    && py >= rightKeyY && py <= rightKeyY + rightKeyHeight) {
                                // All three flags are true in this branch, so toggling them closes
                                // every level; the selections are not reset.
                                popupOpen = !popupOpen;
                                subMenuOpen = !subMenuOpen;
                                subSubMenuOpen = !subSubMenuOpen;
                                return true;
                            }
                            // A tap on the selected third-level row fires it and then closes and
                            // resets everything.
                            if (px >= hitX && px <= hitX + subSubListWidth
                                    && py >= hitY && py <= hitY + subSubListItemHeight) {
                                resetModes();
                                fireCommand(subSubItems[subSubSelectedIndex], src);
                                resetSelection();
                                return true;
                            }
                        }
                    }
                }
                // While the popup is open, every release counts as consumed, even one that hits
                // nothing.
                return true;
            }
        }
        // indicate the event was not consumed
        return false;
    }
}
