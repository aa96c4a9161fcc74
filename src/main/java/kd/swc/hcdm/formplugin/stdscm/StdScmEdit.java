/*
 * Drives the edit form of a pay scheme. The header holds one or more salary structures, a
 * coefficient table, a start date (bsed) and a country. Each grid row in entryentity joins a
 * structure, a standard item, a salary standard table and a coefficient table. Header edits flow
 * through propertyChanged: added structures append one row per structure item, while removed
 * structures or a moved start date open an OK/Cancel confirm whose callback either restores the
 * old value or deletes and clears the affected rows. F7 pickers and the add-standard list are
 * narrowed by status, org, data-rule and date filters, and after row edits lockIsMatchGradeRank
 * re-locks the match columns of rows with no standard table. On load the form fills each row's
 * latest coefficient number, highlights rows matched by the caller's table ids and, for a live
 * version, checks that the structures' items in the database still match the grid.
 */
package kd.swc.hcdm.formplugin.stdscm;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.HCDMDbHelper;
import kd.swc.hcdm.business.coefficient.CoeffShowFormHelper;
import kd.swc.hcdm.business.coefficient.CoefficientTabServiceHelper;
import kd.swc.hcdm.business.country.CountryHelper;
import kd.swc.hcdm.business.country.CountryPolicy;
import kd.swc.hcdm.business.country.CountryRefChanged;
import kd.swc.hcdm.common.enums.HCDMErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.lang3.StringUtils;

/**
 * Besides the form events, it listens for F7 selection and grid hyperlinks and implements
 * CountryRefChanged. Through that interface getChangedInfoOfRefField supplies the text listing
 * referenced data that a country switch would affect.
 */
public class StdScmEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, HyperLinkClickListener, CountryRefChanged {

    /**
     * Action id of the add-standard list's close callback. closedCallBack matches on it to turn
     * the returned selection into grid rows.
     */
    private static final String ADD_ITEM_RTN = "addItemReturn";

    /**
     * Value written into the salaryadjfilematch column of each row whose standard table id is in
     * the caller's id list.
     */
    private static final String MATCH_VALUE = "1";

    /**
     * Background colour painted on those same matched rows in one setRowBackcolor call.
     */
    private static final String TICK_ROW_BACKCOLOR = "#F2F6FF";

    /**
     * Header multi-select field of salary structures. It is also the confirm callback id used when
     * structures are removed, so confirmCallBack routes that case by this key.
     */
    public static final String SALARY_STRUCTURE = "salaystructure";
    /**
     * Row field naming the structure a row was generated from. Row deletion keys on its id, and an
     * id of 0 marks a blank row.
     */
    public static final String SALSTRUCTUR_ENT = "salstructurent";
    /**
     * Row-level coefficient table. A change to it recomputes that row's latest coefficient number
     * in propertyChanged.
     */
    public static final String COEFFICIENTTAB_ENT = "coefficienttabent";
    /**
     * Row text field showing the coefficient table's latestcoefnum as a string, or an empty string
     * when that number is 0. It is clickable as a hyperlink that opens the table.
     */
    public static final String LATESTCOEFFICI_ENT = "latestcoefficientnum";

    /**
     * Callback id of the confirm raised by checkEffVersionItem. Any answer other than Cancel runs
     * insertdata_his after a permission check.
     */
    private static final String CONFIRM_CALL_BACK_ID_CHECK = "confirm_call_back_id_check";
    /**
     * Callback id of the start-date confirm. Cancel restores the date cached under
     * temp_bsed_confirm; the other answer clears standard tables that start after the new date.
     */
    private static final String CONFIRM_CALL_BACK_BSED_CHANGE = "confirm_call_back_bsed";

    // 需要根据薪酬标准表是否已选，锁定的列
    private final static String[] colNames = new String[]{"ismatchgraderank", "matchstrategy", "excesscontrol"};

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // Both the header coefficienttab picker and the row coefficienttabent picker are routed to
        // beforeF7Select, where each gets its own org filter.
        super.registerListener(eventObject);
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit entBaseDataField = this.getView().getControl("coefficienttabent");
        entBaseDataField.addBeforeF7SelectListener(this);
        BasedataEdit coefficientTabField = this.getView().getControl("coefficienttab");
        coefficientTabField.addBeforeF7SelectListener(this);
        //点击显示系数表弹窗
        Label label = (Label)this.getView().getControl("latestcoefnum");
        // Registration is skipped when the view has no latestcoefnum control, so a missing label
        // causes no failure.
        if(label != null){
            label.addClickListener(this);
        }

        EntryGrid entryGrid = this.getControl("entryentity");
        // Hyperlink clicks in the grid reach hyperLinkClick, which only reacts to the
        // latestcoefficientnum column.
        entryGrid.addHyperClickListener(this);

