/*
 * Runs the detail entry of the hcdm_adjapprbill form. It builds the grid's columns at runtime from
 * a field configuration, registers matching dynamic properties on a cloned entity type, and
 * applies default hide and freeze settings to the columns. Cell edits go through propertyChanged
 * into one of two handlers, chosen by attribution type, which pass standard matching and amount
 * calculation to DecAdjApprFormUtils. Several fields use a per-row, per-field flag map so that
 * only their first change on a row recalculates. Adding persons runs from beforeDoOperation (save,
 * then open the file list) through closedCallBack and confirmCallBack into synchronous or
 * background insertion with progress reporting. The page cache is shared state holding changed
 * rows, batch-copy flags, pending file ids and an in-progress marker.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.DefaultDecAdjApprSupportPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.AfterF7PersonSelectEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event.DecAdjPropertyChangeEvent;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.adjfile.AdjFileMatchParam;
import kd.sdk.swc.hcdm.common.adjfile.AdjfileMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.adjapprbill.AdjPersonPackageHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.entity.FileBeanForAddPerson;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.country.CountryHelper;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileFormHelper;
import kd.swc.hcdm.business.utils.MetaUtils;
import kd.swc.hcdm.common.constants.DecAdjApprConstants;
import kd.swc.hcdm.common.entity.adjapprbill.AddFileReturnData;
import kd.swc.hcdm.common.entity.adjapprbill.AdjBillProgressBean;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 定调薪明细表插件
 *
 */
