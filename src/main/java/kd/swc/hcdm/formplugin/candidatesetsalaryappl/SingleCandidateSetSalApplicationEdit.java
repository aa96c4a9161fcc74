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

/**
 * Edit form plugin for a single candidate's salary setting application.
 */
public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener,
        EntryGridBindDataListener {

	private static final Log LOGGER = LogFactory.getLog(SingleCandidateSetSalApplicationEdit.class);
	private static final String SELECT_CANDIDATE = "selectcandidate";
	private static final String TRANS_DATE = "transdate";
	private static final String DEPARTMENTTYPE = "departmenttype";
	private static final String INDUSTRYTYPE = "industrytype";
	private static final String CHANGE_CANDIDATE = "changecandidate";
	private static final String CHANGE_ORG = "changeorg";
	private static final String CHANGE_COUNTRY = "changecountry";
	private static final String CHANGE_SALARYSTRUCTURE = "changesalarystructure";

	private static final String CALLBACKID_NOEXCESSCONTROL = "callbackid_noexcesscontrol";
	private static final String CLEAR_STDSCM = "clearstdscm";

	private static final String CALLBACK_SUBMITEFFECT = "call_submiteffect";
	private static final String CONFIRM_SUBMITEFFECT = "confirm_submiteffect";
	private static final String CONFIRM_MATCHFILE = "confirm_matchFile";
	private static final String CONFIRM_MATCHFILE_OPTION = "confirm_matchfile_option";
	private static final String CALLBACK_SUBMITEFFECT_ENTRYCONFIRM = "call_submiteffect_entryconfirm";
	private static final String CALLBACK_SUBMIT_ENTRYCONFIRM = "call_submit_entryconfirm";

	private static final String FLAG_CONFIRM_CHANGE = "flag_confirm_change";
	private static final String KEY_OPERATEKEY = "operateKey";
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

	private static final Long CANDIDATE_SET_SALARY_TYPE_ID = 1060L;



	private Map<String, String> fieldMap;

	private Map<String, Pair<String, List<String>>> billStatusMap = Maps.newHashMapWithExpectedSize(16);

	public SingleCandidateSetSalApplicationEdit() {
		{
			// Each key maps to a pair of one status name and a list of all seven other names.
			// "draft" is keyed by its own name, while the rest use single-letter codes. Adding a
			// status means adding its name to every other list too.
			billStatusMap.put(SingleCandidateSetSalApplicationEdit.DRAFT,
					new Pair<>(SingleCandidateSetSalApplicationEdit.DRAFT,
							Lists.newArrayList(new String[] { SingleCandidateSetSalApplicationEdit.TEMPSAVE, SingleCandidateSetSalApplicationEdit.APPROVAL, SingleCandidateSetSalApplicationEdit.SUBMITTED,
									SingleCandidateSetSalApplicationEdit.APPROVALED, SingleCandidateSetSalApplicationEdit.RESUBMIT, SingleCandidateSetSalApplicationEdit.ABANDON, SingleCandidateSetSalApplicationEdit.UNAPPROVAL })));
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

	public void initialize() {
		this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hcdm_singlecandsetsalappl");
		// The same permission item id and entity number are passed to the permission helper calls
		// in the F7 filters, so they must change together.
		this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
		this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "department");
	}

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// Each field registered here needs a matching case in beforeF7Select, and each case there
		// only fires for a field registered here.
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
		BasedataEdit candidateBE = getControl(SELECT_CANDIDATE);
		candidateBE.addBeforeF7SelectListener(this);
		// 档级、档等按名称显示
		BasedataProp gradePro = (BasedataProp) getModel().getProperty("grade");
		IDataEntityType gradeDataEntityType = gradePro.getComplexType();
		((BasedataEntityType) gradeDataEntityType).setNumberProperty("name");

		BasedataProp rankPro = (BasedataProp) getModel().getProperty("rank");
		IDataEntityType rankDataEntityType = rankPro.getComplexType();
		((BasedataEntityType) rankDataEntityType).setNumberProperty("name");

		// Registers this plugin, which implements EntryGridBindDataListener, on the salary detail
		// entry grid.
		EntryGrid entryGrid = (EntryGrid) this.getControl("persetsalrec");
		entryGrid.addDataBindListener(this);

	}

	@Override
	public void afterLoadData(EventObject eventObject) {

		lockCandidateF7();
		setPreviewRecruitTypeAfterLoadData();

		showFields();

		// Runs last so that values written by the steps above are not counted as unsaved changes.
		getModel().setDataChanged(false);
	}

	@Override
	public void beforeBindData(EventObject eventObject) {

		initPreviewPanel();
		setTotalAmount();
		UpdateTabNameHelper.updateTabName(this.getView(), "billno");
	}

	@Override
	public void afterBindData(EventObject eventObject) {

		setControlsMustInput();

		changeLabelWhenBillNoChange();

		// The person info panel is always read-only on this form.
		this.getView().setEnable(false, new String[] { "personinfo" });

		setCandidateF7Visible();

		lockPanelIfCandidateIsNull();

		setItemBsledVisible();

		setButtonVisible();

		setAuditRecordVisible();

		showPositionType();

		lockItemEntrySomeColumn();

		updateBillStatusLabel();

		setViewBtnFromHyperLink();

		showTipForItemMatchResult();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Names without a case fall to default and open with no extra filter from this method.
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
            // The employee group F7 gets both the permission filter and the application filter in
            // the same filter list.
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

	private void addShowAdminOrgFilter(BeforeF7SelectEvent event) {
		// Super users get no data rule. For other users, a null rule also leaves the department
		// list unfiltered.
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


	private void beforeF7SelectSalaryStdscm(BeforeF7SelectEvent event) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		DynamicObject orgDy = model.getDataEntity().getDynamicObject("org");
		DynamicObject countryDy = model.getDataEntity().getDynamicObject("country");
		// The case where both are missing is checked first, so the user gets a single message
		// naming both fields instead of one at a time.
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

		// An id of 0 adds no filter. The org filter comes from the base data service, while the
		// country filter matches the id directly.
		long orgId = orgDy.getLong("id");
		if (orgId != 0) {
			IBaseDataService baseDataService = this.getModel().getService(IBaseDataService.class);
			QFilter qFilter = baseDataService.getBaseDataFilter("hcdm_stdscm", orgId);
			event.getCustomQFilters().add(qFilter);
		}
		long countryId = countryDy.getLong("id");
		if (countryId != 0) {
			QFilter countryFilter = new QFilter("country.id", "=", countryId);
			event.getCustomQFilters().add(countryFilter);
		}
		// A chosen salary structure narrows the versions to those linked to it. The
		// permission-based set below is used only when no structure is chosen (id 0).
		long salaryStructureId = dataEntity.getLong("showsalarystructure.id");
		if (0L != salaryStructureId) {
			Map<Long, Set<Long>> stdscmsMap = SalaryAdjFileHelper
					.getStdscmIdsBySalaryStructureIdsOfCand(Sets.newHashSet(salaryStructureId));
			// An id filter is added even when the lookup finds nothing, so a structure without
			// linked versions does not leave the version list unrestricted by structure.
			if (CollectionUtils.isEmpty(stdscmsMap)) {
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
			// A null set adds no id filter, while an empty set still adds one.
			if (stdScmSetByPermItem != null) {
				QFilter stdScmQFilter = new QFilter("id", "in", stdScmSetByPermItem);
				event.getCustomQFilters().add(stdScmQFilter);
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		String operationKey = evt.getOperationKey();
		LOGGER.info("SingleCandidateSetSalApplicationEdit itemKey type is {}", itemKey);
		LOGGER.info("SingleCandidateSetSalApplicationEdit operationKey is {}", operationKey);
		// Export from the form is always cancelled, whatever item raised it.
		if ("exportlist".equals(operationKey)) {
			LOGGER.error("exporting in form is forbidden");
			evt.setCancel(true);
			return;
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate fo = (FormOperate) args.getSource();
		String operateKey = fo.getOperateKey();
		// 提交按钮，提交并生效按钮单独处理入职后的提示，其他按钮不做提示
		if ("submit".equals(operateKey) || "submiteffect".equals(operateKey)) {
			// This is checked before the submit-and-effect confirmation, so a non-empty message
			// cancels the operation and only this box is shown. The callback id tells submit apart
			// from submit-and-effect.
			String entryConfirmMsg = isNeedShowEntryConfirm(operateKey, fo);
			if (!StringUtils.isEmpty(entryConfirmMsg)) {
				args.setCancel(true);
				this.getView().showConfirm(entryConfirmMsg, MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("submit".equals(operateKey) ? CALLBACK_SUBMIT_ENTRYCONFIRM
								: CALLBACK_SUBMITEFFECT_ENTRYCONFIRM));
				return;
			}
			if ("submiteffect".equals(operateKey)) {
				// The option defaults to "0", so a first click always stops here and asks. The
				// operation goes ahead only when it is rerun with this option set to another
				// value.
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
			if (!StringUtils.isEmpty(confirmMatchFileOption)) {
				this.getPageCache().remove(CONFIRM_MATCHFILE_OPTION);
			} else {
				// 权限校验
				if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), true)) {
					args.setCancel(true);
					return;
				}

				if (!checkPersonEntry()) {
					args.setCancel(true);
					this.getView().showErrorNotification(ResManager.loadKDString("请填写有效的候选人。",
							"SingleCandidateSetSalApplicationEdit_0",
							"swc-hcdm-formplugin", new Object[0]));
					return;
				}
				// Only the first row (index 0) of the candidate entry is validated.
				String msg = CandidateSetSalApplyHelper.validSalStructAndStdScm(
						getModel().getEntryRowEntity("candsetsalperson", 0));
				if (!StringUtils.isEmpty(msg)) {
					args.setCancel(true);
					this.getView().showErrorNotification(msg);
					return;
				}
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
				// On false this method returns without cancelling args itself, so any cancel must
				// come from that call.
				boolean pass = validateIsExcessControl(args);
				if (!pass) {
					return;
				}

				DynamicObject apply = getView().getModel().getDataEntity(true);
				// Runs only after all checks above pass. A non-empty message asks the user whether
				// to continue with the matched file.
				String conformMsg = CandidateSetSalApplyService.matchAndSetExistFile(apply, true);
				if (!StringUtils.isEmpty(conformMsg)) {
					args.setCancel(true);
					// The key is stored before the box opens so that the repeated operation finds
					// it and goes straight through. Without it the same match message would come
					// back on every attempt.
					this.getPageCache().put(CONFIRM_MATCHFILE_OPTION, operateKey);
					this.getView().showConfirm(conformMsg, MessageBoxOptions.YesNo,
							new ConfirmCallBackListener(CONFIRM_MATCHFILE));
				}
			}
		}
	}


}
