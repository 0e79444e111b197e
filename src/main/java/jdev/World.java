package jdev;

import java.util.Vector;

// The map and what stands on it, from the world table: one row a thing, "kind x y w h code name hp attack exp".
// Kinds: -1 the map's size (w, h), -2 the hero's start, 0 an obstacle, 1 a shopkeeper (code: the shop),
// 2 a smith, 3 a quest giver, 4 a gathering spot (code: what it yields), 5 a drop (w: id, h: amount, code: kind),
// 6 a monster (code: its kind, which kill quests name).
final class World {
   private Game game;
   protected Vector table = Renderer.load("/world");
   // 0 the map's tile origin, 1 the hero's start, 2 the map's size in pixels
   protected short[][] origin = new short[3][2];
   protected Vector drops = new Vector();
   protected Vector units = new Vector();
   // monsters off the map, their HP counting up to 0 before they come back
   private Vector fallen = new Vector();

   World(Game game) {
      this.game = game;
      // Rows 0 to size/2 - 2: every data row after the header.
      for(int row = 0; row <= this.table.size() / 2 - 2; ++row) {
         short[] cells = new short[10];
         for(int c = 0; c < cells.length; ++c) {
            cells[c] = (short)Renderer.lookup(this.table, row, c, 0, null, false);
         }
         if (cells[0] == -1) {
            this.origin[2][0] = cells[3];
            this.origin[2][1] = cells[4];
         } else if (cells[0] == -2) {
            this.origin[1][0] = cells[1];
            this.origin[1][1] = cells[2];
         } else if (cells[0] == 5) {
            // A drop is id, x, y, kind, amount, the order grantItem takes from it.
            this.drops.addElement(new short[]{cells[3], cells[1], cells[2], cells[5], cells[4]});
         } else {
            Unit unit = new Unit(game);
            // Only monsters get animation frames.
            unit.init(cells[0] == 6);
            unit.vars[2] = (byte)cells[0];
            // The row is kept to look up the name (column 6) and exp (column 9). It is a byte, so
            // rows above 127 wrap.
            unit.vars[3] = (byte)row;
            unit.stats[0] = cells[1];
            unit.stats[1] = cells[2];
            unit.stats[2] = cells[5];
            // stats[5] keeps full HP for when the unit comes back.
            unit.stats[3] = unit.stats[5] = cells[7];
            unit.stats[21] = cells[8];
            unit.packed = cells[3] << 16 | cells[4] << 24;
            this.units.addElement(unit);
         }
      }
   }

   // Room in the bag (hero.bagSize cells: one per equipment piece, one per non-empty stack) for the change
   // about to be made; placed: the thing is in the bag already.
   final boolean adjustStock(int id, int type, int amount, boolean placed) {
      Hero hero = this.game.hero;
      // Each equipment piece takes one cell.
      int used = hero.items.size();
      for(int i = 0; i < hero.itemCounts.length; ++i) {
         if (hero.itemCounts[i][2] > 0) {
            ++used;
         }
      }
      // Equipment (type 7 or below) always needs a new cell. A stack needs one only when it is
      // empty. For example, with a bag of 20 and 19 used, one new stack still fits.
      if (amount > 0 && !placed && (type <= 7 || hero.itemCounts[id][2] <= 0)) {
         ++used;
      }
      return used <= hero.bagSize;
   }

   // the unit in front of the hero, facing dir
   private Unit front(int dir) {
      Hero hero = this.game.hero;
      short[] ahead = this.game.findPosition(hero.stats[0], hero.stats[1], 8, dir);
      // Probes a box of the hero's size 8 px ahead.
      return this.game.findUnit(ahead[0], ahead[1], hero.packed >> 16 & 255, hero.packed >>> 24, hero, true, null, 3);
   }

