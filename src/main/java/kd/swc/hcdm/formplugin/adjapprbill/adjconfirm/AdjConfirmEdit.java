/*
 * Backs the edit page of a salary adjustment confirmation bill: it rebuilds the "confirmentry"
 * grid from service queries filtered by the active tab and the search keyword, and shows send and
 * feedback counts in labels and in the tab captions. The active tab key is kept in the page cache,
 * so searches, dialog callbacks and post-send refreshes reload the same filter. Toolbar items,
 * buttons, hyperlinks and form operations are routed to send, resend, offline confirm, attachment
 * download, preview and print, each reading the selected or focused rows and calling
 * AdjApprovalApplicationService. After any action that changes confirmation state, the same
 * sequence runs: changeTab, updateView of the grid, then both statistics refreshes. Template
 * fields chosen on the bill are also copied into the message template and button selection fields.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmConfirmType;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmSendStatus;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 调薪确认单编辑页
 */
public class AdjConfirmEdit extends AdjConfirmBaseEdit implements SearchEnterListener, HyperLinkClickListener, ListboxClickListener {
    /**
     * Key of both the entry grid control and its entry entity; rows in it are never bound from
     * saved data but rebuilt by changeTab on every reload.
     */
    private static final String ENTRY_KEY = "confirmentry";

    /**
     * 线下确认回调 event Id
     */
    private static final String CALLBACK_OFFLINECONFIRM = "callback_offlineConfirm";

    /**
     * 查询控件key
     */
    private static final String CONTROL_KEY_SEARCH = "searchap";
    /**
     * 选项卡控件key
     */
    private static final String CONTROL_KEY_ENTRYLISTBOX = "tabap1";

