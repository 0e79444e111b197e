package jdev;

public class Unit {
   /**
    * Static: every Unit built sets it. Messenger and Settings reach the game through it.
    */
   protected static Game game;
   // 0,1 tile; 2 kind (1 shop, 2 smith, 3 quests, 4 gathering); 5 level; 6 frame; 7 animation;
   // 9,11 direction; 10 state; 12 combo; 14-19 worn item id + 1; 22 step; 44 skill cast; 47 level-up effect
   protected byte[] vars;
   // 0,1 position; 2 shop or gathering code; 3/5 HP/max; 4/6 MP/max; 7-9 strength, agility, vitality;
   // 12 defence; 20 energy; 21 attack
   protected short[] stats;
   // 5 exp %, 7 MP regen %, 11 HP regen %
   protected short[] growth;
   // frames per animation; null for a static obstacle
   protected byte[][] map;
   // width and height in bits 16-23 and 24-31
   protected int packed;
   protected short statusA;
   protected short statusB;
   protected short statusC;

   Unit(Game game) {
      Unit.game = game;
   }

   final void init(boolean animated) {
      this.vars = new byte[48];
      this.stats = new short[22];
      this.growth = new short[12];
      this.growth[7] = 2;
      this.growth[11] = 1;
      // A 16 by 16 box by default.
      this.packed = 16 << 16 | 16 << 24;
      if (animated) {
         // Frames per animation: stand 4, walk or run 4, attack 8, stop 4.
         this.map = new byte[][]{new byte[4], new byte[4], new byte[8], new byte[4]};
      }
   }

   final void setLevel(int level, int points, boolean up) {
      if (up) {
         // A level up raises only the maximums. HP and MP are refilled below.
         this.stats[5] += 20;
         this.stats[6] += 10;
         this.stats[21] += 2;
         this.stats[12] += 1;
         game.hero.attributePoints += points * 5;
      } else {
         // Base values for a fresh unit.
         this.stats[5] = this.stats[6] = 100;
         this.stats[7] = this.stats[8] = this.stats[9] = 5;
         this.stats[12] = 5;
         this.stats[20] = 100;
         this.stats[21] = 10;
      }

      this.vars[5] = (byte)level;
      // On both paths, current HP and MP are set to the maximum.
      this.stats[3] = this.stats[5];
      this.stats[4] = this.stats[6];
   }

   // states: 0 stand, 1 walk, 3 attack, 11 run, 48 stop; animations: 0 stand, 1 walk or run, 2 attack, 3 stop
   final void setState(int dir, int dir2, int state) {
      this.vars[9] = (byte)dir;
      this.vars[11] = (byte)dir2;
      this.vars[10] = (byte)state;
      this.vars[6] = 0;
      this.vars[7] = (byte)(state == 3 ? 2 : state == 48 ? 3 : state == 1 || state == 11 ? 1 : 0);
      // Step is 4 when running, else 2.
      this.vars[22] = (byte)(state == 11 ? 4 : 2);
   }
}
