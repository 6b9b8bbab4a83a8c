import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files and its blank placeholder images into src/main/resources, in the
 * formats the game's readers expect (each section names its reader). Run from the project root:
 *
 *     java src/main/data/MakeData.java
 *
 * Placeholder art is a flat fill of the size the code needs; digit strips keep their 13 cells.
 */
public class MakeData {
    /**
     * This path is relative, so it resolves against the working directory. That is why the class
     * must be run from the project root.
     */
    static final File ROOT = new File("src/main/resources");

    public static void main(String[] args) throws Exception {
        startup();
        menuImages();
        heroes();
        sprites();
        maps();
        items();
        monsters();
        battleImages();
    }

    // ---------------------------------------------------------------------------------------
    // Start-up: splash, title, the shared pack /c.pak and the texts (SplashScreen, TitleScreen,
    // GameScreen.loadTips, SaveManager.loadPanels, GraphicsUtils.readStringArray/readText).

    static void startup() throws IOException {
        png("/startup.png", 176, 208, 0xFFFFFFFF);
        png("/logo1.png", 120, 60, 0xFF303030);
        png("/title.png", 176, 208, 0xFF402010);
        png("/ta.png", 8, 12, 0xFFF0C040);
        png("/juantop.png", 176, 12, 0xFFC09060);
        png("/juanmid.png", 176, 8, 0xFFE0C090);
        png("/panelcor.png", 8, 10, 0xFF6A281A);
        png("/paneledge.png", 4, 4, 0xFF91766F);
        png("/framecor.png", 8, 8, 0xFF68291A);
        png("/framecor2.png", 8, 8, 0xFF91766F);
        png("/bar.png", 40, 4, 0xFFE54B0B);
        png("/free0.png", 176, 60, 0xFF603018);      // Downloader: the page's logo
        png("/arrow.png", 12, 8, 0xFFF0C040);        // Downloader: its scroll arrows (loose, not in c.pak)
        // Names and images pair up by position, 13 of each. The two digit strips are 13 cells
        // wide: 13 x 6 = 78 px and 13 x 9 = 117 px.
        pak("/c.pak", new String[] {"dialogcor.png", "num.png", "num_big.png", "arrow.png", "me.png",
                "in.png", "r.png", "o.png", "a1.png", "b1.png", "c1.png", "tbgcor.png", "listcomcor.png"},
                new byte[][] {png(8, 8, 0xFF68291A), png(13 * 6, 8, 0xFFFFFFFF), png(13 * 9, 12, 0xFFFFFFFF),
                        png(7, 9, 0xFFF0C040), png(20, 12, 0xFF2060C0), png(20, 12, 0xFF2060C0),
                        png(20, 12, 0xFF2060C0), png(20, 12, 0xFF2060C0), png(8, 8, 0xFF808080),
                        png(8, 8, 0xFF808080), png(8, 8, 0xFF808080), png(6, 6, 0xFF91766F),
                        png(6, 6, 0xFF91766F)});
        strings("/tips.dat", new String[] {"提示: 方向键行走, 5键对话或调查.", "提示: 左软键打开菜单.",
                "提示: 经脉可以用潜能提升."});
        strings("/help.dat", new String[] {"#f8b473操作说明#", "方向键或2/4/6/8: 行走, 选择",
                "5键或确定键: 对话, 调查, 确认", "左软键: 菜单  右软键: 服务 / 返回"});
        strings("/help2.dat", new String[] {"#f8b473战斗#", "轮盘选择攻击, 武功, 物品, 暗器或逃跑.",
                "#f8b473成长#", "战斗获得经验与潜能, 潜能用于经脉与秘笈."});
    }

    // ---------------------------------------------------------------------------------------
    // The in-game menu: tab icons, /i.pak and the screens' images (ItemStrip, StatusPanel,
    // EquipPanel, BagPanel, SkillPanel, BookMenu, MeridianScreen, MainMenu).

    static void menuImages() throws IOException {
        // Tab icons, in ItemStrip order (the meridian tab second to last, the system menu last):
        // plain and selected (_s), a seventh of the 176-px game width each.
        String[] tabs = {"status", "equip", "bag", "skill", "book", "mai", "system"};
        for (int i = 0; i < tabs.length; i++) {
            png("/m_" + tabs[i] + ".png", 22, 16, 0xFF8A5A30);
            png("/m_" + tabs[i] + "_s.png", 22, 16, 0xFFF0C040);
        }
        png("/corner.png", 6, 6, 0xFF6A281A);       // ItemStrip frame corners
        png("/bg.png", 176, 208, 0xFF3A2414);       // behind the menu and the shops
        png("/k.png", 96, 96, 0xFF4A3020);          // MainMenu list background
        png("/dialogbg.png", 64, 40, 0xFF5A3A20);   // MessageDialog background
        png("/mai_bg.png", 70, 120, 0xFF503828);    // MeridianScreen body frame
        png("/snbg.png", 40, 16, 0xFFF0C040);       // BookMenu selected hero
        // /i.pak: the icons StatusPanel, EquipPanel, SkillPanel and MeridianScreen read.
        String[] labels = {"level", "sp", "atk", "cobomimg", "crit", "fanimg", "helpImage", "str",
                "vitImage", "def", "luckyImage", "inteImage", "speedImage", "skillpoint", "misshit",
                "defreturn", "defcombom", "defcrit", "defrebeat", "missdef"};
        java.util.List<String> names = new java.util.ArrayList<>();
        java.util.List<byte[]> entries = new java.util.ArrayList<>();
        for (String label : labels) {
            names.add(label + ".png");
            // The level icon is 24 px wide, and every other label icon is 20 px.
            entries.add(png(label.equals("level") ? 24 : 20, 12, 0xFFD0A060));
        }
        for (int i = 1; i <= 5; i++) {                  // equipment slot icons
            names.add("i" + i + ".png");
            entries.add(png(14, 14, 0xFF909090));
        }
        for (int i = 0; i < 4; i++) {                   // meridian figures
            names.add("mai" + i + ".png");
            entries.add(png(28, 100, 0xFFC09070));
        }
        for (int i = 0; i < 2; i++) {
            names.add("body" + i + ".png");
            entries.add(png(28, 100, 0xFFB08060));
        }
        for (int i = 0; i < 5; i++) {                   // meridian names, selected and not
            names.add("mstr" + i + ".png");
            entries.add(png(40, 10, 0xFFF0C040));
            names.add("mstr_u" + i + ".png");
            entries.add(png(40, 10, 0xFFA08060));
        }
        names.add("select.png");
        entries.add(png(5, 5, 0xFFFF3030));
        names.add("unselect.png");
        entries.add(png(5, 5, 0xFF404040));
        // Names and images were added in pairs, so both lists have the length pak expects.
        pak("/i.pak", names.toArray(new String[0]), entries.toArray(new byte[0][]));
    }

    // ---------------------------------------------------------------------------------------
    // Heroes: /c.dat (SaveManager.loadHeroes, Player.load).

