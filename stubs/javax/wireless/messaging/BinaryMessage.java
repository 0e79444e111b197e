// Stand-in for the WMA API (JSR 120), which no registry serves: a binary SMS.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
   void setPayloadData(byte[] data);
}
