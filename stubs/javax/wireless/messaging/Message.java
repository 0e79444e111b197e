// Stand-in for the WMA API (JSR 120), which no registry serves: the base of the messages SmsSender sends.
package javax.wireless.messaging;

/**
 * WMA's Message also declares address and timestamp methods; this stub declares none.
 */
public interface Message {
}
