/*
 * Analysis step of the salary standard edit pages, at index 4 according to getIndex. On page init
 * it converts the model's data entity into SalaryStandardEntryData, caches it under this page's
 * id, and then calls openContrastGridQueryView. Clicks on icon_special and icon_list go to
 * openGraphPage and openGridQueryPage. This step adds no data-integrity checks of its own before
 * operations.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;

/**
 * @Description: 薪酬标准表-薪酬标准表-分析页面
 */
public class SalaryStandardAnalysisEdit extends AbstractSalaryStandardEdit {

    /**
     * 注册图标点击监听
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Each icon is optional; a missing control is skipped instead of being registered.
        Vector iconSpecial = (Vector) getControl("icon_special");
        if (iconSpecial != null) {
            iconSpecial.addClickListener(this);
        }
        Vector iconList = (Vector) getControl("icon_list");
        if (iconList != null) {
            iconList.addClickListener(this);
        }
    }

    /**
     * 点击事件处理
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Keys other than the two icons get only the superclass handling.
        switch (key) {
            case "icon_special":
                openGraphPage();
                break;
            case "icon_list":
                openGridQueryPage();
                break;
            default:
                break;
        }
    }

    @Override
    protected void initPage() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        SalaryStandardEntryData entryData = EntityConverter.fetchEntityFromModel(dataEntity);
        // The entry data is cached before the contrast view is opened.
        SalaryStandardCacheHelper.putEntryData(this.getView().getPageId(), entryData);
        openContrastGridQueryView();
    }

    @Override
    protected int getIndex() {
        return 4;
    }

    @Override
    protected void veriDataIntegrityInCurrentPage(BeforeDoOperationEventArgs args) {

    }
}
