// Platform stand-in: the SMS gateway. A message sent is printed as the person's phone shows it, and kept as the last one.
package kd.bos.servicehelper.message;

import host.FormHost;

public class SmsServiceHelper {
    private static String lastMessage;

    /** Sends the text to the phone. */
    public static void send(String phone, String text) {
        lastMessage = text;
        FormHost.print("sms", "to " + phone + ": " + text);
    }

    /** The text of the last message sent; null when none was. */
    public static String getLastMessage() {
        return lastMessage;
    }
}
