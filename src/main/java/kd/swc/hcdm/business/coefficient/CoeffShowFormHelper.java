package kd.swc.hcdm.business.coefficient;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * Show parameters of the coefficient pages.
 */
public class CoeffShowFormHelper {

    private static final String COEFFICIENT = "hcdm_coefficient";

    /**
     * The coefficient list (a tree of coefficient tables) on a new tab, its tree focused on the given table.
     */
    public static FormShowParameter getCoefficientList(String tableId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(COEFFICIENT);
        // Opens as a new tab of the main page.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The table id travels as the custom parameter params_defaulttable. A null id is passed on
        // as it is.
        parameter.setCustomParam("params_defaulttable", tableId);
        return parameter;
    }
}
