/*
 * Configures this list of candidate salary-setting applications in several ways. It sets HR
 * permission parameters, restricts F7 filter choices to permitted organizations, and opens the
 * linked salary adjustment file from a hyperlink. It also adds confirmation steps to submit and
 * submit-effect. Both operations are cancelled first when the selected applications include
 * candidates who are not yet onboarded, and submit-effect is cancelled once more for a general
 * confirmation. confirmCallBack reruns the operation with option flags set so that checks already
 * passed are skipped, and the page cache carries the submit-effect confirmation across the rerun
 * that follows the onboarding confirmation.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyService;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileFormHelper;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 候选人定薪申请使用
 * 
 * 
 */
public class CandidateSetSalApplicationListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(CandidateSetSalApplicationListPlugin.class);
    /**
     * Callback id of the general submit-effect confirmation; CONFIRM_SUBMITEFFECT is both the
     * option flag and the page cache key recording that it was accepted.
     */
    private static final String CALLBACK_SUBMITEFFECT = "call_submiteffect";
    private static final String CONFIRM_SUBMITEFFECT = "confirm_submiteffect";

    // 入职确认提示框的回调及确认标识
    private static final String CALLBACK_SUBMITEFFECT_ENTRYCONFIRM = "call_submiteffect_entryconfirm";
    /**
     * Callback id for the submit operation's onboarding confirmation; confirmCallBack uses it to
     * choose submit rather than submiteffect when rerunning.
     */
    private static final String CALLBACK_SUBMIT_ENTRYCONFIRM = "call_submit_entryconfirm";
    /**
     * Option flag set to "1" once the onboarding confirmation is accepted; isNeedShowEntryConfirm
     * then skips the not-onboarded check.
     */
    private static final String CONFIRM_SUBMITEFFECT_ENTRYCONFIRM = "confirm_submiteffect_entryconfirm";

    @Override
    public void initialize() {
        // Custom show parameters give the entity number, the permission item id and the parent F7
        // property; the same entity number and permission item id are reused for the permission
        // queries in filterContainerBeforeF7Select.
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber",
            "hcdm_singlecandsetsalappl");
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId",
            "47150e89000000ac");
        this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop",
            "department");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String colKey = args.getFieldName();

        // Only the salary adjustment file number column is handled; clicks on other hyperlink
        // columns keep their default behaviour.
        switch (colKey) {
            case "salaryadjfile_number":
                clickNumber(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        String operationKey = evt.getOperationKey();
        LOGGER.info("CandidateSetSalApplicationListPlugin itemKey type is {}", itemKey);
        LOGGER.info("CandidateSetSalApplicationListPlugin operationKey is {}", operationKey);
        // Exporting the list is blocked by cancelling the item click before its operation runs;
        // every other operation key proceeds.
        if ("exportlist".equals(operationKey)) {
            // 禁止列表导出
            LOGGER.error("operation {} in list is forbidden", "exportlist");
            evt.setCancel(true);
            return;
        }
    }

    /**
     * F7字段过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // Permitted organizations are queried on each F7 selection in the filter container, with
        // the same entity number and permission item as initialize.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28",
            "0VO5EV13=I9W", "hcdm_singlecandsetsalappl",
            "47150e89000000ac");
        switch (fieldName) {
            case "salarystructure.name":
                // 薪酬结构过滤，添加业务单元过滤条件
                addBaseOrgFilter(filters, permOrgs, "hcdm_salaystructure");
                break;
            case "stdscmvid.name":
                // 定薪体系过滤，添加业务单元过滤条件
                addBaseOrgFilter(filters, permOrgs, "hcdm_stdscm");
                break;
            case "adminorg.name":
                // Users with permission on all organizations get no extra restriction; otherwise a
                // data rule on the department property narrows the choices.
                if (!permOrgs.hasAllOrgPerm()) {
                    QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(
                        RequestContext.get().getCurrUserId(), "0VO5EV13=I9W",
                        "hcdm_singlecandsetsalappl",
                        "department",
                        "47150e89000000ac");
                    filters.add(dataRuleForBdProp);
                }
                break;
            case "salaryadjrsn.name":
                // Adjustment reasons are limited to status C, enable 1 and the DECATTRTYPE
                // attribution type, before the organization filter is added.
                QFilter qFilter = new QFilter("status", "=", "C");
                qFilter.and(new QFilter("enable", "=", "1"));
                qFilter.and(new QFilter("attributiontype", "=",
                    AdjAttributionType.DECATTRTYPE.getCode()));
                filters.add(qFilter);

                // 调薪原因过滤，添加业务单元过滤条件
                addBaseOrgFilter(filters, permOrgs, "hsbs_salaryadjustrsn");
                break;
            default:
                break;
        }
    }

    private void addBaseOrgFilter(List<QFilter> filters, HasPermOrgResult permOrgs, String entityName) {
        // A null result or permission on all organizations leaves the filters unchanged, and a
        // null list from the helper adds nothing.
        if (null != permOrgs && !permOrgs.hasAllOrgPerm()) {
            // 无全部组织权限时，按有权限的业务单元过滤
            List<QFilter> baseOrgFilters = SalaryAdjFileServiceHelper.getBaseOrgFilters(permOrgs, entityName);
            if (null != baseOrgFilters) {
                filters.addAll(baseOrgFilters);
            }
        }
    }

    private void clickNumber(HyperLinkClickArgs args) {
        // Cancels the default hyperlink action so that the adjustment file view opens instead.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // Uses the focused row's primary key, which is the application id, rather than the clicked
        // cell's value.
        Long candPkId = (Long) list.getFocusRowPkId();
        openSalaryAdjFile(candPkId);
    }

    private void openSalaryAdjFile(Long candPkId) {
        DynamicObject candSetSalApplDy = CandidateSetSalApplyHelper.getCandSetSalApplById(candPkId);
        if (Objects.nonNull(candSetSalApplDy)) {
            DynamicObjectCollection personEntries =
                candSetSalApplDy.getDynamicObjectCollection("candsetsalperson");
            // The file id is taken from the first person entry only; an application with no
            // entries, or with file id 0, opens nothing.
            if (!CollectionUtils.isEmpty(personEntries)) {
                DynamicObject personEntry = personEntries.get(0);
                long adjFileId = personEntry.getLong("salaryadjfile.id");
                if (adjFileId != 0) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("hcdm_adjsalaryfileview");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("key_custom_param_fileid", String.valueOf(adjFileId));
                    // The page id is the list's page id with the file id appended, so the same
                    // file clicked again from this list gets the same page id.
                    showParameter.setPageId(this.getView().getPageId() + adjFileId);
                    String adjFileCaption = AdjFileFormHelper.getAdjFileCaption(adjFileId);
                    // The caption is set only when the helper returns non-empty text; otherwise
                    // the form keeps its default caption.
                    if (SWCStringUtils.isNotEmpty(adjFileCaption)) {
                        showParameter.setCaption(adjFileCaption);
                    }
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "new":
                // A new application is blocked when AdjFileCertCommonHelper.verifyCertCount
                // returns false for this view.
                if (!AdjFileCertCommonHelper.verifyCertCount(this.getView())) {
                    args.setCancel(true);
                }
                break;
            case "submiteffect":
                // The onboarding confirmation is checked first, and the break keeps both dialogs
                // from opening in the same call.
                String msg = this.isNeedShowEntryConfirm(operateKey, source);
                if (!StringUtils.isEmpty(msg)) {
                    args.setCancel(true); // 拦截操作，展示提示框
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALLBACK_SUBMITEFFECT_ENTRYCONFIRM));
                    break;
                }
                // Reached when the onboarding confirmation is not needed or was already accepted;
                // a rerun carrying "1" here goes through.
                String confirmVV = source.getOption().getVariableValue(CONFIRM_SUBMITEFFECT, "0");
                if (StringUtils.equals(confirmVV, "0")) {
                    args.setCancel(true); // 拦截操作，展示提示框
                    msg = ResManager.loadKDString("点击后将会把候选人定薪申请直接提交生效，是否继续？",
                        "CandidateSetSalApplicationListPlugin_0", "swc-hcdm-formplugin", new Object[0]);
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALLBACK_SUBMITEFFECT));
                }
                break;
            case "submit":
                // Submit has only the onboarding confirmation; when no selected candidate is
                // outstanding, it runs without a dialog.
                msg = this.isNeedShowEntryConfirm(operateKey, source);
                if (!StringUtils.isEmpty(msg)) {
                    args.setCancel(true); // 拦截操作，展示提示框
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALLBACK_SUBMIT_ENTRYCONFIRM));
                    break;
                }
                break;
            default:
                break;
        }

    }

    private String isNeedShowEntryConfirm(String operateKey, FormOperate source) {
        // Once the flag is "1", the check is skipped and null is returned.
        String entryConfirmVV = source.getOption().getVariableValue(CONFIRM_SUBMITEFFECT_ENTRYCONFIRM, "0");
        if (StringUtils.equals(entryConfirmVV, "0")) {
            String msg;
            // 统计所选申请中未入职的数量，存在则返回提示信息
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The set drops duplicate ids; with no rows selected, an empty set is passed to the
            // count query.
            Set<Long> applyIds = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
            int count = CandidateSetSalApplyService.queryNotEntryNumByIds(applyIds);
            // Any non-zero count, for example 2 candidates not yet onboarded, gives a message
            // built from that operation key and count; zero returns null so the caller proceeds.
            if (count != 0) {
                msg = CandidateSetSalApplyService.getEntryConfirmMsg(operateKey, count);
                return msg;
            }
        }
        return null;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        OperateOption operateOption;
        // The page cache keeps the general submit-effect confirmation between separate callbacks
        // of this view.
        IPageCache pageCache = this.getPageCache();
        switch (callBackId) {
            case CALLBACK_SUBMITEFFECT:
                if (MessageBoxResult.Yes.equals(result)) {
                    operateOption = OperateOption.create();
                    operateOption.setVariableValue(CONFIRM_SUBMITEFFECT, "1");
                    // 记录已确认生效，供后续入职确认时带回
                    pageCache.put(CONFIRM_SUBMITEFFECT, "1");
                    this.getView().invokeOperation("submiteffect", operateOption);
                } else {
                    // A No answer clears the record, so a later attempt asks again.
                    pageCache.remove(CONFIRM_SUBMITEFFECT);
                }
                break;
            case CALLBACK_SUBMITEFFECT_ENTRYCONFIRM:
            case CALLBACK_SUBMIT_ENTRYCONFIRM:
                if (MessageBoxResult.Yes.equals(result)) {
                    operateOption = OperateOption.create();
                    operateOption.setVariableValue(CONFIRM_SUBMITEFFECT_ENTRYCONFIRM, "1");
                    // Carries the recorded general confirmation, if any, into the rerun so that it
                    // is not asked a second time.
                    operateOption.setVariableValue(CONFIRM_SUBMITEFFECT, pageCache.get(CONFIRM_SUBMITEFFECT));
                    // Both onboarding callbacks share this branch, so the callback id decides
                    // which operation to rerun.
                    String operKey = CALLBACK_SUBMIT_ENTRYCONFIRM.equals(callBackId) ? "submit" : "submiteffect";
                    this.getView().invokeOperation(operKey, operateOption);
                }
                // 无论点击结果，均需清除标识，避免脏数据影响
                pageCache.remove(CONFIRM_SUBMITEFFECT);
                break;
            default:
                break;
        }
    }
}
