/*
 * Draws two framed panels anchored just above the soft-key bar: a fixed five-line about box and a
 * box for caller-supplied text. setText must run before paintText draws anything, because
 * paintText returns early while lines is null. paintAbout records the phone number's rectangle in
 * the link fields on every paint, and handleTap reads that rectangle. A tap inside it issues a
 * phone call request, so handleTap only works after at least one paintAbout call.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

public final class AboutPanel {
  private String text = "";
  private String[] lines;
  public Payload context = null;
  public int returnState = 0;
  private int margin = 20;
  private int outerColor;
  private int middleColor;
  private int innerColor;
  private int textColor;
  public int mode = 0;
  public boolean visible = false;
  private int linkX;
  private int linkY;
  private int linkWidth;
  private int linkHeight;

  /**
   * Wraps the text once here, not on every paint, to the screen width minus both margins and 15
   * pixels; for example a 240-pixel screen with the margin of 20 gives 185 pixels per line.
   */
  public final void setText(String text) {
    this.text = text;
    this.lines = StringUtil.wrapText(this.text, Globals.font, Globals.screenWidth - (2 * this.margin) - 15,
        Globals.screenWidth - (2 * this.margin) - 15);
  }

  public final void setColors(int outer, int middle, int inner, int text) {
    this.outerColor = outer;
    this.middleColor = middle;
    this.innerColor = inner;
    this.textColor = text;
  }

  /**
   * Paints three nested rectangles, so the outer colour shows as a 1-pixel ring, then the middle
   * colour as a 1-pixel ring, around an inner fill. The fill spans the screen width minus x on
   * each side and reaches down to 4 pixels above the soft-key bar.
   */
  private void drawFrame(Graphics g, int x, int y) {
    int width = Globals.screenWidth - (2 * x);
    int height = Globals.screenHeight - MainCanvas.softKeyHeight - y - 4;
    g.setColor(this.outerColor);
    g.fillRect(x - 2, y - 2, width + 4, height + 4);
    g.setColor(this.middleColor);
    g.fillRect(x - 1, y - 1, width + 2, height + 2);
    g.setColor(this.innerColor);
    g.fillRect(x, y, width, height);
  }

  public final void paintAbout(Graphics g) {
    int x = 3;
    // Screens 176 pixels wide or narrower use a 3-pixel inset instead of the margin, which leaves
    // more room for the fixed text.
    if (Globals.screenWidth > 176) {
      x = this.margin;
    }
    // Lifts the box far enough for five text lines plus padding; with a 320-pixel screen, 30-pixel
    // soft keys and 16-pixel font this gives y = 320-30-80-20+4 = 194, and drawFrame then makes
    // the box 92 pixels high.
    int y = Globals.screenHeight - MainCanvas.softKeyHeight - (5 * Globals.fontHeight) - 20 + 4;
    drawFrame(g, x, y);
    g.setColor(this.textColor);
    g.drawString("关于示例", Globals.screenWidth >> 1, y + 7, Graphics.TOP | Graphics.HCENTER);
    g.drawString("版本:V1.2.2-110614011", x + 7, y + 7 + Globals.fontHeight, Graphics.TOP | Graphics.LEFT);
    g.drawString("官网:wap.example", x + 7, y + 7 + (2 * Globals.fontHeight), Graphics.TOP | Graphics.LEFT);
    g.drawString("电话:", x + 7, y + 7 + (3 * Globals.fontHeight), Graphics.TOP | Graphics.LEFT);
    // Colour 255 is pure blue in 0xRRGGBB, which sets the number apart from the other lines.
    g.setColor(255);
    // The phone number is drawn framed and remembered as a tap target
    g.drawString("400-555-0100", x + 7 + Globals.font.stringWidth("电话:") + 2, y + 7 + (3 * Globals.fontHeight), Graphics.TOP | Graphics.LEFT);
    g.drawRect(x + 7 + Globals.font.stringWidth("电话:") + 1, y + 7 + (3 * Globals.fontHeight) - 1, Globals.font.stringWidth("400-555-0100") + 1,
        Globals.fontHeight + 1);
    // The stored rectangle is one pixel larger on each side than the drawn outline, and handleTap
    // compares against it.
    this.linkX = (x + 7 + Globals.font.stringWidth("电话:"));
    this.linkY = (y + 7 + (3 * Globals.fontHeight) - 1);
    this.linkWidth = (Globals.font.stringWidth("400-555-0100") + 2);
    this.linkHeight = (Globals.fontHeight + 2);
    g.setColor(this.textColor);
    g.drawString("邮箱:kefu@mail.example", x + 7, y + 7 + (4 * Globals.fontHeight), Graphics.TOP | Graphics.LEFT);
  }

  public final void handleTap(int x, int y) {
    // The comparisons are strict, so a tap exactly on the rectangle's edge is ignored.
    if ((x <= this.linkX) || (x >= this.linkX + this.linkWidth) || (y <= this.linkY) || (y >= this.linkY + this.linkHeight)) {
      return;
    }
    try {
      MainCanvas.midlet.platformRequest("tel:4005550100");
      // On devices whose model string starts with this prefix, the MIDlet also exits after the
      // call request. A null model is checked first so that startsWith is never called on null.
      if ((Globals.deviceModel != null) && (Globals.deviceModel.startsWith("Lenovo"))) {
        MainCanvas.midlet.exit();
      }
    } catch (SecurityException e) {
    } catch (ConnectionNotFoundException e) {
    }
  }

  public final void paintText(Graphics g) {
    if (Globals.ztlBackground != null) {
      g.drawImage(Globals.ztlBackground, 0, Globals.screenHeight - MainCanvas.softKeyHeight, Graphics.TOP | Graphics.LEFT);
    }
    if (this.lines == null) {
      return;
    }
    int startX = 0;
    int h = Globals.fontHeight * this.lines.length;
    // The frame grows upward with the number of wrapped lines, so its bottom edge stays at the
    // same distance from the soft-key bar.
    int y = Globals.screenHeight - MainCanvas.softKeyHeight - h - 20 + 4;
    drawFrame(g, this.margin, y);
    g.setColor(this.textColor);
    for (int i = 0; i < this.lines.length; ++i) {
      // A single line is centred on the screen, and several lines are drawn left-aligned 10 pixels
      // inside the margin.
      if (this.lines.length == 1) {
        g.drawString(this.lines[i], Globals.screenWidth >> 1, y + 7 + (i * Globals.fontHeight), Graphics.TOP | Graphics.HCENTER);
      } else {
        g.drawString(this.lines[i], this.margin + 10, y + 7 + (i * Globals.fontHeight), Graphics.TOP | Graphics.LEFT);
      }
    }
  }
}
