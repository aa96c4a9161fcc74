// Platform stand-in: one item of a combo field: its stored value and caption.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** A stored value with its caption. */
public class ValueMapItem implements Serializable {
    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    /**
     * imageKey is dropped here; the platform's item keeps it.
     */
    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
