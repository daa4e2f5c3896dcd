/*
 * A horizontal bar of selectable menu items, built from ElementInfo entries, with an optional
 * background, icon, caps and arrow positions. The setters supply images and colours before
 * painting. paint first calls layoutItems to fix the scroll offset, then draws the items clipped
 * between the arrows, and records each item's left and right x in itemBounds. handleKey,
 * handlePress, processScrollRequest and selectNext move the selection using those bounds and arrow
 * positions. Each of them first resets the previously selected item's colour to
 * MainCanvas.accentColor.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class ItemBar
{
    public static final Font font;
    /**
     * Bar height whenever there is no background image.
     */
    public static final int fontHeight;
    /**
     * Between paints, holds the x where the item strip began in the last paint. layoutItems then
     * adds item widths to it, so the offsets it computes are screen x values.
     */
    private int totalWidth;
    public int width;
    private int originX;
    private int originY;
    private int leftCapWidth;
    private int rightCapWidth;
    private Image leftCap;
    private Image rightCap;
    private int iconX;
    private int iconGap;
    private int labelGap;
    private int scrollX;
    public Image background;
    private Image secondIcon;
    private Image prevArrow;
    private Image nextArrow;
    public MenuItem items[];
    public int selectedIndex;
    /**
     * The first half holds each item's left x and the second half its right x. paint fills them;
     * handlePress and processScrollRequest read them, and they are all 0 before the first paint.
     */
    private int itemBounds[];
    private Image itemBackground;
    private Image focusBackground;
    private int textColor;
    private int highlightColor;
    private int prevX;
    private int prevY;
    private int nextX;
    private int nextY;
    /**
     * When true, the selected item gets the cap images; when false, it gets Globals.focusLeft
     * markers instead.
     */
    public boolean focused;

    static
    {
        // fontHeight is used as the bar height when there is no icon.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
    }

    public ItemBar(ElementInfo elementInfos[], Image iconImage, Image secondIconImage, int barWidth)
    {
        totalWidth = 0;
        width = 0;
        originX = 0;
        originY = 0;
        leftCapWidth = 0;
        rightCapWidth = 0;
        iconX = 0;
        iconGap = 0;
        labelGap = 0;
        scrollX = 0;
        background = null;
        secondIcon = null;
        prevArrow = null;
        nextArrow = null;
        items = null;
        selectedIndex = 0;
        itemBackground = null;
        focusBackground = null;
        textColor = 0xffffff;
        highlightColor = 0;
        prevX = 0;
        prevY = 0;
        nextX = 0;
        nextY = 0;
        focused = true;
        // Neither elementInfos nor any entry's isDefault may be null.
        items = new MenuItem[elementInfos.length];
        itemBounds = new int[items.length * 2];
        
        for(int i = 0; i < items.length; i++)
        {
            items[i] = new MenuItem(elementInfos[i].text, elementInfos[i].id, elementInfos[i].canOrder, elementInfos[i].type, elementInfos[i].url);

            // An element whose isDefault is "1" becomes the initial selection; if several match,
            // the last one wins.
            if(elementInfos[i].isDefault.equals("1"))
                selectedIndex = i;
        }

        background = iconImage;
        secondIcon = secondIconImage;
        width = barWidth;
    }

    /**
     * Each item's background is the "up" image scaled to the label width minus 16, so a 50-pixel
     * label gets a 34-pixel background. "up" must not be null.
     */
    public final void setBackgrounds(Image up, Image down)
    {
        itemBackground = up;
        focusBackground = down;
        for(int i = 0; i < items.length; i++)
        {
            // Each item's background is the original "up" image scaled to the item's label.
            items[i].background = Globals.scaleImage(up, font.stringWidth(items[i].label) - 16, up.getHeight());
        }
    }

    public final void setColors(int up, int down)
    {
        textColor = up;
        highlightColor = down;
    }

    public final void setSelectedIndex(int index)
    {
        if(index >= items.length || index < 0)
            return;
        selectedIndex = index;
    }

    public final void setArrowImages(Image prev, Image next)
    {
        prevArrow = prev;
        nextArrow = next;
    }

    /**
     * Until this is called, both cap widths stay 0 in layout and painting.
     */
    public final void setCapImages(Image leftCap, Image rightCap)
    {
        this.leftCap = leftCap;
        this.rightCap = rightCap;
        leftCapWidth = leftCap.getWidth();
        rightCapWidth = rightCap.getWidth();
    }

    /**
     * Right moves forward and wraps from the last item to 0; left wraps from 0 to the last. Each
     * direction also accepts a second bit of the key mask. Returns whether a move happened.
     */
    public final boolean handleKey(int keys)
    {
        boolean handled = false;
        if((keys & GameCanvas.RIGHT_PRESSED) != 0 || (keys & 0x800000) != 0)
        {
            getSelectedItem().color = MainCanvas.accentColor;
            selectedIndex++;
            if(selectedIndex > items.length - 1)
                selectedIndex = 0;
            handled = true;
        } else
        if((keys & GameCanvas.LEFT_PRESSED) != 0 || (keys & 0x2000000) != 0)
        {
            getSelectedItem().color = MainCanvas.accentColor;
            selectedIndex = selectedIndex <= 0 ? items.length - 1 : selectedIndex - 1;
            handled = true;
        }
        return handled;
    }

    /**
     * Each item's width is its scaled background if one was set, else the focus image's width,
     * else its label width, plus both caps. Example: the strip last began at x=30 and items are 60
     * wide; with selectedIndex 3 the offset is 30+180=210. With width 240 and scrollX 0, the right
     * edge 270 passes 232, so scrollX becomes -38. Selecting item 0 always resets the scroll.
     */
    private void layoutItems()
    {
        int oldTotalWidth = totalWidth;
        int availableWidth = width;
        int selectedItemOffset = 0;
        int selectedItemWidth = 0;
        for(int currentItem = 0; currentItem < items.length; currentItem++)
        {
            int itemWidth = 0;
            if(itemBackground != null)
                itemWidth = items[currentItem].background.getWidth();
            else
            if(focusBackground != null)
                itemWidth = focusBackground.getWidth();
            else
                itemWidth = font.stringWidth(items[currentItem].label);
            itemWidth += leftCapWidth + rightCapWidth;
            if(currentItem == selectedIndex)
            {
                selectedItemOffset = totalWidth;
                selectedItemWidth = itemWidth;
            }
            totalWidth += itemWidth;
        }

        // Scroll so that the selected item stays inside the visible area
        if(selectedIndex == 0)
            scrollX = 0;
        else
        if(scrollX + selectedItemOffset < oldTotalWidth)
            scrollX += oldTotalWidth - (scrollX + selectedItemOffset);
        else
        if(scrollX + selectedItemOffset + selectedItemWidth > availableWidth - 8)
            scrollX -= (scrollX + selectedItemOffset + selectedItemWidth) - (availableWidth - 8);
    }

    /**
     * Lays out first, so the scroll offset uses the strip start saved by the previous paint. The
     * arrow images are never drawn here; only their positions are stored for hit testing.
     */
    public final void paint(Graphics graphics)
    {
        layoutItems();
        graphics.setFont(font);
        int xPosition = originX;
        int yPosition = originY;
        int availableWidth = width;
        if(background != null)
        {
            graphics.drawImage(background, xPosition, yPosition, Graphics.TOP | Graphics.LEFT);
            background.getHeight();
        }
        if(secondIcon != null)
        {
            xPosition += iconX;
            graphics.drawImage(secondIcon, xPosition, yPosition, Graphics.TOP | Graphics.LEFT);
            xPosition += secondIcon.getWidth() + iconGap;
        }
        xPosition += labelGap;
        int verticalOffset = 0;
        int remainingWidth = availableWidth - xPosition;
        if(prevArrow != null)
        {
            if(background != null)
                verticalOffset = (background.getHeight() - prevArrow.getHeight()) >> 1;
            prevX = xPosition;
            prevY = yPosition + verticalOffset;
            xPosition += prevArrow.getWidth() + 2;
            // Width is reserved for both arrows from the previous arrow's width. Example: width
            // 240 and x 40 leave 200; a 10-pixel arrow moves x to 52 and leaves 178 for the items.
            remainingWidth -= (prevArrow.getWidth() + 1) * 2;
        }
        totalWidth = xPosition;
        // The caller's clip is saved and restored after the items, so anything drawn later is not
        // cut to the strip.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(xPosition, clipY, remainingWidth, clipHeight);
        // scrollX is normally zero or negative, shifting the strip left to bring the selected item
        // into view.
        xPosition += scrollX;
        for(int itemIndex = 0; itemIndex < items.length; itemIndex++)
        {
            itemBounds[itemIndex] = xPosition;
            if(selectedIndex == itemIndex)
                if(focused)
                    graphics.drawImage(leftCap, xPosition, yPosition, Graphics.TOP | Graphics.LEFT);
                else
                    graphics.drawImage(Globals.focusLeft, xPosition, yPosition + ((getBarHeight() - Globals.focusLeft.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
            xPosition += leftCapWidth;
            boolean selected = false;
            if(selectedIndex == itemIndex)
            {
                selected = true;
                if(focused)
                    graphics.drawImage(rightCap, xPosition + items[itemIndex].background.getWidth(), yPosition, Graphics.TOP | Graphics.LEFT);
            }
            // drawItem returns the x after the item's content, and the right cap follows from
            // there.
            xPosition = items[itemIndex].drawItem(xPosition, yPosition, selected, focusBackground, textColor, highlightColor, focused, graphics);
            if(selectedIndex == itemIndex && !focused)
                graphics.drawImage(Globals.focusLeft, xPosition + rightCapWidth - Globals.focusLeft.getWidth(), yPosition + ((getBarHeight() - Globals.focusLeft.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
            xPosition += rightCapWidth;
            itemBounds[itemIndex + items.length] = xPosition;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if(nextArrow != null)
        {
            // Right-aligned with a 1-pixel margin, at the same height as the previous arrow.
            nextX = (width - nextArrow.getWidth()) - 1;
            nextY = yPosition + verticalOffset;
        }
    }

    /**
     * Same wrapping as a right key press.
     */
    public final void selectNext()
    {
        getSelectedItem().color = MainCanvas.accentColor;
        selectedIndex = selectedIndex >= items.length - 1 ? 0 : selectedIndex + 1;
    }

    /**
     * The bounds test compares the tap with the bar's width and height directly. Arrows are tested
     * before items, and an arrow tap moves one step without wrapping. Returns true only when the
     * selection changed.
     */
    public final boolean handlePress(int pressX, int pressY)
    {
        if(pressX < originX || pressX > width || pressY < originY || pressY >= getBarHeight())
            return false;

        if(selectedIndex > 0 && pressX >= prevX && pressX < prevX + prevArrow.getWidth() && pressY >= prevY && pressY <= prevY + prevArrow.getHeight())
        {
            if(selectedIndex > 0)
            {
                getSelectedItem().color = MainCanvas.accentColor;
                selectedIndex--;
                return true;
            }
        } else
        if(selectedIndex < items.length - 1 && pressX >= nextX && pressX < nextX + nextArrow.getWidth() && pressY >= nextY && pressY < nextY + nextArrow.getHeight())
        {
            if(selectedIndex < items.length - 1)
            {
                getSelectedItem().color = MainCanvas.accentColor;
                selectedIndex++;
                return true;
            }
        } else
        if(pressY >= originY + 3 && pressY <= getBarHeight())
            for(int itemIndex = items.length - 1; itemIndex >= 0; itemIndex--)
                if(pressX > itemBounds[itemIndex] && pressX < itemBounds[itemIndex + items.length])
                {
                    getSelectedItem().color = MainCanvas.accentColor;
                    selectedIndex = itemIndex;
                    return true;
                }

        return false;
    }

    /**
     * Returns 0 when no swipe is pending and 1 when the selection moved one step. It returns 2
     * when it cannot move further, and then also clears the swipe and dragging flags. A left swipe
     * moves only while the first item starts left of the previous arrow's right edge, that is,
     * while the strip is scrolled. A right swipe needs the last item to end past nextX.
     */
    public final int processScrollRequest()
    {
        if(MainCanvas.swipeLeft)
        {
            getSelectedItem().color = MainCanvas.accentColor;
            if(selectedIndex > 0 && itemBounds[0] < prevX + prevArrow.getWidth())
            {
                selectedIndex--;
                return 1;
            } else
            {
                MainCanvas.swipeLeft = false;
                MainCanvas.dragging = false;
                return 2;
            }
        }
        if(MainCanvas.swipeRight)
        {
            getSelectedItem().color = MainCanvas.accentColor;
            if(selectedIndex < items.length - 1 && itemBounds[itemBounds.length - 1] > nextX)
            {
                selectedIndex++;
                return 1;
            } else
            {
                MainCanvas.swipeRight = false;
                MainCanvas.dragging = false;
                return 2;
            }
        } else
        {
            return 0;
        }
    }

    public final MenuItem getSelectedItem()
    {
        return items[selectedIndex];
    }

    /**
     * The background's height when there is one, so taps and focus markers line up with the image.
     */
    private int getBarHeight()
    {
        if(background != null)
            return background.getHeight();
        else
            return fontHeight;
    }

    public final int getSelectedType()
    {
        return items[selectedIndex].type;
    }

    public final String getSelectedPageUrl()
    {
        return items[selectedIndex].pageUrl;
    }
}
