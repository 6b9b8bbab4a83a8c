/*
 * Lets the player pick one inventory item of type 6, listing names with counts and showing the
 * selected description below. keyPressed returns true when the menu should end. On 5 with an item
 * present it stores the chosen BagItem for getSelected; on -7 it ends without a new choice.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class ItemListMenu extends Screen {

	/** List[Cell]. */
	private Vector items;

	private ItemList listBox;

	private InfoPanel infoBox;

	/** 选中的物品. */
	private BagItem selected;

	public ItemListMenu() {
		super(Localizer.get("物品"));

		this.items = null;
		this.listBox = new ItemList();
		this.infoBox = new InfoPanel();
		this.selected = null;

		// The vector is taken once here, and enter builds one row per element, so row i is element
		// i.
		this.items = GameState.inventory.getItemsOfType(6);
	}

	public final BagItem getSelected() {
		return selected;
	}

	public final void paint(final Graphics g, final int left, final int top) {
		Panel.drawBackground(g, left + 2, top + listBox.height + 2, width - 3,
				infoBox.height + 6);
		super.paintChildren(g, left, top);
		Panel.drawBorder(g, left + 2, top + listBox.height + 2, width - 3, infoBox.height + 6);
	}

	private void updateInfo() {
		// With no items, the panel's text is left unchanged.
		if (items.size() > 0) {
			// The selected index is used directly, since rows map one to one onto the vector.
			final Cell cell = (Cell) items.elementAt(listBox.getSelectedIndex());
			infoBox.setText(cell.item.getDescription());
		}
	}

	/**
	 * 当前菜单显示出来的时候
	 */
	public final void enter() {
		listBox.x = 3;
		listBox.y = 3;
		listBox.width = width - 6;
		listBox.height = height - 6 - Layout.gap - 40;
		for (int i = 0; i < items.size(); i += 1) {
			final Cell cell = (Cell) items.elementAt(i);
			this.listBox.addItem(cell.item.getName(), String
					.valueOf(cell.count));
		}
		addChild(listBox);

		final int y = 3 + listBox.height + Layout.gap;

		infoBox.x = 3;
		infoBox.y = y;
		infoBox.width = width - 6;
		infoBox.height = 40;
		addChild(infoBox);
		updateInfo();
	}

	public final boolean keyPressed(final int keyCode, final int gameAction) {
		infoBox.resetScroll();
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			listBox.moveUp();
			updateInfo();
			break;
		case Canvas.KEY_NUM5:
			if (items.size() > 0) {
				// The cell's item is cast to BagItem and kept for getSelected.
				selected = (BagItem) ((Cell) items.elementAt(listBox.getSelectedIndex()))
						.item;
				return true;
			}
			break;
		case Canvas.KEY_NUM8:
			listBox.moveDown();
			updateInfo();
			break;
		case -7:
			return true;
		}
		return false;
	}

	public final void load() {
	}

	public final void unload() {
	}
}
