/*
 * The player unit. It holds experience, gold, inventory counts, the equipped skill and potion
 * slots, and a list of floating messages, and it turns key presses into turning, moving, casting
 * and potion use. update runs once per frame: it ticks the status timer, recharges each skill slot
 * once its cooldown has passed, scrolls and expires messages, regenerates stats every tenth frame,
 * and then handles the key. grantItem and addExp change the inventory and experience and report
 * through addMessage, and paint later draws those messages with the HUD bars and slot icons. Item
 * and skill attributes come from Renderer.lookup on the renderer's tables, and every inventory
 * change is mirrored into game.world.adjustStock.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Unit {
   private Renderer view;
   /**
    * One row per slot. Column 0 holds the System.currentTimeMillis() value of the last cast from
    * skill slots 0 to 3, which update compares against the skill's cooldown.
    */
   private long[][] slotTimes;
   /**
    * Six entries: 0 to 3 are skill ids for the four cast keys, and 4 and 5 are itemCounts rows for
    * the two potion keys; -1 marks an empty slot. The array is allocated in reset, so reset must
    * run before update or paint use it.
    */
   protected byte[] equipSlots;
   /**
    * Lets a fire press in state 3 advance vars[12] once; that press clears it again.
    */
   protected boolean actionLocked;
   protected Vector items;
   protected byte[][] itemSlots;
   /**
    * Rows of {own row index, 0, count, attribute from lookup}; grantItem keeps the count at 99 or
    * below. Socket items (kind 5) and kind 6 items share this table at different offsets.
    */
   protected byte[][] itemCounts;
   /**
    * Per-skill row: column 2 is the cooldown in seconds and the full charge, and column 4 is the
    * current charge. A cast sets column 4 to 0, and update copies column 2 back once the cooldown
    * has elapsed.
    */
   protected byte[][] skillTable;
   protected byte skillLevel;
   protected byte[][] skillRank;
   protected byte selectedIndex;
   /**
    * Kind 5 ids map to itemCounts row id + slotBase, and kind 6 ids to row id - slotLimit. Row
    * slotBase - 1 holds the stock that skill 16 consumes.
    */
   protected byte slotBase;
   protected byte slotLimit;
   protected short bagSize;
   protected short flags;
   /**
    * Set to 1 by grantItem for each unique item added whose id is below the array length.
    */
   protected byte[] ownedFlags;
   /**
    * {current experience, experience needed for the next level}.
    */
   protected int[] expBar;
   private Vector messages;
   protected int gold;
   protected short skillPoints;
   /**
    * While statusTimer is positive, paint draws entry 1 divided by entry 0 as the progress bar.
    */
   protected short[] cooldownMax;
   protected String statusText;
   /**
    * Counts down once per update frame; reaching zero clears game.statusShown.
    */
   protected byte statusTimer;
   protected byte lastAction;
   protected byte mode;
   protected byte selectedSkill;
   protected short attributePoints;
   protected boolean paused;
   protected boolean hidden;
   protected short tier;
   protected boolean ready;
   protected short charge;
   protected boolean visible;
   protected short stage;
   protected boolean dead;
   protected byte rewardTier;
   /**
    * autoPick matches socket codes against the tens digit of this code, and also against the ones
    * digit unless that digit is 0.
    */
   protected short targetCode;
   /**
    * Rows hold an id in column 0 and a flag in column 3 that selectSkill sets.
    */
   protected byte[][] recipes;
   protected short[] bonusSlots = new short[8];
   protected int bonusPct;
   protected byte stoneCount;
   protected byte gemCount;
   protected byte[][] stoneList;
   protected byte[][] gemList;
   protected Sprite[] portraits = new Sprite[]{new Sprite("/portrait")};

   /**
    * Allocates the inventory and message state and copies each skill's attrData value into columns
    * 2 and 4, so every skill starts fully charged. It then calls init(true).
    */
   public Hero(Game context) {
      super(context);
      this.slotTimes = new long[5][2];
      this.items = new Vector();
      this.itemSlots = new byte[6][8];
      this.itemCounts = new byte[82][4];
      this.slotBase = 34;
      this.slotLimit = 94;
      this.flags = 0;
      this.ownedFlags = new byte[104];
      this.expBar = new int[]{0, 100};
      this.messages = new Vector();
      this.gold = 0;
      this.skillPoints = 0;
      this.cooldownMax = new short[5];
      this.statusTimer = 0;
      this.lastAction = -1;
      this.mode = 0;
      this.selectedSkill = 0;
      this.attributePoints = 0;
      this.paused = false;
      this.hidden = false;
      this.tier = 0;
      this.ready = false;
      this.charge = 0;
      this.visible = false;
      this.stage = 0;
      this.dead = false;
      this.recipes = new byte[][]{{1, 5, 28, 2}, {12, 18, 13, 0}};
      this.view = context.renderer;
      this.skillTable = new byte[17][6];
      for(int i = 0; i < this.skillTable.length; ++i) {
         this.skillTable[i][2] = this.skillTable[i][4] = (byte)Renderer.lookup(this.view.attrData, i, 2, 0, null, false);
      }
      this.bagSize = 42;
      this.init(true);
   }

   /**
    * With raw false the amount is scaled first: amount * (view.flags[1] + 1) + amount * growth[5]
    * / 100. For example, 10 with flags[1] = 1 and growth[5] = 20 gives 20 + 2 = 22.
    */
   final void addExp(int amount, boolean raw) {
      if (!raw) {
         this.expBar[0] += amount * (this.view.flags[1] + 1) + amount * this.growth[5] / 100;
      } else {
         this.expBar[0] += amount;
      }

      // One pass per level gained, so a single large gain can raise several levels.
      while(this.expBar[0] >= this.expBar[1]) {
         if (this.vars[5] < 99) {
            this.expBar[0] -= this.expBar[1];
            // The threshold grows by the current level * 10 + 100 before setLevel raises the
            // level. At level 1 with 130 of 100 experience, this leaves 30 of 210 at level 2.
            this.expBar[1] += this.vars[5] * 10 + 100;
            this.setLevel(this.vars[5] + 1, 1, true);
            this.vars[47] = 15;
            ++this.skillPoints;
            this.addMessage((new StringBuffer()).append(game.texts[99]).append(this.vars[5]).append(game.texts[100]).toString());
         } else {
            // At level 99 experience is clamped just below the threshold, which also ends the
            // loop.
            this.expBar[0] = this.expBar[1] - 1;
         }
      }

   }

   /**
    * Restores default equipment: skill 16 in cast slot 0, slots 1 to 3 empty, and potion rows 0
    * and 3 in the two potion slots.
    */
   final void reset() {
      this.equipSlots = new byte[6];
      this.cooldownMax = new short[5];
      this.vars[13] = 1;
      this.setLevel(1, 0, false);
      this.flags = 0;
      this.equipSlots[0] = 16;
      this.equipSlots[1] = -1;
      this.equipSlots[2] = -1;
      this.equipSlots[3] = -1;
      this.equipSlots[4] = 0;
      this.equipSlots[5] = 3;
      this.selectedSkill = 0;
   }

   final void selectSkill(int skillId) {
      // The first recipe row whose id matches is marked and becomes the selection; with no match
      // the selection is left unchanged.
      for(int i = 0; i < this.recipes.length; ++i) {
         if (skillId == this.recipes[i][0]) {
            this.recipes[i][3] = 1;
            this.selectedSkill = (byte)i;
            return;
         }
      }

   }

   /**
    * Clears dead, flags the game as over and exiting, and locks the renderer before showing the
    * alert.
    */
   final void onDefeat() {
      this.dead = false;
      game.gameOver = true;
      this.view.locked = true;
      Alerts.forGame(game).show("游戏失败", null, 2);
      game.exiting = true;
   }

   /**
    * Returns false only when game.world.adjustStock refuses the change. In that case the local
    * counts are left untouched and texts[39] is reported. name is a one-element out parameter that
    * lookup fills with the display name.
    */
   final boolean grantItem(int id, int kind, int amount, boolean notify) {
      String[] name = new String[]{""};
      // For kind 4, id is the gold amount.
      if (kind == 4) {
         if (this.skillTable[6][1] > 0) {
            // Bonus is id * skillTable[6][1] * 2 / 100, because * binds tighter than <<. For
            // example, 50 gold at level 5 gains 500 / 100 = 5, giving 55.
            id += (id * this.skillTable[6][1] << 1) / 100;
         }

         this.gold += id;
         if (this.gold > 999999) {
            this.gold = 999999;
         }

         if (notify) {
            this.addMessage((new StringBuffer()).append(game.texts[41]).append("+").append(id).toString());
         }
      } else if (kind == 5) {
         // A stack that would pass 99 is set to 99 and reported with texts[40]. World stock is not
         // consulted in this case, and the method still returns true.
         if (this.itemCounts[id + this.slotBase][2] + amount > 99) {
            this.itemCounts[id + this.slotBase][2] = 99;
            if (notify) {
               this.addMessage(game.texts[40]);
            }
         } else {
            // Stock is adjusted before the local row, so a refusal leaves both unchanged.
            if (!game.world.adjustStock(id + this.slotBase, Renderer.lookup(this.view.socketData, id, 2, 0, null, false), amount, false)) {
               if (notify) {
                  this.addMessage(game.texts[39]);
               }

               return false;
            }

            this.itemCounts[id + this.slotBase][0] = (byte)(id + this.slotBase);
            this.itemCounts[id + this.slotBase][1] = 0;
            this.itemCounts[id + this.slotBase][2] += amount;
            this.itemCounts[id + this.slotBase][3] = (byte)Renderer.lookup(this.view.socketData, id, 2, 0, null, false);
            Renderer.lookup(game.renderer.socketData, id, 0, 0, name, false);
            // A negative amount already prints with its minus sign, so "+" is added only for
            // gains.
            if (amount < 0) {
               if (notify) {
                  this.addMessage((new StringBuffer()).append(name[0]).append(amount).toString());
               }
            } else if (notify) {
               this.addMessage((new StringBuffer()).append(name[0]).append("+").append(amount).toString());
            }
         }
      } else if (kind == 6) {
         // Same flow as kind 5, but the row is id - slotLimit and attributes come from itemData.
         if (this.itemCounts[id - this.slotLimit][2] + amount > 99) {
            this.itemCounts[id - this.slotLimit][2] = 99;
            if (notify) {
               this.addMessage(game.texts[40]);
            }
         } else {
            if (!game.world.adjustStock(id - this.slotLimit, Renderer.lookup(this.view.itemData, id, 1, 0, null, false), amount, false)) {
               if (notify) {
                  this.addMessage(game.texts[39]);
               }

               return false;
            }

            this.itemCounts[id - this.slotLimit][0] = (byte)(id - this.slotLimit);
            this.itemCounts[id - this.slotLimit][1] = 0;
            this.itemCounts[id - this.slotLimit][2] += amount;
            this.itemCounts[id - this.slotLimit][3] = (byte)Renderer.lookup(this.view.itemData, id, 1, 0, null, false);
            Renderer.lookup(game.renderer.itemData, id, 0, 0, name, false);
            if (amount < 0) {
               if (notify) {
                  this.addMessage((new StringBuffer()).append(name[0]).append(amount).toString());
               }
            } else if (notify) {
               this.addMessage((new StringBuffer()).append(name[0]).append("+").append(amount).toString());
            }
         }
      } else if (!game.world.adjustStock(id, 1, 1, false)) {
         if (notify) {
            this.addMessage(game.texts[39]);
         }

         return false;
      } else {
         Renderer.lookup(game.renderer.itemData, id, 0, 0, name, false);
         if (amount < 0) {
            // Removes only the first entry whose id and kind both match.
            for(int i = 0; i < this.items.size(); ++i) {
               byte[] entry = (byte[])this.items.elementAt(i);
               if (id == entry[0] && kind == entry[1]) {
                  this.items.removeElementAt(i);
                  break;
               }
            }

            if (notify) {
               this.addMessage((new StringBuffer()).append(name[0]).append(amount).toString());
            }

            return true;
         }

         // New entry: id, kind, 1, the itemData attribute from column 1, and four zeroed fields.
         byte[] entry = new byte[8];
         entry[0] = (byte)id;
         entry[1] = (byte)kind;
         entry[2] = 1;
         entry[3] = (byte)Renderer.lookup(this.view.itemData, id, 1, 0, null, false);
         entry[4] = 0;
         entry[5] = 0;
         entry[6] = 0;
         entry[7] = 0;
         if (id < this.ownedFlags.length) {
            this.ownedFlags[id] = 1;
         }

         this.items.addElement(entry);
         if (notify) {
            this.addMessage((new StringBuffer()).append(name[0]).append("+").append(amount).toString());
         }
      }

      return true;
   }

   // Messages are stored as pairs: the text, then {y position, color}.
   private void addMessage(String text) {
      // Drops a repeat of texts[39] when the previous text is the same, so repeated refusals do
      // not stack up.
      if (this.messages.size() > 1 && game.texts[39].equals(text) && game.texts[39].equals(this.messages.elementAt(this.messages.size() - 2).toString())) {
         return;
      }

      int[] state = new int[2];
      // New messages start 30 px above the bottom edge, one line lower for each message already
      // queued, so they appear below older ones as the list scrolls up.
      state[0] = Renderer.height - 30 + this.messages.size() / 2 * this.view.lineHeight;
      state[1] = 16777215;
      this.messages.addElement(text);
      this.messages.addElement(state);
   }

   /**
    * Potion power comes from itemData row itemId + slotLimit, column 3, and restores power * 10.
    * Rows below 3 refill stats[3] up to stats[5]; other rows refill stats[20].
    */
   final void useHeal(int itemId) {
      byte power = (byte)Renderer.lookup(game.renderer.itemData, itemId + this.slotLimit, 3, 0, null, false);
      if (itemId < 3) {
         this.stats[3] += power * 10;
         if (this.stats[3] > this.stats[5]) {
            this.stats[3] = this.stats[5];
         }
      } else {
         this.stats[20] += power * 10;
         // The stats[20] cap is 100 when renderer.flags[0] is 0, and 200 otherwise; paint scales
         // its bar the same way.
         if (game.renderer.flags[0] == 0) {
            if (this.stats[20] >= 100) {
               this.stats[20] = 100;
            }
         } else if (this.stats[20] >= 200) {
            this.stats[20] = 200;
         }
      }

   }

   /**
    * Kind 0 compares gold against amount * 100, kinds 1 and 2 count items with different countItem
    * flags, and any other kind counts row id + slotBase.
    */
   final boolean canAfford(int kind, int id, int amount) {
      if (kind == 0) {
         if (this.gold >= amount * 100) {
            return true;
         }
      } else if (kind == 1) {
         if (game.countItem(id, true, true) >= amount) {
            return true;
         }
      } else if (kind == 2) {
         if (game.countItem(id, false, false) >= amount) {
            return true;
         }
      } else if (game.countItem(id + this.slotBase, false, false) >= amount) {
         return true;
      }

      return false;
   }

   final void update(int key, boolean interrupt) {
      // While game.frozen is set, the whole frame is skipped, including timers and key handling.
      if (!game.frozen) {
         if (this.statusTimer > 0) {
            --this.statusTimer;
            if (this.statusTimer <= 0) {
               game.statusShown = false;
            }
         }

         for(int slot = 0; slot < 4; ++slot) {
            // A slot recharges when its charge is below full and its cooldown has elapsed since
            // the last cast. With column 2 = 3, that is 3000 ms after the cast.
            if (this.equipSlots[slot] >= 0 && this.skillTable[this.equipSlots[slot]][4] < this.skillTable[this.equipSlots[slot]][2] && System.currentTimeMillis() - this.slotTimes[slot][0] >= this.skillTable[this.equipSlots[slot]][2] * 1000) {
               this.skillTable[this.equipSlots[slot]][4] = this.skillTable[this.equipSlots[slot]][2];
            }
         }

         // Messages scroll upward 2 px per frame and are removed once they reach 80 px above the
         // bottom edge.
         int fadeEnd = Renderer.height - 30 - 50;

         for(int i = 0; i < this.messages.size() / 2; ++i) {
            game.dirty |= 1;
            int[] state;
            if ((state = (int[])this.messages.elementAt((i << 1) + 1))[0] > fadeEnd) {
               state[0] -= 2;
               if (state[0] < Renderer.height - 60) {
                  // Below height - 60 the colour value is recomputed as a ramp. With height 320,
                  // fadeEnd is 240, so y = 250 gives 10 * 255 / 30 + 140 = 225.
                  state[1] = (state[0] - fadeEnd) * 255 / 30 + 140;
               }
            } else {
               // Text and state sit at adjacent indexes, so removing the same index twice drops
               // the pair. The --i then revisits the element that slid into that place.
               this.messages.removeElementAt(i << 1);
               this.messages.removeElementAt(i << 1);
               --i;
            }
         }

         // Every tenth frame, stats[3] and stats[4] regain growth[11]% and growth[7]% of their
         // caps stats[5] and stats[6], then are clamped to those caps.
         if (game.frames[0] % 10 == 0) {
            this.stats[3] += this.stats[5] * this.growth[11] / 100;
            this.stats[4] += this.stats[6] * this.growth[7] / 100;
            if (this.stats[3] > this.stats[5]) {
               this.stats[3] = this.stats[5];
            }

            if (this.stats[4] > this.stats[6]) {
               this.stats[4] = this.stats[6];
            }
         }

         // Key 0 means no key is pressed. With interrupt set, any state other than 0, 11 or 48
         // returns to state 0, and state 11 always falls back to 48.
         if (key == 0) {
            game.dirty |= 1;
            if (interrupt && this.vars[10] != 0 && this.vars[10] != 11 && this.vars[10] != 48) {
               this.setState(this.vars[9], this.vars[11], 0);
               return;
            }

            if (this.vars[10] == 11) {
               this.setState(this.vars[9], this.vars[11], 48);
               return;
            }
         } else if (this.vars[10] != 8 && this.vars[10] != 5) {
            int direction = -1;
            switch(key) {
            // Fire key. In states 0 and 1 it enters state 3 and clears vars[12] and vars[42]. In
            // state 3, within the last 4 entries of map row vars[7], it advances vars[12] through
            // 0, 1, 2 once per actionLocked grant.
            case -5:
            case 53:
               if (!this.dead) {
                  if (this.isPlaying()) {
                     switch(this.vars[10]) {
                     case 0:
                     case 1:
                        this.vars[12] = 0;
                        this.vars[42] = 0;
                        this.setState(this.vars[9], this.vars[11], 3);
                        break;
                     case 3:
                        if (this.vars[6] > this.map[this.vars[7]].length - 4) {
                           if (this.actionLocked) {
                              ++this.vars[12];
                              this.actionLocked = false;
                           }

                           if (this.vars[12] > 2) {
                              this.vars[12] = 0;
                           }
                        }
                        break;
                     default:
                        break;
                     }

                     game.dirty |= 1;
                  }

                  this.view.refresh();
               }
               break;
            // Each direction key yields a direction from 0 to 3, but only in states where canMove
            // allows it.
            case -4:
            case 54:
               if (canMove(this.vars[10])) {
                  direction = 1;
               }
               break;
            case -3:
            case 52:
               if (canMove(this.vars[10])) {
                  direction = 3;
               }
               break;
            case -2:
            case 56:
               if (canMove(this.vars[10])) {
                  direction = 0;
               }
               break;
            case -1:
            case 50:
               if (canMove(this.vars[10])) {
                  direction = 2;
               }
               break;
            // MIDP's KEY_POUND uses potion slot 5 and KEY_STAR uses potion slot 4; an emptied
            // stack clears the slot. Screen 41 blocks this key and all the remaining keys.
            case 35:
               if (game.screen != 41) {
                  if (this.equipSlots[5] != -1) {
                     this.useHeal(this.equipSlots[5]);
                     game.world.adjustStock(this.equipSlots[5], 9, -1, false);
                     this.itemCounts[this.equipSlots[5]][2]--;
                     if (this.itemCounts[this.equipSlots[5]][2] <= 0) {
                        this.equipSlots[5] = -1;
                     }
                  }

                  game.dirty |= 1;
                  this.view.refresh();
               }
               break;
            case 42:
               if (game.screen != 41) {
                  if (this.equipSlots[4] != -1) {
                     this.useHeal(this.equipSlots[4]);
                     game.world.adjustStock(this.equipSlots[4], 8, -1, false);
                     this.itemCounts[this.equipSlots[4]][2]--;
                     if (this.itemCounts[this.equipSlots[4]][2] <= 0) {
                        this.equipSlots[4] = -1;
                     }
                  }

                  game.dirty |= 1;
                  this.view.refresh();
               }
               break;
            case 48:
               if (game.screen != 41 && canMove(this.vars[10])) {
                  // Crafting at the facing direction is always allowed at tier 1, and at other
                  // tiers only when Settings.quick is set.
                  if (this.tier != 1) {
                     if (Settings.quick) {
                        game.world.craft(this.vars[9]);
                     }
                  } else {
                     game.world.craft(this.vars[9]);
                  }

                  game.dirty |= 1;
                  this.view.refresh();
               }
               break;
            // Keys 49, 51, 55 and 57 (MIDP KEY_NUM1, 3, 7, 9) cast skill slots 0 to 3. A cast
            // needs an equipped skill, enough stats[20] to pay its cost, and game.world.canCast to
            // agree.
            case 49:
               if (game.screen != 41 && !this.dead) {
                  if (this.equipSlots[0] >= 0 && this.stats[20] >= this.getCost(this.equipSlots[0], true) && game.world.canCast(this, this.skillTable[this.equipSlots[0]], this.vars[9])) {
                     this.vars[44] = this.equipSlots[0];
                     this.stats[20] -= this.getCost(this.equipSlots[0], true);
                     // Skill 9 drains all remaining stats[20] rather than just its cost.
                     if (this.equipSlots[0] == 9) {
                        this.stats[20] = 0;
                     }

                     // Skill 16 uses up one unit of the stock in row slotBase - 1, the same row
                     // that getCost checks.
                     if (this.equipSlots[0] == 16) {
                        game.world.adjustStock(this.slotBase - 1, 12, -1, false);
                        this.itemCounts[this.slotBase - 1][2]--;
                     }

                     // Recording the time and zeroing the charge starts the cooldown that update
                     // later restores.
                     this.slotTimes[0][0] = System.currentTimeMillis();
                     this.skillTable[this.equipSlots[0]][4] = 0;
                  }

                  game.dirty |= 1;
                  this.view.refresh();
               }
               break;
            case 51:
               if (game.screen != 41 && !this.dead) {
                  if (this.equipSlots[1] >= 0 && this.stats[20] >= this.getCost(this.equipSlots[1], true) && game.world.canCast(this, this.skillTable[this.equipSlots[1]], this.vars[9])) {
                     this.vars[44] = this.equipSlots[1];
                     this.stats[20] -= this.getCost(this.equipSlots[1], true);
                     if (this.equipSlots[1] == 9) {
                        this.stats[20] = 0;
                     }

                     if (this.equipSlots[1] == 16) {
                        game.world.adjustStock(this.slotBase - 1, 12, -1, false);
                        this.itemCounts[this.slotBase - 1][2]--;
                     }

                     this.slotTimes[1][0] = System.currentTimeMillis();
                     this.skillTable[this.equipSlots[1]][4] = 0;
                  }

                  game.dirty |= 1;
                  this.view.refresh();
               }
               break;
            case 55:
               if (game.screen != 41 && !this.dead) {
                  if (this.equipSlots[2] >= 0 && this.stats[20] >= this.getCost(this.equipSlots[2], true) && game.world.canCast(this, this.skillTable[this.equipSlots[2]], this.vars[9])) {
                     this.vars[44] = this.equipSlots[2];
                     this.stats[20] -= this.getCost(this.equipSlots[2], true);
                     if (this.equipSlots[2] == 9) {
                        this.stats[20] = 0;
                     }

                     if (this.equipSlots[2] == 16) {
                        game.world.adjustStock(this.slotBase - 1, 12, -1, false);
                        this.itemCounts[this.slotBase - 1][2]--;
                     }

                     this.slotTimes[2][0] = System.currentTimeMillis();
                     this.skillTable[this.equipSlots[2]][4] = 0;
                  }

                  game.dirty |= 1;
                  this.view.refresh();
               }
               break;
            case 57:
               if (game.screen != 41 && !this.dead) {
                  if (this.equipSlots[3] >= 0 && this.stats[20] >= this.getCost(this.equipSlots[3], true) && game.world.canCast(this, this.skillTable[this.equipSlots[3]], this.vars[9])) {
                     this.vars[44] = this.equipSlots[3];
                     this.stats[20] -= this.getCost(this.equipSlots[3], true);
                     if (this.equipSlots[3] == 9) {
                        this.stats[20] = 0;
                     }

                     if (this.equipSlots[3] == 16) {
                        game.world.adjustStock(this.slotBase - 1, 12, -1, false);
                        this.itemCounts[this.slotBase - 1][2]--;
                     }

                     this.slotTimes[3][0] = System.currentTimeMillis();
                     this.skillTable[this.equipSlots[3]][4] = 0;
                  }

                  game.dirty |= 1;
                  this.view.refresh();
               }
               break;
            default:
               break;
            }

            if (direction >= 0) {
               // A new direction only turns the hero; pressing the current one starts moving.
               if (this.vars[9] != direction) {
                  this.setState(direction, direction, this.vars[10]);
                  return;
               }

               // Sets state 11 under Settings.quick and state 1 otherwise; pressing again while
               // already in either state changes nothing.
               if (this.vars[10] != 1 && this.vars[10] != 11) {
                  if (Settings.quick) {
                     this.setState(direction, direction, 11);
                  } else {
                     this.setState(direction, direction, 1);
                  }

                  this.vars[6] = 1;
                  game.dirty |= 1;
               }
            }
         }

      }
   }

   private static boolean canMove(byte state) {
      return state == 0 || state == 1 || state == 11 || state == 48;
   }

   /**
    * Returns true only when another unit with a null map blocks the next position. The hero moves
    * only when findUnit finds nothing, then stores the new tile in vars[0] and vars[1] and sets
    * dirty bit 2.
    */
   final boolean tryMove() {
      byte facing = this.vars[22];
      short[] next = game.findPosition(this.stats[0], this.stats[1], facing, this.vars[9]);
      short x = next[0];
      short y = next[1];
      Unit blocker;
      if ((blocker = game.findUnit(x, y, this.packed >> 16 & 255, this.packed >>> 24, this, true, null, 3)) != null && blocker != this && blocker.map == null) {
         return true;
      } else {
         if (blocker == null) {
            this.stats[0] = x;
            this.stats[1] = y;
            short[] tile = game.toTile(this.stats[0], this.stats[1], null, true);
            this.vars[0] = (byte)tile[0];
            this.vars[1] = (byte)tile[1];
            game.dirty |= 2;
         }

         return false;
      }
   }

   /**
    * Draws nothing unless the hero has a map and is not hidden.
    */
   final void paint(Graphics g) {
      if (this.map != null) {
         if (!this.hidden) {
            g.setColor(16777215);
            short[] pos = this.view.getLayout(null, this.view.icons, Renderer.width / 2, Renderer.height / 2, 0, 2);
            g.drawRect(pos[0], pos[1], Renderer.width - (pos[0] << 1), 4);
            // The bar fill is proportional to the stat. With width 240 and pos[0] = 20, the inner
            // width is 200, so 50 of 100 health fills 100 px.
            int barWidth = (Renderer.width - (pos[0] << 1)) * this.stats[3] / this.stats[5];
            g.setColor(16711680);
            g.fillRect(pos[0] + 1, pos[1] + 1, barWidth - 1, 3);
            g.setColor(16777215);
            pos = this.view.getLayout(null, this.view.icons, Renderer.width / 2, Renderer.height / 2, 0, 3);
            g.drawRect(pos[0], pos[1], Renderer.width - (pos[0] << 1), 4);
            if (game.renderer.flags[0] == 0) {
               barWidth = (Renderer.width - (pos[0] << 1)) * this.stats[20] / 100;
            } else {
               barWidth = (Renderer.width - (pos[0] << 1)) * this.stats[20] / 200;
            }

            g.setColor(16776960);
            g.fillRect(pos[0] + 1, pos[1] + 1, barWidth - 1, 3);
            g.setColor(16777215);
            pos = this.view.getLayout(null, this.view.icons, Renderer.width / 2, Renderer.height / 2, 0, 4);
            g.drawRect(pos[0], pos[1], Renderer.width - (pos[0] << 1), 4);
            barWidth = (Renderer.width - (pos[0] << 1)) * this.expBar[0] / this.expBar[1];
            g.setColor(65280);
            g.fillRect(pos[0] + 1, pos[1] + 1, barWidth - 1, 3);
            this.view.drawImage(g, this.view.icons, Renderer.width / 2, Renderer.height / 2, 0, 0, null);
            g.setColor(1827328);
            if (this.statusA > 0) {
               // Each status bar is 20 px at a value of 400, so 200 draws 10 px.
               barWidth = 20 * this.statusA / 400;
               this.view.drawImage(g, this.view.icons, 2, 55, 8, 18, null);
               g.fillRect(22, 62, barWidth, 3);
            }

            if (this.statusB > 0) {
               barWidth = 20 * this.statusB / 400;
               this.view.drawImage(g, this.view.icons, 2, 71, 8, 19, null);
               g.fillRect(22, 78, barWidth, 3);
            }

            if (this.statusC > 0) {
               barWidth = 20 * this.statusC / 400;
               this.view.drawImage(g, this.view.icons, 2, 87, 8, 20, null);
               g.fillRect(22, 94, barWidth, 3);
            }

            int fontHeight = this.view.font.getHeight();
            int left = Renderer.width - 60 - 30;
            if (this.statusTimer > 0) {
               int progress = 60 * this.cooldownMax[1] / this.cooldownMax[0];
               g.setColor(0);
               g.fillRect(left, 5, 80, 35);
               g.setColor(16777215);
               g.setFont(this.view.font);
               g.drawString(this.statusText, left + 40, 8, 17);
               g.setColor(16777215);
               g.drawRect(left + 10, fontHeight + 5 + 7, 60, 5);
               g.setColor(16711680);
               g.fillRect(left + 11, fontHeight + 5 + 8, progress - 1, 4);
            }

            int i;
            for(i = 0; i < 2; ++i) {
               pos = this.view.getLayout(null, this.view.icons, Renderer.width / 2, Renderer.height / 2, 0, i + 9);
               this.view.drawImage(g, this.view.icons, pos[0], pos[1], 8, 17, null);
               if (this.equipSlots[i + 4] >= 0) {
                  pos = this.view.getLayout(null, this.view.icons, Renderer.width / 2, Renderer.height / 2, 0, i + 9);
                  this.view.drawImage(g, this.view.icons, pos[0] - 6, pos[1] - 8, 9, this.equipSlots[i + 4] < 3 ? 7 : 8, null);
                  // Two-digit counts start 5 px further left so they stay inside the slot.
                  if (this.itemCounts[this.equipSlots[i + 4]][2] > 9) {
                     game.renderer.drawText(g, pos[0] - 1, pos[1] - 2, (new StringBuffer()).append(this.itemCounts[this.equipSlots[i + 4]][2]).toString(), false, null, 6, 5);
                  } else {
                     game.renderer.drawText(g, pos[0] + 4, pos[1] - 2, (new StringBuffer()).append(this.itemCounts[this.equipSlots[i + 4]][2]).toString(), false, null, 6, 5);
                  }
               }

               this.view.drawImage(g, this.view.icons, pos[0] - 8, pos[1] - 9, 6, i + 14, null);
            }

            for(i = 0; i < 4; ++i) {
               pos = this.view.getLayout(null, this.view.icons, Renderer.width / 2, Renderer.height / 2, 0, i + 5);
               this.view.drawImage(g, this.view.icons, pos[0], pos[1], 8, 17, null);
               if (this.equipSlots[i] >= 0) {
                  game.renderer.drawImage(g, game.renderer.icons, pos[0], pos[1], 8, this.equipSlots[i], null);
                  // A skill the hero cannot afford is drawn with overlay frame 21; skill 16 is
                  // exempt because its cost depends on stock rather than stats[20].
                  if (this.stats[20] < this.getCost(this.equipSlots[i], false) && this.equipSlots[i] != 16) {
                     game.renderer.drawImage(g, game.renderer.icons, pos[0], pos[1], 8, 21, null);
                  }
               }

               // Label frames come out as 1, 3, 7 and 9, the same digits as the cast keys handled
               // in update.
               this.view.drawImage(g, this.view.icons, pos[0] - 7, pos[1] - 9, 6, i < 2 ? (i << 1) + 1 : (i + 1 << 1) + 1, null);
            }

            pos = this.view.getLayout(null, this.view.icons, Renderer.width / 2, Renderer.height / 2, 0, 11);
            this.view.drawImage(g, this.view.icons, pos[0], pos[1], 8, 17, null);
            this.view.drawImage(g, this.view.icons, pos[0], pos[1], 8, 22, null);
            this.view.drawImage(g, this.view.icons, pos[0] - 7, pos[1] - 9, 6, 0, null);

            for(int m = 0; m < this.messages.size() / 2; ++m) {
               int[] state;
               // Messages are drawn only once they have scrolled up to 30 px above the bottom
               // edge; lower ones stay hidden.
               if ((state = (int[])this.messages.elementAt((m << 1) + 1))[0] <= Renderer.height - 30) {
                  g.setColor(0);
                  Renderer.drawLabel(this.messages.elementAt(m << 1).toString(), Renderer.width / 2, state[0], g, 0, 16777215, 17);
               }
            }

            // Restores a full-screen clip for whatever is drawn next.
            g.setClip(0, 0, Renderer.width, Renderer.height);
         }
      }
   }

   final boolean isPlaying() {
      int state = game.setScreen(2, 0, false);
      return state != 0 && state != 1 && state != 2 && state != 3 && state != 35 && state != 37;
   }

   /**
    * Collects every socket index whose code matches targetCode, stored as a string, and grants one
    * random match as a kind 5 item. For example, targetCode 30 accepts codes 30 to 39, while 32
    * accepts only 32. With no match nothing is granted.
    */
   final void autoPick() {
      Vector candidates = new Vector();

      int i;
      int code;
      for(i = 0; i <= this.view.socketData.size() / 2 - 2; ++i) {
         if ((code = Renderer.lookup(this.view.socketData, i, 4, 0, null, false)) / 10 == this.targetCode / 10) {
            if (this.targetCode % 10 == 0) {
               candidates.addElement((new StringBuffer()).append(i).toString());
            } else if (code % 10 == this.targetCode % 10) {
               candidates.addElement((new StringBuffer()).append(i).toString());
            }
         }
      }

      if (candidates.size() > 0) {
         i = game.randomIndex(candidates.size());
         this.grantItem(Integer.parseInt(candidates.elementAt(i).toString()), 5, 1, true);
      }

   }

   /**
    * Skill 16 costs 0 while row slotBase - 1 has stock, and 10000 otherwise so that stat checks
    * against it fail. Other skills cost their attrData column 3 value.
    */
   private short getCost(int skillId, boolean casting) {
      byte cost = (byte)Renderer.lookup(game.renderer.attrData, skillId, 3, 0, null, false);
      if (skillId == 16) {
         if (this.itemCounts[this.slotBase - 1][2] > 0) {
            return 0;
         } else {
            return 10000;
         }
      } else {
         return cost;
      }
   }
}
