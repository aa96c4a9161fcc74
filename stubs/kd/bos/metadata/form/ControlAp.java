// Platform stand-in: the design metadata of a control, which gives its client metadata and its runtime control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** A control being designed in code; subclasses say which runtime control it becomes. */
public abstract class ControlAp<T extends Control> {
    private String id;
    private String key;
    private LocaleString name;
    private Style style;
    private String foreColor;
    private String backColor;

    public String getId() {
        return id == null ? key : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    /** The kind of control as the client knows it. */
    protected abstract String getType();

    /** A new runtime control of this kind. */
    protected abstract T newControl();

    /** The control as client metadata: id, key, type, caption and style. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getId());
        control.put("key", key);
        control.put("type", getType());
        if (name != null) {
            control.put("name", name);
        }
        if (style != null) {
            control.put("s", style.getStyle());
        }
        if (foreColor != null) {
            control.put("fc", foreColor);
        }
        if (backColor != null) {
            control.put("bc", backColor);
        }
        return control;
    }

    /** The runtime control, with this key. */
    public T buildRuntimeControl() {
        T control = newControl();
        control.setKey(key);
        return control;
    }
}
