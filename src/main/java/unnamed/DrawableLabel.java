package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Number or text label */
public final class DrawableLabel extends Meridian {
	private int value = 0;

	private Image image = null;
	private Image backgroundImage = null;
	public int velocityX = 0;
	public int velocityY = 0;
	public int gravity = 0;
	public int groundY = 0;
	private String text = null;

	/** Text label */
	public DrawableLabel(String text, int color) {
		// Type 7 marks the text form; paint picks the branch by this value.
		super((byte) 7);
		this.text = text;
		this.value = color;
	}

	/** Number label */
	public DrawableLabel(int value, Image digits) {
		super((byte) 5);
		this.value = value;
		this.image = digits;
	}

	/** Number label with an image behind it */
	public DrawableLabel(int value, Image digits, Image background) {
		super((byte) 5);
		this.value = value;
		this.image = digits;
		this.backgroundImage = background;
	}

	public final void paint(Graphics graphics, int x, int y) {
		switch (objectType) {
		case 7:
			if (text != null) {
				// The value is the text colour.
				TileMap.drawOutlinedText(graphics, 0, this.value, text, x, y,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
			break;
		case 5:
			if (backgroundImage != null) {
				// The backing image is centred half the number image's height above y; image must
				// be set whenever backgroundImage is.
				GraphicsUtils.drawImage(graphics, backgroundImage, 0, x, y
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
