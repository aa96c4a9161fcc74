/*
 * Drives the edit form of a salary-setting application for one candidate. Picking a candidate
 * clears the bill, loads onboarding data into the single candsetsalperson row, copies any existing
 * candidate salary record into persetsalrec rows and matches those items to standard tables.
 * Header fields named show* are mirrored into candsetsalperson row 0, which later steps read for
 * candidate, structure and scheme version. Destructive changes park old and new values in the page
 * cache until confirmCallBack applies or restores them. Save and submit paths validate in
 * beforeDoOperation, and confirm dialogs re-invoke the operation with a flag so an answered prompt
 * is skipped.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.common.Pair;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyService;
import kd.swc.hcdm.business.salaryadjfile.SalaryAdjFileHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import com.google.common.base.Strings;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.swc.hcdm.business.extpoint.candsetsalapply.IHcdmCandidateSetSalApplExtPlugin;
import kd.swc.hcdm.business.candidatesetsalaryappl.HcdmCandidateSetSalApplFieldMapExtPluginImpl;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListShowParameter;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalaryApplInfoGatherService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.function.Function;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryResult;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import org.apache.commons.collections4.MapUtils;
import java.util.HashSet;
import kd.bos.bill.OperationStatus;
import kd.bos.list.ListFilterParameter;
import kd.swc.hcdm.business.salarystandardscm.SalaryStandardScmHelper;
import com.google.common.collect.ImmutableMap;
import java.util.Comparator;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.QRCode;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableForCandidateParam;
import kd.swc.hcdm.common.utils.DateUtils;
import kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprFormUtils;
import kd.bos.dataentity.RefObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.adjapprbill.enums.OverStandardTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Edit form plugin for a single candidate's salary setting application.
 * 候选人定薪申请-插件
 * Edit plugin for a single candidate's salary application. The first candsetsalperson row holds
 * the salary structure and scheme version, and the persetsalrec rows hold the standard items being
 * set.
 * 编辑页 - 针对个人定薪申请单
 * 单个候选人定调薪申请编辑插件
 */
