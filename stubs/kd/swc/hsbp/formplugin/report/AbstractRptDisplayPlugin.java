// Outside module stand-in: the base of a report's display scheme page: the columns the report may show, listed in the scheme.
package kd.swc.hsbp.formplugin.report;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

/**
 * The base of a report's display scheme page, opened from the report: the subclass gives the columns the report may
 * show; a scheme that lists none yet lists them all in its column entry ({@value #COLUMNS}: query field and name, one
 * row per column), and the user may take rows out before saving. The report shows the columns its scheme lists.
 */
public abstract class AbstractRptDisplayPlugin extends AbstractFormPlugin {
    public static final String COLUMNS = "columnentry";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        addColumn(this.getView());
    }

    /** Lists the columns the report may show in the scheme's column entry, when it lists none yet. */
    public void addColumn(IFormView view) {
        IDataModel model = view.getModel();
        List<RptDisplayColumnEntity> columns = getLeftTreeDataList();
        if (model.getEntryRowCount(COLUMNS) > 0 || columns == null) {
            return;
        }
        for (RptDisplayColumnEntity column : columns) {
            int row = model.createNewEntryRow(COLUMNS);
            model.setValue("queryfield", column.getId(), row);
            model.setValue("columnname", column.getName(), row);
        }
        model.setDataChanged(false);
    }

    /** The form id of the report whose columns are set: the report that opened the page. */
    protected String getReportFormId() {
        return this.getView().getFormShowParameter().getParentFormId();
    }

    /** The columns the report may show, as the tree on the left. */
    protected abstract List<RptDisplayColumnEntity> getLeftTreeDataList();
}
