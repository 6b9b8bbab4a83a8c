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
    static final File ROOT = new File("src/main/resources");

    public static void main(String[] args) throws Exception {
        startup();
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
    // Helpers.

    /** A DataOutputStream over a byte buffer. */
    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() throws IOException {
            flush();
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static void write(String path, byte[] data) throws IOException {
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
