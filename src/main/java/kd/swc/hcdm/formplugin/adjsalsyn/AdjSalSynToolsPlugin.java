/*
 * Provides a manual tool for rerunning sync steps by event id. "regenbuttonap" regenerates sync
 * data for the id in "regeneventid", and "repushbuttonap" pushes sync data for "repusheventid".
 * Each result is written to its own text field and refreshed on screen.
 */
package kd.swc.hcdm.formplugin.adjsalsyn;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hcdm.business.salaryadjsync.SalaryAdjSyncFacade;
import kd.swc.hcdm.business.salaryadjsync.SalaryAdjSyncGenResult;
import kd.swc.hcdm.business.salaryadjsync.SalaryAdjSyncPushResult;

/**
 * the adjust salary synchronization quick tools plugin
 *
 */
public class AdjSalSynToolsPlugin extends AbstractFormPlugin {
    @Override
    public void initialize() {
        addClickListeners("regenbuttonap", "repushbuttonap");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Any exception from either facade call is caught and shown as an error notification with
        // its class and message; the result field then keeps its previous value.
        try {
            if ("regenbuttonap".equals(key)) {
                long eventId = getModel().getDataEntity().getLong("regeneventid");
                SalaryAdjSyncGenResult result = SalaryAdjSyncFacade.generateSyncData(eventId);
                // The result is flattened as message, success and data size joined by colons; a
                // message M with true and 3 gives "M:true:3".
                getModel().setValue("regenresult", result.getMsg() + ":" + result.isSuccess() + ":" + result.dataSize());
                // updateView sends the changed field to the client so the new text shows without a
                // full reload.
                getView().updateView("regenresult");
            } else if ("repushbuttonap".equals(key)) {
                long eventId = getModel().getDataEntity().getLong("repusheventid");
                SalaryAdjSyncPushResult result = SalaryAdjSyncFacade.pushSyncData(eventId);
                getModel().setValue("repushresult", result.getMsg() + ":" + result.isSuccess() + ":" + result.dataSize());
                getView().updateView("repushresult");
            }
        } catch (Exception ex) {
            getView().showErrorNotification(ex + ":" + ex.getMessage());
        }
    }
}
