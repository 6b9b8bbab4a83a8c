/*
 * Draws one party member's equipment screen: the hero's sprite, a column of equipment slots and a
 * box of attack or defence figures. Keys move between slots and heroes, and NUM5 opens a menu to
 * equip, remove or inspect the selected slot's item. heroIndex and slotIndex are the shared
 * selection read by paint, paintDetails, getSelectedItem and the menu actions. load must run
 * before paint or keyPressed because it creates heroSprite and the images they use. Equipping runs
 * its own blocking loop that reads keys, paints and flushes the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

public final class EquipPanel extends Screen {

	/**
	 * Starts at the font height; load raises it to the first slot icon's height when that icon is
	 * taller.
	 */
	private int rowHeight = GraphicsUtils.fontHeight;

	private Image[] icons = null;

	// selected from menu
	private int heroIndex = 0;
	/**
	 * Index into Player.slotKinds; the slot keys wrap it in both directions, so it stays within
	 * 0 to slotKinds.length - 1.
	 */
	private int slotIndex = 0;

	/**
	 * These draw the offensive box together with missDefImage below; missImage instead belongs to
	 * the defensive box. All are set by load and cleared by unload.
	 */
	private Image atkImage = null;
	private Image defImage = null;
	private Image comboImage = null;
	private Image critImage = null;
	private Image fanImage = null;
	private Image helpImage = null;
	private Image missImage = null;

	/**
	 * Icons for the defensive box, shown beside defImage and missImage.
	 */
	private Image defReturnImage = null;
	private Image defComboImage = null;
	private Image defCritImage = null;
	private Image defRebeatImage = null;
	private Image missDefImage = null;

	/**
	 * Counts 0 to 19, advancing once per paint. Frames 0 to 9 push the hero arrows 5 pixels
	 * inward, so the arrows step back and forth every 10 paints.
	 */
	private int animFrame = 0;

	/** Background of the comparison view and of the item dialogs */
	public Image backgroundImage = null;

	/**
	 * Sprite of the hero at heroIndex; loadHero rebuilds it whenever the hero changes.
	 */
	private Loader heroSprite = null;

	// vertical gap between two equipment slots
	private static int slotGap = (125 - Player.slotKinds.length * GraphicsUtils.fontHeight) / Player.slotKinds.length;

	/**
	 * Screen receives the two menu images loaded here.
	 */
	public EquipPanel() {
		super(GraphicsUtils.loadImage("/m_equip.png"), GraphicsUtils.loadImage("/m_equip_s.png"));
	}

	/**
	 * Nothing is prepared on entry; load sets up the resources.
	 */
	public final void enter() {
	}

	/**
	 * Returns without drawing when the selected party entry is null. Otherwise it draws the hero
	 * area, then the slots to the right of x + 90, then the stat box below them, and finally the
	 * child components.
	 */
	public final void paint(Graphics graphics, int x, int y) {
		Player hero;
		if ((hero = GameState.instance.party[heroIndex]) == null)
			return;

		// paint hero, with arrows when there is more than one hero
		{
			Player current;
			if ((current = GameState.instance.party[heroIndex]) != null) {
				animFrame = (animFrame + 1) % 20;
				// The offset is 5 for the first half of each 20-frame cycle and 0 for the second
				// half.
				int heroOffset = animFrame < 10 ? 5 : 0;
				int heroY = y + 90 - GraphicsUtils.fontHeight - 2;
				heroSprite.paint(graphics, x + current.spriteWidth, heroY + 18);
				// Arrows appear only when NUM4 and NUM6 can switch heroes; the right arrow is the
				// left image drawn mirrored.
				if (GameState.instance.party.length > 1) {
					graphics.drawImage(SaveManager.arrowImage, x + 3 + heroOffset, heroY,
							Graphics.BOTTOM | Graphics.LEFT);

					GraphicsUtils.drawImage(graphics,
							SaveManager.arrowImage, Sprite.TRANS_MIRROR, x + 90 + 3 - heroOffset, heroY, Graphics.BOTTOM
									| Graphics.RIGHT);
				}
			}
		}
		// The slot column's width leaves 90 pixels for the hero area and 5 for margins.
		paintEquipment(graphics, hero, x + 90 + 1, y + slotGap, width - 90
				- 2 - 3);

		paintDetails(graphics, hero, getSelectedItem(),
				x, y);

		paintChildren(graphics, x, y);
	}

	/**
	 * Slots 1 to 3 show the hero's defensive figures and every other slot shows the offensive
	 * ones. Both use a grid of three rows and two columns of icon plus number. Rows stack by icon
	 * height, and the right column starts half of width - 8 further right.
	 */
	private void paintDetails(Graphics graphics, Player hero,
			Item item, int x, int y) {
		if (slotIndex == 1 || slotIndex == 2 || slotIndex == 3) {
			// defensive values
			if (hero != null) {
				int w = width - 8;
				GraphicsUtils.drawRectOutline(graphics, x
						+ 3, y + 147
						- GraphicsUtils.fontHeight, w
						+ 3, height - 111
						- GraphicsUtils.fontHeight);
				// The first row sits 10 pixels below the outline's top edge (147 + 11 - 2 + 1
				// against 147), so the icons clear the outline.
				int top = y + 147 + 11 - GraphicsUtils.fontHeight - 2;
				int leftX1 = x + 14, rowY = top + 1;
				graphics.drawImage(defImage, leftX1, rowY, Graphics.TOP | Graphics.LEFT);
				// the number is placed by the attack icon's size
				GraphicsUtils.drawNumber(graphics, SaveManager.numImage, hero.getDefense(),
						leftX1 + atkImage.getWidth(), rowY + atkImage.getHeight() / 2, Graphics.VCENTER
								| Graphics.LEFT);
				int rightX1 = x + 14 + w / 2;
				graphics.drawImage(missImage, rightX1, rowY, Graphics.TOP
						| Graphics.LEFT);
				int rightNumX1 = rightX1 + missImage.getWidth();
				GraphicsUtils.drawNumber(graphics, SaveManager.numImage, hero.getDodgeChance(),
						rightNumX1, rowY + missImage.getHeight() / 2, Graphics.VCENTER
								| Graphics.LEFT);
				// The next row moves down by the height of the first row's left icon.
				rowY = rowY + defImage.getHeight();
				int leftX2 = x + 14;
				graphics.drawImage(defReturnImage, leftX2, rowY, Graphics.TOP
						| Graphics.LEFT);
				GraphicsUtils.drawNumber(graphics, SaveManager.numImage, hero.getDamageReturnResist(),
						leftX2 + defReturnImage.getWidth(), rowY + defReturnImage.getHeight() / 2, Graphics.VCENTER
								| Graphics.LEFT);
				int rightX2 = x + 14 + w / 2;
				graphics.drawImage(defComboImage, rightX2, rowY, Graphics.TOP
						| Graphics.LEFT);
				int rightNumX2 = rightX2 + defComboImage.getWidth();
				GraphicsUtils.drawNumber(graphics, SaveManager.numImage, hero.getComboResist(),
						rightNumX2,
						rowY + defComboImage.getHeight() / 2, Graphics.VCENTER
								| Graphics.LEFT);
				rowY = rowY + defComboImage.getHeight();
				int leftX3 = x + 14;
				graphics.drawImage(defRebeatImage, leftX3, rowY, Graphics.TOP
						| Graphics.LEFT);
				int leftNumX3 = leftX3 + defRebeatImage.getWidth();
				GraphicsUtils.drawNumber(graphics, SaveManager.numImage, hero.getCounterResist(),
						leftNumX3,
						rowY + defRebeatImage.getHeight() / 2, Graphics.VCENTER
								| Graphics.LEFT);

				int rightX3 = x + 14 + w / 2;
				graphics.drawImage(defCritImage, rightX3, rowY, Graphics.TOP
						| Graphics.LEFT);
				int rightNumX3 = rightX3 + defCritImage.getWidth();
				GraphicsUtils.drawNumber(graphics, SaveManager.numImage, hero.getCriticalResist(),
						rightNumX3,
						rowY + defCritImage.getHeight() / 2, Graphics.VCENTER
								| Graphics.LEFT);
			}
			return;
		}
		// Any slot outside 1 to 3 falls through to the offensive layout.
		if (hero == null)
			return;

		// offensive values
		final int w = width - 8;

		GraphicsUtils.drawRectOutline(graphics, x + 3, y
				+ 147 - GraphicsUtils.fontHeight, w + 3,
				height - 111 - GraphicsUtils.fontHeight);
		{
			final int top = y + 147 + 11 - GraphicsUtils.fontHeight - 2;
			int leftX1 = x + 14, rowY = top + 1;
			graphics.drawImage(atkImage, leftX1, rowY, Graphics.TOP
					| Graphics.LEFT);
			GraphicsUtils.drawNumber(graphics, SaveManager.numImage, hero.getAttack(),
					leftX1 + atkImage.getWidth(), rowY + atkImage.getHeight() / 2, Graphics.VCENTER
							| Graphics.LEFT);
			int rightX1 = x + 14 + w / 2;
			graphics.drawImage(missDefImage, rightX1, rowY, Graphics.TOP
					| Graphics.LEFT);
			int rightNumX1 = rightX1 + missDefImage.getWidth();
			GraphicsUtils.drawNumber(graphics, SaveManager.numImage, hero.getDamageBonus(),
					rightNumX1, rowY + missDefImage.getHeight() / 2, Graphics.VCENTER
							| Graphics.LEFT);
			rowY = rowY + atkImage.getHeight();
			int leftX2 = x + 14;
			graphics.drawImage(comboImage, leftX2, rowY, Graphics.TOP
					| Graphics.LEFT);

			GraphicsUtils.drawNumber(graphics, SaveManager.numImage, hero.getComboRate(),
					leftX2 + comboImage.getWidth(), rowY + comboImage.getHeight() / 2, Graphics.VCENTER
							| Graphics.LEFT);
			int rightX2 = x + 14 + w / 2;
			graphics.drawImage(critImage, rightX2, rowY, Graphics.TOP
					| Graphics.LEFT);
			int rightNumX2 = rightX2 + critImage.getWidth();

			GraphicsUtils.drawNumber(graphics, SaveManager.numImage, hero.getCriticalRate(),
					rightNumX2,
					rowY + critImage.getHeight() / 2, Graphics.VCENTER
							| Graphics.LEFT);
			rowY = rowY + comboImage.getHeight();
			int leftX3 = x + 14;
			graphics.drawImage(fanImage, leftX3, rowY, Graphics.TOP
					| Graphics.LEFT);
			int leftNumX3 = leftX3 + fanImage.getWidth();

			GraphicsUtils.drawNumber(graphics, SaveManager.numImage, hero.getCounterRate(),
					leftNumX3,
					rowY + fanImage.getHeight() / 2, Graphics.VCENTER
							| Graphics.LEFT);

			int rightX3 = x + 14 + w / 2;
			graphics.drawImage(helpImage, rightX3, rowY, Graphics.TOP
					| Graphics.LEFT);
			int rightNumX3 = rightX3 + helpImage.getWidth();

			GraphicsUtils.drawNumber(graphics, SaveManager.numImage, hero.getAssistRate(),
					rightNumX3,
					rowY + helpImage.getHeight() / 2, Graphics.VCENTER
							| Graphics.LEFT);
		}
	}

	/**
	 * Rows start slotGap below the panel top and advance by rowHeight + slotGap. With five slot
	 * kinds and a font 16 pixels high, slotGap is (125 - 80) / 5 = 9. items needs at least one
	 * entry per slot kind.
	 */
	private void paintEquipment(Graphics graphics, Player hero, int x,
			int y, int panelWidth) {
		Item[] items = hero.getSlots();

		for (int k = 0; k < Player.slotKinds.length; k++) {
			if (slotIndex == k) {
				drawItemSlot(graphics, x, y, panelWidth, rowHeight,
						items[k], k, true);
			} else
				drawItemSlot(graphics, x, y, panelWidth, rowHeight,
						items[k], k, false);
			y += rowHeight + slotGap;
		}
	}

	/**
	 * Draws the slot panel, then the item name centred in it, or the slot's icon at its left edge
	 * when the slot is empty. The selected slot is shifted 10 pixels left and drawn in yellow; the
	 * others are drawn in white.
	 */
	private void drawItemSlot(Graphics g, int x, int y, int width, int height,
			Item item, int slot, boolean selected) {
		if (selected) {
			// the selected slot is shifted to the left
			GraphicsUtils.drawPanel(g, x - 10, y, width, height);
			g.setColor(0xffff00);
			if (item != null) {
				g.drawString(item.getName(), x - 10 + width
						/ 2
						- GraphicsUtils.smallFont.stringWidth(item.getName()) / 2, y,
						Graphics.LEFT | Graphics.TOP);
			} else {
				// An empty slot shows no icon when load has not filled icons or when that icon did
				// not load.
				if (icons != null && icons[slot] != null)
					g.drawImage(icons[slot], x - 10, y
							+ height / 2, Graphics.LEFT | Graphics.VCENTER);
			}
		} else {
			GraphicsUtils.drawPanel(g, x, y, width, height);
			g.setColor(0xffffff);
			if (item != null) {
				g.drawString(item.getName(), x + width / 2
						- GraphicsUtils.smallFont.stringWidth(item.getName()) / 2, y,
						Graphics.LEFT | Graphics.TOP);
			} else {
				if (icons != null && icons[slot] != null)
					g.drawImage(icons[slot], x, y + height / 2,
							Graphics.LEFT | Graphics.VCENTER);
			}
		}
	}

	/**
	 * The choices are equip, remove, details and back. The actions below match the chosen label by
	 * its localized text, not by its position.
	 */
	private final static String[] menuLabels = {Localizer.get("装备"), Localizer.get("卸下"), Localizer.get("详细"), Localizer.get("返回")};

	/**
	 * Advances the hero sprite on every key and always returns false. NUM2 and NUM8 move the slot,
	 * and NUM4 and NUM6 move the hero; both wrap around.
	 */
	public final boolean keyPressed(int key, int gameAction) {
		heroSprite.tick();

		keys: switch (key) {
		case Canvas.KEY_NUM2: // previous slot
			// Adding slotKinds.length before the modulo keeps the result non-negative when
			// slotIndex is 0.
			slotIndex = (slotIndex - 1 + Player.slotKinds.length)
					% Player.slotKinds.length;
			break;
		case Canvas.KEY_NUM4: // previous hero
			if (GameState.instance.party.length > 1) {
				// Wraps from the first hero to the last; with 3 heroes, index 0 becomes 2.
				heroIndex = (heroIndex - 1 + GameState.instance.party.length)
						% GameState.instance.party.length;
				loadHero(heroIndex);
			}
			break;

		case Canvas.KEY_NUM5: // open the slot menu
		{
			ChoiceMenu menu;
			(menu = new ChoiceMenu(menuLabels, 4, 1, true)).run();
			// Only a result of 0 goes on to act on the chosen label; any other result leaves
			// everything unchanged.
			if (menu.getResult() == 0) {
				String s;
				if ((s = menu.getSelectedText()).equals(Localizer.get("装备"))) {
					Player hero = GameState.instance.party[heroIndex];

					byte type = Player.equipTypes[slotIndex];
					Vector list;
					// Candidates are the equipment findEquipment returns for this hero and the
					// slot's type, filtered by cleanList. A null or empty list shows a two-second
					// message, and the break leaves the switch.
					if ((list = Player.cleanList(GameState.instance.findEquipment(hero, type))) == null
							|| list.size() == 0) {
						new MessageDialog2(Localizer.get("无可选装备!"),
								2000L).run();
						break;
					}

					// The list rows follow the order of list, so itemList's selected index also
					// indexes list.
					ItemList itemList = new ItemList();
					for (int i = 0; i < list.size(); i++) {
						Item candidate = ((Cell) list.elementAt(i)).item;
						itemList.addItem(candidate.getName(), null);
					}
					// The list is placed over the slot column, right of the 90-pixel hero area,
					// and is five font rows tall.
					itemList.x = parent.x + 90;
					itemList.y = parent.y + 20 + 3;
					itemList.width = width - 90 - 3;
					itemList.height = GraphicsUtils.fontHeight * 5;

					int pressed = itemList.getSelectedIndex();
					Cell cell;
					// compareWith builds the dialog text for the highlighted candidate against the
					// item now in the slot.
					String text = (cell = (Cell) list
							.elementAt(pressed)).item
							.compareWith(getSelectedItem());

					final Graphics graphics = GameScreen.graphics;
					final int x = parent.x;
					final int y = parent.y + 20;

					// modal loop: pick one of the candidates
					for (long frameStart = 0L;;) {
						pressed = GameScreen.takePendingKey();

						frameStart = System.currentTimeMillis();

						switch (pressed) {

						// Key -7 leaves both this loop and the key handling without equipping
						// anything.
						case -7:
							break keys;
						// Moving the highlight recomputes the text so the next NUM5 compares the
						// new candidate.
						case Canvas.KEY_NUM2:
							itemList.moveUp();
							cell = (Cell) list.elementAt(itemList.getSelectedIndex());
							text = cell.item
									.compareWith(getSelectedItem());
							break;

						// Opens the comparison dialog with its own frame loop. However that loop
						// ends, the equip loop then ends through break keys.
						case Canvas.KEY_NUM5:
							HelpMenu compare = new HelpMenu(Localizer.get("装备")
									+ Localizer.get("对比"), text);
							FramePanel frame;

							(frame = new FramePanel(compare,
									GameScreen.offsetX, GameScreen.offsetY + 20, width,
									height)).background = backgroundImage;
							frame.show();
							Item item;
							for (;;) {
								frameStart = System
										.currentTimeMillis();
								pressed = GameScreen
										.takePendingKey();

								// Confirming with -6 or NUM5 checks two things in order. A type 5
								// item whose skill is found must be a skill the hero has, and an
								// item of type 1 to 4 must not need a level above the hero's.
								// Failing either check shows a message; passing both calls equip.
								if (pressed == -6 || pressed == Canvas.KEY_NUM5) {
									if (cell.item.type == 5
											&& (item = SaveManager
													.getItem(((Armor) cell.item).skillId)) != null
											&& !hero.hasSkill(item)) {
										new MessageDialog2(hero.name
												+ Localizer.get("未习得") + item.getName(), -1L)
												.run();
										frame.close();
										break;
									}
									// lvReq stays 0 for other item types, so they skip the level
									// check.
									byte lvReq = 0;
									if (cell.item.type == 2
											|| cell.item.type == 3
											|| cell.item.type == 4) {
										lvReq = ((Accessory) cell.item).requiredLevel;
									}
									if (cell.item.type == 1) {
										lvReq = ((LevelOption) cell.item)
												.getRequiredLevel();
									}
									if (lvReq > hero.level) {

										new MessageDialog2(hero.name
												+ Localizer.get("等级不够!"), -1L)
												.run();
										frame.close();
										break;
									}

									hero.equip(cell);
									frame.close();
									break;
								} else if (pressed == -7) {
									frame.close();
									break;
								} else if (pressed == Canvas.KEY_NUM2) {
									compare.textView.scrollUp();
								} else if (pressed == Canvas.KEY_NUM8) {
									compare.textView.scrollDown();
								}
								// This inner loop repaints only the dialog, not the list
								// underneath.
								frame.paintAtPosition(graphics);
								GameScreen.instance.flushGraphics();
								GraphicsUtils.sleep(Math
										.max(5L, (33L - (System
												.currentTimeMillis() - frameStart))));
							}

							break keys;

						case Canvas.KEY_NUM8:
							itemList.moveDown();
							cell = (Cell) list.elementAt(itemList.getSelectedIndex());
							text = cell.item
									.compareWith(getSelectedItem());
							break;

						default:

							break;
						}

						// The hero is ticked once per frame before the comparison view is painted.
						hero.tick();
						paintComparison(graphics, itemList, cell, x, y);
						GameScreen.instance.flushGraphics();

						GraphicsUtils.sleep(Math
								.max(5L, (33L - (System
										.currentTimeMillis() - frameStart))));
					}
				} else if (s.equals(Localizer.get("卸下"))) {
					// Removes the item from the slot at slotIndex.
					GameState.instance.party[heroIndex]
							.unequip(slotIndex);
				} else if (s.equals(Localizer.get("详细"))) {
					// Shows nothing when the slot is empty.
					Item item = GameState.instance.party[heroIndex]
							.getSlot((byte) slotIndex);
					if (item != null) {
						HelpMenu help = new HelpMenu(item.getName(),
								item.getDescription());
						FramePanel framePanel = new FramePanel(help,
								GameScreen.offsetX, GameScreen.offsetY + 20,
								width, height);
						// This dialog takes the parent's background, while the comparison dialog
						// uses backgroundImage.
						framePanel.background = this.parent.background;
						framePanel.run();
					}
				}
			}
		}
			break;
		case Canvas.KEY_NUM8: // next slot
			// Wraps from the last slot back to 0.
			slotIndex = (slotIndex + 1 + Player.slotKinds.length)
					% Player.slotKinds.length;
			break;
		case Canvas.KEY_NUM6: // next hero
			if (GameState.instance.party.length > 1) {
				heroIndex = (heroIndex + 1 + GameState.instance.party.length)
						% GameState.instance.party.length;
				loadHero(heroIndex);
			}
			break;
		}

		return false;
	}

	/** Paints the panel while a candidate item is compared with the equipped one. */
	private void paintComparison(Graphics graphics, ItemList itemList, Cell cell, int x, int y) {
		// Draws the background without its top 20 rows, anchored at the panel's bottom-right
		// corner.
		if (backgroundImage != null) {
			GraphicsUtils.drawImageRegion(graphics, backgroundImage, 0, 20, backgroundImage.getWidth(),
					backgroundImage.getHeight() - 20, Sprite.TRANS_NONE, x + width, y + height,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
		Player current;
		if ((current = GameState.instance.party[heroIndex]) != null) {
			animFrame = (animFrame + 1) % 20;
			int heroY = y + 90 - GraphicsUtils.fontHeight - 2;
			// The hero is drawn 18 pixels higher than in paint, with no switching arrows.
			heroSprite.paint(graphics, x + current.spriteWidth, heroY);
		}
		paintDetails(graphics, GameState.instance.party[heroIndex], cell.item, x, y);
		itemList.paint(graphics, itemList.x, itemList.y);
		paintChildren(graphics, x, y);
	}

	/**
	 * Ignores indexes outside the party; otherwise it builds a new sprite facing direction 0 and
	 * starts its animation.
	 */
	private void loadHero(int index) {
		if (index >= 0 && index < GameState.instance.party.length) {
			heroSprite = new Loader(
					GameState.instance.party[index].getSprite());
			heroSprite.setDirection(0);
			heroSprite.setAnimating(true);
		}
	}

	/**
	 * Must run before paint or keyPressed. It reads the five slot icons /i1.png to /i5.png and
	 * every stat icon from /i.pak.
	 */
	public final void load() {
		loadHero(heroIndex);

		ResourcePack pack = ResourcePack.open("/i.pak");
		icons = new Image[5];
		for (int i = 0; i < icons.length; i++)
			icons[i] = pack.getImage("/i" + (i + 1)
					+ ".png");
		// A 20-pixel icon with a 16-pixel font gives a row height of 20; a missing first icon
		// keeps the font height.
		rowHeight = icons[0] == null ? GraphicsUtils.fontHeight : Math.max(
				icons[0].getHeight(), GraphicsUtils.fontHeight);
		atkImage = pack.
				getImage("/atk.png");
		defImage = pack.
				getImage("/def.png");
		comboImage = pack.
				getImage("/cobomimg.png");
		critImage = pack.
				getImage("/crit.png");
		fanImage = pack.
				getImage("/fanimg.png");
		helpImage = pack.
				getImage("/helpImage.png");
		missImage = pack.
				getImage("/misshit.png");

		defReturnImage = pack.
				getImage("/defreturn.png");
		defComboImage = pack.
				getImage("/defcombom.png");
		defCritImage = pack.
				getImage("/defcrit.png");
		defRebeatImage = pack.
				getImage("/defrebeat.png");
		missDefImage = pack.
				getImage("/missdef.png");
	}

	/**
	 * After this, heroSprite is null, so paint and keyPressed need another load first.
	 */
	public final void unload() {
		icons = null;

		atkImage = null;
		defImage = null;
		comboImage = null;
		critImage = null;
		fanImage = null;
		helpImage = null;
		missImage = null;

		defReturnImage = null;
		defComboImage = null;
		defCritImage = null;
		defRebeatImage = null;
		missDefImage = null;
		heroSprite = null;
	}

	/**
	 * Looks the slot up through its kind in Player.slotKinds, so slotIndex must stay within that
	 * array.
	 */
	private Item getSelectedItem() {
		return GameState.instance.party[heroIndex].getSlot(Player.slotKinds[slotIndex]);
	}

}
