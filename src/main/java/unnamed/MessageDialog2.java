/*
 * Sizes a framed text box from the wrapped message and centres it on screen. onShow records the
 * display time that handleKey measures the timeout against, and render draws the frame, then the
 * text, then the border.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameScreen;

/**
 * Message dialog with wrapped text; closes on a key press, or after the timeout
 * (unless it is -1) once shown.
 */
public final class MessageDialog2 extends Panel {
	private String message = null;
	private long timeoutMillis = -1L;
	private long shownAt = 0L;

	public MessageDialog2(String message, long timeout) {
		this.bgColor = 6376761;
		this.timeoutMillis = timeout;
		this.message = message;
		// The width is the text width plus 12 of padding, capped at the screen width minus 60.
		int maxW = GameScreen.screenWidth - 60;
		int w = GraphicsUtils.measureRichText(message) + 12;
		if (w < maxW) {
			maxW = w;
		}
		int maxH = GameScreen.screenHeight - 30 - 6;
		// The height comes from the wrapped line count, capped at what fits in the screen height
		// minus 36. With fontHeight 16 and screen height 320, at most 17 lines fit, and 3 lines
		// give 3 * 16 + 6 = 54.
		int lines = maxH / GraphicsUtils.fontHeight;
		int flines = GraphicsUtils.countRichLines(message, maxW - 12);
		if (flines > lines) {
			flines = lines * GraphicsUtils.fontHeight + 6;
		} else {
			flines *= GraphicsUtils.fontHeight;
			flines += 6;
		}
		this.x = (GameScreen.screenWidth - maxW) / 2;
		this.y = GameScreen.screenHeight / 2 - flines / 2;
		this.width = maxW + 3 + 6;
		this.height = flines + 3 + 3;
	}

	@Override
	public final void onShow() {
		super.onShow();
		this.shownAt = System.currentTimeMillis();
	}

	@Override
	public final void render(Graphics g, int cx, int cy) {
		GraphicsUtils.drawFrameMain(g, this.x - 3, this.y - 4, this.width + 3 + 5, this.height + 3 + 4);
		int textTop = this.y + 3;
		GraphicsUtils.drawRichText(
			g, this.message, 0,
			textTop + 3, cx + 12,
			textTop + 3,
			this.width - 12,
			this.height - 6);
		GraphicsUtils.drawFrameMainBorder(g, this.x - 3, this.y - 4, this.width + 3 + 5, this.height + 3 + 4);
	}

	@Override
	public final boolean handleKey(int keyCode, int heldKey) {
		// no key pressed: close only once the timeout has passed
		if (keyCode == 0 && heldKey != Canvas.KEY_NUM0) {
			// With timeout 2000 and shown at time t, the dialog closes on the first idle call
			// after t + 2000.
			if (this.timeoutMillis != -1L && (this.shownAt + this.timeoutMillis) < System.currentTimeMillis()) {
				return true;
			}
			return false;
		}
		// Any new key, or NUM0 held with no new key, closes the dialog at once.
		return true;
	}
}
