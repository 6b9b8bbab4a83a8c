/*
 * Draws one party member's status page: potential points, the animated sprite with moving arrows,
 * the level and an exp gauge on the left, four boxed rates on the right, and a six-value attribute
 * panel at the bottom. load builds the sprite Loader for heroIndex and loads the icons from a
 * resource pack. paint, drawStatsPanel and drawAttributes read those icons, so load must run
 * before any paint, and unload nulls them. Left and right cycle heroIndex through the party and
 * rebuild the sprite, and every key press ticks the sprite. drawBar is a static helper that draws
 * a framed gauge with value and max beneath it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StatusPanel extends Screen
{
    /**
     * Index into the party of the hero on show; the left and right keys wrap it within the party
     * length.
     */
    private int heroIndex = 0;
    private Image atkIcon = null;
    private Image comboIcon = null;
    private Image critIcon = null;
    private Image fanIcon = null;
    private Image strIcon = null;
    private Image vitIcon = null;
    private Image defIcon = null;
    private Image luckIcon = null;
    private Image intIcon = null;
    private Image speedIcon = null;
    private Image levelIcon = null;
    private int animTick = 0;
    /**
     * Three-colour sets for drawBar; an array's length sets the gauge's inner height in pixels.
     */
    public static final int[] hpBarColors =
    { 16753834, 16735334, 16711824 };
    public static final int[] mpBarColors =
    { 10809855, 6086399, 49407 };
    public static final int[] expBarColors =
    { 16704620, 15779328, 15759104 };
    /**
     * Replaced by selectHero whenever the hero changes.
     */
    private Loader heroSprite = null;
    private Image skillPointIcon = null;

    static
    {
        int[] highlightColors =
        { 16768512, 16768512, 16768512, 16768512 };
    }

    public StatusPanel()
    {
        super(GraphicsUtils.loadImage("/m_status.png"),
              GraphicsUtils.loadImage("/m_status_s.png"));
    }

    /**
     * Nothing to lay out; all setup happens in load.
     */
    public final void enter()
    {
    }

    public final void paint(Graphics g, int originX, int originY)
    {
        // Nothing is drawn when the slot holds no hero.
        Player hero = GameState.player.party[heroIndex];
        if (hero == null)
        {
            return;
        }
        // The left column is 93 pixels wide; the stats column starts to its right.
        int leftColWidth = 90 + 3;
        int rightColX = originX + leftColWidth;

        if (hero != null)
        {
            // The potential count is drawn right of its icon, both vertically centred on the
            // icon's middle.
            GraphicsUtils.drawImage(g, skillPointIcon, Sprite.TRANS_NONE,
                                     originX + 5,
                                     originY + 5
                                      + skillPointIcon.getHeight()
                                      / 2,
                                     Graphics.VCENTER | Graphics.LEFT);
            GraphicsUtils.drawNumber(g, SaveManager.numImage,
                                      hero.potential,
                                      originX + 8
                                       + skillPointIcon.getWidth(),
                                      originY + 5
                                       + skillPointIcon.getHeight()
                                       / 2,
                                      Graphics.VCENTER | Graphics.LEFT);
            heroSprite.paint(g,
                                        originX + hero.spriteWidth,
                                        originY + hero.spriteHeight);
            if (GameState.player.party.length > 0)
            {
                // animTick cycles 0..19. For the first 10 ticks both arrows are pulled inward by
                // 93/18 = 5 pixels, so they move back and forth.
                animTick = (animTick + 1) % 20;
                int shift = animTick < 10 ? (leftColWidth / 18) : 0;
                int barY = originY + hero.spriteHeight;
                if (GameState.player.party.length > 0)
                {
                    g.drawImage(SaveManager.arrowImage,
                                 originX + 3 + shift,
                                 barY,
                                 Graphics.BOTTOM | Graphics.LEFT);
                    GraphicsUtils.drawImage(g,
                                             SaveManager.arrowImage,
                                             Sprite.TRANS_MIRROR,
                                             originX
                                              + leftColWidth
                                              - shift,
                                             barY,
                                             Graphics.BOTTOM | Graphics.RIGHT);
                }
                // Level number and gauge start 3 pixels below the sprite's baseline.
                barY += 3;
                GraphicsUtils.drawNumber(g, SaveManager.numBigImage,
                                          hero.getLevel(),
                                          originX + 6
                                           - levelIcon.getWidth()
                                           + 45,
                                          barY, Graphics.TOP | Graphics.LEFT);
                // Only the right half of levelIcon is drawn (source x = width/2), right-aligned at
                // originX+45+width/2 and centred on the big number's height.
                GraphicsUtils.drawImageRegion(
                    g, levelIcon,
                    levelIcon.getWidth() / 2, 0,
                    levelIcon.getWidth() / 2,
                    levelIcon.getHeight(), Sprite.TRANS_NONE,
                    originX + 45
                     + levelIcon.getWidth() / 2,
                    barY
                     + SaveManager.numBigImage.getHeight() / 2,
                    Graphics.VCENTER | Graphics.RIGHT);
                // The exp gauge uses expBarColors, one colour per line of the bar.
                drawBar(g, SaveManager.numImage, originX + 3 + 2,
                         barY + levelIcon.getHeight(),
                         90, expBarColors,
                         hero.getCurrentExp(),
                         hero.expToNext);
            }
        }
        // Centres the stats column in the space right of the left column: with width 240,
        // (240-90-6-65)/2 = 39 pixels past rightColX.
        int statsColWidth = 65;
        int rightColCenterX = rightColX
                             + ((width - 90 - 6 - statsColWidth) / 2);
        int statsY = originY + 5 + 5;
        drawStatsPanel(g, hero, rightColCenterX, statsY);
        // The attribute panel starts 114 pixels below the top.
        int footerY = originY + 78 + 36;
        drawAttributes(g, originX + 4, footerY);
    }

    /**
     * Draws a black frame colors.length+2 tall, fills it 1 pixel in with the value as a percentage
     * of max, then puts value, a symbol and max beneath it at a quarter, half and three-quarters
     * of the width. E.g. value 30 and max 120 give 25%. max must be non-zero, since integer
     * division by zero throws ArithmeticException.
     */
    public static void drawBar(Graphics g, Image gauge,
                                int x, int y, int width,
                                int[] colors, int value, int max)
    {
        int barY = y;
        g.setColor(0);
        g.fillRect(x, barY, width, colors.length + 2);
        barY++;
        GraphicsUtils.drawProgressBar(g, width - 2, x + 1, barY,
                                    (value * 100) / max,
                                    colors);
        // Moves to 1 pixel below the frame, whose bottom is at y + colors.length + 2.
        barY += colors.length + 2;
        GraphicsUtils.drawNumber(g, gauge, value, x + width / 4,
                                                     barY, Graphics.TOP | Graphics.HCENTER);
        GraphicsUtils.drawSymbol(g, gauge, x + width / 2,
                                  barY, Graphics.TOP | Graphics.HCENTER);
        GraphicsUtils.drawNumber(g, gauge, max,
                                        x + width * 3 / 4, barY, Graphics.TOP | Graphics.HCENTER);
    }

    public final boolean keyPressed(int key, int unused)
    {
        switch(key)
        {
            case Canvas.KEY_NUM4:
                // Only switches with more than one member. From 0 in a party of 3, (0-1+3)%3 = 2.
                if (GameState.player.party.length > 1)
                {
                    heroIndex = (heroIndex - 1
                                  + GameState.player.party.length)
                                  % GameState.player.party.length;
                    selectHero(heroIndex);
                }
                break;
            case Canvas.KEY_NUM6:
                if (GameState.player.party.length > 1)
                {
                    // Forward wrap: the last index plus one becomes 0.
                    heroIndex = (heroIndex + 1)
                                 % GameState.player.party.length;
                    selectHero(heroIndex);
                }
                break;
            default:
                break;
        }
        // Runs on every key, including ignored ones, so the sprite animates while keys are
        // pressed.
        heroSprite.tick();
        return false;
    }

    /**
     * Ignores an index outside the party, otherwise replaces heroSprite with a fresh animating
     * Loader facing direction 0.
     */
    private void selectHero(int index)
    {
        if (index < 0 || index >= GameState.player.party.length)
        {
            return;
        }
        Player hero = GameState.player.party[index];
        heroSprite = new Loader(hero.getSprite());
        heroSprite.setDirection(0);
        heroSprite.setAnimating(true);
    }

    /**
     * Builds the sprite for the current hero and loads the icons that the paint methods read
     * without null checks.
     */
    public final void load()
    {
        heroSprite = new Loader(
                                GameState.player.party[heroIndex]
                                                  .getSprite());
        heroSprite.setDirection(0);
        heroSprite.setAnimating(true);
        selectHero(heroIndex);
        ResourcePack pack =
        ResourcePack.open("/i.pak");
        atkIcon = pack.loadImage("/atk.png");
        comboIcon = pack.loadImage("/cobomimg.png");
        critIcon = pack.loadImage("/crit.png");
        fanIcon = pack.loadImage("/fanimg.png");
        pack.loadImage("/helpImage.png");
        strIcon = pack.loadImage("/str.png");
        vitIcon = pack.loadImage("/vitImage.png");
        defIcon = pack.loadImage("/def.png");
        luckIcon = pack.loadImage("/luckyImage.png");
        intIcon = pack.loadImage("/inteImage.png");
        speedIcon = pack.loadImage("/speedImage.png");
        levelIcon = pack.loadImage("/level.png");
        skillPointIcon = pack.loadImage("/skillpoint.png");
    }

    /**
     * Releases the icon and sprite references; load must run again before the next paint.
     */
    public final void unload()
    {
        atkIcon = null;
        comboIcon = null;
        defIcon = null;
        luckIcon = null;
        strIcon = null;
        speedIcon = null;
        intIcon = null;
        critIcon = null;
        fanIcon = null;
        heroSprite = null;
        vitIcon = null;
        levelIcon = null;
        skillPointIcon = null;
    }

    /**
     * Two columns of three values in a framed panel. The left column draws its icon at startX+26
     * and its number at startX+58. The right column starts at startX + boxW/2 + 20 and puts its
     * number 2 pixels past the icon's width, e.g. at startX+136 for width 240.
     */
    private void drawAttributes(Graphics g, int startX, int startY)
    {
        Player hero = GameState.player.party[heroIndex];
        int boxW = width - 8;
        GraphicsUtils.drawPanel(g, startX - 1, startY - 5,
                                 width - 5, 66 + 12);
        int col1LabelX = startX + 6;
        int col1DataX = col1LabelX + 32;
        int col2LabelX = startX + boxW / 2 + 20;
        int currentY = startY + 1;
        // The first row sits 7 pixels below startY; the panel frame starts 5 pixels above it.
        currentY += 5 + 1;
        g.drawImage(strIcon, col1LabelX + 20, currentY, Graphics.TOP | Graphics.LEFT);
        GraphicsUtils.drawNumber(g, SaveManager.numImage,
                                  hero.getBaseAttack(),
                                  col1DataX + 20,
                                  currentY + strIcon.getHeight()
                                   / 2,
                                  Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(intIcon, col2LabelX, currentY, Graphics.TOP | Graphics.LEFT);
        int iconWidthInt = intIcon.getWidth() + 2;
        GraphicsUtils.drawNumber(g, SaveManager.numImage,
                                  hero.getAgility(),
                                  col2LabelX + iconWidthInt,
                                  currentY + intIcon.getHeight()
                                   / 2,
                                  Graphics.VCENTER | Graphics.LEFT);
        // Rows 1 and 2 are 20 pixels apart; row 3 follows the speed icon's height plus 5.
        currentY += 20;
        g.drawImage(vitIcon, col1LabelX + 20, currentY, Graphics.TOP | Graphics.LEFT);
        GraphicsUtils.drawNumber(g, SaveManager.numImage,
                                  hero.getBaseDefense(),
                                  col1DataX + 20,
                                  currentY + vitIcon.getHeight()
                                   / 2,
                                  Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(speedIcon, col2LabelX, currentY, Graphics.TOP | Graphics.LEFT);
        int iconWidthSpeed = speedIcon.getWidth() + 2;
        GraphicsUtils.drawNumber(g, SaveManager.numImage,
                                  hero.getVitality(),
                                  col2LabelX + iconWidthSpeed,
                                  currentY + speedIcon.getHeight()
                                   / 2,
                                  Graphics.VCENTER | Graphics.LEFT);
        currentY += speedIcon.getHeight();
        currentY += 5;
        g.drawImage(defIcon, col1LabelX + 20, currentY, Graphics.TOP | Graphics.LEFT);
        GraphicsUtils.drawNumber(g, SaveManager.numImage,
                                  hero.getDefense(),
                                  col1DataX + 20,
                                  currentY + defIcon.getHeight()
                                   / 2,
                                  Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(luckIcon, col2LabelX, currentY, Graphics.TOP | Graphics.LEFT);
        int iconWidthLuck = luckIcon.getWidth() + 2;
        GraphicsUtils.drawNumber(g, SaveManager.numImage,
                                  hero.getBaseMagic(),
                                  col2LabelX + iconWidthLuck,
                                  currentY + critIcon.getHeight()
                                   / 2,
                                  Graphics.VCENTER | Graphics.LEFT);
    }

    /**
     * Four inset boxes, 70 by 22, stacked 25 pixels apart from y - 5. Icons sit 10 pixels into
     * each box, and every number is placed from atkIcon's width and height so all four line up in
     * one column.
     */
    private void drawStatsPanel(Graphics g, Player hero,
                                 int x, int y)
    {
        if (hero != null)
        {
            int iconTextOffset = 10;
            x += iconTextOffset;
            int boxY = y - 5;
            int boxH = 22;
            int boxW = 70;
            int currentY = boxY;
            int iconY = currentY + 5;
            GraphicsUtils.drawInsetBox(g,
                                        x - iconTextOffset, currentY,
                                        boxW, boxH);
            g.drawImage(atkIcon, x, iconY, Graphics.TOP | Graphics.LEFT);
            GraphicsUtils.drawNumber(g, SaveManager.numImage,
                                      hero.getAttack(),
                                      x + atkIcon.getWidth() + 5,
                                      iconY + atkIcon.getHeight()
                                       / 2,
                                      Graphics.VCENTER | Graphics.LEFT);
            currentY += boxH + 3;
            iconY = currentY + 5;
            GraphicsUtils.drawInsetBox(g,
                                        x - iconTextOffset, currentY,
                                        boxW, boxH);
            g.drawImage(comboIcon, x, iconY, Graphics.TOP | Graphics.LEFT);
            GraphicsUtils.drawNumber(g, SaveManager.numImage,
                                      hero.getComboRate(),
                                      x + atkIcon.getWidth() + 5,
                                      iconY + atkIcon.getHeight()
                                       / 2,
                                      Graphics.VCENTER | Graphics.LEFT);
            currentY += boxH + 3;
            iconY = currentY + 5;
            GraphicsUtils.drawInsetBox(g,
                                        x - iconTextOffset, currentY,
                                        boxW, boxH);
            g.drawImage(critIcon, x, iconY, Graphics.TOP | Graphics.LEFT);
            GraphicsUtils.drawNumber(g, SaveManager.numImage,
                                      hero.getCriticalRate(),
                                      x + atkIcon.getWidth() + 5,
                                      iconY + atkIcon.getHeight()
                                       / 2,
                                      Graphics.VCENTER | Graphics.LEFT);
            currentY += boxH + 3;
            iconY = currentY + 5;
            GraphicsUtils.drawInsetBox(g,
                                        x - iconTextOffset, currentY,
                                        boxW, boxH);
            g.drawImage(fanIcon, x, iconY, Graphics.TOP | Graphics.LEFT);
            GraphicsUtils.drawNumber(g, SaveManager.numImage,
                                      hero.getCounterRate(),
                                      x + atkIcon.getWidth() + 5,
                                      iconY + atkIcon.getHeight()
                                       / 2,
                                      Graphics.VCENTER | Graphics.LEFT);
        }
    }
}
