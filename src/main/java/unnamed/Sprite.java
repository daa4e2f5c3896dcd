package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite class
 */
public final class Sprite {

	// Dimensions
	public int frameWidth;
	public int frameHeight;

	// Position and accumulated movement
	public int x;
	public int y;

	public int dx;
	public int dy;

	// Visibility
	public boolean visible;

	// Animation data
	private Image image;
	private int currentFrame;
	private int frameCount;
	private int rowCount;
	private int columnCount;
	private int clipOffsetX;
	private int clipOffsetY;

	// Frame sequence
	private int[] frameIndices;

	// ----------------------------------------------

	/**
	 * Constructor
	 */
	public Sprite(final Image image, final int frameWidth, final int frameHeight) {
		this.visible = true;
		this.setImage(image, frameWidth, frameHeight);
	}

	private void setImage(final Image image, final int frameWidth, final int frameHeight) {
		this.dx = 0;
		this.dy = 0;
		this.x = 0;
		this.y = 0;

		// Update image data
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		// Frames are laid out in a grid. A 64×32 image with 16×16 frames gives 2 rows by 4
		// columns, or 8 frames.
		this.rowCount = image.getHeight() / frameHeight;
		this.columnCount = image.getWidth() / frameWidth;
		this.frameCount = this.rowCount * this.columnCount;

		// Update rendering data
		this.clipOffsetY = (this.clipOffsetX = 0);
		this.currentFrame = 0;

		this.buildFrameIndices();
	}

	/**
	 * Renders the sprite on given graphics object.
	 */
	public final void paint(final Graphics g) {
		if (!this.visible) {
			return;
		}

		// A single-frame image is drawn whole. Otherwise the drawing is clipped to one frame and
		// shifted by the frame's offset.
		if (this.frameCount > 1) {
			final int preparedClipX = g.getClipX();
			final int preparedClipY = g.getClipY();
			final int preparedClipWidth = g.getClipWidth();
			final int preparedClipHeight = g.getClipHeight();

			g.clipRect(this.x, this.y, this.frameWidth, this.frameHeight);
			g.translate(-this.clipOffsetX, -this.clipOffsetY);
			g.drawImage(this.image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
			g.translate(this.clipOffsetX, this.clipOffsetY);
			// The caller's clip is restored.
			g.setClip(preparedClipX, preparedClipY, preparedClipWidth, preparedClipHeight);
		} else {
			g.drawImage(this.image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Sets the currentFrame of the sprite
	 * 
	 * @param frame position of the frame that must be shown
	 * @throws IndexOutOfBoundsException
	 */
	public final void setFrame(final int frame) throws IndexOutOfBoundsException {
		// With one frame there is no frameIndices and no offset: the whole image is the frame.
		if (this.frameCount > 1 && (frame < 0 || frame >= this.frameIndices.length)) {
			throw new IndexOutOfBoundsException("Sprite#setFrame(" + frame + "), given index is out of bounds!");
		} else {
			this.currentFrame = frame;
			if (this.frameCount > 1) {
				final int index = this.frameIndices[this.currentFrame];
				// In a 4-column grid, index 5 maps to column 1 and row 1, giving an offset of (16,
				// 16) for 16-pixel frames.
				this.clipOffsetX = index % this.columnCount * this.frameWidth;
				this.clipOffsetY = index / this.columnCount * this.frameHeight;
			}
		}
	}

	private void buildFrameIndices() {
		this.frameIndices = null;
		if (this.frameCount > 1) {
			this.frameIndices = new int[this.frameCount];
			for (int i = this.frameCount - 1; i >= 0; --i) {
				this.frameIndices[i] = i;
			}
		}
	}

	/**
	 * Moves the sprite to the new given position.
	 */
	public final void moveTo(final int x, final int y) {
		// dx and dy keep accumulating across moves until they are reset by setImage.
		this.dx += x - this.x;
		this.dy += y - this.y;
		this.x = x;
		this.y = y;
	}
}
