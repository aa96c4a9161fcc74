/*
 * Keeps the base list filter and then orders the rows by id in descending order, so the highest
 * ids come first.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import kd.bos.form.events.SetFilterEvent;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description 关键数据配置行排序
 **/
public class CustomFieldRowSortList extends SWCDataBaseList {
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        setFilterEvent.setOrderBy("id desc");
    }
}