    static void heroes() throws IOException {
        // heroId, name, map sprite, ready (in the party at start), base attack, defense, speed,
        // health, magic, hp bonus, mp bonus, expToNext (energy), 5 growth values, 5 reward ids.
        Object[][] heroes = {
            {0, "李云生", "hero0", true, new int[] {8, 6, 30, 30, 30, 120, 40, 100, 2, 2, 2, 2, 2},
                new int[] {50, 0, 0, 0, 0}},
            {1, "萧月", "hero1", false, new int[] {6, 5, 40, 25, 40, 100, 60, 100, 2, 1, 3, 3, 2},
                new int[] {51, 0, 0, 0, 0}},
            {2, "唐宁", "hero2", false, new int[] {7, 7, 25, 35, 25, 130, 30, 100, 2, 3, 1, 1, 1},
                new int[] {0, 0, 0, 0, 0}},
            {3, "铁牛", "hero3", false, new int[] {10, 8, 20, 40, 15, 150, 20, 100, 3, 3, 1, 1, 1},
                new int[] {0, 0, 0, 0, 0}},
        };
        Out out = new Out();
        // The hero count and, below, the level count are single bytes, so at most 255 heroes fit.
        out.writeByte(heroes.length);
        for (Object[] h : heroes) {
            out.writeShort((Integer) h[0]);
            out.writeUTF((String) h[1]);
            out.writeUTF((String) h[2]);
            out.writeByte(1);                       // level count: level 1
            out.writeBoolean((Boolean) h[3]);
            for (int i = 0; i < 5; i++) {
                out.writeShort(0);                  // equipped item ids: none
            }
            // No count is written, so each hero's stat array must hold exactly the 13 values
            // listed above.
            for (int v : (int[]) h[4]) {
                out.writeShort(v);
            }
            for (int i = 0; i < 5; i++) {
                out.writeByte(0);                   // skill upgrade counts (/mai.dat)
            }
            // No count is written here either, so each hero must give exactly five starting skill
            // ids; 0 fills an empty place.
            for (int v : (int[]) h[5]) {
                out.writeShort(v);                  // starting skills (type 8 / 9 items)
            }
        }
        write("/c.dat", out.bytes());
    }

    // ---------------------------------------------------------------------------------------
    // Map sprites: /sprite/*.ani, *.fra, *.png (Animation2, SpriteLayer, SpriteFrame, Animation).

    static void sprites() throws IOException {
        // Walking sets: poses down, down step, left, left step, up, up step; parts 0 (down),
        // 64 (left; right is its mirror) and 128 (up), two frames each.
        int[][] walk = {{0, 0, 6, 0, 1, 6, 0}, {64, 2, 6, 0, 3, 6, 0}, {128, 4, 6, 0, 5, 6, 0}};
        int[] heroColours = {0xFF2050C0, 0xFFC03070, 0xFF30A050, 0xFF806020};
        for (int i = 0; i < heroColours.length; i++) {
            sprite("hero" + i, 14, 24, walkPoses(heroColours[i]), walk);
            // Portrait for dialogues (part 0 calm, part 1 another mood) and the menu/battle images.
            sprite("h_r" + i, 48, 64, new int[] {heroColours[i], shade(heroColours[i])},
                    new int[][] {{0, 0, 12, 0}, {1, 1, 12, 0}});
            png("/headimg" + i + ".png", 24, 18, heroColours[i]);
            png("/name" + i + ".png", 40, 14, shade(heroColours[i]));
            png("/smallname" + i + ".png", 32, 12, heroColours[i]);
        }
        sprite("npc0", 14, 24, walkPoses(0xFF907050), walk);
        sprite("npc1", 12, 18, walkPoses(0xFFE0A020), walk);
        sprite("npc2", 14, 24, walkPoses(0xFF507030), walk);
        // Speech cursor over the speaker: part 1, a bobbing marker.
        sprite("rb", 8, 6, new int[] {0xFFFFFFFF, 0xFFF0C040}, new int[][] {{0, 0, 1, 0}, {1, 0, 5, 0, 1, 5, 0}});
        // Emotes (script op 65): parts 0-3 shown once over the entity.
        int[] faces = {0xFFFFFF00, 0xFFFF4040, 0xFF40C0FF, 0xFFFFFFFF};
        int[][] faceParts = new int[faces.length][];
        for (int i = 0; i < faces.length; i++) {
            // Part i plays layer i three times, 8 ticks each, with no hit flag.
            faceParts[i] = new int[] {i, i, 8, 0, i, 8, 0, i, 8, 0};
        }
        sprite("m_face", 12, 12, faces, faceParts);
    }

    /** The six walking poses of a map set in one colour: facing down, left, up; steps darker. */
    static int[] walkPoses(int argb) {
        int back = shade(argb);
        // The poses are in layer order 0-5: down, down step, left, left step, up, up step. OR-ing
        // 0x00202020 only sets bits, so the left pair comes out lighter without any channel
        // carrying into the next.
        return new int[] {argb, shade(argb), argb | 0x00202020, shade(argb | 0x00202020), back, shade(back)};
    }

