/*
 * An abstract base plugin for salary adjustment report forms that narrows every lookup list the
 * user opens to the data their permissions allow. It builds an AdjDetailRptList to stand in for
 * the designed report list and registers itself as the lookup listener on the basedata fields and
 * on the filter grid. Both beforeF7Select overloads run the same permission lookups and then add
 * query filters chosen by the field's name. Clicking the display label or image opens a scheme
 * management form, and closing that form re-applies the selected display scheme. Subclasses supply
 * the scheme form parameters and can reuse the query check and the message display.
 */
package kd.swc.hcdm.formplugin.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.swc.hcdm.business.report.AdjDetailReportDisplayHelper;
import kd.swc.hcdm.business.validator.ValidatorAdapter;
import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hcdm.business.validator.bean.ValidatorTree;
import kd.swc.hcdm.common.entity.report.AdjFileReportEntity;
import kd.swc.hcdm.formplugin.report.control.AdjDetailRptList;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 薪酬调整-薪酬调整统计基类
 */
public abstract class AdjRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, BeforeFilterF7SelectListener {

    private static final Log logger = LogFactory.getLog(AdjRptFormPlugin.class);

    /**
     * Action id passed to the CloseCallBack in openScmForm; closedCallBack compares the closing
     * event's action id with it to tell that the scheme form was the one closed.
     */
    protected static final String CALL_BACK_SHEME = "close_call_back_actionid_sheme";

    // 定义实体标识，便于调用不同权限的功能
    protected static final String entityNumber = "hcdm_adjrecordrptqentity";

