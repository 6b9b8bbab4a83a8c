/*
 * Shows the player's bag as three tabbed lists, with a scrolling description box under the list
 * for the selected row. enter sizes and attaches the list and the detail panel. reloadItems
 * refills the items vector and the list rows together whenever the tab changes, so row i of
 * itemList describes element i of items. keyPressed moves the selection or switches tabs. On the
 * select key it opens a ChoiceMenu whose chosen text decides whether the item is used, shown in
 * detail or discarded, and after rows change updateDescription brings the detail text back in line
 * with the selection.
 */
package unnamed;

import game.GameScreen;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BagPanel extends Screen
{
    private ItemList itemList = new ItemList();
    private Vector items = new Vector();
    private InfoPanel detailPanel = new InfoPanel();
    /**
     * Room for three font lines plus 10 pixels of padding. enter derives both the list height and
     * the detail panel height (footerHeight - 10) from it.
     */
    private static int footerHeight = (GraphicsUtils.fontHeight * 3) + 10;
    /**
     * Index into tabNames of the open tab. The left and right keys wrap it modulo tabNames.length,
     * so it stays in 0..2.
     */
    private int tabIndex = 0;
    /**
     * Set in enter and used by paint to centre each tab label in an equal slot.
     */
    private int tabWidth = 0;
    /**
     * The three tab labels. reloadItems and keyPressed choose behaviour by comparing the current
     * label with freshly localized strings, so these must be looked up with the same keys.
     */
    private static final String[] tabNames = 
    { Localizer.get("药"), Localizer.get("装备"), Localizer.get("特殊") };
    /**
     * Offered only for items on the first tab; this is the only option set that contains the use
     * entry.
     */
    private static String[] itemMenuOptions = 
    {
        Localizer.get("使用"), Localizer.get("详细"), Localizer.get("丢弃"),
        Localizer.get("返回")
    };
    /**
     * Offered on the second tab. It has no use entry, so the use branch in keyPressed can't be
     * reached from here.
     */
    private static String[] reducedMenuOptions = 
    {
        Localizer.get("详细"), Localizer.get("返回"), Localizer.get("丢弃")
    };

    public BagPanel()
    {
        super(GraphicsUtils.loadImage("/m_bag.png"),
              GraphicsUtils.loadImage("/m_bag_s.png"));
    }

    /**
     * Lays out the children from the panel's size. With fontHeight 12, Layout.gap 2 and height
     * 200: bodyTop = 17, footerHeight = 46, listHeight = 200-17-3-46-2 = 132, and the detail panel
     * sits at y = 17+132+2+6 = 157 with height 36.
     */
    public final void enter()
    {
        int bodyTop   = 3 + GraphicsUtils.fontHeight + Layout.gap;
        int listWidth = width - 6;
        int listHeight = height - bodyTop - 3 - footerHeight - Layout.gap;

        reloadItems();
        itemList.x = 3;
        itemList.y = bodyTop;
        itemList.width = listWidth;
        itemList.height = listHeight;
        addChild(itemList);

        int detailTop    = bodyTop + listHeight + Layout.gap;
        detailPanel.x = 8;
        detailPanel.y = detailTop + 6;
        detailPanel.width = width - 6 - 11;
        detailPanel.height = footerHeight - 10;
        addChild(detailPanel);

        updateDescription();
        // Splits the inner width (6 pixels of margin) equally, e.g. width 176 gives 170/3 = 56
        // pixels per tab.
        tabWidth = (width - 6) / tabNames.length;
    }

    private void reloadItems()
    {
        // Clears the rows and resets the selection before the new tab's data is fetched, so the
        // selection never points past the new row count.
        items.removeAllElements();
        itemList.clear();
        itemList.resetSelection();
        // The current tab's label picks which collection is taken from the player; items is
        // replaced by the returned vector rather than filled.
        if (tabNames[tabIndex].equals(Localizer.get("药")))
        {
            items = GameState.player.getMedicines();
        }
        else if (tabNames[tabIndex].equals(Localizer.get("装备")))
        {
            items = GameState.player.getEquipment();
        }
        else if (tabNames[tabIndex].equals(Localizer.get("特殊")))
        {
            items = GameState.player.getItemsOfType(10);
        }
        // One row per Cell: the item name, with the stack count as text on the right. Row indices
        // match items indices, which keyPressed and discardSelected rely on.
        for (int i = 0; i < items.size(); i++)
        {
            Cell cell = (Cell)items.elementAt(i);
            itemList.addItem(cell.item.getName(), String.valueOf(cell.count));
        }
        // Needed because the selection was just reset, so the old description no longer applies.
        updateDescription();
    }

    /**
     * Draws the tab strip inside an inset box: non-selected labels in one colour, then the
     * selected label drawn on its own in a second colour at its slot centre.
     */
    public final void paint(Graphics g, int originX, int originY)
    {
        GraphicsUtils.drawInsetBox(g, originX, originY + 3, width - 2,
                                    GraphicsUtils.fontHeight);
        int tabLeft = originX + 3;
        for (int i = 0; i < tabNames.length; i++)
        {
            if (i != tabIndex)
            {
                g.setColor(5579264);
                g.drawString(tabNames[i], tabLeft + tabWidth / 2,
                              originY + 3, Graphics.TOP | Graphics.HCENTER);
            }
            tabLeft += tabWidth;
        }
        g.setColor(16777215);
        g.drawString(tabNames[tabIndex], originX + 3 + tabWidth * tabIndex
                      + tabWidth / 2, originY + 3, Graphics.TOP | Graphics.HCENTER);

        // Frame behind the detail panel, positioned up from the panel's bottom edge and 16 pixels
        // taller than detailPanel so it surrounds it.
        GraphicsUtils.drawPanel(g, originX + 2,
                                 originY + height - detailPanel.height - 6 - 10,
                                 width - 4, detailPanel.height + 16);
        // Children are painted after the tab strip and frame so the list and description appear on
        // top.
        super.paintChildren(g, originX, originY);
    }

    /**
     * Every key first scrolls the detail text down one line, so repeated presses page through a
     * long description. Each path returns false.
     */
    public final boolean keyPressed(int keyCode, int unused)
    {
        detailPanel.scrollDown();
        switch(keyCode)
        {
            case Canvas.KEY_NUM2: // Up
                itemList.moveUp();
                updateDescription();
                return false;
            case Canvas.KEY_NUM4: // Left (prev tab)
                // Adding tabNames.length before the modulo keeps the result non-negative: from 0
                // it gives (0-1+3)%3 = 2.
                tabIndex = (tabIndex - 1 + tabNames.length) % tabNames.length;
                reloadItems();
                return false;
            case Canvas.KEY_NUM6: // Right (next tab)
                // From the last tab, (2+1+3)%3 = 0 wraps back to the first.
                tabIndex = (tabIndex + 1 + tabNames.length) % tabNames.length;
                reloadItems();
                return false;
            case Canvas.KEY_NUM8: // Down
                itemList.moveDown();
                updateDescription();
                return false;
            // Only the select key falls through to the item menu below.
            case Canvas.KEY_NUM5: // OK (select item)
                break;
            default:
                return false;
        }
        // An empty tab has nothing to act on, so no menu opens.
        if (items.size() == 0)
        {
            return false;
        }

        ChoiceMenu menu;
        // The menu depends on the tab: full options for the first, none at all for the third,
        // reduced options otherwise.
        if (tabNames[tabIndex].equals(Localizer.get("药")))
        {
            menu = new ChoiceMenu(itemMenuOptions, 4, 1, true);
        }
        else if (tabNames[tabIndex].equals(Localizer.get("特殊")))
        {
            return false;
        }
        else
        {
            menu = new ChoiceMenu(reducedMenuOptions, 4, 1, true);
        }
        // Only a result of 0 from the menu leads on to an action.
        menu.run();

        if (menu.getResult() == 0)
        {
            // Actions are matched by the chosen entry's text, not its index, because the two
            // option arrays put the same labels at different positions.
            String sel = menu.getSelectedText();
            if (sel.equals(Localizer.get("使用")))
            {
                // Looks up the Cell under the selection, with a range check against items.
                int curIdx = itemList.getSelectedIndex();
                Cell selected = null;
                if (curIdx >= 0 && curIdx < items.size())
                {
                    selected = (Cell)items.elementAt(curIdx);
                }
                ChoiceMenu targetMenu;
                // Items on the medicine tab are cast to BagItem; the flag picks between one "all"
                // entry and one entry per party member.
                if (!((BagItem)selected.item)
                     .singleTarget)
                {
                    // A single entry; its text is compared below to choose apply-to-everyone.
                    String[] targets = { Localizer.get("全部") };
                    targetMenu = new ChoiceMenu(targets, 4, 1, true);
                }
                else
                {
                    // One entry per party member, in party order, with three lines: name,
                    // current/max of the first stat, current/max of the second.
                    String[] targets =
                    new String[GameState.player.party.length];
                    for (int i = 0; i < targets.length; i++)
                    {
                        Player hero = GameState.player.party[i];
                        targets[i] = hero.name + "\n";
                        targets[i] = targets[i]
                                      + Localizer.get("命") + ":"
                                      + hero.getCurrentHp() + "/"
                                      + hero.getMaxHp() + "\n";
                        targets[i] = targets[i]
                                      + Localizer.get("法") + ":"
                                      + hero.getCurrentMp() + "/"
                                      + hero.getMaxMp();
                    }
                    targetMenu = new ChoiceMenu(targets, 4, 1, true);
                }
                targetMenu.run();

                // The stack is decremented and its row updated or removed before the effect is
                // applied. The local selected still refers to the item, so applyTo works even
                // after the Cell is removed.
                if (targetMenu.getResult() == 0)
                {
                    // At zero the row, the items element and the player's entry are all dropped,
                    // keeping rows and items aligned by index.
                    selected.count--;
                    if (selected.count <= 0)
                    {
                        itemList.removeRow(curIdx);
                        items.removeElement(selected);
                        GameState.player.removeItem(selected);
                        updateDescription();
                    }
                    else
                    {
                        itemList.setRow(curIdx,
                                    selected.item.getName(),
                                    String.valueOf(selected.count));
                    }

                    // Matched by text: in the all-targets menu the single entry sits at index 0,
                    // which would otherwise be read as the first party member.
                    if (targetMenu.getSelectedText().equals(Localizer.get("全部")))
                    {
                        for (int i = 0; i < GameState.player.party.length; i++)
                        {
                            Player hero = GameState.player.party[i];
                            ((BagItem)selected.item)
                                .applyTo(hero);
                        }
                    }
                    else
                    {
                        // The targets were built in party order, so the menu index is the party
                        // index.
                        Player hero = 
                        GameState.player.party[targetMenu.getSelectedIndex()];
                        ((BagItem)selected.item)
                            .applyTo(hero);
                    }
                }
            }
            else if (sel.equals(Localizer.get("丢弃")))
            {
                discardSelected();
            }
            else if (sel.equals(Localizer.get("详细")))
            {
                // Same range-checked lookup as for use, then the item's name and description are
                // shown in a HelpMenu inside a FramePanel.
                int idx = itemList.getSelectedIndex();
                Cell selected = null;
                if (idx >= 0 && idx < items.size())
                {
                    selected = (Cell)items.elementAt(idx);
                }
                if (selected.item != null)
                {
                    HelpMenu detail = new HelpMenu(
                                            selected.item.getName(),
                                            selected.item.getDescription());
                    // The frame is offset from the GameScreen origin, 20 pixels lower, and takes
                    // this panel's width and height.
                    FramePanel framePanel = new FramePanel(detail,
                                                GameScreen.offsetX,
                                                GameScreen.offsetY + 20,
                                                width,
                                                height);
                    // The detail frame uses the background of this panel's parent.
                    framePanel.background = this.parent.background;
                    framePanel.run();
                }
            }
        }
        return false;
    }

    /**
     * Drops the whole selected stack whatever its count, then removes it from items, the player
     * and the list, in that order.
     */
    private void discardSelected()
    {
        int idx = itemList.getSelectedIndex();
        if (idx < 0 || idx >= items.size())
        {
            return;
        }
        Cell cell = (Cell)items.elementAt(idx);
        items.removeElement(cell);
        GameState.player.removeItem(cell);
        itemList.removeRow(idx);
        updateDescription();
        // For items of type 5, any party member holding an item with the same id in slot 4 has it
        // unequipped, so the discarded item is not left in that slot.
        if (cell.item.type == 5)
        {
            for (int i = 0; i < GameState.player.party.length; i++)
            {
                Player hero = GameState.player.party[i];
                Item equipped = hero.getSlot((byte)4);
                if (equipped != null
                     && equipped.getId() == cell.item.getId())
                {
                    hero.unequip(4);
                }
            }
        }
    }

    /**
     * Shows the selected item's description, or empty text when the selection is outside items,
     * e.g. on an empty tab.
     */
    private void updateDescription()
    {
        int idx = itemList.getSelectedIndex();
        Cell selected = null;
        if (idx >= 0 && idx < items.size())
        {
            selected = (Cell)items.elementAt(idx);
        }
        if (selected != null)
        {
            detailPanel.setText(selected.item.getDescription());
        }
        else
        {
            detailPanel.setText("");
        }
    }

    /**
     * Rebuilds the list each time the panel is loaded, so it picks up bag changes made elsewhere.
     */
    public final void load()
    {
        reloadItems();
    }

    /**
     * No teardown; the list and items stay as they are until the next reload.
     */
    public final void unload()
    {
    }
}
