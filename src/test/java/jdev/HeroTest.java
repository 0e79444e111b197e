/*
 * Tests of the hero's own rules: walking, the fire combo, skills with their energy cost and
 * cool-down, ammunition, potions, gathering, regeneration and defeat, levelling, granted gold and
 * items, and floating messages. Each test starts from Device.game and steps it with explicit tick
 * calls, so time is counted in ticks. The exception is the skill cool-down, which runs on real
 * seconds. messages reads Hero's private Vector, where a message's text is followed by its int[]
 * state.
 */
package jdev;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class HeroTest {
   static Vector messages(Hero hero) throws Exception {
      // field.get returns the live Vector, so a test can watch its entries change as the game
      // ticks.
      Field field = Hero.class.getDeclaredField("messages");
      field.setAccessible(true);
      return (Vector) field.get(hero);
   }

   @Test
   void withoutQuickTheHeroWalksAndStandsOnRelease() throws Exception {
      Game game = Device.game();
      // Device.game turned quick on, so it is switched off here for the slow pace. The first tick
      // only turns the hero to facing 1, the second starts walking, and by the third x has gone
      // from 240 to 244.
      Settings.quick = false;
      game.keyPressed(-4);
      game.tick();
      assertEquals(1, game.hero.vars[9]);
      game.tick();
      assertEquals(1, game.hero.vars[10], "walks");
      game.tick();
      assertEquals(244, game.hero.stats[0], "two pixels a step");
      game.keyReleased(-4);
      game.tick();
      assertEquals(0, game.hero.vars[10], "stands");
   }

   @Test
   void fireAttacksAndHoldingItStepsTheCombo() throws Exception {
      Game game = Device.game();
      // The swing starts at once (vars[10] = 3) with combo step vars[12] at 0. Still held near the
      // swing's end, the combo steps to 1, and 16 more ticks take it past 2 back to 0.
      game.keyPressed(53);
      game.tick();
      assertEquals(3, game.hero.vars[10]);
      assertEquals(0, game.hero.vars[12]);
      for (int i = 0; i < 8; ++i) {
         game.tick();
      }
      assertEquals(1, game.hero.vars[12], "pressed near the swing's end");
      for (int i = 0; i < 16; ++i) {
         game.tick();
      }
      assertEquals(0, game.hero.vars[12], "the combo runs 0..2");
      // Release returns the hero to standing, vars[10] = 0, on the next tick.
      game.keyReleased(53);
      game.tick();
      assertEquals(0, game.hero.vars[10]);
   }

   @Test
   void aSkillCastsWhenReadyAndPaidForThenCoolsDown() throws Exception {
      Game game = Device.game();
      Hero hero = game.hero;
      // Puts skill 0 on the slot that key 51 ('3') uses. A cast takes 10 from stats[20] (100 to
      // 90) and zeroes skillTable[0][4], which counts back up to skillTable[0][2].
      hero.equipSlots[1] = 0;
      Device.press(game, 51);
      assertEquals(90, hero.stats[20], "skill 0 costs 10 energy");
      assertEquals(0, hero.skillTable[0][4], "cooling down");
      Device.press(game, 51);
      assertEquals(90, hero.stats[20], "not ready");
      // The wait is skillTable[0][2] seconds plus 100 ms of wall time, then one tick to report the
      // skill ready.
      Thread.sleep(hero.skillTable[0][2] * 1000L + 100);
      game.tick();
      assertEquals(hero.skillTable[0][2], hero.skillTable[0][4], "ready again");
      // With 5 energy, the key-3 icon is painted grey, 0x404040, and a press spends nothing; key
      // 55 ('7') names an empty slot.
      hero.stats[20] = 5;
      assertEquals(0x404040, StartTest.pixel(game, 31, 143), "the disabled sign on key 3");
      Device.press(game, 51);
      assertEquals(5, hero.stats[20], "too little energy");
      Device.press(game, 55);
      assertEquals(5, hero.stats[20], "an empty slot does nothing");
   }

   @Test
   void skill16SpendsAmmunition() throws Exception {
      Game game = Device.game();
      Hero hero = game.hero;
      // Key 49 ('1') casts skill 16, which needs ammunition. With none, its counter stays full.
      // grantItem(127, 6, 3) gives three, the cast uses one (itemCounts[33] drops to 2) and no
      // energy.
      Device.press(game, 49);
      assertEquals(hero.skillTable[16][2], hero.skillTable[16][4], "no ammunition: not cast");
      hero.grantItem(127, 6, 3, false);
      Device.press(game, 49);
      assertEquals(0, hero.skillTable[16][4]);
      assertEquals(2, hero.itemCounts[33][2]);
      assertEquals(100, hero.stats[20]);
   }

   @Test
   void potionsDrinkOncePerPressUpToTheMaximum() throws Exception {
      Game game = Device.game();
      Hero hero = game.hero;
      hero.stats[3] = 10;
      // Held over two ticks, key 42 ('*') still drinks only once: 10 + 50 = 60, and the three
      // potions drop to two.
      game.keyPressed(42);
      game.tick();
      game.tick();
      game.keyReleased(42);
      assertEquals(60, hero.stats[3], "once, +50");
      assertEquals(2, hero.itemCounts[0][2], "of the three a new game gives");
      // 60 + 50 is held at 100; the next press drinks the last potion, and the empty stack clears
      // equipSlots[4] to -1.
      Device.press(game, 42);
      assertEquals(100, hero.stats[3], "stops at the maximum");
      Device.press(game, 42);
      assertEquals(-1, hero.equipSlots[4], "the emptied stack leaves the slot");
      // Key 35 ('#') drinks for stats[20], which is held at 100 until the energy bar is bought in
      // PaidShopTest.
      hero.stats[20] = 150;
      Device.press(game, 35);
      assertEquals(100, hero.stats[20], "energy stops at 100 without the bought bar");
   }

   @Test
   void keyZeroGathersAtASpot() throws Exception {
      Game game = Device.game();
      Hero hero = game.hero;
      // 120, 276 is a gathering spot. Key 48 ('0') there does nothing with quick off; with quick
      // on it shows the status for a gathering that ends within 20 ticks. It yields one ore or
      // crystal and one message, which takes two Vector entries.
      hero.stats[0] = 120;
      hero.stats[1] = 276;
      Settings.quick = false;
      Device.press(game, 48);
      assertFalse(game.statusShown, "key 0 needs quick unless tier 1");
      Settings.quick = true;
      Device.press(game, 48);
      assertTrue(game.statusShown);
      assertEquals("矿脉", hero.statusText);
      for (int i = 0; i < 20; ++i) {
         game.tick();
      }
      assertFalse(game.statusShown);
      assertEquals(1, hero.itemCounts[34][2] + hero.itemCounts[35][2], "ore or crystal");
      assertEquals(2, messages(hero).size());
   }

   @Test
   void regenerationAndDefeat() throws Exception {
      Game game = Device.game();
      Hero hero = game.hero;
      hero.stats[3] = 50;
      for (int i = 0; i < 10; ++i) {
         game.tick();
      }
      // One percent of a maximum of 100 every 10 ticks: 50 becomes 51.
      assertEquals(51, hero.stats[3], "1 % of the maximum every 10 ticks");
      hero.stats[3] = 0;
      // At 0 the next tick ends the game, sets exiting, locks the renderer and shows the alert.
      game.tick();
      assertTrue(game.gameOver);
      assertTrue(game.exiting);
      assertTrue(game.renderer.locked);
      assertTrue(Alerts.forGame(game).visible());
   }

   @Test
   void experienceLevelsUpToTheCap() throws Exception {
      Game game = Device.game();
      Hero hero = game.hero;
      // 60 stays below the first bar.
      hero.addExp(60, false);
      assertEquals(60, hero.expBar[0]);
      // flags[1] = 1 doubles gains, so 30 counts as 60. 120 passes the first bar of 100, leaving
      // 20 toward a bar of 210, and gives 5 attribute points, 1 skill point and stats[5] 100 to
      // 120.
      game.renderer.flags[1] = 1;
      hero.addExp(30, false);
      assertEquals(2, hero.vars[5], "x2: 60 more");
      assertEquals(20, hero.expBar[0]);
      assertEquals(210, hero.expBar[1]);
      assertEquals(5, hero.attributePoints);
      assertEquals(1, hero.skillPoints);
      assertEquals(120, hero.stats[5]);
      assertEquals("升到2级！", messages(hero).elementAt(0));
      hero.vars[5] = 99;
      // At level 99 the level stays, and experience stops one short of the bar.
      hero.addExp(100000, true);
      assertEquals(99, hero.vars[5]);
      assertEquals(hero.expBar[1] - 1, hero.expBar[0]);
   }

   @Test
   void grantingGoldStacksAndEquipment() throws Exception {
      Game game = Device.game();
      Hero hero = game.hero;
      // Skill 6 at level 5 adds 2 % a level, 10 %: 100 becomes 110. The next grant of 999999 is
      // held at 999999.
      hero.skillTable[6][1] = 5;
      hero.grantItem(100, 4, 1, true);
      assertEquals(110, hero.gold, "skill 6 adds 2 % a level");
      hero.grantItem(999999, 4, 1, false);
      assertEquals(999999, hero.gold);
      // 98 + 5 of material 0 stops at 99 (itemCounts[34]), yet grantItem still returns true.
      hero.grantItem(0, 5, 98, false);
      assertTrue(hero.grantItem(0, 5, 5, true));
      assertEquals(99, hero.itemCounts[34][2]);
      // Equipment 3 joins the bag next to the starting item and sets ownedFlags[3], which
      // canAfford(1, 3, 1) accepts while piece 4 is refused.
      assertTrue(hero.grantItem(3, 1, 1, true));
      assertEquals(2, hero.items.size());
      assertEquals(1, hero.ownedFlags[3]);
      assertTrue(hero.canAfford(1, 3, 1));
      assertFalse(hero.canAfford(1, 4, 1));
      // With bagSize 3 the bag has no free cell, so new equipment and a new material are both
      // refused. texts[39] ends up as the last message's text, once, and texts[40] as the text of
      // the message two before it.
      hero.bagSize = 3;
      assertFalse(hero.grantItem(5, 1, 1, true), "the bag is full");
      assertFalse(hero.grantItem(1, 5, 1, true));
      Vector messages = messages(hero);
      assertEquals(game.texts[39], messages.elementAt(messages.size() - 2), "bag full, once");
      assertEquals(game.texts[40], messages.elementAt(messages.size() - 6));
   }

   @Test
   void messagesFloatUpAndFade() throws Exception {
      Game game = Device.game();
      // The gold message's state is the second entry. Its y drops 2 a tick, its colour falls below
      // white 0xFFFFFF within 31 ticks, and after 61 ticks the message is gone.
      game.hero.grantItem(10, 4, 1, true);
      int[] state = (int[]) messages(game.hero).elementAt(1);
      int y = state[0];
      game.tick();
      assertEquals(y - 2, state[0]);
      for (int i = 0; i < 30; ++i) {
         game.tick();
      }
      assertTrue(state[1] < 16777215, "fading");
      for (int i = 0; i < 30; ++i) {
         game.tick();
      }
      assertEquals(0, messages(game.hero).size());
   }
}
