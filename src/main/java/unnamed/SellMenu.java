/*
 * Sell screen that lists the sellable inventory cells at half their item price with their counts,
 * above an info panel showing the selected description. fillSellList rebuilds both the list rows
 * and the sellable vector from the inventory, so row i and element i are the same cell; it runs on
 * enter and after each sale. Pressing 5 opens a blocking quantity dialog with its own key and draw
 * loop. A successful sale removes the items, adds gold, rebuilds the list and leaves the dialog.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

public final class SellMenu extends Screen {

	private ItemList listBox;

	/**
	 * Index i holds the cell shown in list row i.
	 */
	private Vector sellable;

	private InfoPanel infoBox;

	private int animTick;

	public SellMenu() {
		super(Localizer.get("卖出"));
		listBox = new ItemList();
		sellable = new Vector();
		infoBox = new InfoPanel();
		animTick = 0;
	}

	public final void paint(final Graphics g, final int x, final int y) {
		animTick = (animTick + 1) % 20;
		// The panel background is drawn before the header and children, and its border after them,
		// so the border lies on top.
		Panel.drawBackground(g, x + 3 - 1, y + height - 3 - infoBox.height - 6,
				infoBox.width + 2, infoBox.height + 8);
		g.setColor(6891547);
		g.fillRect(x, y, width, GraphicsUtils.fontHeight);
		TileMap.drawOutlinedText(g, 3149574, 13487565, new StringBuffer(
				Localizer.get("拥有金钱:")).append(
				GameState.inventory.money).toString(), x + width / 2, y,
				Graphics.TOP | Graphics.HCENTER);
		super.paintChildren(g, x, y);
		Panel.drawBorder(g, x + 3 - 1, y + height - 3 - infoBox.height - 6,
				infoBox.width + 2, infoBox.height + 8);
	}

	public final void enter() {
		final int top = 3 + GraphicsUtils.fontHeight + Layout.gap;
		listBox.x = 3;
		listBox.y = top;
		listBox.width = width - 6;
		listBox.height = height - top - InfoPanel.standardHeight
				- Layout.gap - 1;
		fillSellList();
		addChild(listBox);

		final int y = top + listBox.height + Layout.gap;

		infoBox.x = 3;
		infoBox.y = y + 1;
		infoBox.width = width - 6;
		infoBox.height = InfoPanel.standardHeight - 6;
		updateInfo();
		addChild(infoBox);
	}

	private void fillSellList() {
		// Rows and vector are cleared together so their indexes keep matching.
		listBox.clear();
		sellable.removeAllElements();
		for (int i = 0; i < GameState.inventory.cells.length; i += 1) {
			Cell cell;
			// Empty slots and items of type 10 or 7 are left out. The shown price is half the item
			// price by integer division: price 25 shows 12, then the count in brackets.
			if ((cell = GameState.inventory.cells[i]) != null && cell != null && cell.item.type != 10 && cell.item.type != 7) {
				sellable.addElement(cell);
				listBox.addItem(cell.item.getName(), new StringBuffer().append(
						cell.item.price / 2).append("(").append(
						cell.count).append(")").toString());
			}
		}
		// Runs after rebuilding because a sale can shorten the list.
		listBox.clampSelection();
		updateInfo();
	}

	private Cell getSelectedItem() {
		final int index = listBox.getSelectedIndex();
		// Returns null for an empty list or a selection outside its rows.
		if (sellable.size() == 0 || index < 0 || index >= sellable.size()) {
			return null;
		}
		return (Cell) sellable.elementAt(index);
	}

	private void updateInfo() {
		Cell cell;
		if ((cell = getSelectedItem()) == null) {
			infoBox.setText(null);
			return;
		}
		infoBox.setText(cell.item.getDescription());
	}

	public final boolean keyPressed(final int keyCode, final int gameAction) {
		infoBox.resetScroll();
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			listBox.moveUp();
			updateInfo();
			break;
		case Canvas.KEY_NUM5: {
			Cell selectedItem;
			if ((selectedItem = getSelectedItem()) != null) {
				int optionWidth = 100;
				int price = 0;
				int qty = 0;
				final int height = (GraphicsUtils.fontHeight + 2) * 3
						+ 6;
				final int x = this.parent.x
						+ (this.parent.width - optionWidth) / 2;
				final int y = this.parent.y
						+ (this.parent.height - height) / 2;
				final Graphics g = GameScreen.graphics;
				int tick = 0;
				int k;
				while (true) {
					tick = (tick + 1) % 20;
					final long start = System.currentTimeMillis();
					k = GameScreen.takePendingKey();
					switch (k) {
					case Canvas.KEY_NUM4:
						qty -= 1;
						if (qty < 0) {
							qty = 0;
						}
						// The total is halved after multiplying, so rounding happens once: 3 units
						// at 25 give 75/2 = 37, not 3*12 = 36.
						price = qty * selectedItem.item.price / 2;
						break;
					case -7:
						return false;
					case Canvas.KEY_NUM6:
						qty += 1;
						// The quantity cannot exceed the count held in the cell.
						if (qty > selectedItem.count) {
							qty = selectedItem.count;
						}
						price = qty * selectedItem.item.price / 2;
						break;
					case Canvas.KEY_NUM5: {
						boolean result = false;
						if (qty == 0) {
							result = false;
						} else {
							int retcode = 0;
							// Items are removed before gold is paid, so a negative return code
							// pays nothing and shows its message.
							if ((retcode = GameState.inventory
									.removeItem(selectedItem.item,
											qty)) < 0) {
								new MessageDialog2(
										GameState
												.getErrorMessage(retcode),
										2000L).run();
								result = false;
							} else {
								GameState.inventory
										.addGold(+price);
								new MessageDialog2(
										Localizer
												.get("卖出成功!"),
										2000L).run();
								// Rebuilds the rows before leaving so they match the changed
								// inventory.
								fillSellList();
								result = true;
							}
						}
						if (result) {
							return false;
						}
						break;
					}
					}
					int top = y + 3;
					// Each pass redraws the framed dialog with name, total, quantity and arrows,
					// flushes it, and paces to about 33 ms with at least 5 ms of sleep.
					GraphicsUtils.drawFrameMain(g, x - 5, top - 7,
							optionWidth + 10, GraphicsUtils.fontHeight
									* 3 + 10 + 10);
					GraphicsUtils.drawFrameMainBorder(g, x - 5, top - 7,
							optionWidth + 10, GraphicsUtils.fontHeight
									* 3 + 10 + 10);
					TileMap.drawOutlinedText(g, 0, 0x00FFffff,
							selectedItem.item.getName(), x
									+ (optionWidth >> 1),
							top, Graphics.TOP | Graphics.HCENTER);
					top += GraphicsUtils.fontHeight + 2;
					TileMap.drawOutlinedText(g, 3218182, 16769131, new StringBuffer()
							.append(price).append(" ").append(
									Localizer.get("两"))
							.toString(), x
							+ (optionWidth >> 1), top, Graphics.TOP | Graphics.HCENTER);
					top += GraphicsUtils.fontHeight + 2
							+ GraphicsUtils.fontHeight / 2 + 1;
					GraphicsUtils.drawNumber(g, SaveManager.numImage,
							qty, x + (optionWidth >> 1),
							top, Graphics.VCENTER | Graphics.HCENTER);
					GraphicsUtils.drawImage(g, SaveManager.arrowImage, Sprite.TRANS_NONE,
							x + 3 + 5 - tick / 4, top,
							Graphics.VCENTER | Graphics.LEFT);
					GraphicsUtils.drawImage(g, SaveManager.arrowImage, Sprite.TRANS_MIRROR,
							x + optionWidth - 3 - 5
									+ tick / 4, top, Graphics.VCENTER | Graphics.RIGHT);
					GameScreen.instance.flushGraphics();
					GraphicsUtils.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - start)));
				}
			}
			break;
		}
		case Canvas.KEY_NUM8:
			listBox.moveDown();
			updateInfo();
			break;
		}
		return false;
	}

	public final void load() {
	}

	public final void unload() {
	}
}
