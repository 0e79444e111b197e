/*
 * Combat tests: each places the hero beside a wolf found through Game.findUnit, then steps the
 * game with keys and ticks. They check the wolf's stats[3], which blows lower, the hero's
 * experience and game over, and quest progress in grid. WorldTest.talkTo is used for handing in
 * quests.
 */
package jdev;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FightTest {
   /** Stands the hero left of the wolf at x, y, facing it; returns the wolf. */
   static Unit wolf(Game game, int x, int y) {
      // x - 20 puts the hero 20 pixels left of the wolf; vars[9] = 1 is the facing that key -4
      // gives in the walking tests, toward larger x.
      game.hero.stats[0] = (short) (x - 20);
      game.hero.stats[1] = (short) y;
      game.hero.vars[9] = 1;
      return game.findUnit(x, y, 1, 1, null, true, null, 3);
   }

   static void ticks(Game game, int count) {
      for (int i = 0; i < count; ++i) {
         game.tick();
      }
   }

   @Test
   void swingsKillAWolfWhichComesBackLater() throws Exception {
      Game game = Device.game();
      Unit wolf = wolf(game, 420, 240);
      // Key 53 is the '5' key of MIDP's Canvas; holding it swings on the next tick, before any
      // release.
      game.keyPressed(53);
      game.tick();
      assertEquals(40 - 12, wolf.stats[3], "the attack shown: 10 + 5 / 2");
      // With bonusPct at 100, the swing eight ticks later is critical: 28 - 2 * 12 = 4.
      game.hero.bonusPct = 100;
      ticks(game, 8);
      assertEquals(28 - 24, wolf.stats[3], "a critical hit counts double");
      ticks(game, 8);
      game.keyReleased(53);
      // The third swing kills it and gives 30 experience; 100 more ticks bring the same Unit back
      // with its full 40.
      assertFalse(game.world.units.contains(wolf));
      assertEquals(30, game.hero.expBar[0]);
      ticks(game, 100);
      assertTrue(game.world.units.contains(wolf));
      assertEquals(40, wolf.stats[3], "whole");
   }

   @Test
   void aCastHitsWithTheSkillsPower() throws Exception {
      Game game = Device.game();
      Hero hero = game.hero;
      Unit wolf = wolf(game, 420, 240);
      hero.skillTable[0][3] = 5;
      hero.equipSlots[1] = 0;
      // Key 51 ('3') casts the skill in equipSlots[1], skill 0 here, whose power of 5 is added to
      // a plain hit of 12: 40 - 17 = 23.
      Device.press(game, 51);
      assertEquals(40 - 12 - 5, wolf.stats[3]);
   }

   @Test
   void aWolfStrikesOnceASecondLessDefenceUntilTheGameIsOver() throws Exception {
      Game game = Device.game();
      Hero hero = game.hero;
      hero.growth[11] = 0;
      wolf(game, 420, 240);
      ticks(game, 20);
      // 20 ticks bring one strike of 18 against defence 12: 100 - 6 = 94. With defence 50, 18 - 50
      // is below zero, yet one point is still lost: 93.
      assertEquals(100 - (18 - 12), hero.stats[3]);
      hero.stats[12] = 50;
      ticks(game, 20);
      assertEquals(93, hero.stats[3], "at least 1");
      hero.stats[3] = 1;
      ticks(game, 20);
      assertTrue(game.gameOver);
   }

   @Test
   void aKillCountsForATakenKillQuestOnly() throws Exception {
      Game game = Device.game();
      // grid[q][0] = 1 takes quest q. Here only quest 0 is taken, so the kill leaves quest 2's
      // count in grid[2][4] at 0.
      game.grid[0][0] = 1;
      wolf(game, 420, 240).stats[3] = 1;
      Device.press(game, 53);
      assertEquals(0, game.grid[2][4], "not taken");
      game.grid[2][0] = 1;
      // The first wolf is dead, so another unit, at 60, 200, is struck once quest 2 is taken too.
      wolf(game, 60, 200).stats[3] = 1;
      Device.press(game, 53);
      assertEquals(1, game.grid[2][4]);
      assertEquals(0, game.grid[0][4], "a material quest for the same id");
   }

   @Test
   void aMetQuestIsHandedInForItsExp() throws Exception {
      Game game = Device.game();
      game.grid[0][0] = 1;
      game.grid[2][0] = 1;
      // Quest 0 is taken but has no ore yet, so talking opens quest screen 9 instead of handing
      // in.
      WorldTest.talkTo(game, 240, 150);
      assertEquals(1, game.grid[0][0], "no ore yet");
      assertEquals(9, game.screen, "the offer instead");
      Device.press(game, -5);
      // Five of material 0 meet quest 0: the next talk sets grid[0][0] to 2 and adds 50
      // experience, while quest 2 stays taken.
      game.hero.grantItem(0, 5, 5, false);
      WorldTest.talkTo(game, 240, 150);
      assertEquals(2, game.grid[0][0]);
      assertEquals(50, game.hero.expBar[0]);
      assertEquals(1, game.grid[2][0], "no wolves yet");
   }
}
