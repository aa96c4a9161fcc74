/*
 * Extends SalaryAdjFileCommonEdit, calling its setFileField before data binding and handing the
 * event args of a "save" operation to its synWithAdjFile. Other operation keys pass through
 * untouched.
 */
package kd.swc.hcdm.formplugin.adjfile;

import java.util.EventObject;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

public class SalaryAdjFilePartFieldEdit extends SalaryAdjFileCommonEdit {

    @Override
    public void beforeBindData(EventObject eventObject) {
        // super.beforeBindData is not called, so setFileField is the only work done at this stage.
        setFileField();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
                synWithAdjFile(args);
                break;
            default:
                break;
        }
    }
}
