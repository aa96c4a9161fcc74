/*
 * List page for salary adjustment sync batches. Each handler here, except the filter and
 * fixed-column ones, first reads the "enablerange" parameter of "adjsalsyn". When that value is
 * null or "3", opening is refused and hyperlink clicks and operations stop with an error. Rows,
 * and the organisation and sync setting pickers, are narrowed to the user's permitted
 * organisations; sync settings are also narrowed to permitted countries. Clicking a batch number
 * opens the sync preview page for that row. Clicking the source bill opens the approval bill after
 * a permission check, and refresh or sync operations reload the list.
 */
package kd.swc.hcdm.formplugin.adjsalsyn;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hcdm.business.salaryadjsync.AdjSalarySynHelper;
import kd.swc.hcdm.formplugin.HCDMBaseFixedFieldListPlugin;
import kd.swc.hcdm.formplugin.adjapprbill.AdjApprovalFormUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.model.BaseResult;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 定调薪数据集成 列表页面
 */
public class AdjSalSynListPlugin extends HCDMBaseFixedFieldListPlugin {

    private static final String BATCH_NUMBER_FIELDNAME = "batchnumber";

    private static final Log logger = LogFactory.getLog(AdjSalSynListPlugin.class);

    /**
     * Cancels opening with a message instead of showing the list, using the same disabled test as
     * the other handlers.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        Object obj = SWCSalaryParameterServiceHelper.getSalaryParam("adjsalsyn", "enablerange");
        // 参数为空或未启用时不允许打开页面
        if ((obj == null || SWCStringUtils.equals("3", obj.toString()))) {
            args.setCancelMessage(
                    ResManager.loadKDString("薪酬基础服务未启用，无法打开“定调薪数据集成”页面。", "AdjSalSyn_1", "swc-hcdm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Adds an "org.id in" filter with the permitted organisation ids unless the user has
     * permission on all organisations. With full permission, the list is not filtered by
     * organisation.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // 组织权限过滤
        List<QFilter> filters = event.getQFilters();
        HasPermOrgResult permOrgs =
                SWCPermissionServiceHelper.getPermOrgs("28", "0VO5EV13=I9W", "hcdm_adjsalsyn", "47150e89000000ac");
        if (!permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            filters.add(new QFilter("org.id", "in", hasPermOrgs));
        }

    }

    /**
     * 字段的点击事件，进行打开页面
     *
     * @param hyperLinkClickArgs
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperLinkClickArgs) {
        // Default hyperlink handling is cancelled first, so only the forms opened below are shown,
        // whichever field was clicked.
        hyperLinkClickArgs.setCancel(true);
        Object obj = SWCSalaryParameterServiceHelper.getSalaryParam("adjsalsyn", "enablerange");
        // 参数为空或未启用时提示并返回
        if (obj == null || SWCStringUtils.equals("3", obj.toString())) {
            this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("“薪酬基础服务>参数配置”中的“定调薪数据集成”未启用。当前页面不可操作，请退出。", "AdjSalSyn_0",
                                    "swc-hcdm-formplugin", new Object[0]));
            hyperLinkClickArgs.setCancel(true);
            return;
        }

        String fieldName = hyperLinkClickArgs.getFieldName();
        // 点击批次号，打开定调薪数据同步详情页面
        if (StringUtils.equals(BATCH_NUMBER_FIELDNAME, fieldName)) {
            // Opens the preview page in a new main tab with the row's primary key as the "pkid"
            // parameter. The page id is the list page id plus that key, so each row gets its own
            // page id.
            FormShowParameter formShow = new FormShowParameter();
            formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShow.setFormId("hcdm_adjsalsynpreview");
            formShow.setParentPageId(this.getView().getPageId());
            formShow.setCaption(
                    ResManager.loadKDString("定调薪数据同步", "AdjSalSynListPlugin_0", "swc-hcdm-formplugin", new Object[0]));
            BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) hyperLinkClickArgs.getHyperLinkClickEvent();
            String primaryKeyValue = String.valueOf(hyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue());
            formShow.setCustomParam("pkid", primaryKeyValue);
            formShow.setPageId(this.getView().getPageId() + primaryKeyValue);
            this.getView().showForm(formShow);
        // 点击定调薪单据字段，跳转到单据详情页面
        } else if (StringUtils.equals("srcbill", fieldName)) {
            // The focused row's key is converted to Long. hasBillPerm returns either a failure
            // message, shown as a tip, or the approval bill used to build the form.
            Long pkId = (Long) ObjectConverter.convert(getFocusRowPkId(), Long.class, false);
            BaseResult<DynamicObject> hasPerm = AdjSalarySynHelper.hasBillPerm(pkId);
            if (!hasPerm.isSuccess()) {
                this.getView().showTipNotification(hasPerm.getMsg());
                hyperLinkClickArgs.setCancel(true);
                return;
            }
            DynamicObject adjAppBill = hasPerm.getData();
            // 获取创建审批单据form
            FormShowParameter billShowParameter = AdjApprovalFormUtils.createApprovalFormX(this.getView(), adjAppBill);
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object obj = SWCSalaryParameterServiceHelper.getSalaryParam("adjsalsyn", "enablerange");
        // 参数为空或未启用时提示并取消操作
        if ((obj == null || SWCStringUtils.equals("3", obj.toString()))) {
            this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("“薪酬基础服务>参数配置”中的“定调薪数据集成”未启用。当前页面不可操作，请退出。", "AdjSalSyn_0",
                                    "swc-hcdm-formplugin", new Object[0]));
            args.setCancel(true);
        }

    }

    /*
     * 刷新或同步数据操作后，刷新列表
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Any other operation key leaves the list as it is.
        switch (operateKey) {
            case "donothing_refresh":
            case "donothing_syndata":
                // 刷新目前页面
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;

        }
    }

    @Override
    protected List<String> getFixFieldList() {
        List<String> fieldList = new ArrayList<>(4);
        fieldList.add("fseq");
        fieldList.add(BATCH_NUMBER_FIELDNAME);
        fieldList.add("org.name");
        fieldList.add("country.name");
        return fieldList;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        @SuppressWarnings("unchecked")
        List<QFilter> qFilters = args.getQfilters();
        logger.info("AdjSalSynListPlugin#filterContainerBeforeF7Select qFilters1 :{}", qFilters);
        HasPermOrgResult permOrgs =
                SWCPermissionServiceHelper.getPermOrgs("28", "0VO5EV13=I9W", "hcdm_adjsalsyn", "47150e89000000ac");
        switch (fieldName) {
            case "org.name": {
                if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
                    qFilters.add(new QFilter("id", "in", permOrgs.getHasPermOrgs()));
                }
                break;
            }
            case "adjsalarysynset.name": {
                // 获取定调薪数据集成设置的国家/地区权限
                Set<Long> countrySet = SWCPermissionServiceHelper.getCountrySetByPermItem("0VO5EV13=I9W",
                        "hcdm_adjsalarysynset", "47150e89000000ac");
                // 有权的国家/地区或全局区域
                if (null != countrySet) {
                    QFilter filter = new QFilter("country", "in", countrySet);
                    filter.or(new QFilter("areatype", "=", "1"));
                    qFilters.add(filter);
                }
                if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
                    QFilter qFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_adjsalarysynset",
                            permOrgs.getHasPermOrgs(), true);
                    if (null != qFilter) {
                        qFilters.add(qFilter);
                    }
                }
                break;
            }
            default:
                break;
        }
        logger.info("AdjSalSynListPlugin#filterContainerBeforeF7Select qFilters2 :{}", qFilters);
    }

}
