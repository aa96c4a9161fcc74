// Outside module stand-in: helpers of versioned base-data pages.
package kd.swc.hsbp.business.historynew;

import kd.bos.form.IFormView;

public class BaseDataHisHelper {
    /** A page showing a past version: opened with the custom parameter "ishis" set. */
    public static boolean isHisPage(IFormView view) {
        Object his = view.getFormShowParameter().getCustomParam("ishis");
        return his != null && ("true".equalsIgnoreCase(his.toString()) || "1".equals(his.toString()));
    }
}
