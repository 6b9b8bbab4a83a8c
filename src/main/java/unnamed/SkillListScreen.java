/*
 * Lists the skills one meridian teaches above a description box for the highlighted entry. Each
 * label is either a localized learned marker or the level at which the skill is learned. enter
 * builds the labels, sizes the list and panel from width and height (which must already be set)
 * and adds both as children. Keys 2 and 8 move selectedIndex and the list together, with
 * wraparound.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SkillListScreen extends Screen {
    private ItemList listBox = new ItemList();

    private InfoPanel descBox = new InfoPanel();

    private String[] itemLabels = null;

    private Player hero = null;

    private Cell[] skills = null;

    private int selectedIndex = 0;
    private int panelHeight = 0;

    public SkillListScreen(String title, Player hero, Cell[] skills) {
        super(title);
        GraphicsUtils.smallFont
                .stringWidth(Localizer.localize("\u5916\u7ecf\u8109"));
        this.hero = hero;
        this.skills = skills;
    }

    public final void paint(Graphics g, int ox, int oy) {
        GraphicsUtils.drawPanel(g, ox + 3, oy + height - panelHeight - 14,
                width - 6, panelHeight + 15);
        paintChildren(g, ox, oy);
    }

    public final void enter() {
        itemLabels = new String[skills.length];
        for (int i = 0; i < skills.length; i++) {
            // Skills the hero already has get the learned marker; others show the level stored in
            // the cell's count.
            if (hero.hasSkill(skills[i].item))
                itemLabels[i] = Localizer.localize("\u5df2\u4e60\u5f97");
            else
                itemLabels[i] = Localizer.localize(skills[i].count + "\u7ea7" + "\u4e60\u5f97");
        }
        // The description panel is three font lines high.
        panelHeight = GraphicsUtils.fontHeight * 3;
        listBox.x = 3;
        listBox.y = 3;
        listBox.width = width - 6;
        listBox.height = height - panelHeight - 3 - Layout.gap;
        fillList();
        addChild(listBox);
        descBox.x = 7;
        descBox.y = height - panelHeight - 4;
        descBox.width = width - 6 - 12;
        descBox.height = panelHeight - 6 - 2;
        addChild(descBox);
        updateDescription();
    }

    private void fillList() {
        listBox.clear();
        for (int i = 0; i < skills.length; i++) {
            Cell cell = skills[i];
            listBox.addItem(cell.item.getName(), itemLabels[i]);
        }
    }

    private void updateDescription() {
        // Reads skills[selectedIndex], so the array must hold at least one cell.
        Item item = skills[selectedIndex].item;
        if (item == null) descBox.setText("");
        else descBox.setText(item.getDescription());
    }

    public final boolean keyPressed(int keyCode, int gameAction) {
        descBox.resetScroll();
        switch (keyCode) {
            case Canvas.KEY_NUM2: // previous entry
                // selectedIndex wraps the same way listBox moves, and the two must stay in step
                // for the description to match the highlighted row.
                selectedIndex = (selectedIndex - 1 + skills.length) % skills.length;
                listBox.moveUp();
                updateDescription();
                break;
            case Canvas.KEY_NUM8: // next entry
                selectedIndex = (selectedIndex + 1 + skills.length) % skills.length;
                listBox.moveDown();
                updateDescription();
                break;
            default:
                break;
        }
        return false;
    }

    public final void load() {
    }

    public final void unload() {
    }
}
