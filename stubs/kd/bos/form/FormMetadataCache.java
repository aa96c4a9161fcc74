// Platform stand-in: reads a form's configuration from the metadata ("caption", "entity", "modelType" else "kind",
// "viewShowType"; defaults: the form id, "form", the main tab).
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import host.Metadata;
import kd.bos.dataentity.entity.LocaleString;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        JSONObject form = Metadata.form(formId);
        String caption = form.getString("caption");
        String entity = form.getString("entity");
        String modelType = form.getString("modelType") != null ? form.getString("modelType") : form.getString("kind");
        String showType = form.getString("viewShowType");
        return new FormConfig(new LocaleString(caption == null ? formId : caption), entity == null ? formId : entity,
            modelType == null ? "form" : modelType, showType == null ? ShowType.MainNewTabPage : ShowType.valueOf(showType));
    }
}
