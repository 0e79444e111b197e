/*
 * Menu tests driven by key presses alone: the main menu and the attribute, bag, skill, quest and
 * system screens. keys presses a sequence through Device.press, one tick down and one up each.
 * field reads ItemMenu's private fields by reflection. bag is the starting point for the
 * equipping, potion, gem, discard and worn-forging tests. The running game is the state where
 * game.screen equals renderer.screenId.
 */
package jdev;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class MenuTest {
   /**
    * Returns an Object; callers cast it to what the field holds, a String[] or a Number.
    */
   static Object field(ItemMenu menu, String name) throws Exception {
      Field field = ItemMenu.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(menu);
   }

   static void keys(Game game, int... keys) {
      for (int key : keys) {
         Device.press(game, key);
      }
   }

   /** The bag (7), its cursor on the first bag cell. */
   static Game bag() throws Exception {
      Game game = Device.game();
      game.setScreen(0, 7, true);
      keys(game, -2, -2, -2);
      return game;
   }

   @Test
   void theMainMenuOpensEachScreenAndGoesBack() throws Exception {
      Game game = Device.game();
      // Key -6 opens main menu 14, which must be painted on that first press. Masking with
      // 0xF8FCF8 drops the low bits of each channel, so a display with 5, 6 and 5 bits per colour
      // still matches.
      Device.press(game, -6);
      assertEquals(14, game.screen);
      assertEquals(0xD0D8EB & 0xF8FCF8, StartTest.pixel(game, 20, 45) & 0xF8FCF8, "drawn as soon as it opens");
      keys(game, -4, -5);
      assertEquals(7, game.screen, "物品");
      // back on the main menu, its cursor keeps its column
      keys(game, -7, -2, -5);
      assertEquals(9, game.screen, "任务");
      keys(game, -7, -2, -5);
      assertEquals(10, game.screen, "系统");
      // The first -7 returns to the main menu, the second to play.
      keys(game, -7, -7);
      assertEquals(game.renderer.screenId, game.screen);
   }

   @Test
   void attributePointsGoToStrengthAgilityOrVitality() throws Exception {
      Game game = Device.game();
      // -5 on the main menu's first entry opens attribute screen 6. With no points another -5
      // changes nothing.
      keys(game, -6, -5);
      assertEquals(6, game.screen);
      Device.press(game, -5);
      assertEquals(5, game.hero.stats[7], "no points: nothing changes");
      game.hero.attributePoints = 2;
      // With 2 points, -5 raises strength 5 to 6, and two -2 presses move to stats[9], whose point
      // also adds 3 to the maximum stats[5]: 103.
      keys(game, -5, -2, -2, -5);
      assertEquals(6, game.hero.stats[7]);
      assertEquals(6, game.hero.stats[9]);
      assertEquals(103, game.hero.stats[5], "vitality adds 3 HP");
      assertEquals(0, game.hero.attributePoints);
   }

   @Test
   void equippingMovesStatsAndTheFullSetAddsItsBonus() throws Exception {
      Game game = bag();
      Hero hero = game.hero;
      // Two -5 presses open the sword's actions and wear it: vars[14] holds id 1, stats[21] 18,
      // strength 6, and the bag is empty.
      keys(game, -5, -5);
      assertEquals(1, hero.vars[14], "the sword is worn");
      assertEquals(18, hero.stats[21]);
      assertEquals(6, hero.stats[7]);
      assertEquals(0, hero.items.size());
      for (int id = 2; id <= 5; ++id) {
         hero.grantItem(id, 1, 1, false);
      }
      // enterState(7) shows the four granted pieces, and each -5, -5 pair wears the first one.
      // bonusSlots[0] stays 0 until the fourth piece, then takes 4 bonuses, and defence goes from
      // 5 to 17.
      game.menu.enterState(7);
      for (int piece = 0; piece < 3; ++piece) {
         keys(game, -5, -5);
      }
      assertEquals(0, hero.bonusSlots[0]);
      keys(game, -5, -5);
      assertEquals(4, hero.vars[18] - hero.vars[15] + 1);
      assertEquals(4, hero.bonusSlots[0], "the four pieces' bonuses");
      assertEquals(5 + 12, hero.stats[12], "defence");
   }

   @Test
   void potionsAreUsedOrPutOnTheQuickSlot() throws Exception {
      Game game = bag();
      Hero hero = game.hero;
      // With the sword gone, the potion stack is first. -5, -5 drinks one (10 to 60, three to
      // two); after the quick slot is cleared, -5, -2, -5 picks the second action and puts potion
      // 0 on it.
      hero.items.removeAllElements();
      hero.stats[3] = 10;
      game.menu.enterState(7);
      keys(game, -5, -5);
      assertEquals(60, hero.stats[3]);
      assertEquals(2, hero.itemCounts[0][2]);
      hero.equipSlots[4] = -1;
      keys(game, -5, -2, -5);
      assertEquals(0, hero.equipSlots[4]);
   }

   @Test
   void soulGemsAndStonesGoIntoEquipment() throws Exception {
      Game game = bag();
      Hero hero = game.hero;
      // grantItem(118, 6, 1) gives one of itemCounts[24]. Its second action and three
      // confirmations apply it to the first item, setting that item's byte 4.
      hero.grantItem(118, 6, 1, false);
      game.menu.enterState(7);
      keys(game, -5, -2, -5, -5, -5);
      assertEquals(1, ((byte[]) hero.items.elementAt(0))[4], "炼魂");
      assertEquals(0, hero.itemCounts[24][2]);
      Device.press(game, -7);
      hero.items.removeAllElements();
      // The same walk with stone 100 and item 7, one row further down, sets the item's byte 5 and
      // uses itemCounts[6].
      hero.grantItem(7, 1, 1, false);
      hero.grantItem(100, 6, 1, false);
      game.menu.enterState(7);
      keys(game, -5, -2, -2, -5, -5, -5);
      assertEquals(1, ((byte[]) hero.items.elementAt(0))[5], "镶嵌");
      assertEquals(0, hero.itemCounts[6][2]);
   }

   @Test
   void discardAsksFirst() throws Exception {
      Game game = bag();
      keys(game, -5, -2, -2, -2);
      // Started before the press that raises the question: -7 answers no and keeps the item, -5
      // answers yes and drops it.
      Device.answer(game, -7);
      Device.press(game, -5);
      assertEquals(1, game.hero.items.size(), "no keeps it");
      Device.answer(game, -5);
      Device.press(game, -5);
      assertEquals(0, game.hero.items.size());
   }

   @Test
   void skillsUpgradeByTheirRulesAndGoOnKeys() throws Exception {
      Game game = Device.game();
      Hero hero = game.hero;
      game.setScreen(0, 8, true);
      // Screen 8 paints the ticker's panel near the bottom edge as soon as it opens.
      assertEquals(13687019 & 0xF8FCF8, StartTest.pixel(game, Renderer.width / 2, Renderer.height - 13) & 0xF8FCF8, "the ticker's panel");
      // Skill 13 needs skill 12 learnt first, so -5, -5 on it does nothing. -1 moves up to 12,
      // which the single point learns.
      keys(game, -2, -5, -5);
      assertEquals(0, hero.skillTable[13][1], "13 needs 12 at level 1");
      hero.skillPoints = 1;
      keys(game, -1, -5, -5);
      assertEquals(1, hero.skillTable[12][1]);
      assertEquals(0, hero.skillPoints);
      keys(game, -5, -5);
      assertEquals(1, hero.skillTable[12][1], "no skill point");
      hero.skillPoints = 1;
      // At level 5 skill 12 is at its maximum, so the press leaves both the level and the point.
      hero.skillTable[12][1] = 5;
      keys(game, -5, -5);
      assertEquals(5, hero.skillTable[12][1], "the maximum level");
      assertEquals(1, hero.skillPoints);
      // Skill 0 cannot go on a key before it is learnt; at level 1 it lands in equipSlots[1].
      keys(game, -3, -5, -2, -5);
      assertEquals(-1, hero.equipSlots[1], "skill 0 is not learnt");
      hero.skillTable[0][1] = 1;
      keys(game, -5, -4, -5);
      assertEquals(0, hero.equipSlots[1]);
   }

   @Test
   void questsTakenShowTheirProgress() throws Exception {
      Game game = Device.game();
      keys(game, -6, -2, -4, -5);
      assertNull(field(game.menu, "wrappedLines"), "none taken");
      keys(game, -7, -7);
      // targetIndex 0 on screen 9 is the offer of quest 0; -5 takes it.
      game.targetIndex = 0;
      game.setScreen(0, 9, true);
      Device.press(game, -5);
      assertEquals(1, game.grid[0][0]);
      // With quest 2 also taken and two of material 0, quest 0's third line ends 2/5. -4 steps to
      // quest 2 at 0/10, and a reopened screen starts from quest 0 again, so one -4 gives the same
      // lines.
      game.grid[2][0] = 1;
      game.hero.grantItem(0, 5, 2, false);
      game.setScreen(0, 9, true);
      String[] lines = (String[]) field(game.menu, "wrappedLines");
      assertTrue(lines[2].endsWith("2/5"), lines[2]);
      Device.press(game, -4);
      lines = (String[]) field(game.menu, "wrappedLines");
      assertTrue(lines[2].endsWith("0/10"), lines[2]);
      game.setScreen(0, 9, true);
      Device.press(game, -4);
      assertArrayEquals(lines, (String[]) field(game.menu, "wrappedLines"), "opened again, it steps from the first");
   }

   @Test
   void theQuestScreenFromTheMainMenuStartsAtItsFirstLine() throws Exception {
      Game fresh = Device.game();
      fresh.grid[0][0] = 1;
      fresh.setScreen(0, 9, true);
      // The reference is screen 9 opened straight by setScreen on one game; the same 168 by 30
      // block must match when a second game reaches it through the main menu.
      int[] lines = StartTest.pixels(fresh, 4, 6, 168, 30);
      Game game = Device.game();
      game.grid[0][0] = 1;
      keys(game, -6, -2, -4, -5);
      assertEquals(9, game.screen);
      assertArrayEquals(lines, StartTest.pixels(game, 4, 6, 168, 30));
   }

   @Test
   void theSystemMenuSwitchesRunning() throws Exception {
      Game game = Device.game();
      keys(game, -6, -2, -2, -5);
      assertEquals(10, game.screen);
      // the main menu's row stays the marked entry: 关于
      keys(game, -1, -5);
      // -1, -5 on the system menu switches Settings.quick off; the next -1, -5 returns to play.
      assertFalse(Settings.quick);
      keys(game, -1, -5);
      assertEquals(game.renderer.screenId, game.screen, "back to the game");
   }
}