    /** The colour a quarter darker. */
    static int shade(int argb) {
        // Each channel is scaled by 3/4 with integer division, and alpha is kept. 0xFF2050C0
        // becomes 0xFF183C90.
        int r = (argb >> 16 & 0xFF) * 3 / 4, g = (argb >> 8 & 0xFF) * 3 / 4, b = (argb & 0xFF) * 3 / 4;
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    // ---------------------------------------------------------------------------------------
    // Maps and their scripts: /map/<id>.m2 and tile sheets (TileMap, ActionNode.read).

    static void maps() throws IOException {
        tileSheet("/map/t0.png", TILE_COLOURS);

        GameMap town = new GameMap(1, "青石镇", new String[] {
            "####################",
            "#TT......##......TT#",
            "#T.....#____#.....T#",
            "#......#____#......#",
            "#...,..##_###......#",
            "#...,,,,,,,,,,,,,..#",
            "#...,..............#",
            "#...,...~~~~.......#",
            "#...,...~~~~...T...#",
            "#...,..............#",
            "#...,,,,,,,,,,,,,,,,",
            "#..................#",
            "#T.......T.........#",
            "#..................#",
            "####################"});
        town.npc(1, "村长", "npc0", 6, 4, 0);
        town.script(1, seq(say(1, "少侠初到青石镇吧? 镇东的小路通往城外."),
                say(1, "城外常有野兽出没, 多加小心!")));
        town.wanderer(2, "小孩", "npc1", 12, 11, 2, 1);
        town.script(2, say(2, "嘻嘻, 你抓不到我!"));
        town.transfer(3, 19, 10);
        town.script(3, teleport(2, 1, 5));
        // The town's events (object id = script index). Variables: 10 萧月 joined, 14 the fight won,
        // 20 the meridians open (ItemStrip's meridian tab).
        town.npc(4, "掌柜", "npc4", 10, 2, 0);
        town.script(4, seq(sayAs(4, "掌柜", 4, "客官, 想买点什么?"),
                node(40, "ssssssssss", 9, 1, 2, 10, 11, 13, 20, 30, 32, 33)));
        town.npc(5, "老者", "npc3", 2, 4, 3);
        town.script(5, seq(sayAs(5, "老者", 5, "年轻人, 出门在外, 这些东西带着防身吧."),
                gift(30, 3, false), gift(20, 10, false), gift(2, 1, false), gift(40, 1, false), gift(-1, 300, false)));
        town.npc(6, "萧月", "hero1", 14, 6, 1);
        town.script(6, seq(sayAs(6, "萧月", 1, "你就是新来的少侠? 听说镇外不太平, 我正想出去看看."),
                choice("一起走吧", list(hide(6), node(35, "bb", 1, 0), node(42, "z", true), node(34, "bb", 3, -1),
                        addVar(10, 1), node(66, "n", (Object) list(sayAs(6, "萧月", 1, "去镇外小路找樵夫, 打听山贼的消息."))),
                        node(67, "s", 10), node(68, "")),
                        "改日再说", list(sayAs(6, "萧月", 1, "那好, 我就在这里等你.")))));
        town.object(7, "宝箱", "chest", 17, 2, 1, true, false, true, 0, 0, 0, 0, false, 1, 0, null);
        town.script(7, gift(-1, 500, true));
        town.npc(8, "武师", "npc5", 16, 12, 2);
        town.script(8, seq(sayAs(8, "武师", 6, "想试试身手? 先赢了我这两个徒弟!"),
                node(31, "ssssbbbbn", 1, 2, 0, 0, 0, 1, 3, 0, branches(
                        list(sayAs(8, "武师", 6, "你赢了!"), addVar(14, 1), ifVar(20, 1, 0,
                                sayAs(8, "武师", 6, "我这就教你打通经脉的法门."), addVar(20, 1)), node(67, "s", 20)),
                        list(sayAs(8, "武师", 6, "下次再来吧."))))));
        town.object(9, "告示", "sign", 6, 6, 1, true, false, true, 0, 0, 0, 0, false, 1, 0, null);
        town.script(9, node(26, "ub", "告示: 近日镇外小路有山贼出没, 乡亲们出城务必结伴而行.", 0));
        town.object(10, "石碑", "stele", 17, 8, 1, true, false, true, 0, 0, 0, 0, false, 1, 0, null);
        town.script(10, node(26, "ub", "石碑上刻着: 百年之前, 有一位剑客路过青石镇, 以一人之力击退了山贼, "
                + "从此镇上的人习武成风. 剑客临走时留下一句话: 剑在人在, 心正剑正.", 1));
        town.object(11, "字画", "scroll", 8, 2, 1, true, false, true, 0, 0, 0, 0, false, 1, 0, null);
        town.script(11, node(62, "uub", "青石镇全图. 镇东的小路通往城外, 镇中有湖, 湖边是武师的擂台.", "pic_town", 0));
        town.object(12, "香炉", "censer", 11, 2, 1, true, false, true, 0, 0, 0, 0, false, 1, 0, null);
        town.script(12, seq(say(0, "在香炉前静心片刻, 进度已经记下了."), node(75, "")));
        town.object(13, "英雄榜", "sign", 18, 12, 1, true, false, true, 0, 0, 0, 0, false, 1, 0, null);
        town.script(13, node(76, ""));
        town.write();

        GameMap road = new GameMap(2, "镇外小路", new String[] {
            "################",
            "#......TT......#",
            "#..............#",
            "#....,,,,,,....#",
            "#....,....,....#",
            ",,,,,,....,,,,.#",
            "#.........,....#",
            "#..T......,....#",
            "#.........,,,..#",
            "#..............#",
            "#.....TT.......#",
            "################"});
        road.transfer(1, 0, 5);
        road.script(1, teleport(1, 18, 10));
        road.npc(2, "樵夫", "npc2", 12, 7, 1);
        road.script(2, say(2, "林子里有野兽, 走路当心些."));
        road.encounters(3, 10, new int[] {1, 2, 0, 0});
        // The cave behind the story paywall (op 49, purchase 11 剧情收费).
        road.object(4, "山洞", "cave", 13, 1, 1, true, false, true, 0, 0, 0, 0, false, 1, 0, null);
        road.script(4, node(49, "ubn", "开启后续剧情: 深入山洞, 找山贼算账!", 11, branches(
                list(node(26, "ub", "你点起火把走进山洞. 洞中深处传来人声, 山贼就在前面...", 1)),
                list(say(0, "洞里黑漆漆的, 还是先别进去了.")))));
        // With 萧月 in the party (variable 10), the first step onto (3,5) starts a scene: the
        // camera goes to the woodcutter, he is surprised, walks up to the leader and talks.
        road.transfer(5, 3, 5);
        road.script(5, ifVar(10, 1, 1, hide(5), node(34, "bb", 2, -1), camera(2, false), node(65, "bb", 2, 0),
                node(32, "sssbb", 2, 4, 5, 1, 2), node(6, "bb", 0, 3), camera(0, true),
                sayAs(2, "樵夫", 6, "两位可是来打听山贼的? 他们就躲在北边的山洞里."),
                sayAs(0, "萧月", 1, "多谢大叔, 我们这就去看看."), addVar(12, 1),
                node(66, "n", (Object) list(sayAs(2, "樵夫", 6, "山贼躲在镇外小路北边的山洞里.")))));
        road.write();
        // Sprites and the picture of the events above.
        int[][] walk = {{0, 0, 6, 0, 1, 6, 0}, {64, 2, 6, 0, 3, 6, 0}, {128, 4, 6, 0, 5, 6, 0}};
        sprite("npc4", 14, 24, walkPoses(0xFF604080), walk);
        sprite("npc5", 14, 24, walkPoses(0xFF303030), walk);
        // The old man's set has part 1, the pose of handing over a gift (op 38 plays it).
        int[] old = walkPoses(0xFFB0B0B0);
        sprite("npc3", 14, 24, new int[] {old[0], old[1], old[2], old[3], old[4], old[5], 0xFFE0E0E0},
                new int[][] {walk[0], walk[1], walk[2], {1, 6, 8, 0}});
        sprite("chest", 14, 12, new int[] {0xFF805020, 0xFFE0B040}, new int[][] {{0, 0, 8, 0}, {1, 1, 8, 0}});
        sprite("sign", 12, 16, new int[] {0xFFA07040}, new int[][] {{0, 0, 8, 0}});
        sprite("stele", 14, 20, new int[] {0xFF909090}, new int[][] {{0, 0, 8, 0}});
        sprite("scroll", 12, 14, new int[] {0xFFF0E8C0}, new int[][] {{0, 0, 8, 0}});
        sprite("censer", 10, 10, new int[] {0xFFC08030}, new int[][] {{0, 0, 8, 0}});
        sprite("cave", 16, 16, new int[] {0xFF101010}, new int[][] {{0, 0, 8, 0}});
        // Portraits of the talking townsfolk (h_r4 shopkeeper, h_r5 old man, h_r6 woodcutter/master).
        int[] faces = {0xFF604080, 0xFFB0B0B0, 0xFF507030};
        for (int i = 0; i < faces.length; i++) {
            sprite("h_r" + (4 + i), 48, 64, new int[] {faces[i]}, new int[][] {{0, 0, 12, 0}});
        }
        png("/pic_town.png", 120, 80, 0xFF80A060);
    }

    /** Tile frames of /map/t0.png: grass, path, wall, water, floor, tree (drawn on layer 1). */
    static final int[] TILE_COLOURS = {0xFF60A040, 0xFFC0A070, 0xFF707070, 0xFF3060C0, 0xFFA08050, 0xFF206020};
    /** Map characters: frame on layer 0, frame on layer 1 (-1 none), blocked. */
    static final String TILE_CHARS = ".,#~_T";

    /**
     * One /map/ID.m2 file (TileMap.load, readMap, readObjects; scripts as TileMap.loadScript
     * reads them): the layout as rows of TILE_CHARS, the objects (Enemy.load records) and the
     * scripts by index (index 0 runs on entering the map, index n is object n's script).
     */
    static final class GameMap {
        final int id;
        final String name;
        final String[] rows;
        final java.util.List<byte[]> objects = new java.util.ArrayList<>();
        final java.util.TreeMap<Integer, byte[]> scripts = new java.util.TreeMap<>();

        GameMap(int id, String name, String[] rows) {
            this.id = id;
            this.name = name;
            this.rows = rows;
        }

        /** Adds script index (a node tree, see say/seq/teleport). */
        void script(int index, byte[] node) {
            // A second script for the same index replaces the first.
            scripts.put(index, node);
        }

        /**
         * Adds a map object. trigger: 0 none, 2 on touch, 1 on the fire key (needs talk);
         * present: drawn and in the way; passable: others may walk over it; mode 1 wanders
         * within rangeX/rangeY of its tile; idle: animates while standing.
         */
        void object(int id, String name, String sprite, int x, int y, int trigger, boolean present,
                boolean passable, boolean talk, int mode, int rangeX, int rangeY, int dir, boolean idle,
                int kind, int flags, int[] fighters) throws IOException {
            Out o = new Out();
            o.writeShort(id);
            o.writeUTF(name);
            o.writeUTF(sprite);
            o.writeByte(2);
            o.writeShort(x);
            o.writeShort(y);
            o.writeByte(trigger);
            o.writeByte(present ? 1 : 0);
            o.writeByte(passable ? 1 : 0);
            o.writeByte(talk ? 1 : 0);
            o.writeByte(mode);
            o.writeShort(rangeX);
            o.writeShort(rangeY);
            o.writeByte(dir);
            o.writeBoolean(idle);
            o.writeByte(kind);
            // Only kind 2 carries the int and the fighter ids, always exactly four. fighters may
            // be null for other kinds but must have at least four entries for kind 2.
            if (kind == 2) {
                o.writeInt(flags);
                for (int i = 0; i < 4; i++) {
                    o.writeShort(fighters[i]);
                }
            }
            objects.add(o.bytes());
        }

        /** A standing NPC that talks on the fire key, facing dir. */
        void npc(int id, String name, String sprite, int x, int y, int dir) throws IOException {
            object(id, name, sprite, x, y, 1, true, false, true, 0, 0, 0, dir, true, 1, 0, null);
        }

        /** An NPC wandering within rangeX/rangeY of its tile; talks on the fire key. */
        void wanderer(int id, String name, String sprite, int x, int y, int rangeX, int rangeY) throws IOException {
            object(id, name, sprite, x, y, 1, true, false, true, 1, rangeX, rangeY, 0, false, 1, 0, null);
        }

        /** An invisible point whose script runs when the leader steps on it. */
        void transfer(int id, int x, int y) throws IOException {
            object(id, "", "", x, y, 2, true, true, false, 0, 0, 0, 0, false, 1, 0, null);
        }

        /**
         * A hidden encounter zone over the whole map: chance percent per step, the fighter ids
         * (monsters of /m.dat), battle background and music 0. It sits on tile (0,0).
         */
        void encounters(int id, int chance, int[] fighters) throws IOException {
            // The encounter chance is stored in the flags int.
            object(id, "", "", 0, 0, 0, false, true, false, 0, 0, 0, 0, false, 2, chance, fighters);
        }

        void write() throws IOException {
            // Script table layout: a count byte, then an index byte and an int body length per
            // script, then the bodies in the same order. The TreeMap walks both loops in ascending
            // index, so each length lines up with its body. Indexes must stay within 0-255.
            Out table = new Out();
            table.writeByte(scripts.size());
            for (java.util.Map.Entry<Integer, byte[]> e : scripts.entrySet()) {
                table.writeByte(e.getKey());
                table.writeInt(e.getValue().length);
            }
            for (byte[] node : scripts.values()) {
                table.write(node);
            }
            byte[] nodes = table.bytes();

            // The width comes from the first row, so every row must have the same length. A
            // shorter row makes charAt throw, and a longer row has its extra characters dropped.
            // Width and height are each written as a single byte.
            int cols = rows[0].length();
            Out m = new Out();
            m.writeUTF(name);
            m.writeByte(0);                         // 0: outdoor (the game may be saved here)
            m.writeInt(nodes.length);
            m.writeInt(0);
            m.write(nodes);
            m.writeByte(2);                         // layers: ground, overlay
            m.writeByte(cols);
            m.writeByte(rows.length);
            m.writeByte(1);                         // one tile type: /map/t0.png
            m.writeUTF("t0");
            // The frame count and the 16 x 16 size must agree with the sheet that tileSheet drew
            // from TILE_COLOURS.
            m.writeByte(TILE_COLOURS.length);
            m.writeShort(16);
            m.writeShort(16);
            m.writeByte(0);
            m.writeUTF("");
            m.writeByte(0);
            // This holds one bit per tile, rounded up to whole bytes: the town's 20 x 15 = 300
            // tiles need 38 bytes.
            byte[] blocked = new byte[(rows.length * cols + 7) / 8];
            for (int layer = 0; layer < 2; layer++) {
                for (int y = 0; y < rows.length; y++) {
                    for (int x = 0; x < cols; x++) {
                        char c = rows[y].charAt(x);
                        boolean tree = c == 'T';
                        // Layer 0 gets the character's index in TILE_CHARS, except under a tree,
                        // where it gets grass (frame 0). Layer 1 holds tree frame 5 and 255
                        // everywhere else. A character missing from TILE_CHARS makes indexOf
                        // return -1, which writeByte also writes as 255.
                        m.writeByte(layer == 0 ? (tree ? 0 : TILE_CHARS.indexOf(c)) : (tree ? 5 : 255));
                        if (c == '#' || c == '~' || tree) {
                            // Blocked bits run row by row, lowest bit first. In the 20-column
                            // town, tile (3, 1) is bit 23, which is bit 7 of byte 2. The same bit
                            // is set again during the layer 1 pass, which changes nothing.
                            blocked[(y * cols + x) / 8] |= 1 << (y * cols + x) % 8;
                        }
                    }
                }
            }
            m.write(blocked);
            m.writeShort(objects.size());
            for (byte[] o : objects) {
                m.write(o);
            }
            MakeData.write("/map/" + id + ".m2", m.bytes());
        }
    }

    /** Script op 1: the speaker (0 the leader, n object n) says text; its name is the title. */
    static byte[] say(int speaker, String text) throws IOException {
        Out o = new Out();
        o.writeByte(1);
        // writeUTF puts a two-byte length in front of the text and throws UTFDataFormatException
        // past 65535 encoded bytes. Each Chinese character takes three bytes.
        o.writeUTF(text);
        o.writeByte(speaker);
        o.writeByte(0);                             // title and portrait from the speaker
        o.writeByte(0);                             // layout
        o.writeByte(0);                             // portrait part
        return o.bytes();
    }

    /** Script op 18: the nodes one after another. */
    static byte[] seq(byte[]... nodes) throws IOException {
        Out o = new Out();
        o.writeByte(18);
        o.writeShort(nodes.length);
        for (byte[] n : nodes) {
            o.write(n);
        }
        return o.bytes();
    }

    /** Script op 9: the party goes to tile (x, y) of map mapId. */
    static byte[] teleport(int mapId, int x, int y) throws IOException {
        Out o = new Out();
        o.writeByte(9);
        o.writeShort(mapId);
        o.writeByte(0);
        o.writeShort(x);
        o.writeShort(y);
        return o.bytes();
    }

    /**
     * One script node as ActionNode.read reads it: the opcode, then each value in the form its
     * letter in layout names: b byte, s short, i int, u UTF, z boolean, r the bytes of a node,
     * n a child list (s16 count, then the nodes).
     */
    static byte[] node(int op, String layout, Object... values) throws IOException {
        // Values are matched to layout letters by position. A values array that is too short makes
        // values[i] throw, extra values are ignored, and a value of the wrong type fails its cast.
        Out o = new Out();
        o.writeByte(op);
        for (int i = 0; i < layout.length(); i++) {
            Object v = values[i];
            switch (layout.charAt(i)) {
                case 'b': o.writeByte((Integer) v); break;
                case 's': o.writeShort((Integer) v); break;
                case 'i': o.writeInt((Integer) v); break;
                case 'u': o.writeUTF((String) v); break;
                case 'z': o.writeBoolean((Boolean) v); break;
                // A nested node is written with no length or count in front of it.
                case 'r': o.write((byte[]) v); break;
                // Any letter other than b, s, i, u, z and r is taken as a child list, not only n.
                default:
                    o.writeShort(((byte[][]) v).length);
                    for (byte[] child : (byte[][]) v) {
                        o.write(child);
                    }
            }
        }
        return o.bytes();
    }

    /** The nodes as a child list for node(..., "n", ...). */
    static byte[][] list(byte[]... nodes) {
        return nodes;
    }

    /** Op 1 with an explicit title and portrait set h_r<portrait>, over speaker (0 the leader). */
    static byte[] sayAs(int speaker, String title, int portrait, String text) throws IOException {
        return node(1, "ubbubbb", text, speaker, 3, title, portrait, 0, 0);
    }

    /** Op 2: a menu of two options (op 3 nodes), each running its nodes when chosen. */
    static byte[] choice(String a, byte[][] ifA, String b, byte[][] ifB) throws IOException {
        // The leading 2 is the option count. The two op 3 nodes follow as raw nodes.
        return node(2, "brr", 2, node(3, "un", a, ifA), node(3, "un", b, ifB));
    }

    /** Op 16 kind 0: runs the nodes when variable var compares (0 >, 1 ==, 2 <) to value. */
    static byte[] ifVar(int var, int cmp, int value, byte[]... nodes) throws IOException {
        return node(16, "bbbsn", 0, var, cmp, value, nodes);
    }

    /** Op 12: adds delta to variable var. */
    static byte[] addVar(int var, int delta) throws IOException {
        return node(12, "bbb", var, delta, 1);
    }

    /** Op 38: gives amount of item id (-1 gold) from the object whose script runs; paid: kind 1. */
    static byte[] gift(int id, int amount, boolean paid) throws IOException {
        return node(38, "ssb", id, amount, paid ? 1 : 0);
    }

    /** The then (op 19) and else (op 20) branches of ops 31, 43, 49 and 72. */
    static byte[][] branches(byte[][] then, byte[][] otherwise) throws IOException {
        // The (Object) cast keeps each byte[][] as one value. Passed bare, it would become the
        // varargs array itself, and the n case would then receive a byte[] and fail its cast.
        return list(node(19, "n", (Object) then), node(20, "n", (Object) otherwise));
    }

    /** Op 14 hiding object id (not present, passable, no talk), the rest kept. */
    static byte[] hide(int id) throws IOException {
        return node(14, "sbssbbu", id, 2, -1, -1, 4, 2, "");
    }

    /** Op 7 easing the camera onto entity id (0 the leader); follow: it then follows it. */
    static byte[] camera(int id, boolean follow) throws IOException {
        return node(7, "bbiisb", 0x12, 0, 0, 0, id, follow ? 1 : 0);
    }

    /** A tile sheet of 16x16 frames side by side, each a flat colour with a darker edge. */
    static void tileSheet(String path, int[] colours) throws IOException {
        BufferedImage sheet = new BufferedImage(16 * colours.length, 16, BufferedImage.TYPE_INT_ARGB);
        for (int k = 0; k < colours.length; k++) {
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    boolean edge = x == 0 || y == 0 || x == 15 || y == 15;
                    sheet.setRGB(k * 16 + x, y, edge ? shade(colours[k]) : colours[k]);
                }
            }
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", image);
        write(path, image.toByteArray());
    }

