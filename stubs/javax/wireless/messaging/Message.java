// Stand-in for the Wireless Messaging API (WMA, JSR 120) interface javax.wireless.messaging.Message
// (not the real library).
package javax.wireless.messaging;

public interface Message {
}