    /**
     * 调薪审批应用服务
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        // Runs as each grid cell is packaged for display, reading the row's confirm and send
        // status so the resend button can be locked per row.
        entryGrid.addPackageDataListener(pkEvent -> {
            String confirmStatus = pkEvent.getRowData().getString("adjconfirmperson.confirmstatus");
            String isSend = pkEvent.getRowData().getString("adjconfirmperson.issend");
            // Only the operation column keyed "operationcolumnap" is touched; other columns pass
            // through unchanged.
            if (pkEvent.getSource() instanceof OperationColumn
                    && "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                @SuppressWarnings("unchecked") List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if ("donothing_repeatsend".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        // Resend stays usable only when the row is both unconfirmed and already
                        // sent; for example a row that is sent but already confirmed, or one not
                        // yet sent, gets a locked button.
                        operationColItem.setLocked(!AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(confirmStatus)
                                || !AdjConfirmSendStatus.HAS_SENT.getCode().equals(isSend));
                    }
                }
            }
        });
        super.initialize();
    }

    @Override
    public void registerListener(EventObject object) {
        // Hooks the tab listbox, two buttons, the search box and grid hyperlinks to this plugin;
        // click itself acts only on buttonap2, after super.click has run.
        super.registerListener(object);
        Listbox listbox = this.getControl(CONTROL_KEY_ENTRYLISTBOX);
        listbox.addListboxClickListener(this);
        Button buttonAp = this.getControl("buttonap");
        buttonAp.addClickListener(this);
        Button buttonAp2 = this.getControl("buttonap2");
        buttonAp2.addClickListener(this);

        Search search = this.getControl(CONTROL_KEY_SEARCH);
        search.addEnterListener(this);
        EntryGrid control = this.getControl(ENTRY_KEY);
        control.addHyperClickListener(this);
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        String tabKey = listboxEvent.getItemId();
        // Only ids starting with "tab_" are handled; the tab is cached before the reload so later
        // searches and callbacks reuse it. Unlike search, switching tabs reloads only the grid and
        // leaves the counts as they are.
        if (tabKey.startsWith("tab_")) {
            // 缓存tab key
            this.cacheListBoxActive(tabKey);
            // 加载明细
            this.changeTab(tabKey, this.getSearchKeyword());
            this.getView().updateView(ENTRY_KEY);
        }
    }

    private void cacheListBoxActive(String tabKey) {
        this.getPageCache().put(CONTROL_KEY_ENTRYLISTBOX, tabKey);
    }

    private String getListBoxActiveFromCache() {
        String str = this.getPageCache().get(CONTROL_KEY_ENTRYLISTBOX);
        // Falls back to "tab_all" when nothing is cached yet, such as on first open, or when the
        // cached value is empty.
        return StringUtils.isEmpty(str) ? "tab_all" : str;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast holds because only buttons are registered for clicks in registerListener.
        Button source = (Button) evt.getSource();
        if (StringUtils.equals(source.getKey(), "buttonap2")) {
            long billId = this.getModel().getDataEntity().getLong("id");
            // Asks the service to create confirmation persons for this bill only; the grid and
            // counts are not reloaded here.
            this.adjApprovalApplicationService.createAdjConfirmPerson(Collections.singletonList(billId));
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String keyword = searchEnterEvent.getText();
        // The keyword comes from the event while the tab comes from the cache, so a search stays
        // within the current tab.
        String tabKey = this.getListBoxActiveFromCache();
        // 加载明细
        this.changeTab(tabKey, keyword);
        this.getView().updateView(ENTRY_KEY);
        // 刷新统计数据
        long billId = this.getModel().getDataEntity().getLong("id");
        // Both statistics are recomputed with the keyword, so the labels and tab counts describe
        // the filtered set rather than the whole bill.
        this.refreshSendStatistic(billId, keyword);
        this.refreshFeedbackStatistic(billId, keyword);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        IDataModel model = this.getModel();
        DynamicObject billEntity = model.getDataEntity();
        long billId = billEntity.getLong("id");
        // The cache getter already substitutes "tab_all", so the selected tab is never null here.
        String selectedTabKey = this.getListBoxActiveFromCache() == null ? "tab_all" : this.getListBoxActiveFromCache();
        String keyword = this.getSearchKeyword();
        // Statistics run before changeTab; refreshSendStatistic is what adds the tab items with
        // their counts.
        this.refreshFeedbackStatistic(billId, keyword);
        this.refreshSendStatistic(billId, keyword);
        // 加载明细
        changeTab(selectedTabKey, keyword);
        // 回传模板
        model.setValue("adjconfirmtpl", billEntity.getLong("salaryadjscm.adjconfirmtpl.id"));
        // Read after the setValue above, so the message template and button selection come from
        // the template just assigned.
        long msgTplId = billEntity.getLong("adjconfirmtpl.msgtemplate.id");
        String buttonSelect = billEntity.getString("adjconfirmtpl.buttonselect");
        model.setValue("msgtpl", msgTplId);
        // Only disables the field; nothing in this class enables it again when the scheme does not
        // require confirmation.
        if (billEntity.getBoolean("salaryadjscm.enableconfirm")) {
            this.getView().setEnable(Boolean.FALSE, "msgtpl");
        }
        model.setValue("buttonselect", buttonSelect);
        // Clears the changed flag so the values filled in during binding are not treated as user
        // edits of the bill.
        model.setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Picking a confirmation template copies its message template and button selection into
        // the bill's own fields.
        if (StringUtils.equals("adjconfirmtpl", name)) {
            // 用模板填充回传设置
            DynamicObject billEntity = this.getModel().getDataEntity();
            long msgTplId = billEntity.getLong("adjconfirmtpl.msgtemplate.id");
            String buttonSelect = billEntity.getString("adjconfirmtpl.buttonselect");
            this.getModel().setValue("msgtpl", msgTplId);
            this.getModel().setValue("buttonselect", buttonSelect);
        }
        // Picking a scheme assigns that scheme's confirmation template and, if it enables
        // confirmation, disables message template editing as in beforeBindData.
        if (StringUtils.equals("salaryadjscm", name)) {
            DynamicObject billEntity = this.getModel().getDataEntity();
            // 用模板填充回传设置
            long adjconfirmtpl = billEntity.getLong("salaryadjscm.adjconfirmtpl.id");
            this.getModel().setValue("adjconfirmtpl", adjconfirmtpl);
            // 启用确认时锁定消息模板
            if (billEntity.getBoolean("salaryadjscm.enableconfirm")) {
                this.getView().setEnable(Boolean.FALSE, "msgtpl");
            }
        }
    }

    /**
     * Builds four tabs; only the last three show a count, appended in parentheses through
     * MessageFormat, so waitSent 3 yields the not-sent name followed by "(3)" and 1234 would be
     * shown with grouping as "1,234".
     */
    private void refreshTab(int waitSent, int hasSent, int offlineConfirm) {
        String allName = ResManager.loadKDString("全部", "AdjConfirmEdit_0", "swc-hcdm-formplugin");
        String waitSendName = AdjConfirmSendStatus.NOT_SENT.getNameParam().loadKDString();
        String hasSentName = AdjConfirmSendStatus.HAS_SENT.getNameParam().loadKDString();
        String offlineConfirmName = AdjConfirmConfirmType.OFF_LINE.getNameParam().loadKDString();

        ListboxItem tab1 = new ListboxItem("tab_all", allName);
        ListboxItem tab2 = new ListboxItem("tab_waitsend", MessageFormat.format(waitSendName + "({0})", waitSent));
        ListboxItem tab3 = new ListboxItem("tab_hassent", MessageFormat.format(hasSentName + "({0})", hasSent));
        ListboxItem tab4 = new ListboxItem("tab_offlineconfirm", MessageFormat.format(offlineConfirmName + "({0})", offlineConfirm));
        List<ListboxItem> itemlist = new ArrayList<>();
        itemlist.add(tab1);
        itemlist.add(tab2);
        itemlist.add(tab3);
        itemlist.add(tab4);
        Listbox tabEntry = this.getControl(CONTROL_KEY_ENTRYLISTBOX);
        tabEntry.addItems(itemlist);
    }