    /**
     * Marks "reportlistap" as a custom control, the same key buildCustomerReport assigns to the
     * AdjDetailRptList it creates.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls(new String[]{"reportlistap"});
    }


    @Override
    public void exportInitialize(ReportExportInitializeEvent event) {
        // Delegates unchanged so subclasses can override this export hook while keeping the base
        // behaviour.
        super.exportInitialize(event);
    }

    /**
     * 预处理导出数据
     */
    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns,data,numberFormatProvider);
    }

    /**
     * Both the label and the image are registered, so a click on either reaches click and opens
     * the scheme form.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        this.addClickListeners(new String[]{"lbl_display", "imgdisplay"});
        this.setF7SelectListener();
        FilterGrid filterGrid = this.getControl("filtergridap");
        // Lookups opened from the filter grid reach the BeforeFilterF7SelectEvent overload, while
        // basedata fields reach the BeforeF7SelectEvent one.
        filterGrid.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterBindData(EventObject eventObject) {
        // Runs after data binding so subclasses can adjust the filter grid once its values are in
        // place; the base hook does nothing.
        this.formatFilterGrid();
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
    }

    /**
     * 构建自定义报表列表控件
     */
    protected  AdjDetailRptList buildCustomerReport() {
        // Builds the replacement list and copies the plugin class name and client rules from the
        // designed ReportList keyed "reportlistap". If no such control is found, the list is
        // returned with only its sequence, view and key settings.
        AdjDetailRptList reportList = new AdjDetailRptList();
        //显示序号
        reportList.setShowSeq(true);
        //设置视图
        reportList.setView(this.getView());
        //设置控件key
        reportList.setKey("reportlistap");
        // 控件
        FormRoot rootControl = (FormRoot) this.getView().getRootControl();
        List<Control> items = rootControl.getItems();
        // Only direct children of the form root are searched, so a "reportlistap" nested inside
        // another container would not be found.
        for (Control item : items) {
            // 获取报表入口
            if (!"reportlistap".equals(item.getKey())) {
                continue;
            }
            ReportList oldReport = (ReportList) item;
            // 不显示报表设置按钮
            reportList.setHasSettingRow(false);
            // Copying the plugin class name keeps the same report query plugin running behind the
            // new list.
            reportList.setReportPluginClassName(oldReport.getReportPluginClassName());
            // 客户端事件触发规则
            reportList.setClientRules(oldReport.getClientRules());
            if (reportList != null) {
                // The cast requires the view's FormViewPluginProxy service to be a
                // ReportViewPluginProxy; the listener forwards package data events to it so report
                // plugins still receive them.
                ReportViewPluginProxy service = (ReportViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
                // 设置打包数据监听,用于回调触发
                reportList.addPackageDataListener(service::firePackageData);
            }
            // Stops at the first matching control.
            break;
        }
        return reportList;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 已选组织的主键集合
        DynamicObjectCollection orgCollection = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        // Collects the ids of the orgs already chosen in the multi-select "org" field, reading
        // each row's referenced record through "fbasedataid". Only the salarystditem case uses
        // this list.
        List<Long> orgIdList = Lists.newArrayListWithExpectedSize(10);
        if (!SWCListUtils.isEmpty(orgCollection)) {
            List<Long> orgList = orgCollection.stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            orgIdList.addAll(orgList);
        }

        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        // The property name picks the branch in the switch below, and names with no case get no
        // extra filter.
        String name = event.getProperty().getName();
        // 获取当前用户是否拥有超级权限
        boolean superUser = SWCPermissionServiceHelper.isSuperUser();
        // 获取当前用户拥有的组织
        String appId = "0VO5EV13=I9W";
        String permItemId = "47150e89000000ac";
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28", appId, entityNumber, permItemId);
        // Filters added to this parameter's list narrow the rows the lookup list will show.
        ListFilterParameter qFilters = formShowParameter.getListFilterParameter();
        switch (name) {
            // Display schemes are limited to shared ones or those created by the current user,
            // with the most recently modified listed first.
            case "displayscheme":
                QFilter filter = new QFilter("sharescheme", "=", true);
                filter.or(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
                qFilters.getQFilters().add(filter);
                qFilters.setOrderBy("modifytime desc");
                break;
            case "empgroup":
                // 获取当前租户相关的薪酬福利档案组的主键集合
                List<Long> empgoupIds = (List<Long>) SWCMServiceUtils.invokeHRMPService("hbss",
                        "IHBSSService", "getEmpgroupByAppNumber",
                        new Object[]{"hcdm"});
                QFilter qFilter = new QFilter("id", "in", empgoupIds);
                qFilters.getQFilters().add(qFilter);
                if (!superUser) {
                    Set<Long> empgrpSet = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(appId, "hcdm_adjrecordrptqentity", permItemId);
                    // A null set adds no extra restriction.
                    if (empgrpSet != null) {
                        QFilter empFilter = new QFilter("id", "in", empgrpSet);
                        qFilters.getQFilters().add(empFilter);
                    }
                }
                break;
            case "salarystditem":
                // Standard items must have a biztype containing "1". Without all-org permission,
                // the orgs used are the selected orgs that are also permitted, or all permitted
                // orgs when none are selected; for example, selected {1,2} and permitted {2,3}
                // give {2}.
                qFilters.getQFilters().add(new QFilter("biztype", "like", "%1%"));
                // 处理当前拥有的权限
                if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
                    List<Long> intersections = Lists.newArrayListWithExpectedSize(10);
                    if (!SWCListUtils.isEmpty(orgIdList)) {
                        intersections.addAll(orgIdList.stream()
                            .filter(item -> permOrgs.getHasPermOrgs().contains(item))
                            .collect(Collectors.toList()));
                    } else {
                        intersections.addAll(permOrgs.getHasPermOrgs());
                    }
                    // Builds the base data usage filter for "hsbs_standarditem" over the org list;
                    // a null result adds nothing.
                    QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_standarditem", intersections, true);
                    if (orgFilter != null) {
                        qFilters.getQFilters().add(orgFilter);
                    }
                }
                break;
            case "stdscm":
                // 控制组织权限后的有效过滤方案
                QFilter useOrgFilter = null;
                if (!permOrgs.hasAllOrgPerm()) {
                    List<Long> hasPermOrgList = permOrgs.getHasPermOrgs();
                    useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_stdscm", hasPermOrgList, true);
                }
                if (useOrgFilter != null) {
                    qFilters.getQFilters().add(useOrgFilter);
                }
                // 控制档案权限后的权限方案
                Set<Long> stdScmSetByPermItem = SWCPermissionServiceHelper.getStdScmSetByPermItem(appId, "hcdm_adjrecordrptqentity", permItemId);
                if (stdScmSetByPermItem != null) {
                    QFilter stdScmQFilter = new QFilter("id", "in", stdScmSetByPermItem);
                    qFilters.getQFilters().add(stdScmQFilter);
                }
                break;
            // Without all-org permission, only orgs in the permitted list can be chosen.
            case "org":
                if (!permOrgs.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                    qFilters.getQFilters().add(new QFilter("id", "in", hasPermOrgs));
                }
                break;
            case "department":
                // 当前行政组织，过滤拥有权限的档案才能拥有权限的的行政组织
                if (!superUser) {
                    // 获取当前拥有权限的行政组织id
                    Set<Long> adminOrgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(appId, "hcdm_adjrecordrptqentity", permItemId, "hcdm_decadjrelperson.adminorg");
                    // 过滤当前结果的行政组织
                    if (null != adminOrgSet) {
                        qFilters.getQFilters().add(new QFilter("id", "in", adminOrgSet));
                    }
                }
                break;
            case "salaystructure":
                // useOrgFilter is declared in the stdscm case, and the switch body shares one
                // scope, so it is reset here before use. Salary structures are then narrowed the
                // same way as schemes.
                useOrgFilter = null;
                if (!permOrgs.hasAllOrgPerm()) {
                    List<Long> hasPermOrgList = permOrgs.getHasPermOrgs();
                    useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salaystructure", hasPermOrgList, true);
                }
                if (useOrgFilter != null) {
                    qFilters.getQFilters().add(useOrgFilter);
                }
                Set<Long> structSetByPermItem = SWCPermissionServiceHelper.getSalayStructureSetByPermItem(appId, "hcdm_adjrecordrptqentity", permItemId);
                if (structSetByPermItem != null) {
                    QFilter stdScmQFilter = new QFilter("id", "in", structSetByPermItem);
                    qFilters.getQFilters().add(stdScmQFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        // Adjustment file lookups show only records whose iscurrentversion is "1". A null filter
        // list is replaced by a new one and set back on the event.
        if("hcdm_adjfileinfo".equals(event.getRefEntityId())) {
            List<QFilter> qfilters = event.getQfilters();
            if(qfilters == null) {
                qfilters = new ArrayList<>(10);
            }
            qfilters.add(new QFilter("iscurrentversion","=","1"));
            event.setQfilters(qfilters);
        }
        // Grade and rank lookups are limited to one id per name through dealDedupGradeRank.
        if (SWCStringUtils.equals("hcdm_salarygradeentrytodb", event.getRefEntityId())) {
            dealDedupGradeRank(event, "hcdm_salarygradeentrytodb");
        }
        if (SWCStringUtils.equals("hcdm_rankgradeentrytodb", event.getRefEntityId())) {
            dealDedupGradeRank(event, "hcdm_rankgradeentrytodb");
        }

        // Filter grid fields arrive as dotted property paths. Paths under "hcdm_adjfileinfo" and
        // "hcdm_decadjrelperson" that mean the same thing share a case.
        String name = event.getFieldName();

        // 已选组织的主键集合
        DynamicObjectCollection orgCollection = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        List<Long> orgIdList = Lists.newArrayListWithExpectedSize(10);
        if (!SWCListUtils.isEmpty(orgCollection)) {
            List<Long> orgList = orgCollection.stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            orgIdList.addAll(orgList);
        }

        // 获取当前用户是否拥有超级权限
        boolean superUser = SWCPermissionServiceHelper.isSuperUser();
        // 获取当前用户拥有的组织
        String appId = "0VO5EV13=I9W";
        String permItemId = "47150e89000000ac";
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28", appId, entityNumber, permItemId);
        // 构建查询的组织权限，添加到查询条件
        List<QFilter> qFilterList =Lists.newArrayListWithExpectedSize(10);
        switch (name) {
            // Without all-org permission, org lookups are limited to the permitted org ids.
            case "hcdm_adjfileinfo.org.name":
            case "hcdm_decadjrelperson.org.name":
                // 当前组织，过滤拥有权限的档案才能拥有权限的的组织
                if (!permOrgs.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                    qFilterList.add(new QFilter("id", "in", hasPermOrgs));
                    event.setQfilters(qFilterList);
                }
                break;
            // Same admin org restriction as the "department" field in the other overload; super
            // users are not restricted.
            case "hcdm_adjfileinfo.empposorgrel.adminorg.name":
            case "hcdm_decadjrelperson.adminorg.name":
                // 当前行政组织，过滤拥有权限的档案才能拥有权限的的行政组织
                if (!superUser) {
                    // 获取当前拥有权限的行政组织id
                    Set<Long> adminOrgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(appId, "hcdm_adjrecordrptqentity", permItemId, "hcdm_decadjrelperson.adminorg");
                    // 过滤当前结果的行政组织
                    if (null != adminOrgSet) {
                        qFilterList.add(new QFilter("id", "in", adminOrgSet));
                    }
                }
                break;
            // Same two-step employee group restriction as the "empgroup" field.
            case "hcdm_adjfileinfo.empgroup.name":
            case "hcdm_decadjrelperson.empgroup.name":
                // 获取当前租户相关的薪酬福利档案组的主键集合
                List<Long> empgoupIds = (List<Long>) SWCMServiceUtils.invokeHRMPService("hbss",
                    "IHBSSService", "getEmpgroupByAppNumber",
                    new Object[]{"hcdm"});
                QFilter qFilter = new QFilter("id", "in", empgoupIds);
                qFilterList.add(qFilter);
                if (!superUser) {
                    Set<Long> empgrpSet = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(appId, "hcdm_adjrecordrptqentity", permItemId);
                    if (empgrpSet != null) {
                        QFilter empFilter = new QFilter("id", "in", empgrpSet);
                        qFilterList.add(empFilter);
                    }
                }
                break;
            // Unlike the stdscm field case, permOrgs is null-checked here before its org
            // permission is read.
            case "hcdm_decadjrelperson.stdscm.name":
                // 控制组织权限后的有效过滤方案
                QFilter useOrgFilter = null;
                if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
                    List<Long> hasPermOrgList = permOrgs.getHasPermOrgs();
                    useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_stdscm", hasPermOrgList, true);
                }
                if (useOrgFilter != null) {
                    qFilterList.add(useOrgFilter);
                }
                // 控制档案权限后的权限方案
                Set<Long> stdScmSetByPermItem = SWCPermissionServiceHelper.getStdScmSetByPermItem(appId, "hcdm_adjrecordrptqentity", permItemId);
                if (stdScmSetByPermItem != null) {
                    QFilter stdScmQFilter = new QFilter("id", "in", stdScmSetByPermItem);
                    qFilterList.add(stdScmQFilter);
                }
                break;
            // Same two-step narrowing as the "salaystructure" field: first the org usage filter,
            // then the permitted structure ids.
            case "hcdm_decadjrelperson.salaystructure.name":
                // 控制组织权限后的有效过滤方案
                useOrgFilter = null;
                if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
                    List<Long> hasPermOrgList = permOrgs.getHasPermOrgs();
                    useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salaystructure", hasPermOrgList, true);

                }
                if (useOrgFilter != null) {
                    qFilterList.add(useOrgFilter);
                }
                // 控制档案权限后的权限方案
                Set<Long> structSetByPermItem = SWCPermissionServiceHelper.getSalayStructureSetByPermItem(appId, "hcdm_adjrecordrptqentity", permItemId);
                if(null != structSetByPermItem){
                    QFilter stdScmQFilter = new QFilter("id", "in", structSetByPermItem);
                    qFilterList.add(stdScmQFilter);
                }
                break;
            // Repeats the biztype and org intersection logic of "salarystditem", then also limits
            // rows by country.
            case "standarditem.name":
                // 添加工资项的业务类型的过滤条件
                qFilterList.add(new QFilter("biztype", "like", "%1%"));
                // 处理当前拥有的权限
                if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
                    List<Long> intersections = Lists.newArrayListWithExpectedSize(10);
                    if (!SWCListUtils.isEmpty(orgIdList)) {
                        intersections.addAll(orgIdList.stream()
                            .filter(item -> permOrgs.getHasPermOrgs().contains(item))
                            .collect(Collectors.toList()));
                    } else {
                        intersections.addAll(permOrgs.getHasPermOrgs());
                    }
                    QFilter standardItemFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_standarditem", intersections, true);
                    if (null != standardItemFilter) {
                        qFilterList.add(standardItemFilter);
                    }
                }
                // 权限必须控制标准项的国家
                Set<Long> countrySet = SWCPermissionServiceHelper.getCountrySetByPermItem("0VO5EV13=I9W", "hcdm_adjrecordrptqentity", "47150e89000000ac");
                if (null != countrySet) {
                    QFilter filter = new QFilter("country", "in", countrySet);
                    filter.or(new QFilter("areatype", "=", "1"));
                    qFilterList.add(filter);
                }
                break;
            // Adjustment reasons are limited by org usage over all permitted orgs, not over the
            // selected ones.
            case "salaryadjrsn.name":
                if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
                    QFilter salaryAdjustRsnQFilter = SWCPermissionServiceHelper
                        .getBaseDataFilter("hsbs_salaryadjustrsn", permOrgs.getHasPermOrgs(), true);
                    if (null != salaryAdjustRsnQFilter) {
                        qFilterList.add(salaryAdjustRsnQFilter);
                    }
                }
                break;
            // The country lookup shows only the permitted country ids.
            case "hcdm_decadjrelperson.country.name":
                // 权限必须控制标准项的国家
                Set<Long> countrySet2 = SWCPermissionServiceHelper.getCountrySetByPermItem("0VO5EV13=I9W", "hcdm_adjrecordrptqentity", "47150e89000000ac");
                if (null != countrySet2) {
                    QFilter filter = new QFilter("id", "in", countrySet2);
                    qFilterList.add(filter);
                }
            break;
            // Countries here come from the "hcdm_adjfileinfo" entity rather than the report
            // entity. This case has no break, but it falls into default, which only breaks.
            case "frequency.name":
                // 获取当前用户有权限的国家主键
                Set<Long> countrySet3 = SWCPermissionServiceHelper.getCountrySetByPermItem("0VO5EV13=I9W", "hcdm_adjfileinfo", "47150e89000000ac");
                if (null != countrySet3) {
                    qFilterList.add(new QFilter("country", "in", countrySet3));
                }
            default:
                break;
        }

        // Appended only when the switch produced filters; an empty list leaves the event's filters
        // as set earlier in this method.
        if(CollectionUtils.isNotEmpty(qFilterList)) {
            event.getQfilters().addAll(qFilterList);
        }
    }


    /**
     * Loads id and name for every row of the given entity with no filter, and keeps the first id
     * met for each name through putIfAbsent. For example, rows (10,"A"), (11,"A"), (12,"B") read
     * in that order keep ids 10 and 12, so each name appears once in the lookup.
     */
    private void dealDedupGradeRank(BeforeFilterF7SelectEvent event, String entityId){
        List<QFilter> qfilters = event.getQfilters();
        if (qfilters == null) {
            qfilters = new ArrayList<>(10);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
        final DynamicObject[] rows = helper.query("id, name", new QFilter[0]);
        Map<String, Long> dataMap = new HashMap<>(16);
        for (DynamicObject row : rows) {
            dataMap.putIfAbsent(row.getString("name"), row.getLong("id"));
        }
        // If the entity has no rows, the "in" filter gets an empty collection.
        qfilters.add(new QFilter("id", "in", dataMap.values()));
        event.setQfilters(qfilters);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        final String actionId = event.getActionId();
        // Other close callbacks are ignored; only the scheme form's close triggers a scheme
        // refresh.
        if(CALL_BACK_SHEME.equals(actionId)) {
            doUpdateScheme();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source's key decides the action; label and image share one case.
        final String key = ((Control) evt.getSource()).getKey();
        switch(key) {
            case "lbl_display":
            case "imgdisplay":
                openScmForm();
                break;
            default:
                break;
        }
    }

    /**
     * 打开方案管理列表界面
     */
    private void openScmForm() {
        // The subclass decides which scheme form opens. The close callback carries CALL_BACK_SHEME
        // so closedCallBack can recognise it.
        FormShowParameter param = getScmFormShowParameter();
        param.setCloseCallBack(new CloseCallBack(this,CALL_BACK_SHEME));
        this.getView().showForm(param);
    }

    /**
     * Returns the show parameters for the scheme management form that openScmForm opens.
     */
    protected abstract FormShowParameter getScmFormShowParameter();

    private void doUpdateScheme() {
        // Reads the current scheme, clears the field, then sets the same id back, so re-assigning
        // the id goes from null to a value rather than to the same value. If no scheme was
        // selected, the field simply stays empty.
        DynamicObject displayScheme = (DynamicObject) this.getModel().getValue("displayscheme");
        this.getModel().setValue("displayscheme",null);
        if(displayScheme!=null) {
            this.getModel().setValue("displayscheme", displayScheme.getLong("id"));
        }
    }

    /**
     * 格式化filtergrid
     */
    protected void formatFilterGrid() {
    }


    /**
     * 验证查询条件
     */
    protected boolean originalVerify(ReportQueryParam queryParam) {
        // Reads org, display scheme, start and end dates and salary structure from the filter as
        // strings and wraps them in an AdjFileReportEntity for validation.
        FilterInfo filterInfo = queryParam.getFilter();
        String org = filterInfo.getString("org");
        String scheme = filterInfo.getString("displayscheme");
        String startDate = filterInfo.getString("date_startdate");
        String endDate = filterInfo.getString("date_enddate");
        String salayStructure = filterInfo.getString("salaystructure");
        AdjFileReportEntity data = new AdjFileReportEntity(scheme,org,startDate,endDate,salayStructure);
        ValidateContext<AdjFileReportEntity> validateContext = new ValidateContext<>(data);
        // The helper builds the validator tree for this context, and the adapter runs it, putting
        // its results into validateContext.
        ValidatorTree validatorTree = AdjDetailReportDisplayHelper.getAdjFileRptQueryValidatorTree(validateContext);
        ValidatorAdapter adpter = ValidatorAdapter.build(validateContext, validatorTree);
        adpter.validate();
        List<ValidateResult> results  = validateContext.getResults();
        // Stops at the first failed result, so only that result's messages are shown before
        // returning false. True is returned when every result passes or there are none.
        for(ValidateResult result:results) {
           if(!result.isSuccess()) {
               showErrorMsg(result);
               return false;
           }
        }
        return true;
    }

    protected void showErrorMsg(ValidateResult result) {
        // Picks the kind of message by level: FatalError shows error notifications, Error and
        // Warning show tips, and Info shows plain messages, one per string. Any other level shows
        // nothing.
        final ErrorLevel level = result.getLevel();
        final List<String> errorList = result.getErrorList();
        switch(level) {
            case FatalError:
                errorList.forEach(str->this.getView().showErrorNotification(str));
                break;
            case Error:
            case Warning:
                errorList.forEach(str->this.getView().showTipNotification(str));
                break;
            case Info:
                errorList.forEach(str->this.getView().showMessage(str));
                break;
            default:
                break;
        }
    }

    /**
     * Registers this plugin on each of nine basedata fields that exist on the form, skipping any
     * that are absent so subclass forms can leave fields out. "company" and "person" have no case
     * in beforeF7Select, so their lookups get no added filter.
     */
    private void setF7SelectListener() {
        BasedataEdit org = this.getControl("org");
        if(org!=null) {
            org.addBeforeF7SelectListener(this);
        }
        BasedataEdit empGroup = this.getControl("empgroup");
        if(empGroup!=null) {
            empGroup.addBeforeF7SelectListener(this);
        }

        BasedataEdit company = this.getControl("company");
        if(company!=null) {
            company.addBeforeF7SelectListener(this);
        }

        BasedataEdit stdScm = this.getControl("stdscm");
        if(stdScm!=null) {
            stdScm.addBeforeF7SelectListener(this);
        }

        BasedataEdit person = this.getControl("person");
        if(person!=null) {
            person.addBeforeF7SelectListener(this);
        }

        BasedataEdit displayScheme = this.getControl("displayscheme");
        if (displayScheme != null) {
            displayScheme.addBeforeF7SelectListener(this);
        }

        BasedataEdit item = this.getControl("salarystditem");
        if (item != null) {
            item.addBeforeF7SelectListener(this);
        }

        BasedataEdit department = this.getControl("department");
        if (department != null) {
            department.addBeforeF7SelectListener(this);
        }

        BasedataEdit structure = this.getControl("salaystructure");
        if (structure != null) {
            structure.addBeforeF7SelectListener(this);
        }
    }



}
