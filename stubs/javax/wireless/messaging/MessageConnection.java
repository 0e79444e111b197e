// Stand-in for the WMA API (JSR 120), which no registry serves: the connection an sms:// address opens.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
   Message newMessage(String type);

   void send(Message message) throws IOException;
}
