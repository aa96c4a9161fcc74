/*
 * Drives a form that revises existing salary decision and adjustment records, or adds new ones for
 * a single salary adjustment file. All of them are held as rows of the revisionentry grid, and the
 * type custom parameter picks the page mode. On a revise page, the selected record and person
 * objects are copied into rows before binding. After that, each edit of a row field is routed by
 * the row's attribution type to a decision or an adjustment recalculation chain, which hands
 * standard matching and amount arithmetic to static helpers. Cell enablement is rebuilt per row by
 * merging lock maps from rule configurations, standard-table property settings and helpers.
 * Per-row, per-field flags in entryFieldChangeBitMap stop recalculations from re-triggering one
 * another. Saving runs a currency check and then an over-standard check, and either can cancel the
 * save and re-issue it through a confirm callback that carries option flags.
 */
package kd.swc.hcdm.formplugin.decadjrecordrevision;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.adjapprbill.enums.OverStandardTypeEnum;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.decadjrecordrevision.DecAdjRecordRevisionHelper;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.enums.EventTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 定调薪记录修订页面
 */
public class DecAdjRecordRevisionFormPlugin extends AbstractFormPlugin implements EntryGridBindDataListener, HyperLinkClickListener, BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(DecAdjRecordRevisionFormPlugin.class);

    /**
     * Option variable set on a save that is re-issued after the user accepts the currency confirm;
     * when it is present, validateCurrency skips the currency scan on that pass.
     */
    private static final String CALLBACK_INVOKE_CURRENCY = "callback_invoke_currency";
    /**
     * Option variable set on a save re-issued from the over-standard confirm. When it is present,
     * validateIsOverStandard stops asking about rows that may exceed the standard, but rows that
     * must not exceed it still block the save.
     */
    private static final String CALLBACK_INVOKE_OVERSTANDARD = "callback_invoke_overstandard";
    /**
     * Page-cache key that holds the key of an add-row operation in progress. While it reads
     * newentry, afterAddRow skips its own row initialisation; afterDoOperation then initialises
     * the row and removes the key.
     */
    private static final String REVISION_OP_CACHEKEY = "revision_op_cachekey";
    /**
     * Operate key of the save. beforeDoOperation validates it, afterDoOperation reports its
     * result, and confirmCallBack re-invokes the save by the same literal.
     */
    private static final String OP_SAVE = "donothing_save";

    /**
     * Callback id of the over-standard confirm; when the confirm is accepted, confirmCallBack
     * re-issues the save with both skip flags.
     */
    private static final String CALLBACKID_NOEXCESSCONTROL = "callbackid_noexcesscontrol";

    /**
     * Records which fields have already run their recalculation in each row: row index maps to
     * field key, which maps to a flag that setChangeFlagToTrue sets and getChangeFlag reads.
     * Nothing in this class clears a flag, so once set it stays set for the life of this plugin
     * instance. As a result, the guarded handlers run their calculation only on the first change
     * of that field in that row.
     */
    private final Map<Integer, Map<String, AtomicBoolean>> entryFieldChangeBitMap = Maps.newConcurrentMap();

    // 保存前需要改写为boid/vid的字段
    private final String[] saveBoidFieldArr = {"company_p"};
    /**
     * Reference fields that saveHisDataToVersion rewrites to the sourcevid of the referenced
     * object, but only when that object is the current version; company_p in the array above is
     * rewritten to the boid instead.
     */
    private final String[] saveVidFieldArr = {"adminorg_p", "assoadminorg_p", "job_p", "position_p", "stdposition_p", "jobseq_p",
            "jobfamily_p", "jobclass_p", "projectteam_p"};
    /**
     * Every cell that initCellLock disables on a row. It is used for rows that have no adjustment
     * reason yet, so nothing can be edited before a type is chosen; rows with a reason get their
     * enablement from the rule-based merge instead.
     */
    private final String[] cells = {"standarditem_r", "frequency_r", "grade_r", "rank_r", "amountstdrange_r", "amountstdrangedisplay", "calctype_r", "currency_r",
            "suggestminrange_r", "suggestmaxrange_r", "suggestminamount_r", "suggestmaxamount_r",
            "actualrange_r", "actualamount_r", "amount_r", "overstandardtype_r", "issend_r", "salarypercent_r", "salaryseeprate_r",
            "org_p", "country_p", "empgroup_p", "depcytype_p", "company_p", "adminorg_p", "assoadminorg_p", "job_p", "position_p", "stdposition_p", "joblevel_p", "jobgrade_p",
            "laborreltype_p", "laborrelstatus_p", "contrworkloc_p", "baselocation_r", "entrydate_p", "realregulardate_p", "jobscm_p", "jobseq_p",
            "jobfamily_p", "jobclass_p", "projectteam_p", "postype_p", "departmenttype_p", "admindivision_p",
            "workplace_p", "industrytype_p", "operationequal_p", "eocpquallevel_p", "protitle_p", "protitlelevel_p", "protitletype_p",
            "pocpquallevel_p", "ocpqual_p", "schooltype_p", "diploma_p", "religion_p", "nationality_p",
            "hiscompanyname_p", "hisadminorgname_p", "hisjobname_p",
            "isprobation_r", "probationtime_r", "perprobationtime_r", "bsed_r", "bsled_r", "datastatus_r", "reason_r",
            "remark_r", "revreason", "needpush_r", "empnumber_p", "personname_p"};

    /**
     * Columns hidden on every bind and revealed by the showallcolumns toolbar item. needpush_r,
     * empnumber_p and personname_p are also in alwaysHiddenColumns, which is hidden after this
     * list, so those three stay hidden even after showallcolumns.
     */
    private final String[] defaultHiddenColumns = {"salaystructure_p", "amountstdrangedisplay", "suggestminrange_r", "suggestmaxrange_r",
            "suggestminamount_r", "suggestmaxamount_r", "overstandardtype_r", "issend_r", "salarypercent_r", "salaryseeprate_r",
            "groupap2", "isprobation_r", "probationtime_r", "perprobationtime_r", "reason_r", "remark_r", "datasource_r", "creator_r",
            "createtime_r", "modifier_r", "modifytime_r", "initbatch_r", "initstatus_r", "initdatasource_r",
            "hiscompanyname_p", "hisadminorgname_p", "hisjobname_p", "needpush_r", "empnumber_p", "personname_p"};

    /**
     * Columns hidden on bind and hidden again each time showallcolumns runs, so no toolbar action
     * shows them; many of them hold standard-table and logic values that the helpers write and
     * read.
     */
    private final String[] alwaysHiddenColumns = {"needpush_r", "empnumber_p", "personname_p", "salarystd_r", "coefficient_r", "intervalmin_r", "intervalmax_r", "salargrel_r", "amountstdrange_r",
            "salaryadjfile_r", "salaryadjfilevid_r", "stdscm_p", "bussinessid_r", "depemp_p",
            "amountlogic", "stdcurrency", "stdmiddlevalue", "excesscontrol", "ismatchgraderank", "matchstrategy",
            "lastrecord", "amountlast", "thisrecord", "thisperson"};

    /**
     * Columns shown only while at least one row's attribution type code is "2";
     * hiddenAdjShowColumns also clears these values on every other row.
     */
    private final String[] adjShowColumns = {"calctype_r", "actualrange_r", "actualamount_r"};

    /**
     * Columns hidden on any page that is not a revise page, both on bind and, on an add-new page,
     * again after showallcolumns.
     */
    private final String[] addNewPageMustHiddenColumns = {"revreason", "initbatch_r", "initstatus_r", "initdatasource_r",
            "hiscompanyname_p", "hisadminorgname_p", "hisjobname_p"};

    // 防多次触发
    private AtomicBoolean isPropertyChanged = new AtomicBoolean();

    /**
     * Registers this plugin as the grid's data-bind listener, so entryGridBindData can reset cell
     * enablement every time rows are bound. It also writes the two BOS.setRowDataByNumber
     * page-cache switches before any data arrives, and renders the hint panel.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("revisionentry");
        entryGrid.addDataBindListener(this);
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
        this.getView().getPageCache().put("BOS.setRowDataByNumberDisable", "true");
        initTips();
    }

    /**
     * Shows the hint panel that matches the page mode: hintap1 on an add-new page and hintap on a
     * revise page, with the other panel hidden. When tips are visible, it pushes the number and
     * content passed by the caller into the chosen panel as a client field property.
     */
    private void initTips() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Boolean tipsVisible = (Boolean) formShowParameter.getCustomParam("tipsvisible");
        String fieldKey = "";

        if (isAddNew()) {
            this.getView().setVisible(tipsVisible, "hintap1");
            this.getView().setVisible(Boolean.FALSE, "hintap");
            fieldKey = "hintap1";
        } else if (isRevise()) {
            this.getView().setVisible(Boolean.FALSE, "hintap1");
            this.getView().setVisible(tipsVisible,"hintap");
            fieldKey = "hintap";
        }

        if (tipsVisible) {
            String tipsContent = (String) formShowParameter.getCustomParam("tipscontent");
            String tipsNo = (String) formShowParameter.getCustomParam("tipsno");

            // 英文环境下去掉提示内容的中间段
            if ("hintap".equals(fieldKey) && Lang.en_US.equals(RequestContext.get().getLang()) && tipsContent != null) {
                // Content is expected as three parts separated by '#'. In English only the first
                // part, minus its last character, and the third part are kept; for example
                // "Note:#middle#end" becomes "Noteend". Content of any other shape, or whose first
                // part has two or fewer characters, is left whole.
                String[] split = tipsContent.split("#");
                if (split != null && split.length == 3 && split[0].length() > 2) {
                    tipsContent = split[0].substring(0, split[0].length() - 1) + split[2];
                }
            }

            // The client receives a two-entry map under the v property: no carries the tips number
            // and content carries the text, shortened or not.
            Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
            map.put("no", tipsNo);
            map.put("content", tipsContent);

            IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
            viewProxy.setFieldProperty(fieldKey, "v", map);
        }
    }

    /**
     * Adds this plugin as the F7 listener of every base-data column in revisionentry, so all
     * pickers go through beforeF7Select. It is also added as the click listener of
     * advcontoolbarap, which is how showallcolumns reaches itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        registerF7ListenerForEntry("revisionentry");
        Toolbar toolbar = (Toolbar) this.getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);
    }

    /**
     * Runs before binding so that rows loaded for a revise page are already in the model when the
     * grid binds, and entryGridBindData and afterBindData both see them.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(Boolean.FALSE, "advconap1");
        if (isRevise()) {
            // 初始化被修订数据
            this.initRevisedData();
        }
    }

    /**
     * For rows added by any operation other than newentry, fills each new row from the adjustment
     * file and copies the adjustment reason of the row just above the first added row. newentry
     * rows are left alone here because afterDoOperation initialises them once the operation
     * completes, which REVISION_OP_CACHEKEY signals.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs afterAddRowEventArgs) {
        RowDataEntity[] rowDataEntities = afterAddRowEventArgs.getRowDataEntities();
        DynamicObjectCollection revisionEntry = this.getModel().getEntryEntity("revisionentry");
        int parentRowIndex = rowDataEntities[0].getRowIndex();
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        String operateKey = swcPageCache.get(REVISION_OP_CACHEKEY, String.class);
        for (RowDataEntity dataEntity : rowDataEntities) {
            int rowIndex = dataEntity.getRowIndex();
            if (!"newentry".equals(operateKey)) {
                this.initEntryValue(rowIndex);
                // Example: when rows are added starting at index 3, every added row copies
                // salaryadjrsn_r from the row at index 2; the source row is the same for the whole
                // batch.
                DynamicObject entry = (DynamicObject) revisionEntry.get(parentRowIndex - 1);
                this.getModel().setValue("salaryadjrsn_r", entry.get("salaryadjrsn_r"), rowIndex);
            }
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        // On each bind, rows are split by whether they have an adjustment reason. Rows without one
        // get every key in cells disabled, and rows with one get their enablement rebuilt from the
        // rule merge. Row indexes come from seq minus one because seq is one-based, and an empty
        // grid does nothing.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("revisionentry");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        int[] adjTypeIsNullRowIndexArray = entryEntity.stream()
                .filter(entry -> entry.getDynamicObject("salaryadjrsn_r") == null)
                .mapToInt(entry -> entry.getInt("seq") - 1).toArray();
        int[] adjTypeIsNotNullRowIndexArray = entryEntity.stream()
                .filter(entry -> entry.getDynamicObject("salaryadjrsn_r") != null)
                .mapToInt(entry -> entry.getInt("seq") - 1).toArray();
        initCellLock(adjTypeIsNullRowIndexArray);
        setEntryRowStyleForRowIndexes(adjTypeIsNotNullRowIndexArray);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Revise pages rebuild enablement for every row after binding. Column visibility is then
        // set in a fixed order: mode-specific hiding, defaultHiddenColumns, alwaysHiddenColumns,
        // and finally the adjustment-only columns, whose visibility depends on the row types.
        super.afterBindData(e);
        if (isRevise()) {
            int[] rowIndexes = getModel().getEntryEntity("revisionentry")
                    .stream().mapToInt(dy -> dy.getInt("seq") - 1).toArray();
            // 调整数据显示
            setEntryRowStyleForRowIndexes(rowIndexes);
        }
        if (isAddNew()) {
            // On an add-new page, the advconap caption is replaced by the same localized resource
            // under each of the three locale keys.
            Map<String, Object> text = new HashMap<>();
            Map<String, Object> text1 = new HashMap<>();
            text.put("zh_CN", ResManager.loadKDString("新增定调薪数据", "DecAdjRecordRevisionFormPlugin_4", "swc-hcdm-formplugin",
                    new Object[0]));
            text.put("en_US", ResManager.loadKDString("新增定调薪数据", "DecAdjRecordRevisionFormPlugin_4", "swc-hcdm-formplugin",
                    new Object[0]));
            text.put("zh_TW", ResManager.loadKDString("新增定调薪数据", "DecAdjRecordRevisionFormPlugin_4", "swc-hcdm-formplugin",
                    new Object[0]));
            text1.put("text", text);
            this.getView().updateControlMetadata("advconap", text1);
        }
        // 新增分录按钮与删除按钮修订时隐藏
        if (this.isRevise()) {
            // Revise pages work on exactly the loaded rows, so adding, deleting and moving rows is
            // hidden; every other page hides the revise-only and history columns instead.
            this.getView().setVisible(Boolean.FALSE, "newentry", "deleteentry", "moveup", "movedown");
        } else {
            this.getView().setVisible(Boolean.FALSE, addNewPageMustHiddenColumns);
        }
        this.getView().setVisible(Boolean.FALSE, defaultHiddenColumns);
        this.getView().setVisible(Boolean.FALSE, alwaysHiddenColumns);
        this.hiddenAdjShowColumns();
    }

    private void setEntryRowStyleForRowIndexes(int[] rowIndexes) {
        // Builds three per-row lock maps (the rule-based map from changeEntryStyle, then grade and
        // rank locks, then frequency locks) and applies them together. The merge takes them in
        // this list order with putAll, so for a field present in more than one map the later map
        // decides. For example, a field the rules enable but the frequency helper marks FALSE ends
        // up disabled.
        Map<Integer, Map<String, Boolean>> fieldKeyLockStatusMap0 = this.changeEntryStyle(rowIndexes);
        logger.info("changeEntryStyle fieldKeyLockStatusMap0 is {}", fieldKeyLockStatusMap0);
        Map<Integer, Map<String, Boolean>> fieldKeyLockStatusMap1 = DecAdjRecordRevisionFormPluginHelper
                .setAllEntryRowGradeAndRankColumnLock(rowIndexes, this.getView(), this.getModel());
        logger.info("changeEntryStyle fieldKeyLockStatusMap1 is {}", fieldKeyLockStatusMap1);
        Map<Integer, Map<String, Boolean>> fieldKeyLockStatusMap2 = DecAdjRecordRevisionFormPluginHelper
                .setFrequencyEntryColumnLock(rowIndexes, this.getView(), this.getModel());
        logger.info("changeEntryStyle fieldKeyLockStatusMap2 is {}", fieldKeyLockStatusMap2);
        this.setEnableByFieldKeyLockStatusMap(Lists.newArrayList(fieldKeyLockStatusMap0, fieldKeyLockStatusMap1, fieldKeyLockStatusMap2));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // showallcolumns reveals defaultHiddenColumns and then hides again the sets that must stay
        // hidden. The re-hiding has to come after the reveal because some keys are in both lists,
        // and the grid is refreshed at the end so the changes appear.
        String itemKey = evt.getItemKey();
        if ("showallcolumns".equals(itemKey)) {
            this.getView().setVisible(Boolean.TRUE, defaultHiddenColumns);
            this.getView().setVisible(Boolean.FALSE, alwaysHiddenColumns);
            this.hiddenAdjShowColumns();
            if (isAddNew()) {
                this.getView().setVisible(Boolean.FALSE, addNewPageMustHiddenColumns);
            }
            this.getView().updateView("revisionentry");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The save is handled in this order: an empty grid is rejected, history references are
        // rewritten, the page mode is passed to the operation as the type variable, and the
        // currency check runs. The over-standard check runs only when the currency check did not
        // cancel.
        FormOperate fo = (FormOperate) args.getSource();
        String operateKey = fo.getOperateKey();
        // When the permission helper returns true, the operation is cancelled before any
        // operation-specific handling, so neither the add-row cache key nor the save checks are
        // applied.
        if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), false)) {
            args.setCancel(true);
            return;
        }
        if ("newentry".equals(operateKey)) {
            // Recorded so that afterAddRow, which fires during this operation, knows not to
            // initialise the new row itself.
            SWCPageCache swcPageCache = new SWCPageCache(this.getView());
            swcPageCache.put(REVISION_OP_CACHEKEY, operateKey);
        }
        if (OP_SAVE.equals(operateKey)) {
            DynamicObjectCollection revisionEntry = this.getModel().getEntryEntity("revisionentry");
            // An empty grid cannot be saved; only the tip is shown and none of the steps below
            // run.
            if (CollectionUtils.isEmpty(revisionEntry)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写定调薪数据。", "DecAdjRecordRevisionFormPlugin_14", "swc-hcdm-formplugin",
                        new Object[0]));
                return;
            }
            // Runs before the validations below, so the rewritten references are already in the
            // model even when a confirm or error later cancels this save.
            this.saveHisDataToVersion();
            if (this.isAddNew()) {
                fo.getOption().setVariableValue("type", "addnew");
            } else if (this.isRevise()) {
                fo.getOption().setVariableValue("type", "revise");
            }
            if (!this.validateCurrency(args, fo, revisionEntry)) {
                this.validateIsOverStandard(args, fo, revisionEntry);
            }
        }
    }

    private boolean validateCurrency(BeforeDoOperationEventArgs args, FormOperate fo, DynamicObjectCollection revisionEntry) {
        // Returns true when it cancelled the save. Unless the option carries
        // CALLBACK_INVOKE_CURRENCY, rows are scanned in order; at the first row whose standard
        // table has a currency different from the row currency, the save is cancelled and an
        // OK/Cancel confirm with callback id save is shown, and later rows are not examined. A row
        // without a standard table (currency id 0) never triggers the confirm.
        OperateOption option = fo.getOption();
        RefObject<String> refObject = new RefObject<>();
        boolean hasFlag = option.tryGetVariableValue(CALLBACK_INVOKE_CURRENCY, refObject);
        // 保存校验——币种校验
        if (!hasFlag) {
            for (DynamicObject entry : revisionEntry) {
                long currencyId = entry.getLong("currency_r.id");
                long salaryStdCurrencyId = entry.getLong("salarystd_r.currency.id");
                String attributionType = entry.getString("salaryadjrsn_r.attributiontype");
                if (salaryStdCurrencyId != 0 && currencyId != salaryStdCurrencyId) {
                    args.setCancel(true);
                    String msg = ResManager.loadKDString("薪酬标准表币种与{0}币种不一致，金额将按薪酬标准表币种进行计算。",
                            "DecAdjRecordRevisionFormPlugin_15", "swc-hcdm-formplugin", new Object[0]);

                    // The message names the attribution type: the adjustment or the decision
                    // wording fills the placeholder. A row with no attribution type gets a prompt
                    // to fill in the type instead, shown in the same confirm.
                    String flag = "";
                    if (SWCObjectUtils.isEmpty(attributionType)) {
                        msg = ResManager.loadKDString("请按要求填写“定调薪类型”。", "DecAdjRecordRevisionFormPlugin_7",
                                "swc-hcdm-formplugin", new Object[0]);
                    } else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
                        flag = ResManager.loadKDString("调薪", "DecAdjRecordRevisionFormPlugin_6", "swc-hcdm-formplugin", new Object[0]);
                        msg = MessageFormat.format(msg, flag);
                    } else if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                        flag = ResManager.loadKDString("定薪", "DecAdjRecordRevisionFormPlugin_5", "swc-hcdm-formplugin", new Object[0]);
                        msg = MessageFormat.format(msg, flag);
                    }
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("save", this));
                    return args.isCancel();
                }
            }
        }
        return args.isCancel();
    }

    private void validateIsOverStandard(BeforeDoOperationEventArgs args, FormOperate fo, DynamicObjectCollection revisionEntry) {
        // Rows without a standard item are skipped. A row whose excess control forbids exceeding
        // and whose over-standard type is below or above the limit yields a blocking message; a
        // row that allows excess with the same over-standard types yields a confirm message
        // instead. Blocking messages take priority and either way cancel the save. Confirm
        // messages are shown only when there are no blocking messages and the option lacks
        // CALLBACK_INVOKE_OVERSTANDARD; they are joined by CRLF into one confirm.
        List<String> excErrorMsgList = Lists.newArrayListWithExpectedSize(10);
        List<String> noExcErrorMsgList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject entryDy : revisionEntry) {
            String excessControl = entryDy.getString("excesscontrol");
            String overStandardType = entryDy.getString("overstandardtype_r");
            DynamicObject standardItemDyObj = entryDy.getDynamicObject("standarditem_r");
            if (standardItemDyObj == null) {
                continue;
            }
            String standardItemName = standardItemDyObj.getString("name");
            String name = entryDy.getString("personname_p");
            String number = entryDy.getString("empnumber_p");
            // 不可超标：超标时报错
            if (ExcessControlEnum.CANNOT_EXCCONTROL.getCode().equals(excessControl)
                    && (OverStandardTypeEnum.BELOW_LIMIT.getCode().equals(overStandardType)
                    || OverStandardTypeEnum.UPPER_LIMIT.getCode().equals(overStandardType))) {
                String errorMsg = String.format(Locale.ROOT,
                        ResManager.loadKDString("%1$s（%2$s）：%3$s的金额超标准，请调整。", "DecAdjRecordRevisionFormPlugin_8",
                                "swc-hcdm-formplugin", new Object[0]), name, number, standardItemName);
                excErrorMsgList.add(errorMsg);
            }
            // 可超标：超标时需确认
            else if (ExcessControlEnum.CAN_EXCCONTROL.getCode().equals(excessControl)
                    && (OverStandardTypeEnum.BELOW_LIMIT.getCode().equals(overStandardType)
                    || OverStandardTypeEnum.UPPER_LIMIT.getCode().equals(overStandardType))) {
                String errorMsg = String.format(Locale.ROOT,
                        ResManager.loadKDString("%1$s（%2$s）：%3$s的金额超标准。", "DecAdjRecordRevisionFormPlugin_9",
                                "swc-hcdm-formplugin", new Object[0]), name, number, standardItemName);
                noExcErrorMsgList.add(errorMsg);
            }
        }

        // A single blocking message is shown as an error notification; two or more open an
        // operation-result form. Example: two rows that must not exceed the standard and are both
        // above the limit give a list of two, so the form opens rather than a notification.
        if (excErrorMsgList.size() == 1) {
            this.getView().showErrorNotification(excErrorMsgList.get(0));
            args.setCancel(true);
            return;
        }
        if (excErrorMsgList.size() > 1) {
            String content = ResManager.loadKDString("定调薪项目已超标准。", "DecAdjRecordRevisionFormPlugin_10", "swc-hcdm-formplugin",
                    new Object[0]);
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(fo.getOperateName().getLocaleValue(),
                    content, excErrorMsgList);
            this.getView().showForm(parameters);
            args.setCancel(true);
            return;
        }

        if (noExcErrorMsgList.size() >= 1) {
            OperateOption option = fo.getOption();
            RefObject<String> refObject = new RefObject<>();
            boolean hasFlag = option.tryGetVariableValue(CALLBACK_INVOKE_OVERSTANDARD, refObject);
            if (!hasFlag) {
                args.setCancel(true);
                String title = ResManager.loadKDString("定调薪项目已超标准，是否继续？", "DecAdjRecordRevisionFormPlugin_11",
                        "swc-hcdm-formplugin", new Object[0]);
                this.getView().showConfirm(title, StringUtils.join(noExcErrorMsgList.toArray(), "\r\n"),
                        MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACKID_NOEXCESSCONTROL));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // After rows are deleted, the adjustment-only column visibility is recomputed, since
            // the deleted rows may have been the only ones with that type.
            case "deleteentry":
                hiddenAdjShowColumns();
                break;
            case "newentry":
                DynamicObjectCollection revisionEntry = this.getModel().getEntryEntity("revisionentry");
                // newentry appends at the end, so the new row has the last index. It is filled
                // from the adjustment file and fully locked until a type is chosen. The cache key
                // set in beforeDoOperation is then removed, so later row additions initialise
                // themselves in afterAddRow.
                int newEntry = revisionEntry.size() - 1;
                initEntryValue(newEntry);
                this.initCellLock(new int[]{newEntry});
                // 清理缓存
                SWCPageCache swcPageCache = new SWCPageCache(this.getView());
                swcPageCache.remove(REVISION_OP_CACHEKEY);
                break;
            case OP_SAVE:
                // 保存成功后关闭窗口
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                // On success, the notification and a sendFormAction go to the parent of the parent
                // view before this form invokes close.
                if (operationResult.isSuccess()) {
                    this.getView().getParentView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DecAdjRecordRevisionFormPlugin_2", "swc-hcdm-formplugin",
                            new Object[0]));
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    this.getView().invokeOperation("close");
                } else {
                    // The framework's own message is suppressed and rebuilt here. Validation and
                    // error messages are de-duplicated; several are shown in an operation-result
                    // form, a single one as a notification on the parent view, and when there are
                    // none the overall operation message is used.
                    operationResult.setShowMessage(false);
                    List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                    // 提取message
                    List<String> errorMessageList = allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
                    logger.info("DecAdjRecordRevisionFormPlugin origin errorMessageList is {}", errorMessageList);
                    logger.info("DecAdjRecordRevisionFormPlugin operationResult.getMessage() is {}", operationResult.getMessage());
                    errorMessageList = errorMessageList.stream().distinct().collect(Collectors.toList());
                    if (errorMessageList.size() > 1) {
                        String title = ResManager.loadKDString("操作失败", "DecAdjRecordRevisionFormPlugin_13", "swc-hcdm-formplugin", new Object[0]);
                        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
                        LocaleString operateName = formOperate.getOperateName();
                        FormShowParameter resultParameter = SWCShowFormServiceHelper.getOperationResultParameter(operateName.getLocaleValue(), title,
                                errorMessageList);
                        this.getView().showForm(resultParameter);
                        this.getView().sendFormAction(this.getView().getParentView());
                    } else if (errorMessageList.size() == 1) {
                        this.getView().getParentView().showErrorNotification(errorMessageList.get(0));
                        this.getView().sendFormAction(this.getView().getParentView());
                    } else {// 没有明细提示时，使用操作结果的提示语
                        this.getView().getParentView().showErrorNotification(operationResult.getMessage());
                        this.getView().sendFormAction(this.getView().getParentView());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Dispatches the three confirms this form raises, by callback id. CHANGE_SALARYADJRSN
        // applies or rolls back a type change, using the old value, new value and row list that
        // showChangeSalaryAdjRsnConfirm serialised to the page cache. save and
        // CALLBACKID_NOEXCESSCONTROL re-issue the save with option flags, so the matching checks
        // skip their confirm on the next pass.
        MessageBoxResult result = event.getResult();
        IPageCache pageCache = this.getPageCache();
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case "CHANGE_SALARYADJRSN":
                if (MessageBoxResult.Yes.equals(result)) {
                    // Accepting applies the new type: the cache keys are cleared first, then
                    // setNewSalaryAdjRsn clears the rows, relocks them and gives them a
                    // calculation method.
                    String newSalaryAdjRsnStr = pageCache.get("newSalaryAdjRsn");
                    String rowIndexesStr = pageCache.get("rowIndexes");
                    pageCache.remove("newSalaryAdjRsn");
                    pageCache.remove("oldSalaryAdjRsn");
                    pageCache.remove("rowIndexes");

                    DynamicObject newSalaryAdjRsnDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(newSalaryAdjRsnStr);
                    List<Integer> rowIndexesList = (List<Integer>) SerializationUtils.deSerializeFromBase64(rowIndexesStr);
                    int[] rowIndexes = rowIndexesList.stream().mapToInt(Integer::intValue).toArray();
                    this.setNewSalaryAdjRsn(rowIndexes, newSalaryAdjRsnDy);
                } else {
                    // Declining restores the old type on each row. The writes are wrapped in
                    // beginInit and endInit so the restore is made as an initialisation write, and
                    // each cell is refreshed explicitly. When no old value is cached, the method
                    // returns before cleanup and before the column visibility update.
                    String oldDyStr = pageCache.get("oldSalaryAdjRsn");
                    String rowIndexesStr = pageCache.get("rowIndexes");
                    if (Strings.isNullOrEmpty(oldDyStr)) {
                        return;
                    }
                    DynamicObject oldDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(oldDyStr);
                    List<Integer> rowIndexesList = (List<Integer>) SerializationUtils.deSerializeFromBase64(rowIndexesStr);

                    AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                    model.beginInit();
                    for (Integer rowIndex : rowIndexesList) {
                        this.getModel().setValue("salaryadjrsn_r", oldDy, rowIndex);
                        this.getView().updateView("salaryadjrsn_r", rowIndex);
                    }
                    model.endInit();
                    pageCache.remove("newSalaryAdjRsn");
                    pageCache.remove("oldSalaryAdjRsn");
                    pageCache.remove("rowIndexes");
                }
                this.hiddenAdjShowColumns();
                break;
            case "save":
                if (MessageBoxResult.Yes.equals(result)) {
                    // The flag makes validateCurrency skip on the re-run. Before that, setCurrency
                    // overwrites each row's currency with its standard table's currency, so the
                    // mismatch is gone; the over-standard check still runs on that pass.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue(CALLBACK_INVOKE_CURRENCY, Boolean.TRUE.toString());
                    this.setCurrency();
                    this.getView().invokeOperation("donothing_save", option);
                }
                break;
            case CALLBACKID_NOEXCESSCONTROL:
                if (MessageBoxResult.Yes.equals(result)) {
                    // Both flags are set so that neither check shows its confirm on the re-run.
                    // Rows that must not exceed the standard are still collected before the flag
                    // is read, so they still block the save.
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(CALLBACK_INVOKE_OVERSTANDARD, Boolean.TRUE.toString());
                    operateOption.setVariableValue(CALLBACK_INVOKE_CURRENCY, Boolean.TRUE.toString());
                    this.getView().invokeOperation("donothing_save", operateOption);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the first ChangeData is used, so each call recalculates one row. Any field other
        // than salaryadjrsn_r is routed by the row's attribution type: the decision type goes to
        // calDataAfterDecChange, and every other value, including an empty type, goes to
        // calDataAfterAdjChange.
        String propertyName = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        int[] rowIndexes = {rowIndex};

        // 定调薪类型变更
        if ("salaryadjrsn_r".equals(propertyName)) {
            // The flag is held only while a type change is handled, so a nested salaryadjrsn_r
            // change fired during that handling just returns.
            if (isPropertyChanged.compareAndSet(false, true)) {
                try {
                IDataModel model = getModel();
                DynamicObjectCollection itemEntry = model.getEntryEntity("revisionentry");
                // The helper receives every row, not only the changed one; a non-empty message
                // means the new value is refused and the old value from the change set is put
                // back.
                String msg = DecAdjRecordRevisionHelper.validateAttributionType(itemEntry);
                if (!StringUtils.isEmpty(msg)) {
                    this.getView().showErrorNotification(msg);
                    // The restore is written between beginInit and endInit so it is not handled as
                    // a new type change, and the cell is refreshed explicitly afterwards.
                    model.beginInit();
                    model.setValue("salaryadjrsn_r", changeSet[0].getOldValue(), rowIndex);
                    model.endInit();
                    this.getView().updateView("salaryadjrsn_r", rowIndex);
                } else {
                    this.showChangeSalaryAdjRsnConfirm(args);
                }
                } finally {
                    isPropertyChanged.set(false);
                }
            }
            return;
        }

        if (AdjAttributionType.DECATTRTYPE.getCode()
                .equals(
                        DecAdjRecordRevisionFormPluginHelper.getAttributionType(rowIndexes[0], this.getModel())
                )
        ) {
            calDataAfterDecChange(propertyName, rowIndexes);
        } else {
            calDataAfterAdjChange(propertyName, rowIndexes);
        }
        if (!"bsed_r".equals(propertyName) && "bsled_r".equals(propertyName)) {
        }
        if ("salarystd_r".equals(propertyName)) {
        }
    }


    @Override
    public void beforeSetItemValue(BeforeSetItemValueEventArgs beforeSetItemValueEventArgs) {
        // 粘贴时不触发propertyChange,在beforeSetValue里设置相关引用关系
        IDataEntityProperty property = beforeSetItemValueEventArgs.getProperty();
        // For grade, rank and standard item, the helpers add their filters to the pasted value;
        // other columns are not touched here.
        String propertyName = property.getName();
        if ("grade_r".equals(propertyName) || "rank_r".equals(propertyName)) {
            DecAdjRecordRevisionFormPluginHelper.addFilterWhenCopyAndPasteGradeAndRank(beforeSetItemValueEventArgs);
        }
        if ("standarditem_r".equals(propertyName)) {
            DecAdjRecordRevisionFormPluginHelper.addFilterWhenCopyAndPasteStandardItem(beforeSetItemValueEventArgs);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The standard item picker is built from the salary standard scheme of the adjustment file
        // named by the key_custom_param_fileid custom parameter, and the grade, rank, org and
        // empgroup pickers get helper filters. Any other base-data column is filtered only when
        // its row has a standard table, through the field contrast map.
        String fieldKey = evt.getProperty().getName();
        if ("standarditem_r".equals(fieldKey)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String fileId = (String) formShowParameter.getCustomParam("key_custom_param_fileid");
            // The file id arrives as a string custom parameter and is parsed here. The adjustment
            // file supplies the stdscm id used to load the scheme together with its entry rows.
            Long adjFileId = Long.valueOf(fileId);
            DynamicObject adjFileObj = SalaryAdjFileServiceHelper.queryAdjFileInfoByFileId(adjFileId);
            SWCDataServiceHelper stdscmHelper = new SWCDataServiceHelper("hcdm_stdscm");
            QFilter qFilter = new QFilter("id", "in", adjFileObj.getLong("stdscm.id"));
            DynamicObject stdscmDyObj = stdscmHelper.queryOne("id,name,boid,salaystructure,sourcevid,"
                    + "entryentity,entryentity.salstructurent,entryentity.salstructurent,entryentity.standarditem,entryentity.salarystandard,"
                    + "entryentity.coefficienttabent", new QFilter[]{qFilter});
            DecAdjRecordRevisionFormPluginHelper.showStandardItemF7Select(evt, this.getView(), isRevise(), stdscmDyObj);
            return;
        }

        if ("grade_r".equals(fieldKey)) {
            DecAdjRecordRevisionFormPluginHelper.beforeF7SelectEntryGrade(evt, this.getView());
            return;
        }

        if ("rank_r".equals(fieldKey)) {
            DecAdjRecordRevisionFormPluginHelper.beforeF7SelectEntryRank(evt, this.getView());
            return;
        }
        if ("org_p".equals(fieldKey)) {
            DecAdjRecordRevisionFormPluginHelper.beforeF7SelectOrg(evt);
            return;
        }

        if ("empgroup_p".equals(fieldKey)) {
            DecAdjRecordRevisionFormPluginHelper.beforeF7SelectEmpGroup(evt);
            return;
        }

        int rowIndex = evt.getRow();
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("revisionentry", rowIndex);
        long salaryStdId = rowEntity.getLong("salarystd_r.id");
        if (salaryStdId != 0) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("revisionentry");
            // 根据酬标id,查询酬标设置结果
            Map<Long, List<ContrastPropResult>> contrastPropMap = this.getContrastPropResult(entryEntity);
            List<ContrastPropResult> contrastPropResults = contrastPropMap.get(salaryStdId);
            // 映射map, propIdFieldMap
            Map<Long, Pair<String, Boolean>> fieldContrastMap = DecAdjRecordRevisionHelper.getFieldContrastMap();

            if (!CollectionUtils.isEmpty(contrastPropResults)) {
                // Settings are keyed by property config id, and when two settings share an id the
                // later one is kept. Only mappings for this field key whose flag is false apply.
                // Example: a mapping from 5 to (job_p, false), with a setting for 5 whose values
                // are [101, 102], limits the job_p picker to ids 101 and 102.
                Map<Long, ContrastPropResult> contrastProMap = contrastPropResults
                        .stream().collect(Collectors.toMap(con -> con.getPropConfigEntity().getId(), con -> con, (o1, o2) -> o2));
                for (Map.Entry<Long, Pair<String, Boolean>> entry : fieldContrastMap.entrySet()) {
                    if (entry.getValue().getKey().equals(fieldKey) && !entry.getValue().getValue()) {
                        Long contrastPropId = entry.getKey();
                        ContrastPropResult contrastPropResult = contrastProMap.get(contrastPropId);
                        if (contrastPropResult != null) {
                            List<Long> propValueList = contrastPropResult.getPropValueList();
                            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                            QFilter depFilter = new QFilter("id", "in", propValueList);
                            listShowParameter.getListFilterParameter().setFilter(depFilter);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // Every close, whether or not a save happened, asks the helper to refresh the record query
        // view.
        DecAdjRecordRevisionFormPluginHelper.refreshRecordQueryView(this.getView(), false);
    }

    @Override
    public void pageRelease(EventObject eventObject) {
        super.pageRelease(eventObject);
        // The helper's mutex is released together with the page, so it does not outlive the form.
        DecAdjRecordRevisionFormPluginHelper.releaseMutex(this.getView());
    }

    private void showChangeSalaryAdjRsnConfirm(PropertyChangedArgs args) {
        // A change between two reasons with the same attribution type needs no reset and returns
        // at once. When a previous reason existed and the setnewvalue cache key is absent, the
        // user is asked to confirm clearing the row's type-related data; the detail text names
        // decision or adjustment data depending on the old type. In every other case, including
        // the first choice of a reason on a row, setnewvalue is removed and the new reason is
        // applied directly.
        int[] rowIndexes = {args.getChangeSet()[0].getRowIndex()};
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject oldDy = (DynamicObject) changeData[0].getOldValue();
        DynamicObject newDy = (DynamicObject) changeData[0].getNewValue();
        if (Objects.nonNull(oldDy) && Objects.nonNull(newDy)
                && oldDy.getString("attributiontype")
                .equals(newDy.getString("attributiontype"))) {
            return;
        }
        String setNewValue = getPageCache().get("setnewvalue");
        if (Objects.nonNull(oldDy) && Strings.isNullOrEmpty(setNewValue)) {
            String msg = ResManager.loadKDString("修改定调薪类型，以下数据存在关联关系，将被清空。",
                    "DecAdjRecordRevisionFormPlugin_1", "swc-hcdm-formplugin", new Object[0]);
            String detailMsg = null;
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(oldDy.getString("attributiontype"))) {
                detailMsg = ResManager.loadKDString("修正信息：列表中所选择的定薪数据。",
                        "DecAdjRecordRevisionFormPlugin_0", "swc-hcdm-formplugin", new Object[0]);
            } else {
                detailMsg = ResManager.loadKDString("修正信息：列表中所选择的调薪数据。",
                        "DecAdjRecordRevisionFormPlugin_12", "swc-hcdm-formplugin", new Object[0]);
            }
            this.getPageCache().remove("oldSalaryAdjRsn");
            this.getPageCache().remove("newSalaryAdjRsn");
            this.getPageCache().remove("rowIndexes");
            this.getPageCache().put("oldSalaryAdjRsn", SerializationUtils.serializeToBase64(oldDy));
            this.getPageCache().put("newSalaryAdjRsn", SerializationUtils.serializeToBase64(newDy));
            // The row list is stored as a Base64-serialised List of Integer, which confirmCallBack
            // deserialises and turns back into an int array.
            this.getPageCache().put("rowIndexes", SerializationUtils.serializeToBase64(Arrays.stream(rowIndexes).boxed().collect(Collectors.toList())));
            this.getView().showConfirm(msg, detailMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("CHANGE_SALARYADJRSN", this));
        } else {
            this.getPageCache().remove("setnewvalue");
            this.setNewSalaryAdjRsn(rowIndexes, newDy);
            this.hiddenAdjShowColumns();
        }
    }

    private void setNewSalaryAdjRsn(int[] rowIndexes, DynamicObject newSalaryAdjRsnDy) {
        // 清空单据体中与定调薪类型关联的字段
        this.changeEntryDataAfterTypeChange(rowIndexes);
        // 变更单据体字段锁定状态
        if (ObjectUtils.isEmpty(newSalaryAdjRsnDy)) {
            this.initCellLock(rowIndexes);
        } else {
            this.setEntryRowStyleForRowIndexes(rowIndexes);
        }
        // 设置计算方法
        this.setCalcTypeWhenAdjRsnChange(rowIndexes);
    }

    private void initRevisedData() {
        // The selected records are loaded into rows first, because each later step reads the grid
        // rows by seq. The remaining steps fill the display range, previous adjustment values,
        // logic panel, person name and number, and standard currency from those rows.
        this.initData();
        this.initAmountStdRangeDisplay();
        this.initRevisedDataForAdjType();
        this.initLogicPanelValue();
        this.initPersonNameAndNumber();
        this.initStdCurrency();
    }

    private void initStdCurrency() {
        DecAdjRecordRevisionFormPluginHelper.initStdCurrency(this.getView());
    }

    private void initPersonNameAndNumber() {
        DecAdjRecordRevisionFormPluginHelper.setPersonNameAndNumber(this.getView());
    }

    private void initAmountStdRangeDisplay() {
        int[] rowIndexes = this.getModel().getEntryEntity("revisionentry")
                .stream().mapToInt(dy -> dy.getInt("seq") - 1).toArray();
        DecAdjRecordRevisionFormPluginHelper.setAmountStdRangeDisplay(rowIndexes, this.getView());
    }

    private void initLogicPanelValue() {
        DecAdjRecordRevisionFormPluginHelper.setLogicPanelValues(this.getView());
    }

    private void initRevisedDataForAdjType() {
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        int[] rowIndexes = this.getModel().getEntryEntity("revisionentry")
                .stream().mapToInt(dy -> dy.getInt("seq") - 1).toArray();
        // Passes the page type with every row index, so the helper fills the previous adjustment
        // information for all loaded rows at once.
        DecAdjRecordRevisionFormPluginHelper.setLastAdjInfo(rowIndexes, this.getView(), type);
    }

    private void initData() {
        // Builds one grid row per id in the ids custom parameter, keeping the caller's order. Each
        // row gets the record id and seq i+1, and is filled from the objects the helper returns
        // under hcdm_salaryadjrecord and hcdm_decadjrelperson. A null ids list adds no rows.
        // Example: ids [11, 12] give rows with seq 1 and 2, which the rest of the form reads as
        // row indexes 0 and 1.
        List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
        if (Objects.nonNull(ids)) {
            Map<Long, Map<String, DynamicObject>> result = DecAdjRecordRevisionHelper.getRevisionDyByIds(ids.toArray());
            for (int i = 0; i < ids.size(); i++) {
                Long id = ids.get(i);
                Map<String, DynamicObject> dyMap = result.get(id);
                DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("revisionentry");
                DynamicObjectType dynamicObjectType = dynamicObjects.getDynamicObjectType();
                DynamicObject dynamicObject = (DynamicObject) dynamicObjectType.createInstance();
                dynamicObject.set("id", id);
                dynamicObject.set("seq", i + 1);
                DynamicObject recordDy = dyMap.get("hcdm_salaryadjrecord");
                DynamicObject personDy = dyMap.get("hcdm_decadjrelperson");
                // Only fields declared on the entry type are filled. The suffix picks the source
                // object, the helper derives the source key, and keys that the source type lacks
                // are skipped.
                Map<String, IDataEntityProperty> fields = ((EntryType) dynamicObjectType).getFields();
                for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
                    String key = entry.getKey();

                    // 取人员数据，以"_p"结尾，注意对象/对象集合不能直接set
                    if (key.endsWith("_p")) {
                        String keyOfPersonDy = DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(key, "_p");
                        DynamicProperty property = personDy.getDynamicObjectType().getProperty(keyOfPersonDy);
                        if (property != null) {
                            if (property instanceof MulBasedataProp) {
                                setMulBaseData(dynamicObject, personDy, key, keyOfPersonDy);
                            } else {
                                dynamicObject.set(key, personDy.get(keyOfPersonDy));
                            }
                        }
                    }
                    // 取record数据，以"_r"结尾，注意对象/对象集合不能直接set
                    if (key.endsWith("_r")) {
                        String keyOfRecordDy = DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(key, "_r");
                        DynamicProperty property = recordDy.getDynamicObjectType().getProperty(keyOfRecordDy);
                        if (property != null) {
                            if (property instanceof MulBasedataProp) {
                                setMulBaseData(dynamicObject, recordDy, key, keyOfRecordDy);
                            } else {
                                dynamicObject.set(key, recordDy.get(keyOfRecordDy));
                            }
                        }
                    }

                }
                // Both source objects stay attached to the row in the thisrecord and thisperson
                // fields, which alwaysHiddenColumns keeps out of view.
                dynamicObject.set("thisrecord", recordDy);
                dynamicObject.set("thisperson", personDy);
                dynamicObject.set("needpush_r", YesOrNoEnum.YES.getCode());
                dynamicObjects.add(dynamicObject);
            }
        }
    }

    private static void setMulBaseData(DynamicObject dynamicObject, DynamicObject originDy, String key, String keyOfOriginDy) {
        // Copies a multi-select base-data value by creating fresh objects of the source item type
        // that carry only fbasedataid, so the target row gets new item objects rather than the
        // source collection's own items. A null or empty source collection leaves the target field
        // unchanged.
        DynamicObjectCollection oldMulBaseDataCol = originDy.getDynamicObjectCollection(keyOfOriginDy);
        if (!CollectionUtils.isEmpty(oldMulBaseDataCol)) {
            DynamicObjectCollection newMulBaseDataCol = new DynamicObjectCollection();
            for (DynamicObject oldObject : oldMulBaseDataCol) {
                DynamicObject tempDy = new DynamicObject(oldObject.getDynamicObjectType());
                tempDy.set("fbasedataid", oldObject.getDynamicObject("fbasedataid"));
                newMulBaseDataCol.add(tempDy);
            }
            dynamicObject.set(key, newMulBaseDataCol);
        }
    }


    /**
     * 锁定酬标项目对应字段
     */
    private void lockContrastProp(DynamicObject revisionDy, List<ContrastPropResult> contrastPropResults,
                                  Map<Long, Pair<String, Boolean>> fieldContrastMap,
                                  Map<String, Boolean> fieldKeyLockStatusMap) {
        // Marks as disabled the fields tied to standard-table properties. The contrast map pairs a
        // property config id with a field key and a flag, and only entries whose flag is false are
        // considered. When settings exist, such a field is locked if the standard table has no
        // setting for its property. When there are no settings, all such fields are locked only if
        // the row has no standard table. Example: a mapping from 7 to (job_p, false) with settings
        // only for 8 locks job_p.
        List<String> lockFields = Lists.newArrayListWithExpectedSize(fieldContrastMap.size());
        if (!CollectionUtils.isEmpty(contrastPropResults)) {
            Set<Long> contrastPropIds = contrastPropResults.stream()
                    .map(con -> con.getPropConfigEntity().getId()).collect(Collectors.toSet());
            for (Map.Entry<Long, Pair<String, Boolean>> entry : fieldContrastMap.entrySet()) {
                // 酬标项目无设置，则锁定对应字段
                if (!contrastPropIds.contains(entry.getKey()) && !entry.getValue().getValue()) {
                    lockFields.add(entry.getValue().getKey());
                }
            }
        } else {
            // 无酬标设置结果且未关联酬标时，锁定对应字段
            for (Map.Entry<Long, Pair<String, Boolean>> entry : fieldContrastMap.entrySet()) {
                long stdTableId = revisionDy.getLong("salarystd_r.id");
                if (stdTableId == 0 && !entry.getValue().getValue()) {
                    lockFields.add(entry.getValue().getKey());
                }
            }
        }
        if (!CollectionUtils.isEmpty(lockFields)) {
            lockFields.forEach(str -> {
                Boolean b = fieldKeyLockStatusMap.put(str, Boolean.FALSE);
            });
        }
    }

    /**
     * 酬标项目设置结果
     */
    private Map<Long, List<ContrastPropResult>> getContrastPropResult(DynamicObjectCollection entryEntity) {
        // Standard table ids are collected from every row, including 0 for rows without a table,
        // and the application service returns settings keyed by table id.
        List<Long> stdTableIdList = entryEntity.stream()
                .map(dy -> dy.getLong("salarystd_r.id")).collect(Collectors.toList());
        SalaryStdApplicationService salaryStdApplicationService = DomainFactory.getInstance(SalaryStdApplicationService.class);
        // 获取酬标项目结果
        return salaryStdApplicationService.getContrastProp(stdTableIdList);
    }

    /**
     * 预设规则配置
     * 根据定评核类型组装
     */
    private Map<String, DynamicObject> getFieldMapDysMapByType(DynamicObjectCollection entryEntity) {
        // Collects every row's attribution type, duplicates and empty values included; the helper
        // returns rule configurations keyed by type, which changeEntryStyle looks up per row.
        List<String> typeList = entryEntity.stream()
                .map(dy -> dy.getString("salaryadjrsn_r.attributiontype")).collect(Collectors.toList());
        return DecAdjRecordRevisionHelper.getFieldMapByType(typeList);
    }

    /**
     * 修订数据规则配置
     * 根据数据来源组装
     */
    private Map<String, DynamicObject> getReviseFieldDysMapBySource() {
        // Returns rules keyed by data source code; changeEntryStyle falls back to the
        // SALARYADJRECORD_REVISION entry for any data source the map lacks.
        return DecAdjRecordRevisionHelper.getReviseFieldMapByDataSource();
    }

    /**
     * 锁定规则配置至单元格锁定状态Map
     */
    private void lockKeyFields(DynamicObject fieldMap, Map<String, Boolean> fieldKeyLockStatusMap) {
        // In the type rule, an entry with isenable true names a field to disable. Throughout the
        // lock maps TRUE means enabled and FALSE means disabled, and a null rule leaves the map
        // unchanged.
        if (Objects.nonNull(fieldMap)) {
            DynamicObjectCollection entryDys = fieldMap.getDynamicObjectCollection("entryentity");
            List<String> lockFieldKeyList = entryDys.stream()
                    .filter(dy -> dy.getBoolean("isenable")).map(dy -> dy.getString("fieldkey")).collect(Collectors.toList());
            // 操控单元格锁定状态Map
            lockFieldKeyList.forEach(str -> {
                Boolean b = fieldKeyLockStatusMap.put(str, Boolean.FALSE);
            });
        }
    }

    /**
     * 解锁修订数据规则配置至单元格锁定状态Map
     */
    private void resetFieldLockStyle(DynamicObject reviseFieldMap, Map<String, Boolean> fieldKeyLockStatusMap) {
        // Starts the row from a fully enabled state for every field key the data-source rule
        // lists, so the later lock steps only need to mark fields FALSE.
        if (Objects.nonNull(reviseFieldMap)) {
            DynamicObjectCollection entryDys = reviseFieldMap.getDynamicObjectCollection("entryentity");
            List<String> allFieldKeyList = entryDys.stream().map(dy -> dy.getString("fieldkey")).collect(Collectors.toList());
            // 操控单元格锁定状态Map
            allFieldKeyList.forEach(str -> {
                Boolean b = fieldKeyLockStatusMap.put(str, Boolean.TRUE);
            });
        }
    }

    /**
     * 锁定不同类型修订数据规则配置至单元格锁定状态Map
     */
    private void lockUnReviseFields(DynamicObject reviseFieldMap, Map<String, Boolean> fieldKeyLockStatusMap) {
        // Disables the fields whose isrevised flag is false, that is, the fields the data-source
        // rule does not allow to be revised.
        if (Objects.nonNull(reviseFieldMap)) {
            DynamicObjectCollection entryDys = reviseFieldMap.getDynamicObjectCollection("entryentity");
            List<String> unReviseFieldKeyList = entryDys.stream()
                    .filter(dy -> !dy.getBoolean("isrevised")).map(dy -> dy.getString("fieldkey")).collect(Collectors.toList());
            // 操控单元格锁定状态Map
            unReviseFieldKeyList.forEach(str -> {
                Boolean b = fieldKeyLockStatusMap.put(str, Boolean.FALSE);
            });
        }
    }

    /**
     * 锁定不同类型新增数据规则配置至单元格锁定状态Map
     */
    private void lockUnReviseFieldsForAddNew(DynamicObject reviseFieldMap, Map<String, Boolean> fieldKeyLockStatusMap) {
        // Works like lockUnReviseFields but reads isnewisrevised; changeEntryStyle uses it only
        // for rows whose data source is the add-new code on an add-new page.
        if (Objects.nonNull(reviseFieldMap)) {
            DynamicObjectCollection entryDys = reviseFieldMap.getDynamicObjectCollection("entryentity");
            List<String> unReviseFieldKeyList = entryDys.stream()
                    .filter(dy -> !dy.getBoolean("isnewisrevised")).map(dy -> dy.getString("fieldkey")).collect(Collectors.toList());
            // 操控单元格锁定状态Map
            unReviseFieldKeyList.forEach(str -> {
                Boolean b = fieldKeyLockStatusMap.put(str, Boolean.FALSE);
            });
        }
    }

    private boolean isRevise() {
        // The page mode comes from the type custom parameter: revise here and addnew in isAddNew.
        // Any other or missing value makes both methods return false.
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        return "revise".equals(type);
    }

    private boolean isAddNew() {
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        return "addnew".equals(type);
    }

    /**
     * 修改定调薪类型时,清空定调薪相关字段并重置生效日期
     */
    private void changeEntryDataAfterTypeChange(int[] rowIndexes) {
        // Only add-new and revise pages clear anything. Each row loses its item, grade, rank,
        // range, method, currency and amount values. bsed_r and bsled_r are set to null and then
        // to today and the helper's maximum end date, so the row restarts with an open-ended
        // period beginning today.
        if (this.isAddNew() || this.isRevise()) {
            for (int rowIndex : rowIndexes) {
                this.getModel().setValue("standarditem_r", null, rowIndex);
                this.getModel().setValue("frequency_r", null, rowIndex);
                this.getModel().setValue("grade_r", null, rowIndex);
                this.getModel().setValue("rank_r", null, rowIndex);
                this.getModel().setValue("amountstdrange_r", null, rowIndex);
                this.getModel().setValue("amountstdrangedisplay", null, rowIndex);
                this.getModel().setValue("calctype_r", null, rowIndex);

                this.getModel().setValue("currency_r", null, rowIndex);
                this.getModel().setValue("suggestminrange_r", null, rowIndex);
                this.getModel().setValue("suggestmaxrange_r", null, rowIndex);
                this.getModel().setValue("suggestminamount_r", null, rowIndex);
                this.getModel().setValue("suggestmaxamount_r", null, rowIndex);
                this.getModel().setValue("actualrange_r", null, rowIndex);
                this.getModel().setValue("actualamount_r", null, rowIndex);
                this.getModel().setValue("amount_r", null, rowIndex);
                this.getModel().setValue("overstandardtype_r", null, rowIndex);
                this.getModel().setValue("issend_r", null, rowIndex);
                this.getModel().setValue("salarypercent_r", null, rowIndex);
                this.getModel().setValue("salaryseeprate_r", null, rowIndex);
                //bsed bsled
                this.getModel().setValue("bsed_r", null, rowIndex);
                this.getModel().setValue("bsled_r", null, rowIndex);
                this.getModel().setValue("reason_r", null, rowIndex);
                this.getModel().setValue("bsled_r", SWCDateTimeUtils.getMaxBsled(), rowIndex);
                // bsed_r receives today's date as a yyyy-MM-dd string rather than a Date object.
                this.getModel().setValue("bsed_r", HRDateTimeUtils.format(new Date(), "yyyy-MM-dd"), rowIndex);
            }
        }
    }

    /**
     * 修改定调薪类型时,设置计算方法
     */
    private void setCalcTypeWhenAdjRsnChange(int[] rowIndexes) {
        DecAdjRecordRevisionFormPluginHelper.setCalcTypeWhenAdjRsnChange(rowIndexes, this.getView(), this.getModel());
    }

    /**
     * 调薪时数据变化引起的关联变化
     */
    private void calDataAfterAdjChange(String propertyName, int[] rowIndexes) {
        // Handles a field change on a row of adjustment type, with one block per field. Several
        // blocks write other fields through the model, and those writes can come back here as
        // further property changes; the change flags exist to stop that.
        DynamicObject billEntryRow = this.getModel().getEntryRowEntity("revisionentry", rowIndexes[0]);
        //1.调薪项目
        if ("standarditem_r".equals(propertyName)) {
            // 清空项目相关联的关联关系字段
            DecAdjRecordRevisionFormPluginHelper.clearItemRelateInfo(rowIndexes, this.getModel());
            // When the item is cleared, processing stops once the related fields are cleared.
            if (billEntryRow.getDynamicObject("standarditem_r") == null) {
                return;
            }
            // 设置stdscm和adjfilevid
            DecAdjRecordRevisionFormPluginHelper.updateStdScmAndFileVid(rowIndexes, this.getModel());
            if (this.isRevise()) {
                DecAdjRecordRevisionFormPluginHelper.updateDataSource(rowIndexes, this.getModel());
            }
            // A row without a calculation method defaults to grade and rank, which then drives the
            // full grade-rank amount calculation below.
            String calType = billEntryRow.getString("calctype_r");
            if (StringUtils.isEmpty(calType)) {
                calType = CalcType.GRADE_RANK.getCode();
                DecAdjRecordRevisionFormPluginHelper.modelSetValueIfExist(this.getModel(), "calctype_r", calType, rowIndexes[0]);
            }
            // 查找原始调薪数据,作为默认值
            String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
            DecAdjRecordRevisionFormPluginHelper.setLastAdjInfo(rowIndexes, this.getView(), type);
            // The match result is fetched once and shared by the relation, grade and rank, amount
            // and comparison steps, so they all work from the same standard.
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjRecordRevisionFormPluginHelper.getMatchStdResult(rowIndexes, this.getModel());
            logger.info("calDataAfterAdjChange matchStdResult ={} ", JSON.toJSONString(matchStdResult));
            DecAdjRecordRevisionFormPluginHelper.setStdRelationInfo(rowIndexes, this.getModel(), matchStdResult);
            // 设置薪酬标准方案分录信息
            DecAdjRecordRevisionFormPluginHelper.setStdScmEntryInfo(rowIndexes, this.getView(), this.getModel());
            // 设置等级等档信息
            DecAdjRecordRevisionFormPluginHelper.setAdjStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                // 按等级等档计算金额
                this.setEntryRowDataIfCalTypeIsGradeRank(rowIndexes, matchStdResult);
            }
            // 设置结果比较部分
            DecAdjRecordRevisionFormPluginHelper.setEntryBaseInfo(rowIndexes, this.getModel(), matchStdResult);
            // 设置定调薪币种
            DecAdjRecordRevisionFormPluginHelper.setStdCurrencyIfStdCurrencyIsNull(rowIndexes, this.getView(), this.getModel());
            // 设置单元格锁定状态
            this.setEntryRowStyleForRowIndexes(rowIndexes);
            this.getView().updateView("revisionentry", rowIndexes[0]);
        }

        //2.建议调整随机范围
        if ("suggestminrange_r".equals(propertyName)) {
            // Editing either suggested range bound, or either suggested amount bound below,
            // recalculates with the matching helper mode; these four blocks are not guarded by
            // change flags.
            DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithSuggestRange",
                    rowIndexes, this.getModel());
        }

        //3.建议调整随机范围
        if ("suggestmaxrange_r".equals(propertyName)) {
            DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithSuggestRange",
                    rowIndexes, this.getModel());
        }
        //4.建议调整金额
        if ("suggestminamount_r".equals(propertyName)) {
            DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithSuggestAmount",
                    rowIndexes, this.getModel());
        }
        //5.建议调整金额
        if ("suggestmaxamount_r".equals(propertyName)) {
            DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithSuggestAmount",
                    rowIndexes, this.getModel());
        }
        //6.实际调整金额
        if ("actualamount_r".equals(propertyName)) {
            // Runs only on the first change of actualamount_r in the row; later edits, including
            // values written by the amount_r handler, are only stored.
            boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "actualamount_r");
            if (firstChange) {
                DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithActualAmount",
                        rowIndexes, this.getModel());
            }
        }
        //7.实际调整随机范围
        if ("actualrange_r".equals(propertyName)) {
            boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "actualrange_r");
            if (firstChange) {
                // With a previous salary, the actual range drives the calculation. Without one, a
                // ratio-method row copies amount_r into actualamount_r, and rows with other
                // methods do nothing.
                BigDecimal preSalary = DecAdjRecordRevisionFormPluginHelper.getPreSalary(billEntryRow);
                if (preSalary != null) {
                    DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithActualRange",
                            rowIndexes, this.getModel());
                } else {
                    String calcType = billEntryRow.getString("calctype_r");
                    if (CalcType.RATIO.getCode().equals(calcType)) {
                        BigDecimal amount = billEntryRow.getBigDecimal("amount_r");
                        DecAdjRecordRevisionFormPluginHelper
                                .modelSetValueIfExist(this.getModel(), "actualamount_r", amount, rowIndexes[0]);
                    }
                }
            }
        }
        //8.核定金额
        if ("amount_r".equals(propertyName)) {
            // Also guarded by its flag, so only the first amount_r change in a row recalculates.
            // Grade-rank rows set the logic amount before the calculated fields; rows with other
            // methods set the adjusted calculated fields first and the logic amount after the
            // amounts are derived.
            boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "amount_r");
            if (firstChange) {
                String calType = billEntryRow.getString("calctype_r");
                if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                    //设置逻辑字段
                    DecAdjRecordRevisionFormPluginHelper.setLogicAmount(rowIndexes, this.getModel());
                    //调整信息引用部分值设置
                    DecAdjRecordRevisionFormPluginHelper.setCalcFieldAfter(rowIndexes, this.getModel());
                    //8-1 核定随机范围，核定金额计算
                    boolean actualChangeHasChanged = this.getChangeFlag(rowIndexes, "actualrange_r");
                    boolean actualAmountHasChanged = this.getChangeFlag(rowIndexes, "actualamount_r");
                    // 相关字段没有被改过,计算值,如果相关字段改过直接引用值;
                    if (!actualChangeHasChanged || !actualAmountHasChanged) {
                        // 设置标识,避免在计算过程中循环触发
                        this.setChangeFlagToTrue(rowIndexes, "actualrange_r");
                        this.setChangeFlagToTrue(rowIndexes, "actualamount_r");
                        // 计算核定随机范围和建议调整随机范围
                        DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithAmount", rowIndexes, this.getModel());
                    }
                    DecAdjRecordRevisionFormPluginHelper.setOverStandardType(rowIndexes, this.getView(), this.getModel());
                    DecAdjRecordRevisionFormPluginHelper.updateCellFmt(rowIndexes, this.getView(), Lists.newArrayList("amount_r"));
                } else {
                    //调整信息引用部分值设置
                    DecAdjRecordRevisionFormPluginHelper.setAdjCalcFieldAfter(rowIndexes, this.getModel());
                    //8-1 核定随机范围，核定金额计算
                    boolean actualChangeHasChanged = this.getChangeFlag(rowIndexes, "actualrange_r");
                    boolean actualAmountHasChanged = this.getChangeFlag(rowIndexes, "actualamount_r");
                    // 相关字段没有被改过,计算值,如果相关字段改过直接引用值;
                    if (!actualChangeHasChanged || !actualAmountHasChanged) {
                        // 设置标识,避免在计算过程中循环触发
                        this.setChangeFlagToTrue(rowIndexes, "actualrange_r");
                        this.setChangeFlagToTrue(rowIndexes, "actualamount_r");
                        // 计算核定随机范围和建议调整随机范围
                        DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithAmount", rowIndexes, this.getModel());
                    }
                    // 设置逻辑字段
                    DecAdjRecordRevisionFormPluginHelper.setLogicAmount(rowIndexes, this.getModel());
                    // 设置超标类型
                    DecAdjRecordRevisionFormPluginHelper.setOverStandardType(rowIndexes, this.getView(), this.getModel());
                }
            }
        }

        // 计算方法
        if ("calctype_r".equals(propertyName)) {
            // Switching to a method other than grade-rank recalculates as for a currency change,
            // while switching to grade-rank rematches the standard and runs the whole grade-rank
            // chain. Both paths then refresh the currency sign, the amount formats and the cell
            // locks.
            String calType = billEntryRow.getString("calctype_r");
            if (!CalcType.GRADE_RANK.getCode().equals(calType)) {
                DecAdjRecordRevisionFormPluginHelper.calDataWhenAdjCurrencyChange(rowIndexes, this.getView(), this.getModel());
            }
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjRecordRevisionFormPluginHelper.getMatchStdResult(rowIndexes, this.getModel());
                logger.info("revision adj entry calctype change match std result={}", JSON.toJSONString(matchStdResult));
                DecAdjRecordRevisionFormPluginHelper.setStdRelationInfo(rowIndexes, this.getModel(), matchStdResult);
                this.setEntryRowDataIfCalTypeIsGradeRank(rowIndexes, matchStdResult);
            }
            DecAdjRecordRevisionFormPluginHelper.setCurrencySign(rowIndexes, this.getView(), "currency_r");
            DecAdjRecordRevisionFormPluginHelper.updateCellFmt(rowIndexes, this.getView(),
                    Lists.newArrayList("suggestminamount_r", "suggestmaxamount_r", "amount_r", "actualamount_r"));
            this.setEntryRowStyleForRowIndexes(rowIndexes);
        }

        // 币种
        if ("currency_r".equals(propertyName)) {
            // A new currency first fills the standard currency if it is empty. Grade-rank rows
            // then recompute the final amount, calculated fields, derived amounts, over-standard
            // type and display range, in that order.
            DecAdjRecordRevisionFormPluginHelper.setStdCurrencyIfStdCurrencyIsNull(rowIndexes, this.getView(), this.getModel());
            String calType = billEntryRow.getString("calctype_r");
            if (!CalcType.GRADE_RANK.getCode().equals(calType)) {
                DecAdjRecordRevisionFormPluginHelper.calDataWhenAdjCurrencyChange(rowIndexes, this.getView(), this.getModel());
            }
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                DecAdjRecordRevisionFormPluginHelper.calcDecAdjFinalAmount(rowIndexes, this.getModel());
                DecAdjRecordRevisionFormPluginHelper.setCalcFieldAfter(rowIndexes, this.getModel());
                DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithAmount", rowIndexes, this.getModel());
                DecAdjRecordRevisionFormPluginHelper.setOverStandardType(rowIndexes, this.getView(), this.getModel());
                DecAdjRecordRevisionFormPluginHelper.setAmountStdRangeIfCalTypeIsGradeRank(rowIndexes, this.getView());
            }
            DecAdjRecordRevisionFormPluginHelper.setCurrencySign(rowIndexes, this.getView(), "currency_r");
            DecAdjRecordRevisionFormPluginHelper.updateCellFmt(rowIndexes, this.getView(),
                    Lists.newArrayList("suggestminamount_r", "suggestmaxamount_r", "amount_r", "actualamount_r"));
            this.setEntryRowStyleForRowIndexes(rowIndexes);
        }

        // 等级
        if ("grade_r".equals(propertyName)) {
            // Grade changes count only for grade-rank rows. The use-rank flags are read before the
            // grade flag is set. The amount is recomputed from standard amounts only when
            // checkItemUseRank returns false for the row; otherwise only calcDataWhenGradeChange
            // runs.
            String calType = billEntryRow.getString("calctype_r");
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                Map<Long, Map<Long, Boolean>> itemUseRankFlag =
                        DecAdjRecordRevisionFormPluginHelper.getItemUseRankFlag(rowIndexes, this.getModel());
                // 仅用户变更触发(主要是防止计算rank时等级触发变更逻辑)
                boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "grade_r");
                if (firstChange) {
                    DecAdjRecordRevisionFormPluginHelper.calcDataWhenGradeChange(rowIndexes, this.getModel());
                    Map<Integer, Boolean> itemUseRankMap =
                            DecAdjRecordRevisionFormPluginHelper.checkItemUseRank(rowIndexes, this.getModel(), itemUseRankFlag);
                    Boolean rankIsUserSetFlag = itemUseRankMap.get(rowIndexes[0]);
                    if (!rankIsUserSetFlag) {
                        List<StdAmountAndSalaryCountQueryResult>
                                salaryStdAmountQueryResult = DecAdjRecordRevisionFormPluginHelper
                                .getStdAmountQueryResult(rowIndexes, this.getModel());
                        logger.info("revision adj entry grade change salary amount query result={}",
                                JSON.toJSONString(salaryStdAmountQueryResult));
                        DecAdjRecordRevisionFormPluginHelper.calcAmountByGradeOrRank(rowIndexes, this.getModel(),
                                itemUseRankMap, salaryStdAmountQueryResult);
                        DecAdjRecordRevisionFormPluginHelper.calcDecAdjFinalAmount(rowIndexes, this.getModel());
                    }
                }
            }
        }
        // 等档
        if ("rank_r".equals(propertyName)) {
            String calType = billEntryRow.getString("calctype_r");
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "rank_r");
                if (firstChange) {
                    // A rank change always means the rank is used, so the map is set to true for
                    // the row rather than being derived from the standard.
                    Map<Integer, Boolean> itemUseRankMap = new HashMap<>(1);
                    itemUseRankMap.put(rowIndexes[0], true);
                    List<StdAmountAndSalaryCountQueryResult>
                            salaryStdAmountQueryResult = DecAdjRecordRevisionFormPluginHelper
                            .getStdAmountQueryResult(rowIndexes, this.getModel());
                    logger.info("revision adj entry rank change salary amount query result={}",
                            JSON.toJSONString(salaryStdAmountQueryResult));
                    DecAdjRecordRevisionFormPluginHelper.calcAmountByGradeOrRank(rowIndexes, this.getModel(),
                            itemUseRankMap, salaryStdAmountQueryResult);
                    DecAdjRecordRevisionFormPluginHelper.calcDecAdjFinalAmount(rowIndexes, this.getModel());
                }
            }
        }
        if ("bsed_r".equals(propertyName)) {
            // A new start date reloads the previous adjustment information and rematches the
            // standard when the row has a date or an item. Only rows whose standard table changed,
            // as returned by clearStdTabRelateInfoWhenTableIdChanged, get new relation, grade and
            // rank data and amounts.
            String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
            // 获取调薪记录的值
            DecAdjRecordRevisionFormPluginHelper.setLastAdjInfo(rowIndexes, this.getView(), type);
            if (billEntryRow.getDate("bsed_r") != null ||
                    billEntryRow.getDynamicObject("standarditem_r") != null) {
                // 再次进行匹配薪酬标准
                Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjRecordRevisionFormPluginHelper.getMatchStdResult(rowIndexes, this.getModel());
                logger.info("calDataAfterDecChange matchStdResult ={} ", JSON.toJSONString(matchStdResult));
                // 设置薪酬标准方案关联信息
                DecAdjRecordRevisionFormPluginHelper.setStdScmRelationInfoFromMatchResult(rowIndexes, this.getView(), this.getModel(), matchStdResult);
                int[] changeRows = DecAdjRecordRevisionFormPluginHelper.clearStdTabRelateInfoWhenTableIdChanged(rowIndexes, this.getModel(), matchStdResult);
                DecAdjRecordRevisionFormPluginHelper.clearCoefficientRelateInfoWhenCoefficientChanged(rowIndexes, this.getModel(), matchStdResult);
                DecAdjRecordRevisionFormPluginHelper.setStdRelationInfo(changeRows, this.getModel(), matchStdResult);
                DecAdjRecordRevisionFormPluginHelper.setStdGradeRankInfo(changeRows, this.getModel(), matchStdResult);

                String calType = billEntryRow.getString("calctype_r");
                if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                    this.setEntryRowDataIfCalTypeIsGradeRank(changeRows, matchStdResult);
                }
                DecAdjRecordRevisionFormPluginHelper.setStdCurrencyIfStdCurrencyIsNull(changeRows, this.getView(), this.getModel());
            }
            // The method is read again after the rematch, and the calculated fields follow it.
            // Grade-rank rows use setCalcFieldAfter; amount rows recalculate from suggested
            // amounts and ratio rows from suggested ranges.
            String calType = billEntryRow.getString("calctype_r");
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                DecAdjRecordRevisionFormPluginHelper.setCalcFieldAfter(rowIndexes, this.getModel());
            } else {
                DecAdjRecordRevisionFormPluginHelper.setAdjCalcFieldAfter(rowIndexes, this.getModel());
                if (CalcType.AMOUNT.getCode().equals(calType)) {
                    DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithSuggestAmount",
                            rowIndexes, this.getModel());
                }
                if (CalcType.RATIO.getCode().equals(calType)) {
                    DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithSuggestRange",
                            rowIndexes, this.getModel());
                }
            }
            //8-1 核定随机范围，核定金额计算
            boolean actualChangeHasChanged = this.getChangeFlag(rowIndexes, "actualrange_r");
            boolean actualAmountHasChanged = this.getChangeFlag(rowIndexes, "actualamount_r");
            // 相关字段没有被改过,计算值,如果相关字段改过直接引用值;
            if (!actualChangeHasChanged || !actualAmountHasChanged) {
                // 设置标识,避免在计算过程中循环触发
                this.setChangeFlagToTrue(rowIndexes, "actualrange_r");
                this.setChangeFlagToTrue(rowIndexes, "actualamount_r");
                // 计算核定随机范围和建议调整随机范围
                DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithAmount", rowIndexes, this.getModel());
            }
            // 设置超标类型
            DecAdjRecordRevisionFormPluginHelper.setOverStandardType(rowIndexes, this.getView(), this.getModel());
            this.setEntryRowStyleForRowIndexes(rowIndexes);
        }

    }

    /**
     * 定薪时数据变化引起的关联变化
     */
    private void calDataAfterDecChange(String propertyName, int[] rowIndexes) {
        //1.定薪项目
        if ("standarditem_r".equals(propertyName)) {
            // 清空项目相关联的关联关系字段
            DecAdjRecordRevisionFormPluginHelper.clearItemRelateInfo(rowIndexes, this.getModel());
            // In a decision row, a cleared item stops processing once the related fields are
            // cleared. Otherwise the standard is rematched, relation, grade and rank, display
            // range and match flag are filled, and then the comparison values and locks are set.
            // The block returns, so no other branch runs.
            DynamicObject billEntryRow = this.getModel().getEntryRowEntity("revisionentry", rowIndexes[0]);
            if (billEntryRow.getDynamicObject("standarditem_r") == null) {
                return;
            }
            if (this.isRevise()) {
                DecAdjRecordRevisionFormPluginHelper.updateDataSource(rowIndexes, this.getModel());
            }

            // 再次进行匹配薪酬标准
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjRecordRevisionFormPluginHelper.getMatchStdResult(rowIndexes, this.getModel());
            logger.info("calDataAfterDecChange matchStdResult ={} ", JSON.toJSONString(matchStdResult));
            DecAdjRecordRevisionFormPluginHelper.setStdRelationInfo(rowIndexes, this.getModel(), matchStdResult);
            // 设置薪酬标准方案分录信息
            DecAdjRecordRevisionFormPluginHelper.setStdScmEntryInfo(rowIndexes, this.getView(), this.getModel());
            DecAdjRecordRevisionFormPluginHelper.setStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);
            DecAdjRecordRevisionFormPluginHelper.setAmountStdRangeDisplay(rowIndexes, this.getView());
            DecAdjRecordRevisionFormPluginHelper.setIsMatchStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);

            // 设置结果比较部分
            DecAdjRecordRevisionFormPluginHelper.setEntryBaseInfo(rowIndexes, this.getModel(), matchStdResult);
            // 设置定调薪币种
            DecAdjRecordRevisionFormPluginHelper.setStdCurrencyIfStdCurrencyIsNull(rowIndexes, this.getView(), this.getModel());
            // 设置单元格锁定状态
            this.setEntryRowStyleForRowIndexes(rowIndexes);
            this.getView().updateView("revisionentry", rowIndexes[0]);
            return;
        }

        // 核定金额
        if ("amount_r".equals(propertyName)) {
            // Guarded like the adjustment branch: only the first amount_r change per row
            // recomputes the logic amount, calculated fields, over-standard type and format.
            boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "amount_r");
            if (firstChange) {
                // 设置逻辑字段
                DecAdjRecordRevisionFormPluginHelper.setLogicAmount(rowIndexes, this.getModel());
                // 设置定调薪最终计算值
                DecAdjRecordRevisionFormPluginHelper.setCalcFieldAfter(rowIndexes, this.getModel());
                DecAdjRecordRevisionFormPluginHelper.setOverStandardType(rowIndexes, this.getView(), this.getModel());
                DecAdjRecordRevisionFormPluginHelper.updateCellFmt(rowIndexes, this.getView(), Lists.newArrayList("amount_r"));
            }
        }

        // 等级
        if ("grade_r".equals(propertyName)) {
            // Same grade logic as for adjustment rows, but the calculation method is not checked
            // here.
            Map<Long, Map<Long, Boolean>> itemUseRankFlag =
                    DecAdjRecordRevisionFormPluginHelper.getItemUseRankFlag(rowIndexes, this.getModel());
            // 仅用户变更触发(主要是防止计算rank时等级触发变更逻辑)
            boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "grade_r");
            if (firstChange) {
                DecAdjRecordRevisionFormPluginHelper.calcDataWhenGradeChange(rowIndexes, this.getModel());
                Map<Integer, Boolean> itemUseRankMap =
                        DecAdjRecordRevisionFormPluginHelper.checkItemUseRank(rowIndexes, this.getModel(), itemUseRankFlag);
                Boolean rankIsUserSetFlag = itemUseRankMap.get(rowIndexes[0]);
                if (!rankIsUserSetFlag) {
                    List<StdAmountAndSalaryCountQueryResult>
                            salaryStdAmountQueryResult = DecAdjRecordRevisionFormPluginHelper
                            .getStdAmountQueryResult(rowIndexes, this.getModel());
                    logger.info("revision dec entry grade change salary amount query result={}",
                            JSON.toJSONString(salaryStdAmountQueryResult));
                    DecAdjRecordRevisionFormPluginHelper.calcAmountByGradeOrRank(rowIndexes, this.getModel(),
                            itemUseRankMap, salaryStdAmountQueryResult);
                    DecAdjRecordRevisionFormPluginHelper.calcDecAdjFinalAmount(rowIndexes, this.getModel());
                }
            }
        }
        // 等档
        if ("rank_r".equals(propertyName)) {
            boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "rank_r");
            if (firstChange) {
                Map<Integer, Boolean> itemUseRankMap = new HashMap<>(1);
                itemUseRankMap.put(rowIndexes[0], true);
                List<StdAmountAndSalaryCountQueryResult>
                        salaryStdAmountQueryResult = DecAdjRecordRevisionFormPluginHelper
                        .getStdAmountQueryResult(rowIndexes, this.getModel());
                logger.info("revision dec entry rank change salary amount query result={}",
                        JSON.toJSONString(salaryStdAmountQueryResult));
                DecAdjRecordRevisionFormPluginHelper.calcAmountByGradeOrRank(rowIndexes, this.getModel(),
                        itemUseRankMap, salaryStdAmountQueryResult);
                DecAdjRecordRevisionFormPluginHelper.calcDecAdjFinalAmount(rowIndexes, this.getModel());
            }
        }

        if ("bsed_r".equals(propertyName)) {
            // The start-date recalculation of a decision row runs once per row and stops when
            // either the date or the item is empty. Unlike the adjustment branch, it recomputes
            // the use-rank flags, amounts, final amount, currency and locks for the changed rows
            // without checking the calculation method.
            boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "bsed_r");
            if (firstChange) {
                DynamicObject billEntryRow = this.getModel().getEntryRowEntity("revisionentry", rowIndexes[0]);
                if (billEntryRow.getDate("bsed_r") == null
                        || billEntryRow.getDynamicObject("standarditem_r") == null) {
                    return;
                }
                // 再次进行匹配薪酬标准
                Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjRecordRevisionFormPluginHelper.getMatchStdResult(rowIndexes, this.getModel());
                logger.info("calDataAfterDecChange matchStdResult ={} ", JSON.toJSONString(matchStdResult));
                // 设置薪酬标准方案关联信息
                DecAdjRecordRevisionFormPluginHelper.setStdScmRelationInfoFromMatchResult(rowIndexes, this.getView(), this.getModel(), matchStdResult);
                int[] changeRows = DecAdjRecordRevisionFormPluginHelper.clearStdTabRelateInfoWhenTableIdChanged(rowIndexes, this.getModel(), matchStdResult);
                DecAdjRecordRevisionFormPluginHelper.clearCoefficientRelateInfoWhenCoefficientChanged(rowIndexes, this.getModel(), matchStdResult);
                DecAdjRecordRevisionFormPluginHelper.setStdRelationInfo(changeRows, this.getModel(), matchStdResult);
                DecAdjRecordRevisionFormPluginHelper.setStdGradeRankInfo(changeRows, this.getModel(), matchStdResult);

                Map<Long, Map<Long, Boolean>> itemUseRankFlag =
                        DecAdjRecordRevisionFormPluginHelper.getItemUseRankFlag(changeRows, this.getModel());
                Map<Integer, Boolean> itemUseRankMap =
                        DecAdjRecordRevisionFormPluginHelper.checkItemUseRank(changeRows, this.getModel(), itemUseRankFlag);
                List<StdAmountAndSalaryCountQueryResult>
                        salaryStdAmountQueryResult = DecAdjRecordRevisionFormPluginHelper
                        .getStdAmountQueryResult(changeRows, this.getModel());
                logger.info("revision dec entry grade change salary amount query result={}",
                        JSON.toJSONString(salaryStdAmountQueryResult));
                DecAdjRecordRevisionFormPluginHelper.calcAmountByGradeOrRank(changeRows, this.getModel(),
                        itemUseRankMap, salaryStdAmountQueryResult);
                DecAdjRecordRevisionFormPluginHelper.calcDecAdjFinalAmount(changeRows, this.getModel());
                DecAdjRecordRevisionFormPluginHelper.setStdCurrencyIfStdCurrencyIsNull(changeRows, this.getView(), this.getModel());
                this.setEntryRowStyleForRowIndexes(changeRows);
            }
        }

        // 币种
        if ("currency_r".equals(propertyName)) {
            // Decision rows recompute through the decision-specific currency helper and then
            // refresh the amount_r format.
            DecAdjRecordRevisionFormPluginHelper.setStdCurrencyIfStdCurrencyIsNull(rowIndexes, this.getView(), this.getModel());
            DecAdjRecordRevisionFormPluginHelper.calDataWhenDecCurrencyChange(rowIndexes, this.getView(), this.getModel());
            DecAdjRecordRevisionFormPluginHelper.updateCellFmt(rowIndexes, this.getView(), Lists.newArrayList("amount_r"));
        }
    }

    private void setEntryRowDataIfCalTypeIsGradeRank(int[] rowIndexes, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // Runs the full grade-rank chain in dependency order. Grade and rank are set from the
        // match before the standard amount is queried for them, and the final amount is needed for
        // the calculated fields. calcWithAmount derives the suggested values from that amount
        // before the match and over-standard flags are set and the display range is updated.
        DecAdjRecordRevisionFormPluginHelper.setStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);
        List<StdAmountAndSalaryCountQueryResult>
                salaryStdAmountQueryResult = DecAdjRecordRevisionFormPluginHelper
                .getStdAmountQueryResult(rowIndexes, this.getModel());
        Map<Long, Map<Long, Boolean>> itemUseRankFlag =
                DecAdjRecordRevisionFormPluginHelper.getItemUseRankFlag(rowIndexes, this.getModel());
        Map<Integer, Boolean> itemUseRankMap =
                DecAdjRecordRevisionFormPluginHelper.checkItemUseRank(rowIndexes, this.getModel(), itemUseRankFlag);
        // 按等级等档计算金额
        DecAdjRecordRevisionFormPluginHelper.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap, salaryStdAmountQueryResult);
        // 计算定调薪最终金额
        DecAdjRecordRevisionFormPluginHelper.calcDecAdjFinalAmount(rowIndexes, this.getModel());
        // 设置定调薪最终计算值
        DecAdjRecordRevisionFormPluginHelper.setCalcFieldAfter(rowIndexes, this.getModel());
        // 按核定金额计算建议调整
        DecAdjRecordRevisionFormPluginHelper.calcAdjAmountWithChangeData("calcWithAmount", rowIndexes, this.getModel());
        // 设置等级等档是否匹配薪酬标准
        DecAdjRecordRevisionFormPluginHelper.setIsMatchStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);
        // 设置超标类型
        DecAdjRecordRevisionFormPluginHelper.setOverStandardType(rowIndexes, this.getView(), this.getModel());
        DecAdjRecordRevisionFormPluginHelper.setAmountStdRangeIfCalTypeIsGradeRank(rowIndexes, this.getView());
    }

    /**
     * 设置单元格锁定
     */
    private Map<Integer, Map<String, Boolean>> changeEntryStyle(int[] rowIndexes) {
        // Builds one lock map per requested row, with TRUE meaning enabled; rules and
        // standard-table settings are fetched once for the whole grid. For each row, every field
        // in the data-source rule is enabled, fields the source may not revise are disabled, and
        // fields named by the type rule are disabled. Unless the source is INIT, the
        // standard-table property fields are then disabled as lockContrastProp decides. An empty
        // grid returns an empty map.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("revisionentry");
        Map<Integer, Map<String, Boolean>> fieldKeyLockStatusMap = Maps.newHashMapWithExpectedSize(16);
        if (entryEntity.size() > 0) {
            Map<String, DynamicObject> reviseFieldDysMap = this.getReviseFieldDysMapBySource();
            Map<String, DynamicObject> fieldMapDysMap = this.getFieldMapDysMapByType(entryEntity);
            Map<Long, List<ContrastPropResult>> contrastPropMap = this.getContrastPropResult(entryEntity);
            Map<Long, Pair<String, Boolean>> fieldContrastMap = DecAdjRecordRevisionHelper.getFieldContrastMap();
            for (int index : rowIndexes) {
                Map<String, Boolean> rowFieldKeyLockStatusMap = Maps.newHashMapWithExpectedSize(16);
                DynamicObject revisionDy = (DynamicObject) entryEntity.get(index);
                String dataSource = revisionDy.getString("datasource_r");
                DynamicObject reviseFieldMap = reviseFieldDysMap.get(dataSource);
                if (reviseFieldMap == null) {
                    reviseFieldMap = reviseFieldDysMap.get(EventTypeEnum.SALARYADJRECORD_REVISION.getCode());
                }
                // 重置控制样式
                this.resetFieldLockStyle(reviseFieldMap, rowFieldKeyLockStatusMap);
                // 多种“修订数据类型”需要分别取不同层级的规则配置
                if (EventTypeEnum.SALARYADJRECORD_REVISION_ADDNEW.getCode().equals(dataSource)) {
                    if (this.isAddNew()) {
                        this.lockUnReviseFieldsForAddNew(reviseFieldMap, rowFieldKeyLockStatusMap);
                    } else {
                        this.lockUnReviseFields(reviseFieldMap, rowFieldKeyLockStatusMap);
                    }
                } else {
                    this.lockUnReviseFields(reviseFieldMap, rowFieldKeyLockStatusMap);
                }
                // 多种“定评核类型”需要分别取不同层级的规则配置
                String type = revisionDy.getString("salaryadjrsn_r.attributiontype");
                DynamicObject fieldMap = fieldMapDysMap.get(type);
                this.lockKeyFields(fieldMap, rowFieldKeyLockStatusMap);
                // 获取酬标对应的项目设置
                Long stdTableId = revisionDy.getLong("salarystd_r.id");
                List<ContrastPropResult> contrastPropResults = contrastPropMap.get(stdTableId);
                // 初始化数据不锁定酬标项目字段
                if (!EventTypeEnum.INIT.getCode().equals(dataSource)) {
                    this.lockContrastProp(revisionDy, contrastPropResults, fieldContrastMap, rowFieldKeyLockStatusMap);
                }
                fieldKeyLockStatusMap.put(index, rowFieldKeyLockStatusMap);
            }
            return fieldKeyLockStatusMap;
        }
        return fieldKeyLockStatusMap;
    }

    private void setEnableByFieldKeyLockStatusMap(List<Map<Integer, Map<String, Boolean>>> fieldKeyLockStatusMapList) {
        // Merges the maps per row, with later maps overriding earlier ones for the same field,
        // then calls setEnable once with the enabled fields and once with the disabled fields of
        // each row. Fields absent from every map keep their current state. Example: if the first
        // map enables grade_r on row 0 and the second disables it, row 0's grade_r ends up
        // disabled.
        if (CollectionUtils.isEmpty(fieldKeyLockStatusMapList)) {
            return;
        }
        Map<Integer, Map<String, Boolean>> allFieldKeyLockStatusMap = Maps.newHashMapWithExpectedSize(16);
        for (Map<Integer, Map<String, Boolean>> fieldKeyLockStatusMap : fieldKeyLockStatusMapList) {
            for (Map.Entry<Integer, Map<String, Boolean>> entry : fieldKeyLockStatusMap.entrySet()) {
                Integer rowIndex = entry.getKey();
                Map<String, Boolean> rowFieldLockMap = entry.getValue();
                Map<String, Boolean> childMap = allFieldKeyLockStatusMap.computeIfAbsent(rowIndex,
                        value -> Maps.newHashMapWithExpectedSize(16));
                childMap.putAll(rowFieldLockMap);
            }
        }

        logger.info("setEnableByFieldKeyLockStatusMap allFieldKeyLockStatusMap is {}", allFieldKeyLockStatusMap);
        if (MapUtils.isNotEmpty(allFieldKeyLockStatusMap)) {
            for (Map.Entry<Integer, Map<String, Boolean>> entry : allFieldKeyLockStatusMap.entrySet()) {
                Integer rowIndex = entry.getKey();
                Map<String, Boolean> rowFieldLockMap = entry.getValue();
                logger.info("setEnableByFieldKeyLockStatusMap rowIndex is {} ,rowFieldLockMap is {}", rowIndex, rowFieldLockMap);

                // 锁定的字段
                List<String> lockFieldsList = Lists.newArrayListWithExpectedSize(rowFieldLockMap.size());
                // 不锁定字段
                List<String> unLockFieldsList = Lists.newArrayListWithExpectedSize(rowFieldLockMap.size());

                for (Map.Entry<String, Boolean> rowFieldLockMapEntry : rowFieldLockMap.entrySet()) {
                    if (rowFieldLockMapEntry.getValue()) {
                        unLockFieldsList.add(rowFieldLockMapEntry.getKey());
                    } else {
                        lockFieldsList.add(rowFieldLockMapEntry.getKey());
                    }
                }

                if (!CollectionUtils.isEmpty(unLockFieldsList)) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, unLockFieldsList.toArray(new String[0]));
                }
                if (!CollectionUtils.isEmpty(lockFieldsList)) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, lockFieldsList.toArray(new String[0]));
                }
            }
        }
    }

    /**
     * 对某个字段的某行添加计算标识，首次设置时返回true，
     * 之后该字段再变更时视为已计算过，跳过部分计算
     */
    private boolean setChangeFlagToTrue(int[] rowIndexArr, String key) {
        // Returns true if at least one listed row had the flag unset, and every listed row ends
        // with the flag set. Example: for rows [0, 1] where only row 1 was already set, the call
        // returns true and both rows are set afterwards.
        boolean setSuccess = false;
        for (int rowIndex : rowIndexArr) {
            Map<String, AtomicBoolean> rowBitMap = entryFieldChangeBitMap
                    .computeIfAbsent(rowIndex, v -> Maps.newHashMap());
            AtomicBoolean atomicBoolean = rowBitMap.computeIfAbsent(key, v -> new AtomicBoolean());
            boolean changed = atomicBoolean.get();
            if (!changed) {
                atomicBoolean.getAndSet(true);
                setSuccess = true;
            }
        }
        return setSuccess;
    }

    private boolean getChangeFlag(int[] rowIndexArr, String key) {
        // Returns true if any listed row has the flag set. Reading also creates missing entries
        // with an unset flag, so the map fills up as a side effect.
        boolean changed = false;
        for (int rowIndex : rowIndexArr) {
            Map<String, AtomicBoolean> rowBitMap = entryFieldChangeBitMap
                    .computeIfAbsent(rowIndex, v -> Maps.newHashMap());
            AtomicBoolean atomicBoolean = rowBitMap.computeIfAbsent(key, v -> new AtomicBoolean());
            if (atomicBoolean.get()) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * 为单据体里的F7添加f7过滤,BeforeF7SelectListener
     */
    private void registerF7ListenerForEntry(String entryKey) {
        // Only BasedataEdit columns are hooked; other controls in the grid get no F7 listener from
        // this method.
        EntryGrid entryGrid = this.getControl(entryKey);
        List<Control> controlList = entryGrid.getControls();
        if (!CollectionUtils.isEmpty(controlList)) {
            for (Control control : controlList) {
                if (control instanceof BasedataEdit) {
                    BasedataEdit basedataEdit = (BasedataEdit) control;
                    basedataEdit.addBeforeF7SelectListener(this);
                }
            }
        }
    }

    /**
     * 单据体新增行时按调薪档案初始化数据
     */
    private void initEntryValue(int insertRow) {
        // Fills a new row from the adjustment file named by key_custom_param_fileid.
        // salaryadjfile_r is set from the file's boid first, because the file version id is then
        // read from the object the model resolves for that reference. The other organisation and
        // person references come from the file, and the admin org fields use sourcevid. The row is
        // tagged with the add-new data source, which changeEntryStyle uses to choose the add-new
        // rule, and gets an open-ended period starting today.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String fileId = (String) formShowParameter.getCustomParam("key_custom_param_fileid");
        Long adjFileId = Long.valueOf(fileId);
        DynamicObject adjFileObj = SalaryAdjFileServiceHelper.queryAdjFileInfoByFileId(adjFileId);

        this.getModel().setValue("salaryadjfile_r", adjFileObj.getLong("boid"), insertRow);
        this.getModel().setValue("salaryadjfilevid_r", ((DynamicObject) this.getModel().getValue("salaryadjfile_r", insertRow)).get("sourcevid"), insertRow);
        long salayStructureId = adjFileObj.getLong("salaystructure.id");
        this.getModel().setValue("salaystructure_p", salayStructureId, insertRow);
        long stdscmSourcevId = adjFileObj.getLong("stdscm.sourcevid");
        this.getModel().setValue("stdscm_p", stdscmSourcevId, insertRow);
        long depempId = adjFileObj.getLong("depemp.id");
        this.getModel().setValue("depemp_p", depempId, insertRow);
        long orgId = adjFileObj.getLong("org.id");
        this.getModel().setValue("org_p", orgId, insertRow);
        long countryId = adjFileObj.getLong("country.id");
        this.getModel().setValue("country_p", countryId, insertRow);
        long empgroupId = adjFileObj.getLong("empgroup.id");
        this.getModel().setValue("empgroup_p", empgroupId, insertRow);
        long depcyTypeId = adjFileObj.getLong("depcytype.id");
        this.getModel().setValue("depcytype_p", depcyTypeId, insertRow);
        long companyId = adjFileObj.getLong("empposorgrel.company.id");
        this.getModel().setValue("company_p", companyId, insertRow);
        long adminorgId = adjFileObj.getLong("adminorg.sourcevid");
        this.getModel().setValue("adminorg_p", adminorgId, insertRow);
        long assoadminorgId = adjFileObj.getLong("assoadminorg.sourcevid");
        this.getModel().setValue("assoadminorg_p", assoadminorgId, insertRow);

        this.getModel().setValue("datasource_r",
                EventTypeEnum.SALARYADJRECORD_REVISION_ADDNEW.getCode(), insertRow);
        this.getModel().setValue("bsled_r", SWCDateTimeUtils.getMaxBsled(), insertRow);
        this.getModel().setValue("bsed_r", HRDateTimeUtils.format(new Date(), "yyyy-MM-dd"), insertRow);
        setPersonNameAndNumber(insertRow);
    }

    private void setPersonNameAndNumber(int row) {
        DecAdjRecordRevisionFormPluginHelper.setPersonNameAndNumber(this.getView(), row);
    }

    private void initCellLock(int[] rowIndexes) {
        // Disables every key in cells on each given row. It is used for rows without an adjustment
        // reason, for newly appended rows, and for a row whose reason was cleared.
        for (int rowIndex : rowIndexes) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, cells);
        }
    }

    /**
     * 保存前将历史版本字段改写为boid或当前版本vid
     */
    private void saveHisDataToVersion() {
        // Walks every field of every row and rewrites reference values before saving. company_p
        // becomes the boid of the referenced object, and fields in saveVidFieldArr become the
        // sourcevid of the referenced object only when it is flagged iscurrentversion; references
        // to other versions are kept. Example: a job_p that points at a current-version object
        // whose sourcevid is 900 is set to 900.
        DynamicObjectCollection entryDys = this.getModel().getEntryEntity("revisionentry");
        Set<String> saveBoidFieldSet = Sets.newHashSet(saveBoidFieldArr);
        Set<String> saveVidFieldSet = Sets.newHashSet(saveVidFieldArr);
        for (int i = 0; i < entryDys.size(); i++) {
            DynamicObject entryDy = (DynamicObject) entryDys.get(i);
            DynamicObjectType dynamicObjectType = entryDy.getDynamicObjectType();
            Map<String, IDataEntityProperty> fields = ((EntryType) dynamicObjectType).getFields();
            for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
                String key = entry.getKey();
                if (saveBoidFieldSet.contains(key)) {
                    // 基础资料使用boid
                    this.getModel().setValue(key, entryDy.getLong(key + ".boid"), i);
                }
                if (saveVidFieldSet.contains(key)) {
                    Object dy = this.getModel().getValue(key, i);
                    if (dy instanceof DynamicObject) {
                        DynamicObject hisDy = (DynamicObject) dy;
                        if (hisDy.getBoolean("iscurrentversion")) {
                            // 当前版本对象使用sourcevid
                            this.getModel().setValue(key, entryDy.getLong(key + ".sourcevid"), i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 保存时赋值币种
     */
    private void setCurrency() {
        // Called only from the accepted currency confirm. Every row that has a standard table
        // takes that table's currency, which removes the mismatch validateCurrency reported; rows
        // without a table keep their currency.
        DynamicObjectCollection entryDys = this.getModel().getEntryEntity("revisionentry");
        for (int index = 0; index < entryDys.size(); index++) {
            DynamicObject entryDy = (DynamicObject) entryDys.get(index);
            DynamicObject salaryStd = entryDy.getDynamicObject("salarystd_r");
            if (!SWCObjectUtils.isEmpty(salaryStd)) {
                this.getModel().setValue("currency_r", salaryStd.get("currency"), index);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    private void hiddenAdjShowColumns() {
        // With no rows, the adjustment-only columns are hidden. Otherwise, between beginInit and
        // endInit, every row whose attribution type code is not "2" has those columns set to null,
        // and the columns are shown only if at least one row has that code. Example: with one row
        // coded "2" and one not, the columns are shown but cleared on the second row.
        IDataModel model = getModel();
        DynamicObjectCollection revisionEntry = model.getDataEntity(true).getDynamicObjectCollection("revisionentry");
        if (revisionEntry == null || revisionEntry.size() == 0) {
            this.getView().setVisible(Boolean.FALSE, adjShowColumns);
            return;
        }
        model.beginInit();
        boolean isAdjSal = false;
        for (DynamicObject entry : revisionEntry) {
            String attributionType = entry.getString("salaryadjrsn_r.attributiontype");
            if (StringUtils.equals(attributionType, "2")) {
                isAdjSal = true;
                continue;
            }

            for (String column : this.adjShowColumns) {
                int rowIndex = entry.getInt("seq") - 1;
                model.setValue(column, null, rowIndex);
            }
        }

        model.endInit();
        if (isAdjSal) {
            this.getView().setVisible(Boolean.TRUE, adjShowColumns);
        } else {
            this.getView().setVisible(Boolean.FALSE, adjShowColumns);
        }
    }

}
