package jdev;

// One purchase message: its address and text, from the products data. The static state is what
// SmsSender reads and reports: the kind of message (0 text, 1 binary) and how the sending goes.
final class Messenger {
   private static int kind;
   // 2 open, 3 sending, 4 sent, 5 failed
   static int state;
   private String address;
   private String text;

   Messenger(String address, String text, int kind) {
      this.address = address;
      this.text = text;
      // Kind and state are static, so one message goes at a time. Building a new one resets state
      // to 0.
      Messenger.kind = kind;
      state = 0;
   }

   /**
    * Returns the kind (0 text, 1 binary), not state.
    */
   static int currentState() {
      return kind;
   }

   static void setState(int value) {
      state = value;
   }

   static String getAddress(Messenger messenger) {
      return messenger.address;
   }

   static String getText(Messenger messenger) {
      return messenger.text;
   }

   static void showStatus(String status) {
      // Shows on the game that the last Unit built set.
      Alerts.forGame(Unit.game).show(status, null, 1);
   }

   // an action to run once the message is sent: none here
   static int pendingAction() {
      return 0;
   }
}
