// Outside module stand-in: the base of this module's data list plugins.
package kd.swc.hsbp.formplugin.web;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;

/**
 * The base of this module's data list plugins: the platform's list plugin. A list of a history entity (one whose
 * records are versions of a business object: boid, iscurrentversion) shows the current versions only, unless it
 * is opened to show the versions ("option" showhisversion).
 */
public class SWCDataBaseList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        IDataEntityType type = getView().getModel().getDataEntityType();
        if (type.getProperty("boid") == null || type.getProperty("iscurrentversion") == null
            || "showhisversion".equals(getView().getFormShowParameter().getCustomParam("option"))) {
            return;
        }
        for (QFilter filter : e.getQFilters()) {
            if (filter != null && "iscurrentversion".equals(filter.getProperty())) {
                return;
            }
        }
        e.getQFilters().add(BaseDataHisHelper.getHisCurrFilter());
    }
}
