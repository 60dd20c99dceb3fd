// Stand-in for the Wireless Messaging API (WMA, JSR 120) interface javax.wireless.messaging.TextMessage
// (not the real library): only the member the game uses.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
