/*
 * Holds one tab's caption, id and page, and draws the tab so that the caller can place the next
 * tab at the x it returns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One tab of the ItemBar: its caption, the tab id and the channel page a web tab (type not 0)
 * shows.
 */
public final class MenuItem {
  public String label;
  public String tabId;
  public int canOrder;
  public int type;
  public String pageUrl;
  public Image background = null;
  public int color = 0;
  public int loadProgress = 0;

  public MenuItem(String label, String tabId, int canOrder, int type, String pageUrl) {
    this.label = label;
    this.tabId = tabId;
    this.canOrder = canOrder;
    this.type = type;
    this.pageUrl = pageUrl;
  }

  /**
   * Returns x plus the width ItemBar.layoutItems measures for this tab.
   */
  public final int drawItem(int x, int y, boolean selected, Image focusBackground, int textColor,
      int highlightColor, boolean focused, Graphics g) {
    // Width comes from the tab's own background, else from the shared focus background, else from
    // the label; only the tab's own background also sets the height.
    int width;
    int height = ItemBar.fontHeight;
    if (this.background != null) {
      width = this.background.getWidth();
      height = this.background.getHeight();
    } else if (focusBackground != null) {
      width = focusBackground.getWidth();
    } else {
      width = ItemBar.font.stringWidth(this.label);
    }
    g.setColor(textColor);
    if (selected) {
      // The tab's own background and the highlight colour need focus as well as selection;
      // otherwise the shared focusBackground is drawn, when there is one.
      if (focused && this.background != null) {
        g.drawImage(this.background, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(highlightColor);
      } else if (focusBackground != null) {
        g.drawImage(focusBackground, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    // The label is centred within the width and the height; a 20-pixel background with a 14-pixel
    // font puts it (20-14)>>1 = 3 pixels down.
    g.drawString(this.label, x + (width >> 1), y + ((height - ItemBar.fontHeight) >> 1), Graphics.TOP | Graphics.HCENTER);
    return x + width;
  }
}
