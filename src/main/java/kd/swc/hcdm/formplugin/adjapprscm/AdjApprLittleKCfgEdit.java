/*
 * Drives an editing form where a card entry lists cards and a right-hand panel edits the selected
 * card's title, position type and rich-text content. Clicking a card caches its index in the page
 * cache under "rowIndex" and loads that card into the right panel. Edits to the right-panel fields
 * are copied back into that row, and editor content arrives through customEvent. Variable labels
 * are injected into the "varflexpanelap" panel when the metadata loads, are built as Label
 * controls on demand, and insert their mapped value into the editor when clicked. Moving or
 * deleting cards clears the cached index and reloads the first card, and saving is blocked unless
 * the card layout passes its checks.
 */
package kd.swc.hcdm.formplugin.adjapprscm;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.utils.KDEncodeUtil;
import kd.swc.hcdm.business.adjapprbill.AdjApprovalLittleKHelper;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hcdm.business.adjapprscm.AdjApprLittleKCfgTplHelper;

/**
 * @description：调整申请卡片设置-编辑
 */
public class AdjApprLittleKCfgEdit extends AbstractBasePlugIn implements RowClickEventListener, SelectRowsEventListener {

    /**
     * Used only to trace content conversions in propertyChanged, beforeBindData and customEvent.
     */
    private static Log logger = LogFactory.getLog(AdjApprLittleKCfgEdit.class);

    /**
     * Right-panel title field; changes to it are mirrored into the "title" column of the current
     * card.
     */
    private static final String KEY_RIGHTTITLE = "righttitle";

    /**
     * Right-panel position type field; mirrored into "positiontype" of the current card, which the
     * save check groups cards by.
     */
    private static final String KEY_RIGHTPOSITIONTYPE = "rightpositiontype";

    /**
     * Right-panel rich-text editor; its text is set through the control rather than the model, and
     * clicked variables are inserted into it.
     */
    private static final String KEY_RIGHTCONTENT = "rightcontent";

    /**
     * Subscribes to row clicks and row selection on the card entry, so entryRowClick runs when a
     * card is picked.
     */
    @Override
    public void initialize() {
        super.initialize();

        CardEntry entryGrid = this.getControl("littlekentryentity");

        entryGrid.addRowClickListener(this);
        entryGrid.addSelectRowsListener(this);
    }

