/*
 * Runs the game on its own thread: run calls tick every 50 ms, and tick takes the one key pressed
 * since the last tick and gives it to ItemMenu on menu screens (6–16), to the soft-key screens, or
 * to play, which moves and fights the hero and then updates the World. Key events arrive on the UI
 * thread and only record pressed, held and released for tick to consume. Each tick ends with a
 * blocking repaint; paint draws units, drops and the hero as boxes under a camera clamped to the
 * map, then the menu or the HUD, then any alert. Other classes also read the shared state here
 * (quest grid, screen, shop target) and call its position, count and purchase helpers.
 */
package jdev;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
   // per kind of unit (a drop, 5, is none)
   private static final int[] COLOURS = new int[]{8421504, 14712896, 10506797, 3364300, 9127187, 0, 9109504};
   private GameMIDlet midlet;
   private Random random = new Random();
   // per product: its text, price (yuan), SMS address, SMS text and kind (0 text, 1 binary)
   private Vector products = Renderer.load("/products");
   protected Renderer renderer;
   protected Hero hero;
   protected World world;
   protected ItemMenu menu;
   protected String[] texts = Renderer.readLines("/texts");
   // frames[0] counts the ticks
   protected int[] frames = new int[1];
   // per quest: state (0 offered, 1 taken, 2 done), type (1 material, 3 equipment, other kills), target id, count, progress, exp reward
   protected byte[][] grid;
   protected Vector messages = new Vector();
   // bit 1 repaint the screen, 2 the map moved
   protected int dirty;
   /**
    * The screen showing; ids 6–16 are ItemMenu screens, any other shows the playfield.
    */
   protected int screen;
   // the quest an NPC offers, -1 none
   protected byte targetIndex = -1;
   // 0 buy and sell, 1 forge
   protected byte shopMode;
   // the shop: a bit of the items' shop mask
   protected int targetCode;
   protected short[] tint;
   protected boolean exitRequested;
   protected boolean gameOver;
   /**
    * Set by the system menu's quit; run keeps going until no alert is visible, then destroys the
    * MIDlet.
    */
   protected boolean exiting;
   /**
    * While true, play does not advance the gathering counter toward autoPick.
    */
   protected boolean frozen;
   protected boolean statusShown;
   /**
    * The last press not yet consumed; tick reads it once and clears it, so each press acts in one
    * tick only.
    */
   private int pressed;
   /**
    * The key still down, or 0 after any release; play repeats it each tick for the keys it lets
    * repeat.
    */
   private int held;
   private boolean released;

   /**
    * The order matters: Renderer sets the static screen size and item tables the others use, and
    * World must be loaded before the hero is placed at its start, World.origin[1], with its tile
    * worked out from that pixel.
    */
   Game(GameMIDlet midlet) {
      this.midlet = midlet;
      this.renderer = new Renderer(this);
      this.world = new World(this);
      this.hero = new Hero(this);
      this.hero.reset();
      this.hero.stats[0] = this.world.origin[1][0];
      this.hero.stats[1] = this.world.origin[1][1];
      short[] tile = this.toTile(this.hero.stats[0], this.hero.stats[1], null, true);
      this.hero.vars[0] = (byte)tile[0];
      this.hero.vars[1] = (byte)tile[1];
      this.hero.grantItem(0, 1, 1, false);
      this.hero.grantItem(94, 6, 3, false);
      this.hero.grantItem(97, 6, 3, false);
      this.menu = new ItemMenu(this);
      Vector quests = Renderer.load("/quests");
      // load stores two entries per line and the first line is a header, so 5 lines give 10
      // entries and 4 quests.
      this.grid = new byte[quests.size() / 2 - 1][6];
      for(int i = 0; i < this.grid.length; ++i) {
         for(int c = 0; c < 6; ++c) {
            this.grid[i][c] = (byte)Renderer.lookup(quests, i, c, 0, null, false);
         }
      }
      this.screen = this.renderer.screenId;
   }

   public final void run() {
      // Ticks continue after exiting is set while an alert is still visible, so a last message is
      // seen before the MIDlet ends.
      while(!this.exiting || Alerts.forGame(this).visible()) {
         this.tick();
         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) {
         }
      }
      this.midlet.notifyDestroyed();
   }

   final void tick() {
      ++this.frames[0];
      int key = this.pressed;
      this.pressed = 0;
      // Menu screens get only real presses; a 0 key is not forwarded.
      if (this.screen >= 6 && this.screen <= 16) {
         if (key != 0) {
            this.menu.handleKey(key, this.screen);
         }
      } else if (key == -6 && !this.renderer.locked) {
         this.setScreen(0, 14, true);
      } else if (key == -7 && !this.renderer.locked) {
         this.setScreen(0, 11, true);
      } else if (!this.gameOver) {
         this.play(key);
      }
      this.renderer.refresh();
   }

   private void play(int key) {
      // directions and fire act while held; the other keys once a press
      if (key == 0 && (this.held >= -5 && this.held <= -1 || this.held >= 50 && this.held <= 56 && this.held % 2 == 0 || this.held == 53)) {
         key = this.held;
      }
      // Short-circuit keeps the counter from rising while frozen or not gathering; craft sets the
      // limit to 20, so at 50 ms a tick autoPick runs once a second.
      if (!this.frozen && this.hero.statusTimer > 0 && ++this.hero.cooldownMax[1] >= this.hero.cooldownMax[0]) {
         this.hero.autoPick();
      }
      byte[] v = this.hero.vars;
      // the skill cast, -1 none
      v[44] = -1;
      this.hero.update(key, this.released);
      // A release is handed to one update only.
      this.released = false;
      if (v[44] >= 0) {
         this.world.hit(this.hero.skillTable[v[44]][3]);
      }
      // In the walk and run states (1, 11) the hero moves, then takes each drop within 12 px on
      // both axes; the loop runs backward so removing one does not skip the next, and a drop stays
      // when grantItem refuses it.
      if (v[10] == 1 || v[10] == 11) {
         this.hero.tryMove();
         for(int i = this.world.drops.size() - 1; i >= 0; --i) {
            short[] drop = (short[])this.world.drops.elementAt(i);
            if (Math.abs(drop[1] - this.hero.stats[0]) < 12 && Math.abs(drop[2] - this.hero.stats[1]) < 12 && this.hero.grantItem(drop[0], drop[3], drop[4], true)) {
               this.world.drops.removeElementAt(i);
            }
         }
      }
      // a new swing opens the combo; a swing that ends without one, or a stop, stands
      if (v[10] == 3 && v[6] == 0) {
         this.hero.actionLocked = true;
         this.world.hit(0);
      }
      // The frame counter wraps at the length of the current animation; at that wrap a stop (48)
      // or a locked attack returns to standing, keeping the directions.
      if (++v[6] >= this.hero.map[v[7]].length) {
         v[6] = 0;
         if (v[10] == 48 || v[10] == 3 && this.hero.actionLocked) {
            this.hero.setState(v[9], v[11], 0);
         }
      }
      this.world.update();
      // Checked after world.update so the monsters' strikes of this tick can end the game.
      if (this.hero.stats[3] <= 0) {
         this.hero.onDefeat();
      }
   }

   /**
    * Runs on the UI thread; a visible alert sees the key first, and closing a message still lets
    * the key reach play, but an open question or a locked renderer keeps it from the game.
    */
   protected final void keyPressed(int key) {
      Alerts alerts = Alerts.forGame(this);
      if (alerts.visible()) {
         alerts.keyPressed(key);
      }
      if (!alerts.asking && !this.renderer.locked) {
         this.pressed = this.held = key;
      }
   }

   protected final void keyReleased(int key) {
      this.held = 0;
      this.released = true;
   }

   protected final void paint(Graphics g) {
      g.setFont(this.renderer.font);
      // The camera centres the hero and is clamped to the map: with a 640 px map and a 240 px
      // screen, a hero at x 100 gives 0 and at x 600 gives 400.
      int camX = Math.max(0, Math.min(this.world.origin[2][0] - Renderer.width, this.hero.stats[0] - Renderer.width / 2));
      int camY = Math.max(0, Math.min(this.world.origin[2][1] - Renderer.height, this.hero.stats[1] - Renderer.height / 2));
      g.setColor(3963964);
      g.fillRect(0, 0, Renderer.width, Renderer.height);
      for(int i = 0; i < this.world.units.size(); ++i) {
         Unit unit = (Unit)this.world.units.elementAt(i);
         int w = unit.packed >> 16 & 255;
         int h = unit.packed >>> 24;
         g.setColor(COLOURS[unit.vars[2]]);
         g.fillRect(unit.stats[0] - w / 2 - camX, unit.stats[1] - h / 2 - camY, w, h);
         // Any unit but an obstacle gets its name from column 6 of its world row, drawn centred
         // above its box (anchor 33 is HCENTER | BOTTOM).
         if (unit.vars[2] > 0) {
            String[] name = new String[]{""};
            Renderer.lookup(this.world.table, unit.vars[3], 6, 0, name, false);
            Renderer.drawLabel(name[0], unit.stats[0] - camX, unit.stats[1] - h / 2 - camY, g, 0, 16777215, 33);
         }
      }
      g.setColor(16776960);
      for(int i = 0; i < this.world.drops.size(); ++i) {
         short[] drop = (short[])this.world.drops.elementAt(i);
         g.fillRect(drop[1] - 4 - camX, drop[2] - 4 - camY, 8, 8);
      }
      int x = this.hero.stats[0] - camX;
      int y = this.hero.stats[1] - camY;
      g.setColor(this.hero.vars[10] == 3 ? 16711680 : 2113775);
      g.fillRect(x - 8, y - 8, 16, 16);
      g.setColor(16777215);
      short[] facing = this.findPosition(x, y, 8, this.hero.vars[9]);
      g.drawLine(x, y, facing[0], facing[1]);
      if (this.screen >= 6 && this.screen <= 16) {
         // The assignment updates ItemMenu.mode on every paint of a menu screen.
         this.menu.paint(g, ItemMenu.mode = this.menuMode());
      } else {
         this.hero.paint(g);
         ItemMenu.drawPair(g, this.texts[1], this.texts[2], 2, Renderer.height, 16777215);
      }
      Alerts.forGame(this).paint(g);
      this.dirty = 0;
   }

   // the layout (ItemMenu.mode) of a menu screen
   private byte menuMode() {
      return (byte)(this.screen == 10 || this.screen == 11 ? this.screen - 4 : this.screen - 6);
   }

   // With set, shows screen id (6-16: a menu); returns the screen shown.
   final int setScreen(int layer, int id, boolean set) {
      if (set) {
         this.screen = id;
         if (id >= 6 && id <= 16) {
            ItemMenu.mode = this.menuMode();
            this.menu.enterState(id);
         }
         this.dirty |= 1;
      }
      return this.screen;
   }

   // Asks, then sends the product's messages (counted in payCounts[counter], -1 none); true when all were sent.
   final boolean purchase(int product, int messages, int counter) {
      String[] text = new String[]{""};
      String[] address = new String[]{""};
      String[] sms = new String[]{""};
      Renderer.lookup(this.products, product, 0, 0, text, false);
      Renderer.lookup(this.products, product, 2, 0, address, false);
      Renderer.lookup(this.products, product, 3, 0, sms, false);
      if (!Alerts.forGame(this).confirm(text[0] + "\n" + this.texts[9] + Renderer.lookup(this.products, product, 1, 0, null, false), 0)) {
         return false;
      }
      int sent = counter < 0 ? 0 : this.renderer.payCounts[counter];
      while(sent < messages) {
         Thread sender = new Thread(new SmsSender(new Messenger(address[0], sms[0], Renderer.lookup(this.products, product, 4, 0, null, false))));
         sender.start();
         try {
            sender.join();
         } catch (InterruptedException e) {
         }
         if (Messenger.state != 4) {
            Alerts.forGame(this).show(this.texts[10], null, 2);
            return false;
         }
         ++sent;
         if (counter >= 0) {
            this.renderer.payCounts[counter] = (byte)sent;
         }
      }
      return true;
   }

   // equipment: bag pieces with that id (and worn ones with worn); else the stack's count
   final int countItem(int id, boolean equipment, boolean worn) {
      if (!equipment) {
         return this.hero.itemCounts[id][2];
      }
      int count = 0;
      for(int i = 0; i < this.hero.items.size(); ++i) {
         if (((byte[])this.hero.items.elementAt(i))[0] == id) {
            ++count;
         }
      }
      for(int i = 14; worn && i < 20; ++i) {
         if (this.hero.vars[i] == id + 1) {
            ++count;
         }
      }
      return count;
   }

   // the set an equipped item (id + 1) belongs to, 0 none
   final int countItemKind(int worn) {
      return worn == 0 ? 0 : Renderer.lookup(this.renderer.itemData, worn - 1, 16, 0, null, false);
   }

   // dir: 0 down, 1 right, 2 up, 3 left; the map's edge stops it
   final short[] findPosition(int x, int y, int step, int dir) {
      x += dir == 1 ? step : (dir == 3 ? -step : 0);
      y += dir == 0 ? step : (dir == 2 ? -step : 0);
      return new short[]{(short)Math.max(8, Math.min(this.world.origin[2][0] - 8, x)), (short)Math.max(8, Math.min(this.world.origin[2][1] - 8, y))};
   }

   // the unit (other than self) whose box overlaps the box of w by h around x, y
   final Unit findUnit(int x, int y, int w, int h, Unit self, boolean unused, Vector skip, int layers) {
      for(int i = 0; i < this.world.units.size(); ++i) {
         Unit unit = (Unit)this.world.units.elementAt(i);
         if (unit != self && Math.abs(unit.stats[0] - x) * 2 < w + (unit.packed >> 16 & 255) && Math.abs(unit.stats[1] - y) * 2 < h + (unit.packed >>> 24)) {
            return unit;
         }
      }
      return null;
   }

   /**
    * Tiles are 16 px: pixel (40, 20) is tile (2, 1).
    */
   final short[] toTile(int x, int y, short[] out, boolean unused) {
      if (out == null) {
         out = new short[2];
      }
      out[0] = (short)(x / 16);
      out[1] = (short)(y / 16);
      return out;
   }

   /**
    * Gives a tile's centre pixel: tile (2, 1) is (40, 24).
    */
   final void mapPosition(int tileX, int tileY, short[] out) {
      out[0] = (short)(tileX * 16 + 8);
      out[1] = (short)(tileY * 16 + 8);
   }

   /**
    * n must be positive; Random.nextInt throws otherwise.
    */
   final int randomIndex(int n) {
      return this.random.nextInt(n);
   }
}
