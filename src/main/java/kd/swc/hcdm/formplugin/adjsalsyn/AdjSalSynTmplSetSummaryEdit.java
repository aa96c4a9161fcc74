/*
 * Hides the "summaryap" summary panel on the sync template edit form while the bound entity is
 * new.
 */
package kd.swc.hcdm.formplugin.adjsalsyn;

import java.util.EventObject;

import kd.swc.hsbp.formplugin.web.SWCHisBaseDataSummaryEdit;

/**
 * 调薪同步模板摘要界面，新增时隐藏摘要面板
 */
public class AdjSalSynTmplSetSummaryEdit extends SWCHisBaseDataSummaryEdit {

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 新增的时候隐藏
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        // A new, unsaved entity carries primary key 0 here; the Long is unboxed for this
        // comparison.
        if (pkValue == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"summaryap"});
        }
    }


}
