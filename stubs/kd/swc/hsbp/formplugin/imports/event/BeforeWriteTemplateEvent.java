// Outside module stand-in: the event before a template is written, where the plugin may give rows to write in it.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The event before an import template is written: the plugin may give rows to write in it, under the header.
 */
public class BeforeWriteTemplateEvent extends EventObject {
    private DynamicObjectCollection dynamicObjectCollection;

    public BeforeWriteTemplateEvent(Object source) {
        super(source);
    }

    public DynamicObjectCollection getDynamicObjectCollection() {
        return dynamicObjectCollection;
    }

    public void setDynamicObjectCollection(DynamicObjectCollection dynamicObjectCollection) {
        this.dynamicObjectCollection = dynamicObjectCollection;
    }
}