        // 注册国别变更监听
        CountryHelper.registerListenerForBaseData(this, Arrays.asList(SALARY_STRUCTURE, "salarystandard", "country"));
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Fills the latest coefficient number of every row before the grid is drawn. With
        // structures on the header, each row keeps its own coefficient table and only the number
        // is derived from it. Otherwise, every row is given the header table. For example,
        // latestcoefnum 3 shows as "3" and latestcoefnum 0 shows as "".
        DynamicObjectCollection ents = this.getModel().getEntryEntity("entryentity");
        MulBasedataDynamicObjectCollection salaystructures = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get(SALARY_STRUCTURE);
        // Rows whose own coefficient table is empty keep whatever latestcoefficientnum value they
        // already hold.
        if(!SWCListUtils.isEmpty(salaystructures)) {
            for (DynamicObject ent : ents) {
                DynamicObject coefficienttabent = ent.getDynamicObject(COEFFICIENTTAB_ENT);
                if(!SWCObjectUtils.isEmpty(coefficienttabent)){
                    int lateStcOefNum = coefficienttabent.getInt("latestcoefnum");
                    String lateStcOefNumStr = lateStcOefNum != 0 ? String.valueOf(lateStcOefNum) : "";
                    ent.set(LATESTCOEFFICI_ENT, lateStcOefNumStr);
                }
            }
        } else {
            // 薪酬体系中系数表默认为头上的系数表
            DynamicObject coefficientTab = (DynamicObject) this.getModel().getDataEntity().get("coefficienttab");
            // When the header table is also empty, the rows are not touched at all.
            if(!SWCObjectUtils.isEmpty(coefficientTab)){
                int lateStcOefNum = coefficientTab.getInt("latestcoefnum");
                for (DynamicObject ent : ents) {
                    ent.set(COEFFICIENTTAB_ENT, coefficientTab);
                    String lateStcOefNumStr = lateStcOefNum != 0 ? String.valueOf(lateStcOefNum) : "";
                    ent.set(LATESTCOEFFICI_ENT, lateStcOefNumStr);
                }
            }
        }
        // The sourceSign custom parameter decides the match column. When it is absent, the column
        // is hidden. When it equals the parent form id plus "_stdscmhis" (parent "p" needs sign
        // "p_stdscmhis"), rows are matched against the stdTableId list. Any other value leaves the
        // column visible but unmarked.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentFormId = formShowParameter.getParentFormId();
        String sourceSign = (String) formShowParameter.getCustomParam("sourceSign");
        if (StringUtils.isEmpty(sourceSign)) {
            getView().setVisible(Boolean.FALSE, new String[] {"salaryadjfilematch"});
        } else if (StringUtils.equals(parentFormId + "_stdscmhis", sourceSign)) {
            List<Long> stdTableIdList = (List<Long>) formShowParameter.getCustomParam("stdTableId");
            if(!SWCListUtils.isEmpty(stdTableIdList)){
                salaryAdjFileMatch(stdTableIdList);
            }
        }
        // 根据薪酬标准表是否为空，锁定某些行数据
        lockIsMatchGradeRank();
        // The values above were set directly on the row objects, so the grid is refreshed to send
        // them to the client.
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Runs after binding because it reads the bound entity and may open a confirm on the
        // loaded page.
        checkEffVersionItem();
    }

    /**
     * 薪酬调整档案，调整人员匹配上的薪酬标准表，选中并标记背景色
     */
    private void salaryAdjFileMatch(List<Long> stdTableIdList){
        // Ticks and colours every row whose salarystandard id is in the given list, collecting the
        // row indexes so they are painted in a single call. For example, list [10, 20] and rows
        // holding tables 20, none and 10 tick rows 0 and 2.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = this.getControl("entryentity");
        List<Integer> rowColors = Lists.newArrayListWithExpectedSize(10);
        if(!SWCListUtils.isEmpty(entryEntity)){
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject salarystandardDyobj = entryEntity.get(i).getDynamicObject("salarystandard");
                if(!SWCObjectUtils.isEmpty(salarystandardDyobj)
                        && new HashSet<>(stdTableIdList).contains(salarystandardDyobj.getLong("id"))) {
                    getModel().setValue("salaryadjfilematch", MATCH_VALUE, i);
                    rowColors.add(i);
                }
            }
        }
        // This also runs with an empty index array when no row matched.
        entryGrid.setRowBackcolor(TICK_ROW_BACKCOLOR, rowColors.stream().mapToInt(Integer::intValue).toArray());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the header label latestcoefnum is handled here; the per-row column is handled by
        // hyperLinkClick. Nothing happens when the header has no coefficient table.
        Control source = (Control)evt.getSource();
        if (StringUtils.equals("latestcoefnum", source.getKey())) {
            DynamicObject coefficientObject = (DynamicObject) getModel().getValue("coefficienttab");
            if (!SWCBaseUtils.isEmpty(coefficientObject)) {
                String tableId = coefficientObject.getString("id");
                // 如果系数表被作废或无效,给出提示
                String errMsg = CoefficientTabServiceHelper.getStatusErrorMsgByPkId(tableId);
                // An empty message from the status helper means the table can be opened. Any other
                // text is shown instead and no form opens.
                if (SWCStringUtils.isEmpty(errMsg)) {
                    FormShowParameter coefficientList = CoeffShowFormHelper.getCoefficientList(tableId);
                    getView().showForm(coefficientList);
                } else {
                    getView().showErrorNotification(errMsg);
                }
            }
        }
    }

    /**
     * 分录行系数表跳转
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if (SWCStringUtils.equals(fieldName, "latestcoefficientnum")) {
            // The row index from the event selects the row, and that row's own coefficient table
            // id is the one opened.
            String tableId = getModel().getEntryRowEntity("entryentity", hyperLinkClickEvent.getRowIndex()).getString("coefficienttabent.id");
            FormShowParameter coefficientList = CoeffShowFormHelper.getCoefficientList(tableId);
            getView().showForm(coefficientList);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickedKey = evt.getItemKey();
        // Only the addsalarystandard button is handled; every other item key falls through with no
        // action.
        switch (clickedKey) {
            case "addsalarystandard":
                // Opens the hcdm_salarystandard list with the flag set to true, filtered so that
                // tables already in the grid cannot be picked again.
                ListShowParameter showParam = ShowFormHelper.createShowListForm("hcdm_salarystandard", true);
                // 设置过滤条件，过滤之前添加的数据
                List<QFilter> qFilters = salarystandardFilter();
                showParam.setListFilterParameter(new ListFilterParameter(qFilters, null));
                // The selection comes back to closedCallBack under ADD_ITEM_RTN.
                showParam.setCloseCallBack(new CloseCallBack(this, ADD_ITEM_RTN));
                this.getView().showForm(showParam);
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        switch (event.getCallBackId()) {
            // The answer to the structure-removal confirm raised in delStructureMsg, whose custom
            // value carries the old structure ids.
            case SALARY_STRUCTURE:
                updateSalaryStructure(this, event);
                break;
            // The country-switch confirm. The policy deletes the header structures' data, clears
            // structure references held in rows, and deletes the salary standard data, with its
            // last flag set to false for that field only.
            case "country":
                // 切换国别算法处理 -> 公共处理 -> 设置该单据独有的策略
                CountryPolicy countryPolicy = CountryPolicy.createInstance()
                    .putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM)
                    .putClearPolicy(SALARY_STRUCTURE, CountryPolicy.ClearDataPolicyEnum.DELETE_DATA_ONLY, true)
                    .putClearPolicy(SALSTRUCTUR_ENT, CountryPolicy.ClearDataPolicyEnum.COMMON_DELETE_ENTITY_REFERENCE, true)
                    .putClearPolicy("salarystandard", CountryPolicy.ClearDataPolicyEnum.DELETE_DATA_ONLY, false)
                    .build();
                CountryHelper.confirmCallBackForCountry(this, event, countryPolicy);
                break;
            case CONFIRM_CALL_BACK_ID_CHECK:
                // Any result other than Cancel continues. Even then, the history insert is blocked
                // when the user lacks the checked permission on hcdm_stdscm.
                if(!MessageBoxResult.Cancel.equals(event.getResult())) {
                    boolean flag = SWCPermissionServiceHelper.hasPerm(
                            "0VO5EV13=I9W", "hcdm_stdscm", "4715a0df000000ac");
                    if(!flag){
                        getView().showErrorNotification(ResManager.loadKDString("您没有业务对象“薪酬体系”的“修改”操作的功能权限。",
                                "StdScmEdit_5", "swc-hcdm-formplugin", new Object[0]));
                        return;
                    }
                    getView().invokeOperation("insertdata_his");
                }
                break;
            case CONFIRM_CALL_BACK_BSED_CHANGE:
                if(MessageBoxResult.Cancel.equals(event.getResult())) {
                    // The cached text was written by bsedChangeConfirm with
                    // SWCDateTimeUtils.format and is read back with the yyyy-MM-dd pattern. When
                    // parsing fails, the new date stays in place silently.
                    String bsedStr = getView().getPageCache().get("temp_bsed_confirm");
                    try {
                        Date bsed = new SimpleDateFormat("yyyy-MM-dd").parse(bsedStr);
                        // The restore sits inside beginInit/endInit so that it is not handled as a
                        // user edit, which would run bsedChangeConfirm again.
                        this.getModel().beginInit();
                        this.getModel().setValue("bsed", bsed);
                        this.getModel().endInit();
                        this.getView().updateView("bsed");
                    } catch (ParseException e) { // NOSONAR
                    }
                } else {
                    // Under OK, each row whose standard table's firstbsed is strictly after the
                    // new start date loses the table and its three match fields. A firstbsed equal
                    // to the date is kept because after is strict. rowIndex follows the loop
                    // position so that setValue hits the same row.
                    DynamicObjectCollection dyColl = this.getModel().getEntryEntity("entryentity");
                    Date bsed = this.getModel().getDataEntity().getDate("bsed");
                    int rowIndex = 0;
                    for(DynamicObject dyObj: dyColl) {
                        Date date = dyObj.getDate("salarystandard.firstbsed");
                        if(date != null && date.after(bsed)){
                            // The table is cleared directly on the row object, so the
                            // salarystandard branch of propertyChanged does not run. The three
                            // match fields are therefore cleared here explicitly through the
                            // model.
                            dyObj.set("salarystandard", null);
                            this.getModel().setValue("ismatchgraderank", null, rowIndex);
                            this.getModel().setValue("matchstrategy", null, rowIndex);
                            this.getModel().setValue("excesscontrol", null, rowIndex);
                        }
                        rowIndex++;
                    }
                    // 根据薪酬标准表是否为空，锁定某些行数据
                    lockIsMatchGradeRank();
                    this.getView().updateView("entryentity");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public StringJoiner getChangedInfoOfRefField(boolean isGeneral) {
        // Walks the rows in the order structure, then standard table, and collects the names of
        // referenced data whose country no longer fits the header country. The wording is grouped
        // in the fixed order given to getSortLinkedMap.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long countryId = dataEntity.getLong("country.id");

        // 获取措辞的顺序为 薪酬结构 > 体系设置 > 薪资标准表
        Map<HCDMErrInfoEnum, StringJoiner> errMsgMap = CountryHelper.getSortLinkedMap(Arrays.asList(
            HCDMErrInfoEnum.COMMON_SAL_STRUCTURE,
            HCDMErrInfoEnum.SCM_ENTITY_SET,
            HCDMErrInfoEnum.COMMON_SAL_STANDARD
        ));

        // 已校验过国别变更的薪酬结构ID缓存
        Set<Long> allSalStructIdSet = new HashSet<>(16);
        // 已校验过国别变更的薪资标准表ID缓存
        Set<Long> allSalStdIdSet = new HashSet<>(16);

        // 开始校验
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // For each row, the structure is checked first. When the structure is flagged, its name is
        // also recorded under the entity-set key, and the row's standard table is skipped.
        for (DynamicObject entity : entryEntity) {
            // 子栏位-薪酬结构
            DynamicObject salStructDy = entity.getDynamicObject("salstructurent");
            // 薪酬结构国别变更时，记录对应的体系设置
            if (isCountryChanged(countryId, errMsgMap, allSalStructIdSet, salStructDy, HCDMErrInfoEnum.COMMON_SAL_STRUCTURE, false)) {
                // 如存在，则直接给出实体对应的措辞即可
                errMsgMap.computeIfAbsent(HCDMErrInfoEnum.SCM_ENTITY_SET, key -> new StringJoiner(HCDMErrInfoEnum.COMMON_STOP_SIGN.getMsg()))
                    .add(salStructDy.getString("name"));
                continue;
            }

            // 子栏位-薪资标准表
            DynamicObject salStdDy = entity.getDynamicObject("salarystandard");
            // The return value is not needed here; the call only adds the standard table's message
            // to errMsgMap and records the id in the cache set.
            isCountryChanged(countryId, errMsgMap, allSalStdIdSet, salStdDy, HCDMErrInfoEnum.COMMON_SAL_STANDARD, false);
        }
        // 给出可以确认的实体对应的措辞
        StringJoiner entitySet = errMsgMap.get(HCDMErrInfoEnum.SCM_ENTITY_SET);
        // Once at least one structure was flagged, the joined names are replaced by a single
        // clear-confirm sentence that embeds them.
        if (entitySet.length() > 0) {
            errMsgMap.put(HCDMErrInfoEnum.SCM_ENTITY_SET, new StringJoiner("").add(HCDMErrInfoEnum.SCM_ENTITY_CLEAR_CONFIRM.getMsg(entitySet.toString())));
        }

        // CountryHelper turns the ordered map into the final message text.
        return CountryHelper.getErrMsg(errMsgMap);
    }

    /**
     * 获取某个栏位是否存在国别相关的REF字段<br>
     * 兼容主表和子表的情况
     *
     * @param countryId 国别ID
     * @param errMsgMap 原始中文字符缓存集合
     * @param allSalStructIdSet 该栏位所有ID的缓存
     * @param baseDataDy 基础资料
     * @param hcdmErrInfoEnum 错误枚举类
     * @param refChanged 国别的ref字段是否已经更新过
     * @return 是否存在REF字段
     */
    private boolean isCountryChanged(long countryId, Map<HCDMErrInfoEnum, StringJoiner> errMsgMap,
        Set<Long> allSalStructIdSet, DynamicObject baseDataDy, HCDMErrInfoEnum hcdmErrInfoEnum, boolean refChanged) {
        // A missing object or an id of 0 counts as unchanged. An id already in the cache counts as
        // changed without asking the helper again, so its message is added only once. For example,
        // two rows sharing structure 5 call setErrMsgMap once, and both rows report true.
        long basedDataDyId = baseDataDy != null ? baseDataDy.getLong("id") : 0;
        boolean countryChanged = basedDataDyId == 0 ? false : (allSalStructIdSet.contains(basedDataDyId)
            || CountryHelper.setErrMsgMap(countryId, errMsgMap, baseDataDy, refChanged, hcdmErrInfoEnum));
        // Only changed ids are cached; unchanged ids are re-checked every time they occur.
        if (countryChanged) {
            allSalStructIdSet.add(basedDataDyId);
        }
        return countryChanged;
    }

    /**
     * 薪酬标准表选择列表的过滤条件
     */
    private List<QFilter> salarystandardFilter(){
        // Builds the filter list for the add-standard picker. It excludes tables already used in
        // rows, requires enable "1" and status "C", and adds the org filter and the data rule
        // whenever the helper returns one. For example, rows holding tables 7 and 9 add id not in
        // that list.
        IEntryOperate entryOperate = this.getModel();
        DynamicObjectCollection collection = entryOperate.getEntryEntity("entryentity");
        List<QFilter> filters = new ArrayList<>();
        List<Long> itemIds = collection.stream().map((obj) -> obj.getLong("salarystandard.id")).collect(Collectors.toList());
        // An empty grid adds no exclusion filter.
        if(itemIds.size() != 0){
            QFilter idFilter = new QFilter("id", "not in", itemIds);
            filters.add(idFilter);
        }
        // 启用，状态为C
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));

        // 组织过滤
        Long orgId = this.getModel().getDataEntity().getLong("createorg.id");
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salarystandard", orgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        // 增加数据权限控制（数据标准过滤）
        QFilter dataRuleForBdPropFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("0VO5EV13=I9W", "hcdm_stdscm", "salarystandard");
        if (dataRuleForBdPropFilter != null) {
            filters.add(dataRuleForBdPropFilter);
        }

        return filters;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackValue = closedCallBackEvent.getActionId();
        switch (callBackValue){
            case ADD_ITEM_RTN:
                // The return data is cast to a row collection. newEntriesOperate ignores it when
                // it is null or empty.
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                newEntriesOperate(rows);
                break;
        }
    }

    /**
     * 将选中的薪酬标准表批量新增为分录行
     */
    private void newEntriesOperate(ListSelectedRowCollection rows){
        // Each selected primary key, cast to Long, becomes one new row with only salarystandard
        // set; three picks append three rows. These rows have no structure, so their
        // salstructurent id is 0, and addSalaryStructure and updateSalaryStructure delete them on
        // the next structure change.
        if(rows != null && rows.size() != 0){
            List<Long> fIds = rows.stream().map((row) -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            TableValueSetter values = new TableValueSetter(new String[0]);
            values.addField("salarystandard", new Object[0]);
            for (Long fId : fIds) {
                values.addRow(new Object[]{fId});
            }
            // Rows are created inside beginInit/endInit, and the grid is then refreshed by hand to
            // show them.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", values);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Dispatches on the changed field. After the switch, the country handling below runs for
        // every field, and the helper decides whether the field concerns the country.
        String fieldKey = args.getProperty().getName();
        CountryPolicy countryPolicy;
        switch (fieldKey) {
            case SALARY_STRUCTURE:
                delStructureMsg(args);
                // delStructureMsg may only open a confirm, but the grid is refreshed either way.
                this.getView().updateView("entryentity");
                break;
            case COEFFICIENTTAB_ENT:
                // Both the new table and the row index are read from the first entry of the change
                // set.
                DynamicObject dy = (DynamicObject) args.getChangeSet()[0].getNewValue();
                int lateStcOefNum = 0;
                if(!SWCObjectUtils.isEmpty(dy)){
                    lateStcOefNum = dy.getInt("latestcoefnum");
                }
                // An empty table and a latestcoefnum of 0 both display as an empty string.
                String lateStcOefNumStr = lateStcOefNum != 0 ? String.valueOf(lateStcOefNum) : "";
                this.getModel().setValue(LATESTCOEFFICI_ENT, lateStcOefNumStr, args.getChangeSet()[0].getRowIndex());
                // 根据薪酬标准表是否为空，锁定某些行数据
                lockIsMatchGradeRank();
                this.getView().updateView("entryentity");
                break;
            case "salarystandard":
                // 薪酬标准表被清空时，清空匹配相关字段
                if(null == args.getChangeSet()[0].getNewValue()){
                    // The match fields are cleared on the same row the change reports. Setting a
                    // table leaves them as they are.
                    int rowIndex = args.getChangeSet()[0].getRowIndex();
                    this.getModel().setValue("ismatchgraderank", null, rowIndex);
                    this.getModel().setValue("matchstrategy", null, rowIndex);
                    this.getModel().setValue("excesscontrol", null, rowIndex);
                }
                // 根据薪酬标准表是否为空，锁定某些行数据
                lockIsMatchGradeRank();
                this.getView().updateView("entryentity");
                break;
            case "bsed":
                // The boolean result of bsedChangeConfirm is not used here; the confirm callback
                // does the follow-up.
                bsedChangeConfirm(args);
                break;
            default:
                break;
        }

        // 国别修改确认
        countryPolicy = CountryPolicy.createInstance()
            .putErrorInfoEnum("country", HCDMErrInfoEnum.COMMON_CLEAR_COUNTRY_CONFIRM)
            .delAfterConfirm(true)
            .build();
        // delAfterConfirm(true) is passed to the helper together with the country error wording.
        CountryHelper.propertyChangedForCountry(this, args, countryPolicy);
    }

    /**
     * 生效日期变更后，首次生效日期晚于新日期的薪酬标准表需确认清空
     * @return 无需确认时返回 true
     */
    private boolean bsedChangeConfirm(PropertyChangedArgs args){
        // 分录行
        DynamicObjectCollection dyColl = this.getModel().getEntryEntity("entryentity");
        // 选定的生效日期
        Date bsed = this.getModel().getDataEntity().getDate("bsed");
        // 空日期不做判断
        if(dyColl.isEmpty() || bsed == null){
            // An empty grid or a cleared date needs no confirm.
            return true;
        }
        // Counts rows that stay usable, meaning rows with no table or with a firstbsed not after
        // the new date. Every other row becomes a detail line of the form "structure-item：table".
        // For example, with three rows where one table starts later, nullCount is 2 and one line
        // is built, so the confirm is shown.
        int nullCount = 0;
        StringBuilder stringBuilder = new StringBuilder();
        // 循环
        for(DynamicObject dyObj: dyColl){
            Date date = dyObj.getDate("salarystandard.firstbsed");
            if(date == null){
                nullCount++;
                continue;
            }
            if(!date.after(bsed)){
                nullCount++;
                continue;
            }
            stringBuilder.append(dyObj.getString("salstructurent.name")).append('-')
                .append(dyObj.getString("standarditem.name")).append('：')
                .append(dyObj.getString("salarystandard.name")).append("\r\n");
        }
        // 没有受影响的行时不提示
        if(nullCount == dyColl.size()){
            // When every row is still usable, no confirm is raised.
            return true;
        }
        // ok/cancel 按钮
        // 修改生效日期后，以下薪酬标准表将无法使用，系统将清空已填写的薪酬标准表，是否继续？
        String msg = ResManager.loadKDString("修改生效日期后，以下薪酬标准表将无法使用，系统将清空已填写的薪酬标准表，是否继续？", "StdScmEdit_8", "swc-hcdm-formplugin", new Object[0]);
        // The confirm does not block. Its answer arrives later in confirmCallBack under
        // CONFIRM_CALL_BACK_BSED_CHANGE.
        this.getView().showConfirm(msg, stringBuilder.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_CALL_BACK_BSED_CHANGE));
        // 记录旧数据
        Date oldValue = (Date)args.getChangeSet()[0].getOldValue();
        // The old date is cached for the Cancel branch, which parses it back with the yyyy-MM-dd
        // pattern.
        this.getView().getPageCache().put("temp_bsed_confirm", SWCDateTimeUtils.format(oldValue));
        return false;
    }

    /**
     * 薪酬结构变更：新增时直接添加分录，删除时确认后清空关联分录
     */
    private void delStructureMsg(PropertyChangedArgs args) {

        // Compares the old and new structure ids taken from fbasedataid_id. With additions only,
        // rows are created at once with no confirm. With any removal, a confirm lists the removed
        // names and carries the old ids joined as "1,2,3", so Cancel can restore them. When
        // nothing was added or removed, it does nothing.
        String confirmMsg = ResManager.loadKDString("修改薪酬结构，以下存在关联关系的数据将被清空。", "StdScmEdit_0", "swc-hcdm-formplugin", new Object[0]);

        MulBasedataDynamicObjectCollection oldValue = (MulBasedataDynamicObjectCollection) args.getChangeSet()[0].getOldValue();
        List<Long> structureIdsList = oldValue.stream().map((old) -> old.getLong("fbasedataid_id")).collect(Collectors.toList());
        MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) args.getChangeSet()[0].getNewValue();
        List<Long> updStructureIdsList = (List)newValue.stream().map((old) -> old.getLong("fbasedataid_id")).collect(Collectors.toList());
        // 删掉的id
        Set<Long> dells = (Set)structureIdsList.stream().filter((item) -> !updStructureIdsList.contains(item)).collect(Collectors.toSet());
        // Removal is judged by the names found in hcdm_salaystructure. Removed ids with no record
        // there give no names and count as no removal.
        SWCDataServiceHelper service = new SWCDataServiceHelper("hcdm_salaystructure");
        QFilter qFilter = new QFilter("id", "in", dells);
        DynamicObject[] structureObj = service.query("id,name", new QFilter[]{qFilter});
        // 删除的薪酬结构名称
        List<String> structureNameList = Arrays.stream(structureObj).map((object) -> object.getString("name")).collect(Collectors.toList());
        // 新增的id
        List<Long> adds = (List)updStructureIdsList.stream().filter((item) -> !structureIdsList.contains(item)).collect(Collectors.toList());
        // When structures were both added and removed, nothing is added here.
        // updateSalaryStructure handles both after the confirm.
        if(SWCListUtils.isEmpty(structureNameList) && !SWCListUtils.isEmpty(adds)){
            addSalaryStructure(adds);
            return;
        } else if(SWCListUtils.isEmpty(structureNameList)){
            return;
        }
        String structureNames = StringUtils.join(structureNameList, ",");
        // The old ids travel as the confirm's custom value, which updateSalaryStructure splits on
        // commas.
        String oldStructureIds = StringUtils.join(structureIdsList, ",");
        // ok/cancel 按钮
        this.getView().showConfirm(confirmMsg, String.format(Locale.ROOT, ResManager.loadKDString("体系设置：%s下所有数据。", "StdScmEdit_1", "swc-hcdm-formplugin", new Object[0]), structureNames),
            MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(SALARY_STRUCTURE), null, oldStructureIds);
    }

    /**
     * 添加薪酬结构
     * @param adds 新增的薪酬结构id
     */
    private void addSalaryStructure(List<Long> adds){
        // Loads the added structures with their item entries and prepares one new row per item,
        // holding the structure id, the item id and 0 for salarystandard. Structures without items
        // add no rows.
        SWCDataServiceHelper service = new SWCDataServiceHelper("hcdm_salaystructure");
        QFilter qFilter = new QFilter("id", "in", adds);
        DynamicObject[] structureEntObjs = service.query("id,name, entryentity, entryentity.standarditem, entryentity.standarditem.enable", new QFilter[]{qFilter});
        // 新分录行数据
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter values = new TableValueSetter(new String[0]);
        values.addField("salstructurent", new Object[0]);
        values.addField("standarditem", new Object[0]);
        values.addField("salarystandard", new Object[0]);
        for(DynamicObject structureEntObj: structureEntObjs){
            DynamicObjectCollection slyItems = structureEntObj.getDynamicObjectCollection("entryentity");
            if(!SWCListUtils.isEmpty(slyItems)){
                for(DynamicObject item: slyItems){
                    values.addRow(new Object[]{structureEntObj.getLong("id"), item.get("standarditem.id"), 0});
                }
            }
        }
        // 空数据删除
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        // Blank rows, whose structure id is 0, are collected for deletion. Their index is derived
        // from seq minus 1, which assumes seq numbers the rows from 1 with no gaps. For example,
        // seq 2 maps to index 1.
        Iterator<DynamicObject> iterator = rows.iterator();
        List<Integer> delIndex = new ArrayList<>(10);
        while(iterator.hasNext()){
            DynamicObject slyItems = iterator.next();
            Long salStructureEntId = slyItems.getLong("salstructurent.id");
            if(salStructureEntId == 0L){
                delIndex.add(slyItems.getInt("seq") - 1);
            }
        }

        int[] dataIndexs = delIndex.stream().mapToInt((Number::intValue)).toArray();
        // Deletion runs before creation so that the collected indexes still point at the old rows
        // rather than at the appended ones. Both steps share one init block.
        model.beginInit();
        // 删除
        model.deleteEntryRows("entryentity", dataIndexs);
        model.batchCreateNewEntryRow("entryentity", values);
        model.endInit();
        // 根据薪酬标准表是否为空，锁定某些行数据
        lockIsMatchGradeRank();
        this.getView().updateView("entryentity");
    }

    /**
     * 更新薪酬结构修改后
     * @param plugin 当前插件
     * @param event 确认框关闭事件
     */
    private void updateSalaryStructure(AbstractFormPlugin plugin, MessageBoxClosedEvent event) {
        // Handles the answer to the removal confirm. For example, with old "1,2" and new [2,3],
        // Cancel puts [1,2] back on the header. OK deletes the rows of structure 1 and all blank
        // rows, then appends rows for the items of structure 3.
        String oldValue = event.getCustomVaule();
        // The value is non-empty here because the confirm is only raised after at least one old
        // structure was found removed.
        List<Long> structureIdsList = Arrays.asList(oldValue.split(",")).stream().map(m1 -> Long.valueOf(m1)).collect(Collectors.toList());
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            IDataModel model = plugin.getView().getModel();
            model.beginInit();
            // The header is restored by setting the old ids as an array. This is done inside an
            // init block so that propertyChanged does not run delStructureMsg again.
            model.setValue(event.getCallBackId(), structureIdsList.toArray());
            model.endInit();
            plugin.getView().updateView(event.getCallBackId());
        } else {
            // 分录行
            DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");

            // The new structure list is read back from the entity because the change was already
            // applied before the confirm was shown.
            MulBasedataDynamicObjectCollection salaystructures = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get(SALARY_STRUCTURE);
            List<Long> updStructureIdsList = (List)salaystructures.stream().map((old) -> old.getLong("fbasedataid_id")).collect(Collectors.toList());
            // 新增的id
            List<Long> adds = (List)updStructureIdsList.stream().filter((item) -> !structureIdsList.contains(item)).collect(Collectors.toList());

            SWCDataServiceHelper service = new SWCDataServiceHelper("hcdm_salaystructure");
            QFilter qFilter = new QFilter("id", "in", adds);
            DynamicObject[] structureEntObjs = service.query("id,name, entryentity, entryentity.standarditem, entryentity.standarditem.enable", new QFilter[]{qFilter});

            // 删掉的id
            Set<Long> dells = (Set)structureIdsList.stream().filter((item) -> !updStructureIdsList.contains(item)).collect(Collectors.toSet());
            List<Integer> delIndex = new ArrayList<>(10);
            Iterator<DynamicObject> iterator = rows.iterator();
            // 遍历删除的数据
            while(iterator.hasNext()){
                DynamicObject slyItems = iterator.next();
                Long salStructureEntId = slyItems.getLong("salstructurent.id");
                // Rows of removed structures and blank rows with structure id 0 are both dropped,
                // using indexes derived from seq minus 1.
                if(dells.contains(salStructureEntId) || salStructureEntId == 0L){
                    delIndex.add(slyItems.getInt("seq") - 1);
                }
            }
            // 新分录行数据
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            TableValueSetter values = new TableValueSetter(new String[0]);
            values.addField("salstructurent", new Object[0]);
            values.addField("standarditem", new Object[0]);
            values.addField("salarystandard", new Object[0]);
            for(DynamicObject structureEntObj: structureEntObjs){
                DynamicObjectCollection slyItems = structureEntObj.getDynamicObjectCollection("entryentity");
                if(!SWCListUtils.isEmpty(slyItems)){
                    for(DynamicObject item: slyItems){
                        values.addRow(new Object[]{structureEntObj.getLong("id"), item.get("standarditem.id"), 0});
                    }
                }
            }
            // As in addSalaryStructure, rows are deleted before new ones are created, all within
            // one init block.
            int[] dataIndexs = delIndex.stream().mapToInt((Number::intValue)).toArray();
            model.beginInit();
            // 删除
            model.deleteEntryRows("entryentity", dataIndexs);
            model.batchCreateNewEntryRow("entryentity", values);
            model.endInit();
            // 根据薪酬标准表是否为空，锁定某些行数据
            lockIsMatchGradeRank();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {

        // Adds picker filters field by field. Most branches use the header's createorg, and fields
        // not listed get no extra filter.
        String fieldKey = args.getProperty().getName();
        Long createOrgId = getModel().getDataEntity().getLong("createorg.id");
        switch (fieldKey) {
            case "coefficienttab":
                // This picker filters by the org of the current request rather than by createorg.
                long orgID = RequestContext.get().getOrgId();
                QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_coefficienttab", orgID);
                args.addCustomQFilter(orgFilter);
                break;
            case SALARY_STRUCTURE:
                // When the country helper returns true, the picker is cancelled and no further
                // filters are added.
                if (CountryHelper.checkInvalidAndSetFilter(this, args.getProperty(), null, args.getCustomQFilters(), true)) {
                    args.setCancel(true);
                    return;
                }

                // 薪酬结构过滤：状态为C，启用: 是
                QFilter salayStructureQFilter = new QFilter("status", "=", "C");
                // Structures must have status "C" and be enabled, and they are further limited by
                // the org filter when one exists.
                salayStructureQFilter.and(new QFilter("enable", "=", "1"));

                // 组织过滤
                QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salaystructure", createOrgId);
                if(useOrgFilter != null){
                    salayStructureQFilter.and(useOrgFilter);
                }
                args.addCustomQFilter(salayStructureQFilter);
                break;
            case "salarystandard":
                if (CountryHelper.checkInvalidAndSetFilter(this, args.getProperty(), null, args.getCustomQFilters(), true)) {
                    args.setCancel(true);
                    return;
                }

                // The start date is required because it bounds firstbsed below. Without it, the
                // picker is refused with a message.
                Date bsed = (Date)this.getModel().getValue("bsed");
                if(bsed == null){
                    getView().showErrorNotification(ResManager.loadKDString("请先填写生效日期。", "StdScmEdit_6", "swc-hcdm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // The picker's row supplies the standard item, so only tables whose
                // salarystditem.salaryitem equals that item are listed.
                DynamicObject dynamicObject = getModel().getEntryRowEntity("entryentity", args.getRow());
                Long standarditem = dynamicObject.getLong("standarditem.id");
                // 按分录行的定调薪项目过滤
                QFilter qFilter = new QFilter("salarystditem.salaryitem", "=", standarditem);

                QFilter salaryStandardQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_salarystandard", createOrgId);
                // 组织过滤与项目过滤合并
                if(salaryStandardQFilter != null){
                    // When an org filter exists, the item filter is ANDed into it. Otherwise the
                    // item filter is added alone.
                    salaryStandardQFilter.and(qFilter);
                    args.addCustomQFilter(salaryStandardQFilter);
                } else {
                    args.addCustomQFilter(qFilter);
                }
                // Only tables with firstbsed on or before the start date are offered. This is the
                // same rule that bsedChangeConfirm applies when the date changes.
                QFilter firstBsedQFilter = new QFilter("firstbsed", "<=", bsed);
                // 可用过滤器 获取过滤后的薪酬标准表 生效日期控制
                args.addCustomQFilter(firstBsedQFilter);
                break;
            case COEFFICIENTTAB_ENT:
                // The row coefficient picker is filtered only by the createorg base-data filter,
                // and only when the helper returns one.
                QFilter coefficienttabEntqFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_coefficienttab", createOrgId);
                if(coefficienttabEntqFilter != null){
                    args.addCustomQFilter(coefficienttabEntqFilter);
                }
                break;
        }
    }

    /**
     * 锁定未填薪酬标准表的行的匹配相关列
     */
    private void lockIsMatchGradeRank() {
        // 行号
        int rowIndex = 0;
        // Splits row positions by whether salarystandard is empty. For example, rows holding
        // [table, none, table] give [0, 2] with a table and [1] without. The two lists never
        // overlap, so the order of the two lockCell calls does not matter.
        DynamicObjectCollection ents = this.getModel().getEntryEntity("entryentity");
        List<Integer> withoutSalaryStandarRow = Lists.newArrayListWithExpectedSize(ents.size());
        List<Integer> withSalaryStandarRow = Lists.newArrayListWithExpectedSize(ents.size());
        // 收集未填薪酬标准表的行
        for (DynamicObject ent : ents) {
            if(SWCObjectUtils.isEmpty(ent.getDynamicObject("salarystandard"))) {
                withoutSalaryStandarRow.add(rowIndex);
            } else {
                withSalaryStandarRow.add(rowIndex);
            }
            rowIndex++;
        }
        IClientViewProxy clientService = getView().getService(IClientViewProxy.class);
        // Rows without a standard table get the match columns locked. Rows that have one are
        // unlocked here.
        SWCGridUtils.lockCell(clientService, "entryentity", withSalaryStandarRow.stream().mapToInt(Integer::valueOf).toArray(), colNames, false);
        SWCGridUtils.lockCell(clientService, "entryentity", withoutSalaryStandarRow.stream().mapToInt(Integer::valueOf).toArray(), colNames, true);
    }

    /**
     * 生效版本编辑时，校验薪酬结构中的定调薪项目是否变化，变化时提示变更薪酬体系
     */
    private void checkEffVersionItem() {
        // Runs only for a live version (enable "1", status "C", datastatus "1") that is open for
        // editing and whose user holds the checked permission. It then compares the structures'
        // items stored in the database with the grid rows.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 非生效版本 不判定
        if (!"1".equals(dataEntity.getString("enable"))
            || !"C".equals(dataEntity.getString("status"))
            || !"1".equals(dataEntity.getString("datastatus"))) {
            return;
        }
        // 查看态 不判定
        if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
            return;
        }
        // 判断是否有鉴权
        boolean flag = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_stdscm", "4715a0df000000ac");
        if(!flag){
            return;
        }
        // 当前薪资结构内的项目id的sql查询
        Set<Long> itemOutIds = new HashSet<>(16);
        // Besides returning the structure-to-items map, the call fills itemOutIds with every item
        // id found.
        Map<Long, List<Long>> structAndItemIdMap = queryStructItemId(dataEntity, itemOutIds);

        // 如果没必要修改 直接返回
        if (!isNeedModify(dataEntity, structAndItemIdMap)) {
            // When the grid already matches the database, no confirm is shown.
            return;
        }

        // 查询对应的信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_standarditem");
        // Loads the names of all items belonging to the selected structures. When none are found,
        // the check ends silently.
        DynamicObjectCollection itemDyColl = helper.queryOriginalCollection("id, name", new QFilter("id", "in", itemOutIds).toArray());
        if(itemDyColl == null || itemDyColl.isEmpty()){
            return;
        }

        StringBuilder sbTip = new StringBuilder();
        sbTip.append(ResManager.loadKDString("当前薪酬体系中包含定调薪项目有：", "StdScmEdit_9", "swc-hcdm-formplugin", new Object[0]));
        // Lists the item of every grid row, with repeats, followed by the database items, each
        // joined by "、". The trailing separator is removed after each list.
        for(DynamicObject obj: dataEntity.getDynamicObjectCollection("entryentity")){
            sbTip.append(obj.getString("standarditem.name")).append('、');
        }
        if(sbTip.toString().endsWith("、")){
            sbTip.deleteCharAt(sbTip.lastIndexOf("、"));
        }
        sbTip.append("\r\n").append(ResManager.loadKDString("当前所选薪酬结构中包含定调薪项目有：", "StdScmEdit_3", "swc-hcdm-formplugin", new Object[0]));
        for(DynamicObject obj: itemDyColl){
            sbTip.append(obj.getString("name")).append('、');
        }
        if(sbTip.toString().endsWith("、")){
            sbTip.deleteCharAt(sbTip.lastIndexOf("、"));
        }
        // ok/cancel 按钮
        String msg = ResManager.loadKDString("系统校验出，薪酬结构中定调薪项目已经发生变化，是否变更薪酬体系？", "StdScmEdit_4", "swc-hcdm-formplugin", new Object[0]);
        // The answer is handled in confirmCallBack under CONFIRM_CALL_BACK_ID_CHECK.
        this.getView().showConfirm(msg, sbTip.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_CALL_BACK_ID_CHECK));
    }

    /**
     * 判断薪酬结构中的定调薪项目是否发生变化，发生变化时返回 true
     * @param dataEntity 薪酬体系数据
     * @param structAndItemIdMap 薪酬结构与定调薪项目id的映射
     * @return 是否需要修改薪酬体系
     */
    private boolean isNeedModify(DynamicObject dataEntity, Map<Long, List<Long>> structAndItemIdMap){
        // 当前薪酬体系中包含定调薪项目
        Map<Long, List<Long>> curStructAndItemIdMap = new HashMap<>(16);
        // Groups the grid's item ids by structure id and then walks the database map. A change is
        // found when a structure has no rows, when the item counts differ, or when a database item
        // is missing from the rows. For example, database {5:[11,12]} against rows {5:[11,13]}
        // returns true because 12 is missing.
        DynamicObjectCollection entryDyColl = dataEntity.getDynamicObjectCollection("entryentity");
        for(DynamicObject obj: entryDyColl){
            // Rows without a structure are grouped under the value getLong returns for the empty
            // reference.
            List<Long> itemIds = curStructAndItemIdMap.computeIfAbsent(obj.getLong("salstructurent.id"), list -> new ArrayList<>(16));
            itemIds.add(obj.getLong("standarditem.id"));
        }

        // 逐个薪酬结构比较
        boolean isNeedModify = false;
        for(Map.Entry<Long, List<Long>> mapEntry: structAndItemIdMap.entrySet()){
            List<Long> curItemIds = curStructAndItemIdMap.get(mapEntry.getKey());
            // 啥都没有，说明其他地方删除了，需要修改
            if(curItemIds == null){
                isNeedModify = true;
                break;
            }

            List<Long> itemIds = mapEntry.getValue();
            // A structure with no item list in the database map is skipped rather than counted as
            // a change.
            if(itemIds == null){
                continue;
            }

            // 数量不一样，说明个数变更了，需要修改
            if(curItemIds.size() != itemIds.size()){
                isNeedModify = true;
                break;
            }

            // 包含数据集合不一样，说明发生改变了，修改
            boolean bigChanged = false;
            // Only database items are looked up in the grid list. Equal sizes plus this check make
            // the two lists agree on members.
            for(Long itemId: itemIds){
                if(!curItemIds.contains(itemId)){
                    isNeedModify = true;
                    bigChanged = true;
                    break;
                }
            }
            if(bigChanged){
                break;
            }

        }

        return isNeedModify;
    }

    /**
     * 获取薪酬结构与定调薪项目id的映射关系
     *
     * @param dataEntity 薪酬体系数据
     * @param itemOutIds 收集查询到的定调薪项目id
     * @return 薪酬结构id与定调薪项目id列表的映射
     */
    private Map<Long, List<Long>> queryStructItemId(DynamicObject dataEntity, Set<Long> itemOutIds) {
        // Collects the header structure ids from fbasedataid.id, builds an IN clause with one
        // placeholder per id and binds the ids in set order. For example, result rows (5,11),
        // (5,12) and (6,11) give {5:[11,12], 6:[11]} and itemOutIds {11,12}.
        Set<Long> structIds = new HashSet<>(16);
        DynamicObjectCollection dyColl = dataEntity.getDynamicObjectCollection(SALARY_STRUCTURE);
        if (dyColl != null && !dyColl.isEmpty()) {
            for (DynamicObject dynamicObject : dyColl) {
                structIds.add(dynamicObject.getLong("fbasedataid.id"));
            }
        }
        String sql = String.format("SELECT FID,FSTANDARDITEMID FROM T_HCDM_SLYSTRUCTUREENT WHERE FID in %s", HCDMDbHelper.getFidHolder(structIds.size()));
        Object[] params = new Object[structIds.size()];
        int index = 0;
        for (Long structId : structIds) {
            params[index++] = structId;
        }
        // The query runs on the hcdm route, and the mapping callback fills both the returned map
        // and the caller's id set.
        return SWCDbUtil.query(new DBRoute("hcdm"), sql, params, rs -> {
            Map<Long, List<Long>> result = new HashMap<>(16);
            while (rs.next()) {
                List<Long> itemIds = result.computeIfAbsent(rs.getLong("FID"), list -> new ArrayList<>(16));
                itemIds.add(rs.getLong("FSTANDARDITEMID"));
                itemOutIds.add(rs.getLong("FSTANDARDITEMID"));
            }
            return result;
        });
    }
}
