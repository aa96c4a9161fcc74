// Platform stand-in: the message center. A message sent is printed as the receiver sees it, with its link.
package kd.bos.servicehelper.workflow;

import host.FormHost;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    /** Sends the message. */
    public static void sendMessage(MessageInfo message) {
        // Only prints the message; the platform delivers it to the receiver's message center.
        FormHost.print("message", "to " + message.getReceiver() + ": " + message.getTitle() + " | " + message.getContent()
            + " | link: " + message.getContentUrl());
    }
}
