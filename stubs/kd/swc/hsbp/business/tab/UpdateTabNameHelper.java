// Outside module stand-in: puts a value after the name on the tab of an open form.
package kd.swc.hsbp.business.tab;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * Puts a value after the name on the tab of an open form ("Name - value"): a field of its data, or a given text.
 */
public class UpdateTabNameHelper {
    private static final String BASE_CAPTION = "tabBaseCaption";

    /** The tab shows the value of a field of the form's data (e.g. its bill number). */
    public static void updateTabName(IFormView view, String field) {
        DynamicObject data = view.getModel().getDataEntity();
        Object value = data == null ? null : data.get(field);
        updateTabNameBySuffixValue(view, value == null ? "" : value.toString());
    }

    public static void updateTabNameBySuffixValue(IFormView view, String suffix) {
        FormShowParameter parameter = view.getFormShowParameter();
        String base = parameter.getCustomParam(BASE_CAPTION);
        if (base == null) {
            base = parameter.getCaption() == null ? view.getFormId() : parameter.getCaption();
            parameter.setCustomParam(BASE_CAPTION, base);
        }
        String caption = suffix == null || suffix.isEmpty() ? base : base + " - " + suffix;
        parameter.setCaption(caption);
        view.getClientProxy().addAction("updateTabName", caption);
    }
}
