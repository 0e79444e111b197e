/*
 * Tests of what the hero meets in the world: the shop, the forge and the quest giver, reached with
 * talkTo; buying, selling and forging on screen 16; bag room checked by World.adjustStock; and
 * drops picked up by walking. talkTo stands the hero 20 pixels below a point, facing it, and
 * presses key 48 ('0'). game.screen, shopMode, ItemMenu's fields and painted pixels then show
 * which screen and stage opened.
 */
package jdev;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WorldTest {
   /** Stands the hero below x, y + 20, facing up, and presses 0. */
   static void talkTo(Game game, int x, int y) {
      game.hero.stats[0] = (short) x;
      game.hero.stats[1] = (short) (y + 20);
      game.hero.vars[9] = 2;
      Device.press(game, 48);
   }

   @Test
   void keyZeroOpensTheShopTheForgeAndTheQuestOffer() throws Exception {
      Game game = Device.game();
      // 200, 180 opens the shop, screen 16 in mode 0; 280, 180 opens it in mode 1, the forge.
      talkTo(game, 200, 180);
      assertEquals(16, game.screen);
      assertEquals(0, game.shopMode);
      assertEquals(0, game.targetCode);
      Device.press(game, -7);
      assertEquals(game.renderer.screenId, game.screen);
      talkTo(game, 280, 180);
      assertEquals(16, game.screen);
      assertEquals(1, game.shopMode);
      Device.press(game, -7);
      // With quest 0 taken, the quest giver at 240, 150 offers the next one, index 1.
      game.grid[0][0] = 1;
      talkTo(game, 240, 150);
      assertEquals(9, game.screen);
      assertEquals(1, game.targetIndex, "the next quest not taken");
   }

   @Test
   void theShopOpensReadyForSelectAndItsAlertsShowWhole() throws Exception {
      Game game = Device.game();
      MenuTest.keys(game, -6, -2, -4, -7);
      talkTo(game, 200, 180);
      // -5 opens the buy list, subMenu 2; the next -5 with no gold raises an alert.
      Device.press(game, -5);
      assertEquals(2, ((Number) MenuTest.field(game.menu, "subMenu")).intValue(), "the buy list");
      Device.press(game, -5);
      // Top edge of a box lineHeight + 10 high, centred on the screen.
      int top = (Renderer.height - game.renderer.lineHeight - 10) / 2;
      assertEquals(5912108 & 0xF8FCF8, StartTest.pixel(game, Renderer.width / 2, top) & 0xF8FCF8, "no gold: the alert's top edge");
   }

   @Test
   void theBagHoldsStaminaCells() throws Exception {
      Game game = Device.game();
      Hero hero = game.hero;
      // With bagSize 3 the bag has no free cell. New equipment and a new type-8 stack are refused;
      // adding 5 to the type-8 stack already held passes, as does taking one piece of equipment
      // away.
      hero.bagSize = 3;
      assertFalse(game.world.adjustStock(1, 1, 1, false), "full: a piece needs a cell");
      assertFalse(game.world.adjustStock(1, 8, 1, false), "an empty stack needs one too");
      assertTrue(game.world.adjustStock(0, 8, 5, false), "a stack already there does not");
      assertTrue(game.world.adjustStock(0, 1, -1, false));
      assertEquals(1, hero.items.size());
   }

   @Test
   void walkingOverADropPicksItUp() throws Exception {
      Game game = Device.game();
      // Starting at 250, 270 facing right, five ticks of -4 reach a drop worth 50 gold; one drop
      // remains in the world.
      game.hero.stats[0] = 250;
      game.hero.stats[1] = 270;
      game.hero.vars[9] = 1;
      game.keyPressed(-4);
      for (int i = 0; i < 5; ++i) {
         game.tick();
      }
      assertEquals(50, game.hero.gold);
      assertEquals(1, game.world.drops.size());
   }

   @Test
   void buyingChecksGoldRoomAndTheStackLimit() throws Exception {
      Game game = Device.game();
      Hero hero = game.hero;
      talkTo(game, 200, 180);
      // -5 opens the buy list and -5 on the first item is refused with no gold. With 1000 the same
      // press buys it for 100.
      Device.press(game, -5);
      Device.press(game, -5);
      assertEquals(1, hero.items.size(), "no gold");
      hero.gold = 1000;
      Device.press(game, -5);
      assertEquals(2, hero.items.size());
      assertEquals(900, hero.gold);
      // -2, -2, -5 opens the quantity box for the potion. -4 raises the quantity to 2, and -5 buys
      // two at 20: 900 - 40 = 860.
      MenuTest.keys(game, -2, -2, -5);
      assertEquals(13687019 & 0xF8FCF8, StartTest.pixel(game, Renderer.width / 2 + 50, Renderer.height / 2 - 2) & 0xF8FCF8, "the quantity box, over the line above the detail box");
      MenuTest.keys(game, -4, -5);
      assertEquals(3 + 2, hero.itemCounts[0][2], "two small potions");
      assertEquals(860, hero.gold);
      // A stack at 99 sends the menu back to stage 0.
      hero.itemCounts[0][2] = 99;
      Device.press(game, -5);
      assertEquals(0, ((Number) MenuTest.field(game.menu, "stage")).intValue(), "the stack is full");
      // With bagSize 4, the item two rows up finds no free cell, so neither items nor gold change.
      hero.bagSize = 4;
      MenuTest.keys(game, -1, -1, -5);
      assertEquals(2, hero.items.size(), "the bag is full");
      assertEquals(860, hero.gold);
   }

   @Test
   void sellingPaysAQuarter() throws Exception {
      Game game = Device.game();
      Hero hero = game.hero;
      talkTo(game, 200, 180);
      // -2 selects the sell list. The sword sells for 25, a quarter of the 100 it costs; two
      // potions bring 5 each, a quarter of 20.
      MenuTest.keys(game, -2, -5, -5);
      assertEquals(25, hero.gold);
      assertEquals(0, hero.items.size());
      MenuTest.keys(game, -5, -4, -5);
      assertEquals(25 + 10, hero.gold, "two potions at 5");
      assertEquals(1, hero.itemCounts[0][2]);
   }

   @Test
   void forgingNeedsTheBaseItemMaterialsAndGold() throws Exception {
      Game game = Device.game();
      Hero hero = game.hero;
      // With ownedFlags[0] cleared there is nothing to forge, subMenu 4.
      hero.ownedFlags[0] = 0;
      talkTo(game, 280, 180);
      MenuTest.keys(game, -5, -5);
      assertEquals(4, ((Number) MenuTest.field(game.menu, "subMenu")).intValue(), "nothing to forge");
      MenuTest.keys(game, -7, -7);
      // With it set, forging needs 200 gold, three of material 0 and one of material 1. Each press
      // before all are present leaves item id 0 and the gold; the last turns id 0 into 7 and uses
      // the materials up.
      hero.ownedFlags[0] = 1;
      talkTo(game, 280, 180);
      MenuTest.keys(game, -5, -5);
      assertEquals(0, ((byte[]) hero.items.elementAt(0))[0], "no gold, no materials");
      hero.gold = 1000;
      hero.grantItem(0, 5, 3, false);
      Device.press(game, -5);
      assertEquals(1000, hero.gold, "no crystal");
      hero.grantItem(1, 5, 1, false);
      Device.press(game, -5);
      assertEquals(800, hero.gold);
      assertEquals(7, ((byte[]) hero.items.elementAt(0))[0], "the steel sword replaces the iron one");
      assertEquals(1, hero.items.size());
      assertEquals(0, hero.itemCounts[34][2] + hero.itemCounts[35][2]);
   }

   @Test
   void forgingAWornItemTakesOffTheStatsOfItsGems() throws Exception {
      Game game = MenuTest.bag();
      Hero hero = game.hero;
      hero.items.removeAllElements();
      hero.grantItem(7, 1, 1, false);
      hero.grantItem(100, 6, 1, false);
      game.menu.enterState(7);
      // The keys set the stone into the steel sword and wear it: strength 5 + 2 from the sword + 2
      // from the stone.
      MenuTest.keys(game, -5, -2, -2, -5, -5, -5, -7, -5, -5);
      assertEquals(5 + 2 + 2, hero.stats[7], "the steel sword worn, with a strength stone");
      hero.gold = 1000;
      hero.grantItem(0, 5, 6, false);
      hero.grantItem(1, 5, 2, false);
      MenuTest.keys(game, -7, -7);
      talkTo(game, 280, 180);
      // Forging the worn steel sword into silver sword 15 keeps it worn but drops the stone's 2: 5
      // + 3.
      MenuTest.keys(game, -5, -4, -5);
      assertEquals(15, hero.vars[14], "the silver sword, worn");
      assertEquals(5 + 3, hero.stats[7], "the stone went with the steel sword");
   }
}
