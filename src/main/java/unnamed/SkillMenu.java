/*
 * Skill picker that lists a player's entries with their level and cost, with the selected entry's
 * description shown below. When the player has the skill stored as item 806, costs are shown
 * doubled and the doubled cost is also checked against current mp. keyPressed returns true when
 * the menu should end. Pressing 5 on an affordable entry stores it for getChosen; -7 ends without
 * changing the choice.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class SkillMenu extends Screen {

	/** 可用的技能. */
	private Vector skills;

	private ItemList listBox;

	private InfoPanel infoBox;

	/** 选取的技能. */
	private InventoryEntry chosen;

	/** 选择技能的角色. */
	private Player player;

	public SkillMenu(final Player player) {
		super(Localizer.get("技能"));

		this.skills = null;
		this.listBox = new ItemList();
		this.infoBox = new InfoPanel();
		this.chosen = null;
		this.player = null;

		// The skills come from the player, so rows follow the order of player.getItems().
		if ((this.player = player) != null) {
			this.skills = player.getItems();
		}
	}

	public final InventoryEntry getChosen() {
		return chosen;
	}

	public final void paint(final Graphics g, final int left, final int top) {
		Panel.drawBackground(g, left + 2, top + listBox.height + 2, width - 3,
				infoBox.height + 6);
		super.paintChildren(g, left, top);
		Panel.drawBorder(g, left + 2, top + listBox.height + 2, width - 3, infoBox.height + 6);

	}

	private void updateInfo() {
		// With no entries, the panel's text is left unchanged.
		if (skills.size() > 0) {
			final InventoryEntry entry = (InventoryEntry) skills
					.elementAt(listBox.getSelectedIndex());
			infoBox.setText(entry.getDescription(this.player));
		}
	}

	public final void enter() {
		this.listBox.x = 3;
		this.listBox.y = 3;
		this.listBox.width = this.width - 6;
		this.listBox.height = this.height - 6 - Layout.gap
				- 40;
		for (int i = 0; i < skills.size(); i += 1) {
			final InventoryEntry entry = (InventoryEntry) skills
					.elementAt(i);
			// The cost is doubled by a left shift when item 806 is held; a cost of 15 shows as 30.
			if (player.hasSkill(SaveManager.getItem(806))) {
				listBox.addItem(new StringBuffer().append(entry.skill.getName()).append("(").append(entry.level)
						.append(Localizer.get("级")).append(")").toString(),
						new StringBuffer().append("")
								.append(entry.getCost() << 1).toString());
			} else {
				this.listBox.addItem(new StringBuffer().append(entry.skill.getName()).append("(").append(entry.level)
						.append(Localizer.get("级")).append(")").toString(),
						new StringBuffer().append("")
								.append(entry.getCost()).toString());
			}
		}
		addChild(listBox);

		final int y = 3 + listBox.height + Layout.gap;

		infoBox.x = 3;
		infoBox.y = y;
		infoBox.width = this.width - 6 - 4;
		infoBox.height = 40;
		addChild(infoBox);
		updateInfo();
	}

	public final boolean keyPressed(final int keyCode, final int gameAction) {
		boolean rc;
		infoBox.resetScroll();
		rc = false;
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			listBox.moveUp();
			updateInfo();
			break;
		case Canvas.KEY_NUM5:
			if (skills.size() > 0) {
				final InventoryEntry entry = (InventoryEntry) skills.elementAt(listBox.getSelectedIndex());
				// Both tests run in turn: the plain cost first, then the doubled cost when item
				// 806 is held. For example, cost 15 with 20 mp passes the first test and fails the
				// second.
				if (entry.getCost() > player.getCurrentMp()) {
					new MessageDialog2(Localizer
							.get("内力不足!"), 2000L).run();
					rc = false;
				} else if (player.hasSkill(SaveManager.getItem(806)) && entry.getCost() << 1 > player.getCurrentMp()) {
					new MessageDialog2(Localizer
							.get("内力不足!"), 2000L).run();
					rc = false;
				} else {
					this.chosen = entry;
					rc = true;
				}
			}
			break;
		case Canvas.KEY_NUM8:
			listBox.moveDown();
			updateInfo();
			break;
		// Ends the menu while chosen keeps its previous value, which is null unless an entry was
		// picked before.
		case -7:
			rc = true;
		}
		return rc;
	}

	public final void load() {
	}

	public final void unload() {
	}
}
