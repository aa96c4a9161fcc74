// Platform stand-in: a form's entity type being read; a plugin may hand a changed copy (dynamic fields).
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

/** The entity type from the metadata and the one the form uses instead, when a plugin sets it. */
public class GetEntityTypeEventArgs {
    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
