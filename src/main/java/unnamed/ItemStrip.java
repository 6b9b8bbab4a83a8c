/*
 * Holds a start menu screen plus a row of tab screens, drawn as labels in a 20-pixel header above
 * the active content. While closed, the start menu is painted and takes up and down; fire unloads
 * the menu and loads the selected tab, and key -7 reverses that swap. Every screen gets the
 * strip's width, the strip's height minus its 20-pixel header, and this strip as parent. onShow
 * loads the corner image that render draws, along with the start menu's resources.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

/**
 * Horizontal tab strip.
 * Items can be added via addItem(Screen).
 * Opened state navigates inside the child screen.
 */
public final class ItemStrip extends Container {
	/**
	 * The fixed tab width is one seventh of the game width, e.g. 34 pixels on a 240-pixel screen.
	 */
	private static int slotWidth = GameScreen.gameWidth / 7;
	private int selected = 0;
	/**
	 * The step between tab positions in the overlapping layout, recomputed by addItem.
	 */
	private int slotSpacing = 0;
	private Vector items = new Vector();
	private Screen menu = null;
	private boolean opened = false;
	private Image cornerImage = null;

	public ItemStrip(Screen start, int x, int y, int w, int h) {
		int[] gradient = new int[] { 0x401700, 0xcb8900, 0xb76200 };
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		menu = start;
		// The start menu gets the same header and sizing as the tabs but is never added to items,
		// so it has no tab.
		start.headerHeight = 20;
		menu.width = width;
		menu.height = height - menu.headerHeight;
		menu.parent = this;
		menu.enter();
		rightSoftKeyIcon = 2;
	}

	/** Adds a child screen to the strip. */
	public final void addItem(Screen child) {
		if (child == null) {
			return;
		}
		child.headerHeight = 20;
		child.width = width;
		child.height = height - child.headerHeight;
		child.parent = this;
		child.enter();
		items.addElement(child);
		if (items.size() == 1) {
			slotSpacing = width;
		} else {
			// Spaces the tabs so the last one ends at the right edge: width 240 and slotWidth 34
			// give (240 - 34) / 4 = 51 for five tabs and 206 / 7 = 29 for eight. render overlaps
			// the tabs only when this value falls below slotWidth.
			slotSpacing = (width - slotWidth) / (items.size() - 1);
		}
	}

