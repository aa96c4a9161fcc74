// Platform stand-in: attachments of records; the run stores none, so removing one changes nothing.
package kd.bos.servicehelper;

/** Attachment removal. */
public class AttachmentServiceHelper {
    public static void remove(String formId, Object pkId, Object uid) {
    }
}
