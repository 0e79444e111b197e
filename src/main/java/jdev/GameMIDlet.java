/*
 * Builds the game and starts its loop thread on the first startApp only; later calls, after a
 * pause, just show the canvas again.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
   protected Game game;

   protected void startApp() {
      if (this.game == null) {
         this.game = new Game(this);
         new Thread(this.game).start();
      }
      Display.getDisplay(this).setCurrent(this.game);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
