/*
 * Shows one party member's skills: an upgrade row, then levelled skills with a progress
 * percentage, then passive skills, with a one-line description below. load gets icons from a
 * resource pack and makes an animated Loader per hero, with only the selected one animating. Left
 * and right switch heroes and rebuild the list through refreshList. Up and down move the
 * selection, and updateDescription maps the row back into the skills or passives vector by
 * subtracting the leading upgrade row. Selecting the upgrade row runs a purchase through
 * ServiceMenu and rebuilds the list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SkillPanel extends Screen
{
    /**
     * Index into the party of the hero on show, shared by the list builder, the description lookup
     * and paint.
     */
    private int selectedIndex = 0;
    private Image skillIcon = null;
    private ItemList skillList = new ItemList();
    private ScrollText description = new ScrollText();
    private int animFrame = 0;
    /**
     * One font line; used as the description's height, so the description shows one line at a
     * time.
     */
    private static int rowHeight = GraphicsUtils.fontHeight;
    /**
     * Width of each hero column in the top strip, a third of width - 3.
     */
    private int columnWidth = 0;
    /**
     * Set in load. paint reads sprite sizes from heroes and draws through the parallel heroSprites
     * array.
     */
    private Player[] heroes = null;
    private Loader[] heroSprites = null;

    static
    {
        String[] actions =
        { Localizer.get("升级"), Localizer.get("返回") };
        String[] confirm =
        { Localizer.get("是"), Localizer.get("否") };
    }

    public SkillPanel()
    {
        super(GraphicsUtils.loadImage("/m_skill.png"),
              GraphicsUtils.loadImage("/m_skill_s.png"));
        String[] skillTypes =
        {
            Localizer.get("主动") + Localizer.get("技能"),
            Localizer.get("被动") + Localizer.get("技能")
        };
    }

    public final void enter()
    {
        // The list starts below the 50-pixel hero strip. With height 200, gap 2 and fontHeight 12:
        // top 55, list height 200-55-2-12 = 131, and the description at y = 55+131+2-3 = 185.
        int top = 53 + Layout.gap;
        skillList.x = 3;
        skillList.y = top;
        skillList.width = width - 6;
        skillList.height = height - top - Layout.gap - rowHeight;
        fillSkillList();
        addChild(skillList);

        int descTop = top + skillList.height + Layout.gap;
        description.x = 3;
        description.y = descTop - 3;
        description.width = width - 6;
        description.height = rowHeight;
        addChild(description);

        columnWidth = (width - 3) / 3;
        updateDescription();
    }

    private void fillSkillList()
    {
        skillList.clear();
        // Row 0 is always the upgrade entry with no right-hand text; updateDescription subtracts
        // one for it.
        skillList.addItem(Localizer.get("升级技能"), null);
        Player hero = GameState.player.party[selectedIndex];
        Vector skills = hero.getItems();
        Vector passives = hero.getSkillList();
        for (int i = 0; i < skills.size(); i++)
        {
            InventoryEntry entry = (InventoryEntry)skills.elementAt(i);
            if (entry != null)
            {
                // Below the max level the right text is progress to the next level, e.g. exp 30 of
                // 120 gives 25%; at the max it is "--".
                if (entry.level < Balance.maxSkillLevel)
                {
                    skillList.addItem(entry.skill.getName() + "("
                                 + entry.level
                                 + Localizer.get("级") + ")",
                                 (entry.exp * 100) / entry.getExpToNext()
                                 + "%");
                }
                else
                {
                    skillList.addItem(entry.skill.getName() + "("
                                 + entry.level
                                 + Localizer.get("级") + ")",
                                 "--");
                }
            }
        }
        // Passives follow the skills, so passive i sits at row 1 + skills.size() + i.
        for (int i = 0; i < passives.size(); i++)
        {
            Skill skill = (Skill)passives.elementAt(i);
            if (skill != null)
            {
                skillList.addItem(skill.getName(),
                             Localizer.get("被动"));
            }
        }
    }

    private void refreshList()
    {
        fillSkillList();
        // The selection is reset because the new hero may have fewer rows.
        skillList.resetSelection();
        updateDescription();
    }

    public final void load()
    {
        refreshList();
        ResourcePack pack = ResourcePack.open("/i.pak");
        pack.loadImage("/level.png");
        skillIcon = pack.loadImage("/sp.png");
        heroes = GameState.player.party;
        // One Loader per party member facing direction 0; only the selected hero's animates.
        heroSprites = new Loader[GameState.player.party.length];
        for (int i = 0; i < heroSprites.length; i++)
        {
            heroSprites[i] = new Loader(GameState.player.party[i]
                                                          .getSprite());
            heroSprites[i].setDirection(0);
            if (selectedIndex == i)
            {
                heroSprites[i].setAnimating(true);
            }
            else
            {
                heroSprites[i].setAnimating(false);
            }
        }
    }

    /**
     * Stops animation on each party member and drops the sprite loaders and the icon.
     */
    public final void unload()
    {
        for (int i = 0; i < heroes.length; i++)
        {
            heroes[i].setAnimating(false);
        }
        heroSprites = null;
        skillIcon = null;
    }

    public final void paint(Graphics g, int originX, int originY)
    {
        animFrame = (animFrame + 1) % 20;
        for (int i = 0; i < heroes.length; i++)
        {
            Meridian hero = heroes[i];
            // The selected hero's column gets the icon twice, plain at the column's left and
            // mirrored with its right edge 53 pixels in, bracketing the sprite.
            if (selectedIndex == i)
            {
                GraphicsUtils.drawImage(g, skillIcon, Sprite.TRANS_NONE,
                                         originX + 3 + columnWidth * i,
                                         originY + hero.spriteHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                GraphicsUtils.drawImage(g, skillIcon, Sprite.TRANS_MIRROR,
                                         originX + 3 + columnWidth * i + 50
                                          + 3,
                                         originY + hero.spriteHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
            }
            // Each sprite is drawn at its column offset plus half its width, at y 50.
            heroSprites[i].paint(g,
                                        originX + 3 + columnWidth * i
                                         + hero.spriteWidth / 2,
                                        originY + 50);
        }
        GraphicsUtils.drawGradientBox(g, originX + 3,
                                       originY + height - 3 - description.height,
                                       description.width,
                                       description.height + 3);
        super.paintChildren(g, originX, originY);
    }

    private void updateDescription()
    {
        Vector skills =
        GameState.player.party[selectedIndex].getItems();
        Vector passives =
        GameState.player.party[selectedIndex].getSkillList();
        // Row 0 is the "upgrade" entry, skills start at row 1
        int idx = skillList.getSelectedIndex() - 1;
        // A negative index means the upgrade row (or no selection), which shows the upgrade help
        // text.
        if (idx < 0)
        {
            description.setText(
                Localizer.get(Localizer.upgradeSkillText));
            return;
        }
        // Rows 1..skills.size() map to skills; later rows map to passives after subtracting
        // skills.size().
        if (idx < skills.size())
        {
            if (skills == null || skills.size() == 0)
            {
                return;
            }
            InventoryEntry entry =
            (InventoryEntry)skills.elementAt(idx);
            if (entry == null)
            {
                return;
            }
            description.setText(entry.getDescription(GameState.player.party[
                                                                    selectedIndex]));
        }
        else
        {
            if (passives == null || passives.size() == 0)
            {
                return;
            }
            // E.g. with 3 skills and row 5 selected, idx is 4, then 4-3 = 1, the second passive.
            idx -= skills.size();
            Item skill = (Item)passives.elementAt(idx);
            if (skill == null)
            {
                return;
            }
            description.setText(skill.getDescription());
        }
    }

    public final boolean keyPressed(int key, int unused)
    {
        // Every key press advances each hero's sprite one step.
        for (int i = 0; i < heroSprites.length; i++)
        {
            heroSprites[i].tick();
        }
        switch(key)
        {
            case Canvas.KEY_NUM2:
                skillList.moveUp();
                updateDescription();
                return false;
            case Canvas.KEY_NUM4:
                if (GameState.player.party.length > 0)
                {
                    heroSprites[selectedIndex].setAnimating(false);
                    // Wraps backwards: from hero 0 in a party of 3, (0-1+3)%3 = 2. The animation
                    // flag moves from the old hero to the new one.
                    selectedIndex = (selectedIndex - 1
                                      + GameState.player.party.length)
                                      % GameState.player.party.length;
                    refreshList();
                    heroSprites[selectedIndex].setAnimating(true);
                }
                return false;
            case Canvas.KEY_NUM6:
                if (GameState.player.party.length > 0)
                {
                    heroSprites[selectedIndex].setAnimating(false);
                    selectedIndex = (selectedIndex + 1
                                      + GameState.player.party.length)
                                      % GameState.player.party.length;
                    refreshList();
                    heroSprites[selectedIndex].setAnimating(true);
                }
                return false;
            case Canvas.KEY_NUM8:
                skillList.moveDown();
                updateDescription();
                return false;
            case Canvas.KEY_NUM5:
                // Acts only when the upgrade row is selected.
                if (skillList.getRowCount() > 0 && skillList.getSelectedIndex() == 0)
                {
                    // Checks whether any party member has at least one levelled skill; if none
                    // does, a message is shown instead of the purchase.
                    boolean allEmpty = true;
                    for (int i = 0; i < GameState.player.party.length;
                            i++)
                    {
                        if ((GameState.player.party[i]
                                              .getItems())
                                              .size() > 0)
                        {
                            allEmpty = false;
                        }
                    }
                    if (allEmpty)
                    {
                        new MessageDialog2(Localizer.get("队伍中所有人物都没有可升级的技能!"),
                                            -1L)
                                                    .run();
                    }
                    else
                    {
                        // The list is rebuilt afterwards so new levels and percentages show; the
                        // selection is kept.
                        ServiceMenu.purchase(10);
                        fillSkillList();
                    }
                }
                return false;
            default:
                return false;
        }
    }
}
