// Platform stand-in: helpers of the workflow engine.
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/** A resource text as a multi-language text. */
public class WfUtils {
    public static LocaleString getPromptWordLocaleString(String text, String resourceId, String systemType) {
        return new LocaleString(ResManager.loadKDString(text, resourceId, systemType));
    }
}
