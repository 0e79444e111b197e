/*
 * Paid-shop tests against MicroEmulator's SMS Connection, whose static paid, address and payload
 * fields act as the switch and the record of what was sent. buy starts Device.answer before the
 * press, so the purchase question gets a yes. Purchases land in renderer.flags and
 * renderer.payCounts and are saved, so a new Game reads them back.
 */
package jdev;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.microemu.cldc.sms.Connection;

class PaidShopTest {
   /** Presses a key of the paid shop that buys, answering yes to its question. */
   static void buy(Game game, int key) {
      Device.answer(game, -5);
      Device.press(game, key);
   }

   @Test
   void unpaidPurchasesAreRefused() throws Exception {
      Game game = Device.game();
      // payload is cleared, so a null afterwards shows that nothing was sent; -7 from play opens
      // shop 11.
      Connection.payload = null;
      Device.press(game, -7);
      assertEquals(11, game.screen);
      Device.press(game, -5);
      buy(game, -5);
      assertEquals(0, game.renderer.flags[0]);
      assertEquals(0, game.renderer.payCounts[2]);
      assertNull(Connection.payload);
      assertTrue(Alerts.forGame(game).visible(), "the failure is told");
      // -4 moves on, and a no from -7 leaves flags[0] at 0.
      Device.press(game, -4);
      Device.answer(game, -7);
      Device.press(game, -5);
      assertEquals(0, game.renderer.flags[0], "no to the question");
   }

   @Test
   void aPaidPurchaseIsSentGrantedAndSaved() throws Exception {
      Game game = Device.game();
      // With paid true the first offer sends text JDEV01 to the address shown, doubles the energy
      // bar and grants ten energy potions; buying it again changes nothing.
      Connection.paid = true;
      game.setScreen(0, 11, true);
      MenuTest.keys(game, -5, -2);
      buy(game, -5);
      assertEquals(1, game.renderer.flags[0], "the energy bar x2");
      assertEquals(10, game.hero.itemCounts[5][2], "with ten energy potions");
      assertEquals("sms://10660001", Connection.address);
      assertEquals("JDEV01", Connection.payload);
      Device.press(game, -5);
      assertEquals(1, game.renderer.flags[0], "already bought");
      // -1 and a yes on the next offer send two messages, counted in payCounts[2], and set
      // flags[0] to 2.
      Device.press(game, -1);
      buy(game, -5);
      assertEquals(2, game.renderer.flags[0], "super energy, two messages");
      assertEquals(2, game.renderer.payCounts[2]);
      // A new Game reads the flags from the record store that Device.game cleared only before this
      // test.
      assertEquals(2, new Game(new GameMIDlet()).renderer.flags[0], "read back by a new game");
   }

   @Test
   void goldLevelsItemAndBag() throws Exception {
      Game game = Device.game();
      Connection.paid = true;
      game.setScreen(0, 11, true);
      MenuTest.keys(game, -2, -2, -5, -2);
      // The gold offer gives 10000 and sends its payload as bytes, not a String.
      buy(game, -5);
      assertEquals(10000, game.hero.gold);
      assertArrayEquals("JDEV09".getBytes(), (byte[]) Connection.payload, "sent as a binary message");
      MenuTest.keys(game, -7, -2);
      // The level offer raises the hero from 1 to 3; the next one sets flags[3], and the last
      // makes bagSize 56.
      buy(game, -5);
      assertEquals(3, game.hero.vars[5], "two levels");
      assertEquals(1, game.renderer.flags[2]);
      Device.press(game, -2);
      buy(game, -5);
      assertEquals(1, game.renderer.flags[3]);
      Device.press(game, -5);
      assertEquals(1, game.renderer.flags[3], "already bought");
      Device.press(game, -2);
      buy(game, -5);
      assertEquals(56, game.hero.bagSize);
   }
}
