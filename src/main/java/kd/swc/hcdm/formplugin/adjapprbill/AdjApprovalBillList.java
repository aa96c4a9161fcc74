/*
 * Drives the salary-adjustment approval bill list. Before a page of rows is rendered, confirmation
 * counts for all its bills are fetched in one service call and stored in GlobalParam; packageData
 * then reads them back for each count cell. Clicking the bill number opens the bill through
 * AdjApprovalFormUtils instead of the default link. Creating a bill is replaced by a custom form
 * open, after a certificate check and a code-rule check. Submit also requires the certificate
 * check, and a successful submit polls for workflow approval records before refreshing the list.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.common.utils.GlobalParam;
import kd.swc.hcdm.formplugin.HCDMBaseFixedFieldListPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 调薪审批单列表视图 插件类
 *
 */
public class AdjApprovalBillList extends HCDMBaseFixedFieldListPlugin {
    private static Log logger = LogFactory.getLog(AdjApprovalBillList.class);
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);
    /**
     * GlobalParam key that carries the per-bill confirmation counts from beforePackageData to
     * packageData. Both methods must use the same key.
     */
    private static final String CONFIRMSTATISTIC_CACHE_KEY = "confirmStatisticCache";

    /**
     * billno and billname are the fields the base list plugin keeps fixed.
     */
    @Override
    protected List<String> getFixFieldList() {
        List<String> fixFieldList = new ArrayList<>();
        fixFieldList.add("billno");
        fixFieldList.add("billname");
        return fixFieldList;
    }

    /**
     * Collects every bill id on the current page and counts confirmations for all of them in one
     * call, rather than one query per cell. The result maps bill id to a map from status key to
     * count.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection rows = event.getPageData();
        List<Long> billIds = rows.stream().map(object -> object.getLong("id")).collect(Collectors.toList());
        Map<Long, Map<String, Integer>> confirmStatisticMap = adjApprovalApplicationService.countAdjConfirmStatistic(billIds, null);
        GlobalParam.set(CONFIRMSTATISTIC_CACHE_KEY, confirmStatisticMap);
    }

    /**
     * Called for each cell. It returns without formatting when no counts were cached, for instance
     * when beforePackageData did not run for this request.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) evt.getSource();
        Long billId = (Long) evt.getRowData().getLong("id");
        Map<Long, Map<String, Integer>> confirmStatisticMap = (Map<Long, Map<String, Integer>>) GlobalParam.get(CONFIRMSTATISTIC_CACHE_KEY);
        if (confirmStatisticMap == null) {
            return;
        }
        // A bill missing from the counts falls back to a map without any of the column keys, so
        // each count column shows 0 for it.
        Map<String, Integer> confirmStatistic = confirmStatisticMap.getOrDefault(billId, Collections.singletonMap("", 0));

        switch (columnDesc.getKey()) {
            case "hassent":
                evt.setFormatValue(confirmStatistic.getOrDefault("hassent", 0));
                break;
            case "notsent":
                evt.setFormatValue(confirmStatistic.getOrDefault("notsent", 0));
                break;
            case "offlineconfirmed":
                evt.setFormatValue(confirmStatistic.getOrDefault("offlineconfirmed", 0));
                break;
            case "confirmed":
                evt.setFormatValue(confirmStatistic.getOrDefault("confirmed", 0));
                break;
            case "refused":
                evt.setFormatValue(confirmStatistic.getOrDefault("refused", 0));
                break;
            case "unconfirmed":
                evt.setFormatValue(confirmStatistic.getOrDefault("unconfirmed", 0));
                break;
            default :
                break;
        }
    }

    /**
     * Only the billno link is handled. The default navigation is cancelled, and the bill is
     * reloaded first so that a row deleted since the list loaded gives a refresh prompt instead of
     * opening a form.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (fieldName.equals("billno")) {
            args.setCancel(true);
            Object primaryKeyValue = ((BillListHyperLinkClickEvent) (Object) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
            SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hcdm_adjapprbill");
            DynamicObject adjApprBill = billHelper.queryOne(primaryKeyValue);
            if (adjApprBill == null) {
                getView().showTipNotification(ResManager.loadKDString("请先刷新当前列表数据！", "AdjApprovalBillList_01",
                    "swc-hcdm-formplugin", new Object[0]));
                return;
            }
            BillShowParameter billShowParameter = AdjApprovalFormUtils.createApprovalForm(getView(), primaryKeyValue);
            getView().showForm(billShowParameter);
        }
    }

    /**
     * Refreshes the list after the operations that change bill status. unsubmit and
     * donothing_submiteffect refresh only when they succeed, and submit goes through the polling
     * path.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "submit":
                afterSubmitRefreshPage(args, source);
                break;
            case "unsubmit":
            case "donothing_submiteffect":
                if (args.getOperationResult().isSuccess()) {
                    getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    /**
     * After a successful submit, the workflow records for the selected bills may not exist yet.
     * The list is refreshed once any selected bill has at least one approval record.
     */
    private void afterSubmitRefreshPage(AfterDoOperationEventArgs args, FormOperate source) {
        if (args.getOperationResult().isSuccess()) {
            ListSelectedRowCollection listSelectedData = source.getListSelectedData();
            List<Long> selectedRowIdList = listSelectedData.stream().map(listSelectedRow -> ((Long) listSelectedRow.getPrimaryKeyValue())).collect(Collectors.toList());
            // Trace: the first check runs at once. Each miss raises retryTimes and sleeps 300 ms
            // times the new value: 600, 900, 1200, 1500 and 1800 ms. The loop ends when retryTimes
            // reaches 6, giving five checks and six seconds of sleep in all. If nothing appears,
            // the page is not refreshed.
            int retryTimes = 1;
            try {
                do {
                    int selectedRowSize = selectedRowIdList.size();
                    List<IApprovalRecordGroup> allApprovalRecordList = new ArrayList<>(selectedRowSize);
                    List<IApprovalRecordGroup> approvalRecordList = null;
                    for (Long pkId : selectedRowIdList) {
                        approvalRecordList = WorkflowServiceHelper.getAllApprovalRecord(pkId.toString());
                        allApprovalRecordList.addAll(approvalRecordList);
                    }
                    if (CollectionUtils.isNotEmpty(allApprovalRecordList)) {
                        getView().invokeOperation("refresh");
                        logger.info("retryTimes is {} , page refresh", retryTimes);
                        return;
                    }
                    retryTimes++;
                    Thread.sleep(300 * retryTimes);
                    logger.info("retryTimes is {}", retryTimes);
                } while (retryTimes <= 5);
            } catch (Exception e) {
                // An exception from the workflow query or an interrupted sleep ends the polling
                // without a refresh; only its message is logged.
                logger.error("retryTimes is {} error message is {}", retryTimes, e.getMessage());
            }

        }
    }

    /**
     * Marks every operation started from this list with listpageflag=true, so operation logic can
     * tell list-page calls from bill-page calls.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        // 添加 标识区分单据类型 ;
        String operateKey = source.getOperateKey();
        source.getOption().setVariableValue("listpageflag", "true");
        switch (operateKey) {
            case "new":
                // The platform's own new operation is always cancelled. A bill is opened only when
                // the organization has a certificate in use and a bill number can be generated;
                // otherwise the user sees a notification.
                args.setCancel(true);

                //判断该组织是否已有正在使用的证书。如果没有，报错并阻止业务继续往下执行
                if (!AdjFileCertCommonHelper.verifyCertCount(this.getView())) {
                    return;
                }

                String errorMessage = checkCodeRule();
                if (StringUtils.isNotEmpty(errorMessage)) {
                    this.getView().showErrorNotification(errorMessage);
                    return;
                }
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setStatus(OperationStatus.ADDNEW);

                //已设置“调薪方式”为“手工录入”
                billShowParameter.setFormId("hcdm_adjapprbill");
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setParentPageId(this.getView().getPageId());
                billShowParameter.setCustomParam("attributiontype", AdjAttributionType.DECATTRTYPE.getCode());
                long orgId = RequestContext.get().getOrgId();
                // Uses the first salary-adjustment field configuration of the manual type that the
                // user's organization has permission for, and passes its id to the new bill.
                DynamicObject adjFieldCfgWithPerm = adjApprovalApplicationService.getFirstAdjFieldCfgWithPerm(orgId, AdjAttributionType.DECATTRTYPE.getCode());
                billShowParameter.setCustomParam("adjfieldcfgid", adjFieldCfgWithPerm.getLong("id"));
                getView().showForm(billShowParameter);
                break;
            case "submit":
            case "donothing_submiteffect":
                //判断该组织是否已有正在使用的证书。如果没有，报错并阻止业务继续往下执行
                if (!AdjFileCertCommonHelper.verifyCertCount(this.getView())) {
                    // Submit is blocked when the certificate check fails.
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检查编码规则是否能成功生成编号
     *
     * @return 成功生成编号返回空，失败则返回错误信息
     */

    private String checkCodeRule() {
        // Tries to generate a bill number for a blank bill without keeping it. Any exception from
        // the code rule becomes the returned message, and null means the rule works.
        String errorMessage = null;
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_adjapprbill");
        DynamicObject adjApprBillDyObj = serviceHelper.generateEmptyDynamicObject();
        try {
            CodeRuleServiceHelper.readNumber("hcdm_adjapprbill", adjApprBillDyObj, null);
        } catch (Exception e) {
            logger.error(e);
            errorMessage = e.getMessage();
        }
        return errorMessage;
    }
}
