/*
 * Before data is bound, picks a toolbar strategy from the record's status and applies that
 * strategy's button visibility. Entities whose id contains "his" read the datastatus field, and
 * all others read status. When the factory returns no strategy for that status, the toolbar is
 * left unchanged.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.Collections;
import java.util.EventObject;

import kd.swc.hcdm.business.salarystandard.viewStrategy.content.VisibilityContent;
import kd.swc.hcdm.business.salarystandard.viewStrategy.factory.ToolBarStrategyFactory;
import kd.swc.hcdm.business.salarystandard.viewStrategy.strategy.AbstractToolbarStrategy;

/**
 * 薪资标准工具栏按钮插件
 */
public class SalaryStdViewToolbarPlugin extends SalaryStandardBaseEdit {

    @Override
    public void beforeBindData(EventObject eventObject) {
        String entityId = getView().getEntityId();
        String status = null;
        if (entityId.contains("his")) {
            status = (String) getModel().getValue("datastatus");
        } else {
            status = (String) getModel().getValue("status");
        }
        AbstractToolbarStrategy instance = ToolBarStrategyFactory.getInstance(getView(), status);
        if (instance == null) {
            return;
        }
        VisibilityContent content = new VisibilityContent(Collections.singletonList(instance));
        content.batchSetVisibility();
    }
}
