package kd.swc.hcdm.formplugin.candidatesetsalaryappl;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalaryApplInfoGatherService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit
        implements BeforeF7SelectListener, EntryGridBindDataListener {

    /**
     * The key is a bill status or "draft"; the pair holds the label to show and the labels to
     * hide.
     */
    private Map<String, Pair<String, List<String>>> billStatusMap = Maps.newHashMapWithExpectedSize(16);


    /**
     * 根据薪酬体系，查询对应的薪酬结构
     */
    private void setSalStructureByStdScm(DynamicObject stdScmDy) {
        // 薪酬结构为空时才自动赋值
        Long existSalStructureId = this.getModel().getDataEntity().getLong("showsalarystructure.id");
        // The structure is filled in only when none is set yet and a scheme is given; an existing
        // choice is never overwritten here.
        if (existSalStructureId != 0L || stdScmDy == null) {
            return;
        }
        Set<Long> salaryStructureIds = CandidateSetSalApplyHelper.getSalStructureIdsFromStdScmDy(stdScmDy);
        // The field is set only when exactly one permitted structure is found; with none or
        // several it is written as null.
        DynamicObject salaryStructure = null;
        Set<Long> hasPermSalStructureIds = Sets.newHashSetWithExpectedSize(16);
        if (CollectionUtils.isEmpty(salaryStructureIds)) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "薪酬体系没有对应组织的薪酬结构与之匹配，请重新选择薪酬体系。"
                , "SingleCandidateSetSalApplicationEdit_42", "swc-hcdm-formplugin", new Object[0]));
        } else {
            // 按照工资标准对应的工资结构去查询有权限的工资结构
            DynamicObject[] salaryStructureDys = queryHasPermSalStructures(salaryStructureIds);
            if (salaryStructureDys == null || salaryStructureDys.length == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("数据不可用或没有薪酬结构的数据权限。"
                        , "SingleCandidateSetSalApplicationEdit_43", "swc-hcdm-formplugin", new Object[0]));
            } else if (salaryStructureDys.length == 1) {
                salaryStructure = salaryStructureDys[0];
                hasPermSalStructureIds.add(salaryStructure.getLong("id"));
            } else {
                Arrays.stream(salaryStructureDys).forEach(obj -> {
                    hasPermSalStructureIds.add(obj.getLong("id"));
                });
            }
        }
        // Both the header field and the person entry are written in init mode, and the header
        // control is refreshed after endInit.
        this.getModel().beginInit();
        this.getModel().setValue("showsalarystructure", salaryStructure);
        // 同步到人员分录
        setValueToPersonEntry("salarystructure", salaryStructure);
        this.getModel().endInit();
        this.getView().updateView("showsalarystructure");
    }

    /**
     * Returns null for an empty id set; the caller treats null and an empty array alike.
     */
    private DynamicObject[] queryHasPermSalStructures(Set<Long> salaryStructureIds) {
        if (CollectionUtils.isEmpty(salaryStructureIds)) {
            return null;
        }
        // Only records with status "C" and enable "1" are kept; the data rule is added only when
        // one exists, and the org filter only when an org is set.
        QFilter defaultFilter = new QFilter("status", "=", "C");
        defaultFilter.and("enable", "=", "1");
        defaultFilter.and("id", "in", salaryStructureIds);
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
            "0VO5EV13=I9W", "hcdm_singlecandsetsalappl", "salarystructure", "47150e89000000ac");
        if (dataRuleForBdProp != null) {
            defaultFilter.and(dataRuleForBdProp);
        }
        // 获取组织，为当前组织
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        if (orgId != 0L) {
            IBaseDataService baseDataService = (IBaseDataService) this.getModel().getService(IBaseDataService.class);
            QFilter orgFilter = baseDataService.getBaseDataFilter("hcdm_salaystructure", orgId);
            defaultFilter.and(orgFilter);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_salaystructure");
        DynamicObject[] salaryStructureDys = helper.loadDynamicObjectArray(new QFilter[]{defaultFilter});
        return salaryStructureDys;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs afterAddRowEventArgs) {
        // 生效开始日期，自动赋值给新增行
        Date showSetSalaryEffDt = this.getModel().getDataEntity().getDate("showsetsalaryeffdt");
        // Added rows get the header effective date as their start date; if the header has no date,
        // the new rows are left as they are.
        if (Objects.nonNull(showSetSalaryEffDt)) {
            RowDataEntity[] rowDataEntities = afterAddRowEventArgs.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                //设置行的开始日期为生效时间
                this.getModel().setValue("itembsed", showSetSalaryEffDt, rowIndex);
            }

        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs afterDeleteRowEventArgs) {
        calTotalAmount();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent entryGridBindDataEvent) {
        List<RowDataEntity> rows = entryGridBindDataEvent.getRows();
        // Columns are locked only when the grid binds at least one row.
        if (!CollectionUtils.isEmpty(rows)) {
            lockItemEntrySomeColumn();
        }
    }

    /**
     * 设置界面控件必录
     */
    private void setControlsMustInput() {
        setMustInput((BasedataEdit) this.getControl("showempgroup"));
        setMustInput((BasedataEdit) this.getControl("showdepcytype"));
        setMustInput((BasedataEdit) this.getControl("showadminorg"));
        setMustInput((BasedataEdit) this.getControl("showsalarystructure"));
        setMustInput((BasedataEdit) this.getControl("showstdscmvid"));
        setMustInput((BasedataEdit) this.getControl("org"));
        setMustInput((BasedataEdit) this.getControl("country"));
        DateEdit dateEdit = this.getControl("showsetsalaryeffdt");
        dateEdit.setMustInput(true);
    }

    /**
     * 判断隐藏稽核记录
     */
    private void setAuditRecordVisible() {
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        SplitContainer splitc = this.getControl("splitcontainerap");
        // The right panel is hidden for bill status "A".
        splitc.hidePanel(SplitDirection.right, "A".equals(billStatus));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (Objects.nonNull(formShowParameter)) {
            String appId = formShowParameter.getAppId();
            // Inside a workflow task the right panel is always hidden, whatever the bill status.
            if (!Strings.isNullOrEmpty(appId) && "wftask".equals(appId)) {
                splitc.hidePanel(SplitDirection.right, true);
            }
        }
    }

    /**
     * 控制按钮显示隐藏
     */
    private void setButtonVisible() {
        boolean isDraft = this.getModel().getDataEntity().getBoolean("isdraft");
        if (isDraft) {
            // 草稿状态隐藏提交、生效和刷新按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit",
                    "bar_submiteffect", "refresh"});
            // The early return keeps the last line from showing the buttons again for drafts.
            return;
        } else {
            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            // Submit is hidden only in status "D"; for non-drafts, submit-and-effect and refresh
            // are always shown.
            if ("D".equals(billStatus)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
            }
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submiteffect", "refresh"});
    }

    /**
     * 设置收薪总额
     */
    private void setTotalAmount() {
        // 收薪明细没有数据，则收薪总额为空
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("persetsalrec");
        if (CollectionUtils.isEmpty(entryEntities)) {
            // A single space is passed rather than an empty string because setCalConfirmAmount
            // ignores null or empty text, so only a blank actually overwrites a total that is
            // already shown.
            this.setCalConfirmAmount(" ");
        } else {
            calTotalAmount();
        }
    }

    /**
     * 计算收薪总额
     */
    private void calTotalAmount() {
        List<String> result = CandidateSetSalApplyHelper.getDifferentTotalAmountStrList(this.getModel().getEntryEntity("persetsalrec"));
        if (result.size() > 0) {
            // The distinct total strings are joined with "+", so two entries "100" and "200" show
            // as "100+200".
            setCalConfirmAmount(String.join("+", result));
        } else {
            setCalConfirmAmount(" ");
        }
    }

    /**
     * 客户端设置收薪总额
     */
    private void setCalConfirmAmount(String str) {
        // Null or empty text leaves the label unchanged; callers pass " " to blank it.
        if (!Strings.isNullOrEmpty(str)) {
            Label tab = this.getControl("calconfirmedamountlab");
            tab.setText(str);
            this.getView().updateView("calconfirmedamountlab");
        }
    }

    /**
     * 校验收薪明细，是否重复，标准项相同则判定重复
     */
    private boolean checkItemEntryRepeat() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");
        // true means no duplicates; an empty entry and rows without a standard item count as no
        // duplicate.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return true;
        }

        Set<Long> itemIds = Sets.newHashSetWithExpectedSize(entryEntity.size());
        for (DynamicObject entryDy : entryEntity) {
            DynamicObject standardItem = entryDy.getDynamicObject("standarditem");
            if (Objects.nonNull(standardItem)) {
                if (!itemIds.contains(standardItem.getLong("id"))) {
                    itemIds.add(standardItem.getLong("id"));
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验人员分录数据
     */
    private boolean checkPersonEntry() {
        // 判断人员分录是否有数据，如有数据再做进一步处理
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("candsetsalperson");
        // Fails when there are no person rows or any row lacks a candidate.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return false;
        }

        for (DynamicObject entryDy : entryEntity) {
            DynamicObject candidate = entryDy.getDynamicObject("candidate");
            if (Objects.isNull(candidate)) {
                return false;
            }
        }
        return true;
    }

    private void setItemBsledVisible() {
    }

    /**
     * 更新标签栏的值
     */
    private void updateBillStatusLabel() {
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        boolean isDraft = this.getModel().getDataEntity().getBoolean("isdraft");
        if (isDraft) {
            // map中使用一个特殊的键 ：draft
            Pair<String, List<String>> pair = this.billStatusMap.get("draft");
            //隐藏其他非当前的标签
            getView().setVisible(Boolean.FALSE, (String[]) pair.getValue().toArray(new String[0]));
            //显示当前标签
            this.getView().setVisible(Boolean.TRUE, new String[]{pair.getKey()});
        } else {
            // billStatusMap must hold the key "draft" and every bill status reached here,
            // otherwise pair is null and getValue throws. The pair key is the label to show and
            // the value lists the labels to hide.
            Pair<String, List<String>> pair = this.billStatusMap.get(billStatus);
            getView().setVisible(Boolean.FALSE, (String[]) pair.getValue().toArray(new String[0]));
            this.getView().setVisible(Boolean.TRUE, new String[]{pair.getKey()});
        }
    }

    /**
     * 根据标准项客户端自动给薪资标准赋值，系数和收薪关系
     */
    private void getSalaryStdAndCoeffcient(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        // Only the first change in the set is handled.
        DynamicObject currentRow = changeData[0].getDataEntity();
        // 获取修改的行号
        int rowIndex = changeData[0].getRowIndex();
        // 获取新值
        DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
        if (Objects.isNull(newValue)) {
            // 清空当前行
            clearCurrentRow(currentRow, rowIndex);
            return;
        }
        // 同一张拟定薪酬记录单据中，每条收薪明细的收薪标准项不允许重复。
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("persetsalrec");
        // Item ids of all other rows are gathered; rows with no item contribute 0.
        Set<Long> standardItemIdSet = Sets.newHashSetWithExpectedSize(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            if (i != rowIndex) {
                standardItemIdSet.add(((DynamicObject) entryEntity.get(i)).getLong("standarditem.id"));
            }
        }
        // A duplicate standard item is rejected by clearing the cell, and the method returns
        // before any matching runs.
        if (standardItemIdSet.contains(newValue.getLong("id"))) {
            this.getModel().setValue("standarditem", null, rowIndex);
            return;
        }

        // 设置薪资标准+薪酬系数+收薪关系+生效结束日期
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap = getMatchResultMap();
        if (!CollectionUtils.isEmpty(matchResultMap)) {
            // 设置薪资标准+薪酬系数+收薪关系
            setSalaryStdAndCoefficientAndSalaRel(rowIndex, currentRow, matchResultMap, false);
            // 设置币别和频率
            setCurrencyAndFrequencyForRow(currentRow, matchResultMap);
            // 设置薪等和职级，比例，系数
            setGradeAndRank(currentRow, matchResultMap);
        }
        // Columns are locked after matching so the lock sees the values just set; the end date is
        // then set before the total is recalculated.
        lockItemEntrySomeColumn();
        setItemBsledForRow(rowIndex, currentRow);
        calTotalAmount();
    }

    private void resetMatchResultWhenBsedChanged(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        DynamicObject currentRow = changeData[0].getDataEntity();
        // 获取修改的行号
        int rowIndex = changeData[0].getRowIndex();
        // Matching is redone only when the row has both a start date and a standard item; unlike a
        // new item selection, the end date is not reset here.
        if (currentRow.getDate("itembsed") == null
                || currentRow.getDynamicObject("standarditem") == null) {
            // 开始日期和标准项都不为空才重新匹配
            return;
        }
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap = getMatchResultMap();
        if (!CollectionUtils.isEmpty(matchResultMap)) {
            // 设置薪资标准+薪酬系数+收薪关系
            setSalaryStdAndCoefficientAndSalaRel(rowIndex, currentRow, matchResultMap, true);
            // 设置币别和频率
            setCurrencyAndFrequencyForRow(currentRow, matchResultMap);
            // 设置薪等和职级，比例，系数
            setGradeAndRank(currentRow, matchResultMap);
        }
        lockItemEntrySomeColumn();
        calTotalAmount();
    }

    /**
     * 设置薪等和职级，比例，系数
     */
    private void setGradeAndRank(DynamicObject currentRow, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap) {
        // Only the first person row is read; the match results are keyed by that candidate's id
        // and then by standard item id.
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        long candidateId = personDy.getLong("candidate.id");
        Map<Long, SalaryStdMatchResultNew> salaryStdMatchResultMap = matchResultMap.get(candidateId);
        long standardItemId = currentRow.getLong("standarditem.id");
        if (standardItemId == 0L) {
            return;
        }
        // seq is the 1-based row number, so seq - 1 is the row index; seq 3 targets row 2.
        int seq = currentRow.getInt("seq");
        // The candidate and this standard item must both be present in matchResultMap, otherwise a
        // null is dereferenced below.
        SalaryStdMatchResultNew salaryStdMatchResult = salaryStdMatchResultMap.get(standardItemId);

        // 薪等、职级
        String isMatchGradeRank = salaryStdMatchResult.getIsMatchGradeRank();
        // Grade and rank are cleared unless the match result reports "1" for grade/rank matching.
        if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
            this.getModel().setValue("grade", null, seq - 1);
            this.getModel().setValue("rank", null, seq - 1);
        }
        //比例系数
        if (Objects.isNull(salaryStdMatchResult.getGradeId()) || 0L == salaryStdMatchResult.getGradeId()) {
            if (this.getModel().getValue("grade", seq - 1) == null) {
                this.getModel().setValue("salarypercent", null, seq - 1);
                this.getModel().setValue("salaryseeprate", null, seq - 1);
            }
        }
    }

    private void clearCurrentRow(DynamicObject currentRow, int rowIndex) {
        // The listed fields are cleared and the columns are locked in init mode.
        this.getModel().beginInit();
        // 清除收薪明细当前行的字段
        for (String key : CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST) {
            this.getModel().setValue(key, null, rowIndex);
            this.getView().updateView(key, rowIndex);
        }
        lockItemEntrySomeColumn();
        this.getModel().endInit();
    }

    private void setCurrencyAndFrequencyForRow(DynamicObject currentRow, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap) {
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        long candidateId = personDy.getLong("candidate.id");
        Map<Long, SalaryStdMatchResultNew> salaryStdMatchResultMap = matchResultMap.get(candidateId);
        // 获取薪资标准的信息
        Set<Long> salaryStdIds = salaryStdMatchResultMap.values().stream().map(SalaryStdMatchResultNew::getStdTableVid).collect(Collectors.toSet());
        Map<Long, DynamicObject> salaryStdIdToDyMap = CandidateSetSalApplyHelper.getSalaryStdMap(salaryStdIds);
        // With a null currentRow this stays 0, so every row is filled; otherwise only rows whose
        // standard item equals the current row's item are touched.
        long standardItemIdFromView = 0L;
        if (Objects.nonNull(currentRow)) {
            standardItemIdFromView = currentRow.getLong("standarditem.id");
        }
        // The offer check runs only once, on the first row, through that row's parent person
        // entry; every later row reuses the result. An offerid of 0 counts as no offer without
        // querying.
        Boolean hasOffer = null;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("persetsalrec");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entryDy = (DynamicObject) entryEntity.get(i);

                // 校验员工OfferID是否存在
                if (hasOffer == null) {
                    hasOffer = Boolean.FALSE;
                    // 父节点中查询OFFER信息
                    DynamicObject personEntryDy = (DynamicObject) entryDy.getParent();
                    Long offerId = personEntryDy.getLong("offerid");
                    if (0L != offerId) {
                        hasOffer = CandidateSetSalApplyHelper.checkExistedOffer(offerId);
                    }
                }

                long standardItemId = entryDy.getLong("standarditem.id");
                if (standardItemIdFromView != 0L && standardItemId != standardItemIdFromView) {
                    // 单行操作时，标准项不等，则跳过
                    continue;
                }
                // Every processed row's standard item must have a match result for the candidate,
                // or the lookup returns null and the next line throws.
                SalaryStdMatchResultNew salaryStdMatchResult = salaryStdMatchResultMap.get(standardItemId);
                DynamicObject salaryStdDy = salaryStdIdToDyMap.get(salaryStdMatchResult.getStdTableVid());
                if (Objects.nonNull(salaryStdDy)) {
                    this.getModel().beginInit();

                    // 如果有Offer，只给空值赋值
                    if (hasOffer) {
                        // 货币
                        if (this.getModel().getValue("currency", i) == null) {
                            this.getModel().setValue("currency", salaryStdDy.getDynamicObject("currency"), i);
                        }

                        // 频率
                        if (this.getModel().getValue("frequency", i) == null) {
                            this.getModel().setValue("frequency", salaryStdDy.getDynamicObject("frequency"), i);
                        }
                    } else {
                        this.getModel().setValue("currency", salaryStdDy.getDynamicObject("currency"), i);
                        this.getModel().setValue("frequency", salaryStdDy.getDynamicObject("frequency"), i);
                    }
                    this.getView().updateView("currency", i);
                    this.getView().updateView("frequency", i);

                    this.getModel().endInit();
                    // This runs after endInit so the currency column of the grid is formatted with
                    // the standard's currency.
                    IDataEntityProperty currencyField = getModel().getDataEntityType().findProperty("currency");
                    EntryGrid entryGrid = (EntryGrid) this.getControl("persetsalrec");
                    entryGrid.setFmtInfo(currencyField, salaryStdDy.getDynamicObject("currency"));

                }
            }
        }


    }

    private void beforeF7SelectFrequency(BeforeF7SelectEvent evt) {
        // 1、获取界面上的国家
        DynamicObject countryDy = this.getModel().getDataEntity().getDynamicObject("country");
        // Frequency selection requires a country; without one the F7 is cancelled and an error is
        // shown.
        if (Objects.isNull(countryDy)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择薪酬管理属地。",
                "SingleCandidateSetSalApplicationEdit_7", "swc-hcdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        long countryDyId = countryDy.getLong("id");
        ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
        // Frequencies of the selected country, or any with areatype "1", are listed.
        QFilter countryFilter = new QFilter("country.id", "=", countryDyId);
        // 或区域类型为1
        countryFilter.or(new QFilter("areatype", "=", "1"));
        showSalaryStructureParam.getListFilterParameter().setFilter(countryFilter);
    }


    /**
     * 收薪明细中的币别、频率赋值
     */
    private void setCurrencyAndFrequency(Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap) {
        // 币别和频率赋值
        setCurrencyAndFrequencyForRow(null, matchResultMap);
    }

}
