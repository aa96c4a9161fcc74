/*
 * Lists confirmation results for pay adjustment persons. Most hooks here only pass through or are
 * empty; listRowClick looks up each clicked row's person name and sets it as that row's number.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Desc 确认结果
 */

public class AdjConfirmPersonList extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The custom provider returns the default page unchanged, so paging behaves like the
        // standard list.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection pageData = super.getData(start, limit);
                return pageData;
            }
        });
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {

    }

    /**
     * Runs one query per selected row against hcdm_adjconfirmperson by primary key; a row whose
     * record is not found keeps its existing number.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hcdm_adjconfirmperson");
            DynamicObject dynamicObject = swcDataServiceHelper.queryOriginalOne("person.name", primaryKeyValue);
            if (dynamicObject != null) {
                listSelectedRow.setNumber(dynamicObject.getString("person.name"));
            }
        }

    }
}
