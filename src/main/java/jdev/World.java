package jdev;

import java.util.Vector;

// The map and what stands on it, from the world table: one row a thing, "kind x y w h code name".
// Kinds: -1 the map's size (w, h), -2 the hero's start, 0 an obstacle, 1 a shopkeeper (code: the shop),
// 2 a smith, 3 a quest giver, 4 a gathering spot (code: what it yields), 5 a drop (w: id, h: amount, code: kind).
final class World {
   private Game game;
   protected Vector table = Renderer.load("/world");
   // 0 the map's tile origin, 1 the hero's start, 2 the map's size in pixels
   protected short[][] origin = new short[3][2];
   protected Vector drops = new Vector();
   protected Vector units = new Vector();

   World(Game game) {
      this.game = game;
      for(int row = 0; row <= this.table.size() / 2 - 2; ++row) {
         short[] cells = new short[6];
         for(int c = 0; c < 6; ++c) {
            cells[c] = (short)Renderer.lookup(this.table, row, c, 0, null, false);
         }
         if (cells[0] == -1) {
            this.origin[2][0] = cells[3];
            this.origin[2][1] = cells[4];
         } else if (cells[0] == -2) {
            this.origin[1][0] = cells[1];
            this.origin[1][1] = cells[2];
         } else if (cells[0] == 5) {
            this.drops.addElement(new short[]{cells[3], cells[1], cells[2], cells[5], cells[4]});
         } else {
            Unit unit = new Unit(game);
            unit.init(false);
            unit.vars[2] = (byte)cells[0];
            unit.vars[3] = (byte)row;
            unit.stats[0] = cells[1];
            unit.stats[1] = cells[2];
            unit.stats[2] = cells[5];
            unit.packed = cells[3] << 16 | cells[4] << 24;
            this.units.addElement(unit);
         }
      }
   }

   // Room in the bag (hero.stamina cells: one per equipment piece, one per non-empty stack) for the change
   // about to be made; placed: the thing is in the bag already.
   final boolean adjustStock(int id, int type, int amount, boolean placed) {
      Hero hero = this.game.hero;
      int used = hero.items.size();
      for(int i = 0; i < hero.itemCounts.length; ++i) {
         if (hero.itemCounts[i][2] > 0) {
            ++used;
         }
      }
      if (amount > 0 && !placed && (type <= 7 || hero.itemCounts[id][2] <= 0)) {
         ++used;
      }
      return used <= hero.stamina;
   }

   // Key 0: deals with what stands in front of the hero.
   final void craft(int dir) {
      Hero hero = this.game.hero;
      short[] ahead = this.game.findPosition(hero.stats[0], hero.stats[1], 8, dir);
      Unit unit = this.game.findUnit(ahead[0], ahead[1], hero.packed >> 16 & 255, hero.packed >>> 24, hero, true, null, 3);
      if (unit != null) {
         switch(unit.vars[2]) {
         case 1:
            this.game.shopMode = 0;
            this.game.targetCode = unit.stats[2];
            this.game.setScreen(0, 16, true);
            break;
         case 2:
            this.game.shopMode = 1;
            this.game.setScreen(0, 16, true);
            break;
         case 3:
            this.game.targetIndex = -1;
            for(int i = this.game.grid.length - 1; i >= 0; --i) {
               if (this.game.grid[i][0] == 0) {
                  this.game.targetIndex = (byte)i;
               }
            }
            this.game.setScreen(0, 9, true);
            break;
         case 4:
            if (hero.statusTimer <= 0) {
               String[] name = new String[]{""};
               Renderer.lookup(this.table, unit.vars[3], 6, 0, name, false);
               hero.statusText = name[0];
               hero.statusTimer = 20;
               hero.cooldownMax[0] = 20;
               hero.cooldownMax[1] = 0;
               hero.targetCode = unit.stats[2];
               this.game.statusShown = true;
            }
            break;
         default:
            break;
         }
      }
   }

   final boolean canCast(Unit caster, byte[] skill, int dir) {
      return skill[4] == skill[2];
   }
}
