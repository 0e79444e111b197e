/*
 * Starts MicroEmulator once without a window and builds a fresh Game for each test. start reaches
 * Headless's private emulator field by reflection and sets it up with in-memory record stores and
 * the default device. game calls start, resets the static switches that other tests change, and
 * deletes the saved store, so no test inherits another's state. press and answer then feed keys to
 * that game.
 */
package jdev;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** MicroEmulator's default device without a window (176x176), and a game on it. */
final class Device {
   /**
    * Static, so it holds across every test class run in the same JVM; the synchronized start keeps
    * two threads from both setting up the emulator.
    */
   private static boolean ready;

   static synchronized void start() throws Exception {
      if (!ready) {
         Headless headless = new Headless();
         Field field = Headless.class.getDeclaredField("emulator");
         field.setAccessible(true);
         // --rms memory keeps the record stores in memory, so they last only while the JVM runs.
         List<String> args = new ArrayList<>(List.of("--rms", "memory"));
         ((Common) field.get(headless)).initParams(args, new DeviceEntry("Default device", null,
               "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
         ready = true;
      }
   }

   static Game game() throws Exception {
      start();
      org.microemu.cldc.sms.Connection.paid = false;
      Settings.quick = true;
      // listRecordStores returns null when no store exists, and then the delete is skipped.
      if (javax.microedition.rms.RecordStore.listRecordStores() != null) {
         javax.microedition.rms.RecordStore.deleteRecordStore("jdev");
      }
      return new Game(new GameMIDlet());
   }

   /** Answers the next question (Alerts.confirm) with the key, from another thread. */
   static void answer(Game game, int key) {
      // Start this before the press that raises the question. The thread spins until the alert is
      // asking, so its key lands on the question and not before it.
      new Thread(() -> {
         while (!Alerts.forGame(game).asking) {
            Thread.onSpinWait();
         }
         game.keyPressed(key);
      }).start();
   }

   /** Presses and releases a key, one tick each. */
   static void press(Game game, int key) {
      game.keyPressed(key);
      game.tick();
      game.keyReleased(key);
      game.tick();
   }
}
