/*
 * Runs the list of hcdm_candsetsalact records. It shows only rows whose activity base belongs to
 * the current user, fills each row's apply status from the matching hcdm_singlecandsetsalappl
 * bill, and handles the createappl, deleteappl and stopcandsetsalact operations. Delete and stop
 * each run twice: beforeDoOperation cancels the first run and shows a confirm box, then
 * confirmCallBack reruns the operation with an option variable that lets it through.
 * afterDoOperation refreshes the list and reports results, and when createappl fully succeeds for
 * one row the new bill opens. Clicking the apply number checks view, org and department
 * permissions before opening the bill.
 */
package kd.swc.hcdm.formplugin.activity;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.swc.hcdm.business.activity.ActivityBaseDynHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.syncfile.CandSetSalApplySyncFileTask;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CandSetSalActLIstPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(CandSetSalApplySyncFileTask.class);
    /**
     * Callback id of the stop confirm box, which confirmCallBack matches so it can rerun
     * stopcandsetsalact.
     */
    private static final String  CALLBACK_STOPCANDSETSALACT= "call_stopcandsetsalact";
    /**
     * Option variable set to "1" once the user confirms stopping. beforeDoOperation reads its
     * absence, which defaults to "0", as not yet confirmed.
     */
    private static final String  CONFIRM_STOPCANDSETSALACT= "confirm_stopcandsetsalact";

	@Override
	public void setFilter(SetFilterEvent event) {
        // Keeps only rows whose activitybase is among the ids returned for the current user, on
        // top of any other list filters.
        event.addCustomQFilter(new QFilter("activitybase", "in", ActivityBaseDynHelper.queryIdByCurrUser()));
	}

	@Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
	    // Installs the provider below so every page of rows gets candsetsalapplstatus filled from
	    // the bills.
	    args.setListDataProvider(new CandSetSalApplyProviderImpl());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// Operations not named here pass through unchanged.
		switch (operateKey) {
            case "createappl":
                // Either failed check cancels creation, and validatePerm shows its own error
                // before it returns false.
                if (!AdjFileCertCommonHelper.verifyCertCount(this.getView())) {
                    args.setCancel(true);
                }
                if (!this.validatePerm()) { // 主维度新增权限判断
                    args.setCancel(true);
                }
                break;
            case "deleteappl":
                // Each primary key is turned into text and then into a Long, so a key whose text
                // is not a whole number throws here.
                List<Long> pkIds = Arrays.stream(formOperate.getListSelectedData().getPrimaryKeyValues())
                    .map(String::valueOf)
                    .map(Long::valueOf)
                    .collect(Collectors.toList());
                // True only for the rerun that confirmCallBack starts after a Yes, which carries
                // this variable, so that run goes on to delete.
                if (formOperate.getOption().tryGetVariableValue(operateKey, new RefObject<>())) {
                    return;
                }
                // With rows selected, asks for confirmation and puts the row count (for example 3)
                // into the message. The callback id is the operate key itself.
                if (pkIds.size() > 0) {
                    this.getView().showConfirm(
                        HCDMErrInfoEnum.COMMON_LIST_DELETE_ENTITY_CONFIRM.getMsg(pkIds.size(),
                            HCDMErrInfoEnum.COMMON_CAND_ADJ_APPR_BILL.getMsg()), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(operateKey));
                }
                // The first run is always cancelled, with or without a selection, so only the
                // confirmed rerun deletes.
                args.setCancel(true);
                break;
            case "stopcandsetsalact":
                String confirmResult = formOperate.getOption()
                    .getVariableValue(CONFIRM_STOPCANDSETSALACT, "0");
                // Without the confirm flag the stop is cancelled and a confirm box appears. The
                // rerun carries "1", skips this block and runs.
                if (StringUtils.equals(confirmResult, "0")) {
                    args.setCancel(true);
                    String msg = ResManager.loadKDString("当前操作会结束定薪协作，结束后将不可再创建申请单，是否继续？",
                        "CandSetSalActLIstPlugin_3", "swc-hcdm-formplugin", new Object[0]);

                    this.getView().showConfirm(MessageFormat.format(msg, Integer.valueOf(1) ),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_STOPCANDSETSALACT));
                }
                break;
            default:
                break;
        }
	}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        // True when at least one pk succeeded. It drives the refresh even for partly failed runs,
        // while isSuccess below gates the success notice.
        boolean existsSuccsss = result != null && result.getSuccessPkIds() != null && result.getSuccessPkIds().size() > 0;
        switch (operateKey) {
            case "stopcandsetsalact":
                //如果有成功的，刷新界面
                if (existsSuccsss) {
                    this.getView().invokeOperation("refresh");
                }
                if (result != null && result.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("结束成功。",
                            "CandSetSalActLIstPlugin_5",
                            "swc-hcdm-formplugin", new Object[0]));
                }
                break;
            case "createappl":
                // Creation results are handled row by row, so showOpResult builds either a notice
                // or a result dialog.
                this.showOpResult(args);
                break;
            case "deleteappl":
                //如果有成功的，刷新界面
                if (existsSuccsss) {
                    this.getView().invokeOperation("refresh");
                }
                //成功提示
                if (result != null && result.isSuccess()) {
                    this.getView().showSuccessNotification(HCDMErrInfoEnum.COMMON_DELETE_SUCCESSFULLY.getMsg());
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // This id equals the operate key "deleteappl", which beforeDoOperation passed as the
        // callback id.
        switch (callBackId) {
            case "deleteappl":
                if (MessageBoxResult.Yes == result) {
                    // If this check returns true, nothing more happens and the delete is not
                    // rerun.
                    if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), true)) {
                        return;
                    }
                    OperateOption option = OperateOption.create();
                    // Any value works here, because beforeDoOperation only tests that the variable
                    // exists.
                    option.setVariableValue(callBackId, Boolean.TRUE.toString());
                    this.getView().invokeOperation(callBackId, option);
                }
                break;
            case CALLBACK_STOPCANDSETSALACT:
                // Only Yes reruns the stop; any other answer leaves the first, already cancelled
                // run as the end.
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(CONFIRM_STOPCANDSETSALACT, "1");
                    this.getView().invokeOperation("stopcandsetsalact", operateOption);
                }
                break;
            default:
                break;
        }
    }

    private void showOpResult(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        // Turns off the default result message so only the notices and dialog built here appear.
        operationResult.setShowMessage(false);
        int total = operationResult.getBillCount();
        int success = operationResult.getSuccessPkIds().size();
        // All rows created. For example total 1 and success 1 opens the new bill, then shows a
        // notice and refreshes; with several rows no bill is opened.
        if (total == success) {
            if (total == 1) {
                this.showCandidateSetSalAppl(operationResult);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("创建候选人定薪申请单成功。", "CandSetSalActLIstPlugin_0",
                    "swc-hcdm-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
            return;
        }
        // Each error text loses the "save validation failed" prefix and the line-break fragments,
        // leaving just the reason shown to the user.
        List<IOperateInfo> operateInfoList = operationResult.getAllErrorOrValidateInfo();
        List<String> errorMsgList = new ArrayList<>(operateInfoList.size());
        for (IOperateInfo iOperateInfo : operateInfoList) {
            String message = iOperateInfo.getMessage();
            message = message.replace(ResManager.loadKDString("保存校验失败","CandSetSalActLIstPlugin_4",
                    "swc-hcdm-formplugin", new Object[0]), "");
            message = message.replace("：\r\n","");
            message = message.replace("  \r\n。","");
            errorMsgList.add(message);
        }
        // A single selected row with one error shows as a plain notification instead of the
        // dialog.
        if (total == 1 && errorMsgList.size() == 1) {
            this.getView().showErrorNotification(errorMsgList.get(0));
            return;
        }
        // For example 5 selected and 3 created gives fail 2, and the dialog lists the error texts
        // under that summary.
        int fail = total - success;
        String message = ResManager.loadKDString("共选择{0}条记录，{1}条成功，{2}条失败。", "CandSetSalActLIstPlugin_1",
                    "swc-hcdm-formplugin", new Object[]{total, success, fail});
        FormShowParameter parameters = SWCShowFormServiceHelper
                .getOperationResultParameter(ResManager.loadKDString("创建候选人定薪申请单", "CandSetSalActLIstPlugin_2",
                        "swc-hcdm-formplugin", new Object[0]), message, errorMsgList);
        this.getView().showForm(parameters);
        // Refreshes only when some rows were created, so they appear in the list.
        if (success > 0) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default link handling is always cancelled, and only the candsetsalapplnum field opens
        // anything.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (SWCStringUtils.isEmpty(fieldName)) {
            return;
        }
        if (StringUtils.equals("candsetsalapplnum", fieldName)) {
            // Errors while opening are logged and not shown to the user.
            try {
                this.openCandSetSalApply();
            } catch (Exception exception) {
                log.error("CandSetSalActLIstPlugin.billListHyperLinkClick error:", exception);
            }
        }
    }

    /**
     * 字段超链接打开单据
     */
    private void openCandSetSalApply() {
        IListView listView = (IListView) this.getView();
        // The focused row's pk is the hcdm_candsetsalact id, and its candsetsalapplid field points
        // to the bill to open.
        Long pkId = Long.valueOf(String.valueOf((listView.getFocusRowPkId())));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_candsetsalact");
        DynamicObject candSetSalActDy = helper.loadSingle(pkId);
        long candSetSalApplId = candSetSalActDy.getLong("candsetsalapplid");
        // The same helper is switched to the bill entity after the record is read.
        helper.setEntityName("hcdm_singlecandsetsalappl");
        DynamicObject candSetSalApplDy = helper.loadSingle(candSetSalApplId);
        // Shows a tip and stops when no bill loads for that id.
        if (HRObjectUtils.isEmpty(candSetSalApplDy)) {
            this.getView().showTipNotification(HCDMErrInfoEnum.CANDIDATE_SET_SALARY_APPL_BILL_NO_NOT_EXISTS.getMsg());
            return;
        }

        // 验证是否有【查看】权限
        boolean hasViewPermssion =
            SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W",
                "hcdm_singlecandsetsalappl", "47150e89000000ac");
        if (!hasViewPermssion) {
            String entityDescName =
                EntityMetadataCache.getDataEntityType("hcdm_singlecandsetsalappl").getDisplayName()
                    .getLocaleValue();
            listView
                .showErrorNotification(HCDMErrInfoEnum.COMMON_WITHOUT_VIEW_PERMISSION.getMsg(entityDescName));
            return;
        }

        // 验证权限：只允许查看有权限组织下的单据
        long orgId = candSetSalApplDy.getLong("org.id");
        HasPermOrgResult permOrgs =
            SWCPermissionServiceHelper.getPermOrgs("0VO5EV13=I9W",
                "hcdm_singlecandsetsalappl", "47150e89000000ac");

        // With permission on all orgs, both the org check and the department check are skipped.
        if (!permOrgs.hasAllOrgPerm()) {
            Set<Long> hasPermOrgs = Sets.newHashSet(permOrgs.getHasPermOrgs());
            // 如果该员工对组织没有任何权限, 或当前记录不属于任一有操作权限的组织, 提示
            boolean hasOrgPerm = false;
            // An empty permitted set or an org id of 0 leaves hasOrgPerm false, so the bill is
            // refused.
            if (!CollectionUtils.isEmpty(hasPermOrgs) && orgId != 0L) {
                hasOrgPerm = hasPermOrgs.contains(orgId);
            }
            if (!hasOrgPerm) {
                String entityDescName =
                    EntityMetadataCache.getDataEntityType("hcdm_singlecandsetsalappl").getDisplayName()
                        .getLocaleValue();
                String message = ResManager.loadKDString("没有“%s”页面“薪酬管理组织”数据范围权限。",
                    "CandSetSalActLIstPlugin_6",
                    "swc-hcdm-formplugin", new Object[] {entityDescName });
                this.getView().showErrorNotification(message);
                return;
            }
            DynamicObjectCollection personEntry = candSetSalApplDy
                .getDynamicObjectCollection("candsetsalperson");
            // Department ids come from each person entry of the bill, and repeated ids collapse
            // into one in the set.
            Set<Long> depIds = personEntry.stream().map(obj -> obj.getLong("department.id"))
                .collect(Collectors.toSet());
            Set<Long> departmentPermIds =
                SWCPermissionServiceHelper.getAdminOrgSetByPermItem(Long.valueOf(RequestContext.get().getCurrUserId()),
                    "0VO5EV13=I9W", "hcdm_singlecandsetsalappl", "47150e89000000ac", "department");
            // 对单据人员所属行政组织没有权限，提示
            if (departmentPermIds != null && (departmentPermIds.size() == 0 || CollectionUtils.isEmpty(depIds)
                || !departmentPermIds.containsAll(depIds))) {
                String entityDescName =
                    EntityMetadataCache.getDataEntityType("hcdm_singlecandsetsalappl").getDisplayName()
                        .getLocaleValue();
                String message = ResManager.loadKDString("没有“%s”页面“行政组织”数据范围权限。",
                    "CandSetSalActLIstPlugin_7",
                    "swc-hcdm-formplugin", new Object[] { entityDescName });
                this.getView().showErrorNotification(message);
                return;
            }
        }

        // The caption joins the bill's display name and the candidate name from the selected entry
        // row. getSelectInfo gives null when no entry matches.
        String candidateName = getSelectInfo(candSetSalActDy, "candidate.name");
        String caption = EntityMetadataCache.getDataEntityType("hcdm_singlecandsetsalappl").getDisplayName()
            .getLocaleValue() + "-" + candidateName;

        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPkId(candSetSalApplId);
        baseShowParameter.setCaption(caption);

        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        // The page id joins the session id, app id, form id and bill id, so it is the same each
        // time this bill is opened in one session.
        baseShowParameter
                .setPageId(RequestContext.getOrCreate().getGlobalSessionId() + appId + "hcdm_singlecandsetsalappl" + candSetSalApplId);
        baseShowParameter.setFormId("hcdm_singlecandsetsalappl");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        // Rights are marked as granted because the view and data permissions were checked above.
        baseShowParameter.setHasRight(true);
        this.getView().showForm(baseShowParameter);
    }

	/**
	 * 查看结果
	 */
	private void showCandidateSetSalAppl(OperationResult operationResult) {
		List<Object> successPkIds = operationResult.getSuccessPkIds();
		if (!CollectionUtils.isEmpty(successPkIds)) {
			// Only the first success pk is used, and only when it is a Long; any other pk type
			// opens nothing.
			Object pkId = successPkIds.get(0);
			if (pkId instanceof Long) {
				Long actId = Long.valueOf(String.valueOf(pkId));
				// Finds the bill created for this record and opens it in ADDNEW status in a new
				// main tab.
				Map<Long, DynamicObject> actIdToCandidateSetSalApplMap = CandidateSetSalApplyHelper
						.getActIdToCandidateSetSalApplMapByActId(Sets.newHashSet(actId));
				if (!CollectionUtils.isEmpty(actIdToCandidateSetSalApplMap)) {
					DynamicObject candidateSetSalAppl = actIdToCandidateSetSalApplMap.get(actId);
					if (Objects.nonNull(candidateSetSalAppl)) {
						long id = candidateSetSalAppl.getLong("id");
						BillShowParameter billShowParameter = new BillShowParameter();
						billShowParameter.setFormId("hcdm_singlecandsetsalappl");
						billShowParameter.setPkId(id);
						billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						billShowParameter.setStatus(OperationStatus.ADDNEW);
						billShowParameter.setHasRight(true);
						this.getView().showForm(billShowParameter);
					}
				}
			}
		}

	}

    /**
     * Fills a candsetsalapplstatus column that exists only at runtime for each page. Bills are
     * queried by billno in one batch and matched back to rows by number.
     */
    public static class CandSetSalApplyProviderImpl extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection actDyns = super.getData(start, limit);
            if (CollectionUtils.isEmpty(actDyns)) {
                return actDyns;
            }
            // The status property is added to the page's row type before any value is set on it,
            // and this happens on every getData call.
            this.addProps(actDyns.getDynamicObjectType());
            Set<String> candSedSalApplyNums = actDyns.stream()
                .filter(obj -> !StringUtils.isEmpty(obj.getString("candsetsalapplnum")))
                .map(obj -> obj.getString("candsetsalapplnum"))
                .collect(Collectors.toSet());
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hcdm_singlecandsetsalappl");
            // 按申请单编号查出申请单状态
            DynamicObject[] applyDyns = serviceHelper.query("id,billno,billstatus",
                new QFilter[] { new QFilter("billno", "in", candSedSalApplyNums) });
            // When no bills match, the rows are returned with the status unset.
            if (applyDyns == null || applyDyns.length == 0) {
                return actDyns;
            }
            Map<String, DynamicObject> applyIdMap = Maps.newHashMapWithExpectedSize(applyDyns.length);
            for (DynamicObject applyDyn : applyDyns) {
                // If two bills share a billno, the later one replaces the earlier in the map.
                applyIdMap.put(applyDyn.getString("billno"), applyDyn);
            }
            for (DynamicObject actDyn : actDyns) {
                String applyNum = actDyn.getString("candsetsalapplnum");
                if (StringUtils.isEmpty(applyNum)) {
                    continue;
                }
                DynamicObject applyDyn = applyIdMap.get(applyNum);
                // A number with no matching bill is logged, and that row keeps an empty status.
                if (applyDyn == null) {
                    log.info("CandSetSalActLIstPlugin CandSetSalApplyProviderImpl applyDyn is null applyNum=" + applyNum);
                    continue;
                }
                actDyn.set("candsetsalapplstatus",
                    applyDyn.get("billstatus"));
            }
            return actDyns;
        }

        private void addProps(DynamicObjectType mainType) {
            BillStatusProp prop = new BillStatusProp();
            prop.setName("candsetsalapplstatus");
            mainType.addProperty(prop);
        }
    }

    /**
     * Returns the selectKey value from the entry of candSetSalActDy whose pk equals the selected
     * row's entry pk, or null when no entry matches.
     */
    private String getSelectInfo(DynamicObject candSetSalActDy, String selectKey){
        IListView listView = (IListView) this.getView();
        ListSelectedRow currentSelectedRowInfo = listView.getCurrentSelectedRowInfo();
        DynamicObjectCollection entryEntity = candSetSalActDy.getDynamicObjectCollection("entryentity");
        String value = null;
        for (DynamicObject entry : entryEntity) {
            if (entry.getPkValue().equals(currentSelectedRowInfo.getEntryPrimaryKeyValue())) {
                value = entry.getString(selectKey);
            }
        }
        return value;
    }

    /**
     * Shows an error and returns false when the user lacks the new permission on
     * hcdm_singlecandsetsalappl, which makes beforeDoOperation cancel createappl.
     */
    private boolean validatePerm() {
        // 验证是否有【新增】权限
        boolean hasNewPermssion =
                SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W",
                        "hcdm_singlecandsetsalappl", "47156aff000000ac");
        if (!hasNewPermssion) {
            String entityDescName =
                    EntityMetadataCache.getDataEntityType("hcdm_singlecandsetsalappl").getDisplayName()
                            .getLocaleValue();
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("无“%s”的“新增”权限，请联系管理员。", "CandSetSalActLIstPlugin_8",
                            "swc-hcdm-formplugin", new Object[]{entityDescName}));
            return false;
        }
        return true;

    }

}