public class DecAdjApprovalDetailPlugin extends AbstractFormPlugin implements EntryGridBindDataListener,
        HyperLinkClickListener, BeforeF7SelectListener, EntryGridSetRowDataListener {
    /**
     * Class-wide logger, used mainly to record standard-match results, item-id lists and timings
     * for the add-person paths.
     */
    private static final Log logger = LogFactory.getLog(DecAdjApprovalDetailPlugin.class);
    /**
     * Action id set on the adjustment-file list opened by showAdjFileF7; closedCallBack only
     * treats returned rows as files to add when the action id equals this value.
     */
    private static final String CALLBACKID_CLOSE_ADJF7 = "callbackid_close_adjf7";
    private static final int BATCH_SIZE = 500;
    /**
     * Upper bound on rows picked in the file list: closedCallBack shows a tip and adds nothing
     * when the selection is larger, so 20000 rows pass and 20001 are rejected.
     */
    private static final int ADD_PERSON_SIZE = 20000;
    /**
     * Selections of this size or more go to the background thread in handleAdjFile; for example
     * 1999 files are inserted on the request thread, 2000 files start a background task.
     */
    private static final int ASYNC_SIZE = 2000;
    /**
     * Callback id of the confirm box shown when selected files lack header standard items;
     * confirmCallBack resumes adding only for this id and a Yes answer.
     */
    private static final String CALLBACKID_STDITEM = "callbackid_stditem";
    /**
     * 后台添加人员时将主键id缓存
     **/
    private static final String CACHE_KEY_ADD_PERSON_IDS = "primaryKeyObjs";
    /**
     * Page-cache key holding "true" while a background add runs; beforeDoOperation refuses a new
     * add while it is set, and insertEntryDataAsync removes it at the end if the page id still
     * matches.
     */
    private static final String CACHE_KEY_IS_ADD_PERSON_NOW = "isAddPersonNow";
    /**
     * Page-cache key for a JSON map from row index to a set of property names;
     * putFlagToPropertyCacheMap adds a marker entry to it during batch copy.
     */
    private static final String CHANGED_PROPERTY_MAP_CACHE = "changedPropertyMap";
    /**
     * Marker key written into the changed-property map when a batch copy of grade or rank alters a
     * cell value; it is a map key, not a row index.
     */
    private static final Integer BATCH_COPY_ENTRY_FLAG = -4;

    /**
     * 定调薪属性值修改状态位图集合 key=行号，val=字段-状态位图集合
     */
    private Map<Integer, Map<String, AtomicBoolean>> entryFieldChangeBitMap = Maps.newConcurrentMap();

    /**
     * 调整审批领域服务类
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);
    /**
     * Extension proxy for the onAfterF7PersonSelect point, built once per plugin instance;
     * setEntryWithExt invokes it on each list of person rows before they are saved.
     */
    private HRPluginProxy<IDecAdjApprExtPlugin> afterF7PersonSelectProxy = HRPlugInProxyFactory.create(new DefaultDecAdjApprSupportPlugin(), IDecAdjApprExtPlugin.class, "kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin#onAfterF7PersonSelect", null);

    /**
     * 表单数据库操作服务类
     */
    private SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_adjapprbill");
    /**
     * 表单元数据
     */
    private EntityMetadata entityMetadata = MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_adjapprbill", MetaCategory.Entity), MetaCategory.Entity);
    /**
     * Runtime type of hcdm_adjapprperson, read once per plugin instance and handed out by
     * initAdjApprPersonEntityType to the grid builder and property registration.
     */
    private DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("hcdm_adjapprperson");

    /**
     * 批量设置change flag
     *
     * @param rowIndexArr 操作的行索引
     * @param key         修改的属性
     * @return 是否有需要赋值的属性
     */
    private boolean setChangeFlagToTrue(int[] rowIndexArr, String key) {
        // Starts false and becomes true when at least one row had the flag unset, so the caller
        // learns whether any row is seeing this field change for the first time.
        boolean setSuccess = false;
        for (int rowIndex : rowIndexArr) {
            // The per-row map and the flag are created lazily; a row or field never seen before
            // starts with a false flag.
            Map<String, AtomicBoolean> rowBitMap = entryFieldChangeBitMap.computeIfAbsent(rowIndex, k -> Maps.newHashMap());
            AtomicBoolean atomicBoolean = rowBitMap.computeIfAbsent(key, k -> new AtomicBoolean());
            boolean changed = atomicBoolean.get();
            // A flag only moves from false to true. With rows {0,1} where row 0 is already set and
            // row 1 is not, the call sets row 1 and returns true; calling again returns false.
            // Nothing in this class clears a flag, so it stays set for as long as this plugin
            // instance keeps the map.
            if (!changed) {
                atomicBoolean.getAndSet(true);
                setSuccess = true;
            }
        }
        return setSuccess;
    }

    /**
     * 批量获取change flag
     *
     * @param rowIndexArr 操作的行索引
     * @param key         修改的属性
     * @return 是否有需要赋值的属性
     */
    private boolean getChangeFlag(int[] rowIndexArr, String key) {
        // Read-only check that returns true if any of the rows has the flag set; computeIfAbsent
        // still inserts false entries for unseen rows and fields as a side effect.
        boolean changed = false;
        for (int rowIndex : rowIndexArr) {
            Map<String, AtomicBoolean> rowBitMap = entryFieldChangeBitMap.computeIfAbsent(rowIndex, k -> Maps.newHashMap());
            AtomicBoolean atomicBoolean = rowBitMap.computeIfAbsent(key, k -> new AtomicBoolean());
            if (atomicBoolean.get()) {
                changed = true;
            }
        }
        return changed;
    }


    @Override
    public void initialize() {
        // The grid is replaced first because initGridConfig casts the control to
        // DecAdjApprEntryGrid, the class createEntryControl instantiates.
        this.createAndReplaceEntryControl();
        this.initGridConfig();
        // Sets a JVM-wide system property, not one scoped to this form or request.
        System.setProperty("checkamountprecision", "true");
        // The header stditem field is multi-basedata; its referenced base property is set to edit
        // and search by name.
        MulBasedataProp stdItemMulBaseDataProp = (MulBasedataProp) this.getModel().getProperty("stditem");
        BasedataProp refBaseProp = (BasedataProp) stdItemMulBaseDataProp.getRefBaseProp();
        refBaseProp.setEditSearchProp("name");
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // 注册标准项目、职等、职级、频率、币别的F7监听
        DecAdjApprFormUtils.registerListenerForBaseData(this, Arrays.asList(DecAdjApprCreateGridHelper.buildKey("standarditem"),
                DecAdjApprCreateGridHelper.buildKey("grade"),
                DecAdjApprCreateGridHelper.buildKey("rank"),
                DecAdjApprCreateGridHelper.buildKey("frequency"),
                DecAdjApprCreateGridHelper.buildKey("currency")
        ));
        // 注册批量赋值监听器
        EntryGrid entryGrid = this.getView().getControl("adjapprdetailentry");
        // The set-row-data listener lets entryGridSetRowData take over batch filling of grade,
        // rank and standard-item columns.
        entryGrid.addSetRowDataListener(this);
    }

    /**
     * 初始化明细分录列头
     */
    private void initGridConfig() {
        // The field configuration id comes from the show parameter; loadCustomControlMetas fills
        // it when an existing bill is opened without it.
        Long adjFieldCfgId = (Long) this.getView().getFormShowParameter().getCustomParam("adjfieldcfgid");
        DynamicObject adjFieldCfg = adjApprovalApplicationService.getAdjFieldCfgById(adjFieldCfgId);
        DynamicObjectCollection adjFieldCfgEnt = adjFieldCfg.getDynamicObjectCollection("entryentity");

        //默认隐藏列集合
        Set<String> defaultHiddenColumn = Sets.newHashSetWithExpectedSize(adjFieldCfgEnt.size());
        //默认冻结列集合
        Set<String> defaultFrozenColumn = Sets.newHashSetWithExpectedSize(adjFieldCfgEnt.size());
        //所有列集合
        Set<String> allColumn = Sets.newHashSetWithExpectedSize(adjFieldCfgEnt.size());
        // Each configured field can land in the hidden set, the frozen set or both; fields that
        // are neither never enter allColumn and get no configuration row.
        for (DynamicObject fieldCfg : adjFieldCfgEnt) {
            // The defhidden and deffrozen flags are compared with the string "1"; any other value,
            // including null, counts as false.
            boolean hidden = StringUtils.equals(fieldCfg.getString("adjdetailfield.defhidden"), "1");
            boolean frozen = StringUtils.equals(fieldCfg.getString("adjdetailfield.deffrozen"), "1");
            String propertyName = DecAdjApprCreateGridHelper.buildKey(fieldCfg.getString("adjdetailfield.fieldnumber"));
            if (hidden) {
                defaultHiddenColumn.add(propertyName);
                allColumn.add(propertyName);
                // This is a substring test on the literal: a hidden field whose key is contained
                // in "dy_amountstdrangedisplay", such as "dy_amount", also hides that range
                // display column.
                if ("dy_amountstdrangedisplay".contains(propertyName)) {
                    defaultHiddenColumn.add("dy_amountstdrangedisplay");
                    allColumn.add("dy_amountstdrangedisplay");
                }
            }
            if (frozen) {
                defaultFrozenColumn.add(propertyName);
                allColumn.add(propertyName);
            }
        }

        // Cast to the custom grid class created in createEntryControl, which offers initGridConfig
        // for the default column settings.
        DecAdjApprEntryGrid grid = (DecAdjApprEntryGrid) this.getControl("adjapprdetailentry");

        //根据默认隐藏列集合和默认冻结列集合，构建明细分录列头配置信息
        HashMap<String, GridConfigurationRow> map = Maps.newHashMapWithExpectedSize(allColumn.size());
        // Builds one GridConfigurationRow per column key and marks it hidden, frozen, or both.
        for (String confField : allColumn) {
            GridConfigurationRow configurationRow = map.get(confField);
            if (configurationRow == null) {
                configurationRow = new GridConfigurationRow();
                configurationRow.setFieldKey(confField);
                map.put(confField, configurationRow);
            }
            //根据默认隐藏列集合，判断是否需要隐藏字段列
            if (defaultHiddenColumn.contains(confField)) {
                configurationRow.setHide(true);
            }
            //根据默认冻结列集合，判断是否需要冻结字段列
            if (defaultFrozenColumn.contains(confField)) {
                configurationRow.setFreeze(true);
            }
        }
        //初始化配置信息
        grid.initGridConfig(map);
    }

    /**
     * 创建定调薪明细分录控件，编译期无法获取明细分录动态字段
     * 替换编译期没有写死的字段配置，进行动态初始化
     */
    private void createAndReplaceEntryControl() {
        //创建定调薪明细分录控件
        EntryGrid grid = this.createEntryControl();

        //获取定调薪明细分录控件所在容器
        Container entryParentAp = (Container) MetaUtils.findControl(((Container) this.getView().getRootControl()).getItems(), "advconchildpanelap");
        // The grid is looked up inside the container "advconchildpanelap" under the root, so it is
        // replaced in place among that container's children.
        List<Control> subItems = entryParentAp.getItems();
        //获取定调薪明细分录控件index下标
        int index = MetaUtils.findControlIndex(subItems, "adjapprdetailentry");
        // A negative index means the container has no child keyed "adjapprdetailentry", and the
        // metadata grid is left unchanged.
        if (index >= 0) {
            //替换
            subItems.set(index, grid);
        }
    }

    /**
     * 创建定调薪明细分录控件，编译期无法获取明细分录动态字段
     *
     * @return grid
     */
    private EntryGrid createEntryControl() {
        // Columns are built from the entity metadata, the field configuration id and the person
        // entity type, so two bills with different configurations show different columns.
        DynamicObjectType objectType = this.initAdjApprPersonEntityType();
        Long adjFieldCfgId = (Long) this.getView().getFormShowParameter().getCustomParam("adjfieldcfgid");
        // The runtime items of the generated EntryAp replace all items of the new grid, giving it
        // the configured columns.
        EntryAp entryAp = DecAdjApprCreateGridHelper.createEntryAp(this.entityMetadata, adjFieldCfgId, objectType);
        EntryGrid entryGrid = new DecAdjApprEntryGrid();
        entryGrid.setEntryKey("adjapprdetailentry");
        entryGrid.setKey("adjapprdetailentry");
        // Paging shows 20 rows at a time, so entryGridBindData handles one page of rows per event.
        entryGrid.setSplitPage(true);
        entryGrid.setPageRow(20);
        entryGrid.getItems().clear();
        entryGrid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());
        // Registering the new control in the view index lets later getControl calls with this key
        // find the replacement grid.
        this.getView().createControlIndex(Lists.newArrayList(entryGrid));
        entryGrid.addDataBindListener(this);
        entryGrid.addHyperClickListener(this);
        // Listeners are added before endInit closes initialization of the control.
        entryGrid.endInit();
        return entryGrid;
    }

    @Override
    public void beforeSetItemValue(BeforeSetItemValueEventArgs beforeSetItemValueEventArgs) {
        // Only dy_standarditem gets pre-processing here; other properties pass through with no
        // filter.
        IDataEntityProperty property = beforeSetItemValueEventArgs.getProperty();
        String propertyName = property.getName();
        // 当设置标准项目时进行前置处理
        if ("dy_standarditem".equals(propertyName)) {
            DynamicObject entryRow = beforeSetItemValueEventArgs.getDataEntity();
            Long salaryStructureId = entryRow.getLong("dy_salarystructure.id");
            DynamicObject stdScmDyObj = entryRow.getDynamicObject("dy_stdscm");
            // Without a standard scheme on the row no filter is set, and any standard item can be
            // assigned.
            if (!Objects.isNull(stdScmDyObj)) {
                Set<Long> itemIdList = Sets.newHashSetWithExpectedSize(16);
                DynamicObjectCollection entryEntity = stdScmDyObj.getDynamicObjectCollection("entryentity");
                // Collects the scheme entries whose salary structure equals the row's structure.
                // If the scheme lists items 1, 2 and 3 and only 1 and 2 belong to the row's
                // structure, itemIdList becomes {1, 2}.
                for (DynamicObject entryDyObj : entryEntity) {
                    long structureId = entryDyObj.getLong("salstructurent.id");
                    Long standardItemId = entryDyObj.getLong("standarditem.id");
                    // Unboxes the row's structure id for a primitive comparison with the scheme
                    // entry's structure id.
                    if (salaryStructureId == structureId) {
                        itemIdList.add(standardItemId);
                    }
                }
                Long adjFileId = entryRow.getLong("dy_adjfile.id");
                // 依据单据id, 调整档案id 过滤调整明细中标准项目
                AdjApprPerQueryParam adjApprPerQueryParam = new AdjApprPerQueryParam();
                // The query is limited to this bill's primary key and the row's adjustment file,
                // so only persons already saved for the same file are read.
                Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
                adjApprPerQueryParam.setAdjApprBillIds(Lists.newArrayList(pkValue));
                adjApprPerQueryParam.setAdjFileIds(Sets.newHashSet(adjFileId));
                DynamicObject[] adjPersonDbObjs = DecAdjApprGridHelper.getAdjApprPersonData("id, entryentity, entryentity.id, entryentity.standarditem", adjApprPerQueryParam);
                List<Long> stdItemList = new ArrayList<>(10);
                Arrays.asList(adjPersonDbObjs).forEach(
                        dyObj -> dyObj.getDynamicObjectCollection("entryentity").forEach(
                                entryObj -> stdItemList.add(entryObj.getLong("standarditem.id"))));
                // Removes items already saved for this file; with {1, 2} allowed and item 2 saved,
                // only item 1 stays assignable.
                itemIdList.removeIf(item -> stdItemList.contains(item));
                // 为标准项目添加过滤条件 只保留薪酬结构下标准项目
                beforeSetItemValueEventArgs.setQFilters(Lists.newArrayList(new QFilter("id", "in", itemIdList)));
            }
        }
    }

    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent event) {
        // Event values map each column key to (row index, value) pairs that the batch fill will
        // write.
        Map<String, List<Tuple<Integer, Object>>> columnMap = event.getValues();
        if (null != columnMap && !columnMap.isEmpty()) {
            Set<String> beCopyColumnKeys = columnMap.keySet();
            // Grade or rank in the batch takes the custom path whether or not other columns are
            // present; standard item alone is handled only when neither grade nor rank is present.
            if (beCopyColumnKeys.contains("dy_grade") || beCopyColumnKeys.contains("dy_rank")) {
                // 职等职级批量赋值单独处理
                this.putFlagIfCopyOrClearEntryData(columnMap);
                // beginInit and endInit bracket the copy so the model treats it as initialization
                // rather than as user edits.
                this.getModel().beginInit();
                DecAdjApprFormUtils.batchCopyGradeAndRank(columnMap, this.getView());
                // 清空批量赋值的值
                columnMap.keySet().stream().forEach(key -> columnMap.get(key).clear());
                this.getModel().endInit();
                // Saving the rows is deferred to a client round trip; clientCallBack picks up the
                // "batchCopyFlag" name.
                this.getView().addClientCallBack("batchCopyFlag");
            } else if (beCopyColumnKeys.contains("dy_standarditem")) {
                // 批量赋值标准项目时保存变更行
                DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());
            }
        }
    }

    /**
     * 批量赋值时如果当前列有值,则判断是否复制或者清空操作 如果有则在缓存中将自定义标识符存入
     *
     * @param columnMap 被复制清空的值
     **/
    private void putFlagIfCopyOrClearEntryData(Map<String, List<Tuple<Integer, Object>>> columnMap) {
        Set<Map.Entry<String, List<Tuple<Integer, Object>>>> columnEntries = columnMap.entrySet();
        for (Map.Entry<String, List<Tuple<Integer, Object>>> columnEntry : columnEntries) {
            String columnEntryKey = columnEntry.getKey();
            List<Tuple<Integer, Object>> columnEntryValue = columnEntry.getValue();
            // Each tuple holds a row index in item1 and the incoming value in item2.
            for (Tuple tuple : columnEntryValue) {
                Integer rowIndex = (Integer) tuple.item1;
                Object value = tuple.item2;
                DynamicObject billEntryRow = this.getModel().getEntryRowEntity("adjapprdetailentry", rowIndex);
                Object entryColumnData = billEntryRow.get(columnEntryKey);
                // Only DynamicObject cells are compared, by their "name" against the incoming
                // value; a cell of another type leaves columnValue null and never sets the flag.
                if (!Objects.isNull(entryColumnData)) {
                    Object columnValue = null;
                    if (entryColumnData instanceof DynamicObject) {
                        columnValue = ((DynamicObject) entryColumnData).getString("name");
                    }
                    // A named cell "G3" receiving "G4" sets the flag; receiving "G3" does not,
                    // since the copy changes nothing.
                    if (columnValue != null && !columnValue.toString().equals(value)) {
                        putFlagToPropertyCacheMap();
                    }
                } else if (Objects.isNull(entryColumnData) && !Objects.isNull(value)) {
                    putFlagToPropertyCacheMap();
                }
            }
        }
    }

    /**
     * 将复制后更改的属性值放到缓存map中
     **/
    private void putFlagToPropertyCacheMap() {
        // Reads, updates and writes back the JSON map; called once per differing cell, so repeated
        // calls only re-put the same empty set under the marker key.
        IPageCache pageCache = this.getView().getPageCache();
        Map<Integer, Set<String>> changedPropertyMap;
        changedPropertyMap = JSON.parseObject(pageCache.get(CHANGED_PROPERTY_MAP_CACHE), new TypeReference<Map<Integer, Set<String>>>() {
        }, Feature.OrderedField);
        if (MapUtils.isNotEmpty(changedPropertyMap)) {
            // Existing row entries are kept and only the marker key is added or reset to an empty
            // set.
            changedPropertyMap.put(BATCH_COPY_ENTRY_FLAG, new HashSet<>());
        } else {
            changedPropertyMap = new HashMap<>();
            changedPropertyMap.put(BATCH_COPY_ENTRY_FLAG, new HashSet<>());
        }
        pageCache.put(CHANGED_PROPERTY_MAP_CACHE, JSON.toJSONString(changedPropertyMap));
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Only the "batchCopyFlag" callback queued by entryGridSetRowData is handled.
        if ("batchCopyFlag".equals(e.getName())) {
            DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());
            // 批量赋值保存后移除缓存的变更行
            this.getView().getPageCache().remove("changedEntryRow");
            // Refreshes the grid so the copied grade and rank values show.
            this.getView().updateView("adjapprdetailentry");
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        FormShowParameter formShowParam = (FormShowParameter) args.getSource();
        // Cast assumes the form always opens with a BillShowParameter.
        BillShowParameter billShowParameter = (BillShowParameter) formShowParam;
        // An existing bill opened without adjfieldcfgid gets both custom params from the stored
        // bill; initGridConfig, getEntityType and modifyEntryPanelApInfo later read them.
        if (billShowParameter.getPkId() != null && billShowParameter.getCustomParam("adjfieldcfgid") == null) {
            DynamicObject adjApprBill = this.getAdjApprBill(billShowParameter);
            billShowParameter.setCustomParam("attributiontype", adjApprBill.getString("salaryadjrsn.attributiontype"));
            billShowParameter.setCustomParam("adjfieldcfgid", adjApprBill.getLong("adjfieldcfg.id"));
        }
        Long adjFieldCfgId = (Long) formShowParam.getCustomParam("adjfieldcfgid");
        DynamicObjectType entityType = this.initAdjApprPersonEntityType();
        EntryAp entryAp = DecAdjApprCreateGridHelper.createEntryAp(this.entityMetadata, adjFieldCfgId, entityType);
        // Only the generated "columns" part of the control metadata is sent, keyed to the detail
        // entry id, so the client draws columns that match the dynamic properties.
        Object columns = entryAp.createControl().get("columns");
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "adjapprdetailentry");
        mapEntry.put("columns", columns);
        args.getItems().add(mapEntry);
    }

    /**
     * 获取定调薪申请单的调薪原因归属类型和字段配置
     */
    private DynamicObject getAdjApprBill(BillShowParameter billShowParameter) {
        Object pkId = billShowParameter.getPkId();
        // A local helper for the same entity is created here instead of using the serviceHelper
        // field.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_adjapprbill");
        // Reads only the attribution type of the salary adjustment reason and the field
        // configuration for the bill id.
        return serviceHelper.queryOne("salaryadjrsn.attributiontype, adjfieldcfg", pkId);
    }

    /**
     * 动态注册属性到明细分录属性集合
     **/
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The original type is cloned so the dynamic properties and display names are added to
            // the copy, not to the shared original type.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            // Cloning failure is rethrown as KDBizException wrapping the cause, so the form does
            // not open with a partial type.
            throw new KDBizException(e1, new ErrorCode("", e1.getMessage())); // NOSONAR
        }
        EntityType billEntryEntityType = (EntityType) newMainType.getAllEntities().get("adjapprdetailentry");
        Long adjFieldCfgId = (Long) this.getView().getFormShowParameter().getCustomParam("adjfieldcfgid");
        // Renaming runs on the cloned types before the dynamic properties are registered on the
        // entry type.
        this.modifyEntryPanelApInfo(newMainType, billEntryEntityType);
        DynamicObjectType entityType = this.initAdjApprPersonEntityType();
        // Registers one dynamic property per configured field on the entry type, typed from the
        // person entity type.
        DecAdjApprCreateGridHelper.registerProp(billEntryEntityType, adjFieldCfgId, entityType);
        // The model is built from the clone from now on.
        args.setNewEntityType(newMainType);
    }

    /**
     * 根据归属类型修改分录名称和总金额名称
     */
    private void modifyEntryPanelApInfo(MainEntityType newMainType, EntityType billEntryEntityType) {
        // The attribution type drives both captions; AdjAttributionType.getByCode maps the code to
        // its display name.
        String attrButionType = (String) this.getView().getFormShowParameter().getCustomParam("attributiontype");
        // The localized template takes the attribution type's display name as its only argument,
        // giving the entry caption.
        String entryDisplayName = String.format(Locale.ROOT, ResManager.loadKDString("%1$s明细信息",
                "DecAdjApprovalDetailPlugin_0", "swc-hcdm-formplugin",
                new Object[0]), AdjAttributionType.getByCode(attrButionType).getDisplayName());
        billEntryEntityType.setDisplayName(new LocaleString(entryDisplayName));
        LocaleString localeString = this.getModel().getProperty("adjapprdetailentry").getDisplayName();
        // The display name of the current model property is changed in place as well, so the
        // caption applies to the running model and not only to the new type.
        localeString.setLocaleValue(entryDisplayName);
        DynamicProperty totalAmountProperty = newMainType.getAllEntities().get("hcdm_adjapprbill").getProperty("totalamount");
        String totalAmountDisplayName = String.format(Locale.ROOT, ResManager.loadKDString("%1$s总金额",
                "DecAdjApprovalDetailPlugin_1", "swc-hcdm-formplugin",
                new Object[0]), AdjAttributionType.getByCode(attrButionType).getDisplayName());
        // Renames the header totalamount property with the same display name inserted into the
        // total-amount template.
        totalAmountProperty.setDisplayName(new LocaleString(totalAmountDisplayName));
    }

    /**
     * 分录绑定数据时设置字段可编辑性和显示格式
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        // Row indexes come from the rows of the page being bound, at most 20 with the paging set
        // in createEntryControl.
        int[] rowIndexes = event.getRows().stream().mapToInt(RowDataEntity::getRowIndex).toArray();
        String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());
        DynamicObject billEntity = this.getModel().getDataEntity();
        String auditStatus = billEntity.getString("auditstatus");
        String billStatus = billEntity.getString("billstatus");
        // Three branches: audit view with audit status "B" sets per-row editing; audit status
        // other than "B" or "C" with bill status other than "E" enables the entry; any other case
        // disables the whole entry.
        if (DecAdjApprFormUtils.isAuditView(this.getView().getFormShowParameter())) {
            if (StringUtils.equals(auditStatus, "B")) {
                for (RowDataEntity row : event.getRows()) {
                    int rowIndex = row.getRowIndex();
                    // With no attribution type, or the decision type, currency, remark and amount
                    // are disabled. Otherwise the ratio and amount field sets are disabled and
                    // then five fields are enabled; that enable call comes last, so those five end
                    // up editable even if they are in the earlier sets.
                    if (attributionType == null || AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                        DecAdjApprFormUtils.setEnable(this.getView(), Boolean.FALSE, rowIndex, DecAdjApprCreateGridHelper.buildKey("currency"), DecAdjApprCreateGridHelper.buildKey(DecAdjApprConstants.KEY_REMARK), DecAdjApprCreateGridHelper.buildKey("amount"));
                    } else {
                        DecAdjApprFormUtils.setEnable(this.getView(), Boolean.FALSE, rowIndex, DecAdjApprFormUtils.ratioEnableFields.toArray(new String[0]));
                        DecAdjApprFormUtils.setEnable(this.getView(), Boolean.FALSE, rowIndex, DecAdjApprFormUtils.amountEnableFields.toArray(new String[0]));
                        DecAdjApprFormUtils.setEnable(this.getView(), Boolean.TRUE, rowIndex, DecAdjApprCreateGridHelper.buildKey("calctype"), DecAdjApprCreateGridHelper.buildKey("currency"), DecAdjApprCreateGridHelper.buildKey(DecAdjApprConstants.KEY_REASON), DecAdjApprCreateGridHelper.buildKey(DecAdjApprConstants.KEY_REMARK), DecAdjApprCreateGridHelper.buildKey("amount"));
                    }
                }
                // Only the adjustment attribution type sets actual range and actual amount editing
                // by calculation type.
                if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
                    DecAdjApprFormUtils.setFieldEnableWithCalcType(rowIndexes, Lists.newArrayList(DecAdjApprCreateGridHelper.buildKey("actualrange")), Lists.newArrayList(DecAdjApprCreateGridHelper.buildKey("actualamount")), this.getModel(), this.getView());
                }
            }
            // 未提交
        } else if (!StringUtils.equals(auditStatus, "B") && !StringUtils.equals(auditStatus, "C") && !StringUtils.equals(billStatus, "E")) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"adjapprdetailentry"});
            if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
                // In the editable case the adjustment type still sets field editing per row from
                // its calculation type.
                DecAdjApprFormUtils.setFieldEnableWithCalcType(rowIndexes, this.getModel(), this.getView());
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"adjapprdetailentry"});
        }
        // These formatting and locking steps run in every branch, including a fully disabled
        // entry.
        DecAdjApprFormUtils.setOverStdTypeColumnColor(rowIndexes, this.getView(), this.getModel());
        // 格式化总金额显示
        DecAdjApprFormUtils.formatAmountResult(this.getView());
        // 显示人数
        DecAdjApprFormUtils.showPersonNumber(this.getView());
        // 锁定频率列
        DecAdjApprFormUtils.setFrequencyEntryColumnLock(rowIndexes, this.getView(), this.getModel());
        DecAdjApprFormUtils.setNoSetRankEntryColumnLock(rowIndexes, this.getView(), this.getModel());
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Start time for the duration logged at the end of the method.
        long startTime = System.currentTimeMillis();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String attrButionType = (String) formShowParameter.getCustomParam("attributiontype");
        boolean auditViewer = DecAdjApprFormUtils.isAuditView(formShowParameter);
        // In the audit view the attribution type is read from the stored bill rather than from the
        // show parameter.
        if (auditViewer) {
            BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
            DynamicObject adjApprBill = this.getAdjApprBill(billShowParameter);
            attrButionType = adjApprBill.getString("salaryadjrsn.attributiontype");
        }
        // Labels, panel name, button names, visible controls and exchange-rate tips all follow the
        // attribution type.
        DecAdjApprFormUtils.changeAdjEntryPanelLabelName(attrButionType, this.getView());
        DecAdjApprFormUtils.changeAdjEntryPanelName(attrButionType, this.getView());
        DecAdjApprFormUtils.changeAdjEntryOperateButtonName(attrButionType, this.getView());
        DecAdjApprFormUtils.hideControl(attrButionType, this.getView());
        DecAdjApprFormUtils.changeExchangeRateDateTips(attrButionType, this.getView());
        UpdateTabNameHelper.updateTabName(this.getView(), "billno");
        logger.info("before bind data 1 use time:{}", System.currentTimeMillis() - startTime);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // Sets custom params on the form show parameter before the form opens: export entry key,
        // main page id and entry key.
        super.preOpenForm(args);
        FormShowParameter formShowParam = (FormShowParameter) args.getSource();
        // 设置导出
        formShowParam.setCustomParam("EXPORT_ENTRYKEY", "adjapprdetailentry");
        // 设置保留筛选列
        formShowParam.setCustomParam("main_page", formShowParam.getPageId());
        formShowParam.setCustomParam("entrykey", "adjapprdetailentry");
    }

    /**
     * 根据字段设置F7过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the dynamic column key; other fields open their F7 unchanged.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, DecAdjApprCreateGridHelper.buildKey("standarditem"))) {
            this.beforeF7SelectStandardItem(beforeF7SelectEvent);
        } else if (StringUtils.equals(fieldKey, DecAdjApprCreateGridHelper.buildKey("grade"))) {
            this.beforeF7SelectEntryGradeOrRank(beforeF7SelectEvent, "grade");
        } else if (StringUtils.equals(fieldKey, DecAdjApprCreateGridHelper.buildKey("rank"))) {
            this.beforeF7SelectEntryGradeOrRank(beforeF7SelectEvent, "rank");
        } else if (StringUtils.equals(fieldKey, DecAdjApprCreateGridHelper.buildKey("frequency"))) {
            // The country helper can cancel the frequency F7; if it returns true the selector
            // never opens and multi-select is not set.
            if (CountryHelper.checkInvalidAndSetFilter(this, beforeF7SelectEvent.getProperty(), null, beforeF7SelectEvent.getCustomQFilters(), true)) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setMultiSelect(false);
        } else if (StringUtils.equals(fieldKey, DecAdjApprCreateGridHelper.buildKey("currency"))) {
            // 币别只选一个
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setMultiSelect(false);
        }
    }

    /**
     * 选择职等或职级且明细行有依据标准时，仅展示标准表内或标准表可调整范围内的职等、职级数据
     */
    private void beforeF7SelectEntryGradeOrRank(BeforeF7SelectEvent beforeF7SelectEvent, String selectFlag) {
        // Grade and rank choices depend on the current row's salary standard and its grade-to-rank
        // mapping.
        DynamicObject currentRowDy = this.getModel().getEntryRowEntity("adjapprdetailentry", beforeF7SelectEvent.getRow());
        DynamicObject salaryStdDyObj = currentRowDy.getDynamicObject("dy_salarystd");
        // 设置职等职级前应先选择依据标准
        if (null == salaryStdDyObj) {
            // The filter "1 != 1" matches no record, so the F7 opens empty until a salary standard
            // is chosen.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("1", "!=", 1));
            return;
        }
        Long salaryStandardId = currentRowDy.getLong("dy_salarystd.id");
        // dy_salargrel holds JSON mapping grade id to allowed rank ids; for example
        // {"11":[21,22],"12":[23]} allows grades 11 and 12.
        String salaryToGradeAndRankRel = currentRowDy.getString("dy_salargrel");
        // 无匹配关系时取消选择
        if (StringUtils.isEmpty(salaryToGradeAndRankRel)) {
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        Map<Long, List<Long>> matchRangeMap = JSON.parseObject(salaryToGradeAndRankRel, new TypeReference<Map<Long, List<Long>>>() {
                }, Feature.OrderedField);
        List<Long> gradeIdList = new ArrayList<>(10);
        matchRangeMap.keySet().forEach(gradeId->{gradeIdList.add(gradeId);});
        // Every list is first limited to rows of the row's salary standard.
        beforeF7SelectEvent.addCustomQFilter(new QFilter("salarystandardid", "=", salaryStandardId));
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // 给职等职级F7列表排序
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        // Sorts the F7 list by entryseq ascending.
        listFilterParameter.setOrderBy("entryseq asc");
        if ("grade".equals(selectFlag)) {
            // With the example mapping the grade F7 offers grades 11 and 12.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", gradeIdList));
        } else {
            // 如果要选择rank, 那么先获取该行的grade信息
            DynamicObject gradeEntry = currentRowDy.getDynamicObject("dy_grade");
            if (gradeEntry != null) {
                Long gradeId = gradeEntry.getLong("id");
                // With grade 11 on the row and the example mapping, the rank F7 offers only ranks
                // 21 and 22.
                List<Long> rankIdList = matchRangeMap.get(gradeId);
                logger.info("select gradeId={}, rankIdList={} ", gradeId, JSON.toJSONString(rankIdList));
                // 只展示该职等下匹配的职级
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", rankIdList));
            } else {
                // 未选择职等时不展示职级
                beforeF7SelectEvent.addCustomQFilter(new QFilter("1", "!=", 1));
            }
        }
    }

    /**
     * 标准项目进行过滤
     */
    private void beforeF7SelectStandardItem(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Single select, so one row gets exactly one standard item.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.setMultiSelect(false);
        Integer currentRowIndex = beforeF7SelectEvent.getRow();
        DynamicObjectCollection billEntryRows = this.getModel().getEntryEntity("adjapprdetailentry");
        // 获取当前过滤行的调整档案
        DynamicObject adjFileDynamicObj = (DynamicObject) this.getModel().getValue("dy_adjfile", currentRowIndex);
        // 1. 查询该调整档案下薪酬结构标准项目
        Map<Object, DynamicObject> fileObjMap = new HashMap<>(1);
        Long adjFileId = adjFileDynamicObj.getLong("id");
        fileObjMap.put(adjFileId, adjFileDynamicObj);
        List<AddFileReturnData> addAdjFileReturnDataList = DecAdjApprGridHelper.getAddAdjFileReturnData(fileObjMap);
        // Step 1 gives all standard items under the file's salary structure.
        List<Long> standardItemIdList = addAdjFileReturnDataList.stream().map(AddFileReturnData::getStandardItemId).collect(Collectors.toList());
        logger.info("adjfile query standard item ids is {}", standardItemIdList.toString());
        // 2. 获取单据中调整人员标准项目id
        List<Long> pageStdItemIds = new ArrayList<>(billEntryRows.size());
        // Step 2 takes items on loaded rows of the same file, including unsaved edits.
        for (int rowIndex = 0; rowIndex < billEntryRows.size(); rowIndex++) {
            DynamicObject billEntryRow = (DynamicObject) billEntryRows.get(rowIndex);
            DynamicObject rowDynamicObj = billEntryRow.getDynamicObject("dy_adjfile");
            DynamicObject stdItemDynamicObj = billEntryRow.getDynamicObject("dy_standarditem");
            // Compares file ids as primitive longs.
            if (null != stdItemDynamicObj && adjFileDynamicObj.getLong("id") == rowDynamicObj.getLong("id")) {
                pageStdItemIds.add(stdItemDynamicObj.getLong("id"));
            }
        }
        logger.info("page standard item ids is {}", pageStdItemIds.toString());
        // 3. 查询单据中调整档案已添加调整人员分录下标准项目id
        List<Long> dbStdItemIds = new ArrayList<>(billEntryRows.size());
        AdjApprPerQueryParam adjApprPerQueryParam = new AdjApprPerQueryParam();
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        adjApprPerQueryParam.setAdjApprBillIds(Lists.newArrayList(pkValue));
        adjApprPerQueryParam.setAdjFileIds(Sets.newHashSet(adjFileId));
        DynamicObject[] adjPersonDbObjs = DecAdjApprGridHelper.getAdjApprPersonData("id, entryentity, entryentity.id, entryentity.standarditem", adjApprPerQueryParam);
        // Entry ids of loaded rows for this file; their saved copies are dropped below so that the
        // page values from step 2 count instead.
        List<Long> adjPersonEntryIdList = billEntryRows.stream().filter(item->item.getLong("dy_adjfile.id") == (adjFileId))
                .map(item->item.getLong("adjperentryid")).collect(Collectors.toList());
        // Removes saved person entries whose id matches a loaded row, leaving only saved entries
        // not held on the page.
        Arrays.asList(adjPersonDbObjs).forEach(
                dyObj -> dyObj.getDynamicObjectCollection("entryentity").removeIf(
                        entryObj -> adjPersonEntryIdList.contains(entryObj.getLong("id"))));
        Arrays.asList(adjPersonDbObjs).forEach(
                dyObj -> dyObj.getDynamicObjectCollection("entryentity").forEach(
                        entryObj -> dbStdItemIds.add(entryObj.getLong("standarditem.id"))));
        logger.info("db standard item ids is {}", dbStdItemIds.toString());
        // 4. 标准项目中减去步骤2/3的标准项目
        standardItemIdList.removeAll(pageStdItemIds);
        standardItemIdList.removeAll(dbStdItemIds);
        logger.info("left standard item ids is {}", standardItemIdList.toString());
        beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", standardItemIdList));
    }

    /**
     * 明细字段值改变后联动设置关联信息并计算
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the first change set entry is used, so each call handles a single row.
        String propertyName = args.getProperty().getName();
        int[] rowIndexes = new int[]{args.getChangeSet()[0].getRowIndex()};
        String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        EntityType adjBillEntityType = (EntityType) dataEntityType.getAllEntities().get("adjapprdetailentry");
        Map<String, IDataEntityProperty> adjBillPropertyMap = adjBillEntityType.getFields();
        // 将修改的行索引存在缓存中
        if (null != adjBillPropertyMap.get(propertyName)) {
            DecAdjApprFormUtils.collectChangeRowIndex(rowIndexes, this.getView());
        }
        // 定薪和调薪分别处理
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            this.calDataAfterDecChange(propertyName, rowIndexes, attributionType);
        } else {
            this.calDataAfterAdjChange(propertyName, rowIndexes, attributionType);
        }
    }

    /**
     * 计算调薪明细数据变更后
     */
    private void calDataAfterAdjChange(String propertyName, int[] rowIndexes, String attributionType) {
        // Row being changed; later branches read its calculation type and dates from it.
        DynamicObject billEntryRow = this.getModel().getEntryRowEntity("adjapprdetailentry", rowIndexes[0]);
        if ("dy_standarditem".equals(propertyName)) {
            // Values tied to the previous item are cleared before rematching, and nothing more
            // happens when the item was cleared.
            DecAdjApprFormUtils.clearItemRelateInfo(rowIndexes, this.getModel());
            if (billEntryRow.getDynamicObject("dy_standarditem") == null) {
                return;
            }
            DecAdjApprFormUtils.setLastAdjInfo(rowIndexes, this.getModel());
            // Extension check comes after the last adjustment info is set, so that info is filled
            // even when the extension stops the rest.
            boolean triggerPropertyChangeWithExt = this.isTriggerPropertyChangeWithExt();
            if (triggerPropertyChangeWithExt) {
                return;
            }
            // 适配对外输出匹配结果
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjApprFormUtils.getMatchStdResult(rowIndexes, this.getModel());
            logger.info("adj entry stditem change match std result={}", JSON.toJSONString(matchStdResult));
            // 设置依据标准匹配后的信息
            DecAdjApprFormUtils.setStdRelationInfo(rowIndexes, this.getModel(), matchStdResult, false, null);
            DecAdjApprFormUtils.setStdScmEntryInfo(rowIndexes, this.getModel());
            DecAdjApprFormUtils.setStdScmRelationInfoFromMatchResult(rowIndexes, this.getView(), this.getModel(), matchStdResult);
            DecAdjApprFormUtils.setPersonMatchRangeInfo(rowIndexes, this.getModel(), matchStdResult);
            String calType = billEntryRow.getString("dy_calctype");
            // Grade-rank rows also get grades, ranks and amounts from the match through
            // setEntryRowDataIfCalTypeIsGradeRank.
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                this.setEntryRowDataIfCalTypeIsGradeRank(rowIndexes, matchStdResult, null);
            }
            DecAdjApprFormUtils.setNoSetRankEntryColumnLock(rowIndexes, this.getView(), this.getModel());
            DecAdjApprFormUtils.setFrequencyEntryColumnLock(rowIndexes, this.getView(), this.getModel());
            // 更新调薪前薪酬单元格格式
            DecAdjApprFormUtils.updateCellFmt(rowIndexes, this.getView(), Lists.newArrayList("dy_presalary"));
        } else if ("dy_suggestminrange".equals(propertyName)) {
            // All four suggestion fields recompute with mode "3"; range fields use
            // calcWithSuggestRange and amount fields use calcWithSuggestAmount.
            DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithSuggestRange", rowIndexes, this.getModel(), null, null);
        } else if ("dy_suggestmaxrange".equals(propertyName)) {
            DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithSuggestRange", rowIndexes, this.getModel(), null, null);
        } else if ("dy_suggestminamount".equals(propertyName)) {
            DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithSuggestAmount", rowIndexes, this.getModel(), null, null);
        } else if ("dy_suggestmaxamount".equals(propertyName)) {
            DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithSuggestAmount", rowIndexes, this.getModel(), null, null);
        } else if ("dy_actualamount".equals(propertyName)) {
            // 根据实发金额计算
            boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "dy_actualamount");
            if (firstChange) {
                DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithActualAmount", rowIndexes, this.getModel(), null, null);
            }
        } else if ("dy_actualrange".equals(propertyName)) {
            // 根据实发比例计算实发金额
            boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "dy_actualrange");
            if (firstChange) {
                // 调薪时, 调薪前合计薪酬不为空才有效
                BigDecimal preSalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary", null);
                // The range is applied only when the pre-adjustment salary on the row is set.
                if (null != preSalary) {
                    DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithActualRange", rowIndexes, this.getModel(), null, null);
                }
            }
        } else if ("dy_amount".equals(propertyName)) {
            // An extension that disables any listed field stops all amount linking here.
            boolean triggerPropertyChangeWithExt = this.isTriggerPropertyChangeWithExt();
            if (triggerPropertyChangeWithExt) {
                return;
            }
            boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "dy_amount");
            if (firstChange) {
                String calType = billEntryRow.getString("dy_calctype");
                if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                    DecAdjApprFormUtils.setLogicAmount(rowIndexes, this.getModel());
                    DecAdjApprFormUtils.setCalcFieldAfter(rowIndexes, this.getModel());
                    boolean actualChangeHasChanged = this.getChangeFlag(rowIndexes, "dy_actualrange");
                    boolean actualAmountHasChanged = this.getChangeFlag(rowIndexes, "dy_actualamount");
                    // Recalculates from the amount only while at least one of the actual flags is
                    // unset, and sets both first, so later actual-range or actual-amount changes
                    // on this row do not recalculate again.
                    if (!actualChangeHasChanged || !actualAmountHasChanged) {
                        this.setChangeFlagToTrue(rowIndexes, "dy_actualrange");
                        this.setChangeFlagToTrue(rowIndexes, "dy_actualamount");
                        DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithAmount", rowIndexes, this.getModel(), null, null);
                    }
                    DecAdjApprFormUtils.setOverStandardType(rowIndexes, this.getView(), this.getModel());
                    DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
                    DecAdjApprFormUtils.updateCellFmt(rowIndexes, this.getView(), Lists.newArrayList("dy_amount"));
                    // The grade-rank path returns here and so skips the generic adjustment
                    // calculation below.
                    return;
                }
                // Non-grade-rank rows use the adjustment calculation, then the same actual-flag
                // rule, then the logic amount.
                DecAdjApprFormUtils.setAdjCalcFieldAfter(rowIndexes, this.getModel());
                boolean actualChangeHasChanged = this.getChangeFlag(rowIndexes, "dy_actualrange");
                boolean actualAmountHasChanged = this.getChangeFlag(rowIndexes, "dy_actualamount");
                if (!actualChangeHasChanged || !actualAmountHasChanged) {
                    this.setChangeFlagToTrue(rowIndexes, "dy_actualrange");
                    this.setChangeFlagToTrue(rowIndexes, "dy_actualamount");
                    DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithAmount", rowIndexes, this.getModel(), null, null);
                }
                // 设置逻辑金额
                DecAdjApprFormUtils.setLogicAmount(rowIndexes, this.getModel());
                DecAdjApprFormUtils.setOverStandardType(rowIndexes, this.getView(), this.getModel());
                DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
            }
        } else if ("dy_calctype".equals(propertyName)) {
            boolean triggerPropertyChangeWithExt = this.isTriggerPropertyChangeWithExt();
            if (triggerPropertyChangeWithExt) {
                return;
            }
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjApprFormUtils.getMatchStdResult(rowIndexes, this.getModel());
            logger.info("adj entry calctype change match std result={}", JSON.toJSONString(matchStdResult));
            String calType = billEntryRow.getString("dy_calctype");
            // Rows not using grade rank are recalculated as a currency-style change with the
            // operation name "calctypeChange".
            if (!CalcType.GRADE_RANK.getCode().equals(calType)) {
                DecAdjApprFormUtils.calDataWhenAdjCurrencyChange(rowIndexes, this.getView(), "calctypeChange");
            }
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                // Grade-rank rows are rebuilt from the match, passing "calctypeChange" through to
                // calcAdjAmountWithChangeData.
                this.setEntryRowDataIfCalTypeIsGradeRank(rowIndexes, matchStdResult, "calctypeChange");
            }
            DecAdjApprFormUtils.setCurrencySign(rowIndexes, this.getView(), this.getModel(), "dy_currency");
            // The four amount columns are reformatted since the currency sign or calculation type
            // may have changed.
            DecAdjApprFormUtils.updateCellFmt(rowIndexes, this.getView(), Lists.newArrayList("dy_suggestminamount", "dy_suggestmaxamount", "dy_amount", "dy_actualamount"));
            DecAdjApprFormUtils.setNoSetRankEntryColumnLock(rowIndexes, this.getView(), this.getModel());
            DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
        } else if ("dy_currency".equals(propertyName)) {
            boolean triggerPropertyChangeWithExt = this.isTriggerPropertyChangeWithExt();
            if (triggerPropertyChangeWithExt) {
                return;
            }
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjApprFormUtils.getMatchStdResult(rowIndexes, this.getModel());
            logger.info("adj entry currency change match std result={}", JSON.toJSONString(matchStdResult));
            String calType = billEntryRow.getString("dy_calctype");
            if (!CalcType.GRADE_RANK.getCode().equals(calType)) {
                DecAdjApprFormUtils.calDataWhenAdjCurrencyChange(rowIndexes, this.getView(), null);
            }
            // Grade-rank rows recompute final amount, calculated fields, amount-based values,
            // over-standard type and range display in that order.
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                DecAdjApprFormUtils.calcDecAdjFinalAmount(rowIndexes, this.getModel(), null);
                DecAdjApprFormUtils.setCalcFieldAfter(rowIndexes, this.getModel());
                DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithAmount", rowIndexes, this.getModel(), null, null);
                DecAdjApprFormUtils.setOverStandardType(rowIndexes, this.getView(), this.getModel());
                DecAdjApprFormUtils.setAmountStdRangeIfCalTypeIsGradeRank(rowIndexes, this.getView());
            }
            DecAdjApprFormUtils.setCurrencySign(rowIndexes, this.getView(), this.getModel(), "dy_currency");
            DecAdjApprFormUtils.updateCellFmt(rowIndexes, this.getView(), Lists.newArrayList("dy_suggestminamount", "dy_suggestmaxamount", "dy_amount", "dy_actualamount"));
            DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
        } else if (DecAdjApprConstants.KEY_EXCHANGERATEDATE.equals(propertyName) || DecAdjApprConstants.KEY_EXCTABLE.equals(propertyName)) {
            // Exchange-rate date or table changes affect every row, so all ranges and amounts are
            // recalculated and the whole grid is refreshed.
            DecAdjApprFormUtils.calcAdjRangeAndAmount(this.getView(), this.getModel());
            this.getView().updateView("adjapprdetailentry");
        } else if ("dy_frequency".equals(propertyName)) {
            boolean triggerPropertyChangeWithExt = this.isTriggerPropertyChangeWithExt();
            if (triggerPropertyChangeWithExt) {
                return;
            }
            DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
        } else if ("dy_precurrency".equals(propertyName)) {
            // The pre-adjustment currency only changes the currency sign of its own column.
            DecAdjApprFormUtils.setCurrencySign(rowIndexes, this.getView(), this.getModel(), "dy_precurrency");
        } else if ("dy_grade".equals(propertyName)) {
            // 如果同时存在字段联动情况, 优先判断字段联动
            boolean triggerPropertyChangeWithExt = this.isTriggerPropertyChangeWithExt();
            if (triggerPropertyChangeWithExt) {
                return;
            }
            String calType = billEntryRow.getString("dy_calctype");
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                // 获取项目是否使用职级
                Map<Long, Map<Long, Boolean>> itemUseRankFlag = DecAdjApprFormUtils.getItemUseRankFlag(rowIndexes, this.getModel());
                boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "dy_grade");
                if (firstChange) {
                    DecAdjApprFormUtils.calcDataWhenGradeChange(rowIndexes, this.getModel());
                    Map<Integer, Boolean> itemUseRankMap = DecAdjApprFormUtils.checkItemUseRank(rowIndexes, this.getModel(), itemUseRankFlag);
                    Boolean rankIsUserSetFlag = itemUseRankMap.get(rowIndexes[0]);
                    // 推荐范围设置
                    if (!rankIsUserSetFlag) {
                        // 获取依据标准项目id一致时匹配结果
                        List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult = DecAdjApprFormUtils.getStdAmountQueryResult(rowIndexes, this.getModel());
                        logger.info("adj entry grade change salary amount query result={}", JSON.toJSONString(salaryStdAmountQueryResult));
                        // 1 薪酬级别, 没有选择rank
                        DecAdjApprFormUtils.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap, salaryStdAmountQueryResult);
                        DecAdjApprFormUtils.calcDecAdjFinalAmount(rowIndexes, this.getModel(), null);
                    }
                }
            }
        } else if ("dy_rank".equals(propertyName)) {
            boolean triggerPropertyChangeWithExt = this.isTriggerPropertyChangeWithExt();
            if (triggerPropertyChangeWithExt) {
                return;
            }
            String calType = billEntryRow.getString("dy_calctype");
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "dy_rank");
                if (firstChange) {
                    // A rank choice always counts as using rank for this row.
                    Map<Integer, Boolean> itemUseRankMap = new HashMap<>(1);
                    itemUseRankMap.put(rowIndexes[0], true);
                    List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult = DecAdjApprFormUtils.getStdAmountQueryResult(rowIndexes, this.getModel());
                    logger.info("adj entry rank change salary amount query result={}", JSON.toJSONString(salaryStdAmountQueryResult));
                    DecAdjApprFormUtils.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap, salaryStdAmountQueryResult);
                    DecAdjApprFormUtils.calcDecAdjFinalAmount(rowIndexes, this.getModel(), null);
                }
            }
        } else if ("dy_salbsed".equals(propertyName)) {
            // 校验档案版本
            int[] checkPassedRows = this.checkAndResetFileVersionInBsed(rowIndexes);
            // Returns only when the check failed or the date is empty and the row also has no
            // standard item; a row with an item continues even when no row passed.
            if ((checkPassedRows.length <= 0 || billEntryRow.getDate("dy_salbsed") == null) && billEntryRow.getDynamicObject("dy_standarditem") == null) {
                return;
            }
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjApprFormUtils.getMatchStdResult(checkPassedRows, this.getModel());
            logger.info("adj entry salbsed change match std result={}", JSON.toJSONString(matchStdResult));
            DecAdjApprFormUtils.setStdScmRelationInfoFromMatchResult(checkPassedRows, this.getView(), this.getModel(), matchStdResult);
            // Only rows whose standard table changed go on to the person range and grade-rank
            // steps.
            int[] changedRows = DecAdjApprFormUtils.clearStdTabRelateInfoWhenTableIdChanged(checkPassedRows, this.getModel(), matchStdResult);
            DecAdjApprFormUtils.clearCoefficientRelateInfoWhenCoefficientChanged(checkPassedRows, this.getModel(), matchStdResult);
            // 设置依据标准匹配后的信息
            DecAdjApprFormUtils.setStdRelationInfo(checkPassedRows, this.getModel(), matchStdResult, true, changedRows);
            DecAdjApprFormUtils.setPersonMatchRangeInfo(changedRows, this.getModel(), matchStdResult);
            String calType = billEntryRow.getString("dy_calctype");
            if (CalcType.GRADE_RANK.getCode().equals(calType)) {
                this.setEntryRowDataIfCalTypeIsGradeRank(changedRows, matchStdResult, null);
            }
            // The rank lock uses the original row, while the frequency lock uses only the changed
            // rows.
            DecAdjApprFormUtils.setNoSetRankEntryColumnLock(rowIndexes, this.getView(), this.getModel());
            DecAdjApprFormUtils.setFrequencyEntryColumnLock(changedRows, this.getView(), this.getModel());
        }
    }


    /**
     * 计算定薪明细数据变更后
     */
    private void calDataAfterDecChange(String propertyName, int[] rowIndexes, String attributionType) {
        // Standard-item changes here always calculate grades, ranks and amounts, with no extension
        // check and no calculation-type branch.
        if ("dy_standarditem".equals(propertyName)) {
            DecAdjApprFormUtils.clearItemRelateInfo(rowIndexes, this.getModel());
            DynamicObject billEntryRow = this.getModel().getEntryRowEntity("adjapprdetailentry", rowIndexes[0]);
            if (billEntryRow.getDynamicObject("dy_standarditem") == null) {
                return;
            }
            // 适配对外输出匹配结果
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjApprFormUtils.getMatchStdResult(rowIndexes, this.getModel());
            logger.info("dec entry stditem change match std result={}", JSON.toJSONString(matchStdResult));
            // 设置依据标准匹配后的信息
            DecAdjApprFormUtils.setStdRelationInfo(rowIndexes, this.getModel(), matchStdResult, false, null);
            DecAdjApprFormUtils.setStdScmEntryInfo(rowIndexes, this.getModel());
            DecAdjApprFormUtils.setStdScmRelationInfoFromMatchResult(rowIndexes, this.getView(), this.getModel(), matchStdResult);
            // Grades and ranks from the match are set before amounts are queried, since the amount
            // query reads them.
            DecAdjApprFormUtils.setStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult, false);
            // 获取依据标准项目id一致时匹配结果
            List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult = DecAdjApprFormUtils.getStdAmountQueryResult(rowIndexes, this.getModel());
            // 推荐范围设置
            Map<Long, Map<Long, Boolean>> itemUseRankFlag = DecAdjApprFormUtils.getItemUseRankFlag(rowIndexes, this.getModel());
            Map<Integer, Boolean> itemUseRankMap = DecAdjApprFormUtils.checkItemUseRank(rowIndexes, this.getModel(), itemUseRankFlag);
            DecAdjApprFormUtils.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap, salaryStdAmountQueryResult);
            // calc amount
            DecAdjApprFormUtils.calcDecAdjFinalAmount(rowIndexes, this.getModel(), null);
            DecAdjApprFormUtils.setCalcFieldAfter(rowIndexes, this.getModel());
            DecAdjApprFormUtils.setIsMatchStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);
            DecAdjApprFormUtils.setOverStandardType(rowIndexes, this.getView(), this.getModel());
            DecAdjApprFormUtils.setNoSetRankEntryColumnLock(rowIndexes, this.getView(), this.getModel());
            DecAdjApprFormUtils.setFrequencyEntryColumnLock(rowIndexes, this.getView(), this.getModel());
        } else if ("dy_amount".equals(propertyName)) {
            // Only the first amount change on a row recalculates; later edits of the amount on
            // that row only update the value.
            boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "dy_amount");
            if (firstChange) {
                // 设置逻辑金额
                DecAdjApprFormUtils.setLogicAmount(rowIndexes, this.getModel());
                DecAdjApprFormUtils.setCalcFieldAfter(rowIndexes, this.getModel());
                DecAdjApprFormUtils.setOverStandardType(rowIndexes, this.getView(), this.getModel());
                DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
                DecAdjApprFormUtils.updateCellFmt(rowIndexes, this.getView(), Lists.newArrayList("dy_amount"));
            }
        } else if ("dy_grade".equals(propertyName)) {
            // Rank-use flags are read before the grade change is applied, as in the adjustment
            // handler.
            Map<Long, Map<Long, Boolean>> itemUseRankFlag = DecAdjApprFormUtils.getItemUseRankFlag(rowIndexes, this.getModel());
            boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "dy_grade");
            if (firstChange) {
                DecAdjApprFormUtils.calcDataWhenGradeChange(rowIndexes, this.getModel());
                Map<Integer, Boolean> itemUseRankMap = DecAdjApprFormUtils.checkItemUseRank(rowIndexes, this.getModel(), itemUseRankFlag);
                Boolean rankIsUserSetFlag = itemUseRankMap.get(rowIndexes[0]);
                // 推荐范围设置
                if (!rankIsUserSetFlag) {
                    List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult = DecAdjApprFormUtils.getStdAmountQueryResult(rowIndexes, this.getModel());
                    logger.info("dec entry grade change salary amount query result={}", JSON.toJSONString(salaryStdAmountQueryResult));
                    // 1 薪酬级别, 没有选择rank
                    DecAdjApprFormUtils.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap, salaryStdAmountQueryResult);
                    DecAdjApprFormUtils.calcDecAdjFinalAmount(rowIndexes, this.getModel(), null);
                }
            }
        } else if ("dy_rank".equals(propertyName)) {
            boolean firstChange = this.setChangeFlagToTrue(rowIndexes, "dy_rank");
            if (firstChange) {
                Map<Integer, Boolean> itemUseRankMap = new HashMap<>(1);
                itemUseRankMap.put(rowIndexes[0], true);
                List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult = DecAdjApprFormUtils.getStdAmountQueryResult(rowIndexes, this.getModel());
                logger.info("dec entry rank change salary amount query result={}", JSON.toJSONString(salaryStdAmountQueryResult));
                // 薪酬等级, 选择rank
                DecAdjApprFormUtils.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap, salaryStdAmountQueryResult);
                DecAdjApprFormUtils.calcDecAdjFinalAmount(rowIndexes, this.getModel(), null);
            }
        } else if ("dy_currency".equals(propertyName)) {
            // A currency change recalculates the row, reformats the amount column and updates the
            // formatted header total.
            DecAdjApprFormUtils.calDataWhenDecCurrencyChange(rowIndexes, this.getView());
            DecAdjApprFormUtils.updateCellFmt(rowIndexes, this.getView(), Lists.newArrayList("dy_amount"));
            DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
        } else if (DecAdjApprConstants.KEY_EXCHANGERATEDATE.equals(propertyName) || DecAdjApprConstants.KEY_EXCTABLE.equals(propertyName)) {
            // Header exchange-rate fields update all rows and refresh the grid.
            DecAdjApprFormUtils.updateEntryRowData(this.getView());
            this.getView().updateView("adjapprdetailentry");
        } else if ("dy_frequency".equals(propertyName)) {
            DecAdjApprFormUtils.updateFormatAmountResult(this.getView(), attributionType);
        } else if ("dy_salbsed".equals(propertyName)) {
            // 校验档案版本
            int[] checkPassedRows = this.checkAndResetFileVersionInBsed(rowIndexes);
            // 过滤出需要重新匹配标准的行
            int[] needChangedRows = this.getNeedFireStdMatchRowWhenBsedChanged(checkPassedRows);
            if (needChangedRows.length <= 0) {
                return;
            }
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult = DecAdjApprFormUtils.getMatchStdResult(needChangedRows, this.getModel());
            logger.info("dec entry salbsed change match std result={}", JSON.toJSONString(matchStdResult));
            DecAdjApprFormUtils.setStdScmRelationInfoFromMatchResult(needChangedRows, this.getView(), this.getModel(), matchStdResult);
            int[] changedRows = DecAdjApprFormUtils.clearStdTabRelateInfoWhenTableIdChanged(needChangedRows, this.getModel(), matchStdResult);
            DecAdjApprFormUtils.clearCoefficientRelateInfoWhenCoefficientChanged(needChangedRows, this.getModel(), matchStdResult);
            // 设置依据标准匹配后的信息
            DecAdjApprFormUtils.setStdRelationInfo(needChangedRows, this.getModel(), matchStdResult, true, changedRows);
            // 获取标准表id一致时匹配结果
            int[] gradeRankChangedRow = DecAdjApprFormUtils.setStdGradeRankInfo(changedRows, this.getModel(), matchStdResult, false);
            List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult = DecAdjApprFormUtils.getStdAmountQueryResult(gradeRankChangedRow, this.getModel());
            // 推荐范围设置
            Map<Long, Map<Long, Boolean>> itemUseRankFlag = DecAdjApprFormUtils.getItemUseRankFlag(gradeRankChangedRow, this.getModel());
            Map<Integer, Boolean> itemUseRankMap = DecAdjApprFormUtils.checkItemUseRank(gradeRankChangedRow, this.getModel(), itemUseRankFlag);
            DecAdjApprFormUtils.calcAmountByGradeOrRank(gradeRankChangedRow, this.getModel(), itemUseRankMap, salaryStdAmountQueryResult);
            DecAdjApprFormUtils.calcDecAdjFinalAmount(gradeRankChangedRow, this.getModel(), null);
            DecAdjApprFormUtils.setCalcFieldAfter(gradeRankChangedRow, this.getModel());
            // Match flags and the rank lock use the original row, other steps the filtered rows.
            DecAdjApprFormUtils.setIsMatchStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);
            DecAdjApprFormUtils.setOverStandardType(gradeRankChangedRow, this.getView(), this.getModel());
            DecAdjApprFormUtils.setNoSetRankEntryColumnLock(rowIndexes, this.getView(), this.getModel());
            DecAdjApprFormUtils.setFrequencyEntryColumnLock(needChangedRows, this.getView(), this.getModel());
        }
    }

    /**
     * 校验是否成功获取档案版本
     * 若无法获取档案版本, 则清空对应依据日期
     *
     * @return 校验通过的行
     */
    private int[] checkAndResetFileVersionInBsed(int[] rowIndexes) {
        // Collects indexes of rows whose file version was found.
        ArrayList<Integer> checkPassedRow = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        List<AdjFileMatchParam> checkParams = Lists.newArrayListWithExpectedSize(rowIndexes.length);

        String bsedKey = DecAdjApprCreateGridHelper.buildKey("salbsed");
        String bsledKey = DecAdjApprCreateGridHelper.buildKey("salbsled");

        // 构建所有要搜档案版本的条件
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = this.getModel().getEntryRowEntity("adjapprdetailentry", rowIndex);
            AdjFileMatchParam param = new AdjFileMatchParam();
            checkParams.add(param);
            // One query parameter is added per row; rows without a date keep an empty parameter.
            Date bsed = billEntryRow.getDate(bsedKey);
            Object dateVal = DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, bsledKey, null);
            // A missing end date becomes SWCDateTimeUtils.getMaxBsled, so the window stays
            // open-ended.
            Date bsled = dateVal == null ? SWCDateTimeUtils.getMaxBsled() : (Date) dateVal;
            // 只有bsed非空的才去查询
            if (bsed != null) {
                // The entry row id as a string links each result back to its row.
                param.setUnionId(String.valueOf(billEntryRow.getLong("id")));
                param.setAdjFileBoId(billEntryRow.getLong("dy_adjfile.id"));
                param.setBsed(bsed);
                param.setBsled(bsled);
                param.setBeforeAdjFileMinBsed(false);
            }
        }

        // 查询结果
        AdjFileApplicationService fileApplicationService = DomainFactory.getInstance(AdjFileApplicationService.class);
        // One batch call matches the file versions for every parameter.
        Map<String, AdjfileMatchResult> unionBoId2VersionMap = fileApplicationService.batchMatchEffectiveAdjfileVersion(checkParams);

        // beginInit keeps clearing the date from being treated as a user edit that would start
        // this handler again.
        this.getModel().beginInit();
        // 对于没有查到版本的行进行处理
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = this.getModel().getEntryRowEntity("adjapprdetailentry", rowIndex);
            String unionId = String.valueOf(billEntryRow.getLong("id"));
            AdjfileMatchResult result = unionBoId2VersionMap.get(unionId);
            // Rows with no result, including those sent without a date, are neither passed nor
            // cleared.
            if (null == result) {
                continue;
            }
            // A found version passes the row; otherwise the error tip is shown and the start date
            // is cleared.
            if (result.getAdjfileVersion() != null) {
                checkPassedRow.add(rowIndex);
                continue;
            }
            this.getView().showTipNotification(result.getAdjfileNotFoundErrorEnum().getLocaleName().loadKDString());
            this.getModel().setValue(bsedKey, null, rowIndex);
        }
        this.getModel().endInit();
        // Converts the collected indexes to an array in row order.
        return checkPassedRow.stream().mapToInt(o -> o).toArray();
    }

    /**
     * 筛选依据日期变化后需要重新匹配标准的行
     *
     * @param rowIndexes 校验通过的行
     */
    private int[] getNeedFireStdMatchRowWhenBsedChanged(int[] rowIndexes) {
        ArrayList<Integer> needFireChangeRows = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        // 再过滤出赋值过生效日期或依据标准的记录
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = this.getModel().getEntryRowEntity("adjapprdetailentry", rowIndex);
            // For example, of passed rows 0 and 1, where only row 1 has a date or an item, only
            // row 1 is returned.
            if (billEntryRow.getDate("dy_salbsed") != null || billEntryRow.getDynamicObject("dy_standarditem") != null) {
                needFireChangeRows.add(rowIndex);
            }
        }
        return needFireChangeRows.stream().mapToInt(o -> o).toArray();
    }

    /**
     * 计算方式为薪酬级别时，根据标准匹配结果设置职等职级相关数据并计算金额
     */
    private void setEntryRowDataIfCalTypeIsGradeRank(int[] rowIndexes, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult, String operateType) {
        // 设置职等职级信息
        DecAdjApprFormUtils.setStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult, false);
        // 获取标准表id一致时匹配结果
        List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult = DecAdjApprFormUtils.getStdAmountQueryResult(rowIndexes, this.getModel());
        // 推荐范围设置
        Map<Long, Map<Long, Boolean>> itemUseRankFlag = DecAdjApprFormUtils.getItemUseRankFlag(rowIndexes, this.getModel());
        // The use-rank check decides per row whether amounts come from grade only or grade plus
        // rank.
        Map<Integer, Boolean> itemUseRankMap = DecAdjApprFormUtils.checkItemUseRank(rowIndexes, this.getModel(), itemUseRankFlag);
        DecAdjApprFormUtils.calcAmountByGradeOrRank(rowIndexes, this.getModel(), itemUseRankMap, salaryStdAmountQueryResult);
        // 计算定调后调薪测算过程中的金额
        DecAdjApprFormUtils.calcDecAdjFinalAmount(rowIndexes, this.getModel(), null);
        DecAdjApprFormUtils.setCalcFieldAfter(rowIndexes, this.getModel());
        // operateType goes to the amount calculation unchanged; callers pass "calctypeChange" or
        // null.
        DecAdjApprFormUtils.calcAdjAmountWithChangeData("3", "calcWithAmount", rowIndexes, this.getModel(), null, operateType);
        DecAdjApprFormUtils.setIsMatchStdGradeRankInfo(rowIndexes, this.getModel(), matchStdResult);
        DecAdjApprFormUtils.setOverStandardType(rowIndexes, this.getView(), this.getModel());
        DecAdjApprFormUtils.setAmountStdRangeIfCalTypeIsGradeRank(rowIndexes, this.getView());
        // Field editing is reset last, after the amounts, from each row's calculation type.
        DecAdjApprFormUtils.setFieldEnableWithCalcType(rowIndexes, this.getModel(), this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Adding persons needs the required header fields, no add in progress and a saved bill
        // before the file list opens.
        if ("donothing_addperson".equals(operateKey)) {
            if (DecAdjApprFormUtils.validateAdjApprBillMustInput(this.getView(), source)) {
                args.setCancel(true);
                return;
            }
            // The in-progress marker is set by handleAdjFileAsync; while it is "true" a second add
            // is cancelled with a tip.
            if ("true".equals(this.getView().getPageCache().get(CACHE_KEY_IS_ADD_PERSON_NOW))) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("正在后台添加人员，请稍后重试。", "DecAdjApprovalDetailPlugin_11",
                        "swc-hcdm-formplugin", new Object[0]));
                return;
            }
            // Saving first gives the bill a primary key; insertEntryData and handleAdjFileAsync
            // return without adding when the key is 0.
            this.doSaveBeforeDoOperation();
            this.showAdjFileF7(args);
        } else if ("donothing_import".equals(operateKey) || "donothing_export".equals(operateKey)) {
            if (DecAdjApprFormUtils.validateAdjApprBillMustInput(this.getView(), source)) {
                args.setCancel(true);
                return;
            }
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // Import and export save first only when audit status is "A" and bill status is not
            // "E"; with "E" they return without saving, and other audit statuses continue without
            // saving.
            boolean isSaveStatus = "A".equals(dataEntity.getString("auditstatus"));
            boolean isAuditNotPassStatus = "E".equals(dataEntity.getString("billstatus"));
            // 暂存状态且非审核不通过时先保存分录数据
            if (isSaveStatus) {
                if (isAuditNotPassStatus) {
                    return;
                }
                this.doSaveBeforeDoOperation();
            }
        } else if ("donothing_copyentryrow".equals(operateKey)) {
            if (DecAdjApprFormUtils.validateAdjApprBillMustInput(this.getView(), source)) {
                args.setCancel(true);
                return;
            }
            EntryGrid entryGrid = (EntryGrid) this.getControl("adjapprdetailentry");
            int[] selectRows = entryGrid.getSelectRows();
            // Copying rows needs at least one selected row; with none selected a tip is shown and
            // the operation is cancelled.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "DecAdjApprovalDetailPlugin_8", "swc-hcdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    private void doSaveBeforeDoOperation() {
        Long adjFieldCfgId = (Long) this.getView().getFormShowParameter().getCustomParam("adjfieldcfgid");
        // The field configuration id from the show parameter is written to the header before the
        // entry data is saved.
        this.getModel().setValue("adjfieldcfg", adjFieldCfgId);
        DecAdjApprFormUtils.saveEntryDataBeforeAddFile(this.getView(), this.getModel());
        DecAdjApprFormUtils.changeLabelWhenBillnoChange(this.getView());
        UpdateTabNameHelper.updateTabName(this.getView(), "billno");
        // 移除已缓存的变更行
        this.getView().getPageCache().remove("changedEntryRow");
    }

    private void showAdjFileF7(BeforeDoOperationEventArgs args) {
        // The list of hcdm_adjfileinfo is shown in the hbp_hislistf7 form with multi-select.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("hcdm_adjfileinfo", true);
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        listShowParameter.setFormId("hbp_hislistf7");
        // 过滤条件
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // The country helper can cancel the operation before the list opens.
        if (CountryHelper.checkInvalidAndSetFilter(this, null, "hcdm_adjfileinfo", qFilters, true)) {
            args.setCancel(true);
            return;
        }
        listShowParameter.setMultiSelect(true);
        qFilters.add(new QFilter("enable", "=", "1"));
        // Allowed file status codes are "C" and "D", with enable "1".
        qFilters.add(new QFilter("status", "in", new String[]{"C", "D"}));
        // 排除在生效日期已停用版本的档案
        AdjFileApplicationService adjFileApplicationService = DomainFactory.getInstance(AdjFileApplicationService.class);
        Date effectiveDate = (Date) this.getModel().getValue("effectivedate");
        // The effective date is passed as both range ends, so files with a version disabled on
        // that date are excluded.
        List<Long> disabledFileIds = adjFileApplicationService.queryExistBoOfVersionDisabledInBsed(effectiveDate, effectiveDate);
        if (CollectionUtils.isNotEmpty(disabledFileIds)) {
            qFilters.add(new QFilter("id", "not in", disabledFileIds));
        }
        // 摒弃首次生效日期大于生效日期的档案
        qFilters.add(new QFilter("firstbsed", "<=", effectiveDate));
        // 只能选择与单据相同行政组织下的调整档案
        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        // Only files of the bill's organisation are listed.
        qFilters.add(new QFilter("org", "=", orgId));
        // 添加过滤条件
        listShowParameter.setListFilterParameter(listFilterParameter);
        // 设置返回事件
        listShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACKID_CLOSE_ADJF7));
        // 设置标题
        listShowParameter.setCaption(ResManager.loadKDString("请添加定调薪人员",
                "DecAdjApprovalDetailPlugin_2", "swc-hcdm-formplugin", new Object[0]));
        listShowParameter.setCustomParam("addPersonFlag", "true");
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the list closed with no selection, and nothing happens.
        if (CALLBACKID_CLOSE_ADJF7.equals(actionId) && returnData != null) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            if (selectedRows.size() > ADD_PERSON_SIZE) {
                this.getView().showTipNotification(ResManager.loadKDString("添加定调薪人员，请确保数据量不超过{0}条。",
                        "DecAdjApprovalDetailPlugin_9", "swc-hcdm-formplugin", ADD_PERSON_SIZE));
                return;
            }
            Object[] primaryKeyObjs = selectedRows.getPrimaryKeyValues();
            // Files whose salary structure lacks a header standard item produce messages; any
            // message stops the add and asks for confirmation.
            List<String> tipsMessageList = this.checkAdjFile(primaryKeyObjs);
            if (CollectionUtils.isNotEmpty(tipsMessageList)) {
                // 缓存主键id, 确认后继续添加
                this.getView().getPageCache().put(CACHE_KEY_ADD_PERSON_IDS, JSON.toJSONString(primaryKeyObjs));
                String title = ResManager.loadKDString("所添加人员薪酬结构未包含基本信息中所选择的定调薪项目，是否继续？",
                        "DecAdjApprovalDetailPlugin_6",
                        "swc-hcdm-formplugin", new Object[0]);
                // Messages are joined with CRLF into the confirm box details.
                this.getView().showConfirm(title, StringUtils.join(tipsMessageList.toArray(), "\r\n"), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACKID_STDITEM));
            } else {
                this.handleAdjFile(primaryKeyObjs);
            }
        } else if ("callbackid_close_adjpro".equals(actionId)) {
            // Closing the window with this action id refreshes the grid so that newly added rows
            // appear.
            this.getView().updateView("adjapprdetailentry");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        String callBackId = event.getCallBackId();
        // Only Yes continues; any other answer leaves the cached ids unused.
        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case CALLBACKID_STDITEM:
                    IPageCache pageCache = this.getView().getPageCache();
                    String fileIds = pageCache.get(CACHE_KEY_ADD_PERSON_IDS);
                    if (StringUtils.isNotEmpty(fileIds)) {
                        // The cached JSON is parsed back into an array of ids and handed to
                        // handleAdjFile.
                        Object[] primaryKeyObjs = JSON.parseObject(fileIds, Object[].class);
                        this.handleAdjFile(primaryKeyObjs);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 判断调整档案的薪酬结构和所选定调薪项目是否存在差异
     *
     * @return 差异提示信息
     */
    private List<String> checkAdjFile(Object[] primaryKeyObjs) {
        BasedataProp adjFileProp = (BasedataProp) this.getModel().getProperty("dy_adjfile");
        BasedataProp stdItemProp = (BasedataProp) this.getModel().getProperty("dy_standarditem");
        List<Object> primaryKeyList = Arrays.asList(primaryKeyObjs);
        List<String> tipsMessageList = new ArrayList<>(100);
        String detailMsg = ResManager.loadKDString("档案编号（%1$s）：%2$s（%3$s）的薪酬结构未包含“%4$s”。",
                "DecAdjApprovalDetailPlugin_7",
                "swc-hcdm-formplugin", new Object[0]);
        DynamicObjectCollection stdItemList = (DynamicObjectCollection) this.getModel().getValue("stditem");
        // Batch size depends on the number of header standard items, passed to
        // AdjPersonPackageHelper.calBatchSize.
        List<List<Object>> partPrimaryKeyIds = Lists.partition(primaryKeyList, AdjPersonPackageHelper.calBatchSize(stdItemList.size()));
        for (List<Object> subPartPkIds : partPrimaryKeyIds) {
            // Loads the file objects of one batch from their basedata type.
            Map<Object, DynamicObject> partFileObjMap = this.getModel().loadReferenceDataBatch((DynamicObjectType) adjFileProp.getComplexType(), subPartPkIds.toArray());
            // 获取档案薪酬结构下的标准项目
            List<AddFileReturnData> returnDataList = DecAdjApprGridHelper.getAddAdjFileReturnData(partFileObjMap);
            // Groups structure items by file; a file with no returned items is absent and so gets
            // no message.
            Map<Long, List<AddFileReturnData>> adjFileMap = returnDataList.stream().collect(Collectors.groupingBy(AddFileReturnData::getAdjFileId));
            Map<Long, List<Long>> adjFileToItemMap = new HashMap<>(16);
            for (Map.Entry<Long, List<AddFileReturnData>> entry : adjFileMap.entrySet()) {
                List<AddFileReturnData> entryValue = entry.getValue();
                List<Long> stdItemIdList = entryValue.stream().map(AddFileReturnData::getStandardItemId).collect(Collectors.toList());
                // The header multi-basedata stores item ids under fbasedataid.
                List<Long> billStdItemIdList = stdItemList.stream().map(item->{return item.getLong("fbasedataid.id");}).collect(Collectors.toList());
                // Keeps only header items missing from the file's structure: header {X, Y} and
                // structure {X} map the file to [Y].
                billStdItemIdList.removeIf(stdItemIdList::contains);
                if (CollectionUtils.isNotEmpty(billStdItemIdList)) {
                    adjFileToItemMap.put(entry.getKey(), billStdItemIdList);
                }
            }
            logger.info("adjFileToItemMap size={}, adjFileToItemMap is {}.", adjFileToItemMap.size(), JSON.toJSONString(adjFileToItemMap));
            // 汇总所有缺失的标准项目id, 用于加载标准项目
            List<Long> itemIdList = new ArrayList<>(10);
            adjFileToItemMap.values().forEach(itemIdList::addAll);
            // Item objects are loaded once per batch for message names.
            Map<Object, DynamicObject> stdItemObjMap = this.getModel().loadReferenceDataBatch((DynamicObjectType) stdItemProp.getComplexType(), itemIdList.toArray());
            // Stops at the first batch that reaches the message cap and returns what was
            // collected.
            if (this.assembleTipMessage(tipsMessageList, detailMsg, partFileObjMap, adjFileToItemMap, stdItemObjMap)) {
                return tipsMessageList.stream().distinct().collect(Collectors.toList());
            }
        }
        // Duplicates are removed before return.
        return tipsMessageList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 生成提示信息
     *
     * @return 提示信息是否超过上限
     */
    private boolean assembleTipMessage(List<String> tipsMessageList, String detailMsg,
                                       Map<Object, DynamicObject> partFileObjMap,
                                       Map<Long, List<Long>> adjFileToItemMap,
                                       Map<Object, DynamicObject> stdItemObjMap) {
        // One message per file and missing item, with the file number, person name, employee
        // number and item name.
        for (Map.Entry<Long, List<Long>> entry : adjFileToItemMap.entrySet()) {
            Long adjFileId = entry.getKey();
            DynamicObject adjFileDy = partFileObjMap.get(adjFileId);
            // Files or items that fail to load are logged and skipped without a message.
            if (adjFileDy == null) {
                logger.error("adjFileId = {} ,adjFileDy is null", adjFileId);
                continue;
            }
            String adjFileNumber = adjFileDy.getString("number");
            String personName = adjFileDy.getString("person.name");
            String employeeNumber = adjFileDy.getString("employee.empnumber");
            List<Long> itemList = entry.getValue();
            for (Long itemId : itemList) {
                DynamicObject obj = stdItemObjMap.get(itemId);
                if (obj == null) {
                    logger.error("itemId = {} ,itemDy is null", itemId);
                    continue;
                }
                String message = String.format(Locale.ROOT, detailMsg, adjFileNumber, personName,
                        employeeNumber, obj.getString("name"));
                tipsMessageList.add(message);
                // Returns true once the list holds more than 100 messages, that is at the 101st.
                if (tipsMessageList.size() > 100) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 执行添加调整档案的操作
     */
    private void handleAdjFile(Object[] primaryKeyObjs) {
        // The ASYNC_SIZE threshold alone picks the path: 2000 or more ids go to the background,
        // fewer are inserted now.
        if (primaryKeyObjs.length >= ASYNC_SIZE) {
            // 异步
            this.handleAdjFileAsync(primaryKeyObjs);
        } else {
            // The result map has "successAdjFileNumber" and "failedAdjFileNumber" lists; both are
            // absent when the bill has no key, and the isNotEmpty checks treat absent as empty.
            Map<String, List<String>> adjFileNumberMap = this.insertEntryData(primaryKeyObjs);
            List<String> successAdjFileNumberList = adjFileNumberMap.get("successAdjFileNumber");
            List<String> failedAdjFileNumberList = adjFileNumberMap.get("failedAdjFileNumber");
            if (CollectionUtils.isNotEmpty(successAdjFileNumberList)) {
                // After any success the draft flag and total person count are set from the
                // database count and the header is saved.
                this.getModel().setValue("isdraft", YesOrNoEnum.YES.getCode());
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                int adjPersonCount = DecAdjApprGridHelper.getAdjApprPersonCount((Long) pkValue);
                this.getModel().setValue("totalperson", adjPersonCount);
                this.serviceHelper.saveOne(this.getModel().getDataEntity(true));
            }
            if (CollectionUtils.isNotEmpty(failedAdjFileNumberList)) {
                String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());
                String attributionTypeName = AdjAttributionType.getByCode(attributionType).getDisplayName();
                String opResultTitle = ResManager.loadKDString("添加%1$s人员失败。",
                        "DecAdjApprovalDetailPlugin_3", "swc-hcdm-formplugin", new Object[0]);
                opResultTitle = String.format(Locale.ROOT, opResultTitle, attributionTypeName);
                List<String> errorMsgList = new ArrayList<>(failedAdjFileNumberList.size());
                // One error line per failed file number, shown in an operation result form.
                for (String failedAdjFileNumber : failedAdjFileNumberList) {
                    String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("档案%1$s添加失败。",
                                    "DecAdjApprovalDetailPlugin_4", "swc-hcdm-formplugin", new Object[0]),
                            failedAdjFileNumber);
                    errorMsgList.add(errorMsg);
                }
                String opResultName = ResManager.loadKDString("添加%1$s人员。",
                        "DecAdjApprovalDetailPlugin_5", "swc-hcdm-formplugin", new Object[0]);
                opResultName = String.format(Locale.ROOT, opResultName, attributionTypeName);
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(opResultName, opResultTitle, errorMsgList);
                this.getView().showForm(parameters);
            }
            // Both caches are dropped and the grid refreshed whether the add succeeded or failed.
            this.getView().getPageCache().remove("changedEntryRow");
            this.getView().getPageCache().remove(CACHE_KEY_ADD_PERSON_IDS);
            this.getView().updateView("adjapprdetailentry");
        }
    }

    /**
     * 异步处理添加调整档案的操作
     */
    private void handleAdjFileAsync(Object[] primaryKeyObjs) {
        IDataModel billModel = this.getModel();
        DynamicObject dataEntity = billModel.getDataEntity(true);
        final Object pkValue = dataEntity.getPkValue();
        // A bill without a primary key starts no task.
        if ((Long) pkValue == 0) {
            return;
        }
        DynamicObjectCollection stdItemList = dataEntity.getDynamicObjectCollection("stditem");
        String pageId = this.getView().getPageId();
        // The root page is the main view's page when there is a main view, else this page.
        String rootPageId = ObjectUtils.isEmpty(this.getView().getMainView()) ? pageId : this.getView().getMainView().getPageId();
        String bgTaskName = ResManager.loadKDString("员工定调薪申请单添加人员", "DecAdjApprovalDetailPlugin_12",
                "swc-hcdm-formplugin", new Object[0]);
        Map<String, Object> params = new HashMap<>(16);
        // Creates the background task under the root and current page ids; params is the shared
        // custom data map that initProgress fills.
        String taskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hcdm_adjaddperson", bgTaskName, true, rootPageId, pageId, params);
        // 显示任务进度条界面
        HRBackgroundTaskHelper.getInstance().showBaskgroundTask(taskId);
        // Progress starts at zero with total equal to the number of files.
        this.initProgress(taskId, primaryKeyObjs.length, stdItemList.size(), params);
        AdjPersonPackageHelper.showProgressForm(this.getView(), params);
        // The in-progress marker blocks another add until the worker removes it.
        this.getView().getPageCache().put(CACHE_KEY_IS_ADD_PERSON_NOW, "true");
        // 获取Db DO属性类型集合
        Map<String, Object> dynamicObjectTypeMap = AdjPersonPackageHelper.getBillType(billModel);
        this.getView().getPageCache().remove("changedEntryRow");
        this.getView().getPageCache().remove(CACHE_KEY_ADD_PERSON_IDS);
        // The request context is captured here and copied into the pool thread so the worker runs
        // with the caller's context.
        RequestContext ctx = RequestContext.get();
        // Runs once on the pool named "GET_DO_ADD_ADJ_PERSON_POOL"; this method returns right
        // away.
        ThreadPools.executeOnce("GET_DO_ADD_ADJ_PERSON_POOL", () -> {
            RequestContext.copyAndSet(ctx);
            logger.info("insertEntryDataAsync, traceId = {}", ctx.getTraceId());
            // 执行添加调整人员的操作
            this.insertEntryDataAsync(taskId, pageId, primaryKeyObjs, dataEntity, dynamicObjectTypeMap, stdItemList.size(), this.getView());
        });
    }

    /**
     * 异步保存定调薪人员
     *
     * @param dynamicObjectTypeMap 由getBillType获取
     */
    private void insertEntryDataAsync(String taskId, String pageId,
                                      Object[] primaryKeyObjs, DynamicObject dataEntity,
                                      Map<String, Object> dynamicObjectTypeMap, int itemCount, IFormView curPageView) {
        List<Object> primaryKeyList = Arrays.asList(primaryKeyObjs);
        // Batches as in the synchronous path, sized from the number of header standard items.
        List<List<Object>> partPrimaryKeyIds = Lists.partition(primaryKeyList, AdjPersonPackageHelper.calBatchSize(itemCount));
        int fail = 0, success = 0;
        String attributionType = DecAdjApprGridHelper.getAttributionType(dataEntity);
        DynamicObjectType adjFilePropType = (DynamicObjectType) dynamicObjectTypeMap.get("adjFilePropType");
        long startTime = System.currentTimeMillis();
        for (int index = 0; index < partPrimaryKeyIds.size(); index++) {
            List<Object> subPartPkIds = partPrimaryKeyIds.get(index);
            List<FileBeanForAddPerson> fileBeans = new ArrayList<>(subPartPkIds.size());
            try {
                // Builds the person objects for one batch of file ids and fills fileBeans.
                List<DynamicObject> personDyObjList =
                        AdjPersonPackageHelper.setDecAdjApprEntryInfo(subPartPkIds, fileBeans, dataEntity, dynamicObjectTypeMap, new HashMap<>());
                List<List<DynamicObject>> personDyObjLists =
                        AdjPersonPackageHelper.intelligentBatchCalculator(personDyObjList);
                int scuTemp = 0;
                for (List<DynamicObject> dyObjList : personDyObjLists) {
                    if (CollectionUtils.isNotEmpty(dyObjList)) {
                        // The extension point runs on each list before it is saved.
                        this.setEntryWithExt(dyObjList, attributionType);
                        // Each list uses a new transaction, so it commits independently of the
                        // other lists and batches.
                        TXHandle txHandle = TX.requiresNew();
                        try {
                            DecAdjApprGridHelper.saveAdjApprPerson(dyObjList);
                            long billId = dataEntity.getLong("id");
                            int adjPersonCount = DecAdjApprGridHelper.getAdjApprPersonCount(billId);
                            // After each commit the bill's person count and draft flag are
                            // written, so the header follows progress.
                            DecAdjApprGridHelper.updateAdjBill(billId, adjPersonCount, YesOrNoEnum.YES.getCode());
                        } catch (Exception e) {
                            logger.error("save adj appr person async", e);
                            txHandle.markRollback();
                            // After rollback the exception is rethrown, so the batch loop's catch
                            // counts the batch as failed.
                            throw e;
                        } finally {
                            txHandle.close();
                        }
                        scuTemp += dyObjList.size();
                    }
                }
                success += scuTemp;
                // Files that produced no saved object count as failed: a batch of 500 ids with 480
                // saved objects adds 480 successes and 20 failures.
                fail += subPartPkIds.size() - scuTemp;
            } catch (Exception e) {
                logger.error("insert entry data async failed", e);
                fail += subPartPkIds.size();
            } finally {
                // Progress is updated after every batch, success or failure; the last batch marks
                // the end.
                this.updateProgress(taskId, primaryKeyList.size(), success, fail, index == partPrimaryKeyIds.size() - 1, itemCount);
            }
        }
        // 后台添加完后删除缓存标识
        if (curPageView != null && StringUtils.equals(pageId, curPageView.getPageId())) {
            curPageView.getPageCache().remove(CACHE_KEY_IS_ADD_PERSON_NOW);
        }
        logger.info("insert entry save adj person async it takes total {}ms.", System.currentTimeMillis() - startTime);
    }

    private Map<String, List<String>> insertEntryData(Object[] primaryKeyObjs) {
        Map<String, List<String>> adjFileNumberMap = new HashMap<>(2);
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // No primary key returns an empty map, so handleAdjFile reports neither success nor
        // failure.
        if ((Long) pkValue == 0) {
            return adjFileNumberMap;
        }
        String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());
        List<Object> primaryKeyList = Arrays.asList(primaryKeyObjs);
        // 批量对定调薪人员分录进行赋值
        DynamicObjectCollection stdItemList = (DynamicObjectCollection) this.getModel().getValue("stditem");
        // A null item list counts as zero items for the batch size.
        List<List<Object>> partPrimaryKeyIds = Lists.partition(primaryKeyList, AdjPersonPackageHelper.calBatchSize(null == stdItemList ? 0 : stdItemList.size()));
        List<String> failedAdjFileNumberList = new ArrayList<>(10);
        List<String> successAdjFileNumberList = new ArrayList<>(10);
        long startTime = System.currentTimeMillis();
        Map<String, Object> dynamicObjectTypeMap = AdjPersonPackageHelper.getBillType(this.getModel());
        for (List<Object> subPartPkIds : partPrimaryKeyIds) {
            List<FileBeanForAddPerson> fileBeans = new ArrayList<>(subPartPkIds.size());
            try {
                // 根据档案生成定调薪人员数据
                List<DynamicObject> personDyObjList =
                        AdjPersonPackageHelper.setDecAdjApprEntryInfo(subPartPkIds, fileBeans, this.getModel().getDataEntity(true), dynamicObjectTypeMap, new HashMap<>());
                // 分批保存
                List<List<DynamicObject>> personDyObjLists =
                        AdjPersonPackageHelper.intelligentBatchCalculator(personDyObjList);
                for (List<DynamicObject> dyObjList : personDyObjLists) {
                    if (CollectionUtils.isNotEmpty(dyObjList)) {
                        this.setEntryWithExt(dyObjList, attributionType);
                        // TX.required uses an enclosing transaction if one exists; a failure rolls
                        // back and is rethrown to the batch catch.
                        TXHandle txHandle = TX.required();
                        try {
                            DecAdjApprGridHelper.saveAdjApprPerson(dyObjList);
                        } catch (Exception e) {
                            logger.error("save adj appr person", e);
                            txHandle.markRollback();
                            throw e;
                        } finally {
                            txHandle.close();
                        }
                        // Success is recorded by file number from fileBeans once a list has been
                        // saved.
                        fileBeans.forEach(fileBean -> {
                            successAdjFileNumberList.add(fileBean.getNumber());
                        });
                    }
                }
            } catch (Exception e) {
                logger.error("insert entry data failed", e);
                // A failed batch marks every file collected in fileBeans as failed.
                fileBeans.forEach(fileBean -> {
                    failedAdjFileNumberList.add(fileBean.getNumber());
                });
            }
        }
        logger.info("insert entry save adj person it takes total {}ms.", System.currentTimeMillis() - startTime);
        adjFileNumberMap.put("failedAdjFileNumber", failedAdjFileNumberList);
        adjFileNumberMap.put("successAdjFileNumber", successAdjFileNumberList);
        return adjFileNumberMap;
    }

    /**
     * 调用扩展点处理新添加的人员数据
     */
    private void setEntryWithExt(List<DynamicObject> adjPersonDyObjList, String adjAttributionType) {
        AfterF7PersonSelectEvent event = new AfterF7PersonSelectEvent(this);
        event.setAdjPersonDyObjList(adjPersonDyObjList);
        event.setAdjAttributionType(adjAttributionType);
        // callAfter hands the event to the extension; the lists are passed by reference, so
        // changes the extension makes to them are what gets saved.
        this.afterF7PersonSelectProxy.callAfter(plugin -> {
            plugin.onAfterF7PersonSelect(event);
            return null;
        });
    }

    /**
     * 扩展点是否屏蔽了属性联动
     */
    private boolean isTriggerPropertyChangeWithExt() {
        DecAdjPropertyChangeEvent decAdjPropertyChangeEvent = new DecAdjPropertyChangeEvent(this);
        // A new proxy for the disablePropertyChange point is created on each call.
        HRPluginProxy<IDecAdjApprExtPlugin> proxy = HRPlugInProxyFactory.create(new DefaultDecAdjApprSupportPlugin(),
                IDecAdjApprExtPlugin.class, "kd.sdk.swc.hcdm.business.extpoint.adjapprbill.IDecAdjApprExtPlugin#disablePropertyChange", null);
        proxy.callReplaceIfPresent(plugin -> {
            plugin.disablePropertyChange(decAdjPropertyChangeEvent);
            return null;
        });
        // 如果存在与标准项目、币别、频率、职等、职级、金额、计算依据相关的扩展点屏蔽字段, 则跳过属性联动
        Set<String> disableColumns = decAdjPropertyChangeEvent.getDisableColumns();
        if (CollectionUtils.isEmpty(disableColumns)) {
            return false;
        }
        // Returns true if any of the seven fields is disabled, not only the field being changed:
        // disabling dy_frequency also stops dy_amount linking.
        return disableColumns.contains("dy_standarditem") || disableColumns.contains("dy_currency")
                || disableColumns.contains("dy_frequency") || disableColumns.contains("dy_grade")
                || disableColumns.contains("dy_rank") || disableColumns.contains("dy_amount")
                || disableColumns.contains("dy_calctype");
    }

    /**
     * 点击定调薪人员档案，跳转到调薪档案页面
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only file-column links open a page.
        if ("dy_adjfile".equals(fieldName)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("adjapprdetailentry", rowIndex);
            long fileId = entryRowEntity.getLong("dy_adjfile.id");
            this.jumpToFilePage(fileId);
        }
    }

    /**
     * 跳转到档案页面
     */
    private void jumpToFilePage(long pkId) {
        FormShowParameter showParameter = new FormShowParameter();
        // Opens hcdm_adjsalaryfileview in a new main tab with the file id as a string param.
        showParameter.setFormId("hcdm_adjsalaryfileview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("key_custom_param_fileid", String.valueOf(pkId));
        // Page id is this page's id plus the file id, for example "P" and 42 give "P42", so
        // reopening the same file from this page reuses that id.
        showParameter.setPageId(this.getView().getPageId() + String.valueOf(pkId));
        String adjFileCaption = AdjFileFormHelper.getAdjFileCaption(pkId);
        // The file caption is used only when it is non-empty; otherwise the default caption stays.
        if (SWCStringUtils.isNotEmpty(adjFileCaption)) {
            showParameter.setCaption(adjFileCaption);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 获取定调薪人员实体类型
     */
    private DynamicObjectType initAdjApprPersonEntityType() {
        return this.entityType;
    }

    /**
     * 初始化任务进度条数据
     */
    private Map<String, Object> initProgress(String taskId, int total, int itemTotal, Map<String, Object> customData) {
        AdjBillProgressBean bean = new AdjBillProgressBean();
        bean.setStartTime(new Date());
        bean.setTotal(total);
        bean.setWait(total);
        bean.setProgress(0);
        // otherTotal is files times header items: 3000 files with 4 items gives 12000.
        bean.setOtherTotal(total * itemTotal);
        customData.put("add_adj_person_bean", bean);
        customData.put("taskId", taskId);
        // Reports 0 percent with the bean in custom data, then an empty status.
        HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, 0, "", customData);
        HRBackgroundTaskHelper.getInstance().feedbackStatus(taskId, "", "", customData);
        return customData;
    }

    /**
     * 更新后台任务的进度
     */
    private void updateProgress(String taskId, int total, int success, int fail, boolean isEnd, int itemCount) {
        TaskResult taskResult = HRBackgroundTaskHelper.getInstance().getTaskResult(taskId);
        Map<String, Object> customData = new HashMap<>(16);
        // Keeps the task's existing custom data when present, so its stored bean is updated in
        // place.
        if (taskResult != null && taskResult.getCustomData() != null) {
            customData = taskResult.getCustomData();
        }
        AdjBillProgressBean bean = (AdjBillProgressBean) customData.get("add_adj_person_bean");
        if (bean == null) {
            bean = new AdjBillProgressBean();
            bean.setTotal(total);
        }
        bean.setSuccess(success);
        bean.setFail(fail);
        // Total comes from the stored bean, not the argument, when a bean exists.
        total = bean.getTotal();
        // Wait is what remains: total 3000, 1000 success and 500 failed give 1500 waiting.
        bean.setWait(total - success - fail);
        bean.setOtherTotal(total * itemCount);
        if (isEnd) {
            bean.setEndTime(new Date());
        }
        // With a zero total no progress or status is reported.
        if (total != 0) {
            double doing = success + fail;
            // Percent is truncated to an int: 1500 done of 3000 gives 50, and 1 of 3 gives 33.
            double progress = (doing) / total * 100;
            bean.setProgress((int) progress);
            customData.put("add_adj_person_bean", bean);
            customData.put("taskId", taskId);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, (int) progress, "", customData);
            String status = "";
            // When every file is counted the status becomes "COMPLETED" and the bean's progress is
            // set to 100 before the status is reported.
            if (total == success + fail) {
                status = "COMPLETED";
                bean.setProgress(100);
            }
            HRBackgroundTaskHelper.getInstance().feedbackStatus(taskId, status, "", customData);
        }
    }
}
