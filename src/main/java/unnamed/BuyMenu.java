/*
 * Shop screen that shows the player's money in a header, a list whose row 0 is a money exchange
 * entry followed by goods for sale, and an info panel with the selected entry's description. Goods
 * are resolved from item ids through SaveManager when the menu is built, so list row i maps to
 * goods index i-1. Pressing 5 on a good opens a blocking quantity dialog that polls keys and draws
 * in its own loop. The dialog ends on key -7, after a successful purchase, or after a successful
 * money exchange offered when money is short.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

public final class BuyMenu extends Screen {

	private ItemList listBox;

	/**
	 * Cells for the goods on offer, in the order of the given ids, each with count 0.
	 */
	private Vector goods;

	private InfoPanel infoBox;

	/** 兑换金钱时是否使用 12 号服务. */
	private boolean fromShop;

	private int animTick;

	/**
	 * Ids with no item in SaveManager are dropped, so later goods move up a row. A null array
	 * leaves only the exchange entry.
	 */
	public BuyMenu(final int[] itemIds) {
		super(Localizer.get("购买"));
		this.listBox = new ItemList();
		this.goods = new Vector();
		this.infoBox = new InfoPanel();
		this.fromShop = false;
		this.animTick = 0;

		if (itemIds != null) {
			for (int i = 0; i < itemIds.length; i += 1) {
				final Item item;
				if ((item = SaveManager.getItem(itemIds[i])) != null) {
					final Cell cell = new Cell();
					cell.item = item;
					cell.count = 0;
					goods.addElement(cell);
				}
			}
		}
	}

	/**
	 * Creates a buy menu whose money exchange entry uses service 12.
	 * 
	 * @param itemIds
	 *            item id
	 * @param fromShop
	 *            not read
	 */
	public BuyMenu(final int[] itemIds, final boolean fromShop) {
		super(Localizer.get("购买"));
		this.listBox = new ItemList();
		this.goods = new Vector();
		this.infoBox = new InfoPanel();
		this.fromShop = false;
		this.animTick = 0;

		// Set after the default, whatever the argument, so the exchange row uses service 12
		// instead of 1.
		this.fromShop = true;
		if (itemIds != null) {
			for (int i = 0; i < itemIds.length; i += 1) {
				final Item item;
				if ((item = SaveManager.getItem(itemIds[i])) != null) {
					final Cell cell = new Cell();
					cell.item = item;
					cell.count = 0;
					goods.addElement(cell);
				}
			}
		}
	}

	/**
	 * Draws the info panel background first, then the header bar with the money, then the
	 * children. The panel border comes last so it lies on top of the children.
	 */
	public final void paint(final Graphics g, final int left, final int top) {
		Panel.drawBackground(g, left + 3 - 1, top + height - 3
				- infoBox.height - 6, infoBox.width + 8,
				infoBox.height + 7);
		this.animTick = (this.animTick + 1) % 20;
		g.setColor(6891547);
		g.fillRect(left, top, width, GraphicsUtils.fontHeight);
		TileMap.drawOutlinedText(g, 3149574, 13487565, new StringBuffer(Localizer
			.get("拥有金钱:")).append(GameState.inventory.money).toString(), left
			+ (width >> 1), top, Graphics.TOP | Graphics.HCENTER);
		super.paintChildren(g, left, top);
		Panel.drawBorder(g, left + 3 - 1, top + height - 3
				- infoBox.height - 6, infoBox.width + 8,
				infoBox.height + 7);
	}

	public final void enter() {
		// The list starts below the header line and takes the height left after the info panel and
		// the gaps.
		int y = 3 + GraphicsUtils.fontHeight + Layout.gap;
		listBox.x = 3;
		listBox.y = y;
		listBox.width = width - 6;
		listBox.height = height - y - InfoPanel.standardHeight
				- Layout.gap - 5;
		// Row 0 has no price column; goods follow from row 1.
		listBox.addItem(Localizer.get("兑换金钱"), null);
		for (int i = 0; i < this.goods.size(); i += 1) {
			final Cell cell = (Cell) goods.elementAt(i);
			listBox.addItem(cell.item.getName(), new StringBuffer().append("").append(cell.item.price).toString());
		}
		addChild(listBox);

		y += listBox.height + Layout.gap;

		infoBox.x = 4;
		infoBox.y = y + 3;
		infoBox.width = width - 6 - 6;
		infoBox.height = InfoPanel.standardHeight - 3;
		updateInfo();
		addChild(infoBox);
	}

	private Cell getSelectedGood() {
		int index = listBox.getSelectedIndex();
		// Subtracting 1 skips the exchange row, so row 0 gives -1 and the method returns null.
		index -= 1;
		if (goods.size() == 0 || index < 0 || index >= goods.size()) {
			return null;
		}
		return (Cell) goods.elementAt(index);
	}

	private void updateInfo() {
		if (listBox.getSelectedIndex() == 0) {
			infoBox.setText(ServiceMenu.itemNames[1]);
		} else {
			Cell cell;
			if ((cell = getSelectedGood()) == null) {
				infoBox.setText(null);
			} else {
				infoBox.setText(cell.item.getDescription());
			}
		}
	}

	public final boolean keyPressed(final int keyCode, final int gameAction) {
		infoBox.resetScroll();
		int price = 0;
		Cell selectedItem;
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			listBox.moveUp();
			updateInfo();
			break;
		case Canvas.KEY_NUM5:
			if (listBox.getSelectedIndex() == 0) {
				if (fromShop) {
					ServiceMenu.purchase(12);
				} else {
					ServiceMenu.purchase(1);
				}
			} else if ((selectedItem = getSelectedGood()) != null) {
				int optionWidth = 100;
				int qty = 0;
				int maxQty = 99;
				// Items of type 1 can be bought only one at a time; others up to 99.
				if (selectedItem.item.type == 1) {
					maxQty = 1;
				}
				// The dialog fits three text lines plus padding, is a fixed 100 wide, and is
				// centred in the parent screen.
				final int height = (GraphicsUtils.fontHeight + 2) * 3 + 6;
				final int x = this.parent.x + (this.parent.width - optionWidth) / 2;
				final int y = this.parent.y + (this.parent.height - height) / 2;
				final Graphics g = GameScreen.graphics;
				int tick = 0;
				int k;
				// Each pass takes one pending key, updates quantity and price, and redraws the
				// dialog over the screen. The loop aims at about 33 ms per pass and sleeps at
				// least 5 ms.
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
						// The total is recalculated on each change; for example, 3 units at 25
						// give 75.
						price = qty * selectedItem.item.price;
						break;
					case -7:
						return false;
					case Canvas.KEY_NUM6:
						qty += 1;
						if (qty > maxQty) {
							qty = maxQty;
						}
						price = qty * selectedItem.item.price;
						break;
					case Canvas.KEY_NUM5: {
						boolean result = false;
						// Confirming a quantity of 0 does nothing and keeps the dialog open.
						if (qty == 0) {
							result = false;
						} else if (price > GameState.inventory.money) {
							new MessageDialog2(Localizer
									.get("银两不足!"), 2000L).run();
							// When money is short, exchange service 1 is offered. If it succeeds,
							// the parent screen is closed and the handler returns.
							if (ServiceMenu.purchase(1)) {
								parent.close();
								return false;
							}
							result = false;
						} else {
							final Item item = selectedItem.item;
							int retcode = 0;
							// Items are added before money is taken, so a negative return code
							// from addItem leaves the gold untouched and shows its message.
							if ((retcode = GameState.inventory
									.addItem(item, qty)) < 0) {
								new MessageDialog2(
										GameState
												.getErrorMessage(retcode),
										2000L).run();
								result = false;
							} else {
								GameState.inventory
										.addGold(-price);
								new MessageDialog2(
										Localizer
												.get("购买成功!"),
										2000L).run();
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
					GraphicsUtils.drawFrameMain(g, x - 8, y - 9,
							optionWidth + 16,
							height + 10 + 8);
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
					// tick/4 runs from 0 to 4, so each arrow moves up to 4 pixels in and out as an
					// animation.
					GraphicsUtils.drawImage(g, SaveManager.arrowImage, Sprite.TRANS_NONE,
							x + 3 + 5 - tick / 4, top,
							Graphics.VCENTER | Graphics.LEFT);
					GraphicsUtils.drawImage(g, SaveManager.arrowImage, Sprite.TRANS_MIRROR,
							x + optionWidth - 3 - 5
									+ tick / 4, top, Graphics.VCENTER | Graphics.RIGHT);
					GraphicsUtils.drawFrameMainBorder(g, x - 8, y - 9,
							optionWidth + 16, height + 18);
					GameScreen.instance.flushGraphics();
					GraphicsUtils.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - start)));
				}
			}
			break;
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
