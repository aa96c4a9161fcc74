// Platform stand-in: the configuration of a form from its metadata: caption, entity, model type (form, bill, mobileform, ...)
// and how its detail view is shown.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final LocaleString caption;
    private final String entityTypeId;
    private final String modelType;
    private final ShowType viewShowType;

    public FormConfig(LocaleString caption, String entityTypeId, String modelType, ShowType viewShowType) {
        this.caption = caption;
        this.entityTypeId = entityTypeId;
        this.modelType = modelType;
        this.viewShowType = viewShowType;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getModelType() {
        return modelType;
    }

    public ShowType getViewShowType() {
        return viewShowType;
    }
}
