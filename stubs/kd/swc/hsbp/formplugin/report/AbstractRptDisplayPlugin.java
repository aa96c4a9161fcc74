// Outside module stand-in: the base of a report's column display settings: columns it may show, added to the report.
package kd.swc.hsbp.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

/**
 * The base of a report's column display settings, opened from a report with the custom parameter "reportFormId":
 * the subclass gives the columns the report may show; they are handed to the report's view (its page cache, key
 * {@value #DISPLAY_COLUMNS}) as the columns to add.
 */
public abstract class AbstractRptDisplayPlugin extends AbstractFormPlugin {
    public static final String DISPLAY_COLUMNS = "rptDisplayColumns";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView reportView = this.getView().getParentView();
        if (reportView != null) {
            addColumn(reportView);
        }
    }

    /** Hands the report's view the ids of the columns to show. */
    public void addColumn(IFormView view) {
        List<String> ids = new ArrayList<>();
        List<RptDisplayColumnEntity> columns = getLeftTreeDataList();
        if (columns != null) {
            for (RptDisplayColumnEntity column : columns) {
                ids.add(column.getId());
            }
        }
        view.getPageCache().put(DISPLAY_COLUMNS, JSON.toJSONString(ids));
    }

    /** The form id of the report whose columns are set. */
    protected String getReportFormId() {
        return this.getView().getFormShowParameter().getCustomParam("reportFormId");
    }

    /** The columns the report may show, as the tree on the left. */
    protected abstract List<RptDisplayColumnEntity> getLeftTreeDataList();
}
