/**
 * The payment SMS for one product. The number comes from the SmsNumber application property.
 */
public final class PaymentData
{
    static String address;
    static String message;

    public static void prepare(String product, String price, int count) {
        address = "sms://" + GameMidlet.main.getAppProperty("SmsNumber");
        message = product + " " + price + " " + count;
    }
}
