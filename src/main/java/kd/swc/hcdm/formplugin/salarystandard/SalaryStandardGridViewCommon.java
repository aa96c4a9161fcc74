/*
 * Shared base for the salary standard grid pages. It reads the edit page id from the main_page
 * custom parameter and resolves the standard's entry data from three sources tried in turn: a
 * serialized copy in the show parameter, the cache for the edit page, and a database query by
 * main_id. setEntryContent uses the resolved data to refill an entry collection and set each row's
 * amount precision.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Sets;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdGridDisplayTypeEnum;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardViewHelper;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;

import org.apache.commons.lang3.StringUtils;

public abstract class SalaryStandardGridViewCommon extends SalaryStandardBaseEdit {

    /* 获取编辑页面的页面id */
    protected String getMainPage(FormShowParameter source){
        Object mainPage = source.getCustomParam("main_page");
        return (String) mainPage;
    }

    /* 获取编辑页面的数据模型 */
    protected IDataModel getMainModel(FormShowParameter source){
        // Returns null when no view with the edit page id can be found.
        String pageId = getMainPage(source);
        IFormView view = this.getView().getView(pageId);
        return view==null?null:view.getModel();
    }

    protected void setEntryContent(DynamicObjectCollection rows) {
        // The collection is cleared first, so without standard data the caller is left with no
        // rows.
        rows.clear();
        SalaryStandardEntryData stdData = getStdTabFromCache(this.getView().getFormShowParameter());
        if (stdData==null){
            return ;
        }
        Object rowIndexObj = this.getView().getFormShowParameter().getCustomParam("graderankrowindex");
        Object graderankrange = this.getView().getFormShowParameter().getCustomParam("graderankrange");
        // Only graderankrange is passed to setFormData. Each built row is then brought to the
        // currency's amount precision.
        SalaryStandardViewHelper.setFormData(rows, stdData, graderankrange);
        for (DynamicObject row : rows) {
            SalaryStandardViewHelper.fixAmtPrecision(row,stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision());
        }
    }

    protected SalaryStandardEntryData getStdTabFromCache(FormShowParameter param) {
        SalaryStandardEntryData stdData = null;
        // A serialized copy passed in hcdm_salarystandard_appcache takes priority over the page
        // cache and the database.
        String dataCacheStr = (String)param.getCustomParam("hcdm_salarystandard_appcache");
        stdData = SalaryStandardCacheHelper.deserializeWithUtils(dataCacheStr);
        if (stdData==null){
            String mainPage = getMainPage(param);
            if (StringUtils.isNotBlank(mainPage)){
                stdData = SalaryStandardCacheHelper.getEntryData(mainPage);
            }
            if (stdData==null){
                Long pkId = (Long) param.getCustomParam("main_id");
                Object dispalyStyle = param.getCustomParam("DisplayStyle");
                // DisplayStyle falls back to the GROUPITEMS code when absent. A non-null value
                // must be an Integer for the cast to succeed.
                int styleCode = (dispalyStyle==null)?
                        SalaryStdGridDisplayTypeEnum.GROUPITEMS.getCode()
                        :(Integer)dispalyStyle;
                // The database query runs only for a positive main_id. The display style is
                // applied only when getFromCode recognizes the code; otherwise the stored style
                // stays.
                if (pkId!=null && pkId>0){
                    SalaryStdApplicationService service = (SalaryStdApplicationService) DomainFactory.getInstance(SalaryStdApplicationService.class);
                    Map<Long, DynamicObject> objectMap = service.queryStdObj(Sets.newHashSet(pkId), new String[0]);
                    if (objectMap!=null){
                        DynamicObject tabObj = objectMap.get(pkId);
                        if (tabObj!=null){
                            stdData=EntityConverter.fetchEntityFromModel(tabObj);
                            if (SalaryStdGridDisplayTypeEnum.getFromCode(styleCode)!=null){
                                stdData.getDisplayParam().setDisplayGradeStyle(styleCode);
                            }
                        }
                    }
                }
            }
        }
        return stdData;
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);

    }




}
