/*
 * Builds the left tree of a report's display settings from the column entities that
 * RptDisplayService returns for this report's form id, and leaves column adding to the base
 * plugin.
 */
package kd.swc.hcdm.formplugin.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.swc.hsbp.business.report.RptDisplayService;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayPlugin;

public class AdjDetailRptDisplayPlugin extends AbstractRptDisplayPlugin {
    @Override
    public void addColumn(IFormView view) {
        super.addColumn(view);
    }

    protected List<RptDisplayColumnEntity> getLeftTreeDataList() {
        return this.display();
    }

    private List<RptDisplayColumnEntity> display() {
        // A new list is returned each call, so callers changing it do not change the service's
        // list.
        List<RptDisplayColumnEntity> treeNodes = new ArrayList<>(10);
        List<RptDisplayColumnEntity> rptDisplayColumnEntities = RptDisplayService.getRptDisplayColumnEntity(this.getReportFormId());
        // When the service finds no columns, the tree is empty rather than null.
        if (!SWCListUtils.isEmpty(rptDisplayColumnEntities)) {
            treeNodes.addAll(rptDisplayColumnEntities);
        }
        return treeNodes;
    }

}
