/*
 * Runs on its own thread to send Messenger's payload over a wireless messaging connection and
 * report progress through Messenger's static state. State 0 sends text and state 1 sends binary;
 * any other state skips sending. After that, a pending action of 1, 2 or 3 is turned into state
 * -5, -6 or -7.
 */
package jdev;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender implements Runnable {
   private Messenger owner;

   SmsSender(Messenger owner) {
      this.owner = owner;
   }

   public final void run() {
      switch(Messenger.currentState()) {
      case 0:
      case 1:
         MessageConnection connection = null;

         try {
            // The address and payload come from the owning Messenger.
            connection = (MessageConnection)Connector.open(Messenger.getAddress(this.owner));
            Messenger.setState(2);
            if (Messenger.currentState() == 0) {
               TextMessage textMessage;
               (textMessage = (TextMessage)connection.newMessage("text")).setPayloadText(Messenger.getText(this.owner));
               Messenger.setState(3);
               Messenger.showStatus("[正在发送...]");
               connection.send(textMessage);
               Messenger.setState(4);
            } else if (Messenger.currentState() == 1) {
               BinaryMessage binaryMessage;
               (binaryMessage = (BinaryMessage)connection.newMessage("binary")).setPayloadData(Messenger.getText(this.owner).getBytes());
               Messenger.setState(3);
               Messenger.showStatus("[正在发送...]");
               connection.send(binaryMessage);
               Messenger.setState(4);
            }
         } catch (Exception e) {
            // Any failure while opening or sending sets state 5.
            Messenger.setState(5);
         } finally {
            // The connection is closed whether the send succeeded or failed; errors during close
            // are ignored.
            if (connection != null) {
               try {
                  connection.close();
               } catch (Exception e) {
               }
            }

         }
         break;
      default:
         break;
      }

      // Runs after any send attempt, and also when the state skipped sending.
      if (Messenger.pendingAction() > 0) {
         switch(Messenger.pendingAction()) {
         case 1:
            Messenger.setState(-5);
            return;
         case 2:
            Messenger.setState(-6);
            return;
         case 3:
            Messenger.setState(-7);
            break;
         default:
            break;
         }
      }
   }
}
