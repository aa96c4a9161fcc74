// Outside module stand-in: the event where an import's plugin gives the columns of the template.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;

import kd.swc.hsbp.common.entity.EntryColumnWrapper;

/**
 * The event where an import's plugin gives the columns of the template.
 */
public class LoadCustomEntryMetasEvent extends EventObject {
    private EntryColumnWrapper entryColumnWrapper;

    public LoadCustomEntryMetasEvent(Object source) {
        super(source);
    }

    public EntryColumnWrapper getEntryColumnWrapper() {
        return entryColumnWrapper;
    }

    public void setEntryColumnWrapper(EntryColumnWrapper entryColumnWrapper) {
        this.entryColumnWrapper = entryColumnWrapper;
    }
}
