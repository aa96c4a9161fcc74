/*
 * Drives the edit form of a salary-adjustment scheme. It toggles the decision panel and the
 * post-adjustment confirmation fields, and fills the nine-grid entry from decision-configuration
 * picks. It also holds back the change-confirmation operation while in-flight bills refer to the
 * scheme. The selected tree node id lives in the page cache: constructorData writes it during
 * beforeBindData, and afterBindData and propertyChanged read it to set focus. Confirming a change
 * takes two passes: confirmChange cancels the first pass and opens a dialog, then confirmIsChange
 * re-invokes the operation with a flag so the second pass goes through. Country-specific checks
 * and clearing are handed to CountryHelper at each form event.
 */
package kd.swc.hcdm.formplugin.adjapprscm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.swc.hcdm.business.adjapprbill.analysis.AxisDataConfigHelper;
import kd.swc.hcdm.business.adjapprbill.enums.AxisTypeEnum;
import kd.swc.hcdm.business.adjapprscm.AdjApprscmHelper;
import kd.swc.hcdm.business.country.CountryHelper;
import kd.swc.hcdm.business.country.CountryPolicy;
import kd.swc.hcdm.business.country.CountryRefChanged;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 调薪配置方案编辑
 */
public class AdjApprScmEdit extends AbstractBasePlugIn implements TreeNodeClickListener, BeforeF7SelectListener
        , CountryRefChanged {
    /**
     * 修改变更操作
     */
    private static final String AUDITCONFIRM_CHANGE = "auditconfirmchange";
    /**
     * Action id of the change-confirmation dialog; closedCallBack routes it to confirmIsChange.
     */
    private static final String CALLBACKID_AUDITCONFIRM_CHANGET = "callbackid_auditconfirmchange";
    /**
     * Action id shared by the F7 picker and the newentry list, so both selections reach the same
     * branch of closedCallBack.
     */
    private static final String CALLBACKID_ADJDECISIONCFG = "callbackid_adjdecisioncfg";

    /**
     * 选中的树节点id
     */
    private static final String CACHE_SELECTED_NODE = "CACHE_SELECTED_NODE";

    /**
     * Subscribes this plugin to decision-tree clicks and registers country base-data handling for
     * the three reference fields named below.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        TreeView decisiontreeap = this.getControl("decisiontreeap");
        decisiontreeap.addTreeNodeClickListener(this);

        CountryHelper.registerListenerForBaseData(this, Arrays.asList("adjdecisioncfg", "adjconfirmtpl", "country"));
    }

    /**
     * 构建树节点数据
     */
    private void constructorData(TreeView treeView) {
        // Rebuilds the tree from getTreeDataMap. A node id already in the cache is kept; otherwise
        // the first node becomes the selection. With the current single entry, a first bind caches
        // "100001".
        Map<String, String> treeDataMap = this.getTreeDataMap();
        String waitSelectNodeId = (String) this.getPageCache().get(CACHE_SELECTED_NODE);

        List<TreeNode> nodes = Lists.newArrayListWithExpectedSize(treeDataMap.size());
        for (Map.Entry<String, String> map : treeDataMap.entrySet()) {
            TreeNode node = new TreeNode(null, map.getKey(), map.getValue());
            nodes.add(node);
            // Only the first node fills an empty selection; later nodes never override it.
            if (waitSelectNodeId == null) {
                waitSelectNodeId = node.getId();
            }
        }
        // Clearing before adding keeps a repeated bind from duplicating nodes.
        treeView.deleteAllNodes();
        treeView.addNodes(nodes);
        this.getPageCache().put(CACHE_SELECTED_NODE, waitSelectNodeId);
    }

    /**
     * Runs before data is shown: the tree and cached selection are built first, then the decision
     * panel's enabled, required and visible states follow the stored isadjdecision value.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        TreeView treeView = (TreeView) this.getView().getControl("decisiontreeap");
        constructorData(treeView);

        // 判断是否定调薪决策面板显示与否
        Boolean isAdjdecision = (Boolean) this.getModel().getValue("isadjdecision");
        this.getView().setEnable(isAdjdecision, "adjdecisionap");
        this.setFieldMustInput(isAdjdecision, "bizdatadate");
        setMustInputByEnableConfirmField();
        this.getView().setVisible(isAdjdecision, "adjdecisionap");
        // 多国化初始化
        CountryHelper.afterBindDataForCountry(this);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 设置树节点选中focus
        Boolean isAdjdecision = (Boolean) this.getModel().getValue("isadjdecision");
        // A null id is passed when the decision panel is off, so no scheme node is shown as
        // selected.
        String nodeId = (isAdjdecision) ? (String) this.getPageCache().get(CACHE_SELECTED_NODE) : null;
        this.setNodeFocus(nodeId);
        // 将调薪方案名称缓存
        cacheCaptionNameToHrPageCache();

        Boolean isEnableconfirm = (Boolean) this.getModel().getValue("enableconfirm");
        Object datasyncondition = this.getModel().getValue("datasyncondition");
        // transcondition is shown only when confirmation is on and datasyncondition is "2"; for
        // example, enableconfirm true with "1" leaves it hidden.
        if (isEnableconfirm && ObjectUtils.isNotEmpty(datasyncondition) && "2".equals(datasyncondition)) {
            this.getView().setVisible(isEnableconfirm, "transcondition");
        } else {
            this.getView().setVisible(false, "transcondition");
        }
        this.getView().setVisible(isEnableconfirm, "adjconfirmtpl", "datasyncondition", "passwordtype");
    }

    /**
     * 缓存弹出框标题：调薪方案名称-版本
     */
    private void cacheCaptionNameToHrPageCache() {
        // Stores a map under "customParamMap" whose "caption" entry is the localized title with
        // the scheme name filled in; with name "A" the pattern gives "调薪方案-A版本". An empty name
        // skips the write and leaves any earlier cached caption in place.
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        String name = this.getModel().getDataEntity().getString("name");
        if (!SWCStringUtils.isEmpty(name)) {
            String format = ResManager.loadKDString("调薪方案-%s版本", "AdjApprScmEdit_3",
                    "swc-hcdm-formplugin", new Object[0]);
            Map<String, Object> customParamMap = Maps.newHashMap();
            customParamMap.put("caption", String.format(Locale.ROOT, format, name));
            pageCache.put("customParamMap", customParamMap);
        }
    }

    /**
     * 设置选中节点
     *
     * @param nodeId 节点id
     */
    private void setNodeFocus(String nodeId) {
        TreeView treeView = (TreeView) this.getView().getControl("decisiontreeap");
        // A stub node carrying only the id is enough for the tree to locate and focus the matching
        // node.
        TreeNode focusNode = new TreeNode("", nodeId, null);
        treeView.focusNode(focusNode);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only node "100001" has an action, switching to the nine-grid tab; any other id is
        // ignored.
        String nodeId = (String) evt.getNodeId();

        switch (nodeId) {
            case "100001":
                this.clickNineGrid();
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        // Reads just the first change-set entry, so its row index is the one written back for
        // entry fields below.
        Object newValue = args.getChangeSet()[0].getNewValue();
        switch (name) {
            case "isadjdecision":// 是否定调薪决策
                Boolean isAdjdecision = (Boolean) newValue;
                // Turning the decision panel on makes both the header date and each grid row's
                // decision configuration required; turning it off lifts both.
                this.setFieldMustInput(isAdjdecision, "bizdatadate");
                this.setEntryFieldMustInput(isAdjdecision, "adjdecisioncfg");
                // 关闭定调薪决策面板，一并清空日期范围及九宫格数据
                if (!isAdjdecision) {
                    // Switching the panel off also drops the date range and every nine-grid row,
                    // so no stale decision data is saved with a disabled panel.
                    this.getModel().setValue("bizdatadatebegin", null);
                    this.getModel().setValue("bizdatadateend", null);
                    this.getModel().deleteEntryData("ninegrid");

                }
                // 设定九宫格选中focus
                String nodeId = (isAdjdecision) ? (String) this.getPageCache().get(CACHE_SELECTED_NODE) : null;
                this.setNodeFocus(nodeId);

                this.getView().setEnable(isAdjdecision, "adjdecisionap");
                this.getView().setVisible(isAdjdecision, "adjdecisionap");
                break;
            case "adjdecisioncfg":// 定调薪决策配置
                // A cleared configuration stops here, leaving that row's x/y type ids as they
                // were.
                DynamicObject adjdecisioncfg = (DynamicObject) newValue;
                if (adjdecisioncfg == null) {
                    break;
                }
                // Looks up the configuration's axes and maps each axis code to its business-item
                // category, then writes the X and Y categories into the same row that changed.
                DynamicObject[] axisData = AxisDataConfigHelper.queryAxisDataByCfgId((long) adjdecisioncfg.getPkValue());
                Map<String, String> axisCategoryMap = AxisDataConfigHelper.getAxisBizitemCategoryMap(axisData);

                this.getModel().setValue("xtypeid", axisCategoryMap.get(AxisTypeEnum.XAXIS.getCode()), args.getChangeSet()[0].getRowIndex());
                this.getModel().setValue("ytypeid", axisCategoryMap.get(AxisTypeEnum.YAXIS.getCode()), args.getChangeSet()[0].getRowIndex());

                this.getView().updateView("ninegrid");
                break;
            case "enableconfirm":// 是否事后确认调薪
                // Required flags are refreshed first from the saved entity value. When
                // confirmation is turned off, the four dependent fields are emptied before being
                // hidden, so hidden values are not kept.
                this.setMustInputByEnableConfirmField();
                Boolean isEnableconfirm = (Boolean) this.getModel().getValue("enableconfirm");
                if (isEnableconfirm) {
                    this.getView().setVisible(isEnableconfirm, "adjconfirmtpl", "datasyncondition", "passwordtype");
                } else {
                    // 清空是否事后确认调薪功能开启时控制显示的字段
                    this.getModel().setValue("adjconfirmtpl", null);
                    this.getModel().setValue("datasyncondition", null);
                    this.getModel().setValue("transcondition", null);
                    this.getModel().setValue("passwordtype", null);
                    this.getView().setVisible(isEnableconfirm, "adjconfirmtpl", "datasyncondition", "transcondition", "passwordtype");
                }
                break;
            case "datasyncondition":// 数据变化条件
                // Only value "2" reveals transcondition; any other value empties it first, then
                // hides it.
                String datasyncondition = (String) this.getModel().getValue("datasyncondition");
                if ("2".equals(datasyncondition)) {
                    this.getView().setVisible(true, "transcondition");
                } else {
                    // 先清空已填写的异动事件条件，再隐藏该字段
                    this.getModel().setValue("transcondition", null);
                    this.getView().setVisible(false, "transcondition");
                }
                break;
            default:
                break;
        }

        //多国化
        CountryPolicy countryPolicy = CountryPolicy.createInstance()
                .putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM)
                .delAfterConfirm(true).build();
        // Every property change, whatever its name, also passes through country handling; this
        // policy deletes after the user confirms clearing the country.
        CountryHelper.propertyChangedForCountry(this, args, countryPolicy);
    }

    private void setMustInputByEnableConfirmField() {
        // All four confirmation fields share one required flag taken from enableconfirm, including
        // transcondition whatever its visibility.
        boolean enableConfirm = (boolean) this.getModel().getDataEntity().getBoolean("enableconfirm");
        FieldEdit adjConfirmtpl = this.getControl("adjconfirmtpl");
        FieldEdit datasyncondition = this.getControl("datasyncondition");
        FieldEdit transcondition = this.getControl("transcondition");
        FieldEdit passwordType = this.getControl("passwordtype");
        adjConfirmtpl.setMustInput(enableConfirm);
        datasyncondition.setMustInput(enableConfirm);
        transcondition.setMustInput(enableConfirm);
        passwordType.setMustInput(enableConfirm);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Narrows or replaces the standard F7 lookup per field before the picker opens.
        String property = beforeF7SelectEvent.getProperty().getName();
        switch (property) {
            case "apprwf":// 审批流
                // Limits approval workflows to those bound to the hcdm_adjapprbill entity.
                beforeF7SelectEvent.addCustomQFilter(new QFilter("entrabill", "=", "hcdm_adjapprbill"));
                break;
            case "adjdecisioncfg":// 定调薪决策配置
                // When the country check fails, the picker is cancelled and no list opens.
                if (CountryHelper.checkInvalidAndSetFilter(this,
                        beforeF7SelectEvent.getProperty(), null, beforeF7SelectEvent.getCustomQFilters(), true)) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Pre-selects configurations already in the grid and routes the result to
                // closedCallBack, which rebuilds the whole grid from the returned selection.
                DynamicObjectCollection ninegridCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("ninegrid");
                List<Long> adjdecisioncfgIds = ninegridCol.stream().map(object ->
                        object.getLong("adjdecisioncfg.id")).collect(Collectors.toList());
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACKID_ADJDECISIONCFG));
                showParameter.setSelectedRows(adjdecisioncfgIds.toArray());
                break;
            case "adjconfirmtpl": // 事后确认模板
                CountryHelper.beforeF7SelectForCountry(this, beforeF7SelectEvent, Collections.singletonList("adjconfirmtpl"));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Intercepts toolbar operations: newentry opens a configuration list instead of adding a
        // blank row, and auditconfirmchange runs the in-flight-bill check.
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "newentry":   // 新增候选定调薪决策配置
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("hcdm_adjdecisioncfg", true);
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // The country check writes its filter into the same list that later receives the
                // org and status filters; a failed check cancels the operation.
                if (CountryHelper.checkInvalidAndSetFilter(this, null, "hcdm_adjdecisioncfg", qFilters, true)) {
                    args.setCancel(true);
                    return;
                }
                showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACKID_ADJDECISIONCFG));

                DynamicObjectCollection ninegridCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("ninegrid");
                List<Long> adjdecisioncfgIds = ninegridCol.stream().map(object ->
                        object.getLong("adjdecisioncfg.id")).collect(Collectors.toList());
                showParameter.setSelectedRows(adjdecisioncfgIds.toArray());

                // The permission filter is built from the scheme's creating org; a null result
                // adds no org restriction, and only enabled configurations with status "C" are
                // listed.
                Long orgId = (Long) this.getModel().getDataEntity().getLong("createorg.id");
                QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_adjdecisioncfg", orgId);
                if (orgFilter != null) {
                    qFilters.add(orgFilter);
                }
                qFilters.add(new QFilter("enable", "=", "1"));
                qFilters.add(new QFilter("status", "=", "C"));
                this.getView().showForm(showParameter);
                break;
            case AUDITCONFIRM_CHANGE:
                // 确认变更
                confirmChange(args, formOperate);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After a successful save, the enable and disable buttons are hidden; a failed or missing
        // result leaves them unchanged.
        switch (args.getOperateKey()) {
            case "save":
                OperationResult operationResult = args.getOperationResult();
                if (operationResult != null && operationResult.isSuccess()) {
                    this.getView().setVisible(Boolean.FALSE,"bar_disable", "bar_enable");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Dispatches returns from the dialogs opened by this plugin by their action id.
        String actionId = event.getActionId();
        switch (actionId) {
            case CALLBACKID_AUDITCONFIRM_CHANGET:
                // 确认是否变更
                confirmIsChange(event);
                break;
            case CALLBACKID_ADJDECISIONCFG:
                // The picker may return a selected-row collection or a plain id list; anything
                // else, or an empty selection, returns early and leaves the grid untouched.
                Object returnData = event.getReturnData();
                List<Long> adjDecisionCfgIds = new ArrayList<>(10);
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                    for (ListSelectedRow selectedRow : listSelectedRows) {
                        adjDecisionCfgIds.add((Long) selectedRow.getPrimaryKeyValue());
                    }
                } else if (returnData instanceof List) {
                    adjDecisionCfgIds = (List<Long>) returnData;
                }
                if (adjDecisionCfgIds == null || adjDecisionCfgIds.size() == 0) {
                    return;
                }

                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                // Replaces every nine-grid row with one row per selected id, carrying its X and Y
                // category ids, or 0 when the id has no axis data. For example, ids [11, 12], with
                // only 11 having axes X→5 and Y→7, give rows (11,5,7) and (12,0,0).
                Map<Long, Map<String, DynamicObject>> axisDataByCfgIds = AxisDataConfigHelper.queryAxisDataByCfgIds(adjDecisionCfgIds);
                TableValueSetter values = new TableValueSetter();
                values.addField("adjdecisioncfg");
                values.addField("xtypeid");
                values.addField("ytypeid");
                for (Long adjDecisionCfgId : adjDecisionCfgIds) {
                    long xtypeid = 0L;
                    long ytypeid = 0L;
                    if(axisDataByCfgIds!=null) {
                        Map<String, DynamicObject> axisData = axisDataByCfgIds.get(adjDecisionCfgId);
                        xtypeid = axisData != null ? axisData.get(AxisTypeEnum.XAXIS.getCode()).getLong("bizitemcategory.id") : 0L;
                        ytypeid = axisData != null ? axisData.get(AxisTypeEnum.YAXIS.getCode()).getLong("bizitemcategory.id") : 0L;
                    }
                    values.addRow(adjDecisionCfgId, xtypeid, ytypeid);
                }
                // Rows are deleted and created between beginInit and endInit, so they load in init
                // mode; updateView then redraws the grid.
                model.beginInit();
                model.deleteEntryData("ninegrid");
                model.batchCreateNewEntryRow("ninegrid", values);
                model.endInit();
                this.getView().updateView("ninegrid");
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the country-clearing confirmation: decision-configuration references in the grid
        // are deleted as entity references, while the confirmation template has only its data
        // removed.
        CountryPolicy countryPolicy = CountryPolicy.createInstance()
                .putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM)
                .putClearPolicy("adjdecisioncfg", CountryPolicy.ClearDataPolicyEnum.COMMON_DELETE_ENTITY_REFERENCE, false)
                .putClearPolicy("adjconfirmtpl", CountryPolicy.ClearDataPolicyEnum.DELETE_DATA_ONLY, false)
                .build();
        CountryHelper.confirmCallBackForCountry(this, messageBoxClosedEvent, countryPolicy);
    }

    /**
     * 确认是否变更
     * <p>提示框回调：是，直接操作确认变更，否直接退出，不处作</p>
     */
    private void confirmIsChange(ClosedCallBackEvent event) {
        // Only a Boolean true re-invokes the change operation, carrying flagConfirmChange so
        // confirmChange lets it pass; false or a closed dialog does nothing.
        Object returnData = event.getReturnData();
        if (returnData instanceof Boolean) {
            Boolean isChange = (Boolean) returnData;
            if (isChange) {
                OperateOption op = OperateOption.create();
                op.setVariableValue("flagConfirmChange", Boolean.TRUE.toString());
                this.getView().invokeOperation(AUDITCONFIRM_CHANGE, op);
            }
        }
    }

    /**
     * 确认变更时检查方案是否被在途的定调薪申请单引用，若有且尚未确认，则取消操作并弹出提示框。
     */
    private void confirmChange(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        // The original scheme id comes from the pkId show parameter. If in-flight bills refer to
        // it and the option has no flagConfirmChange, the operation is cancelled and a list of
        // bill numbers is shown. Only the flag's presence is checked, not its value. With no such
        // bills, the flag is set so the operation proceeds.
        OperateOption option = formOperate.getOption();
        Long beforeAdjScmId = (Long) this.getView().getFormShowParameter().getCustomParam("pkId");
        DynamicObjectCollection adjBills = AdjApprscmHelper.queryOnWayAdjBillByAdjScmId(beforeAdjScmId);
        if (null != adjBills && !adjBills.isEmpty()) {
            RefObject<String> refObject = new RefObject<>();
            boolean hasFlag = option.tryGetVariableValue("flagConfirmChange", refObject);
            if (!hasFlag) {
                args.setCancel(true);
                showConfirmForm(adjBills);
            }
        } else {
            option.setVariableValue("flagConfirmChange", Boolean.TRUE.toString());
        }
    }

    /**
     * Builds one line per referring bill; billno "B001" fills the {0} slot to give "申请单单据编号：B001".
     * The dialog's close returns through CALLBACKID_AUDITCONFIRM_CHANGET.
     */
    private void showConfirmForm(DynamicObjectCollection adjBills) {
        List<String> allWorningMsg = Lists.newArrayListWithExpectedSize(adjBills.size());

        String title = ResManager.loadKDString("方案已被定调薪申请单引用，是否继续？", "AdjApprScmEdit_1", "swc-hcdm-formplugin", new Object[0]);

        String billNoMessage = ResManager.loadKDString("申请单单据编号：{0}", "AdjApprScmEdit_2", "swc-hcdm-formplugin", new Object[0]);
        for (DynamicObject adjBill : adjBills) {
            String billno = adjBill.getString("billno");
            String format = MessageFormat.format(billNoMessage, billno);
            allWorningMsg.add(format);
        }

        FormShowParameter operationConfirmParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(
                new CloseCallBack(this, AdjApprScmEdit.CALLBACKID_AUDITCONFIRM_CHANGET),
                ResManager.loadKDString("确认变更", "AdjApprScmEdit_0", "swc-hcdm-formplugin", new Object[0]), title,
                allWorningMsg);
        this.getView().showForm(operationConfirmParameter);
    }

    /**
     * 激活九宫格标签页
     */
    private void clickNineGrid() {
        // Called by treeNodeClick to bring the nine-grid tab forward.
        Tab tab = this.getControl("tabap");
        tab.activeTab("tabninegrid");

    }

    /**
     * 设置字段必录
     */
    private void setFieldMustInput(Boolean tag, String... keys) {
        // Each key must name a FieldEdit control on the form; every listed field gets the same
        // required flag.
        for (String key : keys) {
            FieldEdit fieldEdit = this.getControl(key);
            fieldEdit.setMustInput(tag);
        }
    }

    /**
     * Sets the required flag on columns of the nine-grid entry rather than on header fields.
     */
    private void setEntryFieldMustInput(Boolean tag, String... keys) {
        EntryGrid entry = this.getControl("ninegrid");
        for (String key : keys) {
            entry.setMustInput(key, tag);
        }
    }

    private Map<String, String> getTreeDataMap() {
        // LinkedHashMap keeps insertion order, which fixes the tree's node order and which node
        // constructorData selects first; the key matches the case handled in treeNodeClick.
        Map<String, String> treeDataMap = new LinkedHashMap<>(16);
        treeDataMap.put("100001", ResManager.loadKDString("九宫格", "AdjApprScmEdit_4",
                "swc-hcdm-formplugin",
                new Object[0]));
        return treeDataMap;
    }

    @Override
    public StringJoiner getChangedInfoOfRefField(boolean isGeneral) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        long countryId = dataEntity.getLong("country.id");
        Map<HCDMErrInfoEnum, StringJoiner> errMsgMap = CountryHelper.getSortLinkedMap(Arrays.asList(
                HCDMErrInfoEnum.COMMON_ADJ_DC_CFG,
                HCDMErrInfoEnum.COMMON_ADJ_CFM_TMPL));
        // 定调薪决策面板
        if (dataEntity.getBoolean("isadjdecision")) {
            DynamicObjectCollection nineGridDyColl = dataEntity.getDynamicObjectCollection("ninegrid");
            for (DynamicObject nineGridDy : nineGridDyColl) {
                CountryHelper.setErrMsgMap(countryId, errMsgMap, nineGridDy.getDynamicObject("adjdecisioncfg"), false, HCDMErrInfoEnum.COMMON_ADJ_DC_CFG);
            }
        }

        // 是否事后确认调薪面板
        if (dataEntity.getBoolean("enableconfirm")) {
            CountryHelper.setErrMsgMap(countryId, errMsgMap, dataEntity.getDynamicObject("adjconfirmtpl"), false, HCDMErrInfoEnum.COMMON_ADJ_CFM_TMPL);
        }

        return CountryHelper.getErrMsg(errMsgMap);
    }
}
