package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

public final class BookMenu extends Screen {
	private ItemList listPanel = new ItemList();
	private Vector books = new Vector();
	private InfoPanel detailPanel = new InfoPanel();
	private static int bottomHeight = GraphicsUtils.fontHeight * 3;
	private int selected = 0;
	private int rowHeight = 0;
	private Player[] characters = null;
	private Image[] smallIcons = null;
	private Image highlightIcon = null;
	private static String[] options = {
		Localizer.translate("学习"), Localizer.translate("详细"), Localizer.translate("返回")
	};

	public BookMenu() {
		super(GraphicsUtils.loadImage("/m_book.png"), GraphicsUtils.loadImage("/m_book_s.png"));
	}

	public final void enter() {
		int listTop = GraphicsUtils.fontHeight + 3 + Layout.gap;
		this.listPanel.x = 3;
		this.listPanel.y = listTop;
		this.listPanel.width = this.width - 6;
		// List fills the space between the header row and the bottom detail area, with spacing
		// above and below.
		this.listPanel.height = this.height - listTop - 3 - bottomHeight - Layout.gap;
		this.addChild(this.listPanel);
		int InfoPanelTop = listTop + this.listPanel.height + Layout.gap;
		this.detailPanel.x = 3 + 5;
		this.detailPanel.y = InfoPanelTop;
		this.detailPanel.width = this.width - 6 - 11;
		this.detailPanel.height = bottomHeight - 5;
		this.addChild(this.detailPanel);
		this.updateDetail();
	}

	private void refreshList() {
		this.books.removeAllElements();
		this.listPanel.clear();
		this.listPanel.resetSelection();
		// Replaces the vector cleared above with a fresh one for the current character; a null
		// result skips the sort below.
		this.books = GameScene.instance.getBooks(this.characters[this.selected]);
		Vector vec;
		if((vec = this.books) != null && vec.size() > 1)
			for(int i = 1; i < vec.size(); ++i){
				for(int j = vec.size() - 1; j >= i; --j){
					Cell elm1 = (Cell)vec.elementAt(j);
					Cell elm2 = (Cell)vec.elementAt(j - 1);
					if(elm1.item.getSortKey() < elm2.item.getSortKey()){
						vec.setElementAt(elm1, j - 1);
						vec.setElementAt(elm2, j);
					}
				}
			}
		// Row 0 is always the buy-potential entry, so list index i maps to books index i - 1.
		this.listPanel.addItem(Localizer.translate("购买潜能"), null);
		for (int i = 0; i < this.books.size(); ++i) {
			Cell cell = (Cell)this.books.elementAt(i);
			this.listPanel.addItem(cell.item.getName(), null);
		}
		this.updateDetail();
	}

	@Override
	public final void paint(Graphics g, int cx, int cy) {
		int rowTop = cx + 3;
		for (int i = 0; i < this.characters.length; ++i) {
			if (i == this.selected) {
				// Character rows are laid out along x using rowHeight, which load() derives from
				// the width.
				GraphicsUtils.drawImage(g, this.highlightIcon, 0, rowTop + this.rowHeight / 2, cy + 3, 17);
			}
			GraphicsUtils.drawImage(g, this.smallIcons[this.characters[i].selectedIndex], 0, rowTop + this.rowHeight / 2, 6 + cy - 1, 17);
			rowTop += this.rowHeight;
		}
		GraphicsUtils.drawPanel(g, cx + 2, cy + this.height - this.detailPanel.height - 6 - 11, this.width - 4, this.detailPanel.height + 17);
		super.paintChildren(g, cx, cy);
	}

