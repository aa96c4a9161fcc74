// Platform stand-in: a QR code: the url (text) it encodes, which the view keeps.
package kd.bos.form.control;

public class QRCode extends Control {
    public QRCode(String key) {
        super(key);
    }

    public void setUrl(String url) {
        view.getClientProxy().invokeControlMethod(key, "setUrl", url);
    }
}
