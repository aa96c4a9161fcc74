// Platform stand-in: a resource string given by text, id and resource project; loads as the text itself.
package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/** A text with its resource id; loadKDString gives the text (ResManager returns the text it is given). */
public class MultiLangEnumBridge implements Serializable {
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
