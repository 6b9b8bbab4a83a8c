/*
 * Shows a full-screen promotional page with a logo, a word-wrapped text that scrolls line by line,
 * and soft-key labels for download and back. runLoop builds a new static instance, makes it
 * current and polls it at most ten frames a second. The key and pointer callbacks only record a
 * pending key in pressedKey, which the loop reads, acts on and clears each frame before
 * repainting. The download action hands a JAD address built from the CP and UA application
 * properties to the platform and ends the MIDlet. The exit key frees the images and text and
 * returns the display to the screen that was current before. Scroll position and page size are
 * static, so they outlive a single instance.
 */
package unnamed;

import game.MainMIDlet;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class Downloader extends Canvas {
   private static Downloader instance = null;
   private String[] introText = new String[]{"无情剑兮剑无情，全新古代武侠巨作《无情剑-了却红尘》隆重登场。荡气回肠的英雄气魄、华丽无比的战斗场面、百般悬疑的江湖奇案、惨痛欲哭的家族恨仇、谱写出可歌可泣的英雄故事。自古英雄难过美人关，剑是无情人有情，带领主角选择最正确的命运吧！"};
   private Image logoImage = null;
   private String[] downloadUrls = null;
   private Image arrowImage = null;
   /**
    * The constructor sets these to the raw codes -6 and -7, and pointerPressed also feeds them in
    * for taps on the bottom strip.
    */
   private int downloadKey = 0;
   private int exitKey = 0;
   private int width = 0;
   private int height = 0;
   private boolean finished = false;
   private static int frameRate = 10;
   /**
    * Milliseconds per frame: 1000 / frameRate, which is 100 with frameRate 10; runLoop sleeps off
    * whatever part of it a frame leaves unused.
    */
   private long frameDelay;
   private static Font font;
   private String[] lines;
   /**
    * Pending key for the next runLoop frame, where 0 means none; the input callbacks write it and
    * runLoop clears it after each frame.
    */
   private int pressedKey;
   /**
    * Index of the first text line drawn, kept between 0 and lines.length - linesPerPage by
    * runLoop.
    */
   private static int scrollOffset;
   private static MIDlet midlet;
   private static int linesPerPage;
   private String downloadLabel;
   private String backLabel;
   private String exitLabel;
   /**
    * Cycles from 0 to 4 in paint and shifts each arrow by that many pixels, so the arrows bob.
    */
   private int animFrame;
   private static boolean shown;

   static {
      frameRate = 10;
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      scrollOffset = 0;
      midlet = null;
      linesPerPage = 0;
      shown = false;
   }

   /**
    * Wraps the text to the screen width less a 5-pixel margin on each side, builds the download
    * address and loads the images. Missing CP or UA properties fall back to the defaults below,
    * and a missing logo is tolerated but leaves paint drawing only black.
    */
   private Downloader(int width, int height, int downloadKey, int exitKey) {
      this.frameDelay = 1000 / frameRate;
      this.lines = null;
      this.downloadLabel = "免费下载";
      this.backLabel = "返回";
      this.exitLabel = "退出";
      this.animFrame = 0;
      this.setFullScreenMode(true);
      this.downloadKey = -6;
      this.exitKey = -7;
      this.width = width;
      this.height = height;
      this.lines = wrapText(this.introText[0], this.width - 10);
      String cp = null;
      String ua = null;

      try {
         cp = MainMIDlet.instance.getAppProperty("CP");
         ua = MainMIDlet.instance.getAppProperty("UA");
      } catch (Exception e) {
      }

      if (cp == null) {
         cp = "0";
      }

      if (ua == null) {
         ua = "N73";
      }

      try {
         this.downloadUrls = new String[]{(new StringBuffer()).append("http://games.example/portal/APP_ID/gil/").append(cp).append("/").append(ua).append("/wqj_").append(ua).append(".jad").toString()};
         this.arrowImage = Image.createImage("/arrow.png");

         try {
            this.logoImage = Image.createImage((new StringBuffer()).append("/free").append(0).append(".png").toString());
         } catch (Exception e) {
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Counts the height left after 128 reserved pixels and one arrow, in whole font lines, minus
      // one. Example: height 320, a 12-pixel arrow and a 16-pixel font give (320 - 128 - 12) / 16
      // - 1 = 11 - 1 = 10 lines.
      linesPerPage = (height - 128 - this.arrowImage.getHeight()) / font.getHeight() - 1;
   }

   /**
    * Only taps in the bottom 30 pixels count: the left third acts as the download key, the right
    * third as the exit key, and the middle leaves pressedKey unchanged. Example: width 240 gives
    * third 80, so x < 80 downloads and x > 160 exits.
    */
   protected final void pointerPressed(int x, int y) {
      int third = this.width / 3;
      if (y > this.height - 30) {
         if (x < third) {
            this.pressedKey = this.downloadKey;
         } else if (x > this.width - third) {
            this.pressedKey = this.exitKey;
         }
      }

   }

   protected final void pointerReleased(int x, int y) {
      this.pressedKey = 0;
   }

   protected final void keyPressed(int keyCode) {
      this.pressedKey = keyCode;
   }

   protected final void keyReleased(int keyCode) {
      this.pressedKey = 0;
   }

   /**
    * Wraps greedily, one character at a time. When the text from lineStart up to index reaches
    * maxWidth, the line is cut one character earlier and that character starts the next line; the
    * remaining tail is added last. Example with 12-pixel glyphs and maxWidth 50: at index 5 the
    * first five characters measure 60, so characters 0 to 3 (48 pixels) become a line and the next
    * line starts at character 4.
    */
   private static String[] wrapText(String text, int maxWidth) {
      int lineStart = 0;
      Vector result = new Vector();

      int index;
      for(index = 0; index < text.length(); ++index) {
         if (font.stringWidth(text.substring(lineStart, index)) >= maxWidth) {
            result.addElement(text.substring(lineStart, index - 1));
            // Stepping back lets the loop measure again from the new line's first character.
            --index;
            lineStart = index;
         }
      }

      if (lineStart < text.length()) {
         result.addElement(text.substring(lineStart, text.length()));
      }

      String[] wrapped = new String[result.size()];

      for(index = 0; index < wrapped.length; ++index) {
         wrapped[index] = (String)result.elementAt(index);
      }

      return wrapped;
   }

   /**
    * Paints only a black screen unless both the logo and the arrow loaded. The text starts below
    * the logo plus an arrow-sized gap, and visibleLines is the smaller of linesPerPage and the
    * line count.
    */
   protected final void paint(Graphics graphics) {
      ++this.animFrame;
      if (this.animFrame < 0) {
         this.animFrame = 0;
      }

      this.animFrame %= 5;
      graphics.setColor(0);
      graphics.setFont(font);
      graphics.fillRect(0, 0, this.width, this.height);
      if (this.logoImage != null && this.arrowImage != null) {
         if (this.logoImage != null) {
            graphics.drawImage(this.logoImage, this.width / 2, 2, Graphics.HCENTER | Graphics.TOP);
         }

         // 16777215 is 0xFFFFFF, white.
         graphics.setColor(16777215);
         int visibleLines;
         if (linesPerPage > this.lines.length) {
            visibleLines = this.lines.length;
         } else {
            visibleLines = linesPerPage;
         }

         int y = this.logoImage.getHeight() + 4;
         if (scrollOffset > 0 && this.arrowImage != null) {
            // The upper arrow is turned 180°, so it points up.
            graphics.drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), Sprite.TRANS_ROT180, this.width / 2 - this.arrowImage.getWidth() / 2, y + this.animFrame, Graphics.TOP | Graphics.LEFT);
         }

         y += this.arrowImage.getHeight();

         for(int line = scrollOffset; line < scrollOffset + visibleLines; ++line) {
            if (line < this.lines.length) {
               graphics.drawString(this.lines[line], 5, y, Graphics.TOP | Graphics.LEFT);
               y += font.getHeight();
            }
         }

         // The down arrow shows only while lines remain below the page. It moves up as animFrame
         // grows, while the upper arrow moves down.
         if (scrollOffset + linesPerPage < this.lines.length) {
            graphics.drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), Sprite.TRANS_NONE, this.width / 2 - 6, y - this.animFrame, Graphics.TOP | Graphics.LEFT);
         }

         // The two labels sit bottom-left and bottom-right, over the tap zones that pointerPressed
         // checks.
         graphics.drawString(this.downloadLabel, 0, this.height - font.getHeight(), Graphics.TOP | Graphics.LEFT);
         graphics.drawString(this.backLabel, this.width - font.stringWidth(this.backLabel), this.height - font.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Blocks the calling thread until the exit key or an exception ends the loop, then restores
    * previous. The download and fire actions end the MIDlet through notifyDestroyed instead. If
    * platformRequest fails, the download key swallows any exception, but fire catches only
    * ConnectionNotFoundException, so other errors end the loop.
    */
   public static void runLoop(MIDlet owner, Displayable previous, int width, int height, int flags) {
      shown = false;
      midlet = owner;
      Display display = Display.getDisplay(owner);
      instance = new Downloader(width, height, -6, -7);
      display.setCurrent(instance);

      while(!instance.finished) {
         try {
            long frameStart = System.currentTimeMillis();
            // Read once so a single value drives the whole frame.
            int key = instance.pressedKey;
            if (key == instance.exitKey) {
               // Resetting the static offset makes the next showing start at the top.
               scrollOffset = 0;
               instance.logoImage = null;
               instance.introText = null;
               instance.downloadUrls = null;
               instance.arrowImage = null;
               instance.finished = true;
            } else if (key == instance.downloadKey) {
               try {
                  midlet.platformRequest(instance.downloadUrls[0]);
                  midlet.notifyDestroyed();
               } catch (Exception e) {
               }
            } else if (key != 0) {
               // Scrolling is clamped to the range 0 to lines.length - linesPerPage.
               switch(instance.getGameAction(key)) {
               case Canvas.UP:
                  --scrollOffset;
                  if (scrollOffset < 0) {
                     scrollOffset = 0;
                  }
                  break;
               case Canvas.DOWN:
                  if (linesPerPage < instance.lines.length) {
                     ++scrollOffset;
                     if (scrollOffset > instance.lines.length - linesPerPage) {
                        scrollOffset = instance.lines.length - linesPerPage;
                     }
                  }
                  break;
               case Canvas.FIRE:
                  try {
                     midlet.platformRequest(instance.downloadUrls[0]);
                     midlet.notifyDestroyed();
                  } catch (ConnectionNotFoundException e) {
                  }
               }
            }

            // Cleared after handling, so each press acts once; a held key does not repeat.
            instance.pressedKey = 0;
            instance.repaint();
            instance.serviceRepaints();
            long elapsed;
            // Sleeps only the rest of the frame; a frame that takes longer than frameDelay is
            // followed at once by the next.
            if ((elapsed = System.currentTimeMillis() - frameStart) < instance.frameDelay) {
               Thread.sleep(instance.frameDelay - elapsed);
            }
         } catch (Exception e) {
            e.printStackTrace();
            // Any exception in a frame ends the page rather than retrying.
            instance.finished = true;
         }
      }

      if (instance != null) {
         instance = null;
      }

      display.setCurrent(previous);
   }
}
