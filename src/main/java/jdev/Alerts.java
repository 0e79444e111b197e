package jdev;

import javax.microedition.lcdui.Graphics;

// Messages over the screen, and the yes/no question that waits for its answer.
final class Alerts {
   /**
    * One instance at a time. forGame keeps it for the same game and makes a new one when another
    * game asks.
    */
   private static Alerts current;
   private Game game;
   private String[] text;
   private long until;
   // the answer to a question: -1 while it waits, 1 yes, 0 no
   private volatile int answer;
   boolean asking;

   private Alerts(Game game) {
      this.game = game;
   }

   static Alerts forGame(Game game) {
      if (current == null || current.game != game) {
         current = new Alerts(game);
      }
      return current;
   }

   final void show(String message, String title, int seconds) {
      this.text = this.game.renderer.wrap(message, Renderer.width - 30, false, 0, true);
      this.until = System.currentTimeMillis() + (long)(seconds * 1000);
      this.game.frozen = true;
      this.game.renderer.refresh();
   }

   // Runs on the loop's thread: the keys answer it (select or the left soft key yes, the right soft key no).
   final boolean confirm(String question, int unused) {
      this.text = this.game.renderer.wrap(question + "\n" + this.game.texts[8], Renderer.width - 30, false, 0, true);
      this.answer = -1;
      this.asking = true;
      this.game.frozen = true;
      this.game.renderer.refresh();
      // Polls every 20 ms until keyPressed sets answer. Because answer is volatile, the write made
      // on the event thread is seen here.
      while(this.answer < 0) {
         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
         }
      }
      this.asking = false;
      this.close();
      return this.answer == 1;
   }

   // A key answers the question, or closes the message (and still acts).
   final void keyPressed(int key) {
      if (this.asking) {
         if (key == -6 || key == -5 || key == 53) {
            this.answer = 1;
         } else if (key == -7) {
            this.answer = 0;
         }
      } else {
         this.close();
      }
   }

   final boolean visible() {
      // Checking closes a plain message once its time is up. A question never closes here; only an
      // answer ends it.
      if (this.text != null && !this.asking && System.currentTimeMillis() >= this.until) {
         this.close();
      }
      return this.text != null;
   }

   private void close() {
      this.text = null;
      this.game.frozen = false;
   }

   final void paint(Graphics g) {
      if (this.visible()) {
         // One line height per line plus 5 px above and below. For example, 3 lines of 14 px give
         // 52, centred on the screen.
         int h = this.text.length * this.game.renderer.lineHeight + 10;
         this.game.renderer.drawPanel(g, 10, (Renderer.height - h) / 2, Renderer.width - 20, h, 13687019, 16, 16, 0, 5, 3);
         this.draw(g, 15, (Renderer.height - h) / 2 + 5, Renderer.width - 30, h - 10, this.text, 0, null, 5912108, 13669736, false);
      }
   }

   final void draw(Graphics g, int x, int y, int w, int h, String[] lines, int scroll, Sprite icon, int colour, int outline, boolean unused) {
      int[] saved = this.game.renderer.clip(g, new short[]{(short)x, (short)y, (short)(x + w), (short)(y + h)});
      for(int i = scroll; i < lines.length; ++i) {
         Renderer.drawLabel(lines[i], x, y + (i - scroll) * this.game.renderer.lineHeight, g, colour, outline, 20);
      }
      // Puts back the clip that was in force before, so later painting is not cut.
      g.setClip(saved[0], saved[1], saved[2], saved[3]);
   }
}
