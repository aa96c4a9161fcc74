// Platform stand-in: the view of a bill or base-data form: it can (re)load a stored record into its model.
package kd.bos.mvc.base;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BaseView extends FormView {
    public BaseView(FormShowParameter parameter, JSONObject meta, FormView parent, MainEntityType type) {
        super(parameter, meta, parent, type);
    }

    /** Loads the stored record into the model, then the plugins hear afterLoadData. */
    public void load(Object pkId) {
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(pkId);
        }
        model.load(pkId);
        EventObject event = new EventObject(this);
        fire(p -> p.afterLoadData(event));
    }
}
