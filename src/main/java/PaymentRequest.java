import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one payment SMS off the paint thread, then reports to MessageScreen: 2 when it was sent,
 * 1 when it was refused.
 */
public final class PaymentRequest implements Runnable
{
    private String address;
    private String message;

    public PaymentRequest(String address, String message) {
        this.address = address;
        this.message = message;
        new Thread(this).start();
    }

    public final void run() {
        try {
            MessageConnection connection = (MessageConnection) Connector.open(address);
            TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            sms.setPayloadText(message);
            connection.send(sms);
            connection.close();
            MessageScreen.setState((short) 2);
        } catch (Exception ex) {
            ex.printStackTrace();
            MessageScreen.setState((short) 1);
        }
    }
}
