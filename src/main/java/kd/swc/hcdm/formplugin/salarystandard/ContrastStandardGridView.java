/*
 * Hosts the contrast standard preview and opens the "hcdm_salarystdgridview" form inside the
 * "contrastgridflex" container, in either tabular or grouped layout. After data binding it opens
 * the default style from the preview settings. Clicks on "vectorap" and "vectorap2" update panel
 * visibility and switch the layout. openContrastStandardView passes the main page, main id,
 * rewritten standard data and grade-rank parameters from this page's show parameter to the new
 * form.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.swc.hcdm.common.stdtab.DisplayParamNew;
import kd.sdk.swc.hcdm.common.stdtab.PreviewStyleEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdGridDisplayTypeEnum;
import kd.swc.hcdm.business.salarystandard.ContrastGridQueryViewHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.common.entity.salarystandard.PreviewStyleEntity;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class ContrastStandardGridView extends AbstractFormPlugin {

    /**
     * 注册点击监听并校验权限
     *

     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // click acts only on the "vectorap" and "vectorap2" keys; any other key falls through to
        // default and does nothing.
        this.addClickListeners("vectorap", "vectorapclick","vectorap2", "vectorapclick2");
        IFormView mainView = this.getView().getParentView();
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(mainView, true);
    }


    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        PreviewStyleEntity privewStyleWithExt = ContrastGridQueryViewHelper.initPrivewPage(this.getView(), "3");
        PreviewStyleEnum defaultPrivewStyle = privewStyleWithExt.getDefaultPrivewStyle();
        // LIST opens the tabular layout and LISTSECOND the grouped one; any other default style
        // opens no child form.
        if(defaultPrivewStyle == PreviewStyleEnum.LIST){
            this.openContrastStandardView(SalaryStdGridDisplayTypeEnum.TABULAR);
        }
        if (defaultPrivewStyle == PreviewStyleEnum.LISTSECOND) {
            this.openContrastStandardView(SalaryStdGridDisplayTypeEnum.GROUPITEMS);
        }

    }

    /**
     * 点击事件
     *

     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // The preview style and hidden panels are read again on every click.
        PreviewStyleEntity privewStyleWithExt = ContrastGridQueryViewHelper.getPreviewStyleWithExt(this.getView(), "3");
        Set<String> hiddenFlexsSet = ContrastGridQueryViewHelper.getHiddenFlexs(privewStyleWithExt);
        switch (key) {
            case "vectorap":
                ContrastGridQueryViewHelper.setVisibleByHiddenExt(this.getView(), hiddenFlexsSet, PreviewStyleEnum.LIST);
                this.openContrastStandardView(SalaryStdGridDisplayTypeEnum.TABULAR);
                break;
            case "vectorap2":
                ContrastGridQueryViewHelper.setVisibleByHiddenExt(this.getView(), hiddenFlexsSet, PreviewStyleEnum.LISTSECOND);
                this.openContrastStandardView(SalaryStdGridDisplayTypeEnum.GROUPITEMS);
                break;
            default:
                break;
        }
    }

    private void openContrastStandardView(SalaryStdGridDisplayTypeEnum salaryStdGridDisplayTypeEnum) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String mainPageId = (String) parameter.getCustomParam("main_page");
        Long mainId = (Long)parameter.getCustomParam("main_id");
        String dataJson = (String)parameter.getCustomParam("hcdm_salarystandard_appcache");
        FormShowParameter formShow = new FormShowParameter();

        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey("contrastgridflex");
        openStyle.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle);
        formShow.setFormId("hcdm_salarystdgridview");

        formShow.setCustomParam("main_page", mainPageId);
        formShow.setCustomParam("main_id", mainId);
        // Deserializing gives a new object on each call, so the changes below do not alter this
        // page's own show parameter.
        SalaryStandardEntryData entryData = SalaryStandardCacheHelper.deserializeWithUtils(dataJson);
        if (entryData!=null) {
            DisplayParamNew displayParam = entryData.getDisplayParam();
            // The child shows the chosen grade style with editing off.
            displayParam.setDisplayGradeStyle(salaryStdGridDisplayTypeEnum.getCode());
            entryData.getViewControlParam().setCanEdit(0);
            // In grouped layout every rank level becomes 2 and the special rank label is added
            // with 2; for example {10→1, 20→3} becomes {10→2, 20→2, special→2}.
            if (SalaryStdGridDisplayTypeEnum.GROUPITEMS == salaryStdGridDisplayTypeEnum) {
                LinkedHashMap<Long, Integer> rankLevelParamMap = displayParam.getRankLevelParam();
                for (Map.Entry<Long, Integer> next : rankLevelParamMap.entrySet()) {
                    next.setValue(2);
                }
                rankLevelParamMap.put(SalaryRankLabelEnum.SPECIAL.getIdentity(), 2);
            }
            // The changed data is serialized back for the child; if deserializing gave null, the
            // child receives no cached standard data at all.
            dataJson = SalaryStandardCacheHelper.serializeWithUtils(entryData);
            formShow.setCustomParam("hcdm_salarystandard_appcache",dataJson);
        }
        // The display style code is passed whether or not the standard data was available.
        formShow.setCustomParam("DisplayStyle", salaryStdGridDisplayTypeEnum.getCode());
        // The grade-rank row index and range are passed through unchanged.
        formShow.setCustomParam("graderankrowindex", parameter.getCustomParam("graderankrowindex"));
        formShow.setCustomParam("graderankrange", parameter.getCustomParam("graderankrange"));
        this.getView().showForm(formShow);
    }
}
