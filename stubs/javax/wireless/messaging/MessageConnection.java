// Stand-in for the Wireless Messaging API (WMA, JSR 120) interface
// javax.wireless.messaging.MessageConnection (not the real library): only the members the game uses.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