	@Override
	public final boolean keyPressed(int keyCode, int keyState) {
		this.detailPanel.resetScroll();
		switch (keyCode) {
			case 50: {
				this.listPanel.moveUp();
				this.updateDetail();
				break;
			}
			case 52: {
				// Wraps to the last character when moving left from 0, then rebuilds the list for
				// that character.
				this.selected = (this.selected - 1 + this.characters.length) % this.characters.length;
				this.refreshList();
				break;
			}
			case 53: {
				if (this.listPanel.getSelectedIndex() == 0) {
					ServiceMenu.purchase(0);
					break;
				}
				if (this.books.size() == 0) {
					break;
				}
				ChoiceMenu choice = new ChoiceMenu(options,4,1,true);
				choice.run();
				if (choice.getResult() == 0) {
					String curChoice = choice.getSelectedText();
					if (curChoice.equals(Localizer.translate("学习"))) {
						Player target = this.characters[this.selected];
						// Selected row minus one, because row 0 is the buy entry; out-of-range
						// gives null.
						Cell cell = this.listPanel.getSelectedIndex() - 1 < this.books.size() && this.listPanel.getSelectedIndex() - 1 >= 0 ? (Cell)this.books.elementAt(this.listPanel.getSelectedIndex() - 1) : null;
						BookData book;
						Item mi;
						// Already knowing the taught item, or an item that cannot be found, counts
						// as already learned.
						if ((mi = SaveManager.getItem((book = (BookData)cell.item).itemId)) == null || target.hasItem(mi)) {
							new MessageDialog2(Localizer.translate(target.name + Localizer.translate("已习得此秘笈!")),-1L).run();
							break;
						}
						// A book with requiredRole equal to Player.unsetMarker can be learned by
						// any role.
						if (book.requiredRole != Player.unsetMarker && book.requiredRole != target.selectedIndex) {
							new MessageDialog2(target.name + Localizer.translate("不能学习此秘笈!"),-1L).run();
							break;
						}
						// Not enough potential also opens the purchase screen at once.
						if (book.cost > target.experience) {
							new MessageDialog2(target.name + Localizer.translate("潜能不足!"),-1L).run();
							ServiceMenu.purchase(0);
							break;
						}
						Item in;
						// A prerequisite is only checked when it exists.
						if ((in = SaveManager.getItem(book.prerequisiteId)) != null && !target.hasItem(in)) {
							new MessageDialog2(Localizer.translate(target.name + Localizer.translate("未习得") + in.getName()),-1L).run();
							break;
						}
						if (in != null && target.getItemCount(in) < book.prerequisiteLevel) {
							new MessageDialog2(Localizer.translate(target.name + Localizer.translate("的") + in.getName() + Localizer.translate("等级不够!")),-1L).run();
							break;
						}
						// Cost is deducted only after every check has passed.
						target.experience -= book.cost;
						Item lx;
						if ((lx = SaveManager.getItem(book.itemId)) == null) {
							mi = null;
						}
						else {
							// Type 8 items are added to the inventory as potions; type 9 are
							// learned as skills and stats recalculated.
							if (lx.type == 8) {
								target.addItem((Potion)lx, 1);
							}
							if (lx.type == 9) {
								target.learnSkill((Skill)lx);
								target.recalcStats();
							}
							mi = lx;
						}
						Item learned = mi;
						new MessageDialog2(target.name + Localizer.translate("学会了") + learned.getName(),2000L).run();
						// Rebuild so the list reflects the changed state of the character.
						this.refreshList();
						break;
					}
					if (curChoice.equals(Localizer.translate("详细"))) {
						Cell cell3 = this.listPanel.getSelectedIndex() - 1 < this.books.size() && this.listPanel.getSelectedIndex() - 1 >= 0 ? (Cell)this.books.elementAt(this.listPanel.getSelectedIndex() - 1) : null;
						if (cell3.item == null) {
							break;
						}
						HelpMenu menu;
						// Detail view shows the item's help text 20 pixels below the screen
						// offset, sized like this menu, over the parent's background.
						FramePanel mi = new FramePanel(menu = new HelpMenu(cell3.item.getName(), cell3.item.getDescription()), GameScreen.offsetX, GameScreen.offsetY + 20, this.width, this.height);
						mi.background = this.parent.background;
						mi.run();
					}
				}
				break;
			}
			case 54: {
				this.selected = (this.selected + 1 + this.characters.length) % this.characters.length;
				this.refreshList();
				break;
			}
			case 56: {
				this.listPanel.moveDown();
				this.updateDetail();
				break;
			}
		}
		return false;
	}

	private void updateDetail() {
		if (this.listPanel.getSelectedIndex() == 0) {
			// Row 0 shows the default hint instead of a book description.
			this.detailPanel.setText(Localizer.translate(Localizer.defaultHint));
		} else {
			Cell mi = this.listPanel.getSelectedIndex() - 1 < this.books.size() && this.listPanel.getSelectedIndex() - 1 >= 0 ? (Cell)this.books.elementAt(this.listPanel.getSelectedIndex() - 1) : null;
			if (mi != null) {
				this.detailPanel.setText(mi.item.getDescription());
			} else {
				this.detailPanel.setText("");
			}
		}
	}

	@Override
	public final void load() {
		// One small name image per role index 0-3; characters[i].roleIndex picks from these.
		this.smallIcons = new Image[4];
		for (int i = 0; i < this.smallIcons.length; ++i) {
			this.smallIcons[i] = GraphicsUtils.loadImage("/smallname" + i + ".png");
		}
		this.highlightIcon = GraphicsUtils.loadImage("snbg.png");
		this.characters = new Player[GameScene.instance.party.length];
		for (int i = 0; i < this.characters.length; ++i) {
			this.characters[i] = GameScene.instance.party[i];
		}
		// Divides width among party members, e.g. width 126 with 3 members gives rows of 40.
		this.rowHeight = (this.width - 6) / this.characters.length;
		this.refreshList();
	}

	@Override
	public final void unload() {
	}


}