   // Key 0: deals with what stands in front of the hero.
   final void craft(int dir) {
      Hero hero = this.game.hero;
      Unit unit = this.front(dir);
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
            // a taken quest whose goal is met, as the quest screen counts it, is handed in first
            for(int i = 0; i < this.game.grid.length; ++i) {
               byte[] quest = this.game.grid[i];
               // Material ids are offset by slotBase. Equipment counts worn pieces too.
               if (quest[0] == 1 && (quest[1] == 1 ? this.game.countItem(quest[2] + hero.slotBase, false, false) : (quest[1] == 3 ? this.game.countItem(quest[2], true, true) : quest[4])) >= quest[3]) {
                  quest[0] = 2;
                  // Shows the first line of the quest's text.
                  Alerts.forGame(this.game).show(this.game.texts[11] + Renderer.split(this.game.renderer.lines[10 + i], '\n')[0], null, 2);
                  hero.addExp(quest[5], false);
                  // Only one quest is handed in per talk.
                  return;
               }
            }
            this.game.targetIndex = -1;
            // Walks backwards so the lowest-index offered quest wins.
            for(int i = this.game.grid.length - 1; i >= 0; --i) {
               if (this.game.grid[i][0] == 0) {
                  this.game.targetIndex = (byte)i;
               }
            }
            this.game.setScreen(0, 9, true);
            break;
         case 4:
            // A new gathering starts only when none is running. It picks every 20 ticks, about a
            // second.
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

   // A swing (power 0) or a skill cast hits the monster in front with the hero's attack as the attributes
   // screen shows it, doubled at its critical rate. A kill gives the exp and counts for taken kill quests.
   final void hit(int power) {
      Hero hero = this.game.hero;
      Unit unit = this.front(hero.vars[9]);
      if (unit == null || unit.vars[2] != 6) {
         return;
      }
      // For example, attack 10 and strength 5 give 10 + 2 + power.
      int damage = hero.stats[21] + hero.stats[7] / 2 + power;
      int soul = hero.itemSlots[0][4];
      // Soul adds only at multiples of 3. For example, soul 6 gives (2 + 1) * 5 = 15 percent.
      if (this.game.randomIndex(100) < hero.bonusPct + hero.stats[8] / 20 + hero.bonusSlots[0] + (soul % 3 == 0 && soul > 0 ? (soul / 3 + 1) * 5 : 0)) {
         damage *= 2;
      }
      if ((unit.stats[3] -= damage) <= 0) {
         // HP -100 counts up one a tick, so the unit is back after about 100 ticks.
         unit.stats[3] = -100;
         this.units.removeElement(unit);
         this.fallen.addElement(unit);
         hero.addExp(Renderer.lookup(this.table, unit.vars[3], 9, 0, null, false), false);
         for(int i = 0; i < this.game.grid.length; ++i) {
            byte[] quest = this.game.grid[i];
            // Kills of the named kind count up to the target and no further.
            if (quest[0] == 1 && quest[1] != 1 && quest[1] != 3 && quest[2] == unit.stats[2] && quest[4] < quest[3]) {
               ++quest[4];
            }
         }
      }
   }

   // Each tick: the monsters next to the hero strike once a second, less his defence as the attributes
   // screen shows it (at least 1); the fallen come back whole after five seconds.
   final void update() {
      Hero hero = this.game.hero;
      // Only every 20th tick. The reach is both boxes plus 8 px on each side.
      for(int i = 0; this.game.frames[0] % 20 == 0 && i < this.units.size(); ++i) {
         Unit unit = (Unit)this.units.elementAt(i);
         if (unit.vars[2] == 6 && Math.abs(unit.stats[0] - hero.stats[0]) * 2 < (unit.packed >> 16 & 255) + (hero.packed >> 16 & 255) + 16 && Math.abs(unit.stats[1] - hero.stats[1]) * 2 < (unit.packed >>> 24) + (hero.packed >>> 24) + 16) {
            // For example, attack 20 against defence 5, agility 5 (halved to 2) and vitality 5
            // deals 20 - 12 = 8.
            hero.stats[3] -= Math.max(1, unit.stats[21] - (hero.stats[12] + hero.stats[8] / 2 + hero.stats[9]));
         }
      }
      for(int i = this.fallen.size() - 1; i >= 0; --i) {
         Unit unit = (Unit)this.fallen.elementAt(i);
         // A unit comes back at its old place with full HP.
         if (++unit.stats[3] >= 0) {
            unit.stats[3] = unit.stats[5];
            this.fallen.removeElementAt(i);
            this.units.addElement(unit);
         }
      }
   }
}
