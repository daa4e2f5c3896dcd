package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A bookmark row, MainCanvas.rowHeight tall: the title on the first line and the date at the
 * right of the second.
 */
public final class ListRow {
  public String text = "";
  public String date = "";
  public String url = "";
  public boolean selected = false;
  public boolean hasMark = false;
  /**
   * These are the text offsets inside the row, set by setPadding; both start at 0.
   */
  private int left = 0;
  private int top = 0;

  public final void setText(String text) {
    this.text = text;
  }

  public final void setPadding(int left, int top) {
    this.left = left;
    this.top = top;
  }

  /**
   * The selected row draws the highlight bar and uses selectedColor; the others use normalColor.
   */
  public final void paint(Graphics g, int x, int y, int selectedColor, int normalColor) {
    if (this.selected) {
      g.drawImage(Globals.fybsBar, x, y, Graphics.TOP | Graphics.LEFT);
      g.setColor(selectedColor);
    } else {
      g.setColor(normalColor);
    }
    if (this.hasMark) {
      // The mark icon is drawn at x + 1, so left has to leave room for it or the title overlaps
      // it.
      g.drawImage(Globals.collectionIcon, x + 1, y + this.top, Graphics.TOP | Graphics.LEFT);
    }
    g.drawString(this.text, x + this.left, y + this.top, Graphics.TOP | Graphics.LEFT);
    // The date ignores x: it is right-aligned 4 pixels from the screen edge, one font line below
    // the title.
    g.drawString(this.date, Globals.screenWidth - 4, y + this.top + Globals.fontHeight, Graphics.TOP | Graphics.RIGHT);
  }
}
