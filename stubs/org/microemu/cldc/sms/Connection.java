// Stand-in for the SMS operator's billing service: MicroEmulator opens sms:// addresses through this class.
// It answers unpaid: every send fails unless a test's own call sets paid. It keeps what was sent.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection, TextMessage, BinaryMessage {
   public static boolean paid;
   public static String address;
   // the text of a text message, the bytes of a binary one
   public static Object payload;
   private String name;
   private Object data;

   public javax.microedition.io.Connection open(String name) throws IOException {
      Connection connection = new Connection();
      connection.name = name;
      return connection;
   }

   /**
    * Ignores type and returns itself; WMA returns a new message of that type.
    */
   public Message newMessage(String type) {
      return this;
   }

   public void setPayloadText(String text) {
      this.data = text;
   }

   public void setPayloadData(byte[] data) {
      this.data = data;
   }

   public void send(Message message) throws IOException {
      if (!paid) {
         throw new IOException("unpaid");
      }
      address = this.name;
      payload = ((Connection) message).data;
   }

   public void close() {
   }
}
