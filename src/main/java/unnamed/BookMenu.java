/*
 * Lets the player pick a party member and spend that member's potential on books. load copies the
 * party and icons. refreshList then fetches the selected member's books from GameScene, sorts them
 * and fills the list, and updateDetail mirrors the highlighted row in the detail panel.
 * refreshList puts one purchase row first, so list row i maps to books element i - 1, a shift
 * repeated in updateDetail and keyPressed. Left and right cycle members and up and down move the
 * list; fire either opens the purchase service or a menu to learn a book or read its description.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

public final class BookMenu extends Screen {
	private ItemList listPanel = new ItemList();
	private Vector books = new Vector();
	private InfoPanel detailPanel = new InfoPanel();
	/**
	 * The detail area is three font lines tall; enter subtracts it from the list height so the two
	 * panels stack without overlap.
	 */
	private static int bottomHeight = GraphicsUtils.fontHeight * 3;
	private int selected = 0;
	private int columnWidth = 0;
	private Player[] characters = null;
	private Image[] smallIcons = null;
	private Image highlightIcon = null;
	/**
	 * These are the choice labels; keyPressed identifies the picked entry by comparing its text
	 * with the same translated strings, not by its position.
	 */
	private static String[] options = {
		Localizer.translate("学习"), Localizer.translate("详细"), Localizer.translate("返回")
	};

	public BookMenu() {
		super(GraphicsUtils.loadImage("/m_book.png"), GraphicsUtils.loadImage("/m_book_s.png"));
	}

	public final void enter() {
		// Layout example with fontHeight 16, gap 2 and height 200: listTop is 21, the list is 200
		// - 21 - 3 - 48 - 2 = 126 tall, and the detail panel starts at 21 + 126 + 2 = 149.
		int listTop = GraphicsUtils.fontHeight + 3 + Layout.gap;
		this.listPanel.x = 3;
		this.listPanel.y = listTop;
		this.listPanel.width = this.width - 6;
		this.listPanel.height = this.height - listTop - 3 - bottomHeight - Layout.gap;
		this.addChild(this.listPanel);
		int detailTop = listTop + this.listPanel.height + Layout.gap;
		this.detailPanel.x = 3 + 5;
		this.detailPanel.y = detailTop;
		this.detailPanel.width = this.width - 6 - 11;
		this.detailPanel.height = bottomHeight - 5;
		this.addChild(this.detailPanel);
		// Fills the detail panel for the current selection so it is not blank on entry.
		this.updateDetail();
	}

	private void refreshList() {
		// The list and its selection are cleared before the refill, so no row or index from the
		// previous member survives.
		this.books.removeAllElements();
		this.listPanel.clear();
		this.listPanel.resetSelection();
		this.books = GameScene.instance.getBooks(this.characters[this.selected]);
		// Bubble sort, ascending by getSortKey. Each pass walks from the end and swaps adjacent
		// out-of-order cells, so the smallest remaining key rises to position i - 1. Only a strict
		// less-than swaps, so equal keys keep their order. Keys 5, 2, 7 become 2, 5, 7 after the
		// first pass.
		if(this.books != null && this.books.size() > 1)
			for(int i = 1; i < this.books.size(); ++i){
				for(int j = this.books.size() - 1; j >= i; --j){
					Cell elm1 = (Cell)this.books.elementAt(j);
					Cell elm2 = (Cell)this.books.elementAt(j - 1);
					if(elm1.item.getSortKey() < elm2.item.getSortKey()){
						this.books.setElementAt(elm1, j - 1);
						this.books.setElementAt(elm2, j);
					}
				}
			}
		// Row 0 is the purchase entry, which puts every book at list row index + 1.
		this.listPanel.addItem(Localizer.translate("购买潜能"), null);
		for (int i = 0; i < this.books.size(); ++i) {
			Cell cell = (Cell)this.books.elementAt(i);
			this.listPanel.addItem(cell.item.getName(), null);
		}
		// Re-reads the selection after the rebuild so the detail text matches the new list.
		this.updateDetail();
	}

	@Override
	public final void paint(Graphics g, int cx, int cy) {
		int columnX = cx + 3;
		for (int i = 0; i < this.characters.length; ++i) {
			if (i == this.selected) {
				// Character columns are laid out along x using columnWidth, which load() derives from
				// the width.
				GraphicsUtils.drawImage(g, this.highlightIcon, Sprite.TRANS_NONE, columnX + this.columnWidth / 2, cy + 3, Graphics.TOP | Graphics.HCENTER);
			}
			// Each member's icon is picked by roleIndex from the four images load reads, and the
			// highlight drawn before it sits underneath. With columnWidth 40, member 1 is centred
			// at cx + 3 + 40 + 20 = cx + 63.
			GraphicsUtils.drawImage(g, this.smallIcons[this.characters[i].roleIndex], Sprite.TRANS_NONE, columnX + this.columnWidth / 2, 6 + cy - 1, Graphics.TOP | Graphics.HCENTER);
			columnX += this.columnWidth;
		}
		// The frame behind the detail panel is 17 pixels taller than the panel, so it surrounds
		// the text area.
		GraphicsUtils.drawPanel(g, cx + 2, cy + this.height - this.detailPanel.height - 6 - 11, this.width - 4, this.detailPanel.height + 17);
		super.paintChildren(g, cx, cy);
	}

	@Override
	public final boolean keyPressed(int keyCode, int keyState) {
		// Every key resets the detail scroll, even a key that changes nothing else.
		this.detailPanel.resetScroll();
		switch (keyCode) {
			case Canvas.KEY_NUM2: {
				this.listPanel.moveUp();
				this.updateDetail();
				break;
			}
			case Canvas.KEY_NUM4: {
				// Wraps backwards: with 3 members, 0 becomes (0 - 1 + 3) % 3 = 2, and refreshList
				// then loads that member's books.
				this.selected = (this.selected - 1 + this.characters.length) % this.characters.length;
				this.refreshList();
				break;
			}
			case Canvas.KEY_NUM5: {
				// Row 0 opens the purchase service directly instead of the choice menu.
				if (this.listPanel.getSelectedIndex() == 0) {
					ServiceMenu.purchase(0);
					break;
				}
				// With no books only the purchase row exists, so there is nothing to learn or
				// inspect.
				if (this.books.size() == 0) {
					break;
				}
				ChoiceMenu choice = new ChoiceMenu(options,4,1,true);
				choice.run();
				if (choice.getResult() == 0) {
					String curChoice = choice.getSelectedText();
					if (curChoice.equals(Localizer.translate("学习"))) {
						Player target = this.characters[this.selected];
						Cell cell = this.listPanel.getSelectedIndex() - 1 < this.books.size() && this.listPanel.getSelectedIndex() - 1 >= 0 ? (Cell)this.books.elementAt(this.listPanel.getSelectedIndex() - 1) : null;
						BookData book;
						Item taught;
						// The checks run in this order: the book's item exists and is not yet
						// known; the role matches, with unsetMarker allowing any role; potential
						// covers the cost; and any prerequisite is known and at least
						// prerequisiteLevel. The first failure shows a message and leaves
						// potential untouched.
						if ((taught = SaveManager.getItem((book = (BookData)cell.item).itemId)) == null || target.hasSkill(taught)) {
							new MessageDialog2(Localizer.translate(target.name + Localizer.translate("已习得此秘笈!")),-1L).run();
							break;
						}
						if (book.requiredRole != Player.unsetMarker && book.requiredRole != target.roleIndex) {
							new MessageDialog2(target.name + Localizer.translate("不能学习此秘笈!"),-1L).run();
							break;
						}
						// Too little potential also opens the purchase service so the player can
						// top up before retrying.
						if (book.cost > target.potential) {
							new MessageDialog2(target.name + Localizer.translate("潜能不足!"),-1L).run();
							ServiceMenu.purchase(0);
							break;
						}
						Item prerequisite;
						if ((prerequisite = SaveManager.getItem(book.prerequisiteId)) != null && !target.hasSkill(prerequisite)) {
							new MessageDialog2(Localizer.translate(target.name + Localizer.translate("未习得") + prerequisite.getName()),-1L).run();
							break;
						}
						if (prerequisite != null && target.getActiveSkillLevel(prerequisite) < book.prerequisiteLevel) {
							new MessageDialog2(Localizer.translate(target.name + Localizer.translate("的") + prerequisite.getName() + Localizer.translate("等级不够!")),-1L).run();
							break;
						}
						// The cost is taken here. Type 8 items are granted through addActiveSkill
						// at level 1, and type 9 items through learnSkill followed by recalcStats,
						// so derived stats include the new skill.
						target.potential -= book.cost;
						Item learnedItem;
						if ((learnedItem = SaveManager.getItem(book.itemId)) == null) {
							taught = null;
						}
						else {
							if (learnedItem.type == 8) {
								target.addActiveSkill((Potion)learnedItem, 1);
							}
							if (learnedItem.type == 9) {
								target.learnSkill((Skill)learnedItem);
								target.recalcStats();
							}
							taught = learnedItem;
						}
						new MessageDialog2(target.name + Localizer.translate("学会了") + taught.getName(),2000L).run();
						// Rebuilds the list so it shows what GameScene reports for the member
						// after learning.
						this.refreshList();
						break;
					}
					if (curChoice.equals(Localizer.translate("详细"))) {
						Cell cell = this.listPanel.getSelectedIndex() - 1 < this.books.size() && this.listPanel.getSelectedIndex() - 1 >= 0 ? (Cell)this.books.elementAt(this.listPanel.getSelectedIndex() - 1) : null;
						if (cell.item == null) {
							break;
						}
						HelpMenu menu;
						// The description opens as a HelpMenu inside a FramePanel the size of this
						// screen, placed 20 pixels below the screen offset and using the parent's
						// background.
						FramePanel framePanel = new FramePanel(menu = new HelpMenu(cell.item.getName(), cell.item.getDescription()), GameScreen.offsetX, GameScreen.offsetY + 20, this.width, this.height);
						framePanel.background = this.parent.background;
						framePanel.run();
					}
				}
				break;
			}
			case Canvas.KEY_NUM6: {
				this.selected = (this.selected + 1 + this.characters.length) % this.characters.length;
				this.refreshList();
				break;
			}
			case Canvas.KEY_NUM8: {
				this.listPanel.moveDown();
				this.updateDetail();
				break;
			}
		}
		return false;
	}

	private void updateDetail() {
		// Row 0 shows the generic hint; any other row shows the description of books element row -
		// 1, and an index outside books clears the text.
		if (this.listPanel.getSelectedIndex() == 0) {
			this.detailPanel.setText(Localizer.translate(Localizer.defaultHint));
		} else {
			Cell cell = this.listPanel.getSelectedIndex() - 1 < this.books.size() && this.listPanel.getSelectedIndex() - 1 >= 0 ? (Cell)this.books.elementAt(this.listPanel.getSelectedIndex() - 1) : null;
			if (cell != null) {
				this.detailPanel.setText(cell.item.getDescription());
			} else {
				this.detailPanel.setText("");
			}
		}
	}

	@Override
	public final void load() {
		// Loads four name icons, which paint indexes by each member's roleIndex.
		this.smallIcons = new Image[4];
		for (int i = 0; i < this.smallIcons.length; ++i) {
			this.smallIcons[i] = GraphicsUtils.loadImage("/smallname" + i + ".png");
		}
		this.highlightIcon = GraphicsUtils.loadImage("snbg.png");
		// Copies the party references into a separate array; the Player objects themselves are
		// shared, so learning changes the party members directly.
		this.characters = new Player[GameScene.instance.party.length];
		for (int i = 0; i < this.characters.length; ++i) {
			this.characters[i] = GameScene.instance.party[i];
		}
		// Divides width among party members, e.g. width 126 with 3 members gives columns of 40.
		this.columnWidth = (this.width - 6) / this.characters.length;
		this.refreshList();
	}

	@Override
	public final void unload() {
	}


}
