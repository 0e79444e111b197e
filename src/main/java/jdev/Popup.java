/*
 * Writes the purchase flags and pay counts as one record, flags first, to the store Renderer reads
 * back at start: record 1 is replaced when any exists, else it is added. Any store failure is
 * swallowed, leaving the state unsaved.
 */
package jdev;

import javax.microedition.rms.RecordStore;

// Saves the purchase state; the Renderer reads it back when the game starts.
final class Popup {
   private Game game;

   Popup(Game game) {
      this.game = game;
   }

   final void commit() {
      byte[] flags = this.game.renderer.flags;
      byte[] counts = this.game.renderer.payCounts;
      byte[] record = new byte[flags.length + counts.length];
      System.arraycopy(flags, 0, record, 0, flags.length);
      System.arraycopy(counts, 0, record, flags.length, counts.length);
      try {
         RecordStore store = RecordStore.openRecordStore("jdev", true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }
}
