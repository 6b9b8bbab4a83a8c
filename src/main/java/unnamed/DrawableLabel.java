package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Number or text label */
public final class DrawableLabel extends Meridian {
	private int value = 0;

	private Image image = null;
	private Image overlayImage = null;
	public int offsetX = 0;
	public int offsetY = 0;
	public int anchorX = 0;
	public int anchorY = 0;
	private String text = null;

	/** Text label */
	public DrawableLabel(String label, int num) {
		// Type 7 marks the text form; paint picks the branch by this value.
		super((byte) 7);
		this.text = label;
		this.value = num;
	}

	/** Number label */
	public DrawableLabel(int num, Image label) {
		super((byte) 5);
		this.value = num;
		this.image = label;
	}

	/** Number label with an image behind it */
	public DrawableLabel(int num, Image label, Image puzzle) {
		super((byte) 5);
		this.value = num;
		this.image = label;
		this.overlayImage = puzzle;
	}

	public final void paint(Graphics graphics, int x, int y) {
		switch (objectType) {
		case 7:
			if (text != null) {
				// The value is passed to drawOutlinedText next to the text.
				TileMap.drawOutlinedText(graphics, 0, this.value, text, x, y,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
			break;
		case 5:
			if (overlayImage != null) {
				// The backing image is centred half the number image's height above y; image must
				// be set whenever overlayImage is.
				GraphicsUtils.drawImage(graphics, overlayImage, 0, x, y
						- image.getHeight() / 2, Graphics.HCENTER
						| Graphics.VCENTER);

			}
			if (image != null) {
				GraphicsUtils.drawNumber(graphics, image,
						value,
						x, y,
						Graphics.HCENTER
								| Graphics.BOTTOM);
			} else {
				// Without a digit image the number is drawn as black text.
				graphics.setColor(0);
				graphics.drawString(
						("" + value),
						x, y,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
			break;
		}
	}

}
