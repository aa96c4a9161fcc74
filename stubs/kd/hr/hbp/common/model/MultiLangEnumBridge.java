// Outside module stand-in: a text with its resource id and project, shown in the user's language.
package kd.hr.hbp.common.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * A text with its resource id and project ("swc-hcdm-formplugin"); its description is the text in the user's
 * language.
 */
public class MultiLangEnumBridge {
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
}