    /**
     * @return 获取当前查询关键字
     */
    private String getSearchKeyword() {
        Search control = this.getControl(CONTROL_KEY_SEARCH);
        // Returns whatever the search box currently holds, which may be empty; callers pass it
        // straight to the service as the filter.
        return control.getSearchKey();
    }

    /**
     * 刷新反馈统计数据
     *
     * @param billId  单据
     * @param keyword 关键字
     */
    private void refreshFeedbackStatistic(long billId, String keyword) {
        // The service returns counts per bill id; when this bill is missing, the fallback map has
        // only an empty key, so all four labels show 0.
        Map<Long, Map<String, Integer>> confirmStatisticMap = this.adjApprovalApplicationService.countAdjConfirmStatistic(Lists.newArrayList(billId), keyword);
        Map<String, Integer> feedbackStatistic = confirmStatisticMap.getOrDefault(billId, Collections.singletonMap("", 0));
        Label feedbackTotal = this.getView().getControl("feedback_total");
        Label feedbackConfirmAgree = this.getView().getControl("feedback_confirmed");
        Label feedbackRefuse = this.getView().getControl("feedback_refused");
        Label feedbackUnconfirmed = this.getView().getControl("feedback_unconfirmed");
        feedbackTotal.setText(feedbackStatistic.getOrDefault("total", 0).toString());
        feedbackConfirmAgree.setText(feedbackStatistic.getOrDefault("confirmed", 0).toString());
        feedbackRefuse.setText(feedbackStatistic.getOrDefault("refused", 0).toString());
        feedbackUnconfirmed.setText(feedbackStatistic.getOrDefault("unconfirmed", 0).toString());
    }

