/*
 * Start-up tests: the MIDlet started as the device starts it, on its own clock, and a quick run
 * into a rock. pixels paints the whole game into an offscreen Image of Renderer's size and reads a
 * w by h block with getRGB. pixel masks off the alpha byte, so it compares with plain RGB values
 * such as 0xFF0000.
 */
package jdev;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class StartTest {
   static int pixel(Game game, int x, int y) {
      return pixels(game, x, y, 1, 1)[0] & 0xFFFFFF;
   }

   /** The w by h pixels at x, y of a paint of the game. */
   static int[] pixels(Game game, int x, int y, int w, int h) {
      Image image = Image.createImage(Renderer.width, Renderer.height);
      game.paint(image.getGraphics());
      int[] rgb = new int[w * h];
      image.getRGB(rgb, 0, w, x, y, w, h);
      return rgb;
   }

   @Test
   void theMidletStartsPlayAndTheHeroWalks() throws Exception {
      Device.start();
      GameMIDlet midlet = new GameMIDlet();
      // startApp runs the game on its own clock, so this test waits with sleep instead of calling
      // tick.
      midlet.startApp();
      Game game = midlet.game;
      assertEquals(game.renderer.screenId, game.screen);
      assertEquals(240, game.hero.stats[0]);
      assertEquals(240, game.hero.stats[1]);
      assertEquals(0xFF0000, pixel(game, 42, 6), "the HP bar");
      assertEquals(0xFFFF00, pixel(game, 42, 12), "the energy bar");

      // A 30 ms press toward a new direction only turns the hero to facing 1, and x stays 240.
      game.keyPressed(-4);
      Thread.sleep(30);
      game.keyReleased(-4);
      Thread.sleep(200);
      assertEquals(1, game.hero.vars[9], "a new direction turns");
      assertEquals(240, game.hero.stats[0], "without moving");

      // Holding -2 for 600 ms walks down past y 260 and leaves facing 0.
      game.keyPressed(-2);
      Thread.sleep(600);
      game.keyReleased(-2);
      Thread.sleep(200);
      assertEquals(0, game.hero.vars[9]);
      assertTrue(game.hero.stats[1] > 260, "holding walks down: " + game.hero.stats[1]);
      // exiting is the flag that defeat also sets.
      game.exiting = true;
   }

   @Test
   void anObstacleStopsTheHero() throws Exception {
      Game game = Device.game();
      // Key 56 ('8') held for 60 ticks would run 240 pixels unhindered, far past 304.
      game.keyPressed(56);
      for (int i = 0; i < 60; ++i) {
         game.tick();
      }
      game.keyReleased(56);
      game.tick();
      // running 4 pixels a step, the hero's box (16 high) stops short of the rock's (32 high, at 330)
      assertEquals(304, game.hero.stats[1]);
      assertEquals(48, game.hero.vars[10], "release stops the run");
   }
}
