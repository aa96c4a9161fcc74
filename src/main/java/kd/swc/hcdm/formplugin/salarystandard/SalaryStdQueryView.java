/*
 * Read-only view of a salary standard. After data binding, it converts the form model into
 * SalaryStandardEntryData, caches it under this page's id and opens the grid query page. Two icon
 * controls switch between a graph page and that grid page. Listener registration also runs a
 * cancel-data and function permission check against the parent view rather than this one.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * @Description 查看薪资标准
 */
public class SalaryStdQueryView extends kd.swc.hcdm.formplugin.salarystandard.SalaryStandardBaseEdit {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Vector specialControl = (Vector) getControl("icon_special");
        if (null != specialControl) {
            specialControl.addClickListener(this);
        }

        Vector listControl = (Vector) getControl("icon_list");
        if (null != listControl) {
            listControl.addClickListener(this);
        }
        // 作废添加权限控制
        IFormView mainView = getView().getParentView();
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(mainView, true);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 转换model到对象,并缓存到本地
        SalaryStandardEntryData standardEntryData = EntityConverter.fetchEntityFromModel(getModel().getDataEntity(true));
        SalaryStandardCacheHelper.putEntryData(getView().getPageId(), standardEntryData);

        openGridQueryPage();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "icon_special":
                // 图形展示
                openGraphPage();
                break;
            case "icon_list": {
                openGridQueryPage();
                break;
            }
            default:
                break;
        }
    }

}