    /**
     * 刷新发送统计数据
     *
     * @param billId  单据ID
     * @param keyword 关键字
     */
    private void refreshSendStatistic(long billId, String keyword) {
        // Makes the same statistics call again and reads the send-related keys; when the bill has
        // no entry or an empty map, it returns early and the tab captions are left as they were.
        Map<String, Integer> sentStatistic = this.adjApprovalApplicationService.countAdjConfirmStatistic(Lists.newArrayList(billId), keyword).get(billId);
        if (MapUtils.isEmpty(sentStatistic)) {
            return;
        }
        this.refreshTab(sentStatistic.get("notsent"), sentStatistic.get("hassent"), sentStatistic.get("offlineconfirmed"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // The offline confirm dialog closing always triggers a full reload, whatever data it
            // returns, because confirmations may have been recorded there.
            case CALLBACK_OFFLINECONFIRM: {
                String selectedTabKey = this.getListBoxActiveFromCache();
                String keyword = this.getSearchKeyword();
                this.changeTab(selectedTabKey, keyword);
                this.getView().updateView(ENTRY_KEY);
                long billId = this.getModel().getDataEntity().getLong("id");
                this.refreshFeedbackStatistic(billId, keyword);
                this.refreshSendStatistic(billId, keyword);
                break;
            }
            case "print_setting_close": {
                Object returnData = closedCallBackEvent.getReturnData();
                // Only the return value "btnok" from print settings starts printing; any other
                // close does nothing.
                if (returnData instanceof String && StringUtils.equals((String) returnData, "btnok")) {
                    // direct is true here, so the second pass goes straight to the printer instead
                    // of reopening print settings.
                    batchPrint(true);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only menu items prefixed "opkey_" are dispatched; other items are left to
        // super.itemClick.
        if (itemKey.startsWith("opkey_")) {
            this.dispatchOperate(itemKey);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        // Selects the clicked row before toOfflineConfirm reads the grid selection, so the upload
        // dialog opens for that person.
        entryGrid.selectRows(hyperLinkClickEvent.getRowIndex());
        if (StringUtils.equals(fieldName, "attachmentnum")) {
            String caption = ResManager.loadKDString("附件上传", "AdjConfirmEdit_7", "swc-hcdm-formplugin");
            this.toOfflineConfirm("upload", caption);
        }
    }

    /**
     * 打开焦点行的确认单预览
     */
    private void openPreview() {
        // With onlyFocus true the map holds at most the focus row, keyed by its index, so
        // get(focusRow) picks its person id.
        Map<Integer, Long> adjConfirmPersonIds = this.getSelectedPerson(true);
        int focusRow = ((EntryGrid) this.getControl(ENTRY_KEY)).getEntryState().getFocusRow();
        Long adjConfirmPersonId = adjConfirmPersonIds.get(focusRow);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hcdm_adjconfirmpreview");
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        // The id is concatenated as a string; if the focus row matched no entry row, the lookup
        // yields null and the parameter becomes "null".
        parameter.setCustomParam("adjconfirmpersonid", adjConfirmPersonId + "");
        parameter.setShowFullScreen(true);
        parameter.setCaption(ResManager.loadKDString("预览", "AdjConfirmEdit_11", "swc-hcdm-formplugin"));
        this.getView().showForm(parameter);
    }

    /**
     * 按菜单项派发操作
     *
     * @param itemKey 操作itemKey
     */
    private void dispatchOperate(String itemKey) {
        AdjApprovalApplicationService approvalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);
        // 1、获取所选
        Map<Integer, Long> adjConfirmPersonIds = this.getSelectedPerson(false);
        if (MapUtils.isEmpty(adjConfirmPersonIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdjConfirmEdit_5", "swc-hcdm-formplugin"));
            return;
        }
        // Ids follow the hash map's iteration order, not necessarily row order.
        List<Long> personIds = Lists.newArrayList(adjConfirmPersonIds.values());
        switch (itemKey) {
            case "opkey_sendconfirm": {
                approvalApplicationService.sendAdjConfirm(personIds);
                for (Map.Entry<Integer, Long> entry : adjConfirmPersonIds.entrySet()) {
                    // The rows marked as sent are taken from the selection map, not from the list
                    // returned by sendAdjConfirm, and the grid is not reloaded afterwards.
                    this.getModel().setValue("issend", AdjConfirmSendStatus.HAS_SENT.getCode(), entry.getKey());
                }
                break;
            }
            case "opkey_repeatsendconfirm": {
                break;
            }
            case "opkey_offlineconfirm": {
                // A null caption leaves the dialog's own title in place.
                openOfflineConfirmEdit(personIds, "offlineconfirm", null);
                break;
            }
            case "opkey_batchdownload":
                break;
            case "opkey_batchprint":
            default:
                break;
        }
    }

    /**
     * 打开线下确认或附件上传窗口
     *
     * @param personIds   人员ids
     * @param operateType 操作类型
     * @param caption     表单标题
     */
    private void openOfflineConfirmEdit(List<Long> personIds, String operateType, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setHasRight(true);
        parameter.setFormId("hcdm_offlineconfirm");
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        parameter.setOpenStyle(openStyle);
        parameter.setShowTitle(true);
        if (caption != null) {
            parameter.setCaption(caption);
        }
        // Wires the dialog's close back to the CALLBACK_OFFLINECONFIRM branch of closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_OFFLINECONFIRM));
        // Ids travel as one comma-joined string, for example [11, 12] becomes "11,12".
        parameter.setCustomParam("adjconfirmpersonids", StringUtils.join(personIds, ","));
        parameter.setCustomParam("operatetype", operateType);
        this.getView().showForm(parameter);
    }

    /**
     * 获取 选择了的 调薪确认单确认人员 id
     *
     * @param onlyFocus 是否只获取焦点行
     * @return 已选人员id集合 key: 单据中focusRow或selectedRow行号 value:人员id
     */
    private Map<Integer, Long> getSelectedPerson(boolean onlyFocus) {
        // Builds a map of row index to confirmation person id for the focus row or the selected
        // rows.
        EntryGrid control = this.getView().getControl(ENTRY_KEY);
        int[] selectRows;
        if (onlyFocus) {
            selectRows = new int[]{control.getEntryState().getFocusRow()};
        } else {
            selectRows = control.getSelectRows();
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_KEY);
        Map<Integer, Long> resultMap = Maps.newHashMapWithExpectedSize(selectRows.length);
        // Walks every entry row and keeps only indexes found in selectRows, so indexes beyond the
        // entry size are dropped; selection {0, 2} over three rows gives {0: id0, 2: id2}.
        for (int i = 0; i < entryEntity.size(); i++) {
            if (ArrayUtils.contains(selectRows, i)) {
                resultMap.put(i, entryEntity.get(i).getLong("adjconfirmperson.id"));
            }
        }
        return resultMap;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
        // The localized operation name, used below as the offline confirm dialog's caption.
        String opName = source.getOperateName().getLocaleValue();
        switch (operateKey) {
            case "donothing_repeatsend": {
                this.repeatSendConfirm(source);
                break;
            }
            case "donothing_downloadattachment": {
                // Download works on the focus row only; every URL the service returns is
                // downloaded in turn.
                Map<Integer, Long> selectedPerson = this.getSelectedPerson(true);
                List<String> strings = adjApprovalApplicationService.downloadAdjConfirmPDF(new ArrayList<>(selectedPerson.values()));
                for (String string : strings) {
                    this.getView().download(string);
                }
                break;
            }
            case "donothing_preview":
                this.openPreview();
                break;
            case "donothing_sendconfirm": {
                this.sendConfirm(operateKey);
                break;
            }
            case "donothing_offlineconfirm": {
                this.toOfflineConfirm("offlineconfirm", opName);
                break;
            }
            case "donothing_batchdownload": {
                this.downloadAttachment(operateKey);
                break;
            }
            case "donothing_batchprint": {
                this.batchPrint(false);
                break;
            }
            case "donothing_submiteffect": {
                // The whole view is refreshed only when the submit operation reported success.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.getView().updateView();
                }
                break;
            }
            default:
                break;
        }
    }

    private void batchPrint(boolean direct) {
        // Selection is checked first, so an empty selection shows the selection tip and the
        // permission check below still runs.
        DynamicObject[] selectedRows = this.checkAndGetEntrySelected();
        MultiLangEnumBridge opName = new MultiLangEnumBridge("批量打印", "AdjConfirmEdit_12", "swc-hcdm-formplugin");

        // Without the print permission on the adjustment application bill, an error is shown and
        // nothing is printed or logged.
        if (!SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "4730fc9e000000ac")) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“员工定调薪申请单”的“打印”权限，请联系管理员。", "AdjConfirmEdit_15", "swc-hcdm-formplugin"));
            return;
        }
        if (ArrayUtils.isNotEmpty(selectedRows)) {
            if (direct) {
                MultiLangEnumBridge opDesc = null;
                // With no default printer, a tip is shown and the log records that a printer is
                // needed; otherwise the service is pre-cached, the selected persons are printed
                // and success is shown.
                Long printerId = AdjConfirmHelper.getDefaultPrinter();
                if (printerId != null) {
                    this.preCacheService(printerId);
                    this.getView().showSuccessNotification(ResManager.loadKDString("打印中...", "AdjConfirmEdit_10", "swc-hcdm-formplugin"));
                    adjApprovalApplicationService.doPrintAdjConfirmPDF(this.fetchAdjPersonIdFromEntry(selectedRows),
                            String.valueOf(printerId));
                    opDesc = new MultiLangEnumBridge("打印成功。", "AdjConfirmEdit_4", "swc-hcdm-formplugin");
                    this.getView().showSuccessNotification(ResManager.loadKDString("打印成功。", "AdjConfirmEdit_4", "swc-hcdm-formplugin"));
                } else {
                    opDesc = new MultiLangEnumBridge("请先设置打印机。", "AdjConfirmEdit_6", "swc-hcdm-formplugin");
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置打印机。", "AdjConfirmEdit_6", "swc-hcdm-formplugin"));
                }
                // An operation log entry is written for every direct print attempt, successful or
                // not.
                SWCOpLogServiceHelper.addOpLog(this.getView(), "batch print", opName, "", opDesc);
            } else {
                // Non-direct printing opens print settings first; confirming there re-enters with
                // direct true and reads the selection again.
                this.openPrintSetting(new CloseCallBack(this, "print_setting_close"));
            }
        }
    }

    /**
     * 获取明细行对应的调薪确认人员id
     *
     * @param entryRows 选择了的 调薪确认单明细行
     * @return 调薪确认单人员id
     */
    List<Long> fetchAdjPersonIdFromEntry(DynamicObject[] entryRows) {
        // Maps each row to its confirmation person id, one id per row in the same order as the
        // given rows.
        return Arrays.stream(entryRows).map(object -> object.getLong("adjconfirmperson.id")).collect(Collectors.toList());
    }

    private void toOfflineConfirm(String operateType, String caption) {
        // Shared by the offline confirm operation and the attachment hyperlink; only the operation
        // type and caption differ.
        DynamicObject[] selectedRows = this.checkAndGetEntrySelected();
        // 通过自定义参数把所选人员传给对话框
        if (ArrayUtils.isNotEmpty(selectedRows)) {
            this.openOfflineConfirmEdit(this.fetchAdjPersonIdFromEntry(selectedRows), operateType, caption);
        }
    }

    /**
     * 发送确认
     *
     * @param opKey 操作key
     */
    private void sendConfirm(String opKey) {
        DynamicObject[] selectedRows = this.checkAndGetEntrySelected();
        if (ArrayUtils.isNotEmpty(selectedRows)) {
            // The service returns the ids that were actually sent, which refreshEntryAfterSend
            // compares with the selection size.
            List<Long> successIds = adjApprovalApplicationService.sendAdjConfirm(this.fetchAdjPersonIdFromEntry(selectedRows));
            this.refreshEntryAfterSend(successIds, selectedRows, opKey);
        }
    }

    private void refreshEntryAfterSend(List<Long> successIds, DynamicObject[] selectedRows, String opKey) {
        boolean changed = true;
        String message = "";
        MultiLangEnumBridge opDesc = null;
        // Three outcomes: nothing sent gives an error and no reload, fewer sent than selected
        // gives a partial success message, and all sent gives a success message; for example 3
        // selected and 2 returned counts as partial.
        if (successIds.size() == 0) {
            changed = false;
            message = ResManager.loadKDString("只能对未发送状态的人员进行调薪确认操作。", "AdjConfirmEdit_1", "swc-hcdm-formplugin");
            opDesc = new MultiLangEnumBridge(
                    "只能对未发送状态的人员进行调薪确认操作。",
                    "AdjConfirmEdit_1", "swc-hcdm-formplugin");
            this.getView().showErrorNotification(message);
        } else if (successIds.size() < selectedRows.length) {
            message = ResManager.loadKDString("部分发送成功", "AdjConfirmEdit_2", "swc-hcdm-formplugin");
            opDesc = new MultiLangEnumBridge(
                    "部分发送成功",
                    "AdjConfirmEdit_2", "swc-hcdm-formplugin");
            this.getView().showSuccessNotification(message);
        } else {
            message = ResManager.loadKDString("发送成功", "AdjConfirmEdit_3", "swc-hcdm-formplugin");
            opDesc = new MultiLangEnumBridge(
                    "发送成功",
                    "AdjConfirmEdit_3", "swc-hcdm-formplugin");
            this.getView().showSuccessNotification(message);
        }
        // The operation log is written in every case, including when nothing was sent.
        SWCOpLogServiceHelper.addOpLog(this.getView(), opKey, "", opDesc);

        // 更新明细已发送状态
        for (int index : this.getSelectedRow()) {
            DynamicObject row = this.getModel().getEntryRowEntity(ENTRY_KEY, index);
            if (successIds.indexOf(row.getLong("adjconfirmperson.id")) >= 0) {
                DynamicObject adjConfirmPerson = row.getDynamicObject("adjconfirmperson");
                adjConfirmPerson.set("issend", AdjConfirmSendStatus.HAS_SENT.getCode());
                this.getModel().setValue("adjconfirmperson", adjConfirmPerson, index);
            }
        }
        // changeTab then rebuilds the rows from the service, so after a reload the grid shows the
        // stored state rather than the marks set above.
        if (changed) {
            // 因为操作后需要刷新明细信息，重新加载列表
            String selectedTabKey = this.getListBoxActiveFromCache();
            String keyword = this.getSearchKeyword();
            this.changeTab(selectedTabKey, keyword);
            this.getView().updateView(ENTRY_KEY);
            // 刷新统计信息
            long billId = this.getModel().getDataEntity().getLong("id");
            this.refreshFeedbackStatistic(billId, keyword);
            this.refreshSendStatistic(billId, keyword);
        }
    }

    private void preview() {
        DynamicObject[] selectedRows = this.checkAndGetEntrySelected();
        if (ArrayUtils.isNotEmpty(selectedRows)) {
            // Each PDF address returned by the service is opened in the browser, one per entry.
            List<String> adjConfirmPDFs = adjApprovalApplicationService.previewAdjConfirmPDF(this.fetchAdjPersonIdFromEntry(selectedRows));
            for (String str : adjConfirmPDFs) {
                this.getView().openUrl(str);
            }
        }
    }

    /**
     * 下载附件
     */
    private void downloadAttachment(String operateKey) {
        DynamicObject[] selectedRows = this.checkAndGetEntrySelected();
        if (ArrayUtils.isNotEmpty(selectedRows)) {
            // Attachments come back per person as maps holding a "url"; each one is downloaded in
            // turn.
            Map<Long, List<Map<String, Object>>> confirmPersonAttachment = adjApprovalApplicationService.getConfirmPersonAttachment(this.fetchAdjPersonIdFromEntry(selectedRows), true);
            for (Map.Entry<Long, List<Map<String, Object>>> entry : confirmPersonAttachment.entrySet()) {
                for (Map<String, Object> file : entry.getValue()) {
                    this.getView().download((String) file.get("url"));
                }
            }
            // Only an empty result map counts as no files; persons present with empty attachment
            // lists are still logged as success.
            if (MapUtils.isEmpty(confirmPersonAttachment)) {
                this.getView().showErrorNotification(ResManager.loadKDString("暂无可下载文件。", "AdjConfirmEdit_14", "swc-hcdm-formplugin"));
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge(
                        "暂无可下载文件。",
                        "AdjConfirmEdit_14", "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(this.getView(), operateKey, "", opDesc);
            } else {
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("成功", "AdjConfirmEdit_17", "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(this.getView(), operateKey, "", opDesc);
            }
        }
    }

    private int[] getSelectedRow() {
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        // Reads the selection from the entry state, unlike getSelectedPerson(false), which asks
        // the grid.
        return entryGrid.getEntryState().getSelectedRows();
    }

    /**
     * @return 获取明细选中行，未选中时提示并返回空数组
     */
    private DynamicObject[] checkAndGetEntrySelected() {
        int[] selectRowIndexes = this.getSelectedRow();
        if (ArrayUtils.isEmpty(selectRowIndexes)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdjConfirmEdit_5", "swc-hcdm-formplugin"));
            // An empty array tells callers to stop; each one checks ArrayUtils.isNotEmpty before
            // acting.
            return new DynamicObject[0];
        }
        DynamicObject[] selectedRows = new DynamicObject[selectRowIndexes.length];
        for (int i = 0; i < selectRowIndexes.length; i++) {
            selectedRows[i] = this.getModel().getEntryRowEntity(ENTRY_KEY, selectRowIndexes[i]);
        }
        return selectedRows;
    }

    /**
     * 重新发送确认
     *
     * @param operate 操作
     */
    private void repeatSendConfirm(FormOperate operate) {
        DynamicObject[] selectedRows = this.checkAndGetEntrySelected();
        if (ArrayUtils.isNotEmpty(selectedRows)) {
            List<Long> longs = this.fetchAdjPersonIdFromEntry(selectedRows);
            // The result map carries "successPk" with resent ids and "errorMsgList" with one
            // message per failure.
            Map<String, Object> repeatSendResult = adjApprovalApplicationService.repeatSendAdjConfirm(this.fetchAdjPersonIdFromEntry(selectedRows));
            List<Long> successPk = (List<Long>) repeatSendResult.get("successPk");
            List<String> errorMsgList = (List<String>) repeatSendResult.get("errorMsgList");
            String titleTpl = ResManager.loadKDString("共选择{0}条数据，成功{1}条，失败{2}条。", "AdjConfirmEdit_13", "swc-hcdm-formplugin");
            // Fills the summary title, for example 5 selected, 3 succeeded and 2 failed.
            String title = MessageFormat.format(titleTpl, selectedRows.length, successPk.size(), errorMsgList.size());
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge(
                    "共选择{0}条数据，成功{1}条，失败{2}条。", "AdjConfirmEdit_13", "swc-hcdm-formplugin");
            //成功部分刷新
            if (!CollectionUtils.isEmpty(successPk)) {
                // The grid and counts are refreshed through refreshEntryAfterSend only when at
                // least one resend succeeded.
                this.refreshEntryAfterSend(longs, selectedRows, operate.getOperateName().getLocaleValue());
            }

            // The three counts are passed as parameters for the logged message template.
            SWCOpLogServiceHelper.addOpLog(this.getView(), operate.getOperateKey(), "", opDesc, new String[]{selectedRows.length + "", successPk.size() + "", errorMsgList.size() + ""});

            if (errorMsgList.size() > 0) {
                //失败提示信息
                if (errorMsgList.size() == 1) {
                    this.getView().showErrorNotification(errorMsgList.get(0));
                } else {
                    FormShowParameter operationResultParameter = SWCShowFormServiceHelper.getOperationResultParameter(operate.getOperateName().getLocaleValue(),
                            title, errorMsgList);
                    this.getView().showForm(operationResultParameter);
                }
            }
        }
    }

    /**
     * 切换tab 更新界面最新数据
     *
     * @param key     选项卡key
     * @param keyword 关键字
     */
    private void changeTab(String key, String keyword) {
        // An unrecognized tab key leaves this array empty, so the grid is cleared.
        DynamicObject[] entryData = new DynamicObject[0];
        long billId = this.getModel().getDataEntity().getLong("id");
        switch (key) {
            case "tab_all":
                entryData = adjApprovalApplicationService.queryAllConfirmPerson(billId, keyword);
                break;
            case "tab_waitsend":
                entryData = adjApprovalApplicationService.queryWaitSendConfirmPerson(billId, keyword);
                break;
            case "tab_hassent":
                entryData = adjApprovalApplicationService.queryHasSentConfirmPerson(billId, keyword);
                break;
            case "tab_offlineconfirm":
                entryData = adjApprovalApplicationService.queryOfflineConfirmPerson(billId, keyword);
                break;
            default:
                break;
        }
        // 按查询结果重建明细行
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_KEY);
        // The grid entity is cleared and rebuilt from the query results, with only ids, the
        // attachment count and the status text set directly.
        rows.clear();
        DynamicObjectType entryType = rows.getDynamicObjectType();
        for (DynamicObject data : entryData) {
            DynamicObject entryRow = new DynamicObject(entryType);
            entryRow.set("confirm_adjfile_id", data.getLong("adjfile.id"));
            entryRow.set("adjconfirmperson_id", data.getLong("id"));
            entryRow.set("attachmentnum", data.getInt("attachmentnum"));
            // Offline confirmation takes precedence over the send status when choosing the status
            // text shown.
            AdjConfirmConfirmType confirmType = AdjConfirmConfirmType.getByCode(data.getString("confirmtype"));
            if (confirmType == AdjConfirmConfirmType.OFF_LINE) {
                entryRow.set("issendtext", AdjConfirmConfirmType.OFF_LINE.getNameParam().loadKDString());
            } else {
                entryRow.set("issendtext", AdjConfirmSendStatus.getByCode(data.getString("issend")).getNameParam().loadKDString());
            }
            rows.add(entryRow);
        }

        // Loads the referenced objects behind the id fields set above, which later reads such as
        // adjconfirmperson.id and adjconfirmperson.confirmstatus rely on.
        BusinessDataReader.loadRefence(rows.toArray(), entryType);

        // Pushes the rebuilt rows into the model cache; callers other than beforeBindData then
        // call updateView on the grid to render them.
        this.getModel().updateEntryCache(rows);
    }

}