public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener,
        EntryGridBindDataListener {

	private static final Log LOGGER = LogFactory.getLog(SingleCandidateSetSalApplicationEdit.class);
	private static final String SELECT_CANDIDATE = "selectcandidate";
	private static final String TRANS_DATE = "transdate";
	private static final String DEPARTMENTTYPE = "departmenttype";
	private static final String INDUSTRYTYPE = "industrytype";
	/**
	 * Callback ids for the change confirmations. confirmCallBack switches on the matching string
	 * literals, not on these constants, so a renamed id has to be changed in both places or the
	 * dialog answer is silently ignored.
	 */
	private static final String CHANGE_CANDIDATE = "changecandidate";
	private static final String CHANGE_ORG = "changeorg";
	private static final String CHANGE_COUNTRY = "changecountry";
	private static final String CHANGE_SALARYSTRUCTURE = "changesalarystructure";

	/**
	 * Action id of the over-standard confirm form opened by validateIsExcessControl;
	 * closedCallBack matches it by its literal value.
	 */
	private static final String CALLBACKID_NOEXCESSCONTROL = "callbackid_noexcesscontrol";
	/**
	 * Callback id used when the scheme version is cleared on a bill that still holds set-salary
	 * records; confirmCallBack answers it with yesToClearStdScm or a restore of the old value.
	 */
	private static final String CLEAR_STDSCM = "clearstdscm";

	/**
	 * CONFIRM_SUBMITEFFECT below names both an operate-option variable and a page cache key; the
	 * value "1" tells beforeDoOperation that the submit prompts were already accepted.
	 * CONFIRM_MATCHFILE_OPTION is the cache key holding the operate key to run again after the
	 * file-match confirmation.
	 */
	private static final String CALLBACK_SUBMITEFFECT = "call_submiteffect";
	private static final String CONFIRM_SUBMITEFFECT = "confirm_submiteffect";
	private static final String CONFIRM_MATCHFILE = "confirm_matchFile";
	private static final String CONFIRM_MATCHFILE_OPTION = "confirm_matchfile_option";
	/**
	 * Entry-confirm callbacks: confirmCallBack maps the submit one back to the submit operation
	 * and the other one to submiteffect.
	 */
	private static final String CALLBACK_SUBMITEFFECT_ENTRYCONFIRM = "call_submiteffect_entryconfirm";
	private static final String CALLBACK_SUBMIT_ENTRYCONFIRM = "call_submit_entryconfirm";

	/**
	 * Option variable whose mere presence makes validateIsExcessControl skip the non-blocking
	 * over-standard confirmation; closedCallBack sets it to "true" when it runs the operation
	 * again.
	 */
	private static final String FLAG_CONFIRM_CHANGE = "flag_confirm_change";
	/**
	 * Page cache key under which validateIsExcessControl stores the operate key that
	 * closedCallBack invokes again.
	 */
	private static final String KEY_OPERATEKEY = "operateKey";
	/**
	 * Keys of the eight status label controls toggled by updateBillStatusLabel; DRAFT also serves
	 * as the billStatusMap key for bills flagged isdraft, whatever their billstatus code.
	 */
	private static final String DRAFT = "draft";
	private static final String TEMPSAVE = "tempsave";
	private static final String APPROVAL = "approval";
	private static final String SUBMITTED = "submitted";
	private static final String APPROVALED = "approvaled";
	private static final String RESUBMIT = "resubmit";
	private static final String ABANDON = "abandon";
	private static final String UNAPPROVAL = "unapproval";

	private static final String FREQUENCY = "frequency";
	private static final String CURRENCY = "currency";
	private static final String STANDARDITEM = "standarditem";

    /**
     * Salary adjustment reason id written to salaryadjrsn by setStandardItems when no existing
     * candidate salary record is found for the onboarding record.
     */
    private static final Long CANDIDATE_SET_SALARY_TYPE_ID = 1060L;



    // 扩展字段映射
    private Map<String, String> fieldMap;

    /**
     * Maps a billstatus code, or the pseudo key draft, to a pair of the status label to show and
     * the other seven labels to hide; each entry lists exactly the labels other than its own.
     * updateBillStatusLabel expects an entry for every status the form can load.
     */
    private Map<String, Pair<String, List<String>>> billStatusMap = Maps.newHashMapWithExpectedSize(16);

	/**
	 * Fills billStatusMap in an instance initializer block inside the constructor, so every plugin
	 * instance has its own complete map of eight entries before any of its methods is called.
	 */
	public SingleCandidateSetSalApplicationEdit() {
		{
			billStatusMap.put(SingleCandidateSetSalApplicationEdit.DRAFT,
					new Pair<>(SingleCandidateSetSalApplicationEdit.DRAFT,
							Lists.newArrayList(new String[] { SingleCandidateSetSalApplicationEdit.TEMPSAVE, SingleCandidateSetSalApplicationEdit.APPROVAL, SingleCandidateSetSalApplicationEdit.SUBMITTED,
									SingleCandidateSetSalApplicationEdit.APPROVALED, SingleCandidateSetSalApplicationEdit.RESUBMIT, SingleCandidateSetSalApplicationEdit.ABANDON, SingleCandidateSetSalApplicationEdit.UNAPPROVAL })));
			// Status code A shows the tempsave label; the same pattern follows for B, D, C, G, E
			// and F below, one label per code.
			billStatusMap.put("A", new Pair<>(SingleCandidateSetSalApplicationEdit.TEMPSAVE, Lists.newArrayList(new String[] { SingleCandidateSetSalApplicationEdit.DRAFT, SingleCandidateSetSalApplicationEdit.APPROVAL, SingleCandidateSetSalApplicationEdit.SUBMITTED, SingleCandidateSetSalApplicationEdit.APPROVALED,
					SingleCandidateSetSalApplicationEdit.RESUBMIT, SingleCandidateSetSalApplicationEdit.ABANDON, SingleCandidateSetSalApplicationEdit.UNAPPROVAL })));
			billStatusMap.put("B", new Pair<>(SingleCandidateSetSalApplicationEdit.SUBMITTED, Lists.newArrayList(new String[] { SingleCandidateSetSalApplicationEdit.DRAFT, SingleCandidateSetSalApplicationEdit.TEMPSAVE, SingleCandidateSetSalApplicationEdit.APPROVAL, SingleCandidateSetSalApplicationEdit.APPROVALED,
					SingleCandidateSetSalApplicationEdit.RESUBMIT, SingleCandidateSetSalApplicationEdit.ABANDON, SingleCandidateSetSalApplicationEdit.UNAPPROVAL })));
			billStatusMap.put("D", new Pair<>(SingleCandidateSetSalApplicationEdit.APPROVAL, Lists.newArrayList(new String[] { SingleCandidateSetSalApplicationEdit.DRAFT, SingleCandidateSetSalApplicationEdit.TEMPSAVE, SingleCandidateSetSalApplicationEdit.SUBMITTED, SingleCandidateSetSalApplicationEdit.APPROVALED,
					SingleCandidateSetSalApplicationEdit.RESUBMIT, SingleCandidateSetSalApplicationEdit.ABANDON, SingleCandidateSetSalApplicationEdit.UNAPPROVAL })));
			billStatusMap.put("C", new Pair<>(SingleCandidateSetSalApplicationEdit.APPROVALED, Lists.newArrayList(new String[] { SingleCandidateSetSalApplicationEdit.DRAFT, SingleCandidateSetSalApplicationEdit.TEMPSAVE, SingleCandidateSetSalApplicationEdit.APPROVAL, SingleCandidateSetSalApplicationEdit.SUBMITTED,
					SingleCandidateSetSalApplicationEdit.RESUBMIT, SingleCandidateSetSalApplicationEdit.ABANDON, SingleCandidateSetSalApplicationEdit.UNAPPROVAL })));

			billStatusMap.put("G", new Pair<>(SingleCandidateSetSalApplicationEdit.RESUBMIT, Lists.newArrayList(new String[] { SingleCandidateSetSalApplicationEdit.DRAFT, SingleCandidateSetSalApplicationEdit.TEMPSAVE, SingleCandidateSetSalApplicationEdit.APPROVAL, SingleCandidateSetSalApplicationEdit.SUBMITTED, SingleCandidateSetSalApplicationEdit.APPROVALED,
					SingleCandidateSetSalApplicationEdit.ABANDON, SingleCandidateSetSalApplicationEdit.UNAPPROVAL })));
			billStatusMap.put("E", new Pair<>(SingleCandidateSetSalApplicationEdit.UNAPPROVAL, Lists.newArrayList(new String[] { SingleCandidateSetSalApplicationEdit.DRAFT, SingleCandidateSetSalApplicationEdit.TEMPSAVE, SingleCandidateSetSalApplicationEdit.APPROVAL, SingleCandidateSetSalApplicationEdit.SUBMITTED, SingleCandidateSetSalApplicationEdit.APPROVALED,
					SingleCandidateSetSalApplicationEdit.RESUBMIT, SingleCandidateSetSalApplicationEdit.ABANDON })));
			billStatusMap.put("F",
					new Pair<>(SingleCandidateSetSalApplicationEdit.ABANDON,
							Lists.newArrayList(new String[] { SingleCandidateSetSalApplicationEdit.DRAFT, SingleCandidateSetSalApplicationEdit.TEMPSAVE, SingleCandidateSetSalApplicationEdit.APPROVAL, SingleCandidateSetSalApplicationEdit.SUBMITTED, SingleCandidateSetSalApplicationEdit.APPROVALED,
									SingleCandidateSetSalApplicationEdit.RESUBMIT, SingleCandidateSetSalApplicationEdit.UNAPPROVAL })));
		}
	}

	/**
	 * Publishes the entity number, the permission item id and the parent F7 property as custom
	 * params on this form's show parameter; the same entity number and permission item literals
	 * recur in the permission filters further down.
	 */
	public void initialize() {
		this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hcdm_singlecandsetsalappl");
		this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
		this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "department");
	}

	/**
	 * Routes the F7 selection of twelve basedata fields, header and entry fields alike, into
	 * beforeF7Select, changes how grade and rank are displayed and hooks the data binding of the
	 * persetsalrec grid.
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		BasedataEdit showSalaryStructure = getControl("showsalarystructure");
		showSalaryStructure.addBeforeF7SelectListener(this);
		// 定调薪标准版本
		BasedataEdit stdscm = getControl("showstdscmvid");
		stdscm.addBeforeF7SelectListener(this);
		// 薪酬管理组织
		BasedataEdit orgBE = getControl("org");
		orgBE.addBeforeF7SelectListener(this);
		// 申请部门
		BasedataEdit showAdminOrgBE = getControl("showadminorg");
		showAdminOrgBE.addBeforeF7SelectListener(this);
		// 国家/地区
		BasedataEdit countryBE = getControl("country");
		countryBE.addBeforeF7SelectListener(this);
		// 人员组
		BasedataEdit showEmpGroupBE = getControl("showempgroup");
		showEmpGroupBE.addBeforeF7SelectListener(this);
		// 调薪档级
		BasedataEdit gradeBE = getControl("grade");
		gradeBE.addBeforeF7SelectListener(this);
		// 调薪档等
		BasedataEdit rankBE = getControl("rank");
		rankBE.addBeforeF7SelectListener(this);
		// 定薪项目
		BasedataEdit standardItemBE = getControl(STANDARDITEM);
		standardItemBE.addBeforeF7SelectListener(this);
		// 发放周期
		BasedataEdit frequencyBE = getControl(FREQUENCY);
		frequencyBE.addBeforeF7SelectListener(this);
		// 定调薪原因
		BasedataEdit salaryadjrsnBE = getControl("salaryadjrsn");
		salaryadjrsnBE.addBeforeF7SelectListener(this);
		// The candidate field's F7 goes through the same dispatcher and ends in
		// showCandidateF7Select.
		BasedataEdit candidateBE = getControl(SELECT_CANDIDATE);
		candidateBE.addBeforeF7SelectListener(this);
		// 档级、档等按名称显示
		BasedataProp gradePro = (BasedataProp) getModel().getProperty("grade");
		// The casts assume both grade and rank are basedata properties whose complex type is a
		// BasedataEntityType.
		IDataEntityType gradeDataEntityType = gradePro.getComplexType();
		((BasedataEntityType) gradeDataEntityType).setNumberProperty("name");

		BasedataProp rankPro = (BasedataProp) getModel().getProperty("rank");
		IDataEntityType rankDataEntityType = rankPro.getComplexType();
		((BasedataEntityType) rankDataEntityType).setNumberProperty("name");

		// Each grid bind now calls entryGridBindData, which reapplies the per-row enable rules of
		// lockItemEntrySomeColumn.
		EntryGrid entryGrid = (EntryGrid) this.getControl("persetsalrec");
		entryGrid.addDataBindListener(this);

	}

	/**
	 * Runs when stored data is loaded: the candidate field is filled from the person row, the
	 * recruit-type label set and the show fields copied from the person row.
	 */
	@Override
	public void afterLoadData(EventObject eventObject) {

		lockCandidateF7();
		setPreviewRecruitTypeAfterLoadData();

		showFields();

		// Every setValue above only mirrors data already stored in the bill, so the dirty flag is
		// cleared to keep a freshly opened bill from counting as changed.
		getModel().setDataChanged(false);
	}

	/**
	 * Before binding, fills the creator labels and the total label and renames the tab after
	 * billno.
	 */
	@Override
	public void beforeBindData(EventObject eventObject) {

		initPreviewPanel();
		// A bill without records gets a single space in the total label; setCalConfirmAmount
		// explains why a space rather than an empty string.
		setTotalAmount();
		UpdateTabNameHelper.updateTabName(this.getView(), "billno");
	}

	/**
	 * Applies required marks, labels, enable and visibility rules after each bind, then shows
	 * standard-table tips once per page.
	 */
	@Override
	public void afterBindData(EventObject eventObject) {

		setControlsMustInput();

		changeLabelWhenBillNoChange();

		// The personinfo panel is disabled in every status; its values come from
		// setCandidateSetSalApplFromOnBrdBill and showFields.
		this.getView().setEnable(false, new String[] { "personinfo" });

		// Only in VIEW status does this refill and disable the candidate field.
		setCandidateF7Visible();

		// Only a new bill without a candidate gets its salary info and record panels disabled;
		// selecting a candidate enables them again through unlockPanelIfCandidateIsNotNull.
		lockPanelIfCandidateIsNull();

		setItemBsledVisible();

		setButtonVisible();

		setAuditRecordVisible();

		showPositionType();

		lockItemEntrySomeColumn();

		// Relies on billStatusMap holding the bill's status code; isdraft overrides billstatus.
		updateBillStatusLabel();

		setViewBtnFromHyperLink();

		// Calls the remote match service on each bind until the is_tip page cache entry is set,
		// which happens after the first full pass.
		showTipForItemMatchResult();
	}

	/**
	 * Dispatches on the F7 property name. showempgroup gets both a permission filter and an
	 * application filter; a name not listed passes through without filters.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = evt.getProperty().getName();
		switch (fieldKey) {
        case SELECT_CANDIDATE:
            this.showCandidateF7Select(evt);
            break;
        case "showsalarystructure":
            this.showSalaryStructureF7Select(evt);
            break;
        case "org":
            addOrgPermFilter(evt);
            break;
        case "showadminorg":
            addShowAdminOrgFilter(evt);
            break;
        case "showempgroup":
            addEmpgroupPermFilter(evt);
            addEmpgroupAppFilter(evt);
            break;
        case "country":
            addCountryPermFilter(evt);
            break;
        case "grade":
            this.beforeF7SelectEntryGrade(evt);
            break;
        case "rank":
            this.beforeF7SelectEntryRank(evt);
            break;
        case STANDARDITEM:
            this.beforeF7SelectStandardItem(evt);
            break;
        case FREQUENCY:
            this.beforeF7SelectFrequency(evt);
            break;
        case "salaryadjrsn":
            this.beforeF7SelectSalaryAdjRsn(evt);
            break;
        case "showstdscmvid":
            beforeF7SelectSalaryStdscm(evt);
            break;
        default:
        	break;
		}
	}

	/**
	 * Non-superusers get the data rule of the department property as an extra filter; when the
	 * permission service returns null, no filter is added.
	 */
	private void addShowAdminOrgFilter(BeforeF7SelectEvent event) {
		boolean superUser = SWCPermissionServiceHelper.isSuperUser();
		if (!superUser) {
			QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
					"0VO5EV13=I9W", "hcdm_singlecandsetsalappl", "department", "47150e89000000ac");

			if (dataRuleForBdProp != null) {
				LOGGER.info("addShowAdminOrgFilter dataRuleForBdProp is {}", dataRuleForBdProp.toString());
				event.getCustomQFilters().add(dataRuleForBdProp);
			}
		}
	}


	/**
	 * Limits the scheme version list. Org and country must both be set, and each missing one has
	 * its own tip and cancels the F7. The list is then narrowed by the org's base data filter, by
	 * country and either by the schemes linked to the chosen salary structure or, with no
	 * structure yet, by the schemes the permission item allows.
	 */
	private void beforeF7SelectSalaryStdscm(BeforeF7SelectEvent event) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		DynamicObject orgDy = model.getDataEntity().getDynamicObject("org");
		DynamicObject countryDy = model.getDataEntity().getDynamicObject("country");
		// Checked as a pair first so one combined message appears when both are missing.
		if (Objects.isNull(orgDy) && Objects.isNull(countryDy)) {
			event.setCancel(true);
			view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织和薪酬管理属地。", "SingleCandidateSetSalApplicationEdit_19", "swc-hcdm-formplugin", new Object[0]));
			return;
		}
		if (Objects.isNull(orgDy)){
			event.setCancel(true);
			view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织。", "SingleCandidateSetSalApplicationEdit_20", "swc-hcdm-formplugin",new Object[0] ));
			return;
		}
		if (Objects.isNull(countryDy)){
			event.setCancel(true);
			view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理属地。", "SingleCandidateSetSalApplicationEdit_21", "swc-hcdm-formplugin",new Object[0] ));
			return;
		}
		// 定调薪管理标准版本
		DynamicObject dataEntity = this.getModel().getDataEntity();

		// A zero org id adds no org filter even though the org object exists.
		long orgId = orgDy.getLong("id");
		if (orgId != 0) {
			IBaseDataService baseDataService = this.getModel().getService(IBaseDataService.class);
			QFilter qFilter = baseDataService.getBaseDataFilter("hcdm_stdscm", orgId);
			event.getCustomQFilters().add(qFilter);
		}
		// Country is matched by equality on country.id.
		long countryId = countryDy.getLong("id");
		if (countryId != 0) {
			QFilter countryFilter = new QFilter("country.id", "=", countryId);
			event.getCustomQFilters().add(countryFilter);
		}
		// Example: structure 101 linked to schemes {7, 9} limits the list to ids 7 and 9.
		long salaryStructureId = dataEntity.getLong("showsalarystructure.id");
		if (0L != salaryStructureId) {
			Map<Long, Set<Long>> stdscmsMap = SalaryAdjFileHelper
					.getStdscmIdsBySalaryStructureIdsOfCand(Sets.newHashSet(salaryStructureId));
			if (CollectionUtils.isEmpty(stdscmsMap)) {
				// Without any mapping for the structure, an id-in filter with a null list is added
				// instead of skipping the structure condition.
				QFilter stdScmQFilter = new QFilter("id", "in", null);
				event.getCustomQFilters().add(stdScmQFilter);
			} else {
				QFilter stdScmQFilter = new QFilter("id", "in", stdscmsMap.get(salaryStructureId));
				event.getCustomQFilters().add(stdScmQFilter);
			}
		} else {
			// 权限控制
			Set<Long> stdScmSetByPermItem = SWCPermissionServiceHelper.getStdScmSetByPermItem(
					"0VO5EV13=I9W", "hcdm_singlecandsetsalappl",
					"47150e89000000ac");
			// A null permission set adds no filter; an empty set still adds an id-in filter.
			if (stdScmSetByPermItem != null) {
				QFilter stdScmQFilter = new QFilter("id", "in", stdScmSetByPermItem);
				event.getCustomQFilters().add(stdScmQFilter);
			}
		}
	}

	/**
	 * Logs the clicked item and cancels the exportlist operation, so the list export cannot be run
	 * from this form.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		String operationKey = evt.getOperationKey();
		LOGGER.info("SingleCandidateSetSalApplicationEdit itemKey type is {}", itemKey);
		LOGGER.info("SingleCandidateSetSalApplicationEdit operationKey is {}", operationKey);
		if ("exportlist".equals(operationKey)) {
			LOGGER.error("exporting in form is forbidden");
			evt.setCancel(true);
			return;
		}

	}

	/**
	 * Gatekeeper for submit, submiteffect and save. The two submit operations first pass through
	 * up to two confirmations, then all three run the validations; any failure cancels the
	 * operation and shows its own message.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate fo = (FormOperate) args.getSource();
		String operateKey = fo.getOperateKey();
		// 提交按钮，提交并生效按钮单独处理入职后的提示，其他按钮不做提示
		if ("submit".equals(operateKey) || "submiteffect".equals(operateKey)) {
			// Trace for submiteffect: the first click has no confirm_submiteffect option, so an
			// entry-confirm message may cancel and ask. Yes re-invokes with the option set to "1";
			// isNeedShowEntryConfirm then returns null and the check below also sees "1", so
			// neither prompt repeats.
			String entryConfirmMsg = isNeedShowEntryConfirm(operateKey, fo);
			if (!StringUtils.isEmpty(entryConfirmMsg)) {
				args.setCancel(true);
				this.getView().showConfirm(entryConfirmMsg, MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("submit".equals(operateKey) ? CALLBACK_SUBMIT_ENTRYCONFIRM
								: CALLBACK_SUBMITEFFECT_ENTRYCONFIRM));
				return;
			}
			if ("submiteffect".equals(operateKey)) {
				// The default "0" means this invocation did not come from an accepted
				// confirmation.
				String confirmResult = fo.getOption().getVariableValue(CONFIRM_SUBMITEFFECT, "0");
				if (StringUtils.equals(confirmResult, "0")) {
					args.setCancel(true);
					String msg = ResManager.loadKDString("点击后将会把候选人定薪申请直接提交生效，是否继续？",
							"CandidateSetSalApplicationListPlugin_0",
							"swc-hcdm-formplugin", new Object[0]);
					this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(CALLBACK_SUBMITEFFECT));
					return;
				}
			}
		}
		// 操作校验
		if ("save".equals(operateKey) || "submit".equals(operateKey) || "submiteffect".equals(operateKey)) {
			// 已确认档案匹配结果后再次执行时，跳过校验
			String confirmMatchFileOption = this.getPageCache().get(CONFIRM_MATCHFILE_OPTION);
			// A cached operate key means the file-match confirmation below was answered Yes and
			// this is the re-run; the key is consumed and every validation is skipped once. The
			// submit prompts above still run before this check on every invocation.
			if (!StringUtils.isEmpty(confirmMatchFileOption)) {
				this.getPageCache().remove(CONFIRM_MATCHFILE_OPTION);
			} else {
				// 权限校验
				if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), true)) {
					// The permission helper returns true when the operation must be stopped.
					args.setCancel(true);
					return;
				}

				// Every person row must carry a candidate; an empty person entry also fails.
				if (!checkPersonEntry()) {
					args.setCancel(true);
					this.getView().showErrorNotification(ResManager.loadKDString("请填写有效的候选人。",
							"SingleCandidateSetSalApplicationEdit_0",
							"swc-hcdm-formplugin", new Object[0]));
					return;
				}
				// Structure and scheme version are checked on person row 0 only, the one row this
				// form keeps.
				String msg = CandidateSetSalApplyHelper.validSalStructAndStdScm(
						getModel().getEntryRowEntity("candsetsalperson", 0));
				if (!StringUtils.isEmpty(msg)) {
					args.setCancel(true);
					this.getView().showErrorNotification(msg);
					return;
				}
				// At least one set-salary record is required; duplicate items and over-standard
				// amounts are checked next.
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("persetsalrec");
				if (CollectionUtils.isEmpty(entryEntity)) {
					args.setCancel(true);
					this.getView().showErrorNotification(ResManager.loadKDString("定薪明细信息不能为空。",
							"SingleCandidateSetSalApplicationEdit_31",
							"swc-hcdm-formplugin", new Object[0]));
					return;
				}

				if (!checkItemEntryRepeat()) {
					args.setCancel(true);
					this.getView().showErrorNotification(ResManager.loadKDString(
							"定薪明细信息中存在相同的定调薪项目，请调整。", "SingleCandidateSetSalApplicationEdit_2",
							"swc-hcdm-formplugin", new Object[0]));
					return;
				}
				// validateIsExcessControl cancels the operation and shows its own message or form
				// before returning false.
				boolean pass = validateIsExcessControl(args);
				if (!pass) {
					return;
				}

				DynamicObject apply = getView().getModel().getDataEntity(true);
				// A non-empty message from matchAndSetExistFile cancels the operation; the operate
				// key is cached so the confirm_matchFile callback knows which operation to run
				// again.
				String conformMsg = CandidateSetSalApplyService.matchAndSetExistFile(apply, true);
				if (!StringUtils.isEmpty(conformMsg)) {
					args.setCancel(true);
					this.getPageCache().put(CONFIRM_MATCHFILE_OPTION, operateKey);
					this.getView().showConfirm(conformMsg, MessageBoxOptions.YesNo,
							new ConfirmCallBackListener(CONFIRM_MATCHFILE));
				}
			}
		}
	}

    /*
     * 是否需要弹出分录确认提示
     */
    private String isNeedShowEntryConfirm(String operateKey, FormOperate fo) {
        // Returns the entry-confirm message to show before submit or submiteffect, or null. Only
        // an invocation with confirm_submiteffect at "0" asks the service; when it returns a
        // message but the stored bill already has a person row with synchstatus "30", the prompt
        // is skipped and row 0 gets synchstatus "30" in the model.
        String confirmResult = fo.getOption().getVariableValue("confirm_submiteffect", "0");
        if (StringUtils.equals(confirmResult, "0")) {
            DynamicObjectCollection personDyns = getModel().getEntryEntity("candsetsalperson");
            // The service decides from the operate key and the person rows whether a message is
            // needed.
            String needShowEntryConfirm = CandidateSetSalApplyService.isNeedShowEntryConfirm(operateKey, personDyns);
            if (!StringUtils.isEmpty(needShowEntryConfirm)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcdm_candsetsalappl");
                QFilter filter = new QFilter("id", "=", getModel().getDataEntity().getLong("id"));
                filter.and("candsetsalperson.synchstatus", "=", "30");
                DynamicObject dbApplyDyn = serviceHelper.queryOne(new QFilter[] {filter});
                // The prompt is skipped only when the stored bill matches and the form holds at
                // least one person row.
                if (dbApplyDyn != null && personDyns != null && personDyns.size() != 0) {
                    personDyns.get(0).set("synchstatus", "30");
                    return null;
                }
            }
            return needShowEntryConfirm;
        } else {
            return null;
        }
    }

    /**
     * 确认框回调事件
     *
     * @param event
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Handles every confirm dialog of this form. Change confirmations read the
        // Base64-serialized values parked in the page cache; Yes applies the new value, anything
        // else writes the cached old value back. Submit-related confirmations re-invoke the
        // operation with flags that stop the same prompt from showing again.
        MessageBoxResult result = event.getResult();
        String callBackId = event.getCallBackId();
        IPageCache pageCache = this.getPageCache();
        DynamicObject newOnBrdInfoDy;
        DynamicObject oldOnBrdInfoDy;
        switch (event.getCallBackId()) {
            case "changecandidate":
                if (MessageBoxResult.Yes.equals(result)) {
                    // Both cache entries are removed before use, so a later dialog cannot pick up
                    // these values.
                    String newOnBrdInfoDyStr = pageCache.get("newcandidate");
                    String oldOnBrdInfoDyStr = pageCache.get("oldcandidate");
                    pageCache.remove("oldcandidate");
                    pageCache.remove("newcandidate");
                    newOnBrdInfoDy = (DynamicObject)SerializationUtils.deSerializeFromBase64(newOnBrdInfoDyStr);
                    oldOnBrdInfoDy = (DynamicObject)SerializationUtils.deSerializeFromBase64(oldOnBrdInfoDyStr);
                    //选择候选人后处理
                    this.setValueAfterSelectCandidate(oldOnBrdInfoDy, newOnBrdInfoDy);
                    // Enables the salary panels when a candidate was picked, or disables them when
                    // the field was cleared.
                    this.unlockPanelIfCandidateIsNotNull(newOnBrdInfoDy);
                } else {
                    // Rejecting restores the previous candidate and drops both cached values.
                    this.setOldValue("oldcandidate", "newcandidate", "selectcandidate");
                }
                break;
            case "changeorg":
                if (MessageBoxResult.Yes.equals(result)) {
                    // Yes clears structure, scheme version and all records while the org keeps its
                    // new value; the salary adjustment reason is emptied as well.
                    this.cleanSalaryStructureAndRelatedField();
                    // 清空调薪原由
                    this.setSalaryAdjType(null);
                } else {
                    // Only the old org is cached, so an empty key is passed in place of a
                    // new-value key.
                    this.setOldValue("oldorgdy", "", "org");
                }
                break;
            case "changecountry":
                if (MessageBoxResult.Yes.equals(result)) {
                    // A confirmed country change clears the same dependent fields as an org change
                    // but keeps the adjustment reason.
                    this.cleanSalaryStructureAndRelatedField();
                } else {
                    this.setOldValue("oldcountrydy", "", "country");
                }
                break;
            case "changesalarystructure":
                if (MessageBoxResult.Yes.equals(result)) {
                    String newSalaryStructureStr = pageCache.get("newSalaryStructure");
                    // Both structure keys are removed even though only the new value is read.
                    pageCache.remove("newSalaryStructure");
                    pageCache.remove("oldSalaryStructure");
                    DynamicObject newSalaryStructureDy =
                        (DynamicObject)SerializationUtils.deSerializeFromBase64(newSalaryStructureStr);
                    // Applies the new structure and finds its scheme, drops every record,
                    // refreshes the cache and lets setStandardItem rebuild the item rows from the
                    // scheme before totals and the whole view are refreshed.
                    this.setSalaryStructureDBFieldAndFindStdScm(newSalaryStructureDy);
                    this.getModel().deleteEntryData("persetsalrec");
                    this.getModel().updateCache();
                    this.setStandardItem();
                    this.calTotalAmount();
                    this.getView().updateView();
                } else {
                    // 取消时设置值到界面
                    this.setOldValue("oldSalaryStructure", "newSalaryStructure", "showsalarystructure");
                }
                break;
            case "clearstdscm":
                if (MessageBoxResult.Yes.equals(result)) {
                    String newStdScmStr = pageCache.get("newStdScm");
                    pageCache.remove("newStdScm");
                    pageCache.remove("oldStdScm");
                    DynamicObject newStdScmDy = (DynamicObject)SerializationUtils.deSerializeFromBase64(newStdScmStr);
                    // The cached new value here is the one stored when the field was cleared;
                    // yesToClearStdScm writes it to the person row and clears the scheme-derived
                    // record fields.
                    this.yesToClearStdScm(newStdScmDy);
                } else {
                    // 取消时设置值到界面
                    this.setOldValue("oldStdScm", "newStdScm", "showstdscmvid");
                }
                break;
            case "call_submiteffect":
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    // Setting the variable to "1" makes beforeDoOperation skip both submit prompts
                    // on the re-run; the cache copy lets closedCallBack carry the same flag into
                    // an over-standard re-run.
                    operateOption.setVariableValue("confirm_submiteffect", "1");
                    pageCache.put("confirm_submiteffect", "1");
                    getView().invokeOperation("submiteffect", operateOption);
                } else {
                    pageCache.remove("confirm_submiteffect");
                }
                break;
            case "call_submit_entryconfirm":
            case "call_submiteffect_entryconfirm":
                if (MessageBoxResult.Yes.equals(result)) {
                    // Same flags as above; the callback id decides whether submit or submiteffect
                    // is run again.
                    pageCache.put("confirm_submiteffect", "1");
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("confirm_submiteffect", "1");
                    getView().invokeOperation(callBackId.equals("call_submit_entryconfirm")
                        ? "submit" : "submiteffect", operateOption);
                } else {
                    pageCache.remove("confirm_submiteffect");
                }
                break;
            case "confirm_matchFile":
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    // The re-run gets a fresh option; the cached operate key is left in place so
                    // beforeDoOperation can recognise the re-run, skip its validations and remove
                    // the key.
                    getView().invokeOperation(this.getPageCache().get("confirm_matchfile_option"), operateOption);
                } else {
                    // No discards the cached key, so the next click validates from scratch.
                    pageCache.remove("confirm_matchfile_option");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置变更前的值
     *
     * @param oldValueCacheKey
     * @param newValueCacheKey
     * @param key
     */
    private void setOldValue(String oldValueCacheKey, String newValueCacheKey, String key) {
        // Writes the cached old value back into a field after a change was rejected; with nothing
        // cached the field keeps its new value.
        String oldDyStr = this.getPageCache().get(oldValueCacheKey);
        if (Strings.isNullOrEmpty(oldDyStr)) {
            return;
        }
        DynamicObject oldDy = (DynamicObject)SerializationUtils.deSerializeFromBase64(oldDyStr);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        // The old value is set inside beginInit/endInit, the bracket this class puts around
        // programmatic writes.
        this.getModel().setValue(key, oldDy);
        model.endInit();
        // Both cache keys are removed so a later confirmation cannot reuse them.
        this.getPageCache().remove(oldValueCacheKey);
        this.getPageCache().remove(newValueCacheKey);
        // 局部刷新
        this.getView().updateView(key);
    }

    /**
     * Refreshes the whole view after a successful save, submit, unsubmit or refreshonbrd; other
     * operations, submiteffect included, are not refreshed here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // 获取所点操作英文名
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // 操作成功后刷新界面
        if (("save".equals(operateKey) || "submit".equals(operateKey)
            || "unsubmit".equals(operateKey)
            || "refreshonbrd".equals(operateKey)) && operationResult.isSuccess()) {
            this.getView().updateView();
        }
    }

    /**
     * 候选人变更确认
     *
     * @param args
     */
    private void showCandidateConfirm(PropertyChangedArgs args) {
        // Only the first change entry is read, as the field is a single header value.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldOnBrdInfoDy = (DynamicObject)changeData[0].getOldValue();
        DynamicObject newOnBrdInfoDy = (DynamicObject)changeData[0].getNewValue();

        // 清空要单独的处理
        String setCandidateNullAndStop = this.getPageCache().get("setcandidatenullandstop");
        // setValueAfterSelectCandidate sets this flag while it writes the old candidate back; the
        // change that write causes is swallowed here and the flag removed.
        if ("1".equals(setCandidateNullAndStop)) {
            this.getPageCache().remove("setcandidatenullandstop");
            return;
        }

        // A first selection needs no confirmation; replacing a candidate does, because the bill is
        // cleared.
        if (Objects.isNull(oldOnBrdInfoDy)) {
            //处理选择后事件
            this.setValueAfterSelectCandidate(oldOnBrdInfoDy, newOnBrdInfoDy);
            this.unlockPanelIfCandidateIsNotNull(newOnBrdInfoDy);
        } else {
            String msg = ResManager.loadKDString(
                "更改候选人，会清空“人员信息”和“定薪信息”面板的所有信息，是否继续？",
                "SingleCandidateSetSalApplicationEdit_23", "swc-hcdm-formplugin", new Object[0]);
            // Earlier entries are removed before both values are stored for confirmCallBack.
            this.getPageCache().remove("oldcandidate");
            this.getPageCache().remove("newcandidate");
            this.getPageCache().put("oldcandidate", SerializationUtils.serializeToBase64(oldOnBrdInfoDy));
            this.getPageCache().put("newcandidate", SerializationUtils.serializeToBase64(newOnBrdInfoDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("changecandidate", this));
        }
    }

    /**
     * 管理组织变更确认
     *
     * @param args
     */
    private void showOrgConfirm(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject)changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject)changeData[0].getNewValue();
        // Re-selecting the same org id asks nothing. A first selection, with no old value, also
        // asks nothing and leaves dependent fields alone.
        if (Objects.nonNull(oldDy) && Objects.nonNull(newDy) && oldDy.getLong("id") == newDy.getLong("id")) {
            return;
        }
        if (Objects.nonNull(oldDy)) {
            String msg = ResManager.loadKDString(
                "修改薪酬管理组织，将清除单据信息，确定修改？",
                "SingleCandidateSetSalApplicationEdit_24", "swc-hcdm-formplugin", new Object[0]);
            // Only the old org is cached; on Yes the new value simply stays in the field.
            this.getPageCache().remove("oldorgdy");
            this.getPageCache().put("oldorgdy", SerializationUtils.serializeToBase64(oldDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("changeorg", this));
        }
    }

    /**
     * 管理属地变更确认
     *
     * @param args
     */
    private void showCountryConfirm(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject)changeData[0].getOldValue();
        // Any change away from a set country, clearing included, asks for confirmation; a first
        // selection does not.
        if (Objects.nonNull(oldDy)) {
            String msg = ResManager.loadKDString(
                "修改或删除薪酬管理属地，将清除单据信息，确定修改？",
                "SingleCandidateSetSalApplicationEdit_25", "swc-hcdm-formplugin", new Object[0]);
            this.getPageCache().remove("oldcountrydy");
            this.getPageCache().put("oldcountrydy", SerializationUtils.serializeToBase64(oldDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("changecountry", this));
        }
    }

    /**
     * 获取扩展字段映射
     *
     * @return
     */
    private Map<String, String> getFieldMap() {
        // Builds the extension field map lazily, once per plugin instance, through an extension
        // proxy created with a default implementation; later calls return the same map. Keys are
        // bill fields and values person-entry fields.
        if (this.fieldMap == null) {
            this.fieldMap = Maps.newHashMap();

            HRPluginProxy<IHcdmCandidateSetSalApplExtPlugin> pluginProxy = HRPlugInProxyFactory
                .create(new HcdmCandidateSetSalApplFieldMapExtPluginImpl(), IHcdmCandidateSetSalApplExtPlugin.class,
                    "kd.sdk.swc.hcdm.business.extpoint.candsetsalapply.IHcdmCandidateSetSalApplExtPlugin#addFields", null);
            // callAfter hands the plugin to addFieldsToMap, which merges its addFields result into
            // the map.
            pluginProxy.callAfter(plugin -> this
                .addFieldsToMap((IHcdmCandidateSetSalApplExtPlugin)plugin));
        }
        return this.fieldMap;
    }

    /**
     * Adds the fields an extension plugin names: bill field key to the person entry field key it shows.
     */
    private Map<String, String> addFieldsToMap(IHcdmCandidateSetSalApplExtPlugin plugin) {
        // putAll lets a later plugin overwrite an earlier mapping for the same bill field.
        this.fieldMap.putAll(plugin.addFields());
        return this.fieldMap;
    }

    /**
     * 薪酬结构变更确认
     *
     * @param args
     */
    private void showSalaryStructureConfirm(PropertyChangedArgs args) {
        // Asks for confirmation only when a previous structure existed and the bill has records;
        // otherwise the new structure is applied at once.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject)changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject)changeData[0].getNewValue();
        // 已有旧值且存在定薪明细时需确认
        if (Objects.nonNull(oldDy) && CandidateSetSalApplyHelper.isHasPerSetSalRec(getModel().getDataEntity(true), false)) {
            String msg = ResManager.loadKDString(
                "修改薪酬结构，以下存在关联关系的数据将被清空。\r\n定薪明细信息：列表中所有定薪人员定薪数据。",
                "SingleCandidateSetSalApplicationEdit_26", "swc-hcdm-formplugin", new Object[0]);
            // Both values are cached so confirmCallBack can apply the new one or restore the old
            // one.
            this.getPageCache().remove("oldSalaryStructure");
            this.getPageCache().remove("newSalaryStructure");
            this.getPageCache().put("oldSalaryStructure", SerializationUtils.serializeToBase64(oldDy));
            this.getPageCache().put("newSalaryStructure", SerializationUtils.serializeToBase64(newDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("changesalarystructure", this));
        } else {
            // 赋值并查找定薪体系
            this.setSalaryStructureDBFieldAndFindStdScm(newDy);
            // 删除定薪明细
            this.getModel().deleteEntryData("persetsalrec");
            // 计算总金额
            this.calTotalAmount();
            // Rebuilds the item rows from the scheme version after the records were deleted;
            // setStandardItem does nothing when isCanAddItem refuses the person row.
            this.setStandardItem();
        }
    }

    /**
     * 定薪体系变更确认
     *
     * @param args
     */
    private void showStdScmConfirm(PropertyChangedArgs args) {
        // Picking a scheme version never asks. Clearing it asks only when a previous value existed
        // and records exist; clearing with no records takes neither branch.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject)changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject)changeData[0].getNewValue();
        if (Objects.nonNull(newDy)) {
            // 选择不弹框
            this.yesToChangeStdScm(newDy);
        } else if (Objects.nonNull(oldDy) && CandidateSetSalApplyHelper.isHasPerSetSalRec(getModel().getDataEntity(true), true)) {
            String msg = ResManager.loadKDString(
                "修改薪酬体系，以下存在关联关系的数据将被清空。\r\n定薪明细信息：列表中所有定薪人员定薪数据。",
                "SingleCandidateSetSalApplicationEdit_41", "swc-hcdm-formplugin", new Object[0]);
            // Both values are cached for the clearstdscm callback.
            this.getPageCache().remove("oldStdScm");
            this.getPageCache().remove("newStdScm");
            this.getPageCache().put("oldStdScm", SerializationUtils.serializeToBase64(oldDy));
            this.getPageCache().put("newStdScm", SerializationUtils.serializeToBase64(newDy));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("clearstdscm", this));
        }
    }

    /**
     * 是 更新字段，后续处理
     *
     * @param newDy
     */
    private void yesToChangeStdScm(DynamicObject newDy) {
        // 赋值薪酬结构
        this.setSalStructureByStdScm(newDy);
        // 赋值到单据体
        this.setValueToPersonEntry("stdscmvid", newDy);
        // Setting a scheme version may first fill an empty salary structure, then rebuilds the
        // item rows for the new scheme.
        this.setStandardItem();
    }

    /**
     * 是 更新字段，后续处理
     *
     * @param newDy
     */
    private void yesToClearStdScm(DynamicObject newDy) {
        // 赋值到单据体
        this.setValueToPersonEntry("stdscmvid", newDy);
        // 清除定薪明细属于定薪体系的多个字段
        this.clearItemInfoFromStdScm();
        // 计算总金额
        this.calTotalAmount();
    }

    /*
     * 清除定薪明细属于定薪体系的多个字段
     */
    private void clearItemInfoFromStdScm() {
        // Nulls every scheme-derived field listed by CandidateSetSalApplyHelper.getByStdScmFields
        // on each record, keeping the rows and their items, and refreshes the grid once at the
        // end.
        this.getModel().beginInit();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("persetsalrec");
        for (int i = 0; i < rows.size(); i++) {
            for (String getByStdScmField : CandidateSetSalApplyHelper.getByStdScmFields) {
                // Each record is addressed by its index i.
                this.getModel().setValue(getByStdScmField, null, i);
            }
        }
        this.getModel().endInit();
        this.getView().updateView("persetsalrec");
    }

    /**
     * Narrows the lookup used when grade or rank is set by value to entries whose salarystandardid
     * equals the row's salary standard table id.
     */
    @Override
    public void beforeSetItemValue(BeforeSetItemValueEventArgs beforeSetItemValueEventArgs) {
        IDataEntityProperty property = beforeSetItemValueEventArgs.getProperty();
        String propertyName = property.getName();
        if ("grade".equals(propertyName) || "rank".equals(propertyName)) {
            // 取定薪明细分录行的定薪标准值(自动带出）
            Long tabId = beforeSetItemValueEventArgs.getDataEntity().getLong("salarystd.id");
            beforeSetItemValueEventArgs.setQFilters(Lists
                    .newArrayList(new QFilter[] {new QFilter("salarystandardid", "=", tabId)}));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Routes each field change to its handler, then mirrors the new value into the person row
        // when an extension maps the field. Entry fields act on the changed row; header show
        // fields are copied to their stored counterparts.
        String propertyName = args.getProperty().getName();
        LOGGER.info("[offer]propertyChanged propertyName{} start", propertyName);
        Object newValue;
        switch (propertyName) {
            case "selectcandidate":
                // 选择候选人时
                this.showCandidateConfirm(args);
                break;
            case "org":
                // 选择管理组织时
                this.showOrgConfirm(args);
                break;
            case "country":
                // 选择管理属地时
                this.showCountryConfirm(args);
                break;
            // The effective date is written to the person row's setsalaryeffdt, which is a case of
            // its own below, and copied into every record's itembsed.
            case "showsetsalaryeffdt":
                // 选择生效日期时
                this.setDBField(args);
                this.setRecordEntryEffectDate(args);
                break;
            // Escrow first changes the displayed admin org, then is stored as escrowstaff.
            case "showescrowstaff":
                // 选择托管机构员工时
                this.setShowAdminOrg(args);
                this.setDBField(args);
                break;
            // setDBField strips the show prefix: showempgroup is stored as empgroup and
            // showdepcytype as depcytype.
            case "showempgroup":
            case "showdepcytype":
                // 选择人员类型时
                this.setDBField(args);
                break;
            // After adminorg is stored, the escrow flag is recomputed from department and admin
            // org.
            case "showadminorg":
                // 选择行政组织时
                this.setDBField(args);
                this.setEscrowStaff();
                break;
            case "showsalarystructure":
                // 选择薪酬结构时
                this.showSalaryStructureConfirm(args);
                break;
            // 处理定薪明细
            case "grade":
                // 改变定薪标准级别时
                this.setValueAfterChangeGrade(args);
                // 计算总金额
                this.calTotalAmount();
                // A grade change recalculates the row first, then the header total.
                break;
            // Rank and amount changes recalculate ratio, permeability and over-standard type for
            // the row, then the total.
            case "rank":
            case "amount":
                // 改变档位或金额时
                this.calculateValues(args);
                // 计算总金额
                this.calTotalAmount();
                break;
            // Frequency and currency changes only recalculate the total.
            case "frequency":
            case "currency":
                // 改变频率或币别时
                this.calTotalAmount();
                break;
            case "standarditem":
                // 获取定薪标准系数等
                this.getSalaryStdAndCoeffcient(args);
                break;
            case "showstdscmvid":
                this.showStdScmConfirm(args);
                break;
            // A new start date can match a different standard table, so the row is matched again.
            case "itembsed":
                resetMatchResultWhenBsedChanged(args);
                break;
            // 定薪生效日期修改后，定薪明细为空时设置定薪项目
            case "setsalaryeffdt":
                // With records present nothing is rebuilt; this return also skips the extension
                // mapping below.
                DynamicObjectCollection itemEntrys = getModel().getEntryEntity("persetsalrec");
                if ((itemEntrys != null) && (itemEntrys.size() != 0)) {
                    return;
                }
                setStandardItem();
                break;
            default:
                break;
        }

        //扩展字段处理
        Map<String, String> fieldMap = this.getFieldMap();
        // Example: an extension mapping bill field x to person field y makes every change of x
        // write the same value into y on person row 0.
        if (!CollectionUtils.isEmpty(fieldMap)) {
            ChangeData[] changeData = args.getChangeSet();
            newValue = changeData[0].getNewValue();
            String name = fieldMap.get(propertyName);
            if (!Strings.isNullOrEmpty(name)) {
                setValueToPersonEntry(name, newValue);
            }
        }
        LOGGER.info("[offer]propertyChanged propertyName{} end", propertyName);
    }


    /**
     * 根据薪酬体系，查询对应的薪酬结构
     */
    private void setSalStructureByStdScm(DynamicObject stdScmDy) {
        // 薪酬结构为空时才自动赋值
        Long existSalStructureId = this.getModel().getDataEntity().getLong("showsalarystructure.id");
        // Fills the structure only when none is set; a null scheme version leaves everything as
        // is.
        if (existSalStructureId != 0L || stdScmDy == null) {
            return;
        }
        Set<Long> salaryStructureIds = CandidateSetSalApplyHelper.getSalStructureIdsFromStdScmDy(stdScmDy);
        DynamicObject salaryStructure = null;
        Set<Long> hasPermSalStructureIds = Sets.newHashSetWithExpectedSize(16);
        if (CollectionUtils.isEmpty(salaryStructureIds)) {
            // A scheme linked to no structure shows an error and still writes the empty structure
            // below.
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "薪酬体系没有对应组织的薪酬结构与之匹配，请重新选择薪酬体系。"
                , "SingleCandidateSetSalApplicationEdit_42", "swc-hcdm-formplugin", new Object[0]));
        } else {
            // 按照工资标准对应的工资结构去查询有权限的工资结构
            DynamicObject[] salaryStructureDys = queryHasPermSalStructures(salaryStructureIds);
            // No permitted, enabled structure gives a tip; exactly one is filled in; several leave
            // the structure empty.
            if (salaryStructureDys == null || salaryStructureDys.length == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("数据不可用或没有薪酬结构的数据权限。"
                        , "SingleCandidateSetSalApplicationEdit_43", "swc-hcdm-formplugin", new Object[0]));
            } else if (salaryStructureDys.length == 1) {
                salaryStructure = salaryStructureDys[0];
                hasPermSalStructureIds.add(salaryStructure.getLong("id"));
            } else {
                Arrays.stream(salaryStructureDys).forEach(obj -> {
                    hasPermSalStructureIds.add(obj.getLong("id"));
                });
            }
        }
        // The structure is written to header and person row even when null, which keeps an empty
        // structure empty.
        this.getModel().beginInit();
        this.getModel().setValue("showsalarystructure", salaryStructure);
        // 同步到人员分录
        setValueToPersonEntry("salarystructure", salaryStructure);
        this.getModel().endInit();
        this.getView().updateView("showsalarystructure");
    }

    private DynamicObject[] queryHasPermSalStructures(Set<Long> salaryStructureIds) {
        // Loads the given structures that pass the status and enable filters, the user's data rule
        // for the structure property and, when an org is set, the org's base data filter; an empty
        // id set returns null.
        if (CollectionUtils.isEmpty(salaryStructureIds)) {
            return null;
        }
        QFilter defaultFilter = new QFilter("status", "=", "C");
        defaultFilter.and("enable", "=", "1");
        defaultFilter.and("id", "in", salaryStructureIds);
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
            "0VO5EV13=I9W", "hcdm_singlecandsetsalappl", "salarystructure", "47150e89000000ac");
        if (dataRuleForBdProp != null) {
            defaultFilter.and(dataRuleForBdProp);
        }
        // 获取组织，为当前组织
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        if (orgId != 0L) {
            IBaseDataService baseDataService = (IBaseDataService) this.getModel().getService(IBaseDataService.class);
            QFilter orgFilter = baseDataService.getBaseDataFilter("hcdm_salaystructure", orgId);
            defaultFilter.and(orgFilter);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_salaystructure");
        // Callers only tell apart none, one or several results.
        DynamicObject[] salaryStructureDys = helper.loadDynamicObjectArray(new QFilter[]{defaultFilter});
        return salaryStructureDys;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs afterAddRowEventArgs) {
        // 生效开始日期，自动赋值给新增行
        Date showSetSalaryEffDt = this.getModel().getDataEntity().getDate("showsetsalaryeffdt");
        // New records start on the header's effective date; without one, itembsed stays empty.
        // Each added row is addressed by its own index.
        if (Objects.nonNull(showSetSalaryEffDt)) {
            RowDataEntity[] rowDataEntities = afterAddRowEventArgs.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                //设置行的开始日期为生效时间
                this.getModel().setValue("itembsed", showSetSalaryEffDt, rowIndex);
            }

        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs afterDeleteRowEventArgs) {
        // Removing a record changes the totals.
        calTotalAmount();
    }

    /**
     * The empty override replaces the base class hook, so the base pre-close handling does not run
     * for this form.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent entryGridBindDataEvent) {
        // Reapplies the per-row enable rules whenever the grid binds a non-empty set of rows.
        List<RowDataEntity> rows = entryGridBindDataEvent.getRows();
        if (!CollectionUtils.isEmpty(rows)) {
            lockItemEntrySomeColumn();
        }
    }

    /**
     * 设置界面控件必录
     */
    private void setControlsMustInput() {
        // Marks the seven basedata fields and the effective date as required on the form.
        setMustInput((BasedataEdit) this.getControl("showempgroup"));
        setMustInput((BasedataEdit) this.getControl("showdepcytype"));
        setMustInput((BasedataEdit) this.getControl("showadminorg"));
        setMustInput((BasedataEdit) this.getControl("showsalarystructure"));
        setMustInput((BasedataEdit) this.getControl("showstdscmvid"));
        setMustInput((BasedataEdit) this.getControl("org"));
        setMustInput((BasedataEdit) this.getControl("country"));
        DateEdit dateEdit = this.getControl("showsetsalaryeffdt");
        dateEdit.setMustInput(true);
    }

    /**
     * 判断隐藏稽核记录
     */
    private void setAuditRecordVisible() {
        // The right-hand audit panel is hidden for status A and also whenever the form is opened
        // from the wftask app; the second call can only hide it.
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        SplitContainer splitc = this.getControl("splitcontainerap");
        splitc.hidePanel(SplitDirection.right, "A".equals(billStatus));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (Objects.nonNull(formShowParameter)) {
            String appId = formShowParameter.getAppId();
            if (!Strings.isNullOrEmpty(appId) && "wftask".equals(appId)) {
                splitc.hidePanel(SplitDirection.right, true);
            }
        }
    }

    /**
     * 控制按钮显示隐藏
     */
    private void setButtonVisible() {
        // Draft bills hide submit, submiteffect and refresh. Other bills show submiteffect and
        // refresh, and show submit unless the status is D.
        boolean isDraft = this.getModel().getDataEntity().getBoolean("isdraft");
        if (isDraft) {
            // 草稿状态隐藏提交、生效和刷新按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit",
                    "bar_submiteffect", "refresh"});
            return;
        } else {
            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            if ("D".equals(billStatus)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
            }
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submiteffect", "refresh"});
    }

    /**
     * 设置收薪总额
     */
    private void setTotalAmount() {
        // 收薪明细没有数据，则收薪总额为空
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("persetsalrec");
        // A bill without records shows a blank total.
        if (CollectionUtils.isEmpty(entryEntities)) {
            this.setCalConfirmAmount(" ");
        } else {
            calTotalAmount();
        }
    }

    /**
     * 计算收薪总额
     */
    private void calTotalAmount() {
        // The helper returns one amount string per group of records; they are joined with a plus
        // sign, so strings x and y show as x+y. An empty list blanks the label.
        List<String> result = CandidateSetSalApplyHelper.getDifferentTotalAmountStrList(this.getModel().getEntryEntity("persetsalrec"));
        if (result.size() > 0) {
            setCalConfirmAmount(String.join("+", result));
        } else {
            setCalConfirmAmount(" ");
        }
    }

    /**
     * 客户端设置收薪总额
     */
    private void setCalConfirmAmount(String str) {
        // A single space passes the null-or-empty check and blanks the label, whereas null or an
        // empty string leaves the previous text in place.
        if (!Strings.isNullOrEmpty(str)) {
            Label tab = this.getControl("calconfirmedamountlab");
            tab.setText(str);
            this.getView().updateView("calconfirmedamountlab");
        }
    }

    /**
     * 校验收薪明细，是否重复，标准项相同则判定重复
     */
    private boolean checkItemEntryRepeat() {
        // Returns false when two records share a standard item id. Rows without an item are
        // ignored and an empty list passes, since beforeDoOperation checks emptiness first.
        // Example: item ids 5, 7, 5 fail on the third row.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return true;
        }

        Set<Long> itemIds = Sets.newHashSetWithExpectedSize(entryEntity.size());
        for (DynamicObject entryDy : entryEntity) {
            DynamicObject standardItem = entryDy.getDynamicObject("standarditem");
            if (Objects.nonNull(standardItem)) {
                if (!itemIds.contains(standardItem.getLong("id"))) {
                    itemIds.add(standardItem.getLong("id"));
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验人员分录数据
     */
    private boolean checkPersonEntry() {
        // 判断人员分录是否有数据，如有数据再做进一步处理
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("candsetsalperson");
        // An empty person entry, or any row without a candidate, fails.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return false;
        }

        for (DynamicObject entryDy : entryEntity) {
            DynamicObject candidate = entryDy.getDynamicObject("candidate");
            if (Objects.isNull(candidate)) {
                return false;
            }
        }
        return true;
    }

    private void setItemBsledVisible() {
    }

    /**
     * 更新标签栏的值
     */
    private void updateBillStatusLabel() {
        // isdraft wins over billstatus: a draft shows the draft label whatever its status code.
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        boolean isDraft = this.getModel().getDataEntity().getBoolean("isdraft");
        if (isDraft) {
            // map中使用一个特殊的键 ：draft
            Pair<String, List<String>> pair = this.billStatusMap.get("draft");
            //隐藏其他非当前的标签
            getView().setVisible(Boolean.FALSE, (String[]) pair.getValue().toArray(new String[0]));
            //显示当前标签
            this.getView().setVisible(Boolean.TRUE, new String[]{pair.getKey()});
        } else {
            Pair<String, List<String>> pair = this.billStatusMap.get(billStatus);
            // A status code missing from billStatusMap gives a null pair here.
            getView().setVisible(Boolean.FALSE, (String[]) pair.getValue().toArray(new String[0]));
            this.getView().setVisible(Boolean.TRUE, new String[]{pair.getKey()});
        }
    }

    /**
     * 根据标准项客户端自动给薪资标准赋值，系数和收薪关系
     */
    private void getSalaryStdAndCoeffcient(PropertyChangedArgs args) {
        // Handles a new standard item on a record. Clearing the item clears the row, a duplicate
        // item is rejected, otherwise the row is matched to a standard table and its standard,
        // coefficient, range, currency, frequency, grade, rank and end date are filled.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject currentRow = changeData[0].getDataEntity();
        // 获取修改的行号
        int rowIndex = changeData[0].getRowIndex();
        // 获取新值
        DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
        if (Objects.isNull(newValue)) {
            // 清空当前行
            clearCurrentRow(currentRow, rowIndex);
            return;
        }
        // 同一张拟定薪酬记录单据中，每条收薪明细的收薪标准项不允许重复。
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("persetsalrec");
        Set<Long> standardItemIdSet = Sets.newHashSetWithExpectedSize(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            // Example: rows hold items 5 and 7 and row 1 is set to 5; 5 is found among the other
            // rows, so row 1's item is set back to null.
            if (i != rowIndex) {
                standardItemIdSet.add(((DynamicObject) entryEntity.get(i)).getLong("standarditem.id"));
            }
        }
        if (standardItemIdSet.contains(newValue.getLong("id"))) {
            this.getModel().setValue("standarditem", null, rowIndex);
            return;
        }

        // 设置薪资标准+薪酬系数+收薪关系+生效结束日期
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap = getMatchResultMap();
        // The match service is called for every record with an item, but only the changed row is
        // written; currency and frequency are filtered by this row's item.
        if (!CollectionUtils.isEmpty(matchResultMap)) {
            // 设置薪资标准+薪酬系数+收薪关系
            setSalaryStdAndCoefficientAndSalaRel(rowIndex, currentRow, matchResultMap, false);
            // 设置币别和频率
            setCurrencyAndFrequencyForRow(currentRow, matchResultMap);
            // 设置薪等和职级，比例，系数
            setGradeAndRank(currentRow, matchResultMap);
        }
        lockItemEntrySomeColumn();
        // The end date is set for this row even when no match came back.
        setItemBsledForRow(rowIndex, currentRow);
        calTotalAmount();
    }

    private void resetMatchResultWhenBsedChanged(PropertyChangedArgs args) {
        // Re-matches a record after its start date changed, with checkChanged so fields that
        // depended on a standard table or coefficient that no longer applies are cleared; rows
        // missing a date or an item are left alone.
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject currentRow = changeData[0].getDataEntity();
        // 获取修改的行号
        int rowIndex = changeData[0].getRowIndex();
        if (currentRow.getDate("itembsed") == null
                || currentRow.getDynamicObject("standarditem") == null) {
            // 开始日期和标准项都不为空才重新匹配
            return;
        }
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap = getMatchResultMap();
        if (!CollectionUtils.isEmpty(matchResultMap)) {
            // 设置薪资标准+薪酬系数+收薪关系
            setSalaryStdAndCoefficientAndSalaRel(rowIndex, currentRow, matchResultMap, true);
            // 设置币别和频率
            setCurrencyAndFrequencyForRow(currentRow, matchResultMap);
            // 设置薪等和职级，比例，系数
            setGradeAndRank(currentRow, matchResultMap);
        }
        lockItemEntrySomeColumn();
        calTotalAmount();
    }

    /**
     * 设置薪等和职级，比例，系数
     */
    private void setGradeAndRank(DynamicObject currentRow, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap) {
        // Clears grade and rank when the match says the item does not use grade and rank, and
        // clears salarypercent and salaryseeprate when the match gave no grade and the row has
        // none. Rows are addressed as seq - 1, so seq must be 1-based and in row order; the match
        // map must hold this candidate and item.
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        long candidateId = personDy.getLong("candidate.id");
        Map<Long, SalaryStdMatchResultNew> salaryStdMatchResultMap = matchResultMap.get(candidateId);
        long standardItemId = currentRow.getLong("standarditem.id");
        if (standardItemId == 0L) {
            return;
        }
        int seq = currentRow.getInt("seq");
        SalaryStdMatchResultNew salaryStdMatchResult = salaryStdMatchResultMap.get(standardItemId);

        // 薪等、职级
        String isMatchGradeRank = salaryStdMatchResult.getIsMatchGradeRank();
        if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
            this.getModel().setValue("grade", null, seq - 1);
            this.getModel().setValue("rank", null, seq - 1);
        }
        //比例系数
        if (Objects.isNull(salaryStdMatchResult.getGradeId()) || 0L == salaryStdMatchResult.getGradeId()) {
            if (this.getModel().getValue("grade", seq - 1) == null) {
                this.getModel().setValue("salarypercent", null, seq - 1);
                this.getModel().setValue("salaryseeprate", null, seq - 1);
            }
        }
    }

    private void clearCurrentRow(DynamicObject currentRow, int rowIndex) {
        // Nulls every field of PERSETSALREC_LIST on the row and refreshes each cell, then
        // reapplies the enable rules.
        this.getModel().beginInit();
        // 清除收薪明细当前行的字段
        for (String key : CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST) {
            this.getModel().setValue(key, null, rowIndex);
            this.getView().updateView(key, rowIndex);
        }
        lockItemEntrySomeColumn();
        this.getModel().endInit();
    }

    private void setCurrencyAndFrequencyForRow(DynamicObject currentRow, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap) {
        // Fills currency and frequency from each matched standard table; a null row processes
        // every record, a given row only records with its item. When the person row's offer
        // exists, only empty values are filled, so values already present stay.
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        long candidateId = personDy.getLong("candidate.id");
        Map<Long, SalaryStdMatchResultNew> salaryStdMatchResultMap = matchResultMap.get(candidateId);
        // 获取薪资标准的信息
        Set<Long> salaryStdIds = salaryStdMatchResultMap.values().stream().map(SalaryStdMatchResultNew::getStdTableVid).collect(Collectors.toSet());
        Map<Long, DynamicObject> salaryStdIdToDyMap = CandidateSetSalApplyHelper.getSalaryStdMap(salaryStdIds);
        long standardItemIdFromView = 0L;
        if (Objects.nonNull(currentRow)) {
            standardItemIdFromView = currentRow.getLong("standarditem.id");
        }
        // The offer check runs at most once per call, on the first record's parent person row.
        Boolean hasOffer = null;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("persetsalrec");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entryDy = (DynamicObject) entryEntity.get(i);

                // 校验员工OfferID是否存在
                if (hasOffer == null) {
                    hasOffer = Boolean.FALSE;
                    // 父节点中查询OFFER信息
                    DynamicObject personEntryDy = (DynamicObject) entryDy.getParent();
                    Long offerId = personEntryDy.getLong("offerid");
                    if (0L != offerId) {
                        hasOffer = CandidateSetSalApplyHelper.checkExistedOffer(offerId);
                    }
                }

                long standardItemId = entryDy.getLong("standarditem.id");
                if (standardItemIdFromView != 0L && standardItemId != standardItemIdFromView) {
                    // 单行操作时，标准项不等，则跳过
                    continue;
                }
                // Assumes the match map holds a result for every item processed here.
                SalaryStdMatchResultNew salaryStdMatchResult = salaryStdMatchResultMap.get(standardItemId);
                DynamicObject salaryStdDy = salaryStdIdToDyMap.get(salaryStdMatchResult.getStdTableVid());
                if (Objects.nonNull(salaryStdDy)) {
                    this.getModel().beginInit();

                    // 如果有Offer，只给空值赋值
                    if (hasOffer) {
                        // 货币
                        if (this.getModel().getValue("currency", i) == null) {
                            this.getModel().setValue("currency", salaryStdDy.getDynamicObject("currency"), i);
                        }

                        // 频率
                        if (this.getModel().getValue("frequency", i) == null) {
                            this.getModel().setValue("frequency", salaryStdDy.getDynamicObject("frequency"), i);
                        }
                    } else {
                        // Without an offer both values are overwritten from the standard table.
                        this.getModel().setValue("currency", salaryStdDy.getDynamicObject("currency"), i);
                        this.getModel().setValue("frequency", salaryStdDy.getDynamicObject("frequency"), i);
                    }
                    this.getView().updateView("currency", i);
                    this.getView().updateView("frequency", i);

                    this.getModel().endInit();
                    // The grid's format info for the currency field follows the standard table's
                    // currency.
                    IDataEntityProperty currencyField = getModel().getDataEntityType().findProperty("currency");
                    EntryGrid entryGrid = (EntryGrid) this.getControl("persetsalrec");
                    entryGrid.setFmtInfo(currencyField, salaryStdDy.getDynamicObject("currency"));

                }
            }
        }


    }

    private void beforeF7SelectFrequency(BeforeF7SelectEvent evt) {
        // 1、获取界面上的国家
        DynamicObject countryDy = this.getModel().getDataEntity().getDynamicObject("country");
        // Country must be set; frequencies of that country or with areatype 1 are listed.
        if (Objects.isNull(countryDy)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择薪酬管理属地。",
                "SingleCandidateSetSalApplicationEdit_7", "swc-hcdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        long countryDyId = countryDy.getLong("id");
        ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
        QFilter countryFilter = new QFilter("country.id", "=", countryDyId);
        // 或区域类型为1
        countryFilter.or(new QFilter("areatype", "=", "1"));
        showSalaryStructureParam.getListFilterParameter().setFilter(countryFilter);
    }


    /**
     * 收薪明细中的币别、频率赋值
     */
    private void setCurrencyAndFrequency(Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap) {
        // 币别和频率赋值
        setCurrencyAndFrequencyForRow(null, matchResultMap);
    }

	/**
	 * Offers only items defined by the person row's scheme version for its structure, minus items
	 * already on the bill. Example: scheme entries (structure 1, item 5), (1, 7) and (2, 9),
	 * structure 1 and item 5 already used leave only item 7.
	 */
	private void beforeF7SelectStandardItem(BeforeF7SelectEvent evt) {
		// 获取单据上薪酬结构
		DynamicObject personDy = (DynamicObject) this.getModel().getEntryRowEntity("candsetsalperson", 0);
		DynamicObject salaryStructureDy = personDy.getDynamicObject("salarystructure");

		// Structure and scheme version are both required, each with its own message.
		if (Objects.isNull(salaryStructureDy)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先选择薪酬结构。", "SingleCandidateSetSalApplicationEdit_8", "swc-hcdm-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}
		DynamicObject stdScmVDyn = personDy.getDynamicObject("stdscmvid");
		if (Objects.isNull(stdScmVDyn)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先选择薪酬体系。", "SingleCandidateSetSalApplicationEdit_40", "swc-hcdm-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}

		Long applyStructId = salaryStructureDy.getLong("id");
		// 获取薪酬体系中该薪酬结构下的标准项目
		DynamicObjectCollection stdScmItems = stdScmVDyn.getDynamicObjectCollection("entryentity");
		Set<Long> standardItemIdsFromDB = Sets.newHashSetWithExpectedSize(stdScmItems.size());
		for (DynamicObject stdScmItem : stdScmItems) {
			Long itemStructId = stdScmItem.getLong("salstructurent.id");
			if (applyStructId.equals(itemStructId)) {
				standardItemIdsFromDB.add(stdScmItem.getLong("standarditem.id"));
			}
		}
		// 移除已选
		DynamicObjectCollection entryFromView = this.getModel().getEntryEntity("persetsalrec");
		Set<Long> standardItemIdsFromView = entryFromView.stream().map(dy -> dy.getLong("standarditem.id")).collect(Collectors.toSet());
		standardItemIdsFromDB.removeAll(standardItemIdsFromView);

		// 可选的标准项目根据薪酬体系中的薪酬结构获取，然后减去已选
		ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
		showSalaryStructureParam.getListFilterParameter().setFilter(new QFilter("id", "in", standardItemIdsFromDB));
	}

	/**
	 * Recalculates a record after rank or amount changed. A cleared value clears the over-standard
	 * type; rows without salarel range data, or without use-rank flags for their standard table,
	 * stop there.
	 */
	private void calculateValues(PropertyChangedArgs args) {
		ChangeData[] changeData = args.getChangeSet();
		DynamicObject currentRow = changeData[0].getDataEntity();
		int rowIndex = changeData[0].getRowIndex();
		Object newValue = changeData[0].getNewValue();
		// The over-standard type is cleared before anything else when the new value is empty.
		if (newValue == null) {
			this.getModel().setValue("overstandardtype", null, rowIndex);
		}
		String salaryToGradeAndRankRel = currentRow.getString("salarel");
		if (Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
			return;
		}

		long salaryStdId = currentRow.getLong("salarystd.id");
		long standardItemId = currentRow.getLong("standarditem.id");

		// 判断是否有职级
		Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag = this.getUseRankMap();

		Map<Long, Boolean> flagMap = salaryItemUseRankFlag.get(salaryStdId);
		if (CollectionUtils.isEmpty(flagMap)) {
			LOGGER.info("invoke calculateValues flagMap is null");
			return;
		}
		// The use-rank flag for this item decides whether a rank takes part in the amount lookup.
		Boolean useRank = flagMap.get(standardItemId);
		getRatioPermeabilityOverStandardTypeAndSet(rowIndex, currentRow, useRank, args.getProperty().getName());
		lockItemEntrySomeColumn();
	}

	/**
	 * 根据薪酬结构-标准-项目的匹配策略重新匹配等级和职级
	 * 
	 * @param currentRow
	 * @return Pair<等级Id,职级Id>
	 */
	private Pair<Long, Long> getNewGradeAndRankInfoByReMatch(DynamicObject currentRow) {
		// Derives a grade and rank from the row's salarel range and the scheme entry's match
		// strategy through SalaryStdApplicationService. The strategy comes from the scheme entry
		// for this structure and item; if several match the last wins, and none leaves it null. An
		// empty salarel returns a pair of nulls.
		long salaryStdId = currentRow.getLong("salarystd.id");
		long standardItemId = currentRow.getLong("standarditem.id");
		DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
		DynamicObject stdScmVidDy = personDys.get(0).getDynamicObject("stdscmvid");
		DynamicObject salaryStructureDy = personDys.get(0).getDynamicObject("salarystructure");
		DynamicObjectCollection entryEntity = stdScmVidDy.getDynamicObjectCollection("entryentity");
		String matchStrategy = null;
		for (DynamicObject entry : entryEntity) {
			if (entry.getLong("salstructurent.id") == salaryStructureDy.getLong("id")
					&& entry.getLong("standarditem.id") == standardItemId) {
				matchStrategy = entry.getString("matchstrategy");
			}
		}
		String salaRel = currentRow.getString("salarel");
		if (Strings.isNullOrEmpty(salaRel)) {
			return new Pair<>(null, null);
		}
		// salarel is JSON mapping grade ids to their rank ids, e.g. {"11":[21,22],"12":[23]};
		// OrderedField keeps the grade order as stored.
		Map<Long, List<Long>> rangeData = JSON.parseObject(salaRel, new TypeReference<Map<Long, List<Long>>>() {
		}, Feature.OrderedField);
		SalaryStdApplicationService salaryStdApplicationService = (SalaryStdApplicationService) DomainFactory
				.getInstance(SalaryStdApplicationService.class);
		Pair<Long, Long> minOrMaxGradeAndRankIdFromRel = salaryStdApplicationService.getMinOrMaxGradeAndRankIdFromRel(rangeData, salaryStdId,
				matchStrategy);
		LOGGER.info("invoke getMinOrMaxGradeAndRankIdFromRel rangeData = [{}], salaryStdId = [{}], matchStrategy = [{}], result = [{}]", rangeData,
				salaryStdId, matchStrategy, minOrMaxGradeAndRankIdFromRel);
		return minOrMaxGradeAndRankIdFromRel;
	}

	/**
	 * Writes over-standard type, salarypercent and salaryseeprate for a record, using the scheme
	 * entry found by scheme version, structure and item.
	 */
	private void setOverStandardTypeAndSalPerAndSalSep(DynamicObject currentRow, BigDecimal amount, BigDecimal salaryRatio,
			BigDecimal salaryPermeability) {
		// 获取薪酬体系ID和薪酬结构
		// 获取单据上薪酬结构
		DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
		long stdScmVid = personDys.get(0).getLong("stdscmvid.id");
		long salaryStructureId = personDys.get(0).getLong("salarystructure.id");

		// 获取分录上的系数
		DynamicObject coefficientDy = currentRow.getDynamicObject("coefficient");

		Map<String, Map<String, String>> stdScmInfoMap = this.getStdScmInfoMap(stdScmVid);

		long standardItemId = currentRow.getLong("standarditem.id");

		String stdScmIdStr = String.valueOf(stdScmVid);
		String salStructureIdStr = String.valueOf(salaryStructureId);
		String standardItemIdStr = String.valueOf(standardItemId);

		// Key format scheme-structure-item, e.g. 300-101-55, the same one getStdScmInfoMap builds;
		// a missing entry leaves all three fields untouched.
		String complexKey = String.join("-", stdScmIdStr, salStructureIdStr, standardItemIdStr);

		Map<String, String> stdScmInfo = stdScmInfoMap.get(complexKey);
		if (MapUtils.isEmpty(stdScmInfo)) {
			LOGGER.info("setOverStandardTypeAndSalPerAndSalSep can not find stdscminfo from stdScmInfoMap, complexKey is [{}]", complexKey);
			return;
		}
		String excessControl = stdScmInfo.get("excesscontrol");
		// 设置超标类型
		if (!Strings.isNullOrEmpty(excessControl)) {
			// With excess control configured, the service classifies the amount against the row's
			// range; coefficient id 0 stands for no coefficient, and the item id doubles as union
			// id to find the result again.
			StdOverStandardQueryParam stdOverStandardQueryParam = new StdOverStandardQueryParam();
			stdOverStandardQueryParam.setCoefficientId(coefficientDy != null ? coefficientDy.getLong("id") : 0L);
			Map<Long, List<Long>> rangeData = JSON.parseObject(currentRow.getString("salarel"), new TypeReference<Map<Long, List<Long>>>() {
			}, Feature.OrderedField);
			stdOverStandardQueryParam.setPersonRange(rangeData);
			stdOverStandardQueryParam.setTabId(currentRow.getLong("salarystd.id"));
			stdOverStandardQueryParam.setItemId(currentRow.getLong("standarditem.id"));
			stdOverStandardQueryParam.setUnionId(Long.toString(currentRow.getLong("standarditem.id")));
			// The amount passed is the one the caller computed or kept.
			stdOverStandardQueryParam.setAmount(amount);
			stdOverStandardQueryParam.setRateInfo(null);
			List<StdOverStandardQueryParam> params = new ArrayList<StdOverStandardQueryParam>(10);
			params.add(stdOverStandardQueryParam);
			String overStandardType = null;
			LOGGER.info("before invoke SalaryStdApplicationService params is [{}]", JSON.toJSONString(params));
			SalaryStdApplicationService salaryStdApplicationService = (SalaryStdApplicationService) DomainFactory
					.getInstance(SalaryStdApplicationService.class);
			// Results are indexed by union id; with a single parameter at most one entry is
			// expected.
			List<StdOverStandardQueryResult> overStandardQueryResults = salaryStdApplicationService.getOverStandardType(params);
			LOGGER.info("after invoke SalaryStdApplicationService overStandardQueryResults is [{}]", JSON.toJSONString(overStandardQueryResults));
			Map<String, StdOverStandardQueryResult> stdOverStandardQueryResultMap = overStandardQueryResults.stream()
					.collect(Collectors.toMap(StdOverStandardQueryResult::getUnionId, Function.identity()));
			StdOverStandardQueryResult stdOverStandardQueryResult = stdOverStandardQueryResultMap
					.get(Long.toString(currentRow.getLong("standarditem.id")));
			if (stdOverStandardQueryResult != null) {
				// The code of the returned over-standard enum is stored on the row addressed by
				// seq - 1.
				overStandardType = stdOverStandardQueryResult.getOverStandardTypeEnum().getCode();
				this.getModel().setValue("overstandardtype", overStandardType, currentRow.getInt("seq") - 1);
			}
		} else {
			// Without excess control the type is cleared.
			this.getModel().setValue("overstandardtype", null, currentRow.getInt("seq") - 1);
		}
		// 设置薪酬比和薪酬渗透率
		String isMatchGradeRank = stdScmInfo.get("ismatchgraderank");
		String matchStrategy = stdScmInfo.get("matchstrategy");
		// Percent and seeprate are cleared when the item neither matches by grade and rank nor has
		// a strategy, or when it matches by grade and rank but the row has no grade; otherwise the
		// computed values are stored.
		if ((Strings.isNullOrEmpty(isMatchGradeRank) || YesOrNoEnum.NO.getCode().equals(isMatchGradeRank))
				&& Strings.isNullOrEmpty(matchStrategy)) {
			this.getModel().setValue("salarypercent", null, currentRow.getInt("seq") - 1);
			this.getModel().setValue("salaryseeprate", null, currentRow.getInt("seq") - 1);
		} else {
			long gradeId = currentRow.getLong("grade.id");
			if ((gradeId == 0L) && "1".equals(isMatchGradeRank)) {
				this.getModel().setValue("salarypercent", null, currentRow.getInt("seq") - 1);
				this.getModel().setValue("salaryseeprate", null, currentRow.getInt("seq") - 1);
			} else {
				// 设置薪酬比
				this.getModel().setValue("salarypercent", salaryRatio, currentRow.getInt("seq") - 1);
				// 设置薪酬渗透率
				this.getModel().setValue("salaryseeprate", salaryPermeability, currentRow.getInt("seq") - 1);
			}
		}
	}

	/**
	 * Computes amount, salary ratio and salary permeability of a record. With no grade on the row,
	 * grade and rank are derived again from the range; rank is forced to 0 when the item uses no
	 * rank.
	 */
	private void getRatioPermeabilityOverStandardTypeAndSet(int rowIndex, DynamicObject currentRow, Boolean useRank, String source) {
		long salaryStdId = currentRow.getLong("salarystd.id");
		long standardItemId = currentRow.getLong("standarditem.id");
		long gradeId = currentRow.getLong("grade.id");
		long rankId = currentRow.getLong("rank.id");
		if (gradeId == 0L) {
			Pair<Long, Long> newGradeAndRankInfo = getNewGradeAndRankInfoByReMatch(currentRow);
			gradeId = newGradeAndRankInfo.getKey() == null ? 0L : newGradeAndRankInfo.getKey();
			if (!useRank) {
				rankId = 0L;
			} else {
				rankId = newGradeAndRankInfo.getValue() == null ? 0L : newGradeAndRankInfo.getValue();
			}
		}

		// 查询薪酬标准表获取标准值
		StdAmountQueryParam stdAmountQueryParam = new StdAmountQueryParam();
		stdAmountQueryParam.setStdTabId(salaryStdId);
		stdAmountQueryParam.setItemId(standardItemId);
		stdAmountQueryParam.setGradeId(gradeId);
		stdAmountQueryParam.setRankId(rankId);
		// Union id format table_item_grade_rank, e.g. 300_55_11_21.
		String unionId = String.format("%s_%s_%s_%s", currentRow.getLong("salarystd.id"), currentRow.getLong("standarditem.id"), gradeId, rankId);
		stdAmountQueryParam.setUnionId(unionId);
		LOGGER.info("thread is [{}], stdAmountQueryParam is [{}]", Thread.currentThread().getName(), SerializationUtils.toJsonString(stdAmountQueryParam));
		SalaryStdApplicationService salaryStdApplicationService = (SalaryStdApplicationService) DomainFactory
				.getInstance(SalaryStdApplicationService.class);
		List<StdAmountAndSalaryCountQueryResult> salaryStdAmount = salaryStdApplicationService
				.queryAmountAndSalaryCount(Lists.newArrayList(stdAmountQueryParam));
		StdAmountAndSalaryCountQueryResult stdAmountAndSalaryCountQueryResult = null;
		// No result yields an empty result object, whose missing amounts count as zero below.
		if (CollectionUtils.isEmpty(salaryStdAmount)) {
			stdAmountAndSalaryCountQueryResult = new StdAmountAndSalaryCountQueryResult();
			LOGGER.info("salaryStdAmount is null or size = 0");
		} else {
			stdAmountAndSalaryCountQueryResult = salaryStdAmount.get(0);
			LOGGER.info("salaryStdAmount is [{}]", SerializationUtils.toJsonString(stdAmountAndSalaryCountQueryResult));
		}
		// 上下区间系数
		BigDecimal intervalMin = stdAmountAndSalaryCountQueryResult.getGradeMinAmount() == null ? BigDecimal.ZERO
				: stdAmountAndSalaryCountQueryResult.getGradeMinAmount();
		BigDecimal intervalMax = stdAmountAndSalaryCountQueryResult.getGradeMaxAmount() == null ? BigDecimal.ZERO
				: stdAmountAndSalaryCountQueryResult.getGradeMaxAmount();
		BigDecimal intervalMiddle = stdAmountAndSalaryCountQueryResult.getGradeMiddleAmount() == null ? BigDecimal.ZERO
				: stdAmountAndSalaryCountQueryResult.getGradeMiddleAmount();
		// 获取系数值
		BigDecimal coefficientValue = BigDecimal.ONE;
		// Without a coefficient the factor stays 1.
		DynamicObject coefficientDy = currentRow.getDynamicObject("coefficient");
		if (Objects.nonNull(coefficientDy)) {
			coefficientValue = coefficientDy.getBigDecimal("coefficientvalue");
		}
		//根据币别字段设置精度值
		int amtPrecision;
		DynamicObject currency =CandidateSetSalApplyHelper.getCurrency(currentRow.getLong("currency.id"));
		// Precision comes from the row's currency, and is 2 when no currency is found.
		amtPrecision = (null == currency) ? 2 : currency.getInt("amtprecision");

		LOGGER.info("amtPrecision is [{}]", amtPrecision);
		BigDecimal finalAmount;
		//检查是否已有offer
		DynamicObject personEntryDy = (DynamicObject) currentRow.getParent();
		Long offerId = personEntryDy.getLong("offerid");
		// hasOffer stays false when the person row carries no offer id.
		boolean hasOffer =false;
		if(0L!= offerId){
			hasOffer = CandidateSetSalApplyHelper.checkExistedOffer(offerId);
		}

		// Grade or rank changes recompute the amount as coefficient times standard amount, rounded
		// half up: 1.3 × 3333.333 at precision 2 gives 4333.33. A row with an existing offer and
		// an amount keeps its amount. Amount changes keep the typed amount.
		if (("grade".equals(source) || "rank".equals(source))) {
			if(hasOffer && (currentRow.getBigDecimal("amount")!= null)){
				finalAmount = currentRow.getBigDecimal("amount");
			}else{
				BigDecimal amount = stdAmountAndSalaryCountQueryResult.getAmount() == null ? BigDecimal.ZERO : stdAmountAndSalaryCountQueryResult.getAmount();
				finalAmount = coefficientValue.multiply(amount).setScale(amtPrecision,BigDecimal.ROUND_HALF_UP);
				LOGGER.info("finalAmount is [{}]", finalAmount);
				// The computed amount is written and its cell refreshed inside an init bracket.
				this.getModel().beginInit();
				this.getModel().setValue("amount", finalAmount, rowIndex);
				this.getView().updateView("amount",rowIndex);
				this.getModel().endInit();
			}
		} else {
			finalAmount = currentRow.getBigDecimal("amount");
		}
		// Ratio takes the grade's middle amount and permeability its min and max, both with the
		// coefficient as input.
		BigDecimal salaryRatio = SalaryStdCalculateHelper.calcSalaryRatioNew(finalAmount, intervalMiddle, coefficientValue);
		BigDecimal salaryPermeability = SalaryStdCalculateHelper.calcSalaryPermeability(finalAmount, intervalMin, intervalMax, coefficientValue);
		// 设置超标类型，设置薪酬比和薪酬渗透率
		setOverStandardTypeAndSalPerAndSalSep(currentRow, finalAmount, salaryRatio, salaryPermeability);
	}

	/**
	 * Handles a grade change on a record. Clearing it delegates to
	 * setGradeAndSalPerAndSalSepIfGradeIsNull; a row without range data gets its grade cleared
	 * again; a row without standard table or use-rank flags stops.
	 */
	private void setValueAfterChangeGrade(PropertyChangedArgs args) {
		ChangeData[] changeData = args.getChangeSet();
		DynamicObject currentRow = changeData[0].getDataEntity();
		int rowIndex = changeData[0].getRowIndex();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();

		if (Objects.isNull(newValue)) {
			setGradeAndSalPerAndSalSepIfGradeIsNull(currentRow);
			return;
		}

		long standardItemId = currentRow.getLong("standarditem.id");

		String salaryToGradeAndRankRel = currentRow.getString("salarel");
		if (Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
			// No range data means no grade can be chosen for this row, so the grade is cleared.
			this.getModel().beginInit();
			this.getModel().setValue("grade", null, rowIndex);
			this.getModel().endInit();
			return;
		}

		long salaryStdId = currentRow.getLong("salarystd.id");
		if (salaryStdId != 0L) {
			// 等级变化后根据是否使用职级处理职级的值
			Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag = this.getUseRankMap();

			Map<Long, Boolean> flagMap = salaryItemUseRankFlag.get(salaryStdId);
			if (CollectionUtils.isEmpty(flagMap)) {
				LOGGER.info("invoke setValueAfterChangeGrade flagMap is null");
				return;
			}
			Boolean useRank = flagMap.get(standardItemId);
			// Items without rank are recalculated at once; items with rank get rank, over-standard
			// type, percent and seeprate cleared and wait for a rank.
			if (!useRank) {
				getRatioPermeabilityOverStandardTypeAndSet(rowIndex, currentRow, useRank, args.getProperty().getName());
				this.getModel().beginInit();
				// Rank is set to id 0 rather than null.
				this.getModel().setValue("rank", 0L, rowIndex);
				this.getModel().endInit();
			} else {
				model.beginInit();
				clearSetSalaryRecordSomeValues(rowIndex);
				this.getView().updateView("rank", rowIndex);
				this.getView().updateView("overstandardtype", rowIndex);
				this.getView().updateView("salarypercent", rowIndex);
				this.getView().updateView("salaryseeprate", rowIndex);
				model.endInit();
			}
			lockItemEntrySomeColumn();
		}
	}

    /**
     * Clears the grade, then clears salarypercent and salaryseeprate by the same scheme rule as
     * setOverStandardTypeAndSalPerAndSalSep; a missing scheme entry stops after the grade.
     */
    private void setGradeAndSalPerAndSalSepIfGradeIsNull(DynamicObject currentRow) {
        // 清空等档
        int seq = currentRow.getInt("seq");
        this.getModel().beginInit();
        this.getModel().setValue("grade", null, seq - 1);
        this.getModel().endInit();

        // 清空定薪比例、定薪分档
        // 获取定薪人员行，信息取第一行
        DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
        long stdScmVid = personDys.get(0).getLong("stdscmvid.id");
        long salaryStructureId = personDys.get(0).getLong("salarystructure.id");
        Map<String, Map<String, String>> stdScmInfoMap = this.getStdScmInfoMap(stdScmVid);
        long standardItemId = currentRow.getLong("standarditem.id");
        String stdScmIdStr = String.valueOf(stdScmVid);
        String salStructureIdStr = String.valueOf(salaryStructureId);
        String standardItemIdStr = String.valueOf(standardItemId);
        String complexKey = String.join("-", stdScmIdStr, salStructureIdStr, standardItemIdStr);
        Map<String, String> stdScmInfo = stdScmInfoMap.get(complexKey);
        if (MapUtils.isEmpty(stdScmInfo)) {
            LOGGER.info("setGradeAndSalPerAndSalSepIfGradeIsNull can not find stdscminfo from stdScmInfoMap, complexKey is [{}]", complexKey);
            return;
        }

        String isMatchGradeRank = stdScmInfo.get("ismatchgraderank");
        String matchStrategy = stdScmInfo.get("matchstrategy");
        if ((Strings.isNullOrEmpty(isMatchGradeRank) || YesOrNoEnum.NO.getCode().equals(isMatchGradeRank))
                && Strings.isNullOrEmpty(matchStrategy)) {
            this.getModel().setValue("salarypercent", null, currentRow.getInt("seq") - 1);
            this.getModel().setValue("salaryseeprate", null, currentRow.getInt("seq") - 1);
        } else {
            // 匹配等档但等级为空时，同样清空
            long gradeId = currentRow.getLong("grade.id");
            if (gradeId == 0 && "1".equals(isMatchGradeRank)) {
                this.getModel().setValue("salarypercent", null, currentRow.getInt("seq") - 1);
                this.getModel().setValue("salaryseeprate", null, currentRow.getInt("seq") - 1);
            }
        }
    }

    private void clearSetSalaryRecordSomeValues(int rowIndex) {
        this.getModel().setValue("rank", null, rowIndex);
        this.getModel().setValue("overstandardtype", null, rowIndex);
        this.getModel().setValue("salarypercent", null, rowIndex);
        this.getModel().setValue("salaryseeprate", null, rowIndex);
    }

    /**
     * Limits grade choices to the grades in the row's salarel range, in entryseq order. Item,
     * standard table and a non-empty range are required. Example: {"11":[21,22],"12":[23]} allows
     * grades 11 and 12.
     */
    private void beforeF7SelectEntryGrade(BeforeF7SelectEvent evt) {
        DynamicObject currentRowDy = (DynamicObject) this.getModel().getEntryEntity("persetsalrec").get(evt.getRow());
        DynamicObject standardItem = currentRowDy.getDynamicObject("standarditem");
        if (Objects.isNull(standardItem)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择定调薪项目。",
                    "SingleCandidateSetSalApplicationEdit_11", "swc-hcdm-formplugin"));
            evt.setCancel(true);
            return;
        }

        long salaryStdId = currentRowDy.getLong("salarystd.id");
        if (salaryStdId == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("定调薪项目未匹配到薪酬标准表，请核实后再操作。",
                    "SingleCandidateSetSalApplicationEdit_12", "swc-hcdm-formplugin"));
            evt.setCancel(true);
            return;
        }

        String salaryToGradeAndRankRel = currentRowDy.getString("salarel");
        if (!Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
            Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel,
                    new TypeReference<Map<Long, List<Long>>>() {
                    }, Feature.OrderedField);
            if (CollectionUtils.isEmpty(rangeData)) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("未匹配到对应的薪等，请核实后再操作。",
                        "SingleCandidateSetSalApplicationEdit_14", "swc-hcdm-formplugin"));
                return;
            }
            List<Long> gradeIdList = Lists.newArrayListWithExpectedSize(rangeData.size());
            gradeIdList.addAll(rangeData.keySet());
            evt.addCustomQFilter(new QFilter("id", "in", gradeIdList));


            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            listFilterParameter.setOrderBy("entryseq asc");
        } else {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("未匹配到对应的薪等，请核实后再操作。",
                    "SingleCandidateSetSalApplicationEdit_14", "swc-hcdm-formplugin"));
        }
    }

    /**
     * Limits rank choices to the ranks the range lists for the row's grade, e.g. grade 11 allows
     * 21 and 22.
     */
    private void beforeF7SelectEntryRank(BeforeF7SelectEvent evt) {
        DynamicObject currentRowDy = (DynamicObject) this.getModel().getEntryEntity("persetsalrec").get(evt.getRow());
        long salaryStdId = currentRowDy.getLong("salarystd.id");
        if (salaryStdId == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("定调薪项目未匹配到薪酬标准表，请核实后再操作。",
                    "SingleCandidateSetSalApplicationEdit_15", "swc-hcdm-formplugin"));
            evt.setCancel(true);
            return;
        }

        String salaryToGradeAndRankRel = currentRowDy.getString("salarel");
        if (!Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
            Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel,
                    new TypeReference<Map<Long, List<Long>>>() {
                    }, Feature.OrderedField);
            if (CollectionUtils.isEmpty(rangeData)) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("未能匹配到对应的薪档，请核实后再操作。",
                        "SingleCandidateSetSalApplicationEdit_17", "swc-hcdm-formplugin"));
                return;
            }
            DynamicObject grade = currentRowDy.getDynamicObject("grade");
            if (grade != null) {
                Long gradeId = grade.getLong("id");
                List<Long> rankIdList = rangeData.get(gradeId);
                LOGGER.info("select gradeId={}, rankIdList={} ", gradeId, JSON.toJSONString(rankIdList));
                evt.addCustomQFilter(new QFilter("id", "in", rankIdList));
            } else {
                // Without a grade the condition 1 != 1 is added, which no row satisfies, so no
                // rank can be picked.
                evt.addCustomQFilter(new QFilter("1", "!=", 1));
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            listFilterParameter.setOrderBy("entryseq asc");
        } else {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("未能匹配到对应的薪档，请核实后再操作。",
                    "SingleCandidateSetSalApplicationEdit_17", "swc-hcdm-formplugin"));
        }
    }

    /**
     * 自动带出候选人且锁定候选人字段
     */
    private void lockCandidateF7() {
        // Copies the person row's onbrdinfo id into selectcandidate and disables the field; with
        // no person row the field is left as is.
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("candsetsalperson", 0);
        if (Objects.isNull(entryRowEntity)) {
            return;
        }
        long candidateId = entryRowEntity.getLong("onbrdinfo");
        getModel().setValue("selectcandidate", candidateId);
        // 禁用候选人字段
        this.getView().setEnable(Boolean.FALSE, "selectcandidate");
    }

    /**
     * 清空薪酬结构、薪酬体系及定调薪记录等关联字段，并重新计算总额
     */
    private void cleanSalaryStructureAndRelatedField() {
        // Clears structure and scheme version on header and person row and deletes all records in
        // one init bracket, then recalculates totals and refreshes each affected control.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        this.getModel().setValue("showsalarystructure", null);
        this.setValueToPersonEntry("salarystructure", null);

        // 定调薪项目明细清空（包含定调薪项目信息和定调薪记录）
        this.getModel().deleteEntryData("persetsalrec");

        this.getModel().setValue("showstdscmvid", null);
        this.setValueToPersonEntry("stdscmvid", null);
        model.endInit();

        // 重新计算不含税/含税定调薪标准总额
        this.calTotalAmount();
        // 清空了薪酬结构的值，并且重新计算定调薪标准的总额完毕后，则进行view的更新
        getView().updateView("showsalarystructure");
        getView().updateView("salarystructure", 0);
        getView().updateView("stdscmvid", 0);
        getView().updateView("showstdscmvid");
        getView().updateView("persetsalrec");
    }

    /**
     * 如果候选人字段不为null， 则解锁底下的两个分录
     */
    private void unlockPanelIfCandidateIsNotNull(DynamicObject newOnBrdInfoDy) {
        if (Objects.nonNull(newOnBrdInfoDy)) {
            // 如果候选人字段有值，则表示已经选择了候选人
            this.getView().setEnable(Boolean.TRUE, "setsalaryinfo", "setsalaryrecord");
        } else {
            // 此时没有选择候选人信息，则应该把两个分录锁定
            this.getView().setEnable(Boolean.FALSE, "setsalaryinfo", "setsalaryrecord");
        }
    }

    /**
     * 如果是新增状态，且候选人字段为null，则锁定两个分录
     */
    private void lockPanelIfCandidateIsNull() {
        if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
            Object selectedCandidate = this.getModel().getValue("selectcandidate");
            if (Objects.isNull(selectedCandidate)) {
                this.getView().setEnable(Boolean.FALSE, "setsalaryinfo", "setsalaryrecord");
            }
        }
    }

    /**
     * 锁定showstdscmvid字段
     */
    private void lockShowSalaryStructure() {
        // 显示用的自定义字段默认不可编辑
        this.getView().setEnable(Boolean.FALSE, "showstdscmvid");
    }

    /**
     * Lists onboarding records with enrollstatus 2 or 3; when the permission item gives an admin
     * org set, only records whose aadminorg boid is in it. A null set adds no department filter.
     */
    private void showCandidateF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
        showSalaryStructureParam.setCaption(ResManager.loadKDString("添加定薪人员",
                "SingleCandidateSetSalApplicationEdit_36", "swc-hcdm-formplugin"));

        evt.addCustomQFilter(new QFilter("enrollstatus", "in", Lists.newArrayList("2", "3")));

        // 根据权限控制只能选择权限范围内入职登记单
        Set<Long> adminOrgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("0VO5EV13=I9W",
                "hcdm_singlecandsetsalappl",
                "47156aff000000ac", "department");
        if (null != adminOrgSet) {
            QFilter depFilter = new QFilter("aadminorg.boid", "in", adminOrgSet);
            showSalaryStructureParam.getListFilterParameter().setFilter(depFilter);
        }
    }

    /**
     * 设置薪酬结构的选择过滤条件，只能选择薪酬管理组织和薪酬管理属地下的薪酬结构
     */
    private void showSalaryStructureF7Select(BeforeF7SelectEvent evt) {
        // Requires org and country, then lists structures of that country and org; with a scheme
        // version chosen, only structures linked to it.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject orgDy = model.getDataEntity().getDynamicObject("org");
        DynamicObject countryDy = model.getDataEntity().getDynamicObject("country");
        if (Objects.isNull(orgDy) && Objects.isNull(countryDy)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织和薪酬管理属地。",
                    "SingleCandidateSetSalApplicationEdit_19", "swc-hcdm-formplugin"));
            return;
        }
        if (Objects.isNull(orgDy)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织。",
                    "SingleCandidateSetSalApplicationEdit_20", "swc-hcdm-formplugin"));
            return;
        }
        if (Objects.isNull(countryDy)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理属地。",
                    "SingleCandidateSetSalApplicationEdit_21", "swc-hcdm-formplugin"));
            return;
        }

        // 做数据过滤，只能选择薪酬管理组织和薪酬管理属地下的薪酬结构
        QFilter salayStructureQFilter = CandidateSetSalApplyHelper.getSalaryStructureFilterByCountryIdAndOrgId(
                countryDy.getLong("id"), orgDy.getLong("id"));


        // 有薪酬体系的情况，则还需要根据体系做数据过滤
        DynamicObject stdScmDy = this.getModel().getDataEntity().getDynamicObject("showstdscmvid");
        if (stdScmDy != null) {
            Set<Long> salaryStructureIds = CandidateSetSalApplyHelper.getSalStructureIdsFromStdScmDy(stdScmDy);
            // The scheme's structure ids are added even when the set is empty.
            salayStructureQFilter.and("id", "in", salaryStructureIds);
        }

        ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
        showSalaryStructureParam.getListFilterParameter().setFilter(salayStructureQFilter);
    }

    private void setCandidateF7Visible() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW == status) {
            // 查看态时锁定候选人字段并赋值
            this.lockCandidateF7();
        }
    }

    /**
     * 设置salaryStructure核心字段和根据薪酬结构去寻找薪酬体系
     */
    private void setSalaryStructureDBFieldAndFindStdScm(DynamicObject newValue) {
        // 设置salaryStructure核心字段
        this.setValueToPersonEntry("salarystructure", newValue);
        // Clearing the structure clears the scheme version on header and person row too.
        if (Objects.isNull(newValue)) {
            // 如果选择的为空，则把显示的薪酬体系的值也置空
            this.getModel().beginInit();
            this.getModel().setValue("showstdscmvid", null);
            this.setValueToPersonEntry("stdscmvid", null);
            this.getModel().endInit();
            this.getView().updateView("showstdscmvid");
            return;
        }

        // 薪酬管理属地为空时，取薪酬结构所属的属地
        this.setValueIfCountryIsNull(newValue);


        // 根据薪酬结构查找薪酬体系
        Map<Long, List<DynamicObject>> results = SalaryStandardScmHelper.queryStdScmMapByStructureIds(Sets.newHashSet(newValue.getLong("id")));
        // getStdScmVid picks one scheme or none. When one is picked, its sourcevid is written
        // unless the permission and org filter, with status C and enabled, excludes the scheme's
        // id; when none is picked nothing is written.
        if (!CollectionUtils.isEmpty(results) && results.containsKey(newValue.getLong("id"))) {
            DynamicObject stdScmDy = getStdScmVid(results.get(newValue.getLong("id")));
            if (Objects.nonNull(stdScmDy)) {
                // The value written is the scheme's sourcevid, while the permission check compares
                // the scheme's own id.
                Long sourceVid = stdScmDy.getLong("sourcevid");
                QFilter dataRuleForBdProp = this.getFilterForStdScm();
                if (dataRuleForBdProp != null) {
                    SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_stdscm");
                    dataRuleForBdProp.and("status", "=", "C");
                    dataRuleForBdProp.and("enable", "=", "1");
                    DynamicObject[] stdScmDys =
                        helper.query("id", dataRuleForBdProp.toArray());
                    // Ids of all permitted, enabled status-C schemes; the picked scheme must be
                    // among them.
                    Set<Long> hasDataRuleIds = Arrays.stream(stdScmDys).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toCollection(() -> new HashSet<>(stdScmDys.length)));

                    // 数据不可用或无数据权限时不带出薪酬体系
                    if (!hasDataRuleIds.contains(stdScmDy.getLong("id"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据不可用，或无薪酬体系数据权限。", "SingleCandidateSetSalApplicationEdit_37",
                            "swc-hcdm-formplugin"));
                        // A scheme outside the permitted set clears the field rather than leaving
                        // the previous value.
                        sourceVid = null;
                    }
                }

                // 设置薪酬体系数据
                this.getModel().beginInit();
                this.getModel().setValue("showstdscmvid", sourceVid);
                this.setValueToPersonEntry("stdscmvid", sourceVid);
                this.getModel().endInit();
                this.getView().updateView("showstdscmvid");
            }
            return;
        }
        // 此处的分支是没有找到符合要求的薪酬体系，此时应该提示错误，并清空薪酬体系字段
        this.getView().showErrorNotification(ResManager.loadKDString("薪酬结构所属薪酬管理组织没有可用的薪酬体系，请重新选择。",
                "SingleCandidateSetSalApplicationEdit_18", "swc-hcdm-formplugin"));
        // No scheme for the structure at all: the error above is shown and the scheme version
        // cleared.
        this.getModel().beginInit();
        this.getModel().setValue("showstdscmvid", null);
        this.setValueToPersonEntry("stdscmvid", null);
        this.getModel().endInit();
        this.getView().updateView("showstdscmvid");
    }



    /**
     * Combines the user's data rule for stdscmvid with the org's base data filter; either part may
     * be absent, and with both absent null is returned, which makes the caller skip the permission
     * check.
     */
    private QFilter getFilterForStdScm() {
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                "0VO5EV13=I9W", "hcdm_singlecandsetsalappl", "stdscmvid", "47150e89000000ac");
        // 合并薪酬管理组织的控制
        QFilter orgFilter = null;
        long orgId = getModel().getDataEntity().getLong("org.id");
        if (orgId != 0) {
            IBaseDataService baseDataService = (IBaseDataService)getModel().getService(IBaseDataService.class);
            orgFilter = baseDataService.getBaseDataFilter("hcdm_stdscm", orgId);
        }
        if (dataRuleForBdProp == null && orgFilter == null) {
            return null;
        }
        if (dataRuleForBdProp == null) {
            return orgFilter;
        }
        if (orgFilter == null) {
            return dataRuleForBdProp;
        }
        return orgFilter.and(dataRuleForBdProp);
    }

    /**
     * 薪酬管理属地为空时，默认设置为薪酬结构所属的属地
     */
    private void setValueIfCountryIsNull(DynamicObject salaryStructureDy) {
        // Fills an empty country from the given structure's country id; an existing country is
        // kept.
        DynamicObject country = this.getModel().getDataEntity().getDynamicObject("country");
        if (Objects.isNull(country)) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            model.setValue("country", salaryStructureDy.getLong("country.id"));
            model.endInit();
            this.getView().updateView("country");
        }
    }

    /**
     * 显示多余字段
     */
    private void showFields(){

        // Copies person row values into the show fields. The fixed map is keyed by person field
        // with the bill field as value, the extension map the other way round, so the two loops
        // read key and value in opposite roles.
        DynamicObject personDy = getModel().getEntryRowEntity("candsetsalperson", 0);
        if (Objects.isNull(personDy)) {
            return;
        }
        // 显示固定字段对应
        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.SHOW_BILL_FIELD_PERSONENTRY_MAP.entrySet()) {
            getModel().setValue(entry.getValue(),personDy.get(entry.getKey()));
        }

        Map<String, String> fieldMap = getFieldMap();
        //显示字段对应
        if(!CollectionUtils.isEmpty(fieldMap)){
            for(Map.Entry<String,String> entry : fieldMap.entrySet()){
                getModel().setValue(entry.getKey(),personDy.get(entry.getValue()));
            }
        }
        getView().updateView("setsalaryinfo");
        getView().updateView("personinfo");

    }

    /**
     * show字段变更时回写到数据库字段
     */
    private void setDBField(PropertyChangedArgs args){
        // Writes a show field's new value to its stored counterpart on the person row.
        String propertyName = args.getProperty().getName();
        if(Strings.isNullOrEmpty(propertyName)){
            return;
        }
        // getDBFieldName removes the first four characters without checking them, so only names
        // starting with show may be passed.
        String dbFieldName = getDBFieldName(propertyName);
        if(Strings.isNullOrEmpty(dbFieldName)){
            return;
        }

        ChangeData[] changeData = args.getChangeSet();
        Object newValue = changeData[0].getNewValue();

        setValueToPersonEntry(dbFieldName,newValue);
    }

    /**
     * Escrow on clears the displayed admin org; escrow off restores it from the person row's
     * department. A non-Boolean value does nothing.
     */
    private void setShowAdminOrg(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        Object newValue = changeData[0].getNewValue();

        if (newValue instanceof Boolean) {
            Boolean newEscrowStaff = (Boolean) ObjectConverter.convert(newValue, Boolean.class, false);
            if (newEscrowStaff) {
                getModel().setValue("showadminorg", null);
            } else {
                DynamicObjectCollection personEntries = getModel().getEntryEntity("candsetsalperson");
                if (!CollectionUtils.isEmpty(personEntries)) {
                    DynamicObject personEntry = personEntries.get(0);
                    DynamicObject department = personEntry.getDynamicObject("department");
                    if (Objects.nonNull(department)) {
                        getModel().setValue("showadminorg", department);
                    }
                }
            }
        }
    }

    /**
     * Copies the header effective date, null included, into every record's itembsed.
     */
    private void setRecordEntryEffectDate(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (int i=0;i<entryEntity.size();i++) {
                getModel().setValue("itembsed", newValue, i);
            }
        }
    }

    /**
     * show 字段或者其他存储在单据薪资要素明细的数据放到获取到的人员信息台账中间表
     */
    private void setValueToPersonEntry(String propertyName, Object value){
        // Writes a value to row 0 of the entity owning the property, so the property must belong
        // to candsetsalperson; with no person row nothing happens.
        DynamicObject personDy = getModel().getEntryRowEntity("candsetsalperson", 0);
        if (Objects.isNull(personDy)) {
            return;
        }
        getModel().setValue(propertyName,value,0);
        getModel().updateCache();
    }

    private String getDBFieldName(String propertyName){
        return propertyName.substring("show".length());
    }


    /**
     * 设置核定调薪原因
     * @param salaryAdjRsnId 核定调薪原因id
     */
    private void setSalaryAdjType(Long salaryAdjRsnId) {
        // Resets the dirty flag of the whole bill, not just this field, after setting the reason.
        getModel().setValue("salaryadjrsn", salaryAdjRsnId);
        getModel().setDataChanged(false);
        getView().updateView("salaryadjrsn");
    }

    /**
     * 通过候选人带出
     * @param onBrdBillDy 入职信息
     */
    private void setValueAfterSelectCandidate(DynamicObject oldOnBrdBillDy, DynamicObject onBrdBillDy) {
        // Fills the bill from a newly selected onboarding record, or clears it when the selection
        // was cleared.
        if (Objects.nonNull(onBrdBillDy)) {
            // 获取候选人
            long candidateId = onBrdBillDy.getLong("candidate.id");
            // A candidate that already has a candidate salary application is refused: the old
            // selection is written back under the setcandidatenullandstop flag, which
            // showCandidateConfirm checks so the write-back is not treated as another change.
            if (CandidateSetSalApplyHelper.CheckExistedCandSetSalaryAppl(candidateId)) {
                getModel().beginInit();
                getPageCache().put("setcandidatenullandstop", "1");
                getModel().setValue("selectcandidate", oldOnBrdBillDy);
                getView().updateView("selectcandidate");
                getModel().endInit();
                getPageCache().remove("setcandidatenullandstop");
                getView().showErrorNotification(ResManager.loadKDString("候选人定薪申请单已存在，无法再次创建。",
                        "SingleCandidateSetSalApplicationEdit_22","swc-hcdm-formplugin",new Object[0]));
                return;
            }
            // 根据候选人查询关联招聘活动
            DynamicObject relateActivity = CandidateSetSalApplyHelper.getRelateActivityByCandidateId(candidateId);

            if (Objects.nonNull(relateActivity)) {
                String actStatus = relateActivity.getString("activitybase.activitystatus");
                // Only an activity with activitystatus 0 is linked. It is set before cleanOldData,
                // which does not touch candsetsalact, so the link survives the clearing.
                if ("0".equals(actStatus)) {
                    getModel().setValue("candsetsalact",relateActivity);
                }
            }

            // 切换候选人，清空单据中原数据
            cleanOldData();
            LOGGER.info("[offer]setValueAfterSelectCandidate cleanOldData.");

            // The person row is built first, because escrow, show fields, standard items, depemp
            // and totals all read that row or its records.
            if (candidateId > 0) {
                LOGGER.info("[offer]setValueAfterSelectCandidate candidateId > 0.");
                Map<Long, Map<String, DynamicObject>> resultMap = CandidateSetSalaryApplInfoGatherService.gatherOnBrdBillInfo(Sets.newHashSet(candidateId));
                // The gather result is assumed to hold the candidate and its hom_onbrdinfo entry.
                DynamicObject onBrdBill = resultMap.get(candidateId).get("hom_onbrdinfo");
                Map<String, DynamicObject> entityDynamicObjectMap = resultMap.get(candidateId);

                // 填充人员信息台账字段
                setCandidateSetSalApplFromOnBrdBill(entityDynamicObjectMap);

                // 设置代发人员
                setEscrowStaff();

                // showFields returns early when no person row exists, so it must follow the row's
                // creation.
                showFields();

                //显示标准项信息
                setStandardItems(resultMap);

                setDepEmp(onBrdBill);

                //合计金额
                calTotalAmount();

                setPreviewRecruitType(onBrdBill);

                // 设置职位类型
                showPositionType();

            }

        } else {
            // A cleared selection clears the bill without loading anything.
            cleanOldData();
        }
    }

    /**
     * 入职状态为3时，按入职单回填人员分录的depemp
     */
    private void setDepEmp(DynamicObject onBrdBill) {
        // Only for enrollstatus 3: person rows whose onbrdinfo equals this onboarding record get
        // the depemp id found for it; a missing id leaves depemp unchanged.
        String enrollStatus = onBrdBill.getString("enrollstatus");
        if ("3".equals(enrollStatus)) {
            long onBrdBillId = onBrdBill.getLong("id");
            Map<Long, Long> depempIdMap = CandidateSetSalApplyHelper.getDepEmpIdByOnBrdBillId(Sets.newHashSet(onBrdBillId));
            DynamicObjectCollection personDys = getModel().getEntryEntity("candsetsalperson");
            if (!CollectionUtils.isEmpty(personDys)) {
                for (int i = 0; i < personDys.size(); i++) {
                    DynamicObject  personDy = personDys.get(i);
                    long onBrdInfoId = personDy.getLong("onbrdinfo");
                    if (onBrdBillId == onBrdInfoId) {
                        Long depEmpId = depempIdMap.get(onBrdBillId);
                        if (Objects.nonNull(depEmpId)) {
                            getModel().setValue("depemp", depEmpId, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置组织
     */
    private void setOrg(DynamicObject candidateSetSalaryInfoDy, DynamicObject onBrdBill){
        // With an existing candidate salary record the org is the creating org of its structure,
        // and nothing is set when that is empty. Otherwise the HR strategy service derives the org
        // from the onboarding record's aadminorg boid with business type 1050; an empty result
        // sets nothing.
        if (Objects.nonNull(candidateSetSalaryInfoDy)) {
            DynamicObject createOrg = candidateSetSalaryInfoDy.getDynamicObject("salarystructure.createorg");
            if (Objects.nonNull(createOrg)) {
                setOrg(createOrg);
            }
        } else {
            DynamicObject aAdminOrg = onBrdBill.getDynamicObject("aadminorg");
            if (Objects.nonNull(aAdminOrg)) {
                Long businesstypeId = 1050L;
                long aadminOrgId = aAdminOrg.getLong("boid");
                LOGGER.info("SingleCandidateSetSalApplicationEdit IHRCSStrategyService.getHrbuFromManageEmpStrategy pram= {},{}",aadminOrgId,businesstypeId);
                // The service answers with a map whose hrbu entry holds the org object.
                Map<String, Object> result = (Map)SWCMServiceUtils.invokeHRMPService("hrcs",
                        "IHRCSStrategyService",
                        "getHrbuFromManageEmpStrategy",
                        new Object[]{aadminOrgId,0L,businesstypeId,0L});
                LOGGER.info("SingleCandidateSetSalApplicationEdit IHRCSStrategyService.getHrbuFromManageEmpStrategy result= {}",result);
                if (!CollectionUtils.isEmpty(result)) {
                    DynamicObject createOrg = (DynamicObject)result.get("hrbu");
                    setOrg(createOrg);
                }
            }
        }
    }

    private void setOrg(DynamicObject createOrg){
        // Users with all-org permission get the org set; others only when its id is among their
        // permitted orgs, otherwise the field stays empty.
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("28", "0VO5EV13=I9W",
                "hcdm_singlecandsetsalappl", "47156aff000000ac");
        if (permOrgResult.hasAllOrgPerm()) {
            getModel().setValue("org",createOrg);
        } else {
            LOGGER.info("setOrg permOrgResult = {}",permOrgResult.getHasPermOrgs());
            if (permOrgResult.getHasPermOrgs().contains(createOrg.getLong("id"))) {
                getModel().setValue("org",createOrg);
            }
        }
    }

    /**
     * 清空单据中涉及上一个候选人的数据
     */
    private void cleanOldData() {
        // Clears org, country, every show field and the fixed mapped fields, deletes both entries
        // and blanks the total inside one init bracket, then refreshes the cache and the whole
        // view.
        getModel().beginInit();
        // 组织
        getModel().setValue("org", null);
        getModel().setValue("country", null);
        getModel().setValue("showempgroup", null);
        getModel().setValue("showescrowstaff", Boolean.FALSE);
        getModel().setValue("showdepcytype", null);
        getModel().setValue("showadminorg", null);
        getModel().setValue("showsalarystructure", null);
        getModel().setValue("showstdscmvid", null);
        getModel().setValue("showsetsalaryeffdt",null);

        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.SHOW_BILL_FIELD_PERSONENTRY_MAP.entrySet()) {
            getModel().setValue(entry.getValue(),null);
        }
        // The person row is removed too; selecting the next candidate creates it again.
        getModel().deleteEntryData("candsetsalperson");
        getModel().deleteEntryData("persetsalrec");

        setCalConfirmAmount(" ");
        getModel().endInit();
        this.getView().getModel().updateCache();
        this.getView().updateView();
    }

    /**
     * 设置标准项
     */
    private void setStandardItems(Map<Long, Map<String, DynamicObject>> resultMap) {
        // Fills header, person row and records from the candidate's existing candidate salary
        // record, if any. Only the first map entry is read, since the form handles one candidate.
        Map.Entry<Long, Map<String, DynamicObject>> next = resultMap.entrySet().iterator().next();
        DynamicObject onBrdBill = next.getValue().get("hom_onbrdinfo");
        if (Objects.isNull(onBrdBill)) {
            return;
        }

        Map<Long, DynamicObject> candidateSetSalaryInfoMap = CandidateSetSalApplyHelper.getCandidateSetSalaryInfoMapByOnBrdInfos(Lists.newArrayList(onBrdBill));
        // No record at all: the org is derived from the onboarding record and the default
        // adjustment reason set. A record map without this candidate: only the org is derived.
        if (CollectionUtils.isEmpty(candidateSetSalaryInfoMap)) {
            //组织
            setOrg(null, onBrdBill);
            //调薪原因
            setSalaryAdjType(CANDIDATE_SET_SALARY_TYPE_ID);
            return;
        }

        // 显示字段赋值（候选人定薪记录单据->单据，单据固定对应）
        long candidateId = onBrdBill.getLong("candidate.id");
        DynamicObject candidateSetSalaryInfoDy = candidateSetSalaryInfoMap.get(candidateId);
        if (Objects.isNull(candidateSetSalaryInfoDy)) {
            //组织
            setOrg(null, onBrdBill);
            return;
        }
        //组织
        setOrg(candidateSetSalaryInfoDy, onBrdBill);
        getModel().beginInit();
        // CANDIDATE_SET_SALARY_SHOW_MAP keys are fields of the existing record, values header
        // fields.
        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANDIDATE_SET_SALARY_SHOW_MAP.entrySet()) {
            getModel().setValue(entry.getValue(), candidateSetSalaryInfoDy.get(entry.getKey()));
        }
        getModel().endInit();
        // salarytype holds the reason id as text, so it must parse as a long.
        if (StringUtils.isNotEmpty(candidateSetSalaryInfoDy.getString("salarytype"))) {
            getModel().setValue("salaryadjrsn", Long.valueOf(candidateSetSalaryInfoDy.getString("salarytype")));
        }

        // 国家为空时根据工资结构设置
        setValueIfCountryIsNull(candidateSetSalaryInfoDy.getDynamicObject("salarystructure"));

        // 人员信息字段赋值（候选人定薪记录单据->人员信息，单据固定对应）
        DynamicObject personDy = getModel().getEntryRowEntity("candsetsalperson", 0);
        if (Objects.isNull(personDy)) {
            return;
        }

        // Person row fields are set on the object directly rather than through the model.
        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANDIDATE_SET_SALARY_PERSON_MAP.entrySet()) {
            personDy.set(entry.getValue(), candidateSetSalaryInfoDy.get(entry.getKey()));
        }
        LOGGER.info("[offer]CANDIDATE_SET_SALARY_PERSON_MAP ");
        // 定薪信息明细赋值
        DynamicObjectCollection candidateRecords = candidateSetSalaryInfoDy.getDynamicObjectCollection("entryentity");
        // Records are copied in seq order, then by id; e.g. (seq 2, id 9), (seq 1, id 8), (seq 1,
        // id 4) become rows 1, 2, 3 holding ids 4, 8, 9. Rows are added directly to the person
        // row's collection and numbered from 1.
        List<DynamicObject> sortCandidateRecords = candidateRecords.stream()
                .sorted(Comparator.comparing((DynamicObject dy) -> dy.getInt("seq"))
                        .thenComparing((DynamicObject dy) -> dy.getLong("id")))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(sortCandidateRecords)) {
            DynamicObjectCollection personRecordDys = personDy.getDynamicObjectCollection("persetsalrec");
            for (int i = 0; i < sortCandidateRecords.size(); i++) {
                DynamicObject candidateRecord = sortCandidateRecords.get(i);
                DynamicObject emptyRecord = personRecordDys.addNew();
                emptyRecord.set("seq", i + 1);
                for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANDIDATE_SET_SALARY_MAP.entrySet()) {
                    emptyRecord.set(entry.getValue(), candidateRecord.get(entry.getKey()));
                }
            }
        }

        // Matching runs after the copy because the match parameters are built from the copied
        // records.
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap = getMatchResultMap();
        if (!CollectionUtils.isEmpty(matchResultMap)) {
            // 设置所有标准项的薪资标准和系数
            setSalaryStdAndCoefficientForAllItems(matchResultMap);
            // 设置币别和频率
            setCurrencyAndFrequency(matchResultMap);

        }

        // End dates are set after matching, for every copied record.
        setItemBsled();

        // 锁定明细行的部分字段
        lockItemEntrySomeColumn();

        EntryGrid entryGrid = getView().getControl("persetsalrec");
        Integer currentPageIndex = entryGrid.getEntryState().getCurrentPageIndex();
        // Moves the grid back to page 1 when it was on a later page.
        if (null != currentPageIndex && currentPageIndex > 1) { // 设置为第一页
            entryGrid.getEntryState().setCurrentPageIndex(1);
        }
        getView().updateView("persetsalrec");
        getView().updateView("candsetsalperson");
        getView().updateView("persetsalrec");
        getView().updateView();
    }

    /**
     * 设置所有标准项的薪资标准和系数
     */
    private void setSalaryStdAndCoefficientForAllItems(Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap) {
        // Matches every record without checkChanged, so nothing that was copied is cleared.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entryDy = entryEntity.get(i);
                // 设置薪资标准和定薪系数
                setSalaryStdAndCoefficientAndSalaRel(i, entryDy, matchResultMap, false);
                setGradeAndRank(entryDy, matchResultMap);
            }
        }
    }

    /**
     * 锁定明细行的部分字段
     */
    private void lockItemEntrySomeColumn() {
        // Sets enable state per record. With a standard table the scheme's ismatchgraderank and
        // the use-rank flag decide: no grade/rank match disables grade and rank; match with rank
        // use locks frequency and currency and opens grade and rank; match without rank use also
        // locks rank and opens grade. Without a standard table frequency and currency open and
        // grade and rank lock.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // getUseRankMap calls the remote service each time, and this method runs on every grid
        // bind and many field changes.
        Map<Long, Map<Long, Boolean>> useRankMap = getUseRankMap();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryDy = entryEntity.get(i);
            DynamicObject salaryStd = entryDy.getDynamicObject("salarystd");
            DynamicObject standardItem = entryDy.getDynamicObject("standarditem");
            if (Objects.isNull(standardItem)) {
                continue;
            }
            Long standardItemId = entryDy.getLong("standarditem.id");

            // 已设置薪资标准
            if (Objects.nonNull(salaryStd)) {
                Long salaryStdId = entryDy.getLong("salarystd.id");

                // 获取所有薪酬标准条目是否有使用职级的标记
                Map<Long, Boolean> flagMap = useRankMap.get(salaryStdId);
                if (CollectionUtils.isEmpty(flagMap)) {
                    LOGGER.info("useRankMap is [{}] and salaryStd id is [{}]", useRankMap, salaryStdId);
                    // Rows whose standard table has no flags keep their current enable state.
                    continue;
                }
                // 通过父节点获取定薪方案和工资结构
                Object parent = entryEntity.getParent();
                if (parent instanceof DynamicObject) {
                    DynamicObject parentDynamicObject = (DynamicObject) parent;
                    DynamicObject stdScmDy = parentDynamicObject.getDynamicObject("stdscmvid");
                    long salaryStructureId = parentDynamicObject.getLong("salarystructure.id");

                    // 通过定薪方案分录获取薪酬项目是否使用职级是否被选中的标记
                    DynamicObjectCollection entryDys = stdScmDy.getDynamicObjectCollection("entryentity");
                    List<String> ismatchgraderankList = entryDys.stream()
                            .filter(stdScmEntity -> stdScmEntity.getLong("salstructurent.id") == salaryStructureId && stdScmEntity.getLong("standarditem.id") == standardItemId)
                            .map(stdscmEntity -> stdscmEntity.getString("ismatchgraderank"))
                            .collect(Collectors.toList());
                    // Only the first matching scheme entry counts; no entry leaves the row's state
                    // unchanged.
                    if (CollectionUtils.isEmpty(ismatchgraderankList)) {
                        continue;
                    } else if (!SWCStringUtils.equals("1", ismatchgraderankList.get(0))) {
                        // 此薪酬项目不使用职级
                        getView().setEnable(Boolean.FALSE, i, "grade", "rank");
                    } else if (flagMap.get(standardItemId)) {
                        // 这个薪酬用职级，有使用职级标记
                        getView().setEnable(Boolean.FALSE, i, "frequency", "currency");
                        getView().setEnable(Boolean.TRUE, i, "grade", "rank");
                    } else {
                        // 这个薪酬用职级，无使用职级标记
                        getView().setEnable(Boolean.FALSE, i, "frequency", "currency", "rank");
                        getView().setEnable(Boolean.TRUE, i, "grade");
                    }
                }
            } else { // 未设置薪资标准
                getView().setEnable(Boolean.FALSE, i, "grade", "rank");
                getView().setEnable(Boolean.TRUE, i, "frequency", "currency");
            }
        }

    }

    /**
     * 获取所有薪酬标准条目是否有使用职级的标记
     */
    private Map<Long, Map<Long, Boolean>> getUseRankMap() {

        // Groups record item ids by standard table id, e.g. rows (300, 55), (300, 56), (301, 57)
        // become {300: [55, 56], 301: [57]}, and asks the service for a use-rank flag per table
        // and item.
        Map<Long, List<Long>> stdItemMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return ImmutableMap.of();
        }
        for (DynamicObject entry : entryEntity) {
            long salaryStdId = entry.getLong("salarystd.id");
            List<Long> itemIds = stdItemMap.computeIfAbsent(salaryStdId, key -> Lists.newArrayList());
            itemIds.add(entry.getLong("standarditem.id"));
        }

        SalaryStdApplicationService service = DomainFactory.getInstance(SalaryStdApplicationService.class);
        return service.getSalaryItemUseRankFlag(stdItemMap);
    }

    private void setItemBsled() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");

        if (!CollectionUtils.isEmpty(entryEntity)) {

            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                setItemBsledForRow(i, entry);
            }
        }

    }
    /**
     * Every record gets the same end date from CandidateSetSalApplyHelper.getMaxBsled.
     */
    private void setItemBsledForRow(int rowIndex, DynamicObject currentRow) {
        // set itembsled
        getModel().setValue("itembsled", CandidateSetSalApplyHelper.getMaxBsled(), rowIndex);
    }

    /**
     * Writes the match result for one record: standard table, coefficient, salarel range, grade
     * and rank. With checkChanged the fields that depended on a changed table or coefficient are
     * cleared first, before the new ids are written.
     */
    private void setSalaryStdAndCoefficientAndSalaRel(int rowIndex, DynamicObject currentRow,
                                                      Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap, boolean checkChanged) {
        DynamicObject personDy = getModel().getEntryRowEntity("candsetsalperson", 0);
        long candidateId = personDy.getLong("candidate.id");
        Map<Long, SalaryStdMatchResultNew> salaryStdMatchResultMap = matchResultMap.get(candidateId);

        long standardItemId = currentRow.getLong("standarditem.id");


        if (standardItemId != 0) {
            SalaryStdMatchResultNew salaryStdMatchResult = salaryStdMatchResultMap.get(standardItemId);
            // setStandardItem sets not_show_match_tip so auto-filled items show no match tip.
            Boolean notShowFlag = (Boolean) getModel().getContextVariable("not_show_match_tip");

            if ((notShowFlag == null || !notShowFlag)) {
                DecAdjApprFormUtils.showTipNotificationByMatchResult(getView(), salaryStdMatchResult, currentRow.getString("standarditem.name"));
            }

            boolean tableChanged = checkStdTableChanged(currentRow, salaryStdMatchResult);
            if (checkChanged && tableChanged) {
                clearStdTableRelatedField(currentRow, rowIndex);
            }

            Long stdTableVid = salaryStdMatchResult.getStdTableVid();
            // A null or zero table id clears salarystd; the coefficient below follows the same
            // rule.
            if (Objects.nonNull(stdTableVid) && stdTableVid != 0) {
                getModel().setValue("salarystd", stdTableVid, rowIndex);
            } else {
                getModel().setValue("salarystd", null, rowIndex);
            }

            Long coefficientVid = salaryStdMatchResult.getCoefficientVid();

            boolean coefficientChanged = checkCoefficientChanged(currentRow, salaryStdMatchResult);
            //系数变化时，清空依赖于系数的其他字段
            if(checkChanged && coefficientChanged){
                clearCoefficientRelatedField(currentRow,rowIndex);
            }

            if (Objects.nonNull(coefficientVid) && coefficientVid != 0) {
                getModel().setValue("coefficient", salaryStdMatchResult.getCoefficientVid(), rowIndex);
            } else {
                getModel().setValue("coefficient", null, rowIndex);
            }

            // set salarel field from the matched range data

            Map<Long, List<Long>> rangeData = salaryStdMatchResult.getRangeData();
            // An empty range leaves the previous salarel in place; a null or zero grade or rank
            // likewise leaves the row's value.
            if(!CollectionUtils.isEmpty(rangeData)){
                getModel().setValue("salarel",JSON.toJSONString(rangeData),rowIndex);
            }

            //sync rank and grade field
            Long gradeId = salaryStdMatchResult.getGradeId();
            if(gradeId!=null && gradeId!=0){
                getModel().setValue("grade",gradeId,rowIndex);
            }
            Long rankId = salaryStdMatchResult.getRankId();
             if(rankId!=null && rankId!=0){
                getModel().setValue("rank",rankId,rowIndex);
            }
        }
    }

    //现有系数id与新返回结果比较结果
    private boolean checkCoefficientChanged(DynamicObject currentRow, SalaryStdMatchResultNew salaryStdMatchResultNew) {
        // Changed means a coefficient disappears, one appears, or both exist with different ids.
        // E.g. 0→12, 12→none and 12→13 count as changes; 12→12 does not.
        long oldCoefficientId = currentRow.getLong("coefficient.id");
        boolean isCoefficientIdChanged = (oldCoefficientId > 0 && (salaryStdMatchResultNew == null || salaryStdMatchResultNew.getCoefficientVid() == null || salaryStdMatchResultNew.getCoefficientVid() == 0))
                || (oldCoefficientId == 0 && salaryStdMatchResultNew != null && salaryStdMatchResultNew.getCoefficientVid() != null && salaryStdMatchResultNew.getCoefficientVid() > 0)
                || (oldCoefficientId > 0 && salaryStdMatchResultNew.getCoefficientVid() != null && salaryStdMatchResultNew.getCoefficientVid() > 0 && salaryStdMatchResultNew.getCoefficientVid() != oldCoefficientId);
        return isCoefficientIdChanged;
    }

    /**
     * Clears the coefficient-dependent fields; when the person row's offer exists, amount is kept.
     * The constant list is copied before removing, so the shared list stays intact.
     */
    private void clearCoefficientRelatedField(DynamicObject currentRow, int rowIndex) {
        DynamicObject personEntryDy = (DynamicObject) (currentRow.getParent());
        Long offerId = personEntryDy.getLong("offerid");
        boolean hasOffer = false;
        if (0L != offerId) {
            hasOffer = CandidateSetSalApplyHelper.checkExistedOffer(offerId);
        }

        //已有offer时，不清空金额
        List<String> clearFields = CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST_COEFFICIENT_REL;
        if (hasOffer) {
            ArrayList<String> strings = Lists.newArrayList(CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST_COEFFICIENT_REL);
            strings.remove("amount");

            clearFields = strings;
        }
        for (String key : clearFields) {
            getModel().setValue(key, null, rowIndex);
        }

    }

    /**
     * Same as above for the table-dependent fields, keeping amount, frequency and currency when an
     * offer exists.
     */
    private void clearStdTableRelatedField(DynamicObject currentRow, int rowIndex) {

        DynamicObject personEntryDy = (DynamicObject) (currentRow.getParent());
        Long offerId = personEntryDy.getLong("offerid");
        boolean hasOffer = false;
        if (0L != offerId) {
            hasOffer = CandidateSetSalApplyHelper.checkExistedOffer(offerId);

        }

        //已有offer时，不清空金额、频度和币种
        List<String> clearFields = CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST_STDTABLE_REL;
        if (hasOffer) {
            ArrayList<String> strings = Lists.newArrayList(CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST_STDTABLE_REL);
            strings.remove("amount");
            strings.remove("frequency");
            strings.remove("currency");

            clearFields = strings;
        }
        for (String key : clearFields) {
            getModel().setValue(key, null, rowIndex);
        }
    }

    //现有薪酬标准表id与新返回结果比较结果
    private boolean checkStdTableChanged(DynamicObject currentRow, SalaryStdMatchResultNew salaryStdMatchResultNew) {
        // Same three cases as checkCoefficientChanged, applied to the standard table id.
        long oldStdTableId = currentRow.getLong("salarystd.id");
        boolean isTabIdChanged = (oldStdTableId > 0 && (salaryStdMatchResultNew == null ||
                salaryStdMatchResultNew.getStdTableVid() == null || salaryStdMatchResultNew.getStdTableVid() == 0))
                || (oldStdTableId == 0 && salaryStdMatchResultNew != null &&
                salaryStdMatchResultNew.getStdTableVid() != null && salaryStdMatchResultNew.getStdTableVid() > 0)
                || (oldStdTableId > 0 && salaryStdMatchResultNew.getStdTableVid() != null
                && salaryStdMatchResultNew.getStdTableVid() > 0 && salaryStdMatchResultNew.getStdTableVid() != oldStdTableId);
        return isTabIdChanged;
    }

    /**
     * Returns candidate id → item id → match result for every record with an item; with nothing to
     * match an empty map is returned without a service call.
     */
    private Map<Long, Map<Long, SalaryStdMatchResultNew>> getMatchResultMap() {
        List<MatchStdTableForCandidateParam> matchParams = getStdMatchParam();
        if (CollectionUtils.isEmpty(matchParams)) {
            return ImmutableMap.of();
        }
        AdjApprovalApplicationService adjApprovalApplicationService = (AdjApprovalApplicationService) DomainFactory.getInstance(AdjApprovalApplicationService.class);
        Map<Long, Map<Long, SalaryStdMatchResultNew>> map = adjApprovalApplicationService.batchMatchStdTableForCandidate(matchParams);
        LOGGER.info("invoke adjApprovalApplicationService.batchMatchStdTableForCandidate map is {}", SerializationUtils.toJsonString(map));
        return map;
    }

    /**
     * Builds one match parameter per record of person row 0 that has an item, carrying candidate,
     * whole bill, scheme version, structure and the record's start date; all three ids must be
     * positive. E.g. three records, one without an item, give two parameters.
     */
    private List<MatchStdTableForCandidateParam> getStdMatchParam() {
        ArrayList<MatchStdTableForCandidateParam> resultList = Lists.newArrayListWithExpectedSize(10);
        DynamicObject personDy = getModel().getEntryRowEntity("candsetsalperson", 0);
        if (Objects.isNull(personDy)) {
            LOGGER.info("has no person");
            return resultList;
        }

        long candidateId = personDy.getLong("candidate.id");
        DynamicObject billObj = getModel().getDataEntity(true);
        long stdScmId = personDy.getLong("stdscmvid.id");
        long salaryStructureId = personDy.getLong("salarystructure.id");


        if (candidateId > 0L && stdScmId > 0 && salaryStructureId > 0) {
            //single entry
            DynamicObjectCollection setSalaryRecords = personDy.getDynamicObjectCollection("persetsalrec");
            if (!CollectionUtils.isEmpty(setSalaryRecords)) {
                for (DynamicObject dy : setSalaryRecords) {
                    long itemId = dy.getLong("standarditem.id");
                    Date itembsed = dy.getDate("itembsed");
                    if (itemId > 0L) {

                        MatchStdTableForCandidateParam matchParam = new MatchStdTableForCandidateParam();
                        resultList.add(matchParam);
                        matchParam.setCandidateId(candidateId);
                        matchParam.setCandidateBillObj(billObj);
                        matchParam.setStdScmId(stdScmId);
                        matchParam.setSalaryStructureId(salaryStructureId);
                        matchParam.setStdItemId(itemId);
                        matchParam.setBsed(itembsed);
                    }
                }
            }
        }
        if (resultList.isEmpty()) {
            LOGGER.info("has no matchparam , candidateId = {} , stdScmId = {} ,salaryStructureId = {}", candidateId, stdScmId, salaryStructureId);
        }
        return resultList;
    }

    /**
     * Shows the recruit type name; it is called with a person row after loading and with an
     * onboarding record after selection, both read via recruittype.name. An empty name keeps the
     * label's text.
     */
    private void setPreviewRecruitType(DynamicObject onBrdBill) {
        String recruitTypeName = onBrdBill.getString("recruittype.name");
        if (!Strings.isNullOrEmpty(recruitTypeName)) {
            Label control = (Label) getControl("recruittypepreview");
            control.setText(recruitTypeName);
        }
    }

    /**
     * Builds the single person row from onboarding, education and qualification data through a
     * TableValueSetter. Fields are added from ONBRDINFO_PERSONENTRY_MAP, CANEDUEXP_MAP and
     * CANOCPQUAL_MAP in that order, and values must be appended in the same order and count.
     */
    private void setCandidateSetSalApplFromOnBrdBill(Map<String, DynamicObject> entityDynamicObjectMap) {
        DynamicObject onBrdBill = entityDynamicObjectMap.get("hom_onbrdinfo");
        DynamicObject eduExpDy = entityDynamicObjectMap.get("hcf_caneduexp");
        DynamicObject candOcpQualDy = entityDynamicObjectMap.get("hcf_canocpqual");
        DynamicObject departmentTypeDy = entityDynamicObjectMap.get("haos_departmenttype");
        DynamicObject industryTypeDy = entityDynamicObjectMap.get("hbss_industrytype");


        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        // Field order here defines the column order of the value row built below.
        TableValueSetter vs = new TableValueSetter();
        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.ONBRDINFO_PERSONENTRY_MAP.entrySet()) {

            String applyFormValues = entry.getValue();

            vs.addField(applyFormValues);

        }

        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANEDUEXP_MAP.entrySet()) {
            vs.addField(entry.getValue());
        }

        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANOCPQUAL_MAP.entrySet()) {
            vs.addField(entry.getValue());
        }
        List<Object> values = Lists.newArrayListWithExpectedSize(CandidateSetSalaryApplInfoGatherService.ONBRDINFO_PERSONENTRY_MAP.size());

        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.ONBRDINFO_PERSONENTRY_MAP.entrySet()) {

            // Basedata fields take the onboarding value's id; departmenttype and industrytype
            // prefer their separately loaded objects when present.
            if (getModel().getEntryEntity("candsetsalperson").getDynamicObjectType()
                    .getProperty(entry.getValue()) instanceof BasedataProp) {
                if ("departmenttype".equals(entry.getValue())) {
                    if (Objects.nonNull(departmentTypeDy)) {
                        values.add(departmentTypeDy.getLong("id"));
                        continue;
                    }
                } else if ("industrytype".equals(entry.getValue())) {
                    if (Objects.nonNull(industryTypeDy)) {
                        values.add(industryTypeDy.getLong("id"));
                        continue;
                    }
                }

                // Other basedata values are read as the onboarding key followed by .id.
                values.add(onBrdBill.get(entry.getKey() + ".id"));
            } else {
                // transdate is computed by DateUtils.setTransDate instead of copied.
                if ("transdate".equals(entry.getKey())) {
                    values.add(DateUtils.setTransDate(onBrdBill));
                    continue;
                }
                values.add(onBrdBill.get(entry.getKey()));
            }
        }

        if (Objects.nonNull(eduExpDy)) {
            for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANEDUEXP_MAP.entrySet()) {
                DynamicProperty property = getModel().getEntryEntity("candsetsalperson").getDynamicObjectType()
                        .getProperty(entry.getValue());
                if (property instanceof BasedataProp) {
                    values.add(eduExpDy.get(entry.getKey() + ".id"));
                } else if (property instanceof MulBasedataProp) {
                    // build the multi-basedata collection on a temporary row, then remove that row
                    DynamicObjectCollection tempSchoolCharacters = eduExpDy.getDynamicObjectCollection(entry.getKey());
                    // A multi-basedata value is built on a temporary person row, which is deleted
                    // again via the entry's current row index before the real row is created.
                    DynamicObject personDyn = model.getEntryEntity("candsetsalperson").addNew();
                    DynamicObjectCollection schoolTypeDys = personDyn.getDynamicObjectCollection(entry.getValue());
                    if (!CollectionUtils.isEmpty(tempSchoolCharacters)) {
                        for (DynamicObject tempSchoolCharacter : tempSchoolCharacters) {
                            DynamicObject schoolTypeDy = schoolTypeDys.addNew();
                            schoolTypeDy.set("fbasedataid_id", tempSchoolCharacter.getLong("fbasedataid_id"));
                        }
                        values.add(schoolTypeDys);
                    } else {
                        values.add(schoolTypeDys);
                    }
                    model.deleteEntryRow("candsetsalperson",model.getEntryCurrentRowIndex("candsetsalperson"));
                } else {
                    values.add(eduExpDy.get(entry.getKey()));
                }

            }
        } else {
            // Without education data one null per education field keeps the following values
            // aligned.
            for (int i = 0; i < CandidateSetSalaryApplInfoGatherService.CANEDUEXP_MAP.size(); i++) {
                values.add(null);
            }
        }
        if (Objects.nonNull(candOcpQualDy)) {
            for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANOCPQUAL_MAP.entrySet()) {
                if (getModel().getEntryEntity("candsetsalperson").getDynamicObjectType()
                        .getProperty(entry.getValue()) instanceof BasedataProp) {
                    values.add(candOcpQualDy.get(entry.getKey() + ".id"));
                } else {
                    values.add(candOcpQualDy.get(entry.getKey()));
                }

            }
        }
        vs.addRow(values.toArray());

        // The row is created in one batch from the field list and the single value row.
        model.batchCreateNewEntryRow("candsetsalperson", vs);

        model.endInit();

        getView().updateView("candsetsalperson");
    }

    /**
     * Marks a person row as escrow staff when department and admin org differ by boid, e.g. 10 and
     * 20 give true; the header flag follows the last person row processed.
     */
    private void setEscrowStaff() {
        DynamicObjectCollection personEntries = getModel().getEntryEntity("candsetsalperson");
        if (!CollectionUtils.isEmpty(personEntries)) {
            for (int i = 0; i < personEntries.size(); i++) {
                DynamicObject personEntry = personEntries.get(i);
                long departmentBoId = personEntry.getLong("department.boid");
                long adminorgBoId = personEntry.getLong("adminorg.boid");
                if (departmentBoId != adminorgBoId) {
                    getModel().beginInit();
                    getModel().setValue("showescrowstaff", Boolean.TRUE);
                    getModel().setValue("escrowstaff", Boolean.TRUE, i);
                    getView().updateView("showescrowstaff");
                    getView().updateView("escrowstaff", i);
                    getModel().endInit();
                } else {
                    getModel().beginInit();
                    getModel().setValue("showescrowstaff", Boolean.FALSE);
                    getModel().setValue("escrowstaff", Boolean.FALSE, i);
                    getView().updateView("showescrowstaff");
                    getView().updateView("escrowstaff", i);
                    getModel().endInit();
                }
            }
        }
    }

    /**
     * Fills creator labels; copying createtime into createdate resets the dirty flag, since it
     * only mirrors stored data.
     */
    private void initPreviewPanel() {
        DynamicObject creator = getModel().getDataEntity().getDynamicObject("creator");
        if (Objects.nonNull(creator)) {
            Label createName = (Label) getControl("createname");
            Label createNum = (Label) getControl("createnum");
            createName.setText(creator.getString("name"));
            createNum.setText(creator.getString("number"));
        }

        Date createtime = getModel().getDataEntity().getDate("createtime");
        if (Objects.nonNull(createtime)) {
            getModel().setValue("createdate", createtime);
            getModel().setDataChanged(false);
        }
    }

    /**
     * Shows billno in the label and as QR code content; an empty billno sets a run of spaces as
     * content.
     */
    private void changeLabelWhenBillNoChange() {

        String billNo = (String) getModel().getValue("billno");
        Label billNoLabel = getView().getControl("billno1");
        QRCode qrCode = getView().getControl("qrcodeap");
        billNoLabel.setText(billNo);
        if (!Strings.isNullOrEmpty(billNo)) {
            qrCode.setUrl(billNo);
        } else {
            qrCode.setUrl("            ");
        }
    }

    /**
     * Superusers see all orgs; others only ids from their permitted org list.
     */
    private void addOrgPermFilter(BeforeF7SelectEvent event){

        boolean superUser = SWCPermissionServiceHelper.isSuperUser();
        LOGGER.info("addOrgPermFilter superUser = {}",superUser);
        if(superUser){
            return;
        }

        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("0VO5EV13=I9W", "hcdm_singlecandsetsalappl", "47150e89000000ac");

        List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
        LOGGER.info("addOrgPermFilter hasPermOrgs = {}",hasPermOrgs);
        event.addCustomQFilter(new QFilter("id","in",hasPermOrgs));
    }

    private void setPreviewRecruitTypeAfterLoadData() {
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("candsetsalperson", 0);
        if(Objects.isNull(entryRowEntity)){
            return;
        }
        setPreviewRecruitType(entryRowEntity);
    }

    /**
     * Superusers get no employee group permission filter.
     */
    private void addEmpgroupPermFilter(BeforeF7SelectEvent evt) {
        // 如果当前用户是超管角色，则直接返回
        boolean superUser = SWCPermissionServiceHelper.isSuperUser();
        LOGGER.info("addEmpgroupPermFilter superUser = {}", superUser);
        if (superUser) {
            return;
        }

        // 应用 ID
        String appId = "0VO5EV13=I9W";
        // 实体
        String entityNumber = "hcdm_singlecandsetsalappl";
        // 权限项
        String permItemId = "47156aff000000ac";
        Set<Long> empgrpSet = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(appId, entityNumber,
                permItemId);
        LOGGER.info("addEmpgroupPermFilter empgrpSet = {}", empgrpSet);
        // The two conditions together mean any non-null set, empty included, adds the filter; null
        // adds none.
        if ((empgrpSet != null && empgrpSet.size() > 0) || (empgrpSet != null && empgrpSet.size() == 0)) {
            evt.addCustomQFilter(new QFilter("id", "in", empgrpSet));
        }
    }

    // 增加应用与薪酬管理主体过滤的条件
    private void addEmpgroupAppFilter(BeforeF7SelectEvent evt) {
        // Adds the employee groups the hbss service returns for app hcdm, for every user,
        // superusers included.
        List<Long> empgoupIds = (List<Long>) SWCMServiceUtils.invokeHRMPService("hbss",
                "IHBSSService", "getEmpgroupByAppNumber", new Object[]{"hcdm"});
        LOGGER.info("addEmpgroupAppFilter empgoupIds = {}", empgoupIds);
        List<QFilter> qFilters = evt.getCustomQFilters();
        QFilter qFilter = new QFilter("id", "in", empgoupIds);
        qFilters.add(qFilter);
    }

    /**
     * A null country set means no country filter.
     */
    private void addCountryPermFilter(BeforeF7SelectEvent evt) {
        String appId = "0VO5EV13=I9W";
        String entityNumber = "hcdm_singlecandsetsalappl";
        String permItemId = "47150e89000000ac";
        Set<Long> countrySetByPermItem = SWCPermissionServiceHelper.getCountrySetByPermItem(appId, entityNumber, permItemId);
        if (countrySetByPermItem != null) {
            LOGGER.info("add country countrySetByPermItem = {}", countrySetByPermItem);
            QFilter qFilter = new QFilter("id", "in", countrySetByPermItem);
            evt.getCustomQFilters().add(qFilter);

        }
    }

    /**
     * 根据显示岗位类型控制岗位相关字段显示与否
     *
     */
    private void showPositionType() {

        // Shows position, standard position or job fields according to showapositiontype 0, 1 or
        // 2; any other value shows all three.
        String showAPositionType = this.getModel().getDataEntity().getString("showapositiontype");
        if ("0".equals(showAPositionType)) {
            this.getView().setVisible(true, new String[]{"showstdposition", "showjob"});
            this.getView().setVisible(false, new String[]{"showposition"});
        } else if ("1".equals(showAPositionType)) {
            this.getView().setVisible(true, new String[]{"showposition", "showjob"});
            this.getView().setVisible(false, new String[]{"showstdposition"});
        } else if ("2".equals(showAPositionType)) {
            this.getView().setVisible(true, new String[]{"showjob"});
            this.getView().setVisible(false, new String[]{"showposition", "showstdposition"});
        } else {
            this.getView().setVisible(true, new String[]{"showposition", "showstdposition", "showjob"});
        }
    }

    /**
     * Returns scheme entry settings keyed scheme-structure-item, e.g. 300-101-55, holding
     * excesscontrol, ismatchgraderank and matchstrategy; a repeated key keeps the later entry's
     * values.
     */
    private Map<String, Map<String, String>> getStdScmInfoMap(Long stdScmVid) {
        Map<Long, DynamicObject> stdScmMap = CandidateSetSalApplyHelper.getStdScmMapByVid(Sets.newHashSet(stdScmVid));
        Map<String, Map<String, String>> resultMap = Maps.newHashMapWithExpectedSize(stdScmMap.size());
        for (Map.Entry<Long, DynamicObject> entry : stdScmMap.entrySet()) {
            DynamicObject stdScmDy = entry.getValue();
            long stdScmId = entry.getKey();
            DynamicObjectCollection entryEntity = stdScmDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDy : entryEntity) {
                long salStructureId = entryDy.getLong("salstructurent.id");
                long standardItemId = entryDy.getLong("standarditem.id");
                // stdScmId-salStructureId-standardItemId
                String stdScmIdStr = String.valueOf(stdScmId);
                String salStructureIdStr = String.valueOf(salStructureId);
                String standardItemIdStr = String.valueOf(standardItemId);
                String key = String.join("-", stdScmIdStr, salStructureIdStr, standardItemIdStr);
                Map<String, String> childMap = resultMap.computeIfAbsent(key, value -> Maps.newHashMapWithExpectedSize(16));
                childMap.put("excesscontrol", entryDy.getString("excesscontrol"));
                childMap.put("ismatchgraderank", entryDy.getString("ismatchgraderank"));
                childMap.put("matchstrategy", entryDy.getString("matchstrategy"));
            }
        }
        return resultMap;
    }

    /**
     * Collects over-standard messages: with CANNOT_EXCCONTROL a BELOW_LIMIT or UPPER_LIMIT type
     * blocks, with CAN_EXCCONTROL it only warns. Returns false after cancelling when anything
     * blocks or a warning still needs confirmation; no person row or no scheme version passes.
     */
    private boolean validateIsExcessControl(BeforeDoOperationEventArgs args) {
        // 候选人集合
        DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
        if (CollectionUtils.isEmpty(personDys)) {
            return true;
        }
        // 1. 获取所有定调薪人员的定调薪项目，判读是否符合标准。
        // 2. 不符合标准，则阻止操作且不能保存。
        // 3. 符合标准，则提交操作。
        DynamicObject stdScmVidDy = personDys.get(0).getDynamicObject("stdscmvid");
        if (Objects.isNull(stdScmVidDy)){
            return true;
        }
        long stdScmVid = stdScmVidDy.getLong("id");
        // The settings come from row 0's scheme version, while keys use each row's own ids; with
        // one person row these agree.
        Map<String, Map<String, String>> stdScmInfoMap = getStdScmInfoMap(stdScmVid);
        List<String> excErrorMsgList = new ArrayList(10);
        List<String> noExcErrorMsgList = new ArrayList(10);
        for (DynamicObject personDy : personDys) {
            // 标准薪酬ID
            long stdScmVidId = personDy.getLong("stdscmvid.id");
            // 薪酬结构ID
            long salaryStructureId = personDy.getLong("salarystructure.id");


            // 薪酬记录信息
            DynamicObjectCollection recordDys = personDy.getDynamicObjectCollection("persetsalrec");
            if (CollectionUtils.isEmpty(recordDys)) {
                continue;
            }
            for (DynamicObject recordDy : recordDys) {
                // 标准薪酬项目ID
                long standardItemId = recordDy.getLong("standarditem.id");

                // 超标标准 -- 为空视为合格。
                String overStandardType = recordDy.getString("overstandardtype");

                // 超标控制
                // stdScmId-salStructureId-standardItemId
                String stdScmIdStr = String.valueOf(stdScmVidId);
                String salStructureIdStr = String.valueOf(salaryStructureId);
                String standardItemIdStr = String.valueOf(standardItemId);
                String complexKey = String.join("-", stdScmIdStr, salStructureIdStr, standardItemIdStr);
                Map<String, String> stdScmInfo = stdScmInfoMap.get(complexKey);
                if (MapUtils.isEmpty(stdScmInfo)){
                    LOGGER.info("validateIsExcessControl can not find stdscminfo from stdScmInfoMap, complexKey is [{}]",complexKey);
                    continue;
                }
                String excessControl = stdScmInfo.get("excesscontrol");
                // A null or other over-standard type passes, as does a missing scheme entry.
                if (ExcessControlEnum.CANNOT_EXCCONTROL.getCode().equals(excessControl) && (
                        OverStandardTypeEnum.BELOW_LIMIT.getCode().equals(overStandardType) || OverStandardTypeEnum.UPPER_LIMIT.getCode().equals(overStandardType))) {
                    String errorMsg = ResManager.loadKDString("工号：{0}，候选人姓名：{1}的定调薪项目{2}的金额超标准，请调整。", "SingleCandidateSetSalApplicationEdit_27", "swc-hcdm-formplugin", personDy.getString("employeeno"), personDy.getString("name"), recordDy.getString("standarditem.name"));
                    excErrorMsgList.add(errorMsg);
                    continue;
                }
                if (ExcessControlEnum.CAN_EXCCONTROL.getCode().equals(excessControl) && (
                        OverStandardTypeEnum.BELOW_LIMIT.getCode().equals(overStandardType) || OverStandardTypeEnum.UPPER_LIMIT.getCode().equals(overStandardType))) {
                    String errorMsg = ResManager.loadKDString("工号：{0}，候选人姓名：{1}的定调薪项目{2}的金额超标准。", "SingleCandidateSetSalApplicationEdit_28", "swc-hcdm-formplugin", personDy.getString("employeeno"), personDy.getString("name"), recordDy.getString("standarditem.name"));
                    noExcErrorMsgList.add(errorMsg);
                }
            }

        }

        // One blocking message is shown as a notification, several as a result list form.
        if (excErrorMsgList.size() == 1) {
            this.getView().showErrorNotification(excErrorMsgList.get(0));
            // 禁止提交
            args.setCancel(true);
            return false;
        }
        if (excErrorMsgList.size() > 1) {
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter("", ResManager.loadKDString("定调薪项目已超标准。", "SingleCandidateSetSalApplicationEdit_29", "swc-hcdm-formplugin"), excErrorMsgList);
            this.getView().showForm(parameters);
            // 禁止提交
            args.setCancel(true);
            return false;
        }
        // Warnings are confirmed once: without flag_confirm_change the operation is cancelled, its
        // key cached and a confirm form opened whose close reaches closedCallBack.
        if (noExcErrorMsgList.size() >= 1) {
            // 若flag_confirm_change为空，则取消操作并弹出确认框
            FormOperate formOperate = (FormOperate) args.getSource();
            OperateOption option = formOperate.getOption();
            RefObject<String> refObject = new RefObject<>();
            // Only presence is checked, so any value of the flag counts.
            boolean hasFlag = option.tryGetVariableValue("flag_confirm_change", refObject);
            if (!hasFlag) {
                args.setCancel(true);
                // 缓存操作标识，确认后重新执行该操作
                this.getView().getPageCache().put("operateKey", formOperate.getOperateKey());
                FormShowParameter operationConfirmParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(new CloseCallBack(this, "callbackid_noexcesscontrol"), "", ResManager.loadKDString("定调薪项目已超标准，是否继续？", "SingleCandidateSetSalApplicationEdit_30", "swc-hcdm-formplugin"), noExcErrorMsgList);
                this.getView().showForm(operationConfirmParameter);
                return false;
            }
        }


        return true;
    }

    /**
     * Runs the cached operation again after the over-standard form closed with a Boolean, setting
     * flag_confirm_change and forwarding the cached confirm_submiteffect value so submit prompts
     * already accepted are not asked again.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (returnData instanceof Boolean) {
            switch (actionId) {
                case "callbackid_noexcesscontrol":
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("flag_confirm_change", Boolean.TRUE.toString());
                    IPageCache pageCache = this.getPageCache();
                    // When no confirmation was cached, the forwarded value is null.
                    operateOption.setVariableValue("confirm_submiteffect", pageCache.get("confirm_submiteffect"));
                    pageCache.remove("confirm_submiteffect");
                    String operateKey = this.getView().getPageCache().get("operateKey");
                    this.getView().invokeOperation(operateKey, operateOption);
                default:
                    break;
            }
        }
    }


    /**
     * 调薪原因过滤
     *
     * @param evt F7选择事件
     */
    private void beforeF7SelectSalaryAdjRsn(BeforeF7SelectEvent evt) {
        // 如果薪酬管理组织为空，则提示用户选择薪酬管理组织
        if (Objects.isNull(this.getModel().getDataEntity().getDynamicObject("org"))) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织。", "SingleCandidateSetSalApplicationEdit_20", "swc-hcdm-formplugin"));
            return;
        }
        // Requires an org; lists enabled, status-C adjustment reasons of the DECATTRTYPE
        // attribution type, narrowed by the org's base data filter when one exists.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("attributiontype", "=", AdjAttributionType.DECATTRTYPE.getCode()));
        QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryadjustrsn", this.getModel().getDataEntity().getLong("org.id"));
        if (null != baseDataFilter) {
            qFilter.and(baseDataFilter);
        }
        ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
        showSalaryStructureParam.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 从可用的标准薪酬表中选出标准薪酬表版本：只有一个时直接返回，否则取创建组织与当前薪酬管理组织相同的那个
     *
     * @param list 可用的标准薪酬表的动态对象集合
     * @return 选出的标准薪酬表版本，找不到时返回 null
     */
    private DynamicObject getStdScmVid(List<DynamicObject> list) {
        // A single scheme is returned whatever its org. Example: schemes created by orgs 1 and 2
        // with org 2 on the bill return the second; several schemes and no org return none.
        if (!CollectionUtils.isEmpty(list)) {
            if (list.size() == 1) {
                return list.get(0);
            } else {
                if (null == this.getModel().getDataEntity().get("org")) {
                    return null;
                }
                for (DynamicObject stdScmDy : list) {
                    if (stdScmDy.getLong("createorg.id") == this.getModel().getDataEntity().getLong("org.id")) {
                        return stdScmDy;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 从标准薪酬表中选择的标准薪酬表，把可用（可用指的是启用且薪酬结构选择的人员的薪酬结构相等）的标准薪酬项目自动带出来
     */
    private void setStandardItem() {
        // 只支持一个人进行调薪
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        // 判断是否可以带出标准薪酬项目
        if (!CandidateSetSalApplyHelper.isCanAddItem(personDy)) {
            return;
        }

        // Rebuilds the records from the scheme version: each scheme entry whose item is enabled
        // and whose structure equals the person row's gets a new row with that item. isCanAddItem
        // decides whether anything happens; existing records are deleted first.
        long stdscmVId = personDy.getLong("stdscmvid.id");
        long structId = personDy.getLong("salarystructure.id");

        DynamicObject stdScmEntObj = getStdScm(stdscmVId);
        // The scheme is loaded before the rows are deleted.
        DynamicObjectCollection officeSlyItems = stdScmEntObj.getDynamicObjectCollection("entryentity");
        // 删除row
        this.getModel().deleteEntryData("persetsalrec");
        this.getModel().updateCache();
        this.getModel().getEntryEntity("persetsalrec");
        if (!SWCListUtils.isEmpty(officeSlyItems)) {
            for (DynamicObject officeSlyItem : officeSlyItems) {
                // Disabled items are skipped.
                if (SWCStringUtils.equals(officeSlyItem.getString("standarditem.enable"), "1")) {
                    if (officeSlyItem.getLong("salstructurent.id") == structId) {
                        int rowIndex = this.getModel().createNewEntryRow("persetsalrec");
                        // 设置上下文变量，带出项目时不显示匹配提示
                        this.getModel().putContextVariable("not_show_match_tip", Boolean.TRUE);
                        this.getModel().setValue("standarditem", officeSlyItem.get("standarditem"), rowIndex);
                    }
                }
            }
            // 设置分录控件定位到第一页
            EntryGrid entryGrid = this.getView().getControl("persetsalrec");
            Integer currentPageIndex = entryGrid.getEntryState().getCurrentPageIndex();
            if (null != currentPageIndex && currentPageIndex > 1) {
                entryGrid.getEntryState().setCurrentPageIndex(1);
            }
            this.getView().updateView("persetsalrec");
        }
    }

    /**
     * 根据标准薪酬版本ID获取已审核的标准薪酬表
     *
     * @param stdscmId 标准薪酬版本ID
     * @return 返回标准薪酬表
     */
    private DynamicObject getStdScm(long stdscmId) {
        // Loads the scheme by id with status C, selecting the entry fields setStandardItem reads;
        // a scheme in another status gives null.
        SWCDataServiceHelper service = new SWCDataServiceHelper("hcdm_stdscm");
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("id", "=", stdscmId));
        String selectProperties = "id, entryentity, entryentity.salstructurent, standarditem, entryentity.standarditem.enable," +
                " salarystandard.frequency, salarystandard.currency";
        return service.queryOne(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * Forms opened with datasource adjrecordview hide the whole toolbar.
     */
    private void setViewBtnFromHyperLink() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 超链接进入，详情按钮则不显示数据操作按钮
        Object datasource = formShowParameter.getCustomParam("datasource");
        if (ObjectUtils.isNotEmpty(datasource) && "adjrecordview".equals(datasource)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"advcontoolbarap"});
        }
    }


    /**
     * Shows a tip once per page for each record whose standard table exists but is unusable;
     * is_tip is set after the first pass whether or not a tip appeared.
     */
    private void showTipForItemMatchResult() {
        IPageCache pageCache = this.getView().getPageCache();
        String isTip = pageCache.get("is_tip");
        if (StringUtils.equals(isTip, "1")){
            return;
        }
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap = getMatchResultMap();
        if (matchResultMap == null) {
            return;
        }
        // 单人界面只有第0行
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        if (personDy == null) {
            return;
        }
        long candidateId = personDy.getLong("candidate.id");
        Map<Long, SalaryStdMatchResultNew> salaryStdMatchResultMap = matchResultMap.get(candidateId);
        if (salaryStdMatchResultMap == null) {
            return;
        }

        DynamicObjectCollection setSalaryRecords = personDy.getDynamicObjectCollection("persetsalrec");
        for (DynamicObject setSalaryRecord : setSalaryRecords) {
            long standardItemId = setSalaryRecord.getLong("standarditem.id");
            if (standardItemId == 0L) {
                continue;
            }
            // 只对标准表不可用的情况给出提示
            SalaryStdMatchResultNew salaryStdMatchResult = salaryStdMatchResultMap.get(standardItemId);
            // Other not-found types get no tip here; setSalaryStdAndCoefficientAndSalaRel tips
            // them when a record is matched.
            StdTabNotFoundType notFoundType = salaryStdMatchResult.getStdTableNotFoundType();
            if (notFoundType != StdTabNotFoundType.STD_UNUSEABLE) {
                continue;
            }
            DecAdjApprFormUtils.showTipNotificationByMatchResult(this.getView(), salaryStdMatchResult, setSalaryRecord.getString("standarditem.name"));
        }
        pageCache.put("is_tip", "1");
    }


}