    /**
     * Listens to the "toolbarap" toolbar so beforeItemClick can veto move-up and move-down before
     * those operations run.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        this.addItemClickListeners("toolbarap");
    }

    /**
     * 分录行点击事件
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("littlekentryentity", entryGrid.getKey())) {
            int row = evt.getRow();
            // The index is cached before cutoverRightPanel because setting the right-panel values
            // can raise propertyChanged, which writes them back to the row from
            // getCurrentRowIndex; a stale index would send them to the previously selected card.
            this.getView().getPageCache().put("rowIndex", String.valueOf(row));
            this.cutoverRightPanel(row);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs args) {
        EntryProp entryProp = args.getEntryProp();
        // Adding a card makes the middle and right panels visible; checkoutShow(FALSE) shows them.
        if (args.getRowDataEntities().length > 0 && "littlekentryentity".equals(entryProp.getName())) {
            this.checkoutShow(Boolean.FALSE);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        EntryProp entryProp = args.getEntryProp();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("littlekentryentity");
        // When the last card is removed, checkoutShow(TRUE) hides the panels.
        if (rows.size() == 0 && "littlekentryentity".equals(entryProp.getName())) {
            this.checkoutShow(Boolean.TRUE);
        }
        if ("littlekentryentity".equals(entryProp.getName())) {
            // Row positions shift after a delete, so the cached index is dropped and the first
            // remaining card is loaded.
            this.resetCurrentRow();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // A move changes row positions, so the cached index may now point at a different card;
        // selection returns to row 0.
        if ("littlek_moveentryup".equals(operateKey) || "littlek_moveentrydown".equals(operateKey)) {
            this.resetCurrentRow();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        BillShowParameter baseShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        BillOperationStatus billStatus = baseShowParameter.getBillStatus();
        // In submitted or audited status every field change is ignored, so nothing is synced
        // between the right panel and the cards.
        if (BillOperationStatus.SUBMIT.equals(billStatus) || BillOperationStatus.AUDIT.equals(billStatus)) {
            return;
        }
        String name = args.getProperty().getName();
        IDataModel model = this.getModel();
        switch (name) {
            case "islittlek":
                DynamicObjectCollection rows = this.getModel().getEntryEntity("littlekentryentity");
                Boolean islittlek = (Boolean) model.getValue("islittlek");
                this.getView().setVisible(islittlek, "flexpanelap15");

                // Switching off clears the right-panel fields and editor, deletes every card and
                // forgets the cached index.
                if (!islittlek) {
                    //清空小k信息
                    this.getModel().setValue(KEY_RIGHTTITLE, null);
                    this.getModel().setValue(KEY_RIGHTPOSITIONTYPE, null);
                    RichTextEditor richTextEditor = this.getView().getControl(KEY_RIGHTCONTENT);
                    richTextEditor.setText(null);
                    this.getModel().deleteEntryData("littlekentryentity");
                    this.getView().getPageCache().remove("rowIndex");
                    break;
                }
                // Switching on with no cards adds one through the "littlek_newentry" operation and
                // shows the panels, so there is a card to edit.
                if (rows.size() == 0) {
                    //新增分录
                    this.getView().invokeOperation("littlek_newentry");
                    checkoutShow(Boolean.FALSE);
                }
                break;
            case KEY_RIGHTTITLE:
                this.getModel().setValue("title", model.getValue(KEY_RIGHTTITLE), this.getCurrentRowIndex());
                break;
            case KEY_RIGHTPOSITIONTYPE:
                // Only written when at least one card exists; with no rows there is no card at the
                // current index to receive the value.
                if (this.getModel().getEntryRowCount("littlekentryentity") > 0) {
                    this.getModel().setValue("positiontype",
                            model.getValue(KEY_RIGHTPOSITIONTYPE), this.getCurrentRowIndex());
                }
                break;
            case "content":
                // For each changed row, the stored content is converted from field keys to
                // captions and its HTML tags are stripped to fill the plain "displaytext" column;
                // the stored content itself is not changed.
                ChangeData[] changeSet = args.getChangeSet();
                for (ChangeData data : changeSet) {
                    int rowIndex = data.getRowIndex();
                    Object newValue = data.getNewValue();
                    String content = AdjApprovalLittleKHelper.transFieldKeyToCaption((String) newValue, Boolean.FALSE);
                    logger.info("trans field key to caption change ={}", content);
                    //移除标签
                    String displayValue = AdjApprLittleKCfgTplHelper.removeHtmlTag(content);
                    logger.info("content change ={}", displayValue);
                    this.getModel().setValue("displaytext", displayValue, rowIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        //默认隐藏显示
        Boolean islittlek = (Boolean) this.getModel().getValue("islittlek");
        // Reapplies the switch's visibility on load, shows the first card in the right panel, and
        // hides the panels when there are no cards.
        this.getView().setVisible(islittlek, "flexpanelap15");
        DynamicObjectCollection rows = this.getModel().getEntryEntity("littlekentryentity");
        if (rows.size() > 0) {
            this.cutoverRightPanel(0);
        }
        this.checkoutShow(rows.size() == 0);
        //控制右侧下拉框及标题必填
        TextEdit textEdit = this.getControl(KEY_RIGHTTITLE);
        // Title and position type are required on the right panel.
        textEdit.setMustInput(Boolean.TRUE);
        ComboEdit comboEdit = this.getControl(KEY_RIGHTPOSITIONTYPE);
        comboEdit.setMustInput(Boolean.TRUE);
        // With the switch off, any cards bound from saved data are deleted from the model.
        if (!islittlek) {
            this.getModel().deleteEntryData("littlekentryentity");
        }
        //显示标签转换
        for (DynamicObject row : rows) {
            String content = AdjApprovalLittleKHelper.transFieldKeyToCaption(row.getString("content"), Boolean.FALSE);
            //移除标签
            String displayValue = AdjApprLittleKCfgTplHelper.removeHtmlTag(content);
            logger.info("beforebind displayValue = {}", displayValue);
            row.set("displaytext", displayValue);
        }
    }

    /**
     * 中间卡片、右侧详情是否显示
     *
     * @param isShow
     */
    private void checkoutShow(Boolean isShow) {
        // The flag is inverted: TRUE hides the three panels and FALSE shows them; callers pass
        // TRUE when there are no cards.
        this.getView().setVisible(!isShow, "mainflexpanelap", "varflexpanelap2", "richtextflex");
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection littlekEntryEntity = dataEntity.getDynamicObjectCollection("littlekentryentity");
        // With no cards there is no row to receive the editor content, so the event is dropped.
        if (littlekEntryEntity.size() == 0) {
            return;
        }
        logger.info("customEvent eventArgs = {}", args.getEventArgs());
        String eventArgs = KDEncodeUtil.kdDecoding(args.getEventArgs());
        //展现值转换，存值时字段显示值转换为关键字
        String value = AdjApprovalLittleKHelper.transFieldKeyToCaption(eventArgs, Boolean.TRUE);
        logger.info("customEvent displayValue = {}", value);
        // The edited content goes to the row last clicked, or to row 0 if no row has been clicked
        // since the page opened or the cards last changed.
        int rowIndex = this.getCurrentRowIndex();
        this.getModel().setValue("content", value, rowIndex);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // Only the child items of the helper-built panel are sent, under id "varflexpanelap",
        // which fills that placeholder panel's contents at load.
        FlexPanelAp panelAp = AdjApprovalLittleKHelper.createTplVarFlexPlanAp();
        Map<String, Object> mapHead = new HashMap<>(2);
        mapHead.put("id", "varflexpanelap");
        mapHead.put("items", panelAp.createControl().get("items"));
        args.getItems().add(mapHead);
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        Map<String, String> varParamMap = AdjApprLittleKCfgTplHelper.createVarParamMap();
        // Variable labels exist only in the injected metadata, so a Label is built on demand for
        // each key in the variable map and wired to click.
        if (varParamMap.containsKey(key)) {
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.addClickListener(this);
            args.setControl(label);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "save":
            case "submit":
            case "changesave":
                // isGroupSortByPositionType shows its own error when it fails.
                boolean groupSortResult = this.isGroupSortByPositionType();
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("littlekentryentity");
                Boolean islittlek = (Boolean) this.getModel().getValue("islittlek");
                boolean littlekResult = islittlek && entryEntity.size() == 0;
                if (littlekResult) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请按要求设置卡片。",
                            "AdjApprLittleKCfgEdit_4", "swc-hcdm-formplugin"));
                }
                // Saving proceeds only when same-type cards are adjacent and the switch is not on
                // with zero cards; otherwise save, submit or changesave is cancelled.
                if (groupSortResult && !littlekResult) {
                    break;
                }
                args.setCancel(true);
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        Map<String, String> varParamMap = AdjApprLittleKCfgTplHelper.createVarParamMap();
        // A clicked variable label inserts the value mapped to its key into the right-panel
        // editor.
        if (varParamMap.containsKey(sControl.getKey())) {
            AdjConfirmHelper.setArgToContent(this.getView(),
                    varParamMap.get(sControl.getKey()), KEY_RIGHTCONTENT);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        CardEntry entryGrid = this.getControl("littlekentryentity");
        // The selected card indexes drive the checks below; a move is cancelled with a tip when
        // nothing is selected or a selected card is already at the edge.
        int[] rowIndexs = entryGrid.getSelectRows();
        switch (operationKey) {
            case "littlek_moveentryup":
                if (rowIndexs.length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一个卡片再进行操作。",
                            "AdjApprLittleKCfgEdit_0", "swc-hcdm-formplugin"), 3000);
                    evt.setCancel(true);
                    return;
                }
                // Example: with cards 0 to 3 and rows 0 and 2 selected, minRow is 0, so moving up
                // is refused.
                int minRow = Arrays.stream(rowIndexs).min().getAsInt();
                if (minRow <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中行为首个卡片，无法上移。",
                            "AdjApprLittleKCfgEdit_1", "swc-hcdm-formplugin"), 3000);
                    evt.setCancel(true);
                    return;
                }
                break;
            case "littlek_moveentrydown":
                if (rowIndexs.length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一个卡片再进行操作。",
                            "AdjApprLittleKCfgEdit_0", "swc-hcdm-formplugin"), 3000);
                    evt.setCancel(true);
                    return;
                }
                int rowCount = this.getModel().getEntryRowCount("littlekentryentity");
                int maxRow = Arrays.stream(rowIndexs).max().getAsInt();
                // Example: with four cards rowCount is 4, so selecting row 3 gives maxRow 3 >= 3
                // and moving down is refused.
                if (maxRow >= (rowCount - 1)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中卡片为最后一个，无法下移。",
                            "AdjApprLittleKCfgEdit_2", "swc-hcdm-formplugin"), 3000);
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取当前行的行号
     */
    private int getCurrentRowIndex() {
        // This reads the row index that entryRowClick caches. A blank cache means no click since
        // the page opened or the cards last changed, so the first card is used.
        String rowIndex = this.getView().getPageCache().get("rowIndex");
        if (StringUtils.isBlank(rowIndex)) {
            return 0;
        }
        return Integer.parseInt(rowIndex);
    }

    private void resetCurrentRow() {
        // Clearing the cache first makes getCurrentRowIndex return 0, matching the card that
        // cutoverRightPanel(0) loads, so panel edits go to the displayed card.
        this.getView().getPageCache().remove("rowIndex");
        if (this.getModel().getEntryRowCount("littlekentryentity") > 0) {
            this.cutoverRightPanel(0);
        }
    }

    private boolean isGroupSortByPositionType() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("littlekentryentity");
        // Cards are grouped by position type in entry order; within each group, consecutive cards
        // must have seq values that differ by exactly 1.
        Map<String, List<DynamicObject>> collect = rows.stream()
                .collect(Collectors.groupingBy(dy -> dy.getString("positiontype")));
        for (Map.Entry<String, List<DynamicObject>> coll : collect.entrySet()) {
            List<DynamicObject> valueList = coll.getValue();
            for (int i = 0; i < valueList.size(); i++) {
                if (i > 0) {
                    int preSeq = valueList.get(i - 1).getInt("seq");
                    int curSeq = valueList.get(i).getInt("seq");
                    // Example: types A, A, B with seq 1, 2, 3 pass; A, B, A puts seq 1 and 3 in
                    // group A, a difference of 2, so an error is shown and false returned.
                    if (Math.abs(preSeq - curSeq) != 1) {
                        this.getView().showErrorNotification(ResManager.loadKDString("相同“定位类型”的卡片必须相邻，请调整。",
                                "AdjApprLittleKCfgEdit_3", "swc-hcdm-formplugin"));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 右侧面板切换
     *
     * @param row
     */
    private void cutoverRightPanel(int row) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("littlekentryentity");
        // row must be a valid index; callers pass a clicked row, or 0 only after checking that
        // rows exist.
        DynamicObject data = rows.get(row);
        String title = data.getString("title");
        String positionType = data.getString("positiontype");
        // The stored keys are converted to captions before the content is shown in the editor.
        String content = AdjApprovalLittleKHelper.transFieldKeyToCaption(data.getString("content"), Boolean.FALSE);
        this.getModel().setValue(KEY_RIGHTTITLE, title);
        this.getModel().setValue(KEY_RIGHTPOSITIONTYPE, positionType);
        RichTextEditor richTextEditor = this.getView().getControl(KEY_RIGHTCONTENT);
        richTextEditor.setText(content);
    }
}
