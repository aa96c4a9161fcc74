/*
 * A print plugin that fills the confirmation-letter template and hides widgets whose field is
 * empty. loadCustomData takes the data source's primary key as the person id and merges any caller
 * parameters found under "parameterMap" in getExtParam. It then queries the service and, for form
 * "hcdm_adjconfirmperson", appends one data row with the standard fields plus any values supplied
 * through the IAdjConfirmPrintExtPlugin extension point. The row list is stored in GlobalParam
 * under PRINT_CONTEXT_KEY. beforeOutputWidget reads that list back and checks only its first row,
 * so the stored rows only take effect if loadCustomData has run first.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IAdjConfirmPrintExtPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AdjConfirmPrintEvent;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.common.utils.GlobalParam;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * AdjConfirmPrintPlugin<br>
 *
 * @Description 【调薪确认书】打印插件：填充数据，按空值隐藏控件，设置参数
 */

public class AdjConfirmPrintPlugin extends AbstractPrintPlugin {

    /**
     * Created once per plugin instance; only loadCustomData uses it.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);
    /**
     * Shared key through which loadCustomData hands the built rows to beforeOutputWidget.
     */
    private static final String PRINT_CONTEXT_KEY = "hcdm_adjconfirm_printcontext";

    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        Object pkIdObj = dataSource.getPkId();
        String pkIdStr = String.valueOf(pkIdObj);
        // Only an empty string returns early; any other key must parse as a long in the next line.
        if (SWCStringUtils.isEmpty(pkIdStr)) {
            return;
        }
        Long pkId = Long.valueOf(pkIdStr);
        //存放调薪确认书Id列表
        List<Long> adjConfirmPersonIds = Collections.singletonList(pkId);
        //从打印插件中获取查询参数
        Map<String, Object> paramMap = getExtParam();
        // Used only when the extension parameters carry no "parameterMap". Otherwise the caller's
        // map replaces it and is changed in place: "adjConfirmPersonIds" is added here and
        // "queryResultParam" further below.
        Map<String, Object> parameterMap = new HashMap<>(16);
        boolean isFillDataFlag = true;
        if (!CollectionUtils.isEmpty(paramMap)) {
            Object parameterMapObj = paramMap.get("parameterMap");
            if (parameterMapObj != null) {
                parameterMap = (Map<String, Object>) parameterMapObj;
                Object isFillDataObj = parameterMap.get("isFillDataFlag");
                // Filling is switched off only when the value's string form is exactly "false".
                // For example, Boolean.FALSE or "false" turn it off, while "FALSE" leaves it on
                // because equals is case-sensitive.
                if(isFillDataObj!=null && "false".equals(String.valueOf(isFillDataObj))){
                    isFillDataFlag=false;
                }
                parameterMap.put("adjConfirmPersonIds",adjConfirmPersonIds);
            }
        }
        //查询数据
        Map<Long, Map<String, Object>> previewParam = adjApprovalApplicationService.queryAdjConfirmPreviewParam(adjConfirmPersonIds,(Map<String, Object>)parameterMap);
        // Rows are built only for this form id. For any other data source the query still runs,
        // but no rows are added and GlobalParam is not updated.
        if (StringUtils.equals("hcdm_adjconfirmperson",dataSource.getFormId())) {
            //如果有新增字段，需另外填充值设置到dataRowSet中
            List<DataRowSet> oldDataSet = evt.getCustomDataRows();
            //自定义参数，把查询的结果都存入parameterMap中
            parameterMap.put("queryResultParam",previewParam);
            for(Long adjConfirmPersonId:adjConfirmPersonIds) {
                Map<String, Object> param = previewParam.get(adjConfirmPersonId);
                DataRowSet dataRowSet = new DataRowSet();
                // The row joins the output list before it is filled. With isFillDataFlag false an
                // empty row is still printed, carrying only extension values, if any.
                oldDataSet.add(dataRowSet);
                if(isFillDataFlag){
                    dataRowSet.put("id", new LongField(adjConfirmPersonId));
                    dataRowSet.put("personname", new TextField(getValue(param,"personname")));
                    dataRowSet.put("personnumber", new TextField(getValue(param,"personnumber")));
                    dataRowSet.put("company", new TextField(getValue(param,"company")));
                    dataRowSet.put("depempadminorg", new TextField(getValue(param,"depempadminorg")));
                    dataRowSet.put("job", new TextField(getValue(param,"job")));
                    dataRowSet.put("phone", new TextField(getValue(param,"phone")));
                    dataRowSet.put("peremail", new TextField(getValue(param,"peremail")));
                    dataRowSet.put("joblevel", new TextField(getValue(param,"joblevel")));
                    dataRowSet.put("jobgrade", new TextField(getValue(param,"jobgrade")));
                    // A null or unknown code yields an empty text; a known code yields its
                    // localized name.
                    AdjConfirmFeedbackStatus feedBackStatus = AdjConfirmFeedbackStatus.getByCode((String) param.get("feedbackstatus"));
                    dataRowSet.put("feedbackstatus", new TextField(feedBackStatus==null ? "": feedBackStatus.getNameParam().loadKDString()));
                    dataRowSet.put("confirmtext", new TextField(getValue(param,"confirmtext")));
                }
                //扩展字段，用于后续填充打印模板字段值
                Map<Long,Map<String,String>> dataRowMap = getDataRowOtherValueMap(parameterMap);
                if (!CollectionUtils.isEmpty(dataRowMap)) {
                    addOtherValueToDataRow(dataRowSet,dataRowMap.get(adjConfirmPersonId));
                }
            }
            // The same list object the event carries is stored, so beforeOutputWidget sees the
            // rows including the extension values.
            GlobalParam.set(PRINT_CONTEXT_KEY, evt.getCustomDataRows());
        }
    }

    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
        super.beforeOutputWidget(evt);
        // Only the first row is consulted, which matches loadCustomData building a single row for
        // its one person id.
        List<DataRowSet> rowSet = (List<DataRowSet>)GlobalParam.get(PRINT_CONTEXT_KEY);
        if(rowSet != null && !rowSet.isEmpty()){
            DataRowSet row=rowSet.get(0);
            // A missing company, depempadminorg or job field, as with isFillDataFlag false and no
            // extension values, counts as empty.
            boolean companyIsEmpty = row.getField("company")==null || row.getField("company").getValue()==null || StringUtils.isEmpty((String) row.getField("company").getValue());
            boolean depempAdminOrgIsEmpty = row.getField("depempadminorg")==null || row.getField("depempadminorg").getValue()==null || StringUtils.isEmpty((String) row.getField("depempadminorg").getValue());
            boolean jobIsEmpty = row.getField("job")==null || row.getField("job").getValue()==null || StringUtils.isEmpty((String) row.getField("job").getValue());
            // Each icon and text pair is hidden together: Image6/Text3 for company, Image7/Text4
            // for department and Image8/Text5 for job. Other widgets are never hidden here.
            switch (evt.getWidgetKey()){
                case "Image6":
                case "Text3":
                    if(companyIsEmpty){
                        evt.setHidden(true);
                    }
                    break;
                case "Image7":
                case "Text4":
                    if(depempAdminOrgIsEmpty){
                        evt.setHidden(true);
                    }
                    break;
                case "Image8":
                case "Text5":
                    if(jobIsEmpty){
                        evt.setHidden(true);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 获取其他需要填充的值
     * @param parameterMap 查询参数
     * 返回结果 k：调薪确认书Id,v: 其他需要填充到DateRow的key-value
     */
    private Map<Long,Map<String,String>> getDataRowOtherValueMap(Map<String, Object> parameterMap) {
        //自定义事件对象
        AdjConfirmPrintEvent event = new AdjConfirmPrintEvent(this);
        // The extension receives the shared parameter map, including "adjConfirmPersonIds" and
        // "queryResultParam" when a caller map was supplied.
        event.setParameterMap(parameterMap);
        HRPluginProxy<IAdjConfirmPrintExtPlugin> pluginProxy = HRPlugInProxyFactory
                .create(new AdjConfirmPrintExtPlugin(), IAdjConfirmPrintExtPlugin.class, "kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IAdjConfirmPrintExtPlugin#modifyDataRowValue", null);
        // The lambda's return value is ignored; the extension reports its values only by setting
        // the event's data row map, which is read back afterwards.
        pluginProxy.callReplaceIfPresent(plugin -> {
            plugin.modifyDataRowValue(event);
            return null;
        });
        return event.getDataRowMap();
    }

    /**
     * 将其他需要填充到DataRow的键值对写入dataRow对象中
     */
    private void addOtherValueToDataRow(DataRowSet dataRowSet,Map<String,String> dataRowMap) {
        // A null or empty map adds nothing. Otherwise each entry becomes a text field, put after
        // the standard fields.
        if (CollectionUtils.isEmpty(dataRowMap)) {
            return;
        }
        for (Map.Entry<String,String> entry : dataRowMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            dataRowSet.put(key, new TextField(value));
        }
    }

    private String getValue(Map<String, Object> param,String key) {
        // A missing or null value becomes an empty string so TextField never receives null; any
        // non-String value would fail the cast.
        return param.get(key) ==null ? "" : (String)param.get(key);
    }
}
