/*
 * Backs a small dialog whose OK button sends the person chosen in its person field back to the
 * parent view and closes the dialog.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizDataDepempList extends AbstractFormPlugin{
    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        // Only the OK button gets a click listener; the click handler ignores every other key.
        String[] btns = {BTN_OK};
        addClickListeners(btns);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case BTN_OK:
                this.returnTureToParent();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    private void returnTureToParent() {

        // If no person was chosen, null is returned to the parent as is.
        DynamicObject personDyobj = (DynamicObject) getModel().getValue("person");

        IFormView view = this.getView();
        // Data is returned to the parent before the view closes.
        view.returnDataToParent(personDyobj);
        view.close();
    }


}
