/*
 * Static helpers for a form that revises salary decision and adjustment records, held as rows of
 * the "revisionentry" entry grid. Each method works on given row indexes: it reads row fields from
 * the data model and writes results back through modelSetValueIfExist. getMatchStdResult matches
 * each row's adjustment file and standard item against salary standard tables in one batch. Its
 * map, keyed by file id and then item id, feeds the methods that clear stale fields and copy
 * table, scheme, grade/rank and person data onto rows. Rows share state in salargrel_r, a JSON map
 * of grade id to rank ids that F7 filters, amount queries and range names parse.
 */
package kd.swc.hcdm.formplugin.decadjrecordrevision;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchResult;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.sdk.swc.hcdm.common.stdtab.StdRangeNameFormatParam;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.GradeAndRankNameHelper;
import kd.swc.hcdm.business.adjapprbill.adjfieldcfg.AdjDetailFieldMappingHelper;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.decadjrecordrevision.DecAdjRecordRevisionHelper;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCacheHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileFormHelper;
import kd.swc.hcdm.business.salarystandard.ContrastConfigHelper;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.business.stdapplication.domain.stdtab.entityservice.SalaryStdTabService;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryResult;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import kd.swc.hcdm.common.enums.EventTypeEnum;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartViewEnum;
import kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprFormUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance state: every field and method is static, and callers pass in the view or model
 * they work on.
 */
public class DecAdjRecordRevisionFormPluginHelper {

    private static final Log logger = LogFactory.getLog(DecAdjRecordRevisionFormPluginHelper.class);

    private static final AdjFileApplicationService adjFileApplicationService = DomainFactory.getInstance(AdjFileApplicationService.class);

    /**
     * Ratio-driven suggestion and actual fields; setGradeAndRankColumnLock switches this group on
     * only for adjustment rows whose calculation type is RATIO.
     */
    public static final List<String> ratioEnableFields = Lists.newArrayList("suggestminrange_r",
            "suggestmaxrange_r", "actualrange_r");

    /**
     * Amount-driven suggestion and actual fields; switched on only for adjustment rows whose
     * calculation type is AMOUNT.
     */
    public static final List<String> amountEnableFields = Lists.newArrayList("suggestminamount_r",
            "suggestmaxamount_r", "actualamount_r");

    /**
     * Grade and rank columns; switched on for GRADE_RANK rows and further narrowed by the
     * standard-table checks in setGradeAndRankColumnLock.
     */
    public static final List<String> gradeRankEnableFields = Lists.newArrayList("grade_r", "rank_r");

