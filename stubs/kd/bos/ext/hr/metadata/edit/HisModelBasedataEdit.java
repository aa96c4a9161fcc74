// Platform stand-in: the editor of a base-data field that refers to a versioned (history) record; its detail opens that record.
package kd.bos.ext.hr.metadata.edit;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;

public class HisModelBasedataEdit extends BasedataEdit {
    /** Opens the referenced record (param "id") in view status. */
    public void viewDetail(Map<String, Object> param) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(((BasedataProp) getProperty()).getBaseEntityId());
        parameter.setPkId(param.get("id"));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
