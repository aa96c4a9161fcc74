// Outside module stand-in: one tip of a form: the field it belongs to and its text.
package kd.swc.hsbp.business.tips;

/**
 * One tip of a form: the key of the field or control it belongs to and its text.
 */
public class TipsInfo {
    private String key;
    private String content;

    public TipsInfo() {
    }

    public TipsInfo(String key, String content) {
        this.key = key;
        this.content = content;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
