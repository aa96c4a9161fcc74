/*
 * A list plugin for salary adjustment file records that changes columns, filters, toolbar and
 * allowed operations depending on two flags: the isHistoryPage custom param (read by
 * isFromHisList) and the platform history list view (read by isHisListView). F7 selectors and
 * filter columns are narrowed to the organizations the current user is permitted to see. The
 * unable and donothing_effect operations run in two passes. The first pass is cancelled and opens
 * a date dialog, and closedCallBack re-invokes the operation with a marker variable and the chosen
 * date. Audit, abandon and confirmed unable store a per-run uniqueKey in the operation option, and
 * clearCache clears the app cache under that key afterwards. The plugin also opens the detail,
 * add-new, import and revision-record forms, and hides one header column in exported Excel files.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileFormHelper;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.common.enums.EventTypeEnum;
import kd.swc.hcdm.formplugin.adjfile.imports.AdjFileBaseImportStartPlugin;
import kd.swc.hcdm.formplugin.adjfile.imports.AdjFileBatchImportPlugin;
import kd.swc.hcdm.formplugin.downloadtemplate.AdjFileDownloadTemplatePlugin;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 定调薪档案列表
 */
public class AdjFileList extends SWCDataBaseList {
    /**
     * Custom-param key under which openRevisionRecordPage passes the selected file primary keys,
     * as a List<Long>, to the revision record list.
     */
    public static final String ADJFILEIDLIST_KEY = "adjFileIdList";
    private static Log logger = LogFactory.getLog(AdjFileList.class);

    /**
     * Close-callback action id of the expiry-date dialog opened by beforeUnable; closedCallBack
     * hands it to confirmToInvokeOp, which invokes unable again.
     */
    private static final String ACTION_ID_BSLEDCONFIRM = "actionId_bsledconfirm";

    /**
     * Close-callback action id of the effective-date dialog opened by beforeAgainEffect;
     * confirmToInvokeOp answers it by invoking donothing_effect again.
     */
    private static final String ACTION_ID_AGAIN_EFFECTCONFIRM = "actionId_againeffectconfirm";
    /**
     * Close-callback action id of the modal add-new form; closedCallBack opens the new file when
     * the form returns a nonzero Long id.
     */
    private static final String CLOSECALLBACKID_ADDNEW = "closecallbackid_addnew";
    // 关闭查看定调薪档案的操作
    private static final String CLOSECALLBACKID_VIEW = "closecallbackid_view";
    /**
     * Name of the option variable put on the re-invoked unable operation. Its presence tells
     * beforeUnable that a date was already confirmed, so the operation proceeds instead of
     * reopening the dialog. Its value is "AdjFileListafterconfirm".
     */
    private static final String OPPARAM_AFTERCONFIRM = AdjFileList.class.getSimpleName() + "afterconfirm";

    /**
     * Marker variable with the same role for donothing_effect, checked in beforeAgainEffect.
     */
    private static final String OPPARAM_AGAIN_EFFECT_AFTERCONFIRM =
        AdjFileList.class.getSimpleName() + "again_effect_afterconfirm";
    /**
     * Service that begins and ends the abandon and unable events around those operations; the
     * event id travels in the operation option between beforeDoOperation and afterDoOperation.
     */
    private AdjFileApplicationService adjFileApplicationService =
        (AdjFileApplicationService)DomainFactory.getInstance(AdjFileApplicationService.class);
    /**
     * Header titles whose columns afterExportFile hides in an exported workbook. It holds one
     * localized title, resolved once when the class is initialized.
     */
    private static final List<String> hiddenCloumnList =
        Lists.newArrayList(ResManager.loadKDString("人员.工号", "AdjFileList_6", "swc-hcdm-formplugin", new Object[0]));

