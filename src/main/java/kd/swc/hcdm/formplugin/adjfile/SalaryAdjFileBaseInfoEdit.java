/*
 * Drives the basic-information page of a salary adjustment file. It narrows F7 pickers using the
 * record's current values and permission sets, and reacts to field changes by reloading the chosen
 * person's job assignment, escrow flag, admin organisation and salary system. A person change that
 * replaces an existing one needs the user to confirm: showConfirm stores the old and new ids in
 * the page cache, and confirmCallBack reads them back to restore the old person or apply the new
 * one. Operations set or clear a flag in the parent view's page cache. Successful saves either
 * return the new id to the parent and close, or reload this page and refresh the summary view. In
 * add-new status, beforeBindData sets the primary/part-time type from a show parameter and adjusts
 * panel layout.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCacheHelper;
import kd.swc.hcdm.business.salaryadjfile.SalaryAdjFileHelper;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.common.enums.AdjFileDataSourceEnum;
import kd.swc.hcdm.common.enums.AdjFileTypeEnum;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 薪酬福利档案——基本信息编辑
 */
public class SalaryAdjFileBaseInfoEdit extends AbstractSalaryAdjFileBaseEdit
    implements BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent> {

    /** 企业*/
    private static final String EMPGROUP = "empgroup";
    
    /** 行政组织*/
    private static final String ADMINORG = "assoadminorg";
    
    /** 任职人员*/
    private static final String POSITION_PERSON = "personfield";

    private static final String SAVE_AFTERAUDIT = "saveafteraudit";
    /**
     * Looked up once per plugin instance and used only by accept, to find the salary standard
     * versions attached to the current file.
     */
    private AdjFileApplicationService adjFileApplicationService = DomainFactory
        .getInstance(AdjFileApplicationService.class);

    /**
     * Page-cache key set to "true" just before an add-new save closes the view, and read back in
     * beforeClosed.
     */
    private static final String IS_CONTINUE_CLOSE = "is_continue_close";

    /**
     * Ties the person-change confirmation raised in showConfirm to its handling branch in
     * confirmCallBack.
     */
    private static final String CALLBACKID_CONTINUE_UPDATEPERSON = "callbackid_continue_updateperson";

    private static Log logger = LogFactory.getLog(SalaryAdjFileBaseInfoEdit.class);

    private static final String IS_SET_OLD_VALUE = "isSetToOldValue";
    /**
     * Toolbar control key: it gets a click listener in registerListener and is hidden in add-new
     * status by opButtonControl.
     */
    private static final String KEY_ADVYOOLBAR = "advtoolbar";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {KEY_ADVYOOLBAR});
        // Each key here is fetched as a BasedataEdit control and gets this plugin as its before-F7
        // listener, so these pickers are filtered in beforeF7Select.
        ArrayList<String> basedataEditList =
            Lists.newArrayList(EMPGROUP, "salaystructure", "stdscm", "depempmodify", "position", "country");
        registerBeforeF7ForBasedataEdit(basedataEditList);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Picks the filtering rule by the name of the field whose picker is opening; names not
        // listed keep the platform's default list.
        IDataEntityProperty property = event.getProperty();
        List<QFilter> qFilters = event.getCustomQFilters();
        switch (property.getName()) {
            case EMPGROUP:
                // Enterprise groups allowed for the hcdm application come from a remote HR
                // service, and the picker is limited to those ids; the filter is added only when
                // the event supplies a filter list.
                List<Long> empgoupIds = (List<Long>)SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService",
                    "getEmpgroupByAppNumber", new Object[] {"hcdm"});
                QFilter qFilter = new QFilter("id", "in", empgoupIds);
                if (qFilters != null) {
                    qFilters.add(qFilter);
                }
                break;
            case "salaystructure":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                long countryId = dataEntity.getLong("country.id");
                // The salary structure list depends on the management country, so with no country
                // chosen (country.id reads 0) the picker is cancelled and a tip asks for the
                // country first.
                if (countryId != 0) {
                    QFilter filter = new QFilter("country.id", "=", countryId);
                    if (qFilters != null) {
                        qFilters.add(filter);
                    }
                } else {
                    event.setCancel(true);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择薪酬管理属地。", "SalaryAdjFileAddNewPlugin_4", "swc-hcdm-formplugin"));
                }
                break;
            case "depempmodify":
                // Person picker: the primary/part-time flag from the show parameter, plus the
                // admin organisations the user may act on for this permission item; a null
                // permission set adds no admin-org condition.
                QFilter qFilter1 = getPrimaryQFilter();
                // 权限
                Set<Long> assoadminorgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("0VO5EV13=I9W",
                    "hcdm_adjfileinfo", "47156aff000000ac", ADMINORG);
                if (null != assoadminorgSet) {
                    qFilter1.and(new QFilter("hrpi_empposorgrel.adminorg.id", "in", assoadminorgSet));
                }
                event.addCustomQFilter(qFilter1);
                break;
            case "position":
                // 根据「人员」过滤
                Long employeeId = this.getModel().getDataEntity().getLong("employee.id");
                QFilter qFilter2 = new QFilter("employee.id", "=", employeeId);
                // In add-new status the primary flag comes from the show parameter, because the
                // model flag may not be set yet; otherwise the saved isprimary value is matched as
                // the string "1" or "0".
                if (OperationStatus.ADDNEW.equals(this.getOperationStatus())) {
                    qFilter2.and(getPrimaryQFilter());
                } else {
                    // isprimary取值判断
                    String isPrimary = this.getModel().getDataEntity().getBoolean("isprimary") ? "1" : "0";
                    qFilter2.and(new QFilter("hrpi_empposorgrel.isprimary", "=", isPrimary));
                }
                // The position picker itself never opens; openDepartmentPerson cancels it and
                // opens the person-field picker with this filter instead, so choosing a position
                // means choosing a job assignment.
                openDepartmentPerson(event, qFilter2, POSITION_PERSON);
                break;
            case "stdscm":
                addStdScmPermFilter(event);
                break;
            case "country":
                addCountryPermFilter(event);
                break;
            default:
        }
    }

    private OperationStatus getOperationStatus() {
        // Status comes from the show parameter the view was opened with, not from the model.
        return this.getView().getFormShowParameter().getStatus();
    }

    private QFilter getPrimaryQFilter() {
        // The flag is compared as "1" or "0", built by getIsPrimary from the show parameter.
        return new QFilter("hrpi_empposorgrel.isprimary", "=", this.getIsPrimary());
    }

    private String getIsPrimary() {
        return isPrimary() ? "1" : "0";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Keeps the parent view's "hcdm_adjfileinfo" page-cache flag in step with the page mode:
        // edit sets it, while saves and donothing_cancel remove it. Other operations leave it as
        // it is.
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // 如果是需要刷新的操作：保存、修改
        switch (operateKey) {
            case "formsave":
            case "save":
            case "saveafteraudit":
                setOrRemoveAdjFileCache(false);
                break;
            case "edit":
                setOrRemoveAdjFileCache(true);
                break;
            case "donothing_cancel":
                setOrRemoveAdjFileCache(false);
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After the shared handling in the base class: edit locks "bsled"; a successful save or
        // save-and-submit also updates the page and the summary view.
        super.afterDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            case "edit":
                this.getView().setEnable(false, new String[] {"bsled"});
                break;
            case "save":
                // 刷新总览页
                if (null != operationResult && operationResult.isSuccess()) {
                    String customStatus =
                        (String)this.getView().getFormShowParameter().getCustomParam("customStatus");
                    // When the page was opened with customStatus "ADDNEW", the saved id is handed
                    // to the parent before closing, and the close flag is cached first so
                    // beforeClosed can see why the view is closing.
                    if ("ADDNEW".equals(customStatus)) {
                        this.getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
                        this.getView().getPageCache().put(IS_CONTINUE_CLOSE, "true");
                        this.getView().close();
                    } else {
                        refreshSummaryPage();
                    }
                }
                break;
            case "saveafteraudit":
                // 保存并提交，保存、提交成功后，刷新列表页
                if (null != operationResult && operationResult.isSuccess()) {
                    // Save-and-submit may leave the page holding a different record, so the page
                    // reloads the pk id that the operation put in its "currentPkId" option before
                    // the summary view is refreshed.
                    Object currentPkId = source.getOption().getVariableValue("currentPkId", null);
                    refreshCurrentPage(currentPkId);
                    refreshSummaryPage();
                }
                break;
            default:
        }
    }

    private void refreshSummaryPage() {
        // The summary view's page id is kept by AdjFileCacheHelper and looked up under the parent
        // view. If that view is not open, nothing happens. sendFormAction pushes the refresh
        // operation's output to that other view's client.
        IFormView summaryView = this.getView().getParentView().getView(AdjFileCacheHelper.getSummaryPageCache());
        if (summaryView != null) {
            summaryView.invokeOperation("refresh");
            getView().sendFormAction(summaryView);
        }
    }

    private void refreshCurrentPage(Object newPkId) {
        // A null id leaves the page untouched. Otherwise the id is written into the show parameter
        // and cached, so later requests to this view rebuild it for the new record, and then the
        // data is loaded.
        if (newPkId == null) {
            return;
        }
        BaseView view = (BaseView)this.getView();
        BaseShowParameter showParameter = (BaseShowParameter)view.getFormShowParameter();
        showParameter.setPkId(newPkId);
        view.cacheFormShowParameter();
        view.load(newPkId);
    }

    private void setOrRemoveAdjFileCache(Boolean cacheFlag) {
        // The flag lives in the parent view's page cache, not this one, so it can be read on the
        // parent side after this page closes.
        IFormView parentView = this.getView().getParentView();
        SWCPageCache pageCache = new SWCPageCache(parentView);
        if (cacheFlag) {
            pageCache.put("hcdm_adjfileinfo", Boolean.TRUE);
        } else {
            pageCache.remove("hcdm_adjfileinfo");
        }
    }

    private void updatePersonInfo(Long depempId, Long personId, Long employeeId) {
        // A depemp id of 0 means the person was cleared (propertyChanged maps a null selection to
        // 0L), so only the person-related fields are emptied and position is locked.
        if (depempId == 0) {
            clearPersonRelValue();
            return;
        }
        // Manual entry is recorded as the data source. person and employee are set even if the
        // assignment lookup below finds nothing, because only clearPersonRelValue runs on an empty
        // result, and it does not touch them.
        this.getModel().setValue("datasource", AdjFileDataSourceEnum.MANUAL.getCode());
        this.getModel().setValue("person", personId);
        this.getModel().setValue("employee", employeeId);
        this.getView().setEnable(true, new String[] {"position"});
        // 查询所选人员的任职经历
        final DynamicObject[] empPosOrgRels =
            SalaryAdjFileServiceHelper.queryJobByPersonalEmpposorgrel(Sets.newHashSet(depempId), true);
        // When several assignment records come back, only the first fills the form.
        if (empPosOrgRels.length > 0) {
            DynamicObject empPosOrgRel = empPosOrgRels[0];
            // 岗位、任职信息
            DynamicObject job = empPosOrgRel.getDynamicObject("job");
            DynamicObject adminorgDy = empPosOrgRel.getDynamicObject("adminorg");
            boolean isPrimary = empPosOrgRel.getBoolean("isprimary");
            // 重新获取值
            this.getModel().setValue("job", job);
            this.getModel().setValue("empposorgrel", empPosOrgRel);
            // Job, assignment, its number, position, depemp, both admin-org fields, the start date
            // as "bsed", and the primary flag all come from that one record, so they always
            // describe the same assignment.
            this.getModel().setValue("biznumber", empPosOrgRel.getString("number"));
            this.getModel().setValue("position", empPosOrgRel.getDynamicObject("position"));
            this.getModel().setValue("depemp", depempId);
            this.getModel().setValue("adminorg", adminorgDy);
            this.getModel().setValue("bsed", empPosOrgRel.getDate("startdate"));
            this.getModel().setValue(ADMINORG, adminorgDy);
            this.getModel().setValue("isprimary", isPrimary);
            // The file type is derived from the assignment's primary flag in the same way
            // setFieldsByIsPrimary derives it in add-new status.
            int adjType = AdjFileTypeEnum.getTypeByIsPrimary(isPrimary);
            this.getModel().setValue("type", adjType);
        } else {
            clearPersonRelValue();
        }
        // These controls are refreshed explicitly so the client shows the new values even when the
        // caller has put the model into init mode.
        this.getView().updateView("position");
        this.getView().updateView("adminorg");
        this.getView().updateView("bsed");
        this.getView().updateView(ADMINORG);
    }

    private void clearPersonRelValue() {
        // Empties the eight assignment-derived fields and locks position. person, employee,
        // datasource, isprimary and type keep their values.
        this.getView().setEnable(false, new String[] {"position"});
        this.getModel().setValue("job", null);
        this.getModel().setValue("empposorgrel", null);
        this.getModel().setValue("biznumber", null);
        this.getModel().setValue("position", null);
        this.getModel().setValue("depemp", null);
        this.getModel().setValue("adminorg", null);
        this.getModel().setValue("bsed", null);
        this.getModel().setValue(ADMINORG, null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IDataEntityProperty property = args.getProperty();
        // Only the first change row is read, so the handling assumes a single-row change of a
        // header field.
        final ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        IDataModel dataModel = this.getModel();
        String name = property.getName();
        switch (name) {
            case "depempmodify":
                // First pick (no old value): the assignment data is applied right away, in init
                // mode and without confirmation, because nothing would be overwritten. The escrow
                // check runs even when the new value is not a record.
                if (oldValue == null) {
                    if (newValue instanceof DynamicObject) {
                        dataModel.beginInit();
                        this.getView().setEnable(true, new String[] {"position"});
                        Long depempId = ((DynamicObject)newValue).getLong("id");
                        Long newPersonId = ((DynamicObject)newValue).getLong("person.id");
                        Long newEmployeeId = ((DynamicObject)newValue).getLong("employee.id");
                        updatePersonInfo(depempId, newPersonId, newEmployeeId);
                        dataModel.endInit();
                    }
                    // 带入行政组织
                    changeEscrowStaff();
                    break;
                }
                // Choosing the record already linked as depemp does nothing. Any other choice,
                // including clearing the field (ids passed as 0L), goes through the confirmation
                // dialog.
                Long oldDepempId = this.getModel().getDataEntity().getLong("depemp.id");
                if (null != newValue && oldDepempId.equals(((DynamicObject)newValue).getLong("id"))) {
                    break;
                }
                Long newDepempId = null == newValue ? 0L : ((DynamicObject)newValue).getLong("id");
                Long newPersonId = null == newValue ? 0L : ((DynamicObject)newValue).getLong("person.id");
                Long newEmployeeId = null == newValue ? 0L : ((DynamicObject)newValue).getLong("employee.id");
                showConfirm(oldDepempId, newDepempId, newPersonId, newEmployeeId);
                break;
            case POSITION_PERSON:
                // The person-field picker opened from position: only a record different from the
                // current depemp asks for confirmation; clearing this field triggers nothing.
                if (newValue instanceof DynamicObject) {
                    DynamicObject newDepempDy = (DynamicObject)newValue;
                    newDepempId = newDepempDy.getLong("id");
                    newPersonId = ((DynamicObject)newValue).getLong("person.id");
                    newEmployeeId = ((DynamicObject)newValue).getLong("employee.id");
                    oldDepempId = this.getModel().getDataEntity().getLong("depemp.id");
                    if (!newDepempId.equals(oldDepempId)) {
                        // 更改人员，会对应调整人员的「岗位」、「行政组织」、「挂靠行政组织」和「生效日期」，是否继续？
                        showConfirm(oldDepempId, newDepempId, newPersonId, newEmployeeId);
                    }
                }
                break;
            case "assoadminorg":
                // Changing the associated admin org re-evaluates escrow. That sets escrowstaff,
                // whose own change case then runs setAdminOrg.
                changeEscrowStaff();
                break;
            case "escrowstaff":
                setAdminOrg();
                break;
            case "salaystructure":
                doSalaryStructure();
                break;
            case "country":
                // 管理属地变化 清空薪酬结构
                this.getModel().setValue("salaystructure", null);
                break;
            default:
        }
    }

    private void showConfirm(Long oldDepempId, Long newDepempId, Long newPersonId, Long newEmployeeId) {
        // 更改人员 缓存界面参数
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("newPersonId", newPersonId);
        pageCache.put("newEmployeeId", newEmployeeId);
        pageCache.put("depempChangeId", newDepempId);
        pageCache.put("depempOldId", oldDepempId);
        // 更改人员，会对应调整人员的“岗位”、“行政组织”、“挂靠行政组织”和“生效日期”，是否继续？
        String message =
            ResManager.loadKDString("更改人员，会对应调整人员的“岗位”、“行政组织”、“挂靠行政组织”和“生效日期”，是否继续？",
                "SalaryAdjFileAddNewPlugin_6", "swc-hcdm-formplugin");
        this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
            new ConfirmCallBackListener(CALLBACKID_CONTINUE_UPDATEPERSON, this));
    }

    private void doSalaryStructure() {
        // 新增时，薪酬结构变化时带出薪酬体系
        if (OperationStatus.ADDNEW.equals(this.getOperationStatus())) {
            // 影响「薪酬体系」字段
            Long stdscmId = SalaryAdjFileHelper.changeSalaryStructure(
                this.getModel().getDataEntity().getLong("salaystructure.id"));
            this.getModel().setValue("stdscm", stdscmId);
        } else {
            // 编辑时，触发检查：薪酬结构未关联薪酬体系，或关联的薪酬体系不含当前薪酬体系时，提示报错
            changeSalaystructurer();
        }
    }

    /**
     * 根据挂靠行政组织设置是否托管人员
     */
    private void changeEscrowStaff() {
        // Compares the number of the person's own admin org (through depemp) with the chosen
        // associated admin org. Equal numbers clear escrow. Example: own org "A" and chosen "B"
        // set a one-time cache flag and then escrow=true, and setAdminOrg reads that flag to keep
        // "B". If either value is missing, nothing changes.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String belongAdminOrgNumber = dataEntity.getString("depemp.adminorg.number");
        Object adminOrgObj = this.getModel().getValue(ADMINORG);
        if (adminOrgObj != null && belongAdminOrgNumber != null) {
            DynamicObject adminOrg = (DynamicObject)adminOrgObj;
            String adminOrgNumber = adminOrg.getString("number");
            if (belongAdminOrgNumber.equals(adminOrgNumber)) {
                this.getModel().setValue("escrowstaff", false);
            } else {
                // The flag must be cached before setValue, because setting escrowstaff runs
                // setAdminOrg, which decides from this flag whether the chosen org is kept.
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put("selectAdminorgChangeEscrow", Boolean.TRUE);
                this.getModel().setValue("escrowstaff", true);
            }
        }
    }

    /**
     * 带出行政组织
     */
    private void setAdminOrg() {
        Boolean isEscrowstaff = (Boolean)this.getModel().getValue("escrowstaff");
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // With escrow off, the associated admin org falls back to the person's own admin org.
        if (!isEscrowstaff) {
            Long belongAdminOrg = this.getModel().getDataEntity().getLong("depemp.adminorg.id");
            this.getModel().setValue(ADMINORG, belongAdminOrg);
        } else {
            Boolean selectAdminorgChangeEscrow = (Boolean)pageCache.get("selectAdminorgChangeEscrow", Boolean.class);
            // 如果没有缓存，则表示选中「生成托管异动」带出行政组织，如果缓存值为true，是有缓存托管行政组织，属于托管异动;
            // 如果缓存值为false，没有托管行政组织，则不是托管异动
            if (selectAdminorgChangeEscrow != null && !selectAdminorgChangeEscrow) {
                this.getModel().setValue(ADMINORG, null);
            } else if (selectAdminorgChangeEscrow == null) {
                this.getModel().setValue(ADMINORG, null);
            }
            pageCache.remove("selectAdminorgChangeEscrow");
        }
    }

    private void changeSalaystructurer() {
        long stdscmId = this.getModel().getDataEntity().getLong("stdscm.id");
        // The check needs both a saved salary system and a structure; if either id is 0 there is
        // nothing to compare.
        if (0 == stdscmId) {
            return;
        }
        long salaryStructureId = this.getModel().getDataEntity().getLong("salaystructure.id");
        if (salaryStructureId == 0) {
            return;
        }
        final Map<Long, Set<Long>> stdscmsMap =
            SalaryAdjFileHelper.getStdscmIdsBySalaryStructureIds(Sets.newHashSet(salaryStructureId));
        String msg = ResManager.loadKDString("修改后的薪酬结构“{0}”所关联的薪酬体系已变更，需创建新的档案。不可修改原档案。",
            "SalaryAdjFileBaseInfoEdit_2", "swc-hcdm-formplugin");
        // An error is raised when the structure has no linked salary systems, or when its set
        // lacks the file's current one. Example: the file uses system 5 and the structure links
        // {7, 8}, so the structure is rejected.
        if (CollectionUtils.isEmpty(stdscmsMap)) {
            // 弹消息框：
            // 修改后的薪酬结构“{0}”所关联的薪酬体系已变更，需创建新的档案。不可修改原档案。
            String errorMsg =
                MessageFormat.format(msg, this.getModel().getDataEntity().getString("salaystructure.name"));
            // Emptying the structure in init mode keeps the reset from re-entering the
            // salaystructure change case; updateView then shows the empty field.
            this.getModel().beginInit();
            this.getModel().setValue("salaystructure", null);
            this.getModel().endInit();
            this.getView().updateView("salaystructure");
            this.getView().showErrorNotification(errorMsg);
        } else {
            Set<Long> stdscmIds = stdscmsMap.get(salaryStructureId);
            if (CollectionUtils.isEmpty(stdscmIds) || !stdscmIds.contains(stdscmId)) {
                // 弹消息框：
                // 修改后的薪酬结构“{0}”所关联的薪酬体系已变更，需创建新的档案。不可修改原档案。
                String errorMsg =
                    MessageFormat.format(msg, this.getModel().getDataEntity().getString("salaystructure.name"));
                this.getModel().beginInit();
                this.getModel().setValue("salaystructure", null);
                this.getModel().endInit();
                this.getView().updateView("salaystructure");
                this.getView().showErrorNotification(errorMsg);
            }
        }

    }

    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        // Replaces the default detail view of the salary-system field with a view-only form that
        // also receives the current versions of the salary standards used by this file. Other
        // fields keep default behaviour.
        BasedataEdit base = (BasedataEdit)beforeF7ViewDetailEvent.getSource();
        String key = base.getFieldKey();
        // 当前选中的字段
        if ("stdscm".equals(key)) {
            beforeF7ViewDetailEvent.setCancel(true);
            // 获取当前数据模型中的薪酬体系和异动档案信息
            DynamicObject adjfileDy = getModel().getDataEntity(true);
            Long stdScmId = adjfileDy.getLong("stdscm.id"); // 当前薪酬体系ID
            Long adjfileId = adjfileDy.getLong("id"); // 当前异动档案ID
            // 获取字段配置信息并设置显示参数
            BasedataProp property = (BasedataProp)getModel().getProperty("stdscm");
            String baseEntityId = property.getBaseEntityId(); // 基础资料实体标识
            FormShowParameter parameter = new BaseShowParameter();
            // 获取表单配置信息
            FormConfig formConfig = FormMetadataCache.getFormConfig(baseEntityId);
            // 设置窗口标题
            LocaleString caption = formConfig.getCaption();
            parameter.setCaption(caption.toString());
            // 配置父表单、窗口类型和目标区域
            parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
            ((BillShowParameter)parameter).setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(formConfig.getViewShowType());
            if (formConfig.getViewShowType() != ShowType.Modal) {
                parameter.getOpenStyle().setTargetKey("tabap");
            }
            // 根据异动档案ID查询薪酬标准版本ID，并映射到当前版本的薪酬标准ID
            if (0L != adjfileId) {
                Set<Long> salaryStdVid = adjFileApplicationService.getSalaryStdVidByFileId(adjfileId); // 薪酬标准版本ID
                Map<Long, Long> stdBOIdMap =
                    BaseDataHisHelper.getCurrentOfVersion("hcdm_salarystandard", salaryStdVid); // 当前版本薪酬标准ID
                parameter.setCustomParam("stdTableId", stdBOIdMap.values());
            } else {
                // 处理异动档案ID为空的情况
                parameter.setCustomParam("stdTableId", null);
            }
            // Marks where the form was opened from, using the parent form id with a "_stdscmhis"
            // suffix.
            parameter.setCustomParam("sourceSign", this.getView().getFormShowParameter().getParentFormId() + "_stdscmhis");
            parameter.setFormId(baseEntityId);
            ((BillShowParameter)parameter).setPkId(stdScmId);
            ((BillShowParameter)parameter).setBillStatus(BillOperationStatus.VIEW);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Layout and defaults for add-new status are applied first, and then the
        // abandoned-assignment check, which only acts in view status.
        opButtonControl();
        checkEmpposgrelAbandoned();
    }

    /**
     * 判断异动档案查看页面是否关联的任职经历已废弃。查看状态下，如果关联的任职经历废弃，则提示：档案关联岗位的任职已废弃，请及时修改
     */
    private void checkEmpposgrelAbandoned() {
        // Only view status shows the warning; in edit or add-new status the user is already able
        // to change the assignment.
        OperationStatus status = this.getOperationStatus();
        if (OperationStatus.VIEW.equals(status)) {
            Long empposgrelId = this.getModel().getDataEntity().getLong("empposorgrel.id");
            // Asks which of the given assignment ids are abandoned, and warns if the file's linked
            // one is among them.
            Set<Long> abandonEmpposgrelIds =
                SalaryAdjFileServiceHelper.getAbandonIds("hrpi_empposorgrel", Sets.newHashSet(empposgrelId));
            if (abandonEmpposgrelIds.contains(empposgrelId)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("档案关联岗位的任职已废弃，请及时修改。", "SalaryAdjFileBaseInfoEdit_3", "swc-hcdm-formplugin"));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // 关闭时将所有需要提示的字段点取消
        List<String> allNeedShowFieldBorderList =
            Arrays.asList("employee", "empposorgrel", "job", "depemp", "biznumber", "person");
        BizChangedHelper.operateBizChangedSet(this.getModel().getDataEntity(true), allNeedShowFieldBorderList,
            BizChangedHelper.OperateEnum.DELETE);
        IFormView view = this.getView();
        SWCPageCache pageCache = new SWCPageCache(view);
        Boolean isContinueClose = (Boolean)pageCache.get(IS_CONTINUE_CLOSE, Boolean.class);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        switch (messageBoxClosedEvent.getCallBackId()) {
            case CALLBACKID_CONTINUE_UPDATEPERSON:
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // Cancel puts the old depemp id back into both person fields in init mode, so the
                // restore is not taken as a new person change that would ask again. Both controls
                // are then redrawn.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                    this.getModel().beginInit();
                    this.getModel().setValue("depempmodify", pageCache.get("depempOldId", Long.class));
                    this.getModel().setValue(POSITION_PERSON, pageCache.get("depempOldId", Long.class));
                    this.getModel().endInit();
                    this.getView().updateView("depempmodify");
                    this.getView().updateView(POSITION_PERSON);
                } else {
                    // OK reads the ids that showConfirm cached, as strings from the raw page
                    // cache, and applies the new person. A cleared selection arrives as 0, which
                    // updatePersonInfo treats as "clear". Escrow is then re-evaluated for the new
                    // admin org.
                    Long newPersonId = Long.parseLong(this.getView().getPageCache().get("newPersonId"));
                    Long newEmployeeId = Long.parseLong(this.getView().getPageCache().get("newEmployeeId"));
                    Long depempId = Long.parseLong(this.getView().getPageCache().get("depempChangeId"));
                    updatePersonInfo(depempId, newPersonId, newEmployeeId);
                    // 带入行政组织
                    changeEscrowStaff();
                }
                break;
            default:
        }
    }

    private void opButtonControl() {
        // All layout changes apply only to add-new status, so the edit page keeps its normal look.
        OperationStatus status = this.getOperationStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            // 新增状态增加全屏按钮隐藏,为了不影响编辑状态下的样式
            this.getView().setVisible(false, new String[] {KEY_ADVYOOLBAR});

            // Type and primary flag are set from the show parameter, and position is locked until
            // a person is chosen.
            initPage();
            // 调整全屏按钮的位置
            Map<String, Object> advConApCtrl = new HashMap<String, Object>(16);
            // The advconap panel loses its title and collapse toggle and is pulled up by 30px;
            // fs_baseinfo gets 50px left padding.
            advConApCtrl.put("text", "");
            advConApCtrl.put("collapsible", Boolean.FALSE);
            Map<String, Object> margin = new HashMap<String, Object>(16);
            margin.put("t", "-30px");
            Map<String, Object> styleMargin = new HashMap<String, Object>(16);
            styleMargin.put("m", margin);
            advConApCtrl.put("s", styleMargin);
            this.getView().updateControlMetadata("advconap", advConApCtrl);
            // 调整基本信息面板的样式
            Map<String, Object> fieldPanelApCtrl = new HashMap<String, Object>(16);
            Map<String, Object> padding = new HashMap<String, Object>(16);
            padding.put("l", "50px");
            Map<String, Object> style = new HashMap<String, Object>(16);
            style.put("p", padding);
            fieldPanelApCtrl.put("s", style);
            this.getView().updateControlMetadata("fs_baseinfo", fieldPanelApCtrl);

            // Resets the changed flag after initPage's setValue calls, so those defaults alone do
            // not count as unsaved edits.
            this.getModel().setDataChanged(false);
            BasedataEdit depempmodify = this.getControl("depempmodify");
            // The person picker becomes mandatory only when creating a file.
            depempmodify.setMustInput(true);
        }
    }

    private void initPage() {
        // 根据是否主任职设置档案类型
        boolean isPrimary = this.isPrimary();
        // The type follows the primary flag, and updatePersonInfo later sets both again from the
        // chosen assignment.
        setFieldsByIsPrimary(isPrimary);

        // 岗位禁止录入
        this.getView().setEnable(false, new String[] {"position"});
    }

    private boolean isPrimary() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 任职异动：true，兼职异动：false
        Boolean isPrimary = (Boolean)formShowParameter.getCustomParam("key_custom_param_isprimary");
        // A missing custom parameter is treated as part-time (false).
        if (isPrimary == null) {
            return false;
        }
        return isPrimary;
    }

    private void setFieldsByIsPrimary(boolean isPrimary) {
        // isprimary and type are always set together so the type stays consistent with the flag.
        int adjType = AdjFileTypeEnum.getTypeByIsPrimary(isPrimary);
        this.getModel().setValue("isprimary", isPrimary);
        this.getModel().setValue("type", adjType);
    }

    private void openDepartmentPerson(BeforeF7SelectEvent event, QFilter qFilter, String controlKey) {
        // Cancels the picker that was opened, adds the user's permitted admin orgs (when the set
        // is not null), hands the filter to the target control, and opens its picker with click.
        // The selection comes back as a change of that control's field.
        event.setCancel(true);
        final BasedataEdit depemp = this.getControl(controlKey);
        // 权限
        Set<Long> assoadminorgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("0VO5EV13=I9W",
            "hcdm_adjfileinfo", "47156aff000000ac", ADMINORG);
        if (null != assoadminorgSet) {
            qFilter.and(new QFilter("hrpi_empposorgrel.adminorg.id", "in", assoadminorgSet));
        }
        depemp.setQFilter(qFilter);
        depemp.click();
    }

    /**
     * 薪酬体系 过滤权限
     */
    private void addStdScmPermFilter(BeforeF7SelectEvent event) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // （1）薪酬管理组织：平台预置的过滤
        long orgId = dataEntity.getLong("org.id");
        if (orgId != 0) {
            IBaseDataService baseDataService = this.getModel().getService(IBaseDataService.class);
            // 获取已分配的基础数据过滤条件（同角色授权）
            QFilter qFilter = baseDataService.getBaseDataFilter("hcdm_stdscm", orgId);
            event.getCustomQFilters().add(qFilter);
        }
        // 有设置，取设置后的
        long salaryStructureId = dataEntity.getLong("salaystructure.id");

        // With a structure chosen, the list is limited to salary systems linked to it, and the
        // permission set is not used. An empty lookup still adds an id filter, with no value list,
        // instead of falling back to permissions.
        if (0 != salaryStructureId) {
            final Map<Long, Set<Long>> stdscmsMap =
                SalaryAdjFileHelper.getStdscmIdsBySalaryStructureIds(Sets.newHashSet(salaryStructureId));
            if (CollectionUtils.isEmpty(stdscmsMap)) {
                QFilter stdScmQFilter = new QFilter("id", "in", null);
                event.getCustomQFilters().add(stdScmQFilter);
            } else {
                QFilter stdScmQFilter = new QFilter("id", "in", stdscmsMap.get(salaryStructureId));
                event.getCustomQFilters().add(stdScmQFilter);
            }
        } else {
            // With no structure chosen, the salary systems permitted for this permission item
            // limit the list. A null set adds no filter.
            Set<Long> stdScmSetByPermItem =
                SWCPermissionServiceHelper.getStdScmSetByPermItem("0VO5EV13=I9W",
                    "hcdm_adjfileinfo", "47150e89000000ac");
            if (stdScmSetByPermItem != null) {
                logger.info("add adjfile stdScmSetByPermItem = {}", stdScmSetByPermItem);
                QFilter stdScmQFilter = new QFilter("id", "in", stdScmSetByPermItem);
                event.getCustomQFilters().add(stdScmQFilter);
            }
        }
    }

    /**
     * 管理属地 过滤权限
     */
    private void addCountryPermFilter(BeforeF7SelectEvent event) {
        // 根据 当前用户 对于单据对象上的管理员视图权限项, 查询其包含的分配属地
        Set<Long> countrySetByPermItem =
            SWCPermissionServiceHelper.getCountrySetByPermItem("0VO5EV13=I9W",
                "hcdm_adjfileinfo", "47150e89000000ac");
        if (countrySetByPermItem != null) {
            logger.info("add adjfile countrySetByPermItem = {}", countrySetByPermItem);
            QFilter qFilter = new QFilter("id", "in", countrySetByPermItem);
            event.getCustomQFilters().add(qFilter);
        }
    }

    private void registerBeforeF7ForBasedataEdit(ArrayList<String> basedataEditList) {
        // Each key is looked up as a BasedataEdit control, so every key listed in registerListener
        // must name such a control on this form.
        for (String item : basedataEditList) {
            final BasedataEdit basedataEditStdScm = this.getControl(item);
            basedataEditStdScm.addBeforeF7SelectListener(this);
        }
    }

}
