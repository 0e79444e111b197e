/*
 * Loads the text tables, sprites and saved purchase state when built, and keeps the screen size in
 * statics that Game and Alerts read. The static helpers parse resources: readLines splits a UTF-8
 * resource into lines, load turns each line into a pair of text cells and numbers, and lookup
 * reads one cell back. The instance methods draw placeholder shapes, outlined text and panels
 * under temporary clips, wrap text to a width, and handle the system menu's choices.
 */
package jdev;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Renderer {
   /**
    * Set from the canvas in the constructor, so nothing that reads width or height may run before
    * a Renderer exists.
    */
   static int width;
   static int height;
   private Game game;
   // tables: a header row, then each row as its text cells and their numbers
   protected Vector itemData;
   protected Vector socketData;
   protected Vector attrData;
   protected Vector recipeTable;
   protected String[] lines;
   protected Font font;
   protected byte lineHeight;
   // 0 energy bar (1 x2, 2 super), 1 exp factor - 1, 2 levels bought, 3 bought item 15
   protected byte[] flags = new byte[4];
   /**
    * Messages already sent per purchase counter, so an interrupted purchase resumes where it
    * stopped.
    */
   protected byte[] payCounts = new byte[11];
   protected byte[] alertFlags = new byte[2];
   protected int screenId = 4;
   /**
    * While true, Game ignores key presses and the soft-key screens.
    */
   protected boolean locked;
   protected Sprite icons;
   protected Sprite cursor;
   protected Sprite layoutData;
   private Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   Renderer(Game game) {
      this.game = game;
      width = game.getWidth();
      height = game.getHeight();
      this.lines = readLines("/lines");
      this.itemData = load("/items");
      this.socketData = load("/materials");
      this.attrData = load("/skills");
      this.recipeTable = load("/recipes");
      this.font = Font.getDefaultFont();
      this.lineHeight = (byte)this.font.getHeight();
      this.icons = new Sprite("/icons");
      this.cursor = new Sprite("/cursor");
      this.layoutData = new Sprite("/layout");

      // The layout matches Popup.commit; a record too short for the counts keeps the flags it
      // holds and leaves the counts at zero, since arraycopy throws before copying anything.
      try {
         RecordStore store = RecordStore.openRecordStore("jdev", true);
         if (store.getNumRecords() > 0) {
            byte[] saved = store.getRecord(1);
            System.arraycopy(saved, 0, this.flags, 0, this.flags.length);
            System.arraycopy(saved, this.flags.length, this.payCounts, 0, this.payCounts.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   // The resource's lines; '|' stands for a line break inside one.
   static String[] readLines(String name) {
      // A missing resource makes the stream null; the exception is swallowed, text stays empty and
      // the result is one empty line, never an empty array.
      String text = "";
      try {
         InputStream in = Renderer.class.getResourceAsStream(name);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         int b;
         while((b = in.read()) >= 0) {
            bytes.write(b);
         }
         in.close();
         text = new String(bytes.toByteArray(), "UTF-8");
      } catch (Exception e) {
      }

      // One trailing newline is dropped so it does not add an empty last line.
      String[] lines = split(text.endsWith("\n") ? text.substring(0, text.length() - 1) : text, '\n');
      for(int i = 0; i < lines.length; ++i) {
         lines[i] = lines[i].replace('|', '\n');
      }
      return lines;
   }

   /**
    * Each line adds its text cells, then its numbers, where a cell that is not a number reads 0;
    * with the header line first, data row r sits at entries 2r + 2 and 2r + 3.
    */
   static Vector load(String name) {
      String[] rows = readLines(name);
      Vector table = new Vector();
      for(int r = 0; r < rows.length; ++r) {
         String[] cells = split(rows[r], '\t');
         int[] numbers = new int[cells.length];
         for(int c = 0; c < cells.length; ++c) {
            try {
               numbers[c] = Integer.parseInt(cells[c]);
            } catch (NumberFormatException e) {
            }
         }
         table.addElement(cells);
         table.addElement(numbers);
      }
      return table;
   }

   // A number cell, or with text the text cell into text[0].
   static int lookup(Vector table, int row, int col, int offset, String[] text, boolean unused) {
      String[] cells = (String[])table.elementAt(row * 2 + 2);
      if (text != null) {
         text[0] = col < cells.length ? cells[col] : "";
         return 0;
      }
      int[] numbers = (int[])table.elementAt(row * 2 + 3);
      return (col < numbers.length ? numbers[col] : 0) + offset;
   }

   /**
    * Adjacent separators give empty parts and an empty text gives one empty part: "a\t\tb" splits
    * into "a", "" and "b".
    */
   static String[] split(String text, char separator) {
      Vector parts = new Vector();
      int start = 0;
      int end;
      while((end = text.indexOf(separator, start)) >= 0) {
         parts.addElement(text.substring(start, end));
         start = end + 1;
      }
      parts.addElement(text.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   // mode bits: 1 left/right keys, 2 up/down keys, 4 wraps
   static int step(int value, int count, int key, int mode) {
      if ((mode & 1) != 0 && (key == -3 || key == 52) || (mode & 2) != 0 && (key == -1 || key == 50)) {
         --value;
      } else if ((mode & 1) != 0 && (key == -4 || key == 54) || (mode & 2) != 0 && (key == -2 || key == 56)) {
         ++value;
      }

      if ((mode & 4) != 0 && count > 0) {
         return (value % count + count) % count;
      }
      if (value >= count) {
         value = count - 1;
      }
      return value < 0 ? 0 : value;
   }

   /**
    * The outline colour is drawn at four one-pixel offsets first, then the text on top in its own
    * colour.
    */
   static void drawLabel(String text, int x, int y, Graphics g, int colour, int outline, int anchor) {
      g.setColor(outline);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(colour);
      g.drawString(text, x, y, anchor);
   }

   // frame -1: every frame of the animation
   final void drawImage(Graphics g, Sprite sprite, int x, int y, int anim, int frame, short[] clip) {
      short[][] frames = sprite.frames(anim);
      int colour = g.getColor();
      this.clip(g, clip);
      g.setColor(4210752);
      for(int i = 0; i < frames.length; ++i) {
         if (frame < 0 || i == frame % frames.length) {
            g.drawRect(x + frames[i][0], y + frames[i][1], frames[i][2], frames[i][3]);
         }
      }
      g.setColor(colour);
      this.clip(g, null);
   }

   /**
    * Anchor 20 is TOP | LEFT; the main font is set back after drawing in the small one.
    */
   final void drawText(Graphics g, int x, int y, String text, boolean unused, short[] clip, int digitWidth, int digitHeight) {
      this.clip(g, clip);
      g.setColor(0);
      g.setFont(this.small);
      g.drawString(text, x, y, 20);
      g.setFont(this.font);
      this.clip(g, null);
   }

   // clip: left, top, right, bottom, null the whole screen; returns the clip it replaced
   final int[] clip(Graphics g, short[] clip) {
      int[] saved = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
      if (clip != null) {
         g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
      } else {
         g.setClip(0, 0, width, height);
      }
      return saved;
   }

   /**
    * Offsets the sprite's anchor point from cx, cy, filling out when one is given.
    */
   final short[] getLayout(short[] out, Sprite sprite, int cx, int cy, int anim, int point) {
      if (out == null) {
         out = new short[2];
      }
      short[] p = sprite.point(anim, point);
      out[0] = (short)(cx + p[0]);
      out[1] = (short)(cy + p[1]);
      return out;
   }

   final void drawPanel(Graphics g, int x, int y, int w, int h, int colour, int arcWidth, int arcHeight, int shade, int inset, int style) {
      g.setColor(colour);
      g.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
      g.setColor(5912108);
      g.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
   }

   /**
    * Breaks each paragraph greedily by character, not by word: a line is cut just before the
    * character that would take it past maxWidth, so every line holds at least one character even
    * when that character alone is too wide. An empty paragraph gives one empty line, and the width
    * check is skipped at the paragraph's end.
    */
   final String[] wrap(String text, int maxWidth, boolean unused, int indent, boolean keepBreaks) {
      Vector out = new Vector();
      String[] paragraphs = split(text, '\n');
      for(int p = 0; p < paragraphs.length; ++p) {
         String line = paragraphs[p];
         int start = 0;
         for(int end = 1; end <= line.length(); ++end) {
            if (end == line.length() || this.font.substringWidth(line, start, end + 1 - start) > maxWidth) {
               out.addElement(line.substring(start, end));
               start = end;
            }
         }
         if (line.length() == 0) {
            out.addElement("");
         }
      }
      String[] result = new String[out.size()];
      out.copyInto(result);
      return result;
   }

   // Paints now and waits for it: no paint meets a change half made.
   final void refresh() {
      this.game.repaint();
      this.game.serviceRepaints();
   }

   // The system menu, the entries of lines[1]: back, run on/off, about, quit. True closes it.
   final boolean selectOption(int index, int unused) {
      switch(index) {
      case 1:
         Settings.quick = !Settings.quick;
         Alerts.forGame(this.game).show(this.game.texts[Settings.quick ? 60 : 61], null, 2);
         return false;
      case 2:
         Alerts.forGame(this.game).show(this.game.texts[62], null, 4);
         return false;
      case 3:
         this.game.exiting = true;
         return true;
      default:
         return true;
      }
   }
}