    // ---------------------------------------------------------------------------------------
    // Items: /i.dat, /ps.dat, /mai.dat (SaveManager.loadItemIndex, loadPassives, MeridianScreen).

    static void items() throws IOException {
        // /i.dat records (Item.load and each subclass's loadBody), kept in ascending id order.
        java.util.List<byte[]> records = new java.util.ArrayList<>();
        // ids and records grow in step, one entry each per addRecord, so entry i of both lists
        // describes the same item. Ascending id order holds only because the groups below run in
        // id order, from 1-5 up to 90-92. A new group must be placed by its ids.
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        // Weapons, type 1 (LevelOption): requiredLevel, attackBonus, attack, defense, speed, health,
        // magic (shorts), combo, counter, critical, damageBonus, rateBonus, element, elementChance,
        // elementTurns.
        Object[][] weapons = {
                {1, "木剑", "一柄练功用的木剑.", 50, 1, 5, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {2, "铁剑", "寻常铁匠打造的长剑.", 300, 1, 15, 5, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0},
                {3, "青锋剑", "剑刃淬毒, 击中时可能使敌人#00a000中毒#.", 1200, 5, 30, 10, 0, 0, 0, 0, 0, 0, 5, 0, 0, 1, 20, 3},
                {4, "玄铁重剑", "重剑无锋, 大巧不工.", 5000, 20, 80, 25, 5, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0},
                {5, "铁拳套", "护住双拳的铁套.", 200, 1, 10, 4, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0}};
        for (Object[] w : weapons) {
            Out o = itemHead(1, w);
            o.writeByte(num(w[4]));
            for (int i = 5; i <= 10; i++) {
                o.writeShort(num(w[i]));
            }
            // Weapon bytes run from column 11 to the end of the row, so a row's length sets how
            // many bytes follow. Every row here has 19 columns.
            for (int i = 11; i < w.length; i++) {
                o.writeByte(num(w[i]));
            }
            addRecord(records, ids, w, o);
        }
        // Gear, types 2-4 (Accessory): type, requiredLevel, then shorts hpBonus, mpBonus, defenseBonus
        // (defense rating), attack, defense, speed, health, magic, dodgeBonus, then bytes counterResist,
        // comboResist, criticalResist, firstStrikeResist, damageReturnResist, slotType, slotValue.
        Object[][] gear = {
                {10, "布衣", "粗布缝制的衣裳.", 40, 2, 1, 20, 0, 3, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {11, "皮甲", "鞣制兽皮做成的护甲.", 250, 2, 1, 50, 0, 8, 0, 3, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
                {12, "锁子甲", "铁环相扣的重甲, 需15级.", 3000, 2, 15, 150, 0, 20, 0, 8, 0, 0, 0, 0, 5, 5, 0, 0, 0, 0, 0},
                {13, "头巾", "包头的布巾.", 60, 3, 1, 0, 20, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0},
                {14, "铁盔", "铁打的头盔, 需3级.", 400, 3, 3, 40, 0, 5, 0, 2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0},
                {15, "草鞋", "轻便的草鞋.", 50, 4, 1, 0, 0, 0, 0, 0, 2, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0},
                {16, "护身符", "庙里求来的护身符.", 500, 4, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 3, 3, 0, 3, 0, 0}};
        for (Object[] g : gear) {
            // Gear takes its type from column 4 of the row, not from a fixed value.
            Out o = itemHead(num(g[4]), g);
            o.writeByte(num(g[5]));
            for (int i = 6; i <= 14; i++) {
                o.writeShort(num(g[i]));
            }
            for (int i = 15; i <= 21; i++) {
                o.writeByte(num(g[i]));
            }
            addRecord(records, ids, g, o);
        }
        // Hidden weapons, type 5 (Armor): skillId (needed to equip, 0 none), power, status,
        // statusChance, statusTurns.
        Object[][] hidden = {
                {20, "飞镖", "可在战斗中投掷的飞镖.", 20, 0, 30, 0, 0, 0},
                {21, "毒针", "淬毒的细针, 需习得暗器手法.", 50, 53, 20, 1, 50, 3}};
        for (Object[] h : hidden) {
            Out o = itemHead(5, h);
            o.writeShort(num(h[4]));
            o.writeShort(num(h[5]));
            o.writeByte(num(h[6]));
            o.writeByte(num(h[7]));
            o.writeByte(num(h[8]));
            addRecord(records, ids, h, o);
        }
        // Consumables, type 6 (BagItem): targetType (cure/revive code), singleTarget, consumesTurn,
        // hp, hpPercent, mp, mpPercent, stat (Player.applyEffect code, -1 none), statAmount.
        Object[][] potions = {
                {30, "金创药", "恢复气血100点.", 30, 0, 1, 1, 100, 0, 0, 0, -1, 0},
                {31, "大还丹", "全体恢复一半气血.", 300, 0, 0, 1, 0, 50, 0, 0, -1, 0},
                {32, "回气丹", "恢复内力60点.", 50, 0, 1, 1, 0, 0, 60, 0, -1, 0},
                {33, "解毒丹", "解除中毒并恢复气血20点.", 40, -1, 1, 1, 20, 0, 0, 0, -1, 0},
                {34, "还魂丹", "救活倒下的同伴, 恢复三成气血.", 500, -5, 1, 1, 0, 30, 0, 0, -1, 0},
                {35, "智慧丸", "服用后等级提升一级.", 1000, 0, 1, 0, 0, 0, 0, 0, 0, 1},
                {36, "人参", "恢复三成气血和内力.", 150, 0, 1, 1, 0, 30, 0, 30, -1, 0},
                {37, "潜力丸", "服用后增加潜能100点.", 1000, 0, 1, 0, 0, 0, 0, 0, 6, 100}};
        for (Object[] p : potions) {
            Out o = itemHead(6, p);
            o.writeByte(num(p[4]));
            // Flags are stored as booleans, so any non-zero value is written as true.
            o.writeBoolean(num(p[5]) != 0);
            o.writeBoolean(num(p[6]) != 0);
            o.writeShort(num(p[7]));
            o.writeByte(num(p[8]));
            o.writeShort(num(p[9]));
            o.writeByte(num(p[10]));
            o.writeByte(num(p[11]));
            o.writeShort(num(p[12]));
            addRecord(records, ids, p, o);
        }
        // Books, type 7 (BookData): itemId taught, requiredRole (hero index, 127 anyone), cost in
        // potential, prerequisiteId, prerequisiteLevel.
        Object[][] books = {
                {40, "太极剑谱", "记载太极剑的秘笈, 需潜能50.", 0, 51, 127, 50, 0, 0},
                {41, "铁布衫", "外门硬功的秘笈, 需潜能80.", 0, 801, 127, 80, 0, 0},
                {42, "独孤九剑", "唯有主角能领悟的剑法, 需潜能200.", 0, 56, 0, 200, 0, 0},
                {43, "太极剑谱续", "需先将太极剑练到3级, 潜能100.", 0, 57, 127, 100, 51, 3},
                {44, "易筋经", "少林至高心法, 需潜能5000.", 0, 810, 127, 5000, 0, 0},
                {45, "暗器入门", "讲解暗器手法的小册子, 需潜能30.", 0, 53, 127, 30, 0, 0}};
        for (Object[] b : books) {
            Out o = itemHead(7, b);
            o.writeShort(num(b[4]));
            o.writeByte(num(b[5]));
            o.writeInt(num(b[6]));
            o.writeShort(num(b[7]));
            o.writeByte(num(b[8]));
            addRecord(records, ids, b, o);
        }
        // Active skills, type 8 (Potion): kindId (0 attack, 1 support), targetType (1 foes), count,
        // includeDead, consumeCount, animId (sprite set "r" + animId), status, statusChance,
        // statusTurns, then shorts baseCost, costPerLevel, basePower, powerPerLevel, baseExp,
        // expPerLevel.
        Object[][] skills = {
                {50, "基本拳法", "入门的拳脚功夫.", 0, 0, 1, 1, 0, 0, 301, 0, 0, 0, 5, 1, 120, 10, 20, 10},
                {51, "太极剑", "以柔克刚的剑法.", 0, 0, 1, 1, 0, 0, 302, 0, 0, 0, 10, 2, 150, 15, 30, 15},
                {52, "疗伤术", "为一名同伴恢复气血.", 0, 1, 0, 1, 0, 0, 303, 0, 0, 0, 15, 3, 80, 20, 30, 15},
                {53, "暗器手法", "发射一枚暗器.", 0, 0, 1, 1, 0, 1, 304, 0, 0, 0, 5, 1, 100, 10, 20, 10},
                {54, "横扫千军", "攻击三名敌人.", 0, 0, 1, 3, 0, 0, 305, 0, 0, 0, 25, 4, 80, 8, 40, 20},
                {55, "起死回生", "救活一名倒下的同伴.", 0, 1, 0, 1, 1, 0, 306, -5, 0, 0, 40, 5, 50, 10, 50, 25},
                {56, "独孤九剑", "无招胜有招.", 0, 0, 1, 1, 0, 0, 307, 0, 0, 0, 30, 5, 250, 25, 60, 30},
                {57, "太极剑意", "攻击两名敌人, 可能使其#00a000麻痹#.", 0, 0, 1, 2, 0, 0, 308, 3, 30, 2, 35, 5, 180, 20, 60, 30},
                {58, "毒掌", "掌力带毒, 可能使敌人#00a000中毒#.", 0, 0, 1, 1, 0, 0, 309, 1, 50, 3, 12, 2, 110, 10, 30, 15},
                {59, "猛击", "全力一击.", 0, 0, 1, 1, 0, 0, 310, 0, 0, 0, 0, 0, 130, 10, 30, 15}};
        for (Object[] s : skills) {
            Out o = itemHead(8, s);
            o.writeByte(num(s[4]));
            o.writeByte(num(s[5]));
            o.writeByte(num(s[6]));
            o.writeBoolean(num(s[7]) != 0);
            o.writeByte(num(s[8]));
            o.writeShort(num(s[9]));
            o.writeByte(num(s[10]));
            o.writeByte(num(s[11]));
            o.writeByte(num(s[12]));
            for (int i = 13; i <= 18; i++) {
                o.writeShort(num(s[i]));
            }
            addRecord(records, ids, s, o);
        }
        // Special and quest items, type 10 (Gem): the head only.
        Object[][] gems = {
                {90, "玉佩", "一块温润的玉佩, 似乎是信物.", 0},
                {91, "藏宝图", "画着山洞位置的旧地图.", 0},
                {92, "令牌", "可以出入城门的令牌.", 0}};
        for (Object[] g : gems) {
            addRecord(records, ids, g, itemHead(10, g));
        }
        Out index = new Out();
        index.writeInt(ids.size());
        // Offsets count from the start of the record block, not the file. The first record is at
        // 0, the second at the first record's length, and so on. The int written after the table
        // is the block's total length.
        int offset = 0;
        for (int i = 0; i < ids.size(); i++) {
            index.writeShort(ids.get(i));
            index.writeInt(offset);
            offset += records.get(i).length;
        }
        index.writeInt(offset);
        for (byte[] r : records) {
            index.write(r);
        }
        write("/i.dat", index.bytes());

        // /ps.dat (SaveManager.loadPassives): byte count, then per passive byte type 9 and the
        // Item head; Player.learnSkill and BattleScene key their effects on these ids.
        String[][] passives = {
                {"背水一战", "气血低于两成时伤害提高五成."}, {"铁布衫", "防御提高50."},
                {"同仇敌忾", "辅助攻击机率提高10."}, {"齐心协力", "辅助攻击机率提高10."},
                {"守望相助", "辅助攻击机率提高10."}, {"回春", "战斗胜利后恢复少许气血."},
                {"狂暴", "伤害加倍, 内力和暗器消耗也加倍, 逃跑必定成功."}, {"静心", "暂无效果."},
                {"心法", "内力消耗减少两成."}, {"会心", "暴击机率提高20."}, {"强身", "体质提高20."},
                {"悟道", "悟性提高20."}, {"灵慧", "悟性提高15."}, {"先发制人", "战斗中可能抢先出手."},
                {"以牙还牙", "反击机率提高20."}, {"养气", "暂无效果."}, {"调息", "暂无效果."},
                {"凝神", "暂无效果."}, {"天女散花", "暗器攻击全体敌人."}, {"双飞", "暗器攻击两名敌人."},
                {"天资聪颖", "悟性提高25."}, {"连环", "连击机率提高20."}, {"破军", "伤害提高20%."},
                {"金刚不坏", "不受反击."}, {"洞察", "敌人无法先制攻击."}, {"卸力", "不受反伤."}};
        Out ps = new Out();
        ps.writeByte(passives.length);
        for (int i = 0; i < passives.length; i++) {
            ps.writeByte(9);
            // Passive ids are 800 plus the passive's position in this list (800-825). Book 41 and
            // book 44 teach 801 and 810, and the /mai.dat rewards use ids from this range, so
            // inserting or reordering entries shifts those references.
            ps.writeShort(800 + i);
            ps.writeUTF(passives[i][0]);
            ps.writeUTF(passives[i][1]);
            ps.writeInt(0);
        }
        write("/ps.dat", ps.bytes());

        // /mai.dat (MeridianScreen.loadSkillData, GrowthData): byte count, then for every slot 0-4
        // and level 1-10: slot, level, cost (potential), primary, secondary, reward item id.
        int[] primary = {30, 20, 6, 4, 1};
        int[] secondary = {1, 1, 0, 1, 1};
        int[][] rewards = {{5, 805, 10, 814}, {3, 52, 10, 808}, {5, 54, 10, 800}, {5, 809, 10, 821},
                {3, 813, 10, 824}};
        Out mai = new Out();
        // 50 records: 5 slots times 10 levels. This count must match the two loops below.
        mai.writeByte(50);
        for (int slot = 0; slot < 5; slot++) {
            for (int level = 1; level <= 10; level++) {
                int reward = 0;
                // rewards[slot] holds level and item pairs, and a level not listed gets 0. Slot 0
                // gives item 805 at level 5 and item 814 at level 10.
                for (int r = 0; r < rewards[slot].length; r += 2) {
                    if (rewards[slot][r] == level) {
                        reward = rewards[slot][r + 1];
                    }
                }
                mai.writeByte(slot);
                mai.writeByte(level);
                // The cost grows by 20 per level: 20 at level 1, 200 at level 10.
                mai.writeShort(20 * level);
                mai.writeShort(primary[slot]);
                mai.writeShort(secondary[slot]);
                mai.writeShort(reward);
            }
        }
        write("/mai.dat", mai.bytes());
    }

    /** Item's head: byte type, short id, UTF name, UTF description, int price (row[0..3]). */
    static Out itemHead(int type, Object[] row) throws IOException {
        Out o = new Out();
        o.writeByte(type);
        o.writeShort(num(row[0]));
        o.writeUTF((String) row[1]);
        o.writeUTF((String) row[2]);
        o.writeInt(num(row[3]));
        return o;
    }

    static void addRecord(java.util.List<byte[]> records, java.util.List<Integer> ids, Object[] row, Out o)
            throws IOException {
        ids.add(num(row[0]));
        records.add(o.bytes());
    }

    static int num(Object value) {
        // Throws ClassCastException for any value that is not an Integer.
        return ((Integer) value).intValue();
    }

    // ---------------------------------------------------------------------------------------
    // Monsters and drops: /m.dat, /d.dat (SaveManager.loadMonsters, Fighter.load, BattleScene).

    static void monsters() throws IOException {
        // Fighter.load: id, name, width, height, sprite no, immunity mask (bit i = status i+1),
        // combo %, counter %, first strike %, damage return %, level, hp, attack, exp, potential,
        // gold, (unused short), drop %, target rule (1 most HP, 2 lowest defence, 3 who hurt it
        // most, else random), damage +%, damage -%, then skills {item id, level, uses}; a third
        // skill is the one added below 30% HP.
        Object[][] monsters = {
            {1, "山贼", 28, 40, 201, 0, 10, 10, 5, 0, 1, 90, 32, 100, 20, 30, 0, 90, 0, 0, 0,
                new int[][] {{59, 1, 2}}},
            {2, "毒蛇", 32, 20, 202, 1, 0, 0, 0, 10, 2, 70, 28, 120, 25, 20, 0, 90, 2, 0, 0,
                new int[][] {{58, 1, 3}}},
            {3, "山贼头目", 36, 48, 203, 3, 20, 20, 10, 0, 3, 300, 56, 300, 150, 200, 0, 100, 1, 10, 10,
                new int[][] {{59, 2, 3}, {58, 1, 2}, {59, 3, 2}}},
        };
        Out index = new Out();
        Out raw = new Out();
        index.writeShort(monsters.length);
        for (Object[] m : monsters) {
            index.writeShort((Integer) m[0]);
            // raw.size() is the number of bytes written to the block so far. Each monster's offset
            // is therefore taken before its record is written, and it counts from the start of the
            // block.
            index.writeInt(raw.size());
            raw.writeShort((Integer) m[0]);
            raw.writeUTF((String) m[1]);
            for (int i = 2; i <= 4; i++) {
                raw.writeShort((Integer) m[i]);
            }
            for (int i = 5; i <= 10; i++) {
                raw.writeByte((Integer) m[i]);
            }
            // HP is the only int field; the five fields after it are shorts.
            raw.writeInt((Integer) m[11]);
            for (int i = 12; i <= 16; i++) {
                raw.writeShort((Integer) m[i]);
            }
            for (int i = 17; i <= 20; i++) {
                raw.writeByte((Integer) m[i]);
            }
            int[][] skills = (int[][]) m[21];
            // The skill count is a byte. Each skill is a short id followed by a level byte and a
            // uses byte.
            raw.writeByte(skills.length);
            for (int[] s : skills) {
                raw.writeShort(s[0]);
                raw.writeByte(s[1]);
                raw.writeByte(s[2]);
            }
        }
        byte[] block = raw.bytes();
        index.writeInt(block.length);
        index.write(block);
        write("/m.dat", index.bytes());

        // BattleScene.loadDropTable: s16 n; n x {s16 monster id; byte k; k x s16 item id}.
        int[][] drops = {{1, 30, 33, 2}, {2, 33, 30}, {3, 11, 20, 30}};
        Out d = new Out();
        d.writeShort(drops.length);
        for (int[] row : drops) {
            d.writeShort(row[0]);
            // The item count per monster is the row length minus the monster id. {1, 30, 33, 2}
            // writes monster 1 with three items: 30, 33 and 2.
            d.writeByte(row.length - 1);
            for (int i = 1; i < row.length; i++) {
                d.writeShort(row[i]);
            }
        }
        write("/d.dat", d.bytes());
    }

    // ---------------------------------------------------------------------------------------
    // Battle: /battle.pak, backgrounds and battle sprite sets (BattleScene).

    static void battleImages() throws IOException {
        // Backgrounds (drawn from y 32 down to the 50 px status panel), the critical-hit plate.
        png("/bg0.png", 176, 138, 0xFF2E4A2E);
        png("/bg1.png", 176, 138, 0xFF5A4630);
        png("/bo.png", 30, 14, 0xC0C02020);
        // /battle.pak: target pointer, status icons z0..z5 (none, poison, confusion, paralysis,
        // blindness, down), the wheel's icons i0..i5 (攻击 暗器 商店 逃跑 物品 技能) plain and
        // selected, and its pieces: bm0 the left half of the disc (mirrored for the right half),
        // bm1 the hub, bm2 the plate behind each icon.
        int[] status = {0xFFD0D0D0, 0xFF30B030, 0xFFA040C0, 0xFFE0D020, 0xFF404040, 0xFF000000};
        int[] icons = {0xFFC03020, 0xFF606060, 0xFFD0A020, 0xFF3080D0, 0xFF30A040, 0xFF8040C0};
        // 22 entries: the pointer, six status icons, six plain and six selected wheel icons, and
        // three wheel pieces. The start indexes 1, 7, 13 and 19 follow from that order.
        String[] names = new String[22];
        byte[][] entries = new byte[22][];
        names[0] = "pointer.png";
        entries[0] = png(10, 10, 0xFFFFE000);
        for (int i = 0; i < 6; i++) {
            names[1 + i] = "z" + i + ".png";
            entries[1 + i] = png(12, 12, status[i]);
            names[7 + i] = "i" + i + ".png";
            entries[7 + i] = png(16, 16, icons[i]);
            names[13 + i] = "i" + i + "_s.png";
            // Selected wheel icons are larger, and OR-ing 0x404040 into each channel makes them
            // lighter.
            entries[13 + i] = png(22, 22, icons[i] | 0x00404040);
        }
        names[19] = "bm0.png";
        entries[19] = png(40, 80, 0x80302010);
        names[20] = "bm1.png";
        entries[20] = png(26, 26, 0xFFE0C090);
        names[21] = "bm2.png";
        entries[21] = png(20, 20, 0xC0F0E0C0);
        pak("/battle.pak", names, entries);

        // Hero battle sets r<heroId>s: poses idle, attack, hurt, down. Parts: 0 idle, 1 attack
        // (one hit frame), 4 throw, 5 item, 6 hurt, 7 down, 8 step out, 9 step back, 10 victory,
        // 11 back in place.
        int[] heroColours = {0xFF2050C0, 0xFF20A060, 0xFF9030B0, 0xFFD07020};
        for (int n = 0; n < 4; n++) {
            int c = heroColours[n];
            sprite("r" + n + "s", 24, 44, new int[] {c, c | 0x00606060, 0xFFE02020, 0xFF707070},
                    new int[][] {{0, 0, 8, 0}, {1, 1, 3, 0, 1, 3, 1, 0, 3, 0}, {4, 1, 4, 0, 0, 4, 0},
                            {5, 1, 4, 0, 0, 4, 0}, {6, 2, 6, 0}, {7, 3, 4, 0}, {8, 0, 3, 0},
                            {9, 0, 3, 0}, {10, 1, 6, 0, 0, 6, 0}, {11, 0, 2, 0}});
        }
        // Monster sets r201.. (the sprite numbers of /m.dat): poses idle, attack, hurt. Parts: 0
        // idle, 1 attack (the chief's hits twice, each for half), 2 hurt, 4 skill. No part 3, so a
        // beaten monster vanishes in "die".
        int[][] monsterLooks = {{201, 28, 40, 0xFF806040}, {202, 32, 20, 0xFF408020}, {203, 36, 48, 0xFF802020}};
        for (int[] m : monsterLooks) {
            // The chief's attack has four frames, with the first and third flagged as hits. The
            // other monsters' attacks have three frames, with the hit in the middle.
            int[] attack = m[0] == 203 ? new int[] {1, 1, 3, 1, 0, 2, 0, 1, 3, 1, 0, 3, 0}
                    : new int[] {1, 1, 3, 0, 1, 3, 1, 0, 3, 0};
            sprite("r" + m[0], m[1], m[2], new int[] {m[3], m[3] | 0x00505050, 0xFFFFFFFF},
                    new int[][] {{0, 0, 8, 0}, attack, {2, 2, 6, 0}, {4, 1, 8, 0}});
        }
        // Effects, part 0 played once: hit, die, counter, return; r701 the hidden weapon (hit
        // on its second frame), r121 an item, r301..r310 the skills (one hit frame each).
        sprite("hit", 16, 16, new int[] {0xFFFFF080, 0xFFFFFFFF}, new int[][] {{0, 0, 2, 0, 1, 2, 0}});
        sprite("die", 32, 32, new int[] {0xC0FFFFFF, 0x80C0C0C0}, new int[][] {{0, 0, 4, 0, 1, 4, 0}});
        sprite("counter", 20, 20, new int[] {0xFFFF8000, 0xFFFFC040}, new int[][] {{0, 0, 4, 0, 1, 4, 0}});
        sprite("return", 20, 20, new int[] {0xFFA040FF, 0xFFD0A0FF}, new int[][] {{0, 0, 4, 0, 1, 4, 0}});
        sprite("r701", 8, 8, new int[] {0xFF303030}, new int[][] {{0, 0, 3, 0, 0, 3, 1, 0, 2, 0}});
        sprite("r121", 24, 24, new int[] {0x8040FF40, 0x80A0FFA0}, new int[][] {{0, 0, 4, 0, 1, 4, 0}});
        for (int k = 1; k <= 10; k++) {
            // Each skill effect's colour is derived from k. The product is cut to 24 bits, OR-ing
            // 0x404040 raises every channel to at least 0x40, and alpha is opaque. For k = 1 this
            // gives 0xFF575F7B.
            int c = 0xFF000000 | (k * 0x171F3B) & 0xFFFFFF | 0x404040;
            sprite("r" + (300 + k), 32, 32, new int[] {c, 0xFFFFFFFF},
                    new int[][] {{0, 0, 3, 0, 1, 3, 1, 0, 3, 0}});
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers.

    /** A DataOutputStream over a byte buffer. */
    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() throws IOException {
            // Flushes before reading the buffer; out is the stream field inherited from
            // FilterOutputStream. Each call returns everything written so far, so an Out can be
            // read, written to again, and read once more.
            flush();
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static void write(String path, byte[] data) throws IOException {
        // Paths must start with "/". The first character is dropped and the rest is resolved under
        // ROOT. mkdirs creates folders such as map and sprite on first use, and an existing file
        // is overwritten.
        File file = new File(ROOT, path.substring(1));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** A flat image of one ARGB colour, as PNG bytes. */
    static byte[] png(int width, int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void png(String path, int width, int height, int argb) throws IOException {
        write(path, png(width, height, argb));
    }

    /** ResourcePack: s16 count; count x {UTF name; s32 offset; s32 length}; the data block. */
    static void pak(String path, String[] names, byte[][] entries) throws IOException {
        Out out = new Out();
        out.writeShort(names.length);
        // Offsets count from the start of the data block that follows the table. names and entries
        // must have the same length and are paired by position. In /c.pak, dialogcor.png is at
        // offset 0 and num.png starts at dialogcor.png's length.
        int offset = 0;
        for (int i = 0; i < names.length; i++) {
            out.writeUTF(names[i]);
            out.writeInt(offset);
            out.writeInt(entries[i].length);
            offset += entries[i].length;
        }
        for (int i = 0; i < entries.length; i++) {
            out.write(entries[i]);
        }
        write(path, out.bytes());
    }

    /**
     * A sprite set: /sprite/NAME.ani with one frame sheet /sprite/NAME.fra over /sprite/NAME.png.
     * The sheet holds one flat w x h piece per pose, side by side, in the pose colours given; pose
     * k is .ani layer k, drawn with its feet at the origin. Each part is {id, then per frame:
     * layer, duration in ticks, flags (bit 0 = hit frame)}.
     */
    static void sprite(String name, int w, int h, int[] poses, int[][] parts) throws IOException {
        // The sheet is a single row of pieces, and piece k starts at x = k * w.
        BufferedImage sheet = new BufferedImage(w * poses.length, h, BufferedImage.TYPE_INT_ARGB);
        for (int k = 0; k < poses.length; k++) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    sheet.setRGB(k * w + x, y, poses[k]);
                }
            }
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", image);
        write("/sprite/" + name + ".png", image.toByteArray());

        Out fra = new Out();
        fra.writeUTF(name);
        fra.writeByte(poses.length);
        for (int k = 0; k < poses.length; k++) {
            fra.writeByte(k);
            // Frame k is the w x h rectangle at (k * w, 0), the same place the sheet loop filled
            // with pose k.
            fra.writeShort(k * w);
            fra.writeShort(0);
            fra.writeShort(w);
            fra.writeShort(h);
        }
        write("/sprite/" + name + ".fra", fra.bytes());

        Out ani = new Out();
        ani.writeByte(1);
        ani.writeByte(0);
        ani.writeUTF(name);
        ani.writeByte(poses.length);
        for (int k = 0; k < poses.length; k++) {
            ani.writeByte(k);
            ani.writeByte(1);
            ani.writeByte(k);
            ani.writeByte(0);
            // Each layer is offset by minus half the width and minus the full height, so the
            // piece's bottom centre sits on the sprite origin. A 48 x 64 portrait gives -24 and
            // -64. writeByte keeps only the low 8 bits, so these fit a signed byte only while w is
            // at most 257 and h at most 128.
            ani.writeByte(-w / 2);
            ani.writeByte(-h);
            ani.writeByte(0);
        }
        ani.writeByte(parts.length);
        for (int i = 0; i < parts.length; i++) {
            ani.writeByte(parts[i][0]);
            // The frame count comes from the part's length. After the id, every frame takes three
            // values (layer, ticks, flags), so each part array must be 1 + 3n long. {1, 1, 3, 0,
            // 1, 3, 1, 0, 3, 0} gives (10 - 1) / 3 = 3 frames, with the middle one flagged as the
            // hit. A length off by one still truncates to a count, but that count no longer
            // matches the bytes written after it.
            ani.writeByte((parts[i].length - 1) / 3);
            for (int j = 1; j < parts[i].length; j++) {
                ani.writeByte(parts[i][j]);
            }
        }
        write("/sprite/" + name + ".ani", ani.bytes());
    }

    /** GraphicsUtils.readStringArray: s16 count; count x UTF. */
    static void strings(String path, String[] lines) throws IOException {
        Out out = new Out();
        out.writeShort(lines.length);
        for (int i = 0; i < lines.length; i++) {
            out.writeUTF(lines[i]);
        }
        write(path, out.bytes());
    }
}