    /**
     * 为定调薪项目F7选择添加过滤主数据管控薪酬项目
     * @param evt 选择事件
     */
    public static void showStandardItemF7Select(BeforeF7SelectEvent evt, IFormView view, boolean isRevise, DynamicObject stdscmDyObj) {
        // Restricts the item F7 list to items of the row's pay structure that no other row already
        // uses. The scheme comes from the row when revising and from the caller's object
        // otherwise.
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // 设置勾选模式是单选
        if (isRevise) {
            listShowParameter.setMultiSelect(false);
        }
        // Collects the item ids that pass both checks and becomes the list filter; an empty set
        // leaves the F7 list empty.
        Set<Long> itemIdList = Sets.newHashSetWithExpectedSize(16);
        DynamicObjectCollection checkEntryEntity = view.getModel().getEntryEntity("revisionentry");
        List<Long> standardItemIdList = Lists.newArrayListWithExpectedSize(checkEntryEntity.size());
        // The row being edited is skipped, so its own current item stays selectable and
        // re-selecting it is not treated as a duplicate.
        int row = evt.getRow();
        // 定调薪项目不可重复
        for (int i = 0; i < checkEntryEntity.size(); i++) {
            if (row != i) {
                long standardItemId = checkEntryEntity.get(i).getLong("standarditem_r.id");
                standardItemIdList.add(standardItemId);
            }
        }
        DynamicObject entryRow = checkEntryEntity.get(evt.getRow());
        DynamicObject stdScmDy = entryRow.getDynamicObject("stdscm_p");
        long salaryStructureId = entryRow.getLong("salaystructure_p.id");
        // Outside revise mode the row's own scheme is ignored and the scheme passed in by the
        // caller is used instead.
        if (!isRevise) {
            stdScmDy = stdscmDyObj;
        }
        // With no scheme at all no filter is set, so the F7 shows its unfiltered list.
        if (Objects.nonNull(stdScmDy)) {
            DynamicObjectCollection entryEntity = stdScmDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryEntity) {
                long structureId = dynamicObject.getLong("salstructurent.id");
                Long standardItemId = dynamicObject.getLong("standarditem.id");
                // Example: row structure 30, used items {7}; scheme entries (30,7), (30,8), (31,9)
                // yield only item 8.
                if ((salaryStructureId == structureId) && !standardItemIdList.contains(standardItemId)) {
                    itemIdList.add(standardItemId);
                }
            }
            // setFilter replaces any filter already on the list parameter rather than adding to
            // it.
            QFilter depFilter = new QFilter("id", "in", itemIdList);
            listShowParameter.getListFilterParameter().setFilter(depFilter);
        }
    }

    /**
     * Filters the grade F7 for a row. It needs a chosen item and a matched standard table, and
     * either lists all grades of that table for INIT rows or the grades in the row's salargrel_r
     * relation.
     */
    public static void beforeF7SelectEntryGrade(BeforeF7SelectEvent evt, IFormView view) {
        DynamicObject entryRow = (DynamicObject) view.getModel().getEntryRowEntity("revisionentry", evt.getRow());
        DynamicObject standardItem = (DynamicObject) entryRow.getDynamicObject("standarditem_r");
        // The item check comes first, so a row with neither item nor table shows the item message,
        // not the table message.
        if (Objects.isNull(standardItem)) {
            view.showErrorNotification(ResManager.loadKDString("请先选择定调薪项目。", "DecAdjRecordRevisionFormPluginHelper_3", "swc-hcdm-formplugin",
                    new Object[0]));
            evt.setCancel(true);
            return;
        }
        DynamicObject salaryStdDy = entryRow.getDynamicObject("salarystd_r");
        if (salaryStdDy == null) {
            // 定调薪项目未匹配到薪酬标准表，请核实后操作
            view.showErrorNotification(
                    ResManager.loadKDString("定调薪项目未匹配到薪酬标准表，请核实后再操作。",
                            "DecAdjRecordRevisionFormPluginHelper_1", "swc-hcdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // Rows whose data source is INIT may pick any grade of the table, not just the matched
        // range; updateDataSource moves rows off this branch.
        if (EventTypeEnum.INIT.getCode().equals(entryRow.getString("datasource_r"))) {
            Map<Long, List<SalaryGradeEntity>> gradeMap = GradeRankHelper.queryGradeEntities(Sets.newHashSet(salaryStdDy.getLong("id")));
            List<SalaryGradeEntity> gradeEntityList = gradeMap.get(salaryStdDy.getLong("id"));
            if (!CollectionUtils.isEmpty(gradeEntityList)) {
                // Grades are sorted by grade index, but the list's displayed order still comes
                // from the entryseq ordering set below.
                List<Long> gradeIdList = gradeEntityList.stream().sorted(Comparator.comparing(SalaryGradeEntity::getGradeIndex)).map(item -> {
                    return item.getId();
                }).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(gradeIdList)) {
                    evt.addCustomQFilter(new QFilter("id", "in", gradeIdList));
                    ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                    ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                    // 设置排序
                    listFilterParameter.setOrderBy("entryseq asc");
                    // Returning here skips the salargrel_r path; an INIT row whose table has no
                    // grades falls through to it.
                    return;
                }
            }
        }
        // salargrel_r is the JSON written by setStdGradeRankInfo and setAdjStdGradeRankInfo,
        // mapping each matched grade id to its rank ids.
        String salaryToGradeAndRankRel = entryRow.getString("salargrel_r");
        if (!Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
            // Feature.OrderedField keeps the JSON key order. Example: {"11":[21,22],"12":[23]}
            // parses to grades 11 and 12 in that order.
            Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel, new TypeReference<Map<Long, List<Long>>>() {
            }, Feature.OrderedField);
            // A relation that parses to an empty map means nothing matched; the F7 is cancelled
            // with the item's name in the message.
            if (CollectionUtils.isEmpty(rangeData)) {
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("{0}未匹配到符合条件的薪酬标准表，请核实后再添加。",
                        "DecAdjRecordRevisionFormPluginHelper_2", "swc-hcdm-formplugin", new Object[]{entryRow.getString("standarditem_r.name")}));
                return;
            }
            List<Long> gradeIdList = Lists.newArrayListWithExpectedSize(rangeData.size());
            // Only the map keys are used here: every matched grade is selectable, whatever its
            // ranks.
            gradeIdList.addAll(rangeData.keySet());
            evt.addCustomQFilter(new QFilter("id", "in", gradeIdList));

            // The custom QFilter narrows the rows; the list parameter only supplies the sort
            // order.
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // 设置排序
            listFilterParameter.setOrderBy("entryseq asc");
        } else {
            // A row that has a table but no relation string cannot pick a grade at all.
            evt.setCancel(true);
        }
    }

    /**
     * Same guards and INIT branch as the grade F7, but it lists ranks, and outside INIT they are
     * limited to those paired with the row's chosen grade.
     */
    public static void beforeF7SelectEntryRank(BeforeF7SelectEvent evt, IFormView view) {
        DynamicObject entryRow = (DynamicObject) view.getModel().getEntryRowEntity("revisionentry", evt.getRow());
        DynamicObject standardItem = (DynamicObject) entryRow.getDynamicObject("standarditem_r");
        if (Objects.isNull(standardItem)) {
            view.showErrorNotification(ResManager.loadKDString("请先选择定调薪项目。", "DecAdjRecordRevisionFormPluginHelper_3", "swc-hcdm-formplugin",
                    new Object[0]));
            evt.setCancel(true);
            return;
        }
        DynamicObject salaryStdDy = (DynamicObject) entryRow.getDynamicObject("salarystd_r");
        if (salaryStdDy == null) {
            // 定调薪项目未匹配到薪酬标准表，请核实后操作
            view.showErrorNotification(
                    ResManager.loadKDString("定调薪项目未匹配到薪酬标准表，请核实后再操作。",
                            "DecAdjRecordRevisionFormPluginHelper_1", "swc-hcdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // INIT rows get every rank of the table, sorted by rank index, regardless of the chosen
        // grade.
        if (EventTypeEnum.INIT.getCode().equals(entryRow.getString("datasource_r"))) {
            Map<Long, List<SalaryRankEntity>> rankMap = GradeRankHelper.querySalaryRankEntities(Sets.newHashSet(salaryStdDy.getLong("id")), true);
            List<SalaryRankEntity> rankEntityList = rankMap.get(salaryStdDy.getLong("id"));
            if (!CollectionUtils.isEmpty(rankEntityList)) {
                List<Long> rankIdList = rankEntityList.stream().sorted(Comparator.comparing(SalaryRankEntity::getRankIndex)).map(item -> {
                    return item.getId();
                }).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(rankIdList)) {
                    evt.addCustomQFilter(new QFilter("id", "in", rankIdList));
                    ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                    ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                    // 设置排序
                    listFilterParameter.setOrderBy("entryseq asc");
                    return;
                }
            }
        }
        String salaryToGradeAndRankRel = entryRow.getString("salargrel_r");
        if (!Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
            Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel, new TypeReference<Map<Long, List<Long>>>() {
            }, Feature.OrderedField);
            if (CollectionUtils.isEmpty(rangeData)) {
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("{0}未匹配到符合条件的薪酬标准表，请核实后再添加。",
                        "DecAdjRecordRevisionFormPluginHelper_2", "swc-hcdm-formplugin", new Object[]{entryRow.getString("standarditem_r.name")}));
                return;
            }
            // Example: relation {"11":[21,22],"12":[23]} with grade 11 chosen offers ranks 21 and
            // 22 only.
            DynamicObject grade = entryRow.getDynamicObject("grade_r");
            if (grade != null) {
                Long gradeId = grade.getLong("id");
                List<Long> rankIdList = rangeData.get(gradeId);
                evt.addCustomQFilter(new QFilter("id", "in", rankIdList));
            } else {
                // A filter that is never true, so without a chosen grade the rank list opens empty
                // instead of showing everything.
                evt.addCustomQFilter(new QFilter("1", "!=", 1));
            }

            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // 设置排序
            listFilterParameter.setOrderBy("entryseq asc");
        } else {
            evt.setCancel(true);
        }
    }

    /**
     * 更新单元格格式
     *
     * @param rowIndexes 行索引
     * @param formView 视图
     * @param buildKey 列key
     */
    public static void updateCellFmt(int[] rowIndexes, IFormView formView, List<String> buildKey) {
        // Asks the grid to re-render the given columns on each row, for example after a currency
        // change alters their display format.
        EntryGrid entryGrid = (EntryGrid) formView.getControl("revisionentry");
        for (int rowIndex : rowIndexes) {
            entryGrid.updateCellFmt(buildKey, rowIndex);
        }
    }

    /**
     * 设置币别货币格式
     *
     * @param rowIndexes 行索引
     * @param formView 视图
     * @param buildKey 列key
     */
    public static void setCurrencySign(int[] rowIndexes, IFormView formView, String buildKey) {
        EntryGrid entryGrid = (EntryGrid) formView.getControl("revisionentry");
        // Looks up the entry's metadata so the property of the given column can be passed to
        // setFmtInfo.
        EntityType entityType = (EntityType) formView.getModel().getDataEntityType().getAllEntities().get("revisionentry");
        IDataEntityProperty iDataEntityProperty = entityType.getProperties().get(buildKey);
        // 在单元格中加入币别符号
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) formView.getModel().getEntryRowEntity("revisionentry", rowIndex);
            // Each row's own value of the column, for example its currency, drives that row's
            // format; a missing value is passed on as null.
            DynamicObject currencyDyObj = (DynamicObject) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, buildKey, null);
            entryGrid.setFmtInfo(iDataEntityProperty, currencyDyObj);
        }
    }

    /**
     * 清除定调薪项目关联信息
     *
     * @param rowIndexes 修改的行索引
     * @param model 模型
     */
    public static void clearItemRelateInfo(int[] rowIndexes, IDataModel model) {
        // Empties every field derived from the row's old item so a newly chosen item starts clean.
        // The attribution type decides whether the adjustment-specific amounts go as well.
        for (int rowIndex : rowIndexes) {
            // Read before clearing; it comes from the adjustment reason, which this loop does not
            // touch.
            String attributionType = getAttributionType(rowIndex, model);
            modelSetValueIfExist(model, "coefficient_r", null, rowIndex);
            modelSetValueIfExist(model, "salarystd_r", null, rowIndex);
            modelSetValueIfExist(model, "intervalmin_r", null, rowIndex);
            modelSetValueIfExist(model, "intervalmax_r", null, rowIndex);
            modelSetValueIfExist(model, "salarypercent_r", null, rowIndex);
            modelSetValueIfExist(model, "salaryseeprate_r", null, rowIndex);
            modelSetValueIfExist(model, "frequency_r", null, rowIndex);
            modelSetValueIfExist(model, "currency_r", null, rowIndex);
            modelSetValueIfExist(model, "salargrel_r", null, rowIndex);
            modelSetValueIfExist(model, "grade_r", null, rowIndex);
            modelSetValueIfExist(model, "rank_r", null, rowIndex);
            modelSetValueIfExist(model, "ismatchgraderank", null, rowIndex);
            modelSetValueIfExist(model, "matchstrategy", null, rowIndex);
            modelSetValueIfExist(model, "stdmiddlevalue", null, rowIndex);
            modelSetValueIfExist(model, "amountlogic", null, rowIndex);
            modelSetValueIfExist(model, "stdcurrency", null, rowIndex);
            modelSetValueIfExist(model, "amountstdrangedisplay", null, rowIndex);
            modelSetValueIfExist(model, "amount_r", null, rowIndex);
            // 当调薪类型为待遇类时, 不清除实际金额、实际调幅和标准区间
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                modelSetValueIfExist(model, "excesscontrol", null, rowIndex);
                modelSetValueIfExist(model, "overstandardtype_r", null, rowIndex);
            } else {
                // 调薪工资表要清掉
                modelSetValueIfExist(model, "suggestminrange_r", null, rowIndex);
                modelSetValueIfExist(model, "suggestminamount_r", null, rowIndex);
                modelSetValueIfExist(model, "suggestmaxrange_r", null, rowIndex);
                modelSetValueIfExist(model, "suggestmaxamount_r", null, rowIndex);
                modelSetValueIfExist(model, "actualrange_r", null, rowIndex);
                modelSetValueIfExist(model, "actualamount_r", null, rowIndex);
                modelSetValueIfExist(model, "amountstdrange_r", null, rowIndex);

            }
        }
    }

    /**
     * 系数表发生变化时清除系数
     *
     * @param rowIndexes 行索引
     * @param model      模型
     */
    public static void clearCoefficientRelateInfoWhenCoefficientChanged(int[] rowIndexes, IDataModel model,
                                                                        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // Clears the coefficient only on rows where checkCoefficientIsChanged reports that the
        // matched coefficient table differs from the one on the row.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            // 获取标准匹配结果
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            // A row missing from the match map gets an empty result object, so a row that has a
            // coefficient counts as changed.
            boolean isCoefficientIdChanged = checkCoefficientIsChanged(salaryStdMatchResult, billEntryRow);
            // 当系数表ID未发生变化时，不清除系数
            if (isCoefficientIdChanged) {
                modelSetValueIfExist(model, "coefficient_r", null, rowIndex);
            }
        }

    }

    /**
     * 清除结果中的定调薪项目关联信息
     *
     * @param rowIndexes 行索引
     * @param model      模型
     */
    public static int[] clearStdTabRelateInfoWhenTableIdChanged(int[] rowIndexes, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // 筛选出发生改变的行
        ArrayList<Integer> changedRows = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        // Clears table-derived fields only on rows whose matched standard table differs from the
        // current one. It returns those row indexes so callers can recompute just them.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            // 获取标准匹配结果
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            // Unchanged rows keep their grade, rank and amounts, so re-matching without a table
            // change does not wipe user input.
            boolean isTabIdChanged = checkStdTableIsChanged(salaryStdMatchResult, billEntryRow);
            // 当标准表ID未发生变化时，不清除以下列数据
            if (isTabIdChanged) {
                String attributionType = getAttributionType(rowIndex, model);
                changedRows.add(rowIndex);
                modelSetValueIfExist(model, "salarystd_r", null, rowIndex);
                modelSetValueIfExist(model, "intervalmin_r", null, rowIndex);
                modelSetValueIfExist(model, "intervalmax_r", null, rowIndex);
                modelSetValueIfExist(model, "salarypercent_r", null, rowIndex);
                modelSetValueIfExist(model, "salaryseeprate_r", null, rowIndex);
                modelSetValueIfExist(model, "frequency_r", null, rowIndex);
                modelSetValueIfExist(model, "currency_r", null, rowIndex);
                modelSetValueIfExist(model, "salargrel_r", null, rowIndex);
                modelSetValueIfExist(model, "grade_r", null, rowIndex);
                modelSetValueIfExist(model, "rank_r", null, rowIndex);
                modelSetValueIfExist(model, "stdmiddlevalue", null, rowIndex);
                modelSetValueIfExist(model, "amountlogic", null, rowIndex);
                modelSetValueIfExist(model, "stdcurrency", null, rowIndex);
                modelSetValueIfExist(model, "amountstdrangedisplay", null, rowIndex);
                modelSetValueIfExist(model, "amount_r", null, rowIndex);

                // Unlike clearItemRelateInfo, the over-standard type is cleared here for both
                // attribution types.
                modelSetValueIfExist(model, "overstandardtype_r", null, rowIndex);
                // 当调薪类型为待遇类时, 不清除实际标准区间
                if (!AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                    // 调薪工资表要清掉
                    modelSetValueIfExist(model, "actualrange_r", null, rowIndex);
                    modelSetValueIfExist(model, "actualamount_r", null, rowIndex);
                    modelSetValueIfExist(model, "amountstdrange_r", null, rowIndex);

                }
            }
        }
        // Example: rows [0,1,2] with only row 1 changed return [1].
        return changedRows.stream().mapToInt(i -> i).toArray();
    }

    /**
     * 判断系数表是否发生变化
     *
     * @param salaryStdMatchResultNew 工资标准匹配信息
     * @param billEntryRow            定调薪工资表I信息
     * @return 系数表ID是否改变
     */
    private static boolean checkCoefficientIsChanged(SalaryStdMatchResultNew salaryStdMatchResultNew, DynamicObject billEntryRow) {
        // Changed when a coefficient disappears, appears, or switches id. Example: old 12 and new
        // null or 0 gives true; old 0 and new 12 gives true; old 12 and new 15 gives true; old 12
        // and new 12 gives false.
        long oldCoefficientId = billEntryRow.getLong("coefficient_r.id");
        // 判断是否需重要计算数据
        boolean isCoefficientIdChanged = (oldCoefficientId > 0 && (salaryStdMatchResultNew == null || salaryStdMatchResultNew.getCoefficientVid() == null || salaryStdMatchResultNew.getCoefficientVid() == 0))
                || (oldCoefficientId == 0 && salaryStdMatchResultNew != null && salaryStdMatchResultNew.getCoefficientVid() != null && salaryStdMatchResultNew.getCoefficientVid() > 0)
                || (oldCoefficientId > 0 && salaryStdMatchResultNew.getCoefficientVid() != null && salaryStdMatchResultNew.getCoefficientVid() > 0 && salaryStdMatchResultNew.getCoefficientVid() != oldCoefficientId);
        return isCoefficientIdChanged;
    }

    /**
     * 更新对应的薪酬结构方案和调薪档案版本
     *
     * @param rowIndexes 待更新的行
     * @param model      数据模型
     */
    public static void updateStdScmAndFileVid(int[] rowIndexes, IDataModel model) {
        // 保存所有待更新的薪酬结构方案BoId
        Set<Long> stdScmBoids = Sets.newHashSetWithExpectedSize(rowIndexes.length);
        // First pass only gathers scheme BO ids, so the current versions are fetched in a single
        // call rather than one per row.
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = model.getEntryRowEntity("revisionentry", rowIndex);
            long stdScmBoid = rowEntity.getLong("salaryadjfile_r.stdscm.id");
            if (stdScmBoid != 0) {
                stdScmBoids.add(stdScmBoid);
            }
        }
        // 根据BoId查询薪酬结构方案的当前版本
        Map<Long, DynamicObject> currentVersionStdScmMap = DecAdjRecordRevisionHelper.getCurrentVersionStdScmsByBoid(
                stdScmBoids);
        // 将当前版本的信息更新到分录
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = model.getEntryRowEntity("revisionentry", rowIndex);
            long stdScmBoid = rowEntity.getLong("salaryadjfile_r.stdscm.id");
            if (stdScmBoid != 0) {
                DynamicObject stdScmDy = currentVersionStdScmMap.get(stdScmBoid);
                if (Objects.nonNull(stdScmDy)) {
                    // The row stores the version id (sourcevid) of the scheme's current version,
                    // not its BO id.
                    modelSetValueIfExist(model, "stdscm_p", stdScmDy.getLong("sourcevid"), rowIndex);
                }
            }
            // File version and structure are refreshed for every row, even when no scheme BO id
            // was found.
            modelSetValueIfExist(model, "salaryadjfilevid_r", rowEntity.getLong("salaryadjfile_r.sourcevid"), rowIndex);
            modelSetValueIfExist(model, "salaystructure_p", rowEntity.getLong("salaryadjfile_r.salaystructure.id"), rowIndex);
            // 清空操作单据ID,需要推送调薪
            modelSetValueIfExist(model, "bussinessid_r", null, rowIndex);
            // Clearing the business id and setting the push flag to YES marks the row so the
            // revised record is pushed again.
            modelSetValueIfExist(model, "needpush_r", YesOrNoEnum.YES.getCode(), rowIndex);
        }
    }

    /**
     * 获取调薪类型的归属字段
     *
     * @param rowIndex  待更新的行
     * @param model     数据模型
     */
    public static String getAttributionType(int rowIndex, IDataModel model) {
        // Attribution comes from the row's adjustment reason; callers compare it with
        // AdjAttributionType DECATTRTYPE and ADJATTRTYPE codes.
        DynamicObject entryRow = model.getEntryRowEntity("revisionentry", rowIndex);
        return entryRow.getString("salaryadjrsn_r.attributiontype");
    }

    /**
     * 模型赋值
     * @param model  模型
     * @param key 键名
     * @param value 赋值内容
     * @param rowIndex 行索引
     */
    public static void modelSetValueIfExist(IDataModel model, String key, Object value, int rowIndex) {
        // Delegates to the shared helper; judging by the name, columns absent from the entry are
        // skipped rather than raising.
        DynamicObjectValueHelper.modelSetValueIfExist(model, key, value, rowIndex);
    }

    /**
     * 获取标准匹配结果
     *
     * @param rowIndexes  调整的行
     * @param model       定调薪工资表I模型
     */
    public static Map<Long, Map<Long, SalaryStdMatchResultNew>> getMatchStdResult(int[] rowIndexes, IDataModel model) {
        // Builds one match request per usable row and resolves them in one service call.
        List<MatchStdTableWithAdjFileParam> matchParams = getMatchParams(rowIndexes, model);
        AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);
        // The result is keyed by adjustment file id, then standard item id, as
        // getSalaryStdMatchResult reads it.
        return adjApprovalApplicationService.batchMatchStdTable(matchParams);
    }

    /**
     * 构造标准匹配需要的入参信息
     *
     * @param  rowIndexes  调整的行
     * @param  billModel   定调薪工资表I模型
     * @return             标准匹配需要的入参信息
     */
    private static List<MatchStdTableWithAdjFileParam> getMatchParams(int[] rowIndexes, IDataModel billModel) {
        List<MatchStdTableWithAdjFileParam> paramList = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = billModel.getEntryRowEntity("revisionentry", rowIndex);
            MatchStdTableWithAdjFileParam param = new MatchStdTableWithAdjFileParam();
            long fileId = rowEntity.getLong("salaryadjfile_r.id");
            long itemId = rowEntity.getLong("standarditem_r.id");
            // Rows without both a file and an item are left out, so they never get a match result.
            if ((fileId > 0) && (itemId > 0)) {
                Date bsed = rowEntity.getDate("bsed_r");
                param.setAdjFileId(fileId);
                param.setStdItemId(itemId);
                param.setBsed(bsed);
                paramList.add(param);
            }
        }
        return paramList;
    }

    /**
     * 获取分录行对应的标准匹配结果
     *
     * @param matchStdResult         待匹配的标准结果
     * @param billEntryRow           定调薪工资表I分录行
     * @return                       匹配结果，没有时返回空结果对象
     */
    private static SalaryStdMatchResultNew getSalaryStdMatchResult(
            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult, DynamicObject billEntryRow) {
        // Looks the row up by its file id and then its item id; the lookup never returns null.
        Long adjFileVId = billEntryRow.getLong("salaryadjfile_r.id");
        Map<Long, SalaryStdMatchResultNew> stdMatchResultMap = matchStdResult.get(adjFileVId);
        Long standardItemId = billEntryRow.getLong("standarditem_r.id");
        // When either level is missing, a fresh empty result is returned, so callers treat an
        // unmatched row like a match with no data.
        return (stdMatchResultMap != null && stdMatchResultMap.get(standardItemId) != null)
                ? stdMatchResultMap.get(standardItemId) : new SalaryStdMatchResultNew();
    }

    /**
     * 判断薪资标准表是否发生变化
     *
     * @param salaryStdMatchResultNew 工资标准匹配信息
     * @param billEntryRow            定调薪工资表I信息
     * @return                        薪资标准表是否变化
     */
    private static boolean checkStdTableIsChanged(SalaryStdMatchResultNew salaryStdMatchResultNew, DynamicObject billEntryRow) {
        long oldStdTableId = billEntryRow.getLong("salarystd_r.id");
        // 判断是否需重要计算数据
        boolean isTabIdChanged = (oldStdTableId > 0 && (salaryStdMatchResultNew == null || salaryStdMatchResultNew.getStdTableVid() == null || salaryStdMatchResultNew.getStdTableVid() == 0))
                || (oldStdTableId == 0 && salaryStdMatchResultNew != null && salaryStdMatchResultNew.getStdTableVid() != null && salaryStdMatchResultNew.getStdTableVid() > 0)
                || (oldStdTableId > 0 && salaryStdMatchResultNew.getStdTableVid() != null && salaryStdMatchResultNew.getStdTableVid() > 0
                && salaryStdMatchResultNew.getStdTableVid() != oldStdTableId);
        return isTabIdChanged;
    }

    /**
     * 设置薪酬标准表
     *
     * @param rowIndexes              待排序的行标识
     * @param model                   定调薪工资表I数据模型
     */
    public static void setStdRelationInfo(int[] rowIndexes, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // First pass gathers table version ids from all rows so the table objects are loaded in
        // one query.
        Set<Long> stdTableVidSet = Sets.newHashSetWithExpectedSize(16);
        // 收集匹配到的标准表版本ID
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjRecordRevisionFormPluginHelper.setStdRelationInfo salaryStdMatchResultNew is empty");
                continue;
            }
            if (salaryStdMatchResultNew.getStdTableVid() != null) {
                stdTableVidSet.add(salaryStdMatchResultNew.getStdTableVid());
            }
        }
        // Tables come back keyed by version id; rows whose id is absent fall into the else branch
        // below.
        Map<Long, DynamicObject> stdMap = new SalaryStdTabService().queryStdObj(stdTableVidSet);
        // 配置数据
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjRecordRevisionFormPluginHelper.setStdRelationInfo2 salaryStdMatchResultNew is empty");
                continue;
            }
            Long stdTableVid = salaryStdMatchResultNew.getStdTableVid();
            DynamicObject salaryStdDynamicObject = stdMap.get(stdTableVid);
            // The table supplies currency, standard currency and frequency, which is why
            // setFrequencyEntryColumnLock locks frequency once a table is set.
            if (salaryStdDynamicObject != null) {
                modelSetValueIfExist(model, "salarystd_r", salaryStdDynamicObject, rowIndex);
                modelSetValueIfExist(model, "currency_r", salaryStdDynamicObject.getDynamicObject("currency"), rowIndex);
                modelSetValueIfExist(model, "stdcurrency", salaryStdDynamicObject.getDynamicObject("currency"), rowIndex);
                logger.info("DecAdjRecordRevisionFormPluginHelper setStdRelationInfo, stdTableVid = {} , frequency = {}",
                        salaryStdMatchResultNew.getStdTableVid(), salaryStdDynamicObject.getLong("frequency.id"));
                modelSetValueIfExist(model, "frequency_r", salaryStdDynamicObject.getDynamicObject("frequency"), rowIndex);
            } else {
                // With no table found the currencies are cleared, but salarystd_r itself is left
                // as it was.
                modelSetValueIfExist(model, "currency_r", null, rowIndex);
                modelSetValueIfExist(model, "stdcurrency", null, rowIndex);
            }
            // A null coefficient leaves the row's coefficient untouched;
            // clearCoefficientRelateInfoWhenCoefficientChanged is what clears it.
            if (salaryStdMatchResultNew.getCoefficientVid() != null) {
                logger.info("DecAdjRecordRevisionFormPluginHelper setStdRelationInfo"
                        + "stdTableVid = {} , coefficientVid = {}", salaryStdMatchResultNew.getStdTableVid(),
                        salaryStdMatchResultNew.getCoefficientVid());
                modelSetValueIfExist(model, "coefficient_r", salaryStdMatchResultNew.getCoefficientVid(), rowIndex);
            }
        }
    }

    /**
     * 设置定调薪薪酬结构分录字段信息
     *
     * @param rowIndexes              待排序的行标识
     * @param view                   视图
     * @param model                   定调薪工资表I数据模型
     */
    public static void setStdScmEntryInfo(int[] rowIndexes, IFormView view, IDataModel model) {
        // 配置数据
        for (int rowIndex : rowIndexes) {
            // Copies the excess-control and grade/rank matching settings from the row's pay
            // structure scheme entry with the same structure and item.
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            DynamicObject stdScmDy = billEntryRow.getDynamicObject("stdscm_p");
            if (stdScmDy != null) {
                // 从薪酬结构方案分录中取对应项目的字段信息
                long structureIdFromRow = billEntryRow.getLong("salaystructure_p.id");
                long itemIdFromRow = billEntryRow.getLong("standarditem_r.id");
                DynamicObjectCollection entryRowsFromStdScm = stdScmDy.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryRowFromStdScm : entryRowsFromStdScm) {
                    long structureIdFromScm = entryRowFromStdScm.getLong("salstructurent.id");
                    long itemIdFromScm = entryRowFromStdScm.getLong("standarditem.id");
                    // Each matching scheme entry overwrites the previous one, so with duplicates
                    // the last entry wins.
                    if (structureIdFromScm == structureIdFromRow && itemIdFromRow == itemIdFromScm) {
                        modelSetValueIfExist(model, "excesscontrol", entryRowFromStdScm.getString("excesscontrol"), rowIndex);
                        modelSetValueIfExist(model, "ismatchgraderank", entryRowFromStdScm.getString("ismatchgraderank"), rowIndex);
                        modelSetValueIfExist(model, "matchstrategy", entryRowFromStdScm.getString("matchstrategy"), rowIndex);
                    }
                }
            }
        }
    }

    /**
     * 设置薪等薪档匹配信息
     *
     * @param rowIndexes              待排序的行标识
     * @param model                   定调薪工资表I数据模型
     */
    public static void setStdGradeRankInfo(int[] rowIndexes, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // 配置数据
        for (int rowIndex : rowIndexes) {
            // Writes the matched grade/rank settings and, when a range exists, the relation JSON
            // plus the matched grade and rank.
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjRecordRevisionFormPluginHelper.setStdGradeRankInfo salaryStdMatchResultNew is empty");
                continue;
            }
            String isMatchGradeRank = salaryStdMatchResultNew.getIsMatchGradeRank();
            modelSetValueIfExist(model, "ismatchgraderank", isMatchGradeRank, rowIndex);
            String matchStrategy = salaryStdMatchResultNew.getMatchStrategy();
            modelSetValueIfExist(model, "matchstrategy", matchStrategy, rowIndex);
            String excessControl = salaryStdMatchResultNew.getExcessControl();
            modelSetValueIfExist(model, "excesscontrol", excessControl, rowIndex);
            Map<Long, List<Long>> rangeResultMap = salaryStdMatchResultNew.getRangeData();
            // With an empty range the relation, grade and rank keep their previous values.
            if (!MapUtils.isEmpty(rangeResultMap)) {
                // 初始匹配的薪等薪档id
                modelSetValueIfExist(model, "salargrel_r", JSON.toJSONString(rangeResultMap), rowIndex);
                // Grade and rank are written as ids, even when they are null.
                Long gradeId = salaryStdMatchResultNew.getGradeId();
                modelSetValueIfExist(model, "grade_r", gradeId, rowIndex);
                Long rankId = salaryStdMatchResultNew.getRankId();
                modelSetValueIfExist(model, "rank_r", rankId, rowIndex);
            }
        }
    }

    /**
     * 设置标准是否匹配薪等薪档
     *
     * @param rowIndexes   待排序的行标识
     * @param model        定调薪工资表I数据模型
     */
    public static void setIsMatchStdGradeRankInfo(int[] rowIndexes, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // 配置数据
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjRecordRevisionFormPluginHelper.setIsMatchStdGradeRankInfo salaryStdMatchResultNew is empty");
                continue;
            }
            String isMatchGradeRank = salaryStdMatchResultNew.getIsMatchGradeRank();
            // "1" means the item matches grades and ranks; any other value, null included, clears
            // both.
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                modelSetValueIfExist(model, "grade_r", null, rowIndex);
                modelSetValueIfExist(model, "rank_r", null, rowIndex);
            }
            // Ratio and penetration depend on a grade, so they are cleared when the match has no
            // grade (null or 0).
            if (Objects.isNull(salaryStdMatchResultNew.getGradeId()) || 0L == salaryStdMatchResultNew.getGradeId()) {
                modelSetValueIfExist(model, "salarypercent_r", null, rowIndex);
                modelSetValueIfExist(model, "salaryseeprate_r", null, rowIndex);
            }
        }
    }

    /**
     * 获取标准超标类型
     *
     * @param rowIndexes   待排序的行标识
     * @param model        定调薪工资表I数据模型
     */
    public static void setOverStandardType(int[] rowIndexes, IFormView formView, IDataModel model) {
        // Builds one over-standard query per eligible row, sends them in one call, then writes the
        // returned type onto the matching rows.
        List<StdOverStandardQueryParam> params = new ArrayList<>(10);
        // 配置数据
        for (int rowIndex : rowIndexes) {
            boolean isMatchSetOverStdTypeFlag = true;
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            String excessControl = billEntryRow.getString("excesscontrol");
            // Rows without excess control are not checked and keep their current over-standard
            // type.
            if (StringUtils.isEmpty(excessControl)) {
                continue;
            }
            DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("salarystd_r");
            Long adjFileId = billEntryRow.getLong("salaryadjfile_r.id");
            Long standardItemId = billEntryRow.getLong("standarditem_r.id");
            long coefficientVid = billEntryRow.getLong("coefficient_r.id");
            BigDecimal amount = billEntryRow.getBigDecimal("amount_r");
            String attributionType = getAttributionType(rowIndex, model);
            String salaryToGradeAndRankRel = billEntryRow.getString("salargrel_r");
            // Decision rows need a table and an amount; failing that, the type is cleared and no
            // query is built.
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                if (Objects.isNull(salaryStdDyObj) || amount == null) {
                    modelSetValueIfExist(model, "overstandardtype_r", null, rowIndex);
                    isMatchSetOverStdTypeFlag = false;
                }
            } else {
                // Adjustment rows also need a grade/rank relation, since it becomes the person
                // range of the query.
                if (Objects.isNull(salaryStdDyObj) || amount == null || (!Objects.isNull(salaryStdDyObj) && StringUtils.isEmpty(salaryToGradeAndRankRel))) {
                    modelSetValueIfExist(model, "overstandardtype_r", null, rowIndex);
                    isMatchSetOverStdTypeFlag = false;
                }
            }
            if (isMatchSetOverStdTypeFlag) {
                // Example: file 101 and item 7 give "101_7", the key the results are matched back
                // on.
                String unionId = String.format("%s_%s", adjFileId, standardItemId);
                StdOverStandardQueryParam stdOverStandardQueryParam = new StdOverStandardQueryParam();
                stdOverStandardQueryParam.setCoefficientId(coefficientVid);
                // Parsed with ordered keys, like the F7 filters; for a decision row with no
                // relation this yields null.
                Map<Long, List<Long>> personRange = JSON.parseObject(salaryToGradeAndRankRel, new TypeReference<Map<Long, List<Long>>>() {
                }, Feature.OrderedField);
                stdOverStandardQueryParam.setPersonRange(personRange);
                stdOverStandardQueryParam.setTabId(salaryStdDyObj.getLong("id"));
                stdOverStandardQueryParam.setItemId(standardItemId);
                stdOverStandardQueryParam.setUnionId(unionId);
                stdOverStandardQueryParam.setAmount(amount);
                params.add(stdOverStandardQueryParam);
            }
        }
        logger.info("DecAdjRecordRevisionFormPluginHelper stdOverStandardQueryResultMap params is={}", JSON.toJSONString(params));
        // The call is made even when no row qualified.
        List<StdOverStandardQueryResult> overStandardQueryResults = DomainFactory.getInstance(SalaryStdApplicationService.class).getOverStandardType(params);
        // Results are keyed by union id; with no merge function, two results sharing an id make
        // Collectors.toMap throw.
        Map<String, StdOverStandardQueryResult> stdOverStandardQueryResultMap = overStandardQueryResults.stream().collect(Collectors.toMap(StdOverStandardQueryResult::getUnionId, Function.identity()));
        logger.info("DecAdjRecordRevisionFormPluginHelper stdOverStandardQueryResultMap result is={}", JSON.toJSONString(stdOverStandardQueryResultMap));
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            Long adjFileId = billEntryRow.getLong("salaryadjfile_r.id");
            Long standardItemId = billEntryRow.getLong("standarditem_r.id");
            String unionId = String.format("%s_%s", adjFileId, standardItemId);
            StdOverStandardQueryResult stdOverStandardQueryResult = stdOverStandardQueryResultMap.get(unionId);
            // Rows with no result keep their earlier value, which may be the null set above.
            if (stdOverStandardQueryResult != null) {
                String overStandardType = stdOverStandardQueryResult.getOverStandardTypeEnum().getCode();
                modelSetValueIfExist(model, "overstandardtype_r", overStandardType, rowIndex);
            }
        }
    }

    /**
     * 根据公式，计算薪酬标准表配置数据后字段信息
     *
     * @param rowIndexes 修改的行
     * @param model      数据模型
     */
    public static void setCalcFieldAfter(int[] rowIndexes, IDataModel model) {
        // Rows are read straight from the collection, so each index must be a position in it.
        DynamicObjectCollection entryEntity = model.getEntryEntity("revisionentry");
        // 比率
        BigDecimal salaryPercent = null;
        // 最小薪酬渗透率
        BigDecimal salarySeeprate = null;
        // Union ids here match those built by getStdAmountQueryResult only because both resolve
        // grade and rank the same way; a change to one must be copied to the other.
        List<StdAmountAndSalaryCountQueryResult> stdAmountAndSalaryCountQueryResult = getStdAmountQueryResult(rowIndexes, model);
        Map<String, StdAmountAndSalaryCountQueryResult> salaryCountQueryResultMap = stdAmountAndSalaryCountQueryResult.stream().collect(
                Collectors.toMap(StdAmountAndSalaryCountQueryResult::getUnionId, Function.identity(), (key1, key2) -> key1));
        // 修改对应的行
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) entryEntity.get(rowIndex);
            // 获取薪等薪档值
            Long gradeId = (Long) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "grade_r.id", "grade_r");
            // A missing grade or rank becomes 0, which is also what the four-part union id carries
            // for "none".
            gradeId = gradeId == null ? 0L : gradeId;
            Long rankId = (Long) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "rank_r.id", "rank_r");
            rankId = rankId == null ? 0L : rankId;
            long salaryStdId = billEntryRow.getLong("salarystd_r.id");
            long standardItemId = billEntryRow.getLong("standarditem_r.id");
            String matchStrategy = billEntryRow.getString("matchstrategy");
            String salaryToGradeAndRankRel = billEntryRow.getString("salargrel_r");
            // Rows without an item or table get no values, and their previous ones stay.
            if (standardItemId != 0 && salaryStdId != 0) {
                // 未选择薪等时，按匹配策略从匹配范围中取薪等薪档
                if (gradeId == 0 && !Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
                    Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel, new TypeReference<Map<Long, List<Long>>>() {
                    }, Feature.OrderedField);
                    Pair<Long, Long> minOrMaxGradeAndRankIdFromRel =
                            DomainFactory.getInstance(SalaryStdApplicationService.class).getMinOrMaxGradeAndRankIdFromRel(rangeData, salaryStdId,
                                    matchStrategy);
                    logger.info("revision setCalcFieldAfter invoke getMinOrMaxGradeAndRankIdFromRel rowIndex = [{}], rangeData = "
                                    + "[{}], salaryStdId = [{}], matchStrategy = [{}], result = [{}]",
                            rowIndex, rangeData, salaryStdId, matchStrategy, minOrMaxGradeAndRankIdFromRel);
                    // Example: relation {"11":[21,22]} with a minimum strategy could resolve to
                    // grade 11 and rank 21; a null half becomes 0.
                    gradeId = minOrMaxGradeAndRankIdFromRel.getKey() == null ? 0L : minOrMaxGradeAndRankIdFromRel.getKey();
                    rankId = minOrMaxGradeAndRankIdFromRel.getValue() == null ? 0L : minOrMaxGradeAndRankIdFromRel.getValue();
                }
                // Example: table 5, item 7, grade 11, rank 21 give "5_7_11_21".
                String unionId = String.format("%s_%s_%s_%s", salaryStdId, standardItemId, gradeId, rankId);
                StdAmountAndSalaryCountQueryResult stdAmountQueryResult = salaryCountQueryResultMap.get(unionId);
                if (stdAmountQueryResult != null) {
                    // Missing grade bounds and middle count as zero before they are written to the
                    // row.
                    BigDecimal intervalMin = stdAmountQueryResult.getGradeMinAmount() == null ? BigDecimal.ZERO
                            : stdAmountQueryResult.getGradeMinAmount();
                    BigDecimal intervalMax = stdAmountQueryResult.getGradeMaxAmount() == null ? BigDecimal.ZERO
                            : stdAmountQueryResult.getGradeMaxAmount();
                    BigDecimal middleValue = stdAmountQueryResult.getGradeMiddleAmount() == null ? BigDecimal.ZERO
                            : stdAmountQueryResult.getGradeMiddleAmount();
                    BigDecimal amount = billEntryRow.getBigDecimal("amount_r");
                    // Coefficient defaults to 1 when the row has none, so the ratio and
                    // penetration use the raw amount.
                    BigDecimal coefficientValue = getCoefficientValue(billEntryRow);
                    salaryPercent = SalaryStdCalculateHelper.calcSalaryRatioNew(amount, middleValue, coefficientValue);
                    salarySeeprate = SalaryStdCalculateHelper.calcSalaryPermeability(amount, intervalMin, intervalMax, coefficientValue);
                    logger.info("DecAdjRecordRevisionFormPluginHelper entry cal"
                                    + " intervalMin={}, intervalMax={}, middleValue={}, salaryPercent={}, salarySeeprate={}", intervalMin, intervalMax,
                            middleValue, salaryPercent, salarySeeprate);
                    // 比率
                    modelSetValueIfExist(model, "salarypercent_r", salaryPercent, rowIndex);
                    // 最小薪酬渗透率
                    modelSetValueIfExist(model, "salaryseeprate_r", salarySeeprate, rowIndex);
                    modelSetValueIfExist(model, "intervalmin_r", intervalMin, rowIndex);
                    modelSetValueIfExist(model, "intervalmax_r", intervalMax, rowIndex);
                    modelSetValueIfExist(model, "stdmiddlevalue", middleValue, rowIndex);
                }
            }
        }
    }

    /**
     * 根据金额跟货币，计算待遇调整后金额
     *
     * @param rowIndexes 修改的行
     * @param model      数据模型
     */
    public static void calcDecAdjFinalAmount(int[] rowIndexes, IDataModel model) {
        // Copies the logic amount into the final amount for rows that have both a table and a
        // grade; others are skipped.
        DynamicObjectCollection entryEntity = model.getEntryEntity("revisionentry");
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) entryEntity.get(rowIndex);
            DynamicObject salaryStdDynamicObject = billEntryRow.getDynamicObject("salarystd_r");
            DynamicObject gradeEntryDy = billEntryRow.getDynamicObject("grade_r");
            if (salaryStdDynamicObject == null || gradeEntryDy == null) {
                continue;
            }
            // 金额逻辑值转换的调整后金额才有值
            BigDecimal logicAmount = billEntryRow.getBigDecimal("amountlogic");
            BigDecimal finalAmount = null;
            long stdCurrency = salaryStdDynamicObject.getLong("currency.id");
            long decCurrency = billEntryRow.getLong("currency_r.id");
            if (stdCurrency == decCurrency) {
                finalAmount = logicAmount;
            } else if (stdCurrency > 0 && decCurrency > 0) {
                finalAmount = logicAmount;
            }
            // The final amount stays null when the currencies differ and one of them is unset, for
            // example table currency 3 and row currency 0.
            modelSetValueIfExist(model, "amount_r", finalAmount, rowIndex);
        }

    }

    /**
     * 根据职等职档计算相关字段
     *
     * @param rowIndexes 修改的行
     * @param model      数据模型
     */
    public static void calcAmountByGradeOrRank(int[] rowIndexes, IDataModel model, Map<Integer, Boolean> itemUseRankMap,
                                               List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult) {
        // Duplicate union ids keep the first result.
        Map<String, StdAmountAndSalaryCountQueryResult> salaryCountQueryResultMap = salaryStdAmountQueryResult.stream().collect(
                Collectors.toMap(StdAmountAndSalaryCountQueryResult::getUnionId, Function.identity(), (key1, key2) -> key1));
        // 修改对应的行
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            // 获取薪等薪档值
            long gradeId = billEntryRow.getLong("grade_r.id");
            long rankId = billEntryRow.getLong("rank_r.id");
            long salaryStdId = billEntryRow.getLong("salarystd_r.id");
            long standardItemId = billEntryRow.getLong("standarditem_r.id");
            String unionId = String.format("%s_%s_%s_%s", salaryStdId, standardItemId, gradeId, rankId);
            if (standardItemId != 0 && salaryStdId != 0) {
                // Rows without a grade are left untouched.
                if (gradeId == 0) {
                    continue;
                } else {
                    // 项目启用薪档但未选择薪档时，清空计算结果
                    Boolean rankIsUserSetFlag = itemUseRankMap.get(rowIndex);
                    // When the item uses ranks but none is chosen, every derived amount is
                    // cleared, since the standard amount depends on the rank.
                    if (rankIsUserSetFlag && (rankId == 0)) {
                        // 最小值
                        modelSetValueIfExist(model, "intervalmin_r", null, rowIndex);
                        // 最大值
                        modelSetValueIfExist(model, "intervalmax_r", null, rowIndex);
                        // 比率
                        modelSetValueIfExist(model, "salarypercent_r", null, rowIndex);
                        // 最小薪酬渗透率
                        modelSetValueIfExist(model, "salaryseeprate_r", null, rowIndex);
                        // 计算后金额
                        modelSetValueIfExist(model, "amount_r", null, rowIndex);
                        modelSetValueIfExist(model, "amountlogic", null, rowIndex);
                        modelSetValueIfExist(model, "stdmiddlevalue", null, rowIndex);
                    }
                }
                // The lookup uses the row's own grade and rank, unlike getStdAmountQueryResult,
                // which may resolve them from the relation.
                StdAmountAndSalaryCountQueryResult stdAmountQueryResult = salaryCountQueryResultMap.get(unionId);
                if (stdAmountQueryResult != null) {
                    BigDecimal standardAmountBD = stdAmountQueryResult.getAmount();
                    BigDecimal coefficientValue = getCoefficientValue(billEntryRow);
                    BigDecimal stdMulCoffAmount = null;
                    if (standardAmountBD != null) {
                        // Example: coefficient 1.2 times standard amount 5000 gives a logic amount
                        // of 6000.0; a missing standard amount writes null.
                        stdMulCoffAmount = coefficientValue.multiply(standardAmountBD);
                    }
                    modelSetValueIfExist(model, "amountlogic", stdMulCoffAmount, rowIndex);
                }
            }
        }

    }

    /**
     * Returns the coefficient row's value, or 1 when the row has no coefficient, so multiplying by
     * it leaves amounts unchanged.
     */
    private static BigDecimal getCoefficientValue(DynamicObject row) {
        DynamicObject coefficientDyobj = row.getDynamicObject("coefficient_r");
        BigDecimal coefficientvalue = BigDecimal.ONE;
        if (!SWCBaseUtils.isEmpty(coefficientDyobj)) {
            coefficientvalue = coefficientDyobj.getBigDecimal("coefficientvalue");
        }
        return coefficientvalue;
    }

    /**
     * 判断薪酬项目是否使用分级管理
     *
     * @param rowIndexes 行索引
     * @param billModel 模型
     * @return 分级管理标志
     */
    public static Map<Long, Map<Long, Boolean>> getItemUseRankFlag(int[] rowIndexes, IDataModel billModel) {
        SalaryStdApplicationService service = DomainFactory.getInstance(SalaryStdApplicationService.class);
        Map<Long, List<Long>> stdItemMap = Maps.newHashMapWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) billModel.getEntryRowEntity("revisionentry", rowIndex);
            long stdId = billEntryRow.getLong("salarystd_r.id");
            long itemId = billEntryRow.getLong("standarditem_r.id");
            if (stdId > 0 && itemId > 0) {
                // Groups items by table. Example: rows (5,7), (5,8), (6,7) give {5:[7,8], 6:[7]};
                // rows lacking either id are skipped.
                List<Long> itemIds = stdItemMap.computeIfAbsent(stdId, value -> Lists.newArrayList());
                itemIds.add(itemId);
            }
        }
        // The service answers per table and item whether ranks are used.
        return service.getSalaryItemUseRankFlag(stdItemMap);
    }

    /**
     * 获取标准金额结果
     *
     * @param rowIndexes 调整前的行
     * @param model      定调薪工资表I模型
     */
    public static List<StdAmountAndSalaryCountQueryResult> getStdAmountQueryResult(int[] rowIndexes, IDataModel model) {
        // A Set collects the params, so equal params from several rows are sent once.
        Set<StdAmountQueryParam> salaryStdAmountParams = Sets.newHashSetWithExpectedSize(10);
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = model.getEntryRowEntity("revisionentry", rowIndex);
            Long gradeId = rowEntity.getLong("grade_r.id");
            Long rankId = rowEntity.getLong("rank_r.id");
            Long salaryStdId = rowEntity.getLong("salarystd_r.id");
            Long standardItemId = rowEntity.getLong("standarditem_r.id");
            String matchStrategy = rowEntity.getString("matchstrategy");
            String salaryToGradeAndRankRel = rowEntity.getString("salargrel_r");
            // Grade and rank are resolved exactly as in setCalcFieldAfter, which relies on the
            // union ids matching.
            if (standardItemId != 0 && salaryStdId != 0) {
                // 未选择薪等时，按匹配策略从匹配范围中取薪等薪档
                if (gradeId == 0 && !Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
                    Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel, new TypeReference<Map<Long, List<Long>>>() {
                    }, Feature.OrderedField);
                    Pair<Long, Long> minOrMaxGradeAndRankIdFromRel =
                            DomainFactory.getInstance(SalaryStdApplicationService.class).getMinOrMaxGradeAndRankIdFromRel(rangeData, salaryStdId,
                                    matchStrategy);
                    logger.info("revision getStdAmountQueryResult invoke getMinOrMaxGradeAndRankIdFromRel rowIndex = [{}], rangeData = "
                                    + "[{}], salaryStdId = [{}], matchStrategy = [{}], result = [{}]",
                            rowIndex, rangeData, salaryStdId, matchStrategy, minOrMaxGradeAndRankIdFromRel);
                    gradeId = minOrMaxGradeAndRankIdFromRel.getKey() == null ? 0L : minOrMaxGradeAndRankIdFromRel.getKey();
                    rankId = minOrMaxGradeAndRankIdFromRel.getValue() == null ? 0L : minOrMaxGradeAndRankIdFromRel.getValue();
                }
                // The union id lets callers pair each result with its row key.
                String unionId = String.format("%s_%s_%s_%s", salaryStdId, standardItemId, gradeId, rankId);
                StdAmountQueryParam stdAmountQueryParam = buildStdAmountQueryParam(gradeId, rankId, salaryStdId, standardItemId, unionId);
                salaryStdAmountParams.add(stdAmountQueryParam);
            }
        }
        // With nothing to query the service is not called.
        if (salaryStdAmountParams.isEmpty()) {
            return Collections.emptyList();
        }
        SalaryStdApplicationService salaryStdApplicationService = DomainFactory.getInstance(SalaryStdApplicationService.class);
        List<StdAmountAndSalaryCountQueryResult> stdAmountAndSalaryCountQueryResults = salaryStdApplicationService
                .queryAmountAndSalaryCount(new ArrayList<>(salaryStdAmountParams));
        logger.info("DecAdjRecordRevisionFormPluginHelper get stdamount Query Result={}", JSON.toJSONString(stdAmountAndSalaryCountQueryResults));
        return stdAmountAndSalaryCountQueryResults;
    }

    /**
     * Copies the five values into a new query param.
     */
    private static StdAmountQueryParam buildStdAmountQueryParam(Long gradeId, Long rankId, Long salaryStdId, Long standardItemId, String unionId) {
        StdAmountQueryParam stdAmountQueryParam = new StdAmountQueryParam();
        stdAmountQueryParam.setGradeId(gradeId);
        stdAmountQueryParam.setRankId(rankId);
        stdAmountQueryParam.setStdTabId(salaryStdId);
        stdAmountQueryParam.setItemId(standardItemId);
        stdAmountQueryParam.setUnionId(unionId);
        return stdAmountQueryParam;
    }


    /**
     * 设置改动单元格的锁定
     *
     * @param rowIndexes  调整的行
     * @param view        页面
     * @param model       定调薪工资表I模型
     */
    public static Map<Integer, Map<String, Boolean>> setAllEntryRowGradeAndRankColumnLock(int[] rowIndexes, IFormView view, IDataModel model) {
        // Looks up rank usage per row, then builds the lock map; nothing is applied to the view
        // here.
        Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag = getItemUseRankFlag(rowIndexes, model);
        Map<Integer, Boolean> itemUseRankMap = checkItemUseRank(rowIndexes, model, salaryItemUseRankFlag);
        return setGradeAndRankColumnLock(view, model, rowIndexes, itemUseRankMap);
    }

    /**
     * 设置计算方式相关列及职等职档列的锁定
     *
     * @param rowIndexes  调整的行
     * @param view        页面
     * @param model       定调薪工资表I模型
     */
    private static Map<Integer, Map<String, Boolean>> setGradeAndRankColumnLock(IFormView view, IDataModel model, int[] rowIndexes,
                                                                                Map<Integer, Boolean> itemUseRankMap) {
        // 保存行列，以及对应的锁定状态
        Map<Integer, Map<String, Boolean>> fieldKeyLockStatusMap = Maps.newHashMapWithExpectedSize(16);
        // Rules run in two stages per row: the calculation type enables one field group, then the
        // standard-table checks may override the grade/rank entries.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            DynamicObject salaryStdDyObj = (DynamicObject) billEntryRow.getDynamicObject("salarystd_r");
            CalcType calcType = CalcType.getByCode(billEntryRow.getString("calctype_r"));
            String attributionType = getAttributionType(rowIndex, model);
            // Only adjustment rows use the calculation-type groups; decision rows are governed by
            // the table checks alone.
            if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
                if (CalcType.RATIO == calcType) {
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.TRUE, ratioEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, amountEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, gradeRankEnableFields);
                } else if (CalcType.AMOUNT == calcType) {
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.TRUE, amountEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, ratioEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, gradeRankEnableFields);
                } else if (CalcType.GRADE_RANK == calcType) {
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.TRUE, gradeRankEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, ratioEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, amountEnableFields);
                } else if (null == calcType) {
                    // An adjustment row with no calculation type gets all three groups disabled.
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, gradeRankEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, ratioEnableFields);
                    putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, amountEnableFields);
                }
            }
            // 当未定标准表时, 不能修改职等职档
            if (salaryStdDyObj == null) {
                // With no table no grade or rank can be picked, overriding any TRUE set above.
                putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, gradeRankEnableFields);
            } else {
                // Adjustment rows with AMOUNT or RATIO derive grade and rank from the amount, so
                // the block below, which might enable them, is skipped.
                boolean needAmountLinkGradeRankWhenAdj = AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)
                        && (CalcType.AMOUNT == calcType || CalcType.RATIO == calcType);
                // 当设置了不匹配薪等薪档时，则不能修改
                if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType) || !needAmountLinkGradeRankWhenAdj) {
                    // Grade is enabled only when the row matches grades and ranks ("1"); otherwise
                    // both stay disabled.
                    String isMatchGradeRank = billEntryRow.getString("ismatchgraderank");
                    if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                        putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, gradeRankEnableFields);
                    } else {
                        // 匹配薪等薪档时，可选择薪等
                        putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.TRUE, Lists.newArrayList("grade_r"));
                        // 项目启用薪档时才可选择薪档
                        boolean userRank = itemUseRankMap.get(rowIndex);
                        // Unboxing is safe because checkItemUseRank adds an entry for every row
                        // index.
                        if (!userRank) {
                            putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, Lists.newArrayList("rank_r"));
                        } else {
                            putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.TRUE, Lists.newArrayList("rank_r"));
                        }
                    }
                }
            }
        }
        // Row index maps to field key and Boolean; rows that hit no rule have no entry.
        return fieldKeyLockStatusMap;
    }

    /**
     * A later put for the same row and field replaces the earlier one, which the override order in
     * setGradeAndRankColumnLock depends on.
     */
    private static void putFieldKeyLockStatusMap(Map<Integer, Map<String, Boolean>> fieldKeyLockStatusMap,
                                                 int rowIndex, Boolean enableStatus, List<String> fields) {
        Map<String, Boolean> rowFieldKeyLockStatusMap =
                fieldKeyLockStatusMap.computeIfAbsent(rowIndex, value -> Maps.newHashMapWithExpectedSize(16));
        if (!CollectionUtils.isEmpty(fields)) {
            for (String field : fields) {
                rowFieldKeyLockStatusMap.put(field, enableStatus);
            }
        }
    }

    /**
     * 判断薪酬项目是否使用分级管理
     *
     * @param rowIndexes 行索引
     * @param billModel 模型
     * @param salaryItemUseRankFlag 分级管理标志
     * @return 使用标志
     */
    public static Map<Integer, Boolean> checkItemUseRank(int[] rowIndexes, IDataModel billModel, Map<Long,
            Map<Long, Boolean>> salaryItemUseRankFlag) {
        Map<Integer, Boolean> itemUseRankMap = new HashMap<>(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) billModel.getEntryRowEntity("revisionentry", rowIndex);
            long stdId = billEntryRow.getLong("salarystd_r.id");
            long itemId = billEntryRow.getLong("standarditem_r.id");
            // 设置是否启动分级管理
            boolean userRank = false;
            // Every row gets an entry, false unless the table and item are set and the service
            // reported a flag.
            if (stdId > 0 && itemId > 0) {
                Map<Long, Boolean> flagMap = salaryItemUseRankFlag.get(stdId);
                if (flagMap != null) {
                    Boolean useRankFlag = flagMap.get(itemId);
                    if (useRankFlag != null) {
                        userRank = useRankFlag;
                    }
                }
            }
            itemUseRankMap.put(rowIndex, userRank);
        }
        return itemUseRankMap;
    }


    /**
     * 设置频率锁定
     *
     * @param rowIndexes  调整的行
     * @param view        页面
     * @param model       定调薪工资表I模型
     */
    public static Map<Integer, Map<String, Boolean>> setFrequencyEntryColumnLock(int[] rowIndexes, IFormView view, IDataModel model) {
        // 保存行列，以及对应的锁定状态
        Map<Integer, Map<String, Boolean>> fieldKeyLockStatusMap = Maps.newHashMapWithExpectedSize(16);
        // Frequency comes from the matched table, so it is editable only while the row has no
        // table.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            DynamicObject salaryStdDyObj = (DynamicObject) billEntryRow.getDynamicObject("salarystd_r");
            if (salaryStdDyObj != null) {
                putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.FALSE, Lists.newArrayList("frequency_r"));
            } else {
                putFieldKeyLockStatusMap(fieldKeyLockStatusMap, rowIndex, Boolean.TRUE, Lists.newArrayList("frequency_r"));
            }
        }
        return fieldKeyLockStatusMap;
    }

    /**
     * 有标准表且有金额时，金额逻辑值取调整后金额
     *
     * @param rowIndexes 调整后的行
     * @param model      数据模型
     */
    public static void setLogicAmount(int[] rowIndexes, IDataModel model) {
        // Makes the final amount the logic amount on rows with a table and an amount; others keep
        // theirs.
        DynamicObjectCollection entryEntity = model.getEntryEntity("revisionentry");
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) entryEntity.get(rowIndex);
            // 金额
            BigDecimal amount = billEntryRow.getBigDecimal("amount_r");
            DynamicObject salaryStdDyObj = (DynamicObject) billEntryRow.getDynamicObject("salarystd_r");
            if (salaryStdDyObj != null && amount != null) {
                modelSetValueIfExist(model, "amountlogic", amount, rowIndex);
            }
        }
    }

    /**
     * 设置标准货币
     *
     * @param rowIndexes 修改的行索引
     * @param model     数据模型
     */
    public static void setStdCurrency(int[] rowIndexes, IDataModel model) {
        // Takes the standard currency from the row's table, or null when there is none.
        DynamicObjectCollection entryEntity = model.getEntryEntity("revisionentry");
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) entryEntity.get(rowIndex);
            // 标准表的币别
            Long stdCurrencyId = billEntryRow.getLong("salarystd_r.currency.id");
            modelSetValueIfExist(model, "stdcurrency", stdCurrencyId, rowIndex);
        }
    }

    /**
     * 当选择薪等时，清空薪酬标准表相关计算字段
     *
     * @param rowIndexes 修改的行
     * @param model      数据模型
     */
    public static void calcDataWhenGradeChange(int[] rowIndexes, IDataModel model) {
        // 修改对应的行
        for (int rowIndex : rowIndexes) {
            // 最小值
            modelSetValueIfExist(model, "intervalmin_r", null, rowIndex);
            // 最大值
            modelSetValueIfExist(model, "intervalmax_r", null, rowIndex);
            // 比率
            modelSetValueIfExist(model, "salarypercent_r", null, rowIndex);
            // 最小薪酬渗透率
            modelSetValueIfExist(model, "salaryseeprate_r", null, rowIndex);
            // Rank is cleared too, because the ranks on offer depend on the grade.
            modelSetValueIfExist(model, "rank_r", null, rowIndex);
            // 计算金额
            modelSetValueIfExist(model, "amountlogic", null, rowIndex);
        }
    }

    /**
     * 当定调薪工资表币别变化时，重新计算相关字段
     *
     * @param rowIndexes 修改的行
     * @param formView   formView
     * @param model      数据模型
     */
    public static void calDataWhenDecCurrencyChange(int[] rowIndexes, IFormView formView, IDataModel model) {
        // Recalculates the final amount first, then reformats the currency cells so they show the
        // new sign.
        calcDecAdjFinalAmount(rowIndexes, model);
        // 在单元格中加入币别符号
        setCurrencySign(rowIndexes, formView, "currency_r");
    }

    /**
     * 给调薪结果记录表设置上次调薪记录
     *
     * @param rowIndexes 行索引
     * @param view       页面
     */
    public static void setLastAdjInfo(int[] rowIndexes, IFormView view, String type) {
        // Finds, for each adjustment row's file and item, the latest earlier record by effective
        // date and stores it as the last record.
        Map<Long, Map<Long, Pair<Long, Date>>> fileItemRecordIdBsedMap = getFileItemRecordIdBsedMapFromModel(rowIndexes, view);
        AdjFileApplicationService service = DomainFactory.getInstance(AdjFileApplicationService.class);
        // 查询档案最近的定调薪记录
        Map<Long, Map<Long, DynamicObject>> latestDecAdjSalary = service.getLatestDecAdjSalaryByBsed(fileItemRecordIdBsedMap, type);
        // 设置上次调薪记录
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = view.getModel().getEntryRowEntity("revisionentry", rowIndex);
            // Decision rows are skipped, so their last record is never set here.
            if (DecAdjRecordRevisionHelper.isAdjType(rowEntity)) {
                long fileId = rowEntity.getLong("salaryadjfile_r.id");
                long itemId = rowEntity.getLong("standarditem_r.id");
                Map<Long, DynamicObject> itemLastSalaryObjs = latestDecAdjSalary.get(fileId);
                // If the service returned nothing for the file, the row's last record is left
                // unchanged.
                if (fileId > 0 && itemLastSalaryObjs != null) {
                    DynamicObject lastSalaryObj = itemLastSalaryObjs.get(itemId);
                    if (itemId > 0 && lastSalaryObj != null) {
                        modelSetValueIfExist(view.getModel(), "lastrecord", lastSalaryObj, rowIndex);
                    } else if (itemId > 0) {
                        // The file was found but the item has no earlier record, so any stale last
                        // record is cleared.
                        modelSetValueIfExist(view.getModel(), "lastrecord", null, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * 从模型中获取文件项目及对应的生效时间
     *
     * @param rowIndexes 行索引
     * @param view       页面
     * @return 文件项目及对应的生效时间 map
     */
    private static Map<Long, Map<Long, Pair<Long, Date>>> getFileItemRecordIdBsedMapFromModel(int[] rowIndexes, IFormView view) {
        // 调薪档案ID-定调薪项目-本次记录ID-生效日期
        Map<Long, Map<Long, Pair<Long, Date>>> fileItemRecordIdBsedMap = Maps.newHashMapWithExpectedSize(16);
        // Shape: file id to item id to (this record id, effective date). Example: {101: {7: (900,
        // 2020-01-01)}}.
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = view.getModel().getEntryRowEntity("revisionentry", rowIndex);
            if (DecAdjRecordRevisionHelper.isAdjType(rowEntity)) {
                long fileBoId = rowEntity.getLong("salaryadjfile_r.id");
                long itemId = rowEntity.getLong("standarditem_r.id");
                if (fileBoId > 0) {
                    // Files are added even when the item id is unset, which yields an empty inner
                    // map.
                    Map<Long, Pair<Long, Date>> itemIdBsedMap = fileItemRecordIdBsedMap.computeIfAbsent(fileBoId, v -> Maps.newHashMap());
                    if (itemId > 0) {
                        Date date = rowEntity.getDate("bsed_r");
                        long thisRecordId = rowEntity.getLong("thisrecord.id");
                        itemIdBsedMap.put(itemId, new Pair<>(thisRecordId, date));
                    }

                }
            }
        }
        return fileItemRecordIdBsedMap;
    }

    /**
     * 设置薪等薪档
     *
     * @param rowIndexes   待排序的行标识
     * @param model        定调薪工资表I数据模型
     */
    public static void setAdjStdGradeRankInfo(int[] rowIndexes, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // 配置数据
        for (int rowIndex : rowIndexes) {
            // Stores only the matched grade/rank relation, leaving the grade and rank the user
            // picked untouched.
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjRecordRevisionFormPluginHelper.setAdjStdGradeRankInfo salaryStdMatchResultNew is empty");
                return;
            }
            Map<Long, List<Long>> rangeResultMap = salaryStdMatchResultNew.getRangeData();
            if (!MapUtils.isEmpty(rangeResultMap)) {
                // 初始匹配的薪等薪档id
                modelSetValueIfExist(model, "salargrel_r", JSON.toJSONString(rangeResultMap), rowIndex);
            }
        }
    }

    /**
     * 计算调薪相关字段的值
     *
     * @param changeType 发生变化的字段
     * @param rowIndexes 修改的行
     * @param model      数据模型
     */
    public static void calcAdjAmountWithChangeData(String changeType, int[] rowIndexes, IDataModel model) {
        DynamicObject entity = model.getDataEntity();

        // Each row is recalculated on its own; rows that do not exist are skipped.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("revisionentry", rowIndex);
            if (billEntryRow != null) {
                pageChangeCacl(rowIndex, changeType, model, entity, billEntryRow);
            }
        }

    }

    /**
     * 根据页面的变化计算
     *
     * @param rowIndex        修改的行
     * @param calType         计算类型
     * @param model           数据模型
     * @param entity          表单数据
     * @param billEntryRow    billEntryRow字段
     */
    private static void pageChangeCacl(int rowIndex, String calType, IDataModel model, DynamicObject entity,
                                       DynamicObject billEntryRow) {
        // Actual figures are recalculated before the suggested range or amount, and only one of
        // the latter runs per change type.
        adjEntryCacl(rowIndex, calType, model, entity, billEntryRow);
        if (calType.equals("calcWithSuggestAmount")) {
            calcWithSuggestAmount(model, rowIndex, billEntryRow);
        } else if (calType.equals("calcWithSuggestRange")) {
            calcWithSuggestRange(model, rowIndex, billEntryRow);
        }
    }

    /**
     * 根据建议金额计算建议调幅
     *
     * @param model 数据模型
     * @param rowIndex 修改的行
     * @param billEntryRow billEntryRow字段
     */
    public static void calcWithSuggestAmount(IDataModel model, int rowIndex, DynamicObject billEntryRow) {
        // Only AMOUNT rows turn suggested amounts into suggested ranges.
        String calcType = billEntryRow.getString("calctype_r");
        if (CalcType.AMOUNT.getCode().equals(calcType)) {
            BigDecimal presalary = getPreSalary(billEntryRow);
            // A previous salary of 0 still runs calcRatio; a missing one clears the ranges.
            if (presalary != null && presalary.compareTo(BigDecimal.ZERO) >= 0) {
                calcRatio(rowIndex, presalary, model, billEntryRow);
            } else {
                modelSetValueIfExist(model, "suggestminrange_r", null, rowIndex);
                modelSetValueIfExist(model, "suggestmaxrange_r", null, rowIndex);
            }
        }
    }

    /**
     * 根据建议调幅计算建议金额
     *
     * @param model 数据模型
     * @param rowIndex 修改的行
     * @param billEntryRow billEntryRow字段
     */
    public static void calcWithSuggestRange(IDataModel model, int rowIndex, DynamicObject billEntryRow) {
        // Only RATIO rows turn suggested ranges into suggested amounts; with no previous salary,
        // the amounts are cleared.
        String calcType = billEntryRow.getString("calctype_r");
        if (CalcType.RATIO.getCode().equals(calcType)) {
            BigDecimal presalary = getPreSalary(billEntryRow);
            if (presalary != null && presalary.compareTo(BigDecimal.ZERO) >= 0) {
                calcAmount(rowIndex, presalary, model, billEntryRow);
            } else {
                modelSetValueIfExist(model, "suggestminamount_r", null, rowIndex);
                modelSetValueIfExist(model, "suggestmaxamount_r", null, rowIndex);
            }
        }

    }

    /**
     * 调薪计算编辑单元格
     *
     * @param model 数据模型
     * @param rowIndex 修改的行
     * @param calType 计算类型
     * @param entity 表单数据
     * @param billEntryRow billEntryRow字段
     */
    private static void adjEntryCacl(int rowIndex, String calType, IDataModel model, DynamicObject entity,
                                     DynamicObject billEntryRow) {
        if (calType == null) {
            return;
        }
        if (calType.equals("calcWithAmount")) {
            calcWithAmount(model, rowIndex, billEntryRow);
        } else if (calType.equals("calcWithActualRange")) {
            calcWithActualRange(model, rowIndex, billEntryRow);
        } else if (calType.equals("calcWithActualAmount")) {
            calcWithActualAmount(model, rowIndex, billEntryRow);
        } else if (calType.equals("calcWithCurExchange")) {
            calcWithCurExchange(model, rowIndex, billEntryRow);
        }
    }

    /**
     * 获取调薪记录的上期薪酬
     *
     * @param billEntryRow 调薪记录分录
     * @return 上期薪酬
     */
    public static BigDecimal getPreSalary(DynamicObject billEntryRow) {
        // The previous salary is the amount on the row's last record, or null when there is none.
        DynamicObject lastRecord = billEntryRow.getDynamicObject("lastrecord");
        return lastRecord == null ? null : lastRecord.getBigDecimal("amount");
    }

    /**
     * 根据金额来计算实际调幅
     *
     * @param rowIndex 修改的行
     * @param model 数据模型
     * @param billEntryRow billEntryRow字段
     */
    public static void calcWithAmount(IDataModel model, int rowIndex, DynamicObject billEntryRow) {
        // Derives the actual change and the percentage from the final amount and previous salary,
        // and writes all three back.
        BigDecimal presalary = getPreSalary(billEntryRow);
        BigDecimal amount = billEntryRow.getBigDecimal("amount_r");
        BigDecimal actualamount, actualrange;
        // Without a positive previous salary no percentage can be formed, so the whole final
        // amount counts as the change.
        if (presalary == null || presalary.compareTo(BigDecimal.ZERO) <= 0) {
            actualrange = null;
            actualamount = amount;
        } else {
            if (amount != null) {
                actualamount = amount.subtract(presalary);
                // Example: previous 10000, amount 11000 give a change of 1000 and 1000/10000 at
                // scale 10, half-up, times 100 = 10.0000000000.
                actualrange = actualamount.divide(presalary, 10, 4).multiply(BigDecimal.valueOf(100));
            } else {
                actualrange = null;
                actualamount = amount;
            }
        }
        modelSetValueIfExist(model, "actualrange_r", actualrange, rowIndex);
        modelSetValueIfExist(model, "actualamount_r", actualamount, rowIndex);
        // The final amount is written back unchanged.
        modelSetValueIfExist(model, "amount_r", amount, rowIndex);
    }

    /**
     * 根据实际幅度计算金额
     *
     * @param rowIndex 修改的行
     * @param model 数据模型
     * @param billEntryRow billEntryRow字段
     */
    public static void calcWithActualRange(IDataModel model, int rowIndex, DynamicObject billEntryRow) {
        // Only RATIO rows turn the actual percentage into an amount; other rows are left alone.
        String calcType = billEntryRow.getString("calctype_r");
        if (CalcType.RATIO.getCode().equals(calcType)) {
            BigDecimal presalary = getPreSalary(billEntryRow);
            //实际调幅
            BigDecimal actualrange = billEntryRow.getBigDecimal("actualrange_r");
            //实际金额
            BigDecimal actualAmount = billEntryRow.getBigDecimal("actualamount_r");
            //调整后薪酬
            BigDecimal amount = billEntryRow.getBigDecimal("amount_r");
            if (presalary != null && presalary.compareTo(BigDecimal.ZERO) >= 0) {
                // Example: previous 8000, range 5 give 8000 x 0.05 = 400.00 and a final amount of
                // 8400.00.
                if (actualrange != null) {
                    //由实际调幅反算实际金额
                    actualAmount = (presalary.multiply(actualrange.multiply(BigDecimal.valueOf(0.01))));
                    //调整后薪酬=金额+实际金额
                    amount = presalary.add(actualAmount);
                } else {
                    // A cleared percentage clears both the actual amount and the final amount.
                    actualAmount = null;
                    amount = actualAmount;
                }
            }
            // With no previous salary the three values read above are written back as they were.
            modelSetValueIfExist(model, "actualrange_r", actualrange, rowIndex);
            modelSetValueIfExist(model, "actualamount_r", actualAmount, rowIndex);
            modelSetValueIfExist(model, "amount_r", amount, rowIndex);
        }
    }

    /**
     * 根据实际金额计算实际调幅
     *
     * @param rowIndex 修改的行
     * @param model 数据模型
     * @param billEntryRow billEntryRow字段
     */
    public static void calcWithActualAmount(IDataModel model, int rowIndex, DynamicObject billEntryRow) {
        // Only AMOUNT rows turn the actual amount into a percentage.
        String calcType = billEntryRow.getString("calctype_r");
        if (CalcType.AMOUNT.getCode().equals(calcType)) {
            BigDecimal presalary = getPreSalary(billEntryRow);
            //实际金额
            BigDecimal actualamount = billEntryRow.getBigDecimal("actualamount_r");
            //实际调幅
            BigDecimal actualrange = null;
            //调整后薪酬
            BigDecimal amount = null;
            if (presalary != null && presalary.compareTo(BigDecimal.ZERO) > 0) {
                // Example: previous 8000, actual 400 give 400/8000 = 0.0500000000, times 100 =
                // 5.0000000000, and a final amount of 8400.
                if (actualamount != null) {
                    //由实际金额反算实际调幅
                    actualrange = actualamount.divide(presalary, 10,
                            4).multiply(BigDecimal.valueOf(100));
                    //调整后薪酬=金额+实际金额
                    amount = presalary.add(actualamount);
                }
            } else {
                // Without a positive previous salary the actual amount becomes the final amount
                // and there is no percentage. Example: actual 500 gives a final amount of 500.
                actualrange = null;
                amount = actualamount;
            }
            modelSetValueIfExist(model, "actualrange_r", actualrange, rowIndex);
            modelSetValueIfExist(model, "amount_r", amount, rowIndex);
            modelSetValueIfExist(model, "actualamount_r", actualamount, rowIndex);
        }
    }

    /**
     * 根据币种换算后的金额计算实际调幅
     *
     * @param rowIndex 修改的行
     * @param model 数据模型
     * @param billEntryRow billEntryRow字段
     */
    public static void calcWithCurExchange(IDataModel model, int rowIndex, DynamicObject billEntryRow) {
        // Recomputes the actual fields from the side the calculation type drives, and refreshes
        // the suggested values after a currency change.
        BigDecimal presalary = getPreSalary(billEntryRow);
        //实际调幅
        BigDecimal actualrange = billEntryRow.getBigDecimal("actualrange_r");
        //实际金额
        BigDecimal actualamount = billEntryRow.getBigDecimal("actualamount_r");
        //调整后薪酬
        BigDecimal amount = billEntryRow.getBigDecimal("amount_r");
        String calcType = billEntryRow.getString("calctype_r");
        if (presalary != null && presalary.compareTo(BigDecimal.ZERO) > 0) {
            if (CalcType.RATIO.getCode().equals(calcType)) {
                if (actualrange != null) {
                    //由实际调幅反算实际金额
                    actualamount = presalary.multiply(actualrange.multiply(BigDecimal.valueOf(0.01)));
                    //调整后薪酬=金额+实际金额
                    amount = presalary.add(actualamount);
                }
                // Suggested amounts are refreshed from the suggested ranges for RATIO rows.
                calcAmount(rowIndex, presalary, model, billEntryRow);
            } else if (CalcType.AMOUNT.getCode().equals(calcType)) {
                if (actualamount != null) {
                    //由实际金额反算实际调幅
                    actualrange = actualamount.divide(presalary, 10,
                            4).multiply(BigDecimal.valueOf(100));
                    //调整后薪酬=金额+实际金额
                    amount = presalary.add(actualamount);
                }
                calcRatio(rowIndex, presalary, model, billEntryRow);
            }
        } else if (presalary != null && presalary.compareTo(BigDecimal.ZERO) == 0) {
            if (CalcType.RATIO.getCode().equals(calcType)) {
                // With a previous salary of 0 any percentage yields a change of 0, so both the
                // actual and the final amount are set to 0.
                if (actualrange != null) {
                    //上期薪酬为0时，实际金额和调整后薪酬均为0
                    actualamount = presalary;
                    amount = presalary;
                }
                calcAmount(rowIndex, presalary, model, billEntryRow);
            } else if (CalcType.AMOUNT.getCode().equals(calcType)) {
                // A previous salary of 0 makes the actual amount the final amount.
                if (actualamount != null) {
                    //调整后薪酬=实际金额
                    amount = actualamount;
                }
                calcRatio(rowIndex, presalary, model, billEntryRow);
            }
        }
        // Rows with no previous salary, or another calculation type, get their values written back
        // unchanged.
        modelSetValueIfExist(model, "actualrange_r", actualrange, rowIndex);
        modelSetValueIfExist(model, "actualamount_r", actualamount, rowIndex);
        modelSetValueIfExist(model, "amount_r", amount, rowIndex);
    }

    /**
     * 根据建议调幅计算建议金额
     *
     * @param rowIndex 修改的行
     * @param presalary 上期薪酬
     * @param model 数据模型
     * @param billEntryRow billEntryRow字段
     */
    public static void calcAmount(int rowIndex, BigDecimal presalary, IDataModel model, DynamicObject billEntryRow) {
        //建议调幅（最小）
        BigDecimal minrange = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow,
                "suggestminrange_r", null);
        //建议调幅（最大）
        BigDecimal maxrange = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow,
                "suggestmaxrange_r", null);
        //建议金额（最小、最大）
        BigDecimal minAmount, maxAmount;

        // Applies each suggested range to the previous salary through the calculation helper; a
        // missing range is passed on as null.
        minAmount = SalaryStdCalculateHelper.calcAmountWithRange(presalary, minrange);

        maxAmount = SalaryStdCalculateHelper.calcAmountWithRange(presalary, maxrange);

        modelSetValueIfExist(model, "suggestminamount_r", minAmount, rowIndex);
        modelSetValueIfExist(model, "suggestmaxamount_r", maxAmount, rowIndex);
    }

    /**
     * 根据建议金额计算建议调幅
     *
     * @param rowIndex 修改的行
     * @param presalary 上期薪酬
     * @param model 数据模型
     * @param billEntryRow billEntryRow字段
     */
    public static void calcRatio(int rowIndex, BigDecimal presalary, IDataModel model, DynamicObject billEntryRow) {
        //建议金额（最小）
        BigDecimal minAmount = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow,
                "suggestminamount_r", null);
        //建议金额（最大）
        BigDecimal maxAmount = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow,
                "suggestmaxamount_r", null);

        //建议调幅（最小、最大）
        BigDecimal minRange, maxRange;

        // Inverse of calcAmount: each suggested amount becomes a range against the previous
        // salary.
        minRange = SalaryStdCalculateHelper.calcRangeWithAmount(presalary, minAmount);

        maxRange = SalaryStdCalculateHelper.calcRangeWithAmount(presalary, maxAmount);

        modelSetValueIfExist(model, "suggestminrange_r", minRange, rowIndex);
        modelSetValueIfExist(model, "suggestmaxrange_r", maxRange, rowIndex);
    }

    /**
     * 当需要计算的字段发生变化时，计算调薪后相关字段
     *
     * @param rowIndexes 修改的行
     * @param model      数据模型
     */
    public static void setAdjCalcFieldAfter(int[] rowIndexes, IDataModel model) {
        // Rows are read from the full data entity's collection, so indexes must be positions in
        // it.
        DynamicObjectCollection entryRows = model.getDataEntity(true).getDynamicObjectCollection("revisionentry");
        if (CollectionUtils.isEmpty(entryRows)) {
            return;
        }
        List<SalaryCountAmountMatchParam> params = new ArrayList<>(10);
        SalaryCountAmountMatchParam salaryCountAmountMatchParam = null;
        // 修改对应的行
        for (int rowIndex : rowIndexes) {
            // A fresh param per row, so no values leak between rows.
            salaryCountAmountMatchParam = new SalaryCountAmountMatchParam();
            DynamicObject row = entryRows.get(rowIndex);
            long fileId = row.getLong("salaryadjfile_r.id");
            long itemId = row.getLong("standarditem_r.id");
            long stdTableId = row.getLong("salarystd_r.id");
            long coefficientVid = row.getLong("coefficient_r.id");
            String matchStrategy = row.getString("matchstrategy");
            String isMatchGradeRankVal = row.getString("ismatchgraderank");
            BigDecimal finalAmount = row.getBigDecimal("amount_r");
            // Rows lacking a final amount, table or item are not matched, but the second pass
            // still recomputes their ratios.
            if (finalAmount == null || stdTableId <= 0 || itemId <= 0) {
                continue;
            }
            salaryCountAmountMatchParam.setStdTableId(stdTableId);
            salaryCountAmountMatchParam.setItemId(itemId);
            salaryCountAmountMatchParam.setAmount(finalAmount);
            salaryCountAmountMatchParam.setCoeficientVid(coefficientVid);
            // Keyed by file and item, for example "101_7".
            salaryCountAmountMatchParam.setUnionId(String.format("%s_%s", fileId, itemId));
            salaryCountAmountMatchParam.setisMatchGradeRank(isMatchGradeRankVal);
            salaryCountAmountMatchParam.setMatchStrategy(matchStrategy);
            params.add(salaryCountAmountMatchParam);
        }
        // One service call matches every row's amount to a grade/rank range.
        List<SalaryCountAmountMatchResult> salaryCountAmountMatchResults =
                DomainFactory.getInstance(SalaryStdApplicationService.class).matchTableRangeBySalaryCountOrAmount(params);
        logger.info("DecAdjRecordRevisionFormPluginHelper.setAdjCalcFieldAfter salary count amount match params={}, results={}",
                JSON.toJSONString(params), JSON.toJSONString(salaryCountAmountMatchResults));
        // No merge function: two results with the same file and item would make toMap throw.
        Map<String, SalaryCountAmountMatchResult> salaryCountAmountMatchResultMap = salaryCountAmountMatchResults.stream()
                .collect(Collectors.toMap(SalaryCountAmountMatchResult::getUnionId, Function.identity()));
        Map<Long, List<Pair<Long, Long>>> amountStdRangeMatchMap = Maps.newHashMapWithExpectedSize(16);
        List<Pair<Long, Long>> positionInfoOfNotUseRankList = Lists.newArrayListWithExpectedSize(16);
        // Positions from all results are pooled so grade and rank names are loaded once for every
        // row.
        salaryCountAmountMatchResultMap.values().forEach(item -> {
            if (item.isItemUseRank()) {
                amountStdRangeMatchMap.putAll(item.getPositionInfo());
            } else {
                positionInfoOfNotUseRankList.addAll(item.getPositionInfoOfNotUseRank());
            }
        });
        GradeAndRankNameEntity gradeAndRankNameEntity = DecAdjApprGridHelper.getMatchGradeAndRankNameEntity(amountStdRangeMatchMap,
                positionInfoOfNotUseRankList);
        // 修改对应的行
        for (int rowIndex : rowIndexes) {
            // Second pass writes the grades, intervals, ranges and derived ratios for each row.
            DynamicObject row = entryRows.get(rowIndex);
            long fileId = row.getLong("salaryadjfile_r.id");
            long itemId = row.getLong("standarditem_r.id");
            String calcTypeCode = row.getString("calctype_r");
            // Unknown codes map to a null CalcType, which counts as not amount-driven.
            CalcType calcType = CalcType.getByCode(calcTypeCode);
            // 以金额或比率为逻辑值转换方式时需要计算调薪后职等职档
            boolean needCalcGradeRankByAmount = (calcType != null && calcType == CalcType.AMOUNT) || calcType == CalcType.RATIO;
            String unionKey = String.format("%s_%s", fileId, itemId);
            BigDecimal finalAmount = row.getBigDecimal("amount_r");
            BigDecimal coefficientValue = getCoefficientValue(row);
            SalaryCountAmountMatchResult salaryCountAmountMatchResult = salaryCountAmountMatchResultMap.get(unionKey);
            // Amount-driven rows start with no grade and take it from the match; other rows keep
            // their current grade.
            Long afterGradeId = needCalcGradeRankByAmount ? null : row.getLong("grade_r.id");
            Long afterRankId = null;
            // Other rows reuse the interval values already on the row.
            BigDecimal afterStdIntervalMin = (BigDecimal)DynamicObjectValueHelper.modelGetValueIfExist(model, "intervalmin_r", rowIndex, "intervalmin_r");
            BigDecimal afterStdIntervalMax = (BigDecimal)DynamicObjectValueHelper.modelGetValueIfExist(model, "intervalmax_r", rowIndex, "intervalmax_r");
            BigDecimal afterStdMiddleValue = (BigDecimal)DynamicObjectValueHelper.modelGetValueIfExist(model, "stdmiddlevalue", rowIndex, "stdmiddlevalue");
            String amountStdRangeName = null;
            String amountStdRange = null;
            // Amount-driven rows reset the intervals first, so an unmatched row ends with null
            // grade, rank and intervals.
            if (needCalcGradeRankByAmount) {
                afterStdIntervalMin = null;
                afterStdIntervalMax = null;
                afterStdMiddleValue = null;
                if (salaryCountAmountMatchResult != null) {
                    Map<Long, List<Pair<Long, Long>>> amountStdRangeMap = null;
                    List<Pair<Long, Long>> amountStdNoUseRangeList = null;
                    Map<Long, List<Pair<Long, Long>>> positionInfo = salaryCountAmountMatchResult.getPositionInfo();
                    List<Pair<Long, Long>> positionInfoOfNotUseRank = salaryCountAmountMatchResult.getPositionInfoOfNotUseRank();
                    afterGradeId = salaryCountAmountMatchResult.getGradeId();
                    afterRankId = salaryCountAmountMatchResult.getRankId();
                    // Items that use ranks report grade-to-rank ranges; items that do not report
                    // grade-to-grade pairs.
                    if (salaryCountAmountMatchResult.isItemUseRank()) {
                        if (MapUtils.isNotEmpty(positionInfo)) {
                            amountStdRangeMap = getAmountStdRange(positionInfo);
                            // Sorting by grade id into a LinkedHashMap fixes the order of the
                            // displayed range names.
                            if (MapUtils.isNotEmpty(amountStdRangeMap)) {
                                // 对成功匹配的结果按照薪等进行升序排列
                                amountStdRangeMap = amountStdRangeMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(
                                        Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
                                // Names come from the pooled name lookup built before the loop.
                                amountStdRangeName = DecAdjApprGridHelper.buildMatchGradeAndRankRangeDisplayName(amountStdRangeMap,
                                        gradeAndRankNameEntity);
                            }
                        }
                    } else {
                        // Pairs with a zero id are removed before naming.
                        if (!CollectionUtils.isEmpty(positionInfoOfNotUseRank)) {
                            amountStdNoUseRangeList = getAmountStdRange(positionInfoOfNotUseRank);
                            if (!CollectionUtils.isEmpty(amountStdNoUseRangeList)) {
                                amountStdRangeName = DecAdjApprGridHelper.buildAllMatchGradeRangeName(amountStdNoUseRangeList, gradeAndRankNameEntity);
                            }
                        }
                    }
                    // 标准区间保存按金额匹配到的职等职档范围
                    AmountStdRangeEntity amountStdRangeEntity = new AmountStdRangeEntity(amountStdRangeMap, amountStdNoUseRangeList);
                    // Both the map and the list are stored in one JSON entity; whichever does not
                    // apply stays null.
                    amountStdRange = JSON.toJSONString(amountStdRangeEntity);
                    // 获取薪等对应的区间最小值、中间值和最大值
                    Map<Long, Map<String, BigDecimal>> gradeIntervalInfo = salaryCountAmountMatchResult.getGradeIntervalInfo();
                    // Interval bounds are looked up for the matched grade under the keys gradeMin,
                    // gradeMax and gradeMiddle.
                    Map<String, BigDecimal> gradeIntervalInfoMap = gradeIntervalInfo.get(afterGradeId);
                    if (MapUtils.isNotEmpty(gradeIntervalInfoMap)) {
                        afterStdIntervalMin = gradeIntervalInfoMap.get("gradeMin");
                        afterStdIntervalMax = gradeIntervalInfoMap.get("gradeMax");
                        afterStdMiddleValue = gradeIntervalInfoMap.get("gradeMiddle");
                    }
                }
                // 计算调薪后薪等——基于调整金额来计算职等
                modelSetValueIfExist(model, "grade_r", afterGradeId, rowIndex);
                // Rank is written even when it is null, replacing any user choice.
                modelSetValueIfExist(model, "rank_r", afterRankId, rowIndex);
                // 计算调薪后薪酬标准表区间——基于调整金额来计算职等
                modelSetValueIfExist(model, "intervalmin_r", afterStdIntervalMin, rowIndex);
                modelSetValueIfExist(model, "intervalmax_r", afterStdIntervalMax, rowIndex);
                modelSetValueIfExist(model, "stdmiddlevalue", afterStdMiddleValue, rowIndex);
                modelSetValueIfExist(model, "amountstdrange_r", amountStdRange, rowIndex);
                modelSetValueIfExist(model, "amountstdrangedisplay", amountStdRangeName, rowIndex);
            }
            // 比率
            BigDecimal afterSalaryPercent = SalaryStdCalculateHelper.calcSalaryRatioNew(finalAmount, afterStdMiddleValue, coefficientValue);
            // Computed for every row, from its current or matched middle value and coefficient.
            modelSetValueIfExist(model, "salarypercent_r", afterSalaryPercent, rowIndex);
            // 最小薪酬渗透率
            BigDecimal afterSalarySeeprate = SalaryStdCalculateHelper.calcSalaryPermeability(finalAmount, afterStdIntervalMin, afterStdIntervalMax,
                    coefficientValue);
            modelSetValueIfExist(model, "salaryseeprate_r", afterSalarySeeprate, rowIndex);
            String isMatchGradeRank = row.getString("ismatchgraderank");
            // Rows that do not match grades and ranks end with neither, whatever the amount match
            // found.
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                modelSetValueIfExist(model, "grade_r", null, rowIndex);
                modelSetValueIfExist(model, "rank_r", null, rowIndex);
            }
            // For other calculation types afterGradeId holds the row's current grade, so the ratio
            // and penetration are cleared only when no grade is set.
            if (Objects.isNull(afterGradeId) || 0L == afterGradeId) {
                modelSetValueIfExist(model, "salarypercent_r", null, rowIndex);
                modelSetValueIfExist(model, "salaryseeprate_r", null, rowIndex);
            }
        }
    }

    /**
     * 去掉匹配结果中薪档为0的薪等
     * @param positionInfoMap 匹配的结果
     * @return 过滤后的结果
     */
    private static Map<Long, List<Pair<Long, Long>>> getAmountStdRange(Map<Long, List<Pair<Long, Long>>> positionInfoMap) {
        // Removes every grade that has a pair with a zero on either side. Example: {3:[(10,11)],
        // 4:[(0,12)]} leaves {3:[(10,11)]}. The passed map itself is changed and returned.
        List<Long> gradeIdList = new ArrayList<>(10);
        positionInfoMap.forEach((key, value) -> {
            List<Pair<Long, Long>> positionInfo = positionInfoMap.get(key);
            positionInfo.forEach(item -> {
                Long minRankId = item.getValue();
                Long maxRankId = item.getKey();
                if (minRankId == 0L || maxRankId == 0L) {
                    gradeIdList.add(key);
                }
            });
        });
        // Removal runs after the scan, avoiding changes to the map while forEach walks it.
        positionInfoMap.keySet().removeIf(item -> gradeIdList.contains(item));

        return positionInfoMap;
    }

    /**
     * 去掉匹配结果中含有薪等为0的范围
     * @param positionInfoOfNotUseRankList 匹配的结果
     * @return 过滤后的结果
     */
    private static List<Pair<Long, Long>> getAmountStdRange(List<Pair<Long, Long>> positionInfoOfNotUseRankList) {
        // Every id in a pair with a zero is banned, and any pair touching a banned id is removed.
        // Example: [(0,5),(5,6),(7,8)] bans {0,5} and keeps only (7,8).
        Set<Long> gradeIdSet = new HashSet<>(16);
        for (Pair<Long, Long> positionInfoOfNotUseRank : positionInfoOfNotUseRankList) {
            Long minGradeId = positionInfoOfNotUseRank.getKey();
            Long maxGradeId = positionInfoOfNotUseRank.getValue();
            if (minGradeId == 0L || maxGradeId == 0L) {
                gradeIdSet.add(minGradeId);
                gradeIdSet.add(maxGradeId);
            }
        }
        // Changes and returns the list passed in.
        positionInfoOfNotUseRankList.removeIf(item -> gradeIdSet.contains(item.getKey()) || gradeIdSet.contains(item.getValue()));
        return positionInfoOfNotUseRankList;
    }

    /**
     * 调薪币别变化时，重新计算相关字段
     *
     * @param rowIndexes 修改的行
     * @param view        视图
     * @param model 数据模型
     */
    public static void calDataWhenAdjCurrencyChange(int[] rowIndexes, IFormView view, IDataModel model) {
        // 计算实际调幅、实际金额、调整后薪酬
        calcAdjAmountWithChangeData("calcWithCurExchange", rowIndexes, model);
        // 计算调薪相关后字段值
        setAdjCalcFieldAfter(rowIndexes, model);
        // 在单元格中加入币别符号
        setCurrencySign(rowIndexes, view, "currency_r");
        // 更新建议金额最小值，建议金额最大值，调整后薪酬，实际金额的格式
        updateCellFmt(rowIndexes, view,
                Lists.newArrayList("suggestminamount_r", "suggestmaxamount_r", "amount_r", "actualamount_r"));

    }

    /**
     * 调薪原因改变时，如果计算方式为空则默认按职等职档
     *
     * @param rowIndexes 修改的行
     * @param view       视图
     * @param model      模型
     */
    public static void setCalcTypeWhenAdjRsnChange(int[] rowIndexes, IFormView view, IDataModel model) {
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = model.getEntryRowEntity("revisionentry", rowIndex);
            DynamicObject salaryAdjTypeDy = rowEntity.getDynamicObject("salaryadjrsn_r");
            if (Objects.isNull(salaryAdjTypeDy)) {
                continue;
            }
            String attributionType = salaryAdjTypeDy.getString("attributiontype");
            String calctype = rowEntity.getString("calctype_r");
            // Adjustment rows with a reason but no calculation type default to GRADE_RANK;
            // existing types are kept.
            if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType) && Strings.isNullOrEmpty(calctype)) {
                modelSetValueIfExist(model, "calctype_r", CalcType.GRADE_RANK.getCode(), rowIndex);
            }
        }
    }

    /**
     * 设置作用区间显示名称
     *
     * @param rowIndexes 行索引
     * @param view  页面
     */
    public static void setAmountStdRangeDisplay(int[] rowIndexes, IFormView view) {
        // Gathers every non-empty relation and stored range first, so names are resolved in two
        // batch calls.
        List<String> amountStdRangeList = new ArrayList<>(10);
        List<String> matchGradeRankRelList = new ArrayList<>(10);
        Map<Integer, String> salaryRecordIdToGradeRankNameMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("revisionentry");
        // 获取对应的标准匹配结果
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = entryEntity.get(rowIndex);
            String matchGradeRankRel = rowEntity.getString("salargrel_r");
            if (!Strings.isNullOrEmpty(matchGradeRankRel)) {
                matchGradeRankRelList.add(matchGradeRankRel);
            }
            String amountStdRange = rowEntity.getString("amountstdrange_r");
            if (!Strings.isNullOrEmpty(amountStdRange)) {
                amountStdRangeList.add(amountStdRange);
            }
        }
        GradeAndRankNameEntity gradeAndRankNameEntity = GradeAndRankNameHelper.getGradeAndRankNameFromMatchGradeRankRel(matchGradeRankRelList);
        GradeAndRankNameEntity amountStdRangeGradeAndRankNameEntity = GradeAndRankNameHelper.getGradeAndRankNameFromAmountStdRange(
                amountStdRangeList);
        // 判断是否启动分级管理
        Map<Long, Map<Long, Boolean>> useRankMap = getUseRankMap(view);
        // Decision rows, and adjustment rows by grade/rank, get names built from the relation;
        // other adjustment rows reuse the stored amount range.
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = entryEntity.get(rowIndex);
            String attributionType = getAttributionType(rowIndex, view.getModel());
            String calcType = rowEntity.getString("calctype_r");
            // 当调薪类型为待遇类，或者计算类型为按职等职档的调薪类型
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType) || (CalcType.GRADE_RANK.getCode()
                    .equals(calcType) && AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType))) {
                // Rank usage is looked up by table id and then item id, from the map built over
                // the whole grid.
                long salaryStdId = rowEntity.getLong("salarystd_r.id");
                long standardItemId = rowEntity.getLong("standarditem_r.id");
                String matchGradeRankRel = rowEntity.getString("salargrel_r");
                // A row without a relation, or whose table has no usage entry, shows an empty
                // name.
                if (Strings.isNullOrEmpty(matchGradeRankRel) || useRankMap.get(salaryStdId) == null) {
                    salaryRecordIdToGradeRankNameMap.put(rowIndex, "");
                    continue;
                }
                // The relation is turned into the range format the name formatter expects.
                Boolean isUseRank = useRankMap.get(salaryStdId).get(standardItemId);
                AmountStdRangeEntity amountStdRangeEntity = GradeAndRankNameHelper.convertMatchGradeRankRelToAmountStdRange(matchGradeRankRel, isUseRank,
                        gradeAndRankNameEntity);
                String amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(JSON.toJSONString(amountStdRangeEntity),
                        gradeAndRankNameEntity);
                salaryRecordIdToGradeRankNameMap.put(rowIndex, amountStdRangeName);
            } else if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
                // Rows with another attribution type get no entry and keep their current display.
                String amountStdRange = rowEntity.getString("amountstdrange_r");
                if (!Strings.isNullOrEmpty(amountStdRange)) {
                    String amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(amountStdRange,
                            amountStdRangeGradeAndRankNameEntity);
                    salaryRecordIdToGradeRankNameMap.put(rowIndex, amountStdRangeName);
                } else {
                    salaryRecordIdToGradeRankNameMap.put(rowIndex, "");
                }
            }
        }
        if (!CollectionUtils.isEmpty(salaryRecordIdToGradeRankNameMap)) {
            for (Map.Entry<Integer, String> entry : salaryRecordIdToGradeRankNameMap.entrySet()) {
                // Written through setValue directly, unlike the other writers here.
                view.getModel().setValue("amountstdrangedisplay", entry.getValue(), entry.getKey());
            }
        }
    }

    /**
     * 从页面中获取定调项目和对应的分级管理标志
     *
     * @param view 页面
     * @return 定调项目和对应的分级管理标志
     */
    public static Map<Long, Map<Long, Boolean>> getUseRankMap(IFormView view) {
        // 需要判断是否需要启动分级
        Map<Long, List<Long>> stdItemMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("revisionentry");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return ImmutableMap.of();
        }
        for (DynamicObject entry : entryEntity) {
            long salaryStdId = entry.getLong("salarystd_r.id");
            // Covers every grid row, including rows whose table id is 0, not just the changed
            // ones.
            List<Long> itemIds = stdItemMap.computeIfAbsent(salaryStdId, v -> Lists.newArrayList());
            itemIds.add(entry.getLong("standarditem_r.id"));
        }
        SalaryStdApplicationService service = DomainFactory.getInstance(SalaryStdApplicationService.class);
        return service.getSalaryItemUseRankFlag(stdItemMap);
    }

    /**
     * 当页面有变化时，修改界面中的对应的非编辑域
     *
     * @param view 页面
     */
    public static void setLogicPanelValues(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("revisionentry");
        // Each row index is seq minus one, so seq 1 maps to row 0.
        int[] rowIndexes = dynamicObjects.stream().mapToInt(dy -> dy.getInt("seq") - 1).toArray();
        setStdScmEntryInfo(rowIndexes, view, model);
        setLogicAmount(rowIndexes, model);
        setStdCurrency(rowIndexes, model);
    }

    /**
     * 关闭页面时释放锁
     *
     * @param revisionView 定调薪工资表I
     */
    public static void releaseMutex(IFormView revisionView) {
        // The lock being released is the "modify" lock on this entity for the file opened in this
        // view.
        String entityId = "hcdm_adjfileinfo";
        MutexHelper.getMutexGroupId(entityId, "modify");
        Object keyCustomParamFileid = revisionView.getFormShowParameter().getCustomParam("key_custom_param_fileid");
        // The file id arrives as a custom show parameter and is turned into its BO id before
        // unlocking.
        Long boid = DecAdjRecordRevisionHelper.getAdjFileBoId(keyCustomParamFileid);
        DecAdjRecordRevisionHelper.removeMutexLock(entityId, Lists.newArrayList(boid), "modify");
    }

    /**
     * 关闭页面时刷新调薪记录表
     *
     * @param revisionView 定调薪工资表I
     * @param isDelPop     删除分录后用
     */
    public static void refreshRecordQueryView(IFormView revisionView, boolean isDelPop) {
        // The chain is revision view, then record query view, then file view; if either parent is
        // missing, nothing is refreshed.
        IFormView queryView = revisionView.getParentView();
        if (queryView == null) {
            return;
        }
        IFormView fileView = queryView.getParentView();
        if (fileView == null) {
            return;
        } else if ("hcdm_adjsalaryfileview".equals(fileView.getEntityId())) {
            // Rebuilds the show parameter for the file's salary record part.
            FormShowParameter newFormParam = AdjFileFormHelper.buildSalaryAdjFilePage(SalaryAdjFilePartViewEnum.salaryadjrecord,
                    fileView.getFormShowParameter());
            // A null parameter hides the part and stops the refresh.
            boolean visible =  null != newFormParam;
            fileView.setVisible(visible, new String[] {SalaryAdjFilePartViewEnum.salaryadjrecord.getTargetKey()});
            if (!visible) {
                return;
            }
            // The empty-page form is shown only after an entry deletion; otherwise the view is
            // left as it is.
            if ("hcdm_nullpage".equals(newFormParam.getFormId())) {
                if (!isDelPop) {
                    return;
                }
                // The container is collapsible unless the new parameter is a BaseShowParameter,
                // and it is expanded.
                Container container = (Container) fileView.getControl(SalaryAdjFilePartViewEnum.salaryadjrecord.getTargetKey());
                container.setCollapseable(!(newFormParam instanceof BaseShowParameter));
                container.setCollapse(false);
                AdjFileCacheHelper.putPageCache(fileView, SalaryAdjFilePartViewEnum.salaryadjrecord, newFormParam);
                fileView.showForm(newFormParam);
                // sendFormAction pushes the file view's pending actions back to the client from
                // this view.
                revisionView.sendFormAction(fileView);
                return;
            }
            // The new parameter's custom params and filters are copied onto the existing list
            // parameter, which is cached again afterwards.
            queryView.cacheFormShowParameter();
            ListShowParameter newParam = (ListShowParameter) newFormParam;
            ListShowParameter oldListShowParameter = (ListShowParameter)queryView.getFormShowParameter();
            Map<String, Object> newCustomParams = newParam.getCustomParams();
            for (Map.Entry<String, Object> entry : newCustomParams.entrySet()) {
                oldListShowParameter.setCustomParam(entry.getKey(), entry.getValue());
            }
            oldListShowParameter.getListFilterParameter().setQFilters(newParam.getListFilterParameter().getQFilters());
            queryView.cacheFormShowParameter();
            // 清除勾选
            ListView view = (ListView) queryView.getControl("billlistap").getView();
            // Clearing the selected rows keeps stale selections from surviving the refresh.
            view.getSelectedRows().clear();
            queryView.updateView();
            revisionView.sendFormAction(queryView);
        } else if ("hcdm_filemultilistside".equals(fileView.getEntityId())) {
            // 发起的调薪记录表
            fileView.invokeOperation("refresh");
            // From the multi-file list side the list simply runs its refresh operation.
            revisionView.sendFormAction(fileView);
        }
    }

    /**
     * 设置定调薪工资表分录人员信息
     *
     * @param rowIndexes              待排序的行标识
     * @param billModel               定调薪工资表I数据模型
     */
    public static void setEntryBaseInfo(int[] rowIndexes, IDataModel billModel,
                                           Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // 定调薪字段与人员信息编码字段的映射关系
        Map<String, Long> adjDetailFieldToContrastCfg = AdjDetailFieldMappingHelper.getAdjDetailFieldToContrastCfg();
        // 人员信息基础数据字段
        Set<String> perPropsSet = DecAdjRecordRevisionHelper.getPerProps();
        // 获取人员ID
        Set<Long> personIdSet = billModel.getEntryEntity("revisionentry").stream()
                .map(item -> item.getLong("salaryadjfile_r.person.id")).filter(id -> id > 0).collect(Collectors.toSet());
        // 获取入职日期
        Map<Long, DynamicObject> entryDateMap = DecAdjApprGridHelper.getEntryDate(personIdSet);
        // 获取转正日期
        Map<Long, DynamicObject> realRegularDateMap = DecAdjApprGridHelper.getRealRegularDate(personIdSet);
        // 获取合同工作地
        Map<Long, DynamicObject> contrWorkLocMap = DecAdjApprGridHelper.getContrWorkLoc(personIdSet);
        // 获取基础工作地
        Map<Long, DynamicObject> baseLocationcMap = DecAdjApprGridHelper.getBaseLocation(personIdSet);
        // Person data is loaded in batches before the row loop. Each row then gets matched person
        // values, a reset of missing mapped fields, probation data and work locations. Base fields
        // still empty are filled last from the files.
        Map<String, Object> mulBaseData = getEntryMulBaseData(adjDetailFieldToContrastCfg, matchStdResult, billModel, rowIndexes);
        // 配置数据
        for (int rowIndex : rowIndexes) {
            // 1 设置定调薪字段
            setEntryPersonInfo(adjDetailFieldToContrastCfg, matchStdResult, mulBaseData, billModel, rowIndex, perPropsSet);
            // 2 重置对照字段
            resetEntryContrastFieldValue(adjDetailFieldToContrastCfg, matchStdResult, billModel, rowIndex, perPropsSet);
            // 3 设置转正日期以及是否转正、试用期时长、试用期单位
            setTrialPeriodInfo(billModel, entryDateMap, realRegularDateMap, rowIndex);
            // 设置合同工作地
            setContrWorkLocInfo(billModel, contrWorkLocMap, rowIndex);
            // 设置基础工作地
            setBaseLocInfo(billModel, baseLocationcMap, rowIndex);
        }
        // Runs after all rows, so it sees which base fields the matched values left empty.
        setEntryPersonInfoNoMatchFromStd(adjDetailFieldToContrastCfg, billModel, rowIndexes, perPropsSet);
    }

    /**
     * 为未从标准匹配结果取到值的人员信息字段单独赋值
     *
     * @param adjDetailFieldToContrastCfg 定调薪字段与人员信息编码字段的映射关系
     * @param model 数据模型
     * @param rowIndexes 待排序的行标识
     * @param perPropsSet 人员信息基础数据字段
     */
    private static void setEntryPersonInfoNoMatchFromStd(Map<String, Long> adjDetailFieldToContrastCfg, IDataModel model,
                                                         int[] rowIndexes, Set<String> perPropsSet) {
        // Union of empty field names across rows, plus the files of those rows, so one query
        // covers them all.
        Set<String> adjDetailFields = Sets.newHashSetWithExpectedSize(16);
        Set<Long> fileIdSet = Sets.newHashSetWithExpectedSize(16);
        // 遍历所有的分录数据， 获取对照属性为空的数据——为空说明标准表没有配置，需要单独对特殊属性进行赋值
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            // Field names of the row's entity, filtered to fields that are both mapped to a
            // contrast config and listed as base person fields.
            Set<String> billEntryRowProperties = billEntryRow.getDataEntityType()
                    .getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
            Set<String> adjDetailFieldSet = adjDetailFieldToContrastCfg.keySet();
            Set<String> personProperties = billEntryRowProperties.stream()
                    .filter(item -> adjDetailFieldSet.contains(DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(item, "_p")))
                    .filter(perPropsSet::contains).collect(Collectors.toSet());
            // Only fields still empty on this row are collected; writes later add "_p" to the
            // mapped name again.
            Set<String> nullValueProperties = personProperties.stream().filter(item -> {
                return billEntryRow.get(item) == null;
            }).map(item -> DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(item, "_p")).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(nullValueProperties)) {
                adjDetailFields.addAll(nullValueProperties);
                fileIdSet.add(billEntryRow.getLong("salaryadjfile_r.id"));
            }
        }
        // Each collected field is turned into its contrast config for the query.
        Map<Long, ContrastPropConfigEntity> allContrastConfigMap = ContrastConfigHelper.getAllContrastConfigMap();
        List<ContrastPropConfigEntity> propConfigEntities = adjDetailFields.stream()
                .map(item -> allContrastConfigMap.get(adjDetailFieldToContrastCfg.get(item))).collect(Collectors.toList());
        AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);
        // Returns file id to contrast config id to value.
        Map<Long, Map<Long, Object>> contrastPropValueMap = adjApprovalApplicationService.getContrastPropValue(propConfigEntities, Lists.newArrayList(
                fileIdSet), true);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            Long fileId = billEntryRow.getLong("salaryadjfile_r.id");
            Map<Long, Object> contrastPropValue = contrastPropValueMap.get(fileId);
            // Rows whose file was not queried are skipped.
            if (contrastPropValue == null) {
                continue;
            }
            for (String adjDetailField : adjDetailFields) {
                Object value = contrastPropValue.get(adjDetailFieldToContrastCfg.get(adjDetailField));
                if (value != null) {
                    // Every field in the union is set on each returned row when a value exists,
                    // including rows whose own field was not empty.
                    modelSetValueIfExist(model, adjDetailField + "_p", value, rowIndex);
                }
            }
        }
    }

    /**
     * 设置合同工作地
     * @param billModel 定调薪工资表I 数据模型
     *
     * @param rowIndex  数据所在行号
     */
    private static void setContrWorkLocInfo(IDataModel billModel, Map<Long, DynamicObject> ContrWorkLocMap, int rowIndex) {
        // Sets the contract work location from the person's record; a person with no record keeps
        // the row's value.
        DynamicObject entryRow = (DynamicObject) billModel.getEntryRowEntity("revisionentry", rowIndex);
        Long personId = entryRow.getLong("salaryadjfile_r.person.id");
        DynamicObject object = ContrWorkLocMap.get(personId);
        if (object != null) {
            modelSetValueIfExist(billModel, "contrworkloc_p", object.getDynamicObject("agreedlocation"), rowIndex);
        }
    }

    /**
     * 设置基础工作地
     * @param billModel 定调薪工资表I 数据模型
     *
     * @param rowIndex 数据所在行号
     */
    private static void setBaseLocInfo(IDataModel billModel, Map<Long, DynamicObject> baseLocationMap, int rowIndex) {
        // Same as the contract location, but for the base location.
        DynamicObject entryRow = (DynamicObject) billModel.getEntryRowEntity("revisionentry", rowIndex);
        Long personId = entryRow.getLong("salaryadjfile_r.person.id");
        DynamicObject object = baseLocationMap.get(personId);
        if (object != null) {
            modelSetValueIfExist(billModel, "baselocation_r", object.getDynamicObject("location"), rowIndex);
        }
    }

    /**
     * 设置转正日期以及是否转正
     *
     * @param billModel    定调薪工资表I 数据模型
     * @param rowIndex     数据所在行号
     * @param entryDateMap 入职日期映射
     * @param realRegularDateMap 转正日期映射
     */
    private static void setTrialPeriodInfo(IDataModel billModel, Map<Long, DynamicObject> entryDateMap, Map<Long, DynamicObject> realRegularDateMap, int rowIndex) {
        // Sets probation and dates from the person's regularization and entry records.
        DynamicObject entryRow = (DynamicObject) billModel.getEntryRowEntity("revisionentry", rowIndex);
        Long personId = entryRow.getLong("salaryadjfile_r.person.id");
        // 获取转正信息
        DynamicObject realRegularObject = realRegularDateMap.get(personId);
        // Only decision rows carry probation data: with a regularization record they get its
        // length and unit, without one the flag is false.
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(getAttributionType(rowIndex, billModel))) {
            if (realRegularObject != null) {
                // 试用期长度和单位取转正信息中的值
                modelSetValueIfExist(billModel, "isprobation_r", Boolean.TRUE, rowIndex);
                modelSetValueIfExist(billModel, "probationtime_r", realRegularObject.getInt("probation"), rowIndex);
                modelSetValueIfExist(billModel, "perprobationtime_r", realRegularObject.getString("probationunit"), rowIndex);
            } else {
                modelSetValueIfExist(billModel, "isprobation_r", Boolean.FALSE, rowIndex);
            }
        } else {
            // Adjustment rows have all probation fields cleared.
            modelSetValueIfExist(billModel, "isprobation_r", null, rowIndex);
            modelSetValueIfExist(billModel, "probationtime_r", null, rowIndex);
            modelSetValueIfExist(billModel, "perprobationtime_r", null, rowIndex);
        }
        if (realRegularObject != null) {
            // 转正日期
            modelSetValueIfExist(billModel, "realregulardate_p", realRegularObject.getDate("realregulardate"), rowIndex);
        }
        DynamicObject entryDateDyObj = entryDateMap.get(personId);
        // 入职日期
        if (entryDateDyObj != null) {
            modelSetValueIfExist(billModel, "entrydate_p", entryDateDyObj.getDate("startdate"), rowIndex);
        }
    }

    /**
     * 设置定调薪工资表分录人员信息
     *
     * @param adjDetailFieldToContrastCfg 定调薪字段与人员信息编码字段的映射关系
     * @param model 数据模型
     * @param rowIndex 待排序的行标识
     * @param mulBaseData 多选基础数据
     * @param matchStdResult 标准匹配结果
     * @param perPropsSet 基础字段属性
     */
    private static void setEntryPersonInfo(Map<String, Long> adjDetailFieldToContrastCfg,
                                           Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult,
                                           Map<String, Object> mulBaseData, IDataModel model,
                                           int rowIndex, Set<String> perPropsSet) {
        // Walks all entry fields and fills mapped or base person fields from the row's match
        // values, converting by property type.
        EntityType entryType = (EntityType) model.getDataEntityType().getAllEntities().get("revisionentry");
        Map<String, IDataEntityProperty> propertyMap = entryType.getFields();
        DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
        SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
        if (Objects.isNull(salaryStdMatchResultNew)) {
            logger.info("DecAdjRecordRevisionFormPluginHelper.setEntryPersonInfo salaryStdMatchResultNew is empty");
            return;
        }
        Map<Long, Object> personPropValue = salaryStdMatchResultNew.getPersonPropValue();
        // Without match values nothing is written, leaving earlier values in place.
        if (CollectionUtils.isEmpty(personPropValue)) {
            return;
        }
        for (Map.Entry<String, IDataEntityProperty> subEntry : propertyMap.entrySet()) {
            String entryKey = subEntry.getKey();
            String key = DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(entryKey, "_p");
            IDataEntityProperty value = subEntry.getValue();
            if (!(adjDetailFieldToContrastCfg.containsKey(key) || perPropsSet.contains(entryKey))) {
                continue;
            }
            // Mapped non-base fields are skipped for rows that have an item and table but no
            // grade/rank relation.
            DynamicObject entryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            DynamicObject salaryStdDyObj = entryRow.getDynamicObject("salarystd_r");
            DynamicObject stdItemDyObj = entryRow.getDynamicObject("standarditem_r");
            String salaryToGradeAndRankRel = entryRow.getString("salargrel_r");
            // 非基础字段时，定调薪项目有标准表信息但薪等薪档为空，不需要赋值
            if (adjDetailFieldToContrastCfg.containsKey(key) && !perPropsSet.contains(entryKey) && stdItemDyObj != null && salaryStdDyObj != null
                    && Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
                continue;
            }
            Long contrastCfgSetId = adjDetailFieldToContrastCfg.get(key);
            // Values are stored by contrast config id; base data arrives as an id and dates as
            // Date.
            if (value instanceof BasedataProp) {
                Long obj = (Long) personPropValue.get(contrastCfgSetId);
                if (obj != null) {
                    modelSetValueIfExist(model, entryKey, obj, rowIndex);
                }
            } else if (value instanceof DateProp) {
                Date obj = (Date) personPropValue.get(contrastCfgSetId);
                if (obj != null) {
                    modelSetValueIfExist(model, entryKey, obj, rowIndex);
                }
            } else if (value instanceof MulBasedataProp){
                // Multi-select values are id lists; an empty list leaves the field as it is.
                List<Long> mulBaseBataIdList = (List<Long>) personPropValue.get(contrastCfgSetId);
                if (CollectionUtils.isEmpty(mulBaseBataIdList)) {
                    continue;
                }
                // Ids are resolved against the objects preloaded by getEntryMulBaseData for this
                // field.
                List<DynamicObject> personAttrDyObjList = ((List<DynamicObject>) mulBaseData.get(entryKey)).stream().filter(item ->
                    mulBaseBataIdList.contains(item.get("id"))
                ).collect(Collectors.toList());
                // 将匹配到的基础资料加入多选基础资料集合
                DynamicObjectCollection multiBaseDataDyColl = billEntryRow.getDynamicObjectCollection(entryKey);
                for (DynamicObject multiBaseData : personAttrDyObjList) {
                    // Each match becomes a new row in the multi-select collection, referencing the
                    // base data through fbasedataid.
                    DynamicObject newMultiBaseData = new DynamicObject(multiBaseDataDyColl.getDynamicObjectType());
                    newMultiBaseData.set("fbasedataid", multiBaseData);
                    multiBaseDataDyColl.add(newMultiBaseData);
                }

                modelSetValueIfExist(model, entryKey, multiBaseDataDyColl, rowIndex);
            }
        }
    }

    /**
     * 重置对照字段
     *
     * @param adjDetailFieldToContrastCfg 定调薪字段与人员信息编码字段的映射关系
     * @param model 数据模型
     * @param rowIndex 待排序的行标识
     * @param matchStdResult 标准匹配结果
     * @param perPropsSet 基础字段属性
     */
    private static void resetEntryContrastFieldValue(Map<String, Long> adjDetailFieldToContrastCfg,
                                           Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult,
                                           IDataModel model,
                                           int rowIndex, Set<String> perPropsSet) {
        // Clears mapped non-base fields whose contrast config has no value in the row's match
        // result.
        EntityType entryType = (EntityType) model.getDataEntityType().getAllEntities().get("revisionentry");
        Map<String, IDataEntityProperty> propertyMap = entryType.getFields();
        DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
        SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
        if (Objects.isNull(salaryStdMatchResultNew)) {
            logger.info("DecAdjRecordRevisionFormPluginHelper.setEntryPersonInfo salaryStdMatchResultNew is empty");
            return;
        }
        Map<Long, Object> personPropValue = salaryStdMatchResultNew.getPersonPropValue();
        if (CollectionUtils.isEmpty(personPropValue)) {
            return;
        }
        for (Map.Entry<String, IDataEntityProperty> subEntry : propertyMap.entrySet()) {
            String entryKey = subEntry.getKey();
            String key = DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(entryKey, "_p");
            IDataEntityProperty value = subEntry.getValue();
            if (!(adjDetailFieldToContrastCfg.containsKey(key) || perPropsSet.contains(entryKey))) {
                continue;
            }
            Long contrastCfgSetId = adjDetailFieldToContrastCfg.get(key);
            // Base fields are never cleared here; setEntryPersonInfoNoMatchFromStd fills them
            // afterwards.
            if (Objects.isNull(contrastCfgSetId) || perPropsSet.contains(entryKey)) {
                continue;
            }
            Object obj = personPropValue.get(contrastCfgSetId);
            // 标准匹配结果中没有对应的字段值时，清空该字段
            if (Objects.isNull(obj)) {
                // A config id that has no value clears the field, so old person data does not
                // linger after a re-match.
                modelSetValueIfExist(model, entryKey, null, rowIndex);
            }
        }
    }

    /**
     * 获取定调薪分录中的多选基础数据字段
     *
     * @param adjDetailFieldToContrastCfg 定调薪字段与人员信息编码字段的映射关系
     * @param matchStdResult 标准匹配结果
     * @param billModel 定调薪工资表I 数据模型
     * @param rowIndexes  数据所在行号集合
     */
    private static Map<String, Object> getEntryMulBaseData(Map<String, Long> adjDetailFieldToContrastCfg,
                                                           Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult,
                                                           IDataModel billModel, int[] rowIndexes) {
        // 分录中多选基础资料属性(以_p为后缀)
        Set<String> mulPropertySet = Sets.newHashSetWithExpectedSize(16);
        // 获取分录上的人员信息字段
        for (int rowIndex : rowIndexes) {
            // Collects the multi-select person fields ending in "_p" across all given rows.
            DynamicObject billEntryRow = (DynamicObject) billModel.getEntryRowEntity("revisionentry", rowIndex);
            Map<String, IDataEntityProperty> fields = ((EntryType) billEntryRow.getDynamicObjectType()).getFields();
            for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
                String key = entry.getKey();
                IDataEntityProperty iDataEntityProperty = entry.getValue();
                if (key.endsWith("_p") && iDataEntityProperty instanceof MulBasedataProp) {
                    mulPropertySet.add(key);
                }
            }
        }
        // With no such fields there is nothing to load.
        if (CollectionUtils.isEmpty(mulPropertySet)) {
            return Maps.newHashMap();
        }
        Map<Long, List<Object>> contrastCfgIdToIdMap = Maps.newHashMapWithExpectedSize(16);
        // 获取多选字段的人员信息
        if (!CollectionUtils.isEmpty(matchStdResult)) {
            // Values from all match results are merged into one map; where the same config id
            // appears twice, the later one replaces the earlier.
            Map<Long, Object> personPropValueMap = new HashMap<>(16);
            for (Map.Entry<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResultEntrySet : matchStdResult.entrySet()) {
                Map<Long, SalaryStdMatchResultNew> stdMatchResultMap = matchStdResultEntrySet.getValue();
                for (SalaryStdMatchResultNew salaryStdMatchResultNew : stdMatchResultMap.values()) {
                    Map<Long, Object> personPropValue = salaryStdMatchResultNew.getPersonPropValue();
                    if (!CollectionUtils.isEmpty(personPropValue)) {
                        personPropValueMap.putAll(personPropValue);
                    }
                }
            }
            for (Map.Entry<Long, Object> personPropValueEntrySet : personPropValueMap.entrySet()) {
                List<Object> contrastCfgIdToIdList = new ArrayList<>(personPropValueMap.size());
                Long contrastCfgId = personPropValueEntrySet.getKey();
                Object personPropValueObj = personPropValueMap.get(contrastCfgId);
                // Only list values are kept, since only multi-select fields are loaded here.
                if (Objects.isNull(personPropValueObj) || !(personPropValueObj instanceof List)) {
                    continue;
                }
                List<Object> personAttrKeyObjList = (List<Object>) personPropValueObj;
                personAttrKeyObjList.forEach(item -> {
                    contrastCfgIdToIdList.add(item);
                });
                contrastCfgIdToIdMap.put(contrastCfgId, contrastCfgIdToIdList);
            }
        } else {
            logger.info("DecAdjRecordRevisionFormPluginHelper.getEntryMulBaseData matchStdResult is empty");
        }
        Map<String, Object> contrastCfgIdToDyMap = Maps.newHashMapWithExpectedSize(16);
        // Each mapped field loads its ids from its base-data entity, giving field key to list of
        // objects.
        for (String entryKey : mulPropertySet) {
            String key = DecAdjRecordRevisionHelper.getKeyOfEntityFromDB(entryKey, "_p");
            if (!adjDetailFieldToContrastCfg.containsKey(key)) {
                continue;
            }
            Long adjDetailFieldToValue = adjDetailFieldToContrastCfg.get(key);
            List<Object> contrastCfgIdValueList = contrastCfgIdToIdMap.get(adjDetailFieldToValue);
            EntityType entryType = (EntityType) billModel.getDataEntityType().getAllEntities().get("revisionentry");
            Map<String, IDataEntityProperty> entryPropertyMap = entryType.getFields();
            IDataEntityProperty iDataEntityProperty = entryPropertyMap.get(entryKey);
            String baseEntityId = null;
            // The entity to query comes from the field's metadata.
            if (iDataEntityProperty instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) iDataEntityProperty;
                baseEntityId = mulBasedataProp.getBaseEntityId();
            }
            // 根据id查询对应的basedata
            if (baseEntityId != null && contrastCfgIdValueList != null) {
                // Fields with no ids get no entry, which setEntryPersonInfo only reaches for
                // fields that have ids.
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(baseEntityId);
                DynamicObject[] attrDataArray = serviceHelper.query(contrastCfgIdValueList.toArray());
                contrastCfgIdToDyMap.put(entryKey, Arrays.asList(attrDataArray));
            }
        }
        return contrastCfgIdToDyMap;
    }

    /**
     * 设置人员信息中的姓名和工号
     *
     * @param view             定调薪工资表I页面
     */
    public static void setPersonNameAndNumber(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("revisionentry");
        // Row indexes come from seq minus one, as in setLogicPanelValues.
        int[] rowIndexes = dynamicObjects.stream().mapToInt(dy -> dy.getInt("seq") - 1).toArray();
        for (int rowIndex : rowIndexes) {
            setPersonNameAndNumber(view, rowIndex);
        }
    }

    /**
     * 设置人员信息中的姓名和工号-单行
     *
     * @param view             定调薪工资表I页面
     * @param rowIndex         行索引
     */
    public static void setPersonNameAndNumber(IFormView view, int rowIndex) {
        IDataModel model = view.getModel();
        // Name and employee number are read from the row's adjustment file.
        model.setValue("personname_p", ((DynamicObject)model.getValue("salaryadjfile_r", rowIndex)).getString("person.name"), rowIndex);
        model.setValue("empnumber_p", ((DynamicObject)model.getValue("salaryadjfile_r", rowIndex)).getString("employee.empnumber"), rowIndex);
    }

    /**
     * 获取所有分录的单据信息，初始化标准货币
     *
     * @param view             定调薪工资表I页面
     */
    public static void initStdCurrency(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("revisionentry");
        // Row indexes are simply 0 to size minus 1.
        int[] rowIndexes = new int[dynamicObjects.size()];
        int index = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            rowIndexes[index] = index;
            index++;
        }
        // Only rows without a table are updated.
        setStdCurrencyIfStdCurrencyIsNull(rowIndexes, view, view.getModel());
    }

    /**
     * 过滤业务组织
     * @param evt 选择事件
     */
    public static void beforeF7SelectOrg(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        //设置查看权限
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("0VO5EV13=I9W", "hcdm_revision",
                "47150e89000000ac");
        // Users with permission on all orgs get no filter; others see only their permitted orgs.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter depFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            logger.info("DecAdjRecordRevisionFormPluginHelper.beforeF7SelectOrg getHasPermOrgs is {}", hasPermOrgResult.getHasPermOrgs());
            listShowParameter.getListFilterParameter().setFilter(depFilter);
        }
    }

    /**
     * 过滤人员分类
     * @param evt 选择事件
     */
    public static void beforeF7SelectEmpGroup(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // Fetches the employee groups allowed for the "hcdm" app from a remote HR service.
        List<Long> empgoupIds = (List<Long>)
                SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService", "getEmpgroupByAppNumber", new Object[]{"hcdm"});
        // An empty result leaves the F7 unfiltered.
        if (!CollectionUtils.isEmpty(empgoupIds)) {
            QFilter qFilter = new QFilter("id", "in", empgoupIds);
            logger.info("DecAdjRecordRevisionFormPluginHelper.beforeF7SelectEmpGroup empgoupIds is {}", empgoupIds);
            listShowParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 复制粘贴时，根据标准表id过滤职等职档
     * @param args 值改变时触发事件
     */
    public static void addFilterWhenCopyAndPasteGradeAndRank(BeforeSetItemValueEventArgs args) {
        // Limits pasted grade and rank values to the row's standard table.
        String salaryRel = args.getDataEntity().getString("salargrel_r");
        long tabId = args.getDataEntity().getLong("salarystd_r.id");
        String dataSource = args.getDataEntity().getString("datasource_r");
        // A row with a relation is limited to its table.
        if (!Strings.isNullOrEmpty(salaryRel)) {
            args.setQFilters(Lists.newArrayList(new QFilter("salarystandardid", "=", tabId)));
        } else if (EventTypeEnum.INIT.getCode().equals(dataSource) && tabId != 0){
            // INIT rows with a table are limited to it too, matching the INIT branch of the F7
            // filters.
            args.setQFilters(Lists.newArrayList(new QFilter("salarystandardid", "=", tabId)));
        } else {
            // Otherwise the filter is salarystandardid equal to 0.
            args.setQFilters(Lists.newArrayList(new QFilter("salarystandardid", "=", 0L)));
        }
    }

    /**
     * 复制粘贴时，根据薪酬结构方案过滤定调薪项目
     * @param args 值改变时触发事件
     */
    public static void addFilterWhenCopyAndPasteStandardItem(BeforeSetItemValueEventArgs args) {
        // Like showStandardItemF7Select, but it does not exclude items used on other rows; with no
        // scheme no filter is set.
        DynamicObject entryRow = args.getDataEntity();
        long salaryStructureId = entryRow.getLong("salaystructure_p.id");
        DynamicObject stdScmDy = entryRow.getDynamicObject("stdscm_p");
        if (Objects.nonNull(stdScmDy)) {
            Set<Long> itemIdList = Sets.newHashSetWithExpectedSize(16);
            DynamicObjectCollection entryEntity = stdScmDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryEntity) {
                long structureId = dynamicObject.getLong("salstructurent.id");
                Long standardItemId = dynamicObject.getLong("standarditem.id");
                if (salaryStructureId == structureId) {
                    itemIdList.add(standardItemId);
                }
            }
            args.setQFilters(Lists.newArrayList(new QFilter("id", "in", itemIdList)));
        }
    }

    /**
     * 未匹配到标准表时，标准币别取调整后货币
     *
     * @param rowIndexes 调整后的行
     * @param formView   视图
     * @param model      数据模型
     */
    public static void setStdCurrencyIfStdCurrencyIsNull(int[] rowIndexes, IFormView formView, IDataModel model) {
        EntryGrid entryGrid = (EntryGrid) formView.getControl("revisionentry");
        // 修改对应的行
        for (int rowIndex : rowIndexes) {
            // Rows that already have a table are left as they are.
            Object salaryStdObj = model.getValue("salarystd_r", rowIndex);
            if (Objects.isNull(salaryStdObj)) {
                DynamicObject row = model.getEntryRowEntity("revisionentry", rowIndex);
                // The standard currency takes the row's own currency, and the amount column is
                // reformatted to match it.
                model.setValue("stdcurrency", row.getLong("currency_r.id"), rowIndex);
                entryGrid.updateCellFmt(Lists.newArrayList("amount_r"), rowIndex);
            }
        }
    }

    /**
     * 更新数据来源
     *
     * @param rowIndexes 调整后的行
     * @param model      数据模型
     */
    public static void updateDataSource(int[] rowIndexes, IDataModel model) {
        // 修改对应的行
        for (int rowIndex : rowIndexes) {
            // Marks the rows as revised, which moves the grade/rank F7 and paste filters off the
            // INIT branch.
            model.setValue("datasource_r", EventTypeEnum.SALARYADJRECORD_REVISION.getCode(), rowIndex);
        }
    }

    /**
     * 为改为职等职档的调薪字段计算作用区间
     *
     * @param rowIndexes 调整后的行
     * @param view       视图
     */
    public static void setAmountStdRangeIfCalTypeIsGradeRank(int[] rowIndexes, IFormView view) {
        // Looks up rank usage, parses each row's relation and asks the service for range names in
        // one call.
        IDataModel model = view.getModel();
        // 判断是否需要启动分级管理
        Map<Long, Map<Long, Boolean>> itemUseRankFlag = getItemUseRankFlag(rowIndexes, model);
        // 判断薪酬项目是否使用分级管理（判断使用职等还是职档)
        Map<Integer, Boolean> itemUseRankMap = checkItemUseRank(rowIndexes, model, itemUseRankFlag);
        // 获取各行的职等职档匹配关系字符串，为计算作用区间名称做准备
        Map<Integer, String> personRangeMap = new HashMap<>(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            // A row without a relation is passed with a null value.
            String personRange = (String) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "salargrel_r", null);
            personRangeMap.put(rowIndex, personRange);
        }
        // 解析职等职档匹配关系，得到薪等和薪档id
        Map<Integer, Map<Long, List<Long>>> matchRangeMaps = GradeAndRankNameHelper.getGradeAndRankRangeData(personRangeMap);
        // 从标准表计算金额逻辑值作用区间, 构造入参
        List<StdRangeNameFormatParam> params = new ArrayList<>(10);
        // One request per parsed row, using the row index as its union id.
        for (Map.Entry<Integer, Map<Long, List<Long>>> integerMapEntry : matchRangeMaps.entrySet()) {
            Integer rowIndex = integerMapEntry.getKey();
            StdRangeNameFormatParam param = new StdRangeNameFormatParam();
            // The row index as a string is the key the name comes back under.
            param.setUnionId(String.valueOf(rowIndex));
            param.setRangeData(integerMapEntry.getValue());
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            DynamicObject stdvDy = (DynamicObject) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "salarystd_r", null);
            if (stdvDy != null) {
                logger.info("stdvDy != null");
                param.setStdTableId(stdvDy.getLong("id"));
            }
            Boolean isUseRank = itemUseRankMap.get(rowIndex);
            param.setUseRank(isUseRank);
            params.add(param);
        }
        SalaryStdApplicationService service = DomainFactory.getInstance(SalaryStdApplicationService.class);
        // Returns the union id mapped to the range name.
        Map<String, String> rowIndexRangeNameMap = service.getStdRangeNameByRangeId(params);
        logger.info("rowIndexRangeNameMap = {}", rowIndexRangeNameMap);
        for (int rowIndex : rowIndexes) {
            // Rows with no returned name get null written, clearing any old display.
            String amountStdRangeName = rowIndexRangeNameMap.get(String.valueOf(rowIndex));
            modelSetValueIfExist(model, "amountstdrangedisplay", amountStdRangeName, rowIndex);
        }
    }

    /**
     * 根据标准匹配结果设置薪酬结构方案及相关字段
     *
     * @param rowIndexes              待排序的行标识
     * @param view                    视图
     * @param model                   定调薪工资表I数据模型
     */
    public static void setStdScmRelationInfoFromMatchResult(int[] rowIndexes, IFormView view, IDataModel model, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // 配置数据
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = (DynamicObject) model.getEntryRowEntity("revisionentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjRecordRevisionFormPluginHelper.setStdScmRelationInfoFromMatchResult salaryStdMatchResultNew is empty");
                continue;
            }
            // Shows a tip notification for the match result, naming the row's item.
            DecAdjApprFormUtils.showTipNotificationByMatchResult(view, salaryStdMatchResultNew,
                    billEntryRow.getString("standarditem_r.name"));
            // The row takes the scheme version id from the match.
            modelSetValueIfExist(model, "stdscm_p", salaryStdMatchResultNew.getStdScmVid(), rowIndex);
            modelSetValueIfExist(model, "excesscontrol", salaryStdMatchResultNew.getExcessControl(), rowIndex);
            // 是否匹配薪等薪档
            modelSetValueIfExist(model, "ismatchgraderank", salaryStdMatchResultNew.getIsMatchGradeRank(), rowIndex);
            modelSetValueIfExist(model, "matchstrategy", salaryStdMatchResultNew.getMatchStrategy(), rowIndex);
            // Rows that do not match grades and ranks lose both; matching rows keep theirs.
            if (!StringUtils.equals(salaryStdMatchResultNew.getIsMatchGradeRank(), "1")) {
                modelSetValueIfExist(model, "grade_r", null, rowIndex);
                modelSetValueIfExist(model, "rank_r", null, rowIndex);
            }
        }
    }
}