    @Override
    public void initialize() {
        super.initialize();
        // Set on this list's own show parameter, so these values are present for every later event
        // of the view. The entity number and item id are the same ones passed to the permission
        // helpers further down.
        getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hcdm_adjfileinfo");
        getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorg");
    }

    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        this.addClickListeners(new String[] {"btnok"});
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // 自定义权限取数逻辑
        args.getFormShowParameter().setCustomParam("listPermProKey", "assoadminorg");
    }

    /**
     * Columns are chosen from two flags. On a normal list, hisversion, bsed, datastatus and bsled
     * are all removed. In the history list view without isHistoryPage, only hisversion goes
     * (through hideCol). On the history page, firstbsed is removed, and hisversion is also removed
     * if the history list view applies too.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // These three controls are hidden in every mode, before any column is touched.
        getView().setVisible(Boolean.FALSE, new String[] {"deletehisbtn", "confirmchange", "listoperatecol"});
        // 历史列表视图下隐藏历史版本列
        hideCol(args);

        // 按是否历史页面调整列
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (ObjectUtils.isEmpty(customParams.get("isHistoryPage"))) {
            // 非历史页面，移除历史版本列
            args.getListColumns().removeIf(item -> StringUtils.isNotEmpty(item.getListFieldKey())
                && "hisversion".equals(item.getListFieldKey()));
            // 非历史列表视图时，移除bsed、datastatus、bsled列
            if (!isHisListView()) {
                args.getListColumns().removeIf(
                    item -> StringUtils.isNotEmpty(item.getListFieldKey()) && "bsed".equals(item.getListFieldKey()));
                args.getListColumns().removeIf(item -> StringUtils.isNotEmpty(item.getListFieldKey())
                    && "datastatus".equals(item.getListFieldKey()));
                args.getListColumns().removeIf(
                    item -> StringUtils.isNotEmpty(item.getListFieldKey()) && "bsled".equals(item.getListFieldKey()));
            }
        } else {
            // The history page keeps the version and validity columns and drops only firstbsed.
            args.getListColumns().removeIf(
                item -> StringUtils.isNotEmpty(item.getListFieldKey()) && "firstbsed".equals(item.getListFieldKey()));
        }
        // Rebuilds the toolbar only when isHistoryPage is set; otherwise it returns without
        // changing anything.
        createBillListHisBtnBar();
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // The base filters run first, so the loop below also sees anything the base class put in
        // the list.
        super.setFilter(event);
        List<QFilter> qFilters = event.getQFilters();
        // With no filter list, the method returns before the permission filter, the history-page
        // filters and the ordering below, so none of them is applied.
        if (qFilters == null) {
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (ObjectUtils.isEmpty(customParams.get("isHistoryPage"))) {
            Iterator<QFilter> it = event.getQFilters().iterator();
            // 非历史页面：移除重复的行政组织过滤器，并移除数据状态过滤器
            boolean hasAdminorg = false;
            // Keeps only the first assoadminorg filter and drops every datastatus filter, editing
            // the list in place through the iterator. For example, [assoadminorg A, datastatus,
            // assoadminorg B] becomes [assoadminorg A].
            while (it.hasNext()) {
                QFilter filter = it.next();
                if (filter != null && "assoadminorg".equals(filter.getProperty())) {
                    if (hasAdminorg) {
                        it.remove();
                        continue;
                    }
                    hasAdminorg = true;
                }
                if (filter != null && "datastatus".equals(filter.getProperty())) {
                    it.remove();
                }
            }
        }

        // Any non-empty addPersonFlag restricts rows to the admin orgs allowed by the permission
        // item. A null set from the helper adds no filter, so rows are then not narrowed by this
        // step.
        String addPersonFlag = (String)getView().getFormShowParameter().getCustomParam("addPersonFlag");
        if (StringUtils.isNotEmpty(addPersonFlag)) {
            long startTime = System.currentTimeMillis();
            Set<Long> adminOrgSet =
                SWCPermissionServiceHelper.getAdminOrgSetByPermItem("0VO5EV13=I9W", "hcdm_adjfileinfo",
                    "47150e89000000ac", "adminorg");
            logger.info("AdjFileList getAdminOrgSetByPermItem takes total {}ms.",
                System.currentTimeMillis() - startTime);
            logger.info("AdjFileList adminOrgSet = {}", adminOrgSet);
            if (adminOrgSet != null) {
                QFilter qFilter = new QFilter("adminorg", "in", adminOrgSet);
                qFilters.add(qFilter);
            }
        }

        logger.info("AdjFileList qFilters is: {}", qFilters);
        if (ObjectUtils.isNotEmpty(customParams.get("isHistoryPage"))) {
            // Drops every existing iscurrentversion filter first, so that the != "1" condition
            // added below is the only one on that field.
            qFilters.removeIf(item -> item.getProperty() != null && "iscurrentversion".equals(item.getProperty()));
            // 历史页面：状态在ABCDE，非当前版本，且已启用
            QFilter qFilterStatus = new QFilter("status", "in", Lists.newArrayList("A", "B", "C", "D", "E"));
            QFilter qFilterCurrentVersion = new QFilter("iscurrentversion", "!=", "1");
            qFilters.add(qFilterStatus);
            qFilters.add(qFilterCurrentVersion);
            qFilters.add(new QFilter("enable", "=", "1"));
            // Groups rows by employee number, then by file number descending, with the newest
            // history version first inside each file.
            event.setOrderBy("employee.empnumber asc,number desc,hisversion desc");
        }
        // This check runs after the history-page branch, so in the history list view this ordering
        // replaces the one set above.
        if (isHisListView()) {
            event.setOrderBy("bsed desc,modifytime desc");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // When the list is opened as an F7 selector, the filter columns stay exactly as the base
        // class built them.
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // LookUP==true 代表作为F7控件或者辅助资料使用 -> Return
        if (listShowParameter.isLookUp()) {
            return;
        }
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 历史版本二开页面
        if (ObjectUtils.isNotEmpty(customParams.get("isHistoryPage"))) {
            // On the history page, the only common filter left is datastatus, and its options are
            // trimmed and reordered.
            if (commonFilterColumnList != null) {
                Iterator<FilterColumn> iterator = commonFilterColumnList.iterator();
                while (iterator.hasNext()) {
                    FilterColumn filterColumn = iterator.next();
                    // Both tests below run on the same element. A removed column fails the
                    // datastatus test, so each column goes through exactly one branch.
                    if (filterColumn != null && !"datastatus".equals(filterColumn.getFieldName())) {
                        // 移除所有不是数据状态的过滤器
                        iterator.remove();
                    }
                    if (filterColumn != null && "datastatus".equals(filterColumn.getFieldName())) {
                        // 调整下拉框数据内容：排除值为-3的选项，并按指定顺序重排
                        List<ComboItem> comboItems = ((CommonFilterColumn)filterColumn).getComboItems();
                        comboItems.removeIf(item -> item.getValue().equals("-3"));
                        List<ComboItem> newComboItems = new ArrayList<ComboItem>();
                        // Rebuilds the options in this fixed order. For example, [-1, 0, -3, 2, 1]
                        // becomes [-1, 0, 2, 1] after the removal above and then [0, 1, 2, -1].
                        // Values missing from this list are dropped.
                        List<String> dataStatusList = Lists.newArrayList("0", "1", "2", "-2", "-1");
                        for (String dataStatus : dataStatusList) {
                            for (ComboItem comboItem : comboItems) {
                                if (dataStatus.equals(comboItem.getValue())) {
                                    newComboItems.add(comboItem);
                                }
                            }
                        }
                        ((CommonFilterColumn)filterColumn).setComboItems(newComboItems);
                        // 设置默认值：0、1、2
                        filterColumn.setDefaultValues(new Object[] {"0", "1", "2"});
                    }
                }
            }
        } else {
            // On the normal page, datastatus columns are removed; the stdscm.name options are only
            // logged and stay unchanged.
            if (commonFilterColumnList != null) {
                // 移除所有是数据状态的过滤器
                commonFilterColumnList.removeIf(filterColumn -> filterColumn != null && "datastatus".equals(filterColumn.getFieldName()));
                for(FilterColumn filterColumn : commonFilterColumnList){
                    if("stdscm.name".equals(filterColumn.getFieldName())){
                        List<ComboItem> comboItems = ((CommonFilterColumn)filterColumn).getComboItems();
                        logger.info("stdscm items is {}", JSON.toJSONString(comboItems));
                    }
                }
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // In lookup mode this returns before super, so neither the base nor the custom column
        // filters apply.
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // LookUP==true 代表作为F7控件或者辅助资料使用 -> Return
        if (listShowParameter.isLookUp()) {
            return;
        }
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // Adds query conditions for the common filter column being applied; any other field keeps
        // only what super added.
        switch (fieldName) {
            case "empgroup.name":
                // 关联人员-任职经历-人员组：根据应用编码过滤
                QFilter empGroupFilter =
                    new QFilter("id", "in", SWCPermissionServiceHelper.getEmpgroupByAppNumber("hcdm"));
                filters.add(empGroupFilter);
                break;
            case "stdscm.name":
                // 薪资体系，按行政组织在当前工号的权限方案内过滤
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28", "0VO5EV13=I9W",
                        "hcdm_adjfileinfo", "47150e89000000ac");
                // Adds nothing when the user holds permission on all orgs.
                addBaseOrgFilter(filters, permOrgs, "hcdm_stdscm");
                break;
            default:
                break;
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Narrows the records offered in a filter field's F7. permOrgs is fetched once per call,
        // even for fields that do not use it.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28", "0VO5EV13=I9W",
            "hcdm_adjfileinfo", "47150e89000000ac");
        switch (fieldName) {
            case "empgroup.name":
                // 关联人员-任职经历-人员组：根据应用编码过滤
                QFilter empGroupFilter =
                    new QFilter("id", "in", SWCPermissionServiceHelper.getEmpgroupByAppNumber("hcdm"));
                filters.add(empGroupFilter);
                break;
            case "stdscm.name":
                // 薪资体系，按行政组织在当前工号的权限方案内过滤
                addBaseOrgFilter(filters, permOrgs, "hcdm_stdscm");
                break;
            case "job.name":
                // 关联人员-任职经历-岗位，按行政组织在当前工号的权限方案内过滤
                addBaseOrgFilter(filters, permOrgs, "hbjm_jobhr");
                break;
            case "salaystructure.name":
                // 临时薪档结构，按行政组织在当前工号的权限方案内过滤
                addBaseOrgFilter(filters, permOrgs, "hcdm_salaystructure");
                break;
            // The company field uses the data rule for the adminorg property instead of base-org
            // filters; a null rule adds nothing.
            case "empposorgrel.company.name":
                // 公司：按行政组织的数据规则过滤
                QFilter adminorgQFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                        "0VO5EV13=I9W", "hcdm_adjfileinfo", "adminorg", "47150e89000000ac");
                if (adminorgQFilter != null) {
                    logger.info("open company permQFilter is {}", JSON.toJSONString(adminorgQFilter));
                    filters.add(adminorgQFilter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends the helper's base-org filters for entityName only when permOrgs is present and lacks
     * all-org permission. A null permOrgs, all-org permission, or a null helper result leaves the
     * filters unchanged.
     */
    private void addBaseOrgFilter(List<QFilter> filters, HasPermOrgResult permOrgs, String entityName) {
        if (null != permOrgs && (!permOrgs.hasAllOrgPerm())) {
            List<QFilter> baseOrgFilters = SalaryAdjFileServiceHelper.getBaseOrgFilters(permOrgs, entityName);
            if (null != baseOrgFilters) {
                filters.addAll(baseOrgFilters);
            }
        }
    }

    /**
     * Removes hisversion only in the history list view; on any other list this loop removes
     * nothing.
     */
    private void hideCol(BeforeCreateListColumnsArgs args) {

        List<IListColumn> columnList = args.getListColumns();
        Iterator<IListColumn> it = columnList.iterator();
        while (it.hasNext()) {
            IListColumn col = (IListColumn)it.next();
            String fieldKey = col.getListFieldKey();
            if (this.isHisListView() && "hisversion".equals(fieldKey)) {
                it.remove();
            }
        }
    }

    /**
     * Asks the platform helper about the current view. This is separate from isFromHisList, which
     * only reads the isHistoryPage custom param.
     */
    private boolean isHisListView() {
        return BaseDataHisHelper.isHisList(this.getView());
    }

    /**
     * Handles btnok only when this list is shown inside the hcdm_adjapprbill form. A non-null
     * message from verifyExistFile cancels the click and is shown as an error. With no rows
     * selected, an empty id list is checked.
     */
    public void beforeClick(BeforeClickEvent evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok":
                IFormView parentView = getView().getParentView();
                if (parentView != null && SWCStringUtils.equals("hcdm_adjapprbill", parentView.getEntityId())) {
                    // 审批加签前置校验
                    ListSelectedRowCollection selectedRows = this.getSelectedRows();
                    List<Long> fileIds =
                        selectedRows.stream().map((o1) -> (Long)o1.getPrimaryKeyValue()).collect(Collectors.toList());
                    String message = AdjFileCertCommonHelper.verifyExistFile(fileIds);
                    if (message != null) {
                        evt.setCancel(true);
                        getView().showErrorNotification(message);
                    }
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 从历史版本二开列表进来时，只允许使用以下操作，其他禁用
        boolean isHisList = this.isFromHisList();
        List<String> hisOpList = new ArrayList<String>(4);
        hisOpList.add("exportlistbyselectfields");
        hisOpList.add("exportdetails");
        hisOpList.add("refresh");
        hisOpList.add("close");
        if (isHisList && !hisOpList.contains(operateKey) && !operateKey.contains("ext")) {
            args.setCancel(true);
            return;
        }
        switch (operateKey) {
            case "unable":
                this.beforeUnable(args);
                break;
            case "donothing_effect":
                this.beforeAgainEffect(args);
                break;
            case "audit":
                // Each audit run gets a fresh uniqueKey, which clearCache uses after the
                // operation.
                setUniqueKey(formOperate);
                break;
            case "abandon":
                setUniqueKey(formOperate);
                OperateOption option = formOperate.getOption();
                // Begins an abandon event only when the option does not already carry one, so a
                // re-invoked operation reuses the same id. afterDoOperation ends that event.
                if (!option.tryGetVariableValue("abandonEventId", new RefObject<>())) {
                    String abandonEventId =
                        adjFileApplicationService.beginEvent(EventTypeEnum.ADJFILE_ABANDON.getCode());
                    formOperate.getOption().setVariableValue("abandonEventId", abandonEventId);
                }
                break;
            case "donothing_bar_import":
                // 打开导入界面
                openAdjFileImportStart(formOperate);
                break;
            // Nothing happens before these two operations; afterDoOperation opens the add-new
            // form.
            case "donothing_new_primary":
                break;
            case "donothing_new_parttime":
                break;
            // Both record-import keys require the super/tenant admin check or the HRQXX2610
            // permission item. Failing both cancels the operation and shows an error.
            case "record_importdata_hr":
            case "show_record_importdata_hr":
                Long userId = RequestContext.get().getCurrUserId();
                // 是否超级管理员和租户管理员权限
                boolean superUser = SWCPermissionServiceHelper.isSuperUser();
                // 是否拥有HRQXX2610权限项
                boolean hasPermByPermItemNum = SWCPermissionServiceHelper.hasPermByPermItemNum(userId, "0VO5EV13=I9W",
                    "hcdm_adjfileinfo", "HRQXX2610");
                // Without either right, an error is shown and the operation is cancelled.
                if (!(superUser || hasPermByPermItemNum)) {
                    args.setCancel(true);
                    String msg = ResManager.loadKDString("无“定调薪信息”的“导入”权限，请联系管理员。",
                        "AdjFileList_11", "swc-hcdm-formplugin", new Object[0]);
                    this.getView().showErrorNotification(msg);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        FormOperate formOperate = (FormOperate)args.getSource();
        // The list control is refreshed by clearCache and by the donothing_effect branch.
        BillList list = (BillList)this.getControl("billlistap");
        switch (operateKey) {
            case "donothing_revisionrecord":
                // 查看修订记录页面
                openRevisionRecordPage();
                break;
            case "donothing_new_primary":
                openAddNewPage(true);
                break;
            case "donothing_new_parttime":
                openAddNewPage(false);
                break;
            // Refreshes and clears the cache, then ends the unable event that beforeUnable began;
            // a blank id ends nothing.
            case "unable":
                this.clearCache(args, list);
                String unableEventId = (String)formOperate.getOption().getVariableValue("unableEventId", null);
                if (StringUtils.isNotEmpty(unableEventId)) {
                    adjFileApplicationService.endEvent(Lists.newArrayList(unableEventId));
                }
                break;
            case "donothing_effect":
                list.refresh();
                break;
            case "audit":
                this.clearCache(args, list);
                OperationResult operationResult = args.getOperationResult();
                String message = operationResult.getMessage();
                // A message carrying the adjfilecertwarn marker is shown without the marker as a
                // success notice; for example, "adjfilecertwarnText" shows "Text". The default
                // message is hidden only when validation succeeded.
                if (SWCStringUtils.isNotEmpty(message) && message.contains("adjfilecertwarn")) {
                    ValidateResultCollection validateResult = args.getOperationResult().getValidateResult();
                    // 若提交验证无校验不通过项，则不显示默认信息
                    if (validateResult.isSuccess()) {
                        operationResult.setShowMessage(false);
                    }
                    String result = message.replace("adjfilecertwarn", "");
                    this.getView().showSuccessNotification(result);
                }
                break;
            case "abandon":
                // Ends the abandon event before refreshing and clearing the cache.
                String abandonEventId = (String)formOperate.getOption().getVariableValue("abandonEventId", null);
                if (StringUtils.isNotEmpty(abandonEventId)) {
                    adjFileApplicationService.endEvent(Lists.newArrayList(abandonEventId));
                }
                this.clearCache(args, list);
                break;
        }
    }

    /**
     * Opens the revision record bill list in a new main tab, hosted by bos_list, with the selected
     * ids; an empty selection passes an empty list.
     */
    private void openRevisionRecordPage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hcdm_revisionrecord");
        // 新页签
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        ListSelectedRowCollection rows = this.getSelectedRows();
        List<Long> selectIds = rows.stream().map(o -> (Long)o.getPrimaryKeyValue()).collect(Collectors.toList());
        showParameter.setCustomParam(ADJFILEIDLIST_KEY, selectIds);
        this.getView().showForm(showParameter);
    }

    /**
     * Always refreshes the list. It then clears the SWCAppCache entry under uniqueKey and removes
     * that variable, so the same option cannot clear that key again. A missing or blank key only
     * refreshes.
     */
    private void clearCache(AfterDoOperationEventArgs args, BillList list) {
        list.refresh();
        FormOperate formOperate = (FormOperate)args.getSource();
        Map<String, String> variables = formOperate.getOption().getVariables();
        String uniqueKey;
        if (!CollectionUtils.isEmpty(variables) && (uniqueKey = variables.get("uniqueKey")) != null
            && uniqueKey.trim().length() != 0) {
            SWCAppCache.get(uniqueKey).clear();
            variables.remove("uniqueKey");
        }
    }

    /**
     * Only the number column's hyperlink is handled here; other columns fall through to the
     * default behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String colKey = args.getFieldName();
        switch (colKey) {
            case "number":
                this.clickNumber(args);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case CLOSECALLBACKID_ADDNEW:
                Object fileId = event.getReturnData();
                // Any return value that is not a nonzero Long does nothing. Otherwise the list is
                // refreshed before the new file is opened.
                if ((fileId instanceof Long) && (!fileId.equals(0L))) {
                    this.getView().invokeOperation("refresh");
                    this.openSalaryAdjFile((Long)fileId);
                }
                break;
            case ACTION_ID_BSLEDCONFIRM:
                confirmToInvokeOp(event, ACTION_ID_BSLEDCONFIRM);
                break;
            case ACTION_ID_AGAIN_EFFECTCONFIRM:
                confirmToInvokeOp(event, ACTION_ID_AGAIN_EFFECTCONFIRM);
                break;
            // Closing the detail view needs no follow-up.
            case CLOSECALLBACKID_VIEW:
                break;
        }
    }

    /**
     * Acts only when the dialog returns a Date. It sets the matching marker, adds the formatted
     * date as var_bsled for unable or var_bsed for donothing_effect, and invokes that operation
     * again. Any other return value ends the flow with the first, cancelled pass.
     */
    private void confirmToInvokeOp(ClosedCallBackEvent event, String confirmName) {
        Object returnData = event.getReturnData();
        if (returnData instanceof Date) {
            Date date = (Date)returnData;
            String dateStr = "";
            if (null != date) {
                dateStr = SWCDateTimeUtils.formatDate(date);
            }
            OperateOption op = OperateOption.create();
            if (StringUtils.equals(confirmName, ACTION_ID_BSLEDCONFIRM)) {
                op.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                if (StringUtils.isNotBlank(dateStr)) {
                    op.setVariableValue("var_bsled", dateStr);
                }
                this.getView().invokeOperation("unable", op);
            } else if (StringUtils.equals(confirmName, ACTION_ID_AGAIN_EFFECTCONFIRM)) {
                op.setVariableValue(OPPARAM_AGAIN_EFFECT_AFTERCONFIRM, "true");
                if (StringUtils.isNotBlank(dateStr)) {
                    op.setVariableValue("var_bsed", dateStr);
                }
                this.getView().invokeOperation("donothing_effect", op);
            }

        }
    }

    /**
     * The first pass has no marker, so it is cancelled and opens the expiry-date dialog with an
     * empty minimum date. The second pass stores a uniqueKey and begins an unable event, unless
     * the option already holds one.
     */
    private void beforeUnable(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        RefObject<String> confirm = new RefObject<>();
        OperateOption option = formOperate.getOption();
        if (!option.tryGetVariableValue(OPPARAM_AFTERCONFIRM, confirm)) {
            args.setCancel(true);
            String caption = String.format(Locale.ROOT,
                ResManager.loadKDString("%s维护弹框", "AdjFileList_2", "swc-hcdm-formplugin", new Object[0]),
                ResManager.loadKDString("失效日期", "AdjFileList_5", "swc-hcdm-formplugin", new Object[0]));
            String title = String.format(Locale.ROOT,
                ResManager.loadKDString("%s维护", "AdjFileList_3", "swc-hcdm-formplugin", new Object[0]),
                ResManager.loadKDString("失效日期", "AdjFileList_5", "swc-hcdm-formplugin", new Object[0]));
            String dateCaption = ResManager.loadKDString("失效日期", "AdjFileList_5", "swc-hcdm-formplugin", new Object[0]);
            String content = ResManager.loadKDString("档案到失效日期后，将自动失效且不再使用该档案的数据。", "AdjFileList_0",
                "swc-hcdm-formplugin", new Object[0]);
            String minDate = "";
            // The close callback sends the chosen date back through closedCallBack under
            // ACTION_ID_BSLEDCONFIRM.
            FormShowParameter bsledConfirmFormShowParameter = SWCShowFormServiceHelper.getDateConfirmFormShowParameter(
                caption, content, true, new CloseCallBack(this, ACTION_ID_BSLEDCONFIRM), title, dateCaption, minDate);
            this.getView().showForm(bsledConfirmFormShowParameter);
        } else {
            this.setUniqueKey(formOperate);
            if (!option.tryGetVariableValue("unableEventId", confirm)) {
                String unableEventId = adjFileApplicationService.beginEvent(EventTypeEnum.ADJFILE_UNABLE.getCode());
                formOperate.getOption().setVariableValue("unableEventId", unableEventId);
            }
        }
    }

    /**
     * Follows the same two-pass pattern as beforeUnable for the effective date. The confirmed pass
     * sets no uniqueKey and begins no event, and afterDoOperation only refreshes the list.
     */
    private void beforeAgainEffect(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        RefObject<String> confirm = new RefObject<>();
        OperateOption option = formOperate.getOption();
        if (!option.tryGetVariableValue(OPPARAM_AGAIN_EFFECT_AFTERCONFIRM, confirm)) {
            args.setCancel(true);
            String caption = String.format(Locale.ROOT,
                ResManager.loadKDString("%s维护弹框", "AdjFileList_2", "swc-hcdm-formplugin", new Object[0]),
                ResManager.loadKDString("生效日期", "AdjFileList_4", "swc-hcdm-formplugin", new Object[0]));
            String title = String.format(Locale.ROOT,
                ResManager.loadKDString("%s维护", "AdjFileList_3", "swc-hcdm-formplugin", new Object[0]),
                ResManager.loadKDString("生效日期", "AdjFileList_4", "swc-hcdm-formplugin", new Object[0]));
            String dateCaption = ResManager.loadKDString("生效日期", "AdjFileList_4", "swc-hcdm-formplugin", new Object[0]);
            String content = ResManager.loadKDString("档案到生效日期后，将自动生效且可使用该档案的数据。", "AdjFileList_1", "swc-hcdm-formplugin",
                new Object[0]);
            String minDate = "";
            FormShowParameter bsledConfirmFormShowParameter = SWCShowFormServiceHelper.getDateConfirmFormShowParameter(
                caption, content, true, new CloseCallBack(this, ACTION_ID_AGAIN_EFFECTCONFIRM), title, dateCaption, minDate);
            // The chosen date comes back through closedCallBack under
            // ACTION_ID_AGAIN_EFFECTCONFIRM.
            this.getView().showForm(bsledConfirmFormShowParameter);
        }
    }

    private void clickNumber(HyperLinkClickArgs args) {
        // Cancels the default link handling and opens the file view for the focused row's primary
        // key instead.
        args.setCancel(true);
        BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        Long pkId = (Long)list.getFocusRowPkId();
        this.openSalaryAdjFile(pkId);
    }

    private void openSalaryAdjFile(Long pkId) {
        // Builds the file view form in a new tab. It passes the file id as a string, the
        // history-page flag when present, and the file's current status looked up by id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcdm_adjsalaryfileview");
        // 新页签
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("key_custom_param_fileid", String.valueOf(pkId));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (ObjectUtils.isNotEmpty(customParams.get("isHistoryPage"))) {
            showParameter.setCustomParam("isHistoryPage",
                customParams.get("isHistoryPage"));
        }
        // 获取当前调薪档案状态，传给调薪档案视图
        String adjFileStatu = SalaryAdjFileServiceHelper.getAdjFileStatuByFileId(String.valueOf(pkId));
        showParameter.setCustomParam("status", adjFileStatu);
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACKID_VIEW));
        // The page id joins this page id and the pk as text; for example, "abc" and 123 give
        // "abc123". Opening the same file again from this list therefore yields the same page id.
        showParameter.setPageId(this.getView().getPageId() + pkId);
        String adjFileCaption = AdjFileFormHelper.getAdjFileCaption(pkId);
        // The looked-up caption is used only when non-empty; otherwise the form keeps its default
        // caption.
        if (SWCStringUtils.isNotEmpty(adjFileCaption)) {
            showParameter.setCaption(adjFileCaption);
        }
        this.getView().showForm(showParameter);
    }

    private void openAddNewPage(boolean isPrimary) {
        // Opens an 890×422 modal add-new form for the file entity, carrying the primary-job flag.
        // It uses a different permission item id from the one this list uses.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hcdm_adjfileinfo");
        StyleCss css = new StyleCss();
        css.setWidth("890px");
        css.setHeight("422px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        // 传递主任职标识
        showParameter.setCustomParam("key_custom_param_isprimary", isPrimary);
        // 设置权限项
        showParameter.setPermissionItemId("47156aff000000ac");
        // On close, closedCallBack reopens the saved file by the id the form returns.
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACKID_ADDNEW));
        // 设置HRCOREBASE相关参数
        showParameter.setCustomParam("customHREntityNumber", "hcdm_adjfileinfo");
        showParameter.setCustomParam("customHRPermItemId", "47156aff000000ac");
        showParameter.setCustomParam("customStatus", OperationStatus.ADDNEW.name());
        this.getView().showForm(showParameter);
    }

    private void openAdjFileImportStart(FormOperate formOperate) {
        // 校验导入权限QXX0020
        Long userId = RequestContext.get().getCurrUserId();
        // 是否超级管理员和租户管理员权限
        boolean superUser = SWCPermissionServiceHelper.isSuperUser();
        // 是否拥有QXX0020权限项
        boolean hasPermByPermItemNum = SWCPermissionServiceHelper.hasPermByPermItemNum(userId, "0VO5EV13=I9W",
            "hcdm_adjfileinfo", "QXX0020");
        if (superUser || hasPermByPermItemNum) {
            IFormView view = this.getView();
            FormShowParameter showParam = (FormShowParameter)view.getFormShowParameter();
            // These params become the whole custom-param map of the import form through
            // setCustomParams.
            Map<String, Object> params = new HashMap<String, Object>(6);
            // 应用的id
            params.put("ServiceAppId", showParam.getServiceAppId());
            params.put("CheckRightAppId", "hcdm");
            // 导入对应的单据
            params.put("BillFormId", ((ListShowParameter)showParam).getBillFormId());
            // 导入模板的名称
            params.put("ListName", showParam.getCaption());
            params.put("OperateKey", "donothing_bar_import");
            params.put("BillTypeId", ((ListShowParameter)showParam).getBillTypeId());
            // 导入插件
            params.put("ImportPlugin", AdjFileBatchImportPlugin.class.getName());
            // 定制重载下载模板插件
            params.put("CustPlugin", AdjFileDownloadTemplatePlugin.class.getName());
            // 权限项
            params.put("PermissionItemId", formOperate.getPermissionItemId());
            // 基础业务实体id
            String realPermissionEntityId =
                StringUtils.isNotBlank(formOperate.getPermissionEntityId()) ? formOperate.getPermissionEntityId()
                    : formOperate.getEntityId();
            params.put("RealPermissionEntityId", realPermissionEntityId);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hcdm_adjfileimptstart");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(params);
            // Links the import form to this list's page as its parent.
            showParameter.setParentPageId(view.getFormShowParameter().getPageId());

            // 设置客户化插件
            showParameter.addCustPlugin(AdjFileBaseImportStartPlugin.class.getName());
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Builds the key from the page id and a random UUID, so each run gets a distinct key. The
     * variables map is read only for the two log lines, and a null map becomes empty for logging.
     */
    private void setUniqueKey(FormOperate formOperate) {
        OperateOption operateOption = formOperate.getOption();
        String uniqueKey = this.getView().getPageId() + UUID.randomUUID().toString();
        operateOption.setVariableValue("uniqueKey", uniqueKey);
        Map<String, String> variables = operateOption.getVariables();
        variables = variables == null ? new HashMap<>(0) : variables;
        logger.info("AdjFileList.setUniqueKey: the variables is {}", variables.toString());
        logger.info("AdjFileList.setUniqueKey: the blsed value is {}, and the uniqueKey is {}",
            variables.get("var_bsled"), variables.get("uniqueKey"));
    }

    /**
     * Reopens the exported xlsx and hides each column whose first-row title matches, then writes
     * the workbook back over the same file. Any failure, such as a missing first row or a non-text
     * header cell, is logged and swallowed, so the handler returns normally.
     */
    public void afterExportFile(ExportFileEvent event) {
        File file = event.getFile();
        if (file != null) {
            try (FileInputStream fis = new FileInputStream(file)) {
                Workbook wb = new XSSFWorkbook(fis);
                // 获取第一个工作簿
                Sheet sheet = wb.getSheetAt(0);
                // 获得第一行
                Row titleRow = sheet.getRow(0);
                // getLastCellNum is one past the last cell index, or -1 for an empty row, in which
                // case the loop does not run.
                int cellNum = titleRow.getLastCellNum();
                List<Integer> hiddenColumnList = new ArrayList<>();
                for (int i = 0; i < cellNum; i++) {
                    // 遍历读第一行标题
                    Cell cell = titleRow.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                    String titleValue = cell.getStringCellValue();
                    // hiddenCloumnList has one entry, so allMatch is just an equality check
                    // against that title.
                    Boolean isMatch = hiddenCloumnList.stream().allMatch(obj -> obj.equals(titleValue));
                    if (isMatch) {
                        hiddenColumnList.add(i);
                    }
                }
                for (Integer hiddenColumn : hiddenColumnList) {
                    sheet.setColumnHidden(hiddenColumn, true);
                }

                // XSSFWorkbook has already read the whole input at construction, so the same file
                // can be reopened for writing here.
                FileOutputStream out = new FileOutputStream(file);
                wb.write(out);
                wb.close();
                out.close();
            } catch (Throwable ex) {
                logger.error(ex);
            }
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // On the history page, hides the filter scheme view and the normal toolbar items that
        // createBillListHisBtnBar does not delete.
        super.afterBindData(eventObject);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (ObjectUtils.isNotEmpty(customParams.get("isHistoryPage"))) {
            // 隐藏方案及操作
            getView().setVisible(Boolean.FALSE, new String[] {"schemefilterview"});
            getView().setVisible(Boolean.FALSE,
                new String[] {"tblnew", "tblsubmit", "tblaudit", "bar_import", "tbldel", "baritemap2", "tblrefresh",
                    "tblclose", "revisionrecord", "recordimport"});
        }
    }

    /**
     * 是否从二开历史版本列表进来的
     */
    private boolean isFromHisList() {
        // Any non-empty isHistoryPage value counts, the same test used in the other isHistoryPage
        // checks of this list.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return ObjectUtils.isNotEmpty(customParams.get("isHistoryPage"));
    }

    /**
     * 历史版本页面替换工具栏【按钮】
     */
    private void createBillListHisBtnBar() {
        // Returns quietly when the toolbar control is absent.
        IFormView view = this.getView();
        boolean isHisList = this.isFromHisList();
        if (isHisList) {
            Container toolBar = (Container)view.getControl("toolbarap");
            if (toolBar == null) {
                return;
            }
            getView().setVisible(Boolean.FALSE, new String[] {"tblrefreshhis", "tblclosehis"});
            // The deleted keys include export, exportdetails, baritemap_refresh and
            // tblclosehisnew, the same keys added below, so a rebuild never leaves duplicates.
            toolBar.deleteControls(new String[] {"tblsubmit", "tblaudit", "tblrefreshhis", "tblclosehis", "export",
                "exportdetails", "baritemap_refresh", "tblclosehisnew"});
            // Buttons are added in list order: export, export details, refresh, exit.
            List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
            // 导出数据
            this.genExportBtn(items);
            // 刷新
            this.genRefreshBtn(items);
            // 退出
            this.genCloseBtn(items);
            toolBar.addControls(items);
        }
    }

    /**
     * 历史版本二开页面按钮：导出数据、查看导出结果
     */
    private void genExportBtn(List<Map<String, Object>> items) {
        // 导出数据
        BarItemAp confirmChangeBtn = new BarItemAp();
        // Its operation key matches an entry in the history-page allow list of beforeDoOperation,
        // so the click is not cancelled there.
        confirmChangeBtn.setKey("export");
        confirmChangeBtn
            .setName(new LocaleString(ResManager.loadKDString("导出数据", "AdjFileList_12", "swc-hcdm-formplugin", new Object[0])));
        confirmChangeBtn.setOperationKey("exportlistbyselectfields");
        items.add(confirmChangeBtn.createControl());
        // 查看导出结果
        BarItemAp exportdetailsBtn = new BarItemAp();
        exportdetailsBtn.setKey("exportdetails");
        exportdetailsBtn
            .setName(new LocaleString(ResManager.loadKDString("查看导出结果", "AdjFileList_13", "swc-hcdm-formplugin", new Object[0])));
        // exportdetails is also on the allow list, so this button works on the history page.
        exportdetailsBtn.setOperationKey("exportdetails");
        items.add(exportdetailsBtn.createControl());
    }

    /**
     * 历史版本页面按钮：刷新
     */
    private void genRefreshBtn(List<Map<String, Object>> items) {
        // 刷新
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("baritemap_refresh");
        insertDataBtn.setName(new LocaleString(ResManager.loadKDString("刷新", "AdjFileList_9", "swc-hcdm-formplugin", new Object[0])));
        // refresh is on the history-page allow list.
        insertDataBtn.setOperationKey("refresh");
        items.add(insertDataBtn.createControl());
    }

    /**
     * 历史版本页面按钮：退出
     */
    private void genCloseBtn(List<Map<String, Object>> items) {
        // 退出
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("tblclosehisnew");
        closeBtn.setName(new LocaleString(ResManager.loadKDString("退出", "AdjFileList_10", "swc-hcdm-formplugin", new Object[0])));
        // close is on the history-page allow list, so this is the exit path on that page.
        closeBtn.setOperationKey("close");
        items.add(closeBtn.createControl());
    }
}