	public final void render(Graphics g, int cx, int cy) {
		// A background image is centred over a dark fill of the whole area; without one, only the
		// content area below the 20-pixel header is filled.
		if (background != null) {
			g.setColor(0x29180d);
			g.fillRect(cx, cy, width, height);
			GraphicsUtils.drawImageRegion(g, background, 0, 0, background.getWidth(), background.getHeight(), Sprite.TRANS_NONE, cx + width / 2, cy + height / 2, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			g.setColor(0xecc564);
			g.fillRect(cx, cy + 20, width, height - 20);
		}
		int n = items.size();
		if (n != 0) {
			g.setColor(0x853328);
			g.fillRect(cx + 1 + 1, cy + 2, width - 4, 18);
			// In the overlapping layout the tabs are right-aligned, the last ending at cx + 1 +
			// width. Unselected tabs are drawn right to left and the selected one last, so it lies
			// on top.
			if (slotSpacing < slotWidth) {
				for (int i = n - 1; i >= 0; --i) {
					if (selected == i) {
						continue;
					}
					ItemStrip.drawItem(g, (Screen)items.elementAt(i), cx + 1 + width - (n - 1 - i) * slotSpacing - slotWidth, cy, slotWidth, false);
				}
				ItemStrip.drawItem(g, (Screen)items.elementAt(selected), cx + 1 + width - (n - 1 - selected) * slotSpacing - slotWidth, cy, slotWidth, true);
			} else {
				// When there is enough room, the tabs sit side by side from cx + 4, each slotWidth
				// - 1 apart, so neighbours overlap by one pixel.
				for (int i = 0; i < n; ++i) {
					Screen item = (Screen)items.elementAt(i);
					int slotX = cx + 1 + i * (slotWidth - 1) + 2 + 1;
					if (selected == i) {
						ItemStrip.drawItem(g, item, slotX, cy, slotWidth, true);
						continue;
					}
					ItemStrip.drawItem(g, item, slotX, cy, slotWidth, false);
				}
			}
		}
		// Content goes below the header: the open tab when opened, otherwise the start menu.
		if (opened) {
			((Screen)items.elementAt(selected)).paint(g, cx, cy + 20);
		} else if (menu != null) {
			menu.paint(g, cx, cy + 20);
		}
		int innerWidth = width - 2;
		int top = cy + 1;
		int left = cx + 1;
		// Four copies of the corner image frame the header band: bottom-left plain, bottom-right
		// mirrored, top-right rotated 180 and top-left rotated 90.
		GraphicsUtils.drawImage(g, cornerImage, Sprite.TRANS_NONE, left, top + 20, Graphics.BOTTOM | Graphics.LEFT);
		GraphicsUtils.drawImage(g, cornerImage, Sprite.TRANS_MIRROR, left + innerWidth, top + 20, Graphics.BOTTOM | Graphics.RIGHT);
		GraphicsUtils.drawImage(g, cornerImage, Sprite.TRANS_ROT180, left + innerWidth, top, Graphics.TOP | Graphics.RIGHT);
		GraphicsUtils.drawImage(g, cornerImage, Sprite.TRANS_ROT90, left, top, Graphics.TOP | Graphics.LEFT);
		Panel.drawBorder(g, cx, cy, width, height);
	}

	/**
	 * When opened: keys go to the open child screen; back closes it.
	 * When closed: up/down go to the menu screen, left/right switch tabs, fire opens the selected tab.
	 */
	public final boolean handleKey(int keyCode, int keyState) {
		// Returns true only with no tabs, on -7 while closed, or when the open tab's keyPressed
		// returns true; every other path returns false.
		if (items.size() == 0) {
			return true;
		}
		Screen current = (Screen)items.elementAt(selected);
		if (keyCode == -7 && !opened) {
			return true;
		}
		if (opened) {
			// Closing reverses the fire swap: the tab is unloaded and the menu reloaded before
			// opened is cleared.
			if (keyCode == -7) {
				current.unload();
				menu.load();
				opened = false;
				return false;
			}
			return current.keyPressed(keyCode, keyState);
		}
		switch (keyCode) {
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM8: {
				menu.keyPressed(keyCode, keyState);
				break;
			}
			case Canvas.KEY_NUM4: {
				// Left and right wrap around the tab count, e.g. with 5 tabs, left from 0 gives 4.
				selected = (selected - 1 + items.size()) % items.size();
				items.elementAt(selected);
				break;
			}
			case Canvas.KEY_NUM6: {
				selected = (selected + 1) % (items.size());
				items.elementAt(selected);
				break;
			}
			case Canvas.KEY_NUM5: {
				// the second-to-last tab stays locked until flag 20 is set
				if(selected == items.size() - 2 && SaveData.instance.getFlag(20) != 1){
					new MessageDialog2(Localizer.translate("经脉系统尚未打开!"),-1L).run();
					return false;
				}
				// Opening unloads the menu before loading the tab, so the menu and the tab are not
				// both loaded at once.
				opened = true;
				menu.unload();
				current.load();
				next = Panel.nextScreen;
				break;
			}
			default: {
				return false;
			}
		}
		return false;
	}

	private static void drawItem(final Graphics g, final Screen item, final int x, final int y, final int width, final boolean selected) {
		if (item == null) {
			return;
		}
		// Centres the icon or label in the 20-pixel header, y + 10 being its middle; text is moved
		// up by half a font height because it is top-anchored.
		final int centerX = x + width / 2 + 1;
		final int centerY = y + 10;
		if (selected) {
			if (item.selectedIcon != null) {
				g.drawImage(item.selectedIcon, centerX - 1, centerY, Graphics.VCENTER | Graphics.HCENTER);
			} else {
				// Without an icon the title is drawn as outlined text, yellow when selected and
				// white otherwise.
				TileMap.drawOutlinedText(g, 0, 0xffde00, item.title, centerX, centerY - GraphicsUtils.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (item.icon != null) {
			g.drawImage(item.icon, centerX - 1, centerY, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			TileMap.drawOutlinedText(g, 0, 0xffffff, item.title, centerX, centerY - GraphicsUtils.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	@Override
	public final void onShow() {
		super.onShow();
		cornerImage = GraphicsUtils.loadImage("/corner.png");
		menu.load();
	}
}
