// Platform stand-in: an item of a list box control: id and caption.
package kd.bos.entity;

import java.io.Serializable;

/** A list box item. */
public class ListboxItem implements Serializable {
    private final String id;
    private final String content;

    public ListboxItem(String id, String content) {
        this.id = id;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return id + ":" + content;
    }
}
