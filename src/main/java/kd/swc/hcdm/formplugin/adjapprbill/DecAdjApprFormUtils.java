package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.stdapplication.domain.stdtab.entityservice.SalaryStdTabService;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.entity.adjapprbill.AddFileReturnData;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Strings;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Objects;
import java.util.function.Function;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.swc.hcdm.business.adjapprbill.BillExRateManager;
import kd.swc.hcdm.business.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.adjapprbill.enums.OverStandardTypeEnum;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryResult;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import com.google.common.collect.Sets;
import kd.bos.form.FormShowParameter;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.adjapprbill.entity.ExRateKey;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.common.constants.DecAdjApprConstants;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import java.util.LinkedHashMap;
import java.util.Locale;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchResult;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import java.util.Collection;
import java.util.Iterator;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import org.apache.commons.beanutils.ConvertUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.form.operate.FormOperate;
import kd.bos.service.operation.OperationServiceImpl;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.common.enums.CalcSceneType;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import org.apache.commons.lang3.ObjectUtils;
import java.text.MessageFormat;
import kd.bos.form.control.QRCode;
import kd.bos.form.field.ComboEdit;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapprbill.GradeAndRankNameHelper;

/**
 * 决策调整审批单 表单 工具类
 * 定调薪审批单form工具类
 * 1.获取计算后的最终数值
 * Static helpers for the adjustment approval bill form: entry-row grid updates, amount totals,
 * currency and format handling, and save/copy/delete operations on the detail entry.
 */
public class DecAdjApprFormUtils {

    /** 日志对象 */
    private static final Log logger = LogFactory.getLog(DecAdjApprFormUtils.class);

    /**
     * 校验 期望值比例相关值的启用、禁用字段
     */
    //按计算类型管控可编辑性的单据体字段
    public static final List<String> ratioEnableFields = Lists.newArrayList(
        DecAdjApprCreateGridHelper.buildKey("suggestminrange"),
        DecAdjApprCreateGridHelper.buildKey("suggestmaxrange"),
        DecAdjApprCreateGridHelper.buildKey("actualrange"));

    /**
     * 校验 期望值金额相关值的启用、禁用字段
     */
    public static final List<String> amountEnableFields = Lists.newArrayList(DecAdjApprCreateGridHelper.buildKey("suggestminamount"),
            DecAdjApprCreateGridHelper.buildKey("suggestmaxamount"), DecAdjApprCreateGridHelper.buildKey("actualamount"));

    /**
     * 校验 期望值档次/等级相关值的启用、禁用字段
     */
    public static final List<String> enableFields = Lists.newArrayList(DecAdjApprCreateGridHelper.buildKey("grade"),
            DecAdjApprCreateGridHelper.buildKey("rank"));

    /**
     * Copies file-level settings onto the given rows. Salary structure, standard scheme version,
     * file version and person come from the row's adjustment file; excess control and the
     * grade/rank matching flag and strategy come from the file return data. Only rows with a
     * standard item are written; other rows are left unchanged. All referenced files are loaded in
     * one batch before the per-row loop.
     */
    public static void setStdScmEntryInfo(int[] rowIndexes, IDataModel billModel) {
        // The row objects are collected first only to gather the file ids for one batch load; the
        // write loop below reads each row again by index.
        ArrayList<DynamicObject> billEntryRows = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            billEntryRows.add(billModel.getEntryRowEntity("adjapprdetailentry", rowIndex));
        }
        // 批量加载分录行引用的调薪档案
        Set<Long> adjFileIds = billEntryRows.stream().map(item -> item.getLong("dy_adjfile.id")).collect(Collectors.toSet());
        // The file property's complex type tells loadReferenceDataBatch which entity to load, so
        // every distinct file id in the set is loaded in a single call; duplicate ids were already
        // collapsed by the set.
        BasedataProp adjFileProp = (BasedataProp) billModel.getProperty("dy_adjfile");
        Map<Object, DynamicObject> fileObjMap = billModel.loadReferenceDataBatch(
            (DynamicObjectType) adjFileProp.getComplexType(), adjFileIds.toArray());
        List<AddFileReturnData> addFileReturnDataList = DecAdjApprGridHelper.getAddAdjFileReturnData(fileObjMap);
        // Each return record is keyed as fileId_structureId_itemId, for example 11_22_33.
        // Collectors.toMap without a merge function throws IllegalStateException if two records
        // share the same key.
        Map<String, AddFileReturnData> dataMap = addFileReturnDataList.stream()
            .collect(Collectors.toMap(item -> item.getAdjFileId() + "_" + item.getSalayStructureId()
                + "_" + item.getStandardItemId(), item -> item));

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            DynamicObject adjFileDy = billEntryRow.getDynamicObject("dy_adjfile");
            // 薪酬项目
            DynamicObject standardItemDyObj = billEntryRow.getDynamicObject("dy_standarditem");
            // A row without a standard item gets none of the file values, not even structure or
            // person.
            if (standardItemDyObj != null) {
                // The four file values are written before the lookup key is built, because the key
                // below reads dy_salarystructure back from the row after it has been set from the
                // file.
                Long standardItemId = standardItemDyObj.getLong("id");
                // 薪酬结构
                modelSetValueIfExist(billModel, "dy_salarystructure", adjFileDy.getLong("salaystructure.id"), rowIndex);
                // 标准方案
                modelSetValueIfExist(billModel, "dy_stdscm", adjFileDy.getLong("stdscm.sourcevid"), rowIndex);
                // 调薪档案版本
                modelSetValueIfExist(billModel, "dy_adjfilevid", adjFileDy.getLong("sourcevid"), rowIndex);
                // 异动人
                modelSetValueIfExist(billModel, "dy_depemp", adjFileDy.getLong("depemp.id"), rowIndex);
                Long salaryStructureId = billEntryRow.getLong("dy_salarystructure.id");
                Long adjFileId = billEntryRow.getLong("dy_adjfile.id");
                // The key must be built in the same fileId_structureId_itemId order as dataMap
                // above, otherwise no record is found.
                AddFileReturnData addFileReturnData = dataMap.get(adjFileId + "_" + salaryStructureId
                    + "_" + standardItemId);
                // When no return record exists for this file, structure and item, excess control
                // and the matching flag and strategy keep whatever values the row already had.
                if (addFileReturnData != null) {
                    // 突破幅度控制
                    modelSetValueIfExist(billModel, "dy_excesscontrol", addFileReturnData.getExcessControl(), rowIndex);
                    // 是否基于档次等级匹配
                    modelSetValueIfExist(billModel, "dy_ismatchgraderank", addFileReturnData.getisMatchGradeRank(), rowIndex);
                    // 档次等级匹配策略
                    modelSetValueIfExist(billModel, "dy_matchstrategy", addFileReturnData.getMatchStrategy(), rowIndex);
                }
            }
        }
    }

    /**
     * 获取调整人员匹配标准结果
     *
     * @param rowIndexes 指定分录行
     * @param billModel  模型
     * @return 匹配结果
     */
    public static Map<Long, Map<Long, SalaryStdMatchResultNew>> getMatchStdResult(int[] rowIndexes, IDataModel billModel) {
        // 构建匹配参数
        List<MatchStdTableWithAdjFileParam> matchParams = getMatchParams(rowIndexes, billModel);

        // All rows are matched in one service call. The result is keyed first by adjustment file
        // id and then by standard item id, which is the layout getSalaryStdMatchResult reads.
        AdjApprovalApplicationService adjApprovalApplicationService = (AdjApprovalApplicationService) DomainFactory.getInstance(AdjApprovalApplicationService.class);
        Map<Long, Map<Long, SalaryStdMatchResultNew>> stdMatchResult = adjApprovalApplicationService.batchMatchStdTable(matchParams);
        return stdMatchResult;
    }

    /**
     * 按调薪档案汇总分录行的薪酬项目
     *
     * @return 档案id : 薪酬项目id列表
     */
    private static Map<Long, List<Long>> getFileItemMap(int[] rowIndexes, IDataModel billModel) {
        // Groups the standard item ids of the given rows by adjustment file id, for example rows
        // (file 7, item 3) and (file 7, item 4) give {7: [3, 4]}.
        Map<Long, List<Long>> fileToItemMap = new HashMap<>(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long fileId = rowEntity.getLong("dy_adjfile.id");
            long itemId = rowEntity.getLong("dy_standarditem.id");
            // Rows without a file (id 0) are skipped. A file whose rows have no item still gets an
            // entry with an empty list, so every file seen appears as a key.
            if (fileId > 0) {
                List<Long> itemIdList = fileToItemMap.computeIfAbsent(fileId, v -> Lists.newArrayList());
                // Duplicate item ids for one file stay in the list; setLastAdjInfo turns each list
                // into a set.
                if (itemId > 0) {
                    itemIdList.add(itemId);
                }
            }
        }

        return fileToItemMap;
    }

    /**
     * 得到匹配标准参数
     *
     * @param rowIndexes 分录行索引
     * @param billModel  模型
     * @return 获取标准参数
     */
    private static List<MatchStdTableWithAdjFileParam> getMatchParams(int[] rowIndexes, IDataModel billModel) {
        List<MatchStdTableWithAdjFileParam> paramList = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        // The header's field configuration decides which contrast fields are visible; it is read
        // once and used for every row.
        long adjFieldCfgId = billModel.getDataEntity().getLong("adjfieldcfg.id");
        Map<String, Long> visibleContrastAdjFields = DecAdjApprGridHelper.getVisibleContrastAdjFields(adjFieldCfgId);

        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // Person property values are read from the row's visible contrast fields. This runs
            // for every row, including rows dropped by the check below.
            Map<Long, List<Long>> customContrastPropValue = DecAdjApprGridHelper.getContrastPropValueFromPage(rowEntity, visibleContrastAdjFields);
            MatchStdTableWithAdjFileParam param = new MatchStdTableWithAdjFileParam();
            long fileId = rowEntity.getLong("dy_adjfile.id");
            long itemId = rowEntity.getLong("dy_standarditem.id");
            // Only rows with both a file and an item produce a parameter, so the list can be
            // shorter than rowIndexes, or empty.
            if (fileId > 0 && itemId > 0) {
                // dy_salbsed is passed as the date the standard table is matched against.
                Date bsed = rowEntity.getDate("dy_salbsed");
                param.setAdjFileId(fileId);
                param.setStdItemId(itemId);
                param.setBsed(bsed);
                param.setPersonPropValue(customContrastPropValue);
                paramList.add(param);
            }
        }
        return paramList;
    }

    /**
     * 通过穿透逻辑设置标准相关数据 如 标准表 币别 频率 系数
     *
     * @param rowIndexes         指定分录行
     * @param billModel          模型
     * @param matchStdResult     匹配的标准表 批量值
     * @param needCheckTableIdChanged 只处理需要穿透的行 直接赋结果的行不处理
     * @param changedRows        需要穿透的行索引
     */
    public static void setStdRelationInfo(int[] rowIndexes, IDataModel billModel, Map<Long,
        Map<Long, SalaryStdMatchResultNew>> matchStdResult, boolean needCheckTableIdChanged, int[] changedRows) {
        // Distinct matched table version ids are gathered first so all standard objects can be
        // fetched in one query.
        Set<Long> stdTableVidSet = new HashSet<>(16);

        // First pass: only collects version ids; nothing is written to the model here.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // 查询匹配的标准表
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            // 单个薪酬标准没有匹配成功的则不穿引用类型的数据
            if (salaryStdMatchResult.getStdTableVid() != null) {
                stdTableVidSet.add(salaryStdMatchResult.getStdTableVid());
            }
        }

        // Start time for the duration logged after the query.
        long startTime = System.currentTimeMillis();
        // Result is keyed by table version id. A row whose version is absent from this map gets no
        // standard, frequency or standard-table currency below.
        Map<Long, DynamicObject> stdMap = new SalaryStdTabService().queryStdObj(stdTableVidSet);
        logger.info("setStdRelationInfo queryStdObj takes {} ",
            System.currentTimeMillis() - startTime);

        // Second pass: writes standard-related fields row by row using the prefetched map.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            DynamicObject adjFileDyObj = billEntryRow.getDynamicObject("dy_adjfile");
            // 查询匹配的标准表
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            boolean needSetStdRelationInfo = true;
            // With needCheckTableIdChanged set, only rows listed in changedRows are written. For
            // example, changedRows {2, 5} leaves row 3 completely untouched, including its
            // currency and coefficient.
            if (needCheckTableIdChanged) {
                // 只处理需要穿透的行
                boolean stdTableIsChanged = (ArrayUtils.indexOf(changedRows, rowIndex) != -1);
                // 当前行的表未变化, 不处理
                if (!stdTableIsChanged) {
                    needSetStdRelationInfo = false;
                }
            }
            if (needSetStdRelationInfo) {
                // 同时不为空则穿透到币别、频率
                Long stdTableVid = salaryStdMatchResult.getStdTableVid();
                // An unmatched row has a null version id; it reaches the else branch unless stdMap
                // happens to hold that key.
                DynamicObject salaryStdDynamicObject = stdMap.get(stdTableVid);
                // A found standard sets dy_salarystd and the frequency, and may fill the currency.
                if (salaryStdDynamicObject != null) {
                    modelSetValueIfExist(billModel, "dy_salarystd", salaryStdDynamicObject, rowIndex);
                    // 期望值的币别为空时：表头有币别则取表头的币别, 否则取标准表的币别;
                    // 若期望值的币别不为空, 则不变
                    if (billEntryRow.getDynamicObject("dy_currency") == null) {
                        // Currency order for an empty row currency: the header currency when set,
                        // otherwise the standard table's currency. A row that already has a
                        // currency keeps it.
                        if (billModel.getValue("currency") == null) {
                            modelSetValueIfExist(billModel, "dy_currency",
                                salaryStdDynamicObject.getDynamicObject("currency"),
                                rowIndex);
                        } else {
                            modelSetValueIfExist(billModel, "dy_currency",
                                billModel.getValue("currency"), rowIndex);
                        }
                    }
                    logger.info("setStdRelationInfo adjFileNumber = {},"
                            + " stdTableVid = {} , frequency = {}",
                        adjFileDyObj.getString("number"),
                        salaryStdMatchResult.getStdTableVid(),
                        salaryStdDynamicObject.getLong("frequency.id"));
                    // 频率
                    modelSetValueIfExist(billModel, "dy_frequency",
                        salaryStdDynamicObject.getDynamicObject("frequency"),
                        rowIndex);
                } else if (billEntryRow.getDynamicObject("dy_currency") == null) {
                    // 若期望值的币别为空, 则取表头币别
                    modelSetValueIfExist(billModel, "dy_currency",
                        billModel.getValue("currency"), rowIndex);
                }
                // The coefficient is written whenever the match carries one, even if no standard
                // object was found for the row.
                if (salaryStdMatchResult.getCoefficientVid() != null) {
                    // 取到系数值时，穿透到系数字段
                    logger.info("setStdRelationInfo adjFileNumber = {},"
                            + " stdTableVid = {} , coefficientVid = {}",
                        adjFileDyObj.getString("number"),
                        salaryStdMatchResult.getStdTableVid(),
                        salaryStdMatchResult.getCoefficientVid());
                    modelSetValueIfExist(billModel, "dy_coefficient",
                        salaryStdMatchResult.getCoefficientVid(), rowIndex);
                }
            }
        }
    }

    /**
     * 获取分录行对应的标准匹配结果
     *
     * @param matchStdResult 标准匹配结果
     * @param billEntryRow   分录行
     * @return 匹配结果, 未匹配时返回空结果
     */
    private static SalaryStdMatchResultNew getSalaryStdMatchResult(
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult,
        DynamicObject billEntryRow) {
        // Looks up the match by the row's file id and then its item id. It never returns null: a
        // missing file or item yields a new SalaryStdMatchResultNew, so callers can call its
        // getters without a null check.
        Long adjFileId = billEntryRow.getLong("dy_adjfile.id");
        Map<Long, SalaryStdMatchResultNew> stdMatchResultMap = matchStdResult.get(adjFileId);
        Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
        // The inner map is queried twice; the first call only tests for presence.
        return (stdMatchResultMap != null && stdMatchResultMap.get(standardItemId) != null) ?
            stdMatchResultMap.get(standardItemId) : new SalaryStdMatchResultNew();
    }

    /**
     * 设置档次和等级信息
     *
     * @param rowIndexes        行索引
     * @param billModel         模型
     * @param matchStdResult    薪酬标准匹配结果
     * @param needCheckTableIdChanged 是否需要校验表是否变, 校验的话, 只处理表变过的
     * @return 档次/等级变更过的分录行
     */
    public static int[] setStdGradeRankInfo(int[] rowIndexes, IDataModel billModel,
                                            Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult,
                                            boolean needCheckTableIdChanged) {

        // Collects the indexes of rows that actually got grade and rank data.
        List<Integer> tableIdChangedRow = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // 匹配标准结果
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            Map<Long, List<Long>> rangeResultMap = salaryStdMatchResult.getRangeData();
            boolean needStdGradeRankInfo = true;
            // When checking, the match is compared with the row's current dy_salarystd. The result
            // therefore depends on whether the standard on the row has already been replaced
            // before this call.
            if (needCheckTableIdChanged) {
                // 当前行表是否变化
                boolean stdTableIsChanged = checkStdTableIsChanged(salaryStdMatchResult, billEntryRow);
                // 当前行的表未变化, 不处理
                if (!stdTableIsChanged) {
                    needStdGradeRankInfo = false;
                }
            }
            // Rows with no range data are neither written nor returned, even if their table
            // changed. The range map is stored as JSON in dy_salargrel, and its keys are grade
            // ids, as compareSetNewGradeOrRankId checks grade ids against them.
            if (needStdGradeRankInfo && !MapUtils.isEmpty(rangeResultMap)) {
                // The row counts as changed only when it is about to be written.
                tableIdChangedRow.add(rowIndex);
                // 档次id
                Long gradeId = salaryStdMatchResult.getGradeId();
                modelSetValueIfExist(billModel, "dy_grade", gradeId, rowIndex);
                // 等级id
                Long rankId = salaryStdMatchResult.getRankId();
                modelSetValueIfExist(billModel, "dy_rank", rankId, rowIndex);
                // 是否基于档次等级匹配
                String isMatchGradeRank = salaryStdMatchResult.getIsMatchGradeRank();
                modelSetValueIfExist(billModel, "dy_ismatchgraderank", isMatchGradeRank, rowIndex);
                // 档次等级匹配策略
                String matchStrategy = salaryStdMatchResult.getMatchStrategy();
                modelSetValueIfExist(billModel, "dy_matchstrategy", matchStrategy, rowIndex);
                // 档次等级范围
                modelSetValueIfExist(billModel, "dy_salargrel",
                    JSON.toJSONString(rangeResultMap), rowIndex);
            }
        }
        // Unboxes the collected indexes in the order the rows were visited.
        return tableIdChangedRow.stream().mapToInt(o -> o).toArray();
    }

    /**
     * 设置人员匹配记录的档次等级
     *
     * @param rowIndexes     人员匹配记录
     * @param billModel      模型
     * @param matchStdResult 匹配标准结果
     */
    public static void setPersonMatchRangeInfo(
        int[] rowIndexes, IDataModel billModel,
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // Only the range JSON is refreshed; grade, rank and the match settings are left as they
        // are.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            Map<Long, List<Long>> rangeResultMap = salaryStdMatchResult.getRangeData();
            // An empty or missing range keeps the row's previous dy_salargrel instead of clearing
            // it.
            if (!MapUtils.isEmpty(rangeResultMap)) {
                modelSetValueIfExist(billModel, "dy_salargrel", JSON.toJSONString(rangeResultMap), rowIndex);
            }
        }
    }

    /**
     * 薪酬项目未使用档次/等级时，对档次、等级、档次等级进行锁定处理
     *
     * @param rowIndexes 行索引
     * @param formView   当前视图
     * @param billModel  模型
     */
    public static void setNoSetRankEntryColumnLock(int[] rowIndexes, IFormView formView, IDataModel billModel) {

        // 查询是否使用档次等级
        Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag = getItemUseRankFlag(rowIndexes, billModel);
        // 薪酬项目的档次等级设置锁定
        Map<Integer, Boolean> itemUseRankMap = checkItemUseRank(rowIndexes, billModel, salaryItemUseRankFlag);
        // The use-rank flags are fetched and resolved once for all rows, then each row's grade and
        // rank lock is set from that map.
        for (int rowIndex : rowIndexes) {
            setGradeAndRankColumnLock(formView, billModel, rowIndex, itemUseRankMap);
        }
    }

    /**
     * Decides per row whether the grade and rank cells can be edited, from the bill attribution
     * type, the row's calculation type, its standard and its matching flag.
     */
    private static void setGradeAndRankColumnLock(IFormView formView, IDataModel billModel, int rowIndex, Map<Integer, Boolean> itemUseRankMap) {
        String adjAttributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
        DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
        String calctype = (String) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_calctype", null);
        // 计算方式
        CalcType calcType = CalcType.getByCode(calctype);
        // True only on ADJATTRTYPE bills whose row calculation type is AMOUNT or RATIO. Such rows
        // with a standard match neither branch below, so their grade and rank enable state stays
        // as it was.
        boolean needAmountLinkGradeRankWhenAdj = AdjAttributionType.ADJATTRTYPE.getCode()
            .equals(adjAttributionType) && (CalcType.AMOUNT == calcType || CalcType.RATIO == calcType);
        // A row without a standard locks both grade and rank on every bill type.
        if (salaryStdDyObj == null) {
            // 标准表为空
            setEnable(formView, Boolean.FALSE, rowIndex, "dy_grade");
            setEnable(formView, Boolean.FALSE, rowIndex, "dy_rank");
        } else if (AdjAttributionType.DECATTRTYPE.getCode().equals(adjAttributionType)
            || !needAmountLinkGradeRankWhenAdj) {
            // 用于决策调整审批单 或 调整项中不支持金额/比例基于档次等级匹配
            String isMatchGradeRank = billEntryRow.getString("dy_ismatchgraderank");
            // Grade and rank stay locked unless dy_ismatchgraderank is exactly "1"; null or any
            // other value locks them.
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                setEnable(formView, Boolean.FALSE, rowIndex, "dy_grade");
                setEnable(formView, Boolean.FALSE, rowIndex, "dy_rank");
            } else {
                // With grade/rank matching on, grade is always editable; rank depends on the
                // item's use-rank flag.
                formView.setEnable(Boolean.TRUE, rowIndex, "dy_grade");
                // 当前行的薪酬项目是否启用等级
                boolean userRank = itemUseRankMap.get(rowIndex);
                if (!userRank) {
                    // 薪酬项目未启用等级, 等级禁用
                    setEnable(formView, Boolean.FALSE, rowIndex, "dy_rank");
                } else {
                    setEnable(formView, Boolean.TRUE, rowIndex, "dy_rank");
                }
            }
        }
    }

    /**
     * 校验 当前行的薪酬项目是否启用等级
     *
     * @param rowIndexes          分录行
     * @param billModel           模型
     * @param salaryItemUseRankFlag 薪酬项目使用档次等级标识
     * @return 校验薪酬项目使用是否是档次等级
     */
    public static Map<Integer, Boolean> checkItemUseRank(int[] rowIndexes, IDataModel billModel,
                                                         Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag) {
        // Resolves, for each row, whether its standard item uses rank, from the nested flags of
        // getItemUseRankFlag.
        Map<Integer, Boolean> itemUseRankMap = new HashMap<>(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long stdId = billEntryRow.getLong("dy_salarystd.id");
            long itemId = billEntryRow.getLong("dy_standarditem.id");
            boolean userRank = false;
            // Defaults to false: a row without standard or item, a null flag map, or no flag for
            // the pair all count as not using rank.
            if (stdId > 0 && itemId > 0 && salaryItemUseRankFlag != null) {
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
     * 获取当前薪酬项目是否设置档次等级
     *
     * @param rowIndexes    处理分录行
     * @param billModel     单据模型
     * @return  使用标准对应薪酬项目是否启用档次
     */
    public static Map<Long, Map<Long, Boolean>> getItemUseRankFlag(int[] rowIndexes, IDataModel billModel) {
        // Queries, per salary standard, whether each standard item uses rank.
        SalaryStdApplicationService service = (SalaryStdApplicationService) DomainFactory.getInstance(SalaryStdApplicationService.class);

        // 远程查询
        Map<Long, List<Long>> stdItemMap = Maps.newHashMapWithExpectedSize(rowIndexes.length);
        // Row ids are grouped so one remote call answers all rows.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long stdId = billEntryRow.getLong("dy_salarystd.id");
            long itemId = billEntryRow.getLong("dy_standarditem.id");
            // Rows missing a standard or an item are left out here and later default to false in
            // checkItemUseRank. An item can appear twice for one standard if two rows share it.
            if (stdId > 0 && itemId > 0) {
                List<Long> itemIds = stdItemMap.computeIfAbsent(stdId, v -> Lists.newArrayList());
                itemIds.add(itemId);
            }
        }
        // Result is keyed by standard id, then by item id.
        return service.getSalaryItemUseRankFlag(stdItemMap);
    }

    /**
     * 薪酬项目的发放频率设置锁定
     *
     * @param rowIndexes 行索引
     * @param formView   类型
     * @param billModel  模型
     */
    public static void setFrequencyEntryColumnLock(int[] rowIndexes, IFormView formView, IDataModel billModel) {
        // Frequency is copied from the standard table in setStdRelationInfo, so it is locked
        // whenever the row has a standard and editable when it has none.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
            if (salaryStdDyObj != null) {
                // 设置锁定
                setEnable(formView, Boolean.FALSE, rowIndex, "dy_frequency");
            } else {
                setEnable(formView, Boolean.TRUE, rowIndex, "dy_frequency");
            }
        }
    }

    /**
     * 档次变化 填充数据
     *
     * @param rowIndexes 行索引
     * @param billModel  模型视图
     */
    public static void calcDataWhenGradeChange(int[] rowIndexes, IDataModel billModel) {
        // 档次变化后相关值都清空
        for (int rowIndex : rowIndexes) {
            // Clears every value derived from the previous grade. dy_rank is cleared too, so a
            // rank chosen under the old grade is not kept.
            modelSetValueIfExist(billModel, "dy_intervalmin", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_intervalmax", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_salarypercent", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_salaryseeprate", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_amountlogic", null, rowIndex);
        }
    }

    /**
     * Clears the fields that depend on the row's standard item. The set cleared depends on the
     * bill attribution type.
     */
    public static void clearItemRelateInfo(int[] rowIndexes, IDataModel billModel) {
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        for (int rowIndex : rowIndexes) {
            modelSetValueIfExist(billModel, "dy_salarystd", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_intervalmin", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_intervalmax", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_salarypercent", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_salaryseeprate", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_frequency", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_currency", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_exratevalue", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_quotetype", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_salargrel", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_grade", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_ismatchgraderank", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_matchstrategy", null, rowIndex);
            // DECATTRTYPE bills clear only amount, excess control and over-standard type beyond
            // the common fields.
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_excesscontrol", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_overstandardtype", null, rowIndex);
            } else {
                // Other bill types also clear suggested and actual ranges and amounts, the
                // previous-adjustment fields that setLastAdjInfo fills, the range fields and the
                // item min and max.
                modelSetValueIfExist(billModel, "dy_suggestminrange", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_suggestminamount", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_suggestmaxrange", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_suggestmaxamount", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_actualrange", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_actualamount", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_presalary", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_precurrency", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_presalarypercent", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_presalaryseeprate", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_pregrade", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_prerank", null, rowIndex);
                // 清空改变标准项于是,范围显示字段
                modelSetValueIfExist(billModel, "dy_amountstdrangedisplay", null, rowIndex);
                // 清空改变标准项于是,调薪范围显示字段
                modelSetValueIfExist(billModel, "dy_amountstdrange", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_preamountstdrange", null, rowIndex);
                // 清空调薪前频度
                modelSetValueIfExist(billModel, "dy_prefrequency", null, rowIndex);
                // 加薪范围区间清空
                modelSetValueIfExist(billModel, "dy_itemmin", null, rowIndex);
                // 加薪范围区间清空
                modelSetValueIfExist(billModel, "dy_itemmax", null, rowIndex);
            }
        }

    }

    /**
     * Fills the standard amount and the coefficient-scaled logic amount for each row from results
     * of a prior getStdAmountQueryResult call, using the row's own grade and rank.
     */
    public static void calcAmountByGradeOrRank(int[] rowIndexes, IDataModel billModel, Map<Integer, Boolean> itemUseRankMap,
                                               List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult) {
        // Results are keyed by unionId; if two results share an id, the first one is kept.
        Map<String, StdAmountAndSalaryCountQueryResult> salaryCountQueryResultMap = salaryStdAmountQueryResult.stream().collect(Collectors.toMap(StdAmountAndSalaryCountQueryResult::getUnionId, Function.identity(), (key1, key2) -> key1));
        // 根据职级及rank取对应金额
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            Long gradeId = billEntryRow.getLong("dy_grade.id");
            Long rankId = billEntryRow.getLong("dy_rank.id");
            Long salaryStdId = billEntryRow.getLong("dy_salarystd.id");
            Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
            // Key format standardId_itemId_gradeId_rankId, for example 10_20_30_0 when no rank is
            // set. It has to match the key getStdAmountQueryResult gave the query.
            String unionId = String.format("%s_%s_%s_%s", salaryStdId, standardItemId, gradeId, rankId);
            // Rows without item, standard or grade are skipped. A grade picked from dy_salargrel
            // inside getStdAmountQueryResult is therefore never used by this method, since those
            // rows have grade 0.
            if (standardItemId == 0 || salaryStdId == 0 || gradeId == 0) {
                continue;
            }
            // If the item uses rank but no rank is chosen yet, no amount can be looked up, so
            // every amount-related field is cleared and the row is skipped. The unboxing needs the
            // map to contain every row.
            Boolean rankIsUserSetFlag = itemUseRankMap.get(rowIndex);
            // 如果制定了rank，但是rank为空，则不触发查询标准金额
            if (rankIsUserSetFlag && rankId == 0) {
                modelSetValueIfExist(billModel, "dy_intervalmin", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_intervalmax", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_stdmiddlevalue", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salarypercent", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salaryseeprate", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_amountlogic", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                continue;
            }
            // No result for the key leaves the row's standard amount and logic amount unchanged.
            StdAmountAndSalaryCountQueryResult stdAmountQueryResult = salaryCountQueryResultMap.get(unionId);
            // The standard amount is written even when null; only the logic amount is guarded
            // below.
            if (stdAmountQueryResult != null) {
                BigDecimal standardAmountBD = stdAmountQueryResult.getAmount();
                modelSetValueIfExist(billModel, "dy_stdamount", standardAmountBD, rowIndex);
                BigDecimal coefficientValue = getCoefficientValue(billEntryRow);
                // Example: standard amount 8000 and coefficient 1.2 give a logic amount of 9600.0;
                // with no coefficient the factor is 1 and the logic amount equals the standard
                // amount.
                if (standardAmountBD != null) {
                    modelSetValueIfExist(billModel, "dy_amountlogic", coefficientValue.multiply(standardAmountBD), rowIndex);
                } else {
                    modelSetValueIfExist(billModel, "dy_amountlogic", null, rowIndex);
                }
            }
        }
    }

        /**
         * Builds one amount query per usable row and asks the salary standard service for amounts
         * and interval values in a single call.
         */
        public static List<StdAmountAndSalaryCountQueryResult> getStdAmountQueryResult ( int[] rowIndexes, IDataModel billModel){
            // 获取查询参数，统一查询
            Set<StdAmountQueryParam> salaryStdAmountParams = new HashSet<>(10);
            for (int rowIndex : rowIndexes) {
                DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                Long gradeId = billEntryRow.getLong("dy_grade.id");
                Long rankId = billEntryRow.getLong("dy_rank.id");
                Long salaryStdId = billEntryRow.getLong("dy_salarystd.id");
                Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
                String matchStrategy = billEntryRow.getString("dy_matchstrategy");
                String salaryToGradeAndRankRel = billEntryRow.getString("dy_salargrel");
                // Rows without a standard item or standard produce no query.
                if (standardItemId == 0 || salaryStdId == 0) {
                    continue;
                }
                // With no grade chosen but a stored range, grade and rank are picked from the
                // range by the service according to dy_matchstrategy; a null pick becomes 0.
                if (gradeId == 0 && !Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
                    // 职级为空时，按匹配策略取关系中最大或最小的职级和rankId
                    Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel, new TypeReference<Map<Long, List<Long>>>() {
                    }, Feature.OrderedField);
                    SalaryStdApplicationService userService = DomainFactory.getInstance(SalaryStdApplicationService.class);
                    Pair<Long, Long> minOrMaxGradeAndRankIdFromRel
                            = userService.getMinOrMaxGradeAndRankIdFromRel(rangeData, salaryStdId, matchStrategy);
                    logger.info("getStdAmountQueryResult invoke getMinOrMaxGradeAndRankIdFromRel rowIndex = [{}], rangeData = [{}], salaryStdId = [{}], matchStrategy = [{}], result = [{}]",
                            rowIndex, rangeData, salaryStdId, matchStrategy, minOrMaxGradeAndRankIdFromRel);
                    // The picked grade and rank replace the row's zeros only for building the
                    // query; the row itself is not changed.
                    gradeId = minOrMaxGradeAndRankIdFromRel.getKey() == null ? 0L : minOrMaxGradeAndRankIdFromRel.getKey();
                    rankId = minOrMaxGradeAndRankIdFromRel.getValue() == null ? 0L : minOrMaxGradeAndRankIdFromRel.getValue();
                }
                //唯一id
                String unionId = String.format("%s_%s_%s_%s", salaryStdId, standardItemId, gradeId, rankId);
                // 传入查询标准金额入参
                StdAmountQueryParam stdAmountQueryParam = buildStdAmountQueryParam(gradeId, rankId, salaryStdId, standardItemId, unionId);
                salaryStdAmountParams.add(stdAmountQueryParam);
            }
            // With no usable row the service is not called and an empty list is returned, which
            // callers turn into an empty map.
            if (salaryStdAmountParams.isEmpty()) {
                return Collections.emptyList();
            }
            // The returned results carry the unionId built above, which callers use to match them
            // back to rows.
            SalaryStdApplicationService salaryStdApplicationService = DomainFactory.getInstance(SalaryStdApplicationService.class);
            List<StdAmountAndSalaryCountQueryResult> stdAmountAndSalaryCountQueryResults = salaryStdApplicationService.
                    queryAmountAndSalaryCount(new ArrayList<>(salaryStdAmountParams));
            logger.info("get stdamount Query Result={}", JSON.toJSONString(stdAmountAndSalaryCountQueryResults));
            return stdAmountAndSalaryCountQueryResults;
        }

        /**
         * Decides for each row whether its amount is within the standard, writes
         * dy_overstandardtype and colors that cell. Parameters are built per row, sent in one
         * service call, and the results are written in a second pass.
         */
        public static void setOverStandardType ( int[] rowIndexes, IFormView formView, IDataModel billModel){
            String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
            //获取汇率管理工具
            BillExRateManager rateManager = new BillExRateManager();
            // Exchange table and rate date come from the header and are used for every row.
            long exctableId = formView.getModel().getDataEntity().getLong("exctable.id");
            Date rateDate = formView.getModel().getDataEntity().getDate("exchangeratedate");
            List<StdOverStandardQueryParam> params = new ArrayList<>(10);
            // Set again at the start of each row, so one excluded row does not exclude the rows
            // after it.
            boolean isMatchSetOverStdTypeFlag = true;
            for (int rowIndex : rowIndexes) {
                isMatchSetOverStdTypeFlag = true;
                DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                String excessControl = billEntryRow.getString("dy_excesscontrol");
                // Rows without excess control are skipped entirely: their over-standard type is
                // neither cleared nor recalculated.
                if (StringUtils.isEmpty(excessControl)) {
                    continue;
                }
                DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
                Long adjFileId = billEntryRow.getLong("dy_adjfile.id");
                Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
                long coefficientVid = billEntryRow.getLong("dy_coefficient.id");
                long adjCurrencyId = billEntryRow.getLong("dy_currency.id");
                long stdCurrencyId = 0L;
                // On ADJATTRTYPE bills the standard-side currency is the previous currency when
                // set, otherwise the standard table's currency. All other bills use the standard
                // table's currency.
                if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
                    //调薪获取标准当前币别应该优先取调薪前的币别
                    Long preCurrencyId = (Long) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_precurrency_id", "dy_precurrency");
                    if (preCurrencyId != null && preCurrencyId > 0) {
                        stdCurrencyId = preCurrencyId;
                    } else {
                        stdCurrencyId = billEntryRow.getLong("dy_salarystd.currency.id");
                    }
                } else {
                    stdCurrencyId = billEntryRow.getLong("dy_salarystd.currency.id");
                }
                // The current row amount is the value compared against the standard.
                BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
                String salaryToGradeAndRankRel = billEntryRow.getString("dy_salargrel");
                // DECATTRTYPE rows need a standard and an amount. Other rows also need a non-empty
                // dy_salargrel. Failing rows get their type cleared and no query.
                if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                    if (Objects.isNull(salaryStdDyObj) || amount == null) {
                        //无标准或金额为空，不查询超标
                        modelSetValueIfExist(billModel, "dy_overstandardtype", null, rowIndex);
                        isMatchSetOverStdTypeFlag = false;
                    }
                } else {
                    //无标准或金额为空，不查询超标
                    if (Objects.isNull(salaryStdDyObj) || amount == null
                            // 当标准id不为空时若无法获取到人力对象的职级和职等也是不允许查询超标的
                            || (!Objects.isNull(salaryStdDyObj) && StringUtils.isEmpty(salaryToGradeAndRankRel))) {
                        modelSetValueIfExist(billModel, "dy_overstandardtype", null, rowIndex);
                        isMatchSetOverStdTypeFlag = false;
                    }
                }
                // Only rows that passed the checks above build a query parameter.
                if (isMatchSetOverStdTypeFlag) {
                    //获取汇率并转换
                    ExchangeRateInfo exchangeRate = DecAdjApprGridHelper.getExchangeRate(rateManager, adjCurrencyId, stdCurrencyId, exctableId, rateDate);
                    BigDecimal finalAmountOfStdCurrency = DecAdjApprGridHelper.convertAmountByExrate(exchangeRate, amount, adjCurrencyId, stdCurrencyId);
                    logger.info("set adj cal info rowIndex={}, adjFileId={}, standardItemId={} amount={}, adjCurrencyId={}, stdCurrencyId={}, exchangeRate={}, finalAmountOfStdCurrency={} coefficientVid={}",
                            rowIndex, adjFileId, standardItemId, amount, adjCurrencyId, stdCurrencyId, exchangeRate, finalAmountOfStdCurrency, coefficientVid);
                    // A null converted amount adds no parameter, so the row keeps its current
                    // over-standard type.
                    if (finalAmountOfStdCurrency != null) {
                        // Key fileId_itemId, for example 11_33. The second loop rebuilds the same
                        // key to find this row's result.
                        String unionId = String.format("%s_%s", adjFileId, standardItemId);
                        StdOverStandardQueryParam stdOverStandardQueryParam = new StdOverStandardQueryParam();
                        stdOverStandardQueryParam.setCoefficientId(coefficientVid);
                        // For non-DECATTRTYPE rows dy_salargrel was checked to be non-empty above;
                        // DECATTRTYPE rows were not checked.
                        Map<Long, List<Long>> personRange = JSON.parseObject(salaryToGradeAndRankRel, new TypeReference<Map<Long, List<Long>>>() {
                        }, Feature.OrderedField);
                        stdOverStandardQueryParam.setPersonRange(personRange);
                        stdOverStandardQueryParam.setTabId(salaryStdDyObj.getLong("id"));
                        stdOverStandardQueryParam.setItemId(standardItemId);
                        stdOverStandardQueryParam.setUnionId(unionId);
                        stdOverStandardQueryParam.setAmount(finalAmountOfStdCurrency);
                        params.add(stdOverStandardQueryParam);
                    }
                }
            }
            // The service is called even when params is empty.
            List<StdOverStandardQueryResult> overStandardQueryResults = DomainFactory.getInstance(SalaryStdApplicationService.class).getOverStandardType(params);
            // Collectors.toMap without a merge function throws IllegalStateException if two
            // results share a unionId, for example two rows with the same file and item.
            Map<String, StdOverStandardQueryResult> stdOverStandardQueryResultMap = overStandardQueryResults.stream().collect(Collectors.toMap(StdOverStandardQueryResult::getUnionId, Function.identity()));
            logger.info("stdOverStandardQueryResultMap result is={}", JSON.toJSONString(stdOverStandardQueryResultMap));
            // Second pass writes results; rows without a result keep their value and color.
            for (int rowIndex : rowIndexes) {
                DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                Long adjFileId = billEntryRow.getLong("dy_adjfile.id");
                Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
                String unionId = String.format("%s_%s", adjFileId, standardItemId);
                StdOverStandardQueryResult stdOverStandardQueryResult = stdOverStandardQueryResultMap.get(unionId);
                // The type code and the row's excess control together choose the cell color.
                if (stdOverStandardQueryResult != null) {
                    String overStandardType = stdOverStandardQueryResult.getOverStandardTypeEnum().getCode();
                    modelSetValueIfExist(billModel, "dy_overstandardtype", overStandardType, rowIndex);
                    String excessControl = billEntryRow.getString("dy_excesscontrol");
                    setColor(formView, rowIndex, excessControl, overStandardType);
                }
            }
        }

        /**
         * Reapplies over-standard colors from values already stored on the rows, without a service
         * call.
         */
        public static void setOverStdTypeColumnColor ( int[] rowIndexs, IFormView formView, IDataModel billModel){
            for (int rowIndex : rowIndexs) {
                DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                String excessControl = billEntryRow.getString("dy_excesscontrol");
                DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
                String overStandardType = billEntryRow.getString("dy_overstandardtype");
                // Rows without a standard or an excess control get no color.
                if (!Objects.isNull(salaryStdDyObj) && StringUtils.isNotEmpty(excessControl)) {
                    setColor(formView, rowIndex, excessControl, overStandardType);
                }
            }
        }

        /**
         * Within-limit rows are shown in #000000. Any other type is shown in #FF0000 when excess
         * control is CANNOT_EXCCONTROL and in #FC8555 for any other control value.
         */
        private static void setColor (IFormView formView,int rowIndex, String excessControl, String overStandardType){
            List<CellStyle> cellStyleList = null;
            IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
            // Only the color differs between the two branches; both treat WITHIN_LIMIT the same
            // way.
            if (ExcessControlEnum.CANNOT_EXCCONTROL.getCode().equals(excessControl)) {
                if (OverStandardTypeEnum.WITHIN_LIMIT.getCode().equals(overStandardType)) {
                    cellStyleList = setCellStyles(rowIndex, "#000000");
                } else {
                    cellStyleList = setCellStyles(rowIndex, "#FF0000");
                }
            } else {
                if (OverStandardTypeEnum.WITHIN_LIMIT.getCode().equals(overStandardType)) {
                    cellStyleList = setCellStyles(rowIndex, "#000000");
                } else {
                    cellStyleList = setCellStyles(rowIndex, "#FC8555");
                }
            }
            // The style is sent to the client grid adjapprdetailentry through the view's client
            // proxy.
            ClientActions.createCellStyle().addAll(cellStyleList)
                    .invokeControlMethod(proxy, "adjapprdetailentry");
        }

        /**
         * Builds a one-element list styling only the dy_overstandardtype cell of the given row
         * with the given foreground color.
         */
        private static List<CellStyle> setCellStyles ( int rowIndex, String colorCode){
            List<CellStyle> cellStyleList = new ArrayList<>();
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(rowIndex);
            cellStyle.setFieldKey("dy_overstandardtype");
            cellStyle.setForeColor(colorCode);
            cellStyleList.add(cellStyle);
            return cellStyleList;
        }

        /**
         * 展示人数
         */
        public static void showPersonNumber (IFormView billView){
            // The person count comes from DecAdjApprGridHelper by the bill's primary key, not from
            // the rows loaded in the model.
            IDataModel billModel = billView.getModel();
            Object pkValue = billModel.getDataEntity().getPkValue();
            // The primary key is cast to Long before the count is requested.
            int adjApprPersonCount = DecAdjApprGridHelper.getAdjApprPersonCount((Long) pkValue);
            Label personNum = (Label) billView.getControl("personnum");
            personNum.setText(String.valueOf(adjApprPersonCount));
            // The count is also stored in the header field totalperson, alongside the label text.
            billView.getModel().getDataEntity(true).set("totalperson", adjApprPersonCount);
            // Refreshes statisticpanel so the new label and total appear on the page.
            billView.updateView("statisticpanel");
        }

        /**
         * 展示金额
         */
        public static void formatAmountResult (IFormView billView){
            // Computes the per currency and frequency totals over the bill and shows them in the
            // adjtotalamount label.
            IDataModel billModel = billView.getModel();
            //获取金额结果
            Map<String, BigDecimal> amountResultMap = DecAdjApprGridHelper.getAmountResultList(billModel);
            //格式化展示
            List<String> amountResultList = DecAdjApprGridHelper.getFormatAmountResult(amountResultMap, billModel);
            // The formatted groups are sorted as strings and then joined with "+", so several
            // currency/frequency groups appear in one label text.
            Collections.sort(amountResultList);
            Label totalAmount = (Label) billView.getControl("adjtotalamount");
            // No groups shows "0" instead of an empty label.
            if (CollectionUtils.isEmpty(amountResultList)) {
                totalAmount.setText("0");
            } else {
                totalAmount.setText(StringUtils.join(amountResultList.toArray(), "+"));
            }
            // After the refresh, the raw totals are cached under "amountResultMap" as JSON keyed
            // currencyId_frequencyId; updateFormatAmountResult later adjusts these cached totals
            // instead of recomputing them.
            billView.updateView("statisticpanel");
            //缓存金额结果
            billView.getPageCache().put("amountResultMap", JSON.toJSONString(amountResultMap));
        }

    /**
     * 获取并计算币别换算
     * @param rowIndexes    行索引
     * @param model         模型
     * @param invokeType    调用类型
     */
    public static void calcDecAdjFinalAmount(int[] rowIndexes, IDataModel model, String invokeType) {
        // Turns each row's logic amount, held in the standard currency, into the row-currency
        // final amount dy_amount.
        DynamicObject billEntity = model.getDataEntity(true);
        // One rate manager serves every row of the call.
        BillExRateManager rateManager = new BillExRateManager();
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);
            DynamicObject salaryStdDynamicObject = billEntryRow.getDynamicObject("dy_salarystd");
            // Rows without a standard keep their current amount.
            if (salaryStdDynamicObject == null) {
                continue;
            }
            BigDecimal logicAmount = billEntryRow.getBigDecimal(DecAdjApprCreateGridHelper.buildKey(DecAdjApprConstants.KEY_AMOUNTLOGIC));
            BigDecimal finalAmount = null;
            // A null logic amount leaves finalAmount null, so dy_amount is cleared below unless
            // importing.
            if (logicAmount != null) {
                // 薪资标准法币依据 币别
                long stdCurrency = salaryStdDynamicObject.getLong("currency.id");
                long decCurrency = billEntryRow.getLong("dy_currency.id");

                int decCurrencyScale = billEntryRow.getInt("dy_currency.amtprecision");
                // Same currency: the logic amount is used unchanged and any stored rate is
                // cleared.
                if (stdCurrency == decCurrency) {
                    finalAmount = logicAmount;
                    modelSetValueIfExist(model, "dy_exratevalue", null, rowIndex);
                } else if (stdCurrency > 0 && decCurrency > 0) {
                    long exctableId = billEntity.getLong("exctable.id");
                    Date rateDate = billEntity.getDate("exchangeratedate");

                    // A rate is looked up only with both currencies, an exchange table and a rate
                    // date; otherwise no lookup happens and the rate already on the row is used.
                    if (decCurrency > 0 && stdCurrency > 0 && exctableId > 0 && rateDate != null) {
                        // The key goes from the row currency to the standard currency with the
                        // rate date in milliseconds.
                        ExRateKey exrateKey = new ExRateKey(decCurrency, stdCurrency, rateDate.getTime(), exctableId);
                        ExchangeRateInfo exrateInfo = rateManager.getExRate(exrateKey);
                        if (exrateInfo != null) {
                            // 设置汇率相关字段
                            Boolean quoteType = exrateInfo.getQuoteType();
                            BigDecimal exchangeRate = exrateInfo.getExchangeRate();
                            if (exchangeRate != null && model != null) {
                                modelSetValueIfExist(model, "dy_exratevalue", exchangeRate, rowIndex);
                                modelSetValueIfExist(model, "dy_quotetype", quoteType, rowIndex);
                            }
                        } else if (model != null) {
                            modelSetValueIfExist(model, "dy_exratevalue", null, rowIndex);
                        }
                    }

                    // The rate and quote type are read back from the row after the lookup, so a
                    // row whose lookup was skipped uses its stored rate.
                    BigDecimal exrateValue = billEntryRow.getBigDecimal("dy_exratevalue");
                    boolean quoteType = billEntryRow.getBoolean("dy_quotetype");

                    // 未获得汇率时结果为空
                    if (exrateValue != null && exrateValue.compareTo(BigDecimal.ZERO) != 0) {
                        if (quoteType) {
                            // 间接标价法 除法
                            BigDecimal exrateCurrent = logicAmount.divide(exrateValue, decCurrencyScale, BigDecimal.ROUND_HALF_UP);
                            finalAmount = exrateCurrent;
                        } else {
                            // 直接标价法 乘法
                            BigDecimal exrateCurrent = (logicAmount.multiply(exrateValue)).setScale(decCurrencyScale, BigDecimal.ROUND_HALF_UP);
                            finalAmount = exrateCurrent;
                        }
                    }
                }
            }

            //如果invokeType是导入则不需要修改实际金额
            if (StringUtils.isNotBlank(invokeType) && "decEntryImport".equals(invokeType)) {
                // On import only this row's dy_amount write is skipped. Later rows in rowIndexes
                // are still visited.
                continue;
            }
            modelSetValueIfExist(model, "dy_amount", finalAmount, rowIndex);
        }

    }

    /**
     * 获取结果数据集上翻和下翻值设置
     * @param rowIndexes
     * @param model
     */
    public static void setCalcFieldAfter(int[] rowIndexes, IDataModel model) {
        // These are assigned and written per row; no value is written for a row without a query
        // result.
        BigDecimal salaryPercent = null;
        BigDecimal salarySeeprate = null;
        BigDecimal stdIntervalMin = null;
        BigDecimal stdIntervalMax = null;
        BigDecimal stdMiddleValue = null;

        // The exchange table and rate date are taken once from the header.
        DynamicObject billEntity = model.getDataEntity(true);
        BillExRateManager rateManager = new BillExRateManager();
        long exctableId = billEntity.getLong("exctable.id");
        Date rateDate = billEntity.getDate("exchangeratedate");

        // One batch query supplies grade interval values for all rows.
        List<StdAmountAndSalaryCountQueryResult> stdAmountAndSalaryCountQueryResult = getStdAmountQueryResult(rowIndexes, model);

        // On duplicate unionIds the first result is kept.
        Map<String, StdAmountAndSalaryCountQueryResult> salaryCountQueryResultMap = stdAmountAndSalaryCountQueryResult.stream().collect(Collectors.toMap(StdAmountAndSalaryCountQueryResult::getUnionId, Function.identity(), (key1, key2) -> key1));

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);

            long currencyId = billEntryRow.getLong("dy_currency.id");
            long stdCurrencyId = billEntryRow.getLong("dy_salarystd.currency.id");

            // 人员当前信息
            Long gradeId= (Long)DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_grade.id", "dy_grade");
            // Grade and rank fall back to 0 when the helper returns null.
            gradeId = null == gradeId ? 0L:gradeId;
            Long rankId=(Long)DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_rank.id", "dy_rank");
            rankId = null == rankId ? 0L:rankId;

            Long salaryStdId = billEntryRow.getLong("dy_salarystd.id");
            Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
            String matchStrategy = billEntryRow.getString("dy_matchstrategy");
            String personRange = billEntryRow.getString("dy_salargrel");
            // Rows without a standard or item are skipped.
            if(standardItemId==0||salaryStdId==0){
                continue;
            }
            // With no grade but a stored range, grade and rank are picked from the range the same
            // way getStdAmountQueryResult picks them, so the key below finds the matching result.
            if (gradeId == 0 && !Strings.isNullOrEmpty(personRange)) {
                //如果当前人员没有设置职等职级而职等职级关系不为空
                Map<Long, List<Long>> rangeData = JSON.parseObject(personRange, new TypeReference<Map<Long, List<Long>>>() {
                }, Feature.OrderedField);

                //按匹配策略从职等职级关系中取职等职级
                SalaryStdApplicationService salaryStdApplicationService = (SalaryStdApplicationService) DomainFactory.getInstance(SalaryStdApplicationService.class);
                Pair<Long, Long> minOrMaxGradeAndRankIdFromRel = salaryStdApplicationService.getMinOrMaxGradeAndRankIdFromRel(rangeData, salaryStdId, matchStrategy);
                logger.info("setCalcFieldAfter invoke getMinOrMaxGradeAndRankIdFromRel rowIndex = [{}], rangeData = [{}], salaryStdId = [{}], matchStrategy = [{}], result = [{}]"
                        ,rowIndex
                        ,rangeData
                        ,salaryStdId
                        ,matchStrategy
                        ,minOrMaxGradeAndRankIdFromRel);
                gradeId = null== minOrMaxGradeAndRankIdFromRel.getKey()?0L: minOrMaxGradeAndRankIdFromRel.getKey();
                rankId = null == minOrMaxGradeAndRankIdFromRel.getValue()?0L: minOrMaxGradeAndRankIdFromRel.getValue();
            }


            // Key standardId_itemId_gradeId_rankId, for example 10_20_30_40.
            String unionId = String.format("%s_%s_%s_%s",salaryStdId,standardItemId,gradeId,rankId);
            //注意：查询薪资标准下翻及上翻值币别为薪资标准币别，表单计算用定调薪审批单币别依据
            StdAmountAndSalaryCountQueryResult stdAmountQueryResult = salaryCountQueryResultMap.get(unionId);
            // No result for the key leaves rates and intervals on the row unchanged.
            if(stdAmountQueryResult != null) {
                BigDecimal intervalMin = stdAmountQueryResult.getGradeMinAmount();
                BigDecimal intervalMax = stdAmountQueryResult.getGradeMaxAmount();
                BigDecimal middleValue = stdAmountQueryResult.getGradeMiddleAmount();

                // 最新金额，用来计算率值的
                BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");

                BigDecimal coefficientValue = getCoefficientValue(billEntryRow);

                // Missing interval values become zero. Present ones are converted from the
                // standard currency into the row currency, using the row amount and the header
                // rate settings.
                stdIntervalMin = intervalMin == null ? BigDecimal.ZERO :
                        DecAdjApprGridHelper.convertAmountByExrate(rateManager, intervalMin, amount, stdCurrencyId, currencyId, exctableId, rateDate, true);
                stdIntervalMax = intervalMax == null ? BigDecimal.ZERO :
                        DecAdjApprGridHelper.convertAmountByExrate(rateManager, intervalMax, amount, stdCurrencyId, currencyId, exctableId, rateDate, true);
                stdMiddleValue = middleValue == null ? BigDecimal.ZERO :
                        DecAdjApprGridHelper.convertAmountByExrate(rateManager, middleValue, amount, stdCurrencyId, currencyId, exctableId, rateDate, true);

                // The ratio uses the converted middle value and the permeability uses the
                // converted min and max, each with the coefficient, as computed by
                // SalaryStdCalculateHelper.
                salaryPercent = SalaryStdCalculateHelper.calcSalaryRatioNew(amount, stdMiddleValue, coefficientValue);
                salarySeeprate = SalaryStdCalculateHelper.calcSalaryPermeability(amount, stdIntervalMin, stdIntervalMax, coefficientValue);

                logger.info("adjentry cal stdIntervalMin={}, stdIntervalMax={}, salaryPercent={}, salarySeeprate={}, stdMiddleValue={}",
                        stdIntervalMin, stdIntervalMax, salaryPercent, salarySeeprate, stdMiddleValue);

                //设置率值，上翻及下翻值
                modelSetValueIfExist(model, "dy_salarypercent", salaryPercent, rowIndex);
                modelSetValueIfExist(model, "dy_salaryseeprate", salarySeeprate, rowIndex);
                modelSetValueIfExist(model, "dy_intervalmin", stdIntervalMin, rowIndex);
                modelSetValueIfExist(model, "dy_intervalmax", stdIntervalMax, rowIndex);
                modelSetValueIfExist(model, "dy_stdmiddlevalue", stdMiddleValue, rowIndex);
            }
        }
    }


    /**
     * 构建查询参数
     * @param gradeId 职等
     * @param rankId 职级
     * @param salaryStdId 薪资标准
     * @param standardItemId 标准项
     * @param unionId 信息唯一id
     * @return 查询参数
     */
    private static StdAmountQueryParam buildStdAmountQueryParam(Long gradeId,Long rankId,Long salaryStdId,Long standardItemId,String unionId){
        // The unionId travels with the query so each result can be matched back to its row.
        StdAmountQueryParam stdAmountQueryParam = new StdAmountQueryParam();
        stdAmountQueryParam.setGradeId(gradeId);
        stdAmountQueryParam.setRankId(rankId);
        stdAmountQueryParam.setStdTabId(salaryStdId);
        stdAmountQueryParam.setItemId(standardItemId);
        stdAmountQueryParam.setUnionId(unionId);
        return stdAmountQueryParam;
    }



    /**
     * 获取系数值
     *
     * @param row    单据体行
     */
    private static BigDecimal getCoefficientValue(DynamicObject row) {

        // Reads the multiplier applied to standard amounts and to the ratio and permeability
        // calculations.
        DynamicObject coefficientDyobj = row.getDynamicObject("dy_coefficient");

        // Defaults to 1 when the row has no coefficient, so multiplying by it leaves an amount
        // unchanged.
        BigDecimal coefficientvalue = BigDecimal.ONE;

        if (!SWCBaseUtils.isEmpty(coefficientDyobj)) {
            coefficientvalue = coefficientDyobj.getBigDecimal("coefficientvalue");
        }

        return coefficientvalue;
    }

    /**
     * 根据计算类型，设置字段动态管控
     *
     * @param model    定调薪审批单数据模型
     * @param view     视图
     */
    public static void setFieldEnableWithCalcType(int[] rowIndexes, IDataModel model, IFormView view) {
        // Each calculation type enables its own field group and disables the other two. A row
        // whose type is none of RATIO, AMOUNT or GRADE_RANK is left as it was.
        for (int index : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", index);
            CalcType calctype = CalcType.getByCode(billEntryRow.getString("dy_calctype"));

            // RATIO rows edit ranges, AMOUNT rows edit amounts, GRADE_RANK rows edit grade and
            // rank.
            if (CalcType.RATIO == calctype) {
                // 设置操作列表行的可编辑性，启用比率、率值区间、实际上调幅度行
                setEnable(view, Boolean.TRUE, index, ratioEnableFields.toArray(new String[0]));
                // 设置操作列表行的可编辑性，禁用金额类型行
                setEnable(view, Boolean.FALSE, index, amountEnableFields.toArray(new String[0]));
                //禁用职等职级行
                setEnable(view, Boolean.FALSE, index, enableFields.toArray(new String[0]));
            } else if (CalcType.AMOUNT == calctype) {
                // 设置操作列表行的可编辑性，启用金额类型行
                setEnable(view, Boolean.TRUE, index, amountEnableFields.toArray(new String[0]));
                // 设置操作列表行的可编辑性，禁用比率、率值区间、实际上调幅度行
                setEnable(view, Boolean.FALSE, index, ratioEnableFields.toArray(new String[0]));
                //禁用职等职级行
                setEnable(view, Boolean.FALSE, index, enableFields.toArray(new String[0]));
            } else if (CalcType.GRADE_RANK == calctype) {
                // 设置操作列表行的可编辑性，启用职等职级行
                setEnable(view, Boolean.TRUE, index, enableFields.toArray(new String[0]));
                // 设置操作列表行的可编辑性，禁用比率、率值区间、实际上调幅度行
                setEnable(view, Boolean.FALSE, index, ratioEnableFields.toArray(new String[0]));
                // 设置操作列表行的可编辑性，禁用金额类型行
                setEnable(view, Boolean.FALSE, index, amountEnableFields.toArray(new String[0]));

            }
        }
    }

    /**
     * 设置表格行的可编辑性
     * @param view 视图
     * @param rangeEnableFields 范围可编辑字段
     * @param amountEnableFields 金额可编辑字段
     * @param model
     */
    public static void setFieldEnableWithCalcType(int[] rowIndexes, List<String> rangeEnableFields, List<String> amountEnableFields, IDataModel model, IFormView view) {
        // Like the overload above, but with caller-given range and amount field lists; grade and
        // rank still use enableFields.
        for (int index : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", index);
            CalcType calctype = CalcType.getByCode(billEntryRow.getString("dy_calctype"));

            // Only RATIO and AMOUNT are handled here, so GRADE_RANK rows keep their enable state.
            if (CalcType.RATIO == calctype) {
                // 设置操作列表行的可编辑性，启用比率、率值区间、实际上调幅度行
                setEnable(view, Boolean.TRUE, index, rangeEnableFields.toArray(new String[0]));
                // 设置操作列表行的可编辑性，禁用金额类型行
                setEnable(view, Boolean.FALSE, index, amountEnableFields.toArray(new String[0]));
                //禁用职等职级行
                setEnable(view, Boolean.FALSE, index, enableFields.toArray(new String[0]));
            } else if (CalcType.AMOUNT == calctype) {
                // 设置操作列表行的可编辑性，启用金额类型行
                setEnable(view, Boolean.TRUE, index, amountEnableFields.toArray(new String[0]));
                // 设置操作列表行的可编辑性，禁用比率、率值区间、实际上调幅度行
                setEnable(view, Boolean.FALSE, index, rangeEnableFields.toArray(new String[0]));
                //禁用职等职级行
                setEnable(view, Boolean.FALSE, index, enableFields.toArray(new String[0]));
            }
        }
    }

    /**
     * 设置上次调薪信息
     * @param rowIndexes
     * @param billModel
     */
    public static void setLastAdjInfo(int[] rowIndexes, IDataModel billModel) {
        // Collects item ids per file for the service call.
        Map<Long, List<Long>> fileItemListMap = getFileItemMap(rowIndexes, billModel);
        Map<Long, Set<Long>> fileItemSetMap = Maps.newHashMapWithExpectedSize(fileItemListMap.size());
        // Each list becomes a set, dropping duplicate item ids.
        for (Map.Entry<Long, List<Long>> entry : fileItemListMap.entrySet()) {
            fileItemSetMap.put(entry.getKey(), Sets.newHashSet(entry.getValue()));
        }

        // The service returns, per file and item, the latest adjustment record loaded with only
        // the listed fields.
        AdjFileApplicationService service = (AdjFileApplicationService)DomainFactory.getInstance(AdjFileApplicationService.class);
        // key1：调薪档案；key2：标准项目；value：该标准项目最近一次定调薪记录
        Map<Long, Map<Long, DynamicObject>> latestDecAdjSalary = service.getLatestDecAdjSalary(
                "id,standarditem.id,salaryadjfile.id,datastatus,enable,bsed,salarystd,grade,rank,currency,amount,frequency,salarypercent,salaryseeprate,amountstdrange", fileItemSetMap);
        // Logs the request and the number of files returned.
        logger.info("get last adj info, fileItemSetMap={}, latestDecAdjSalary size={}", JSON.toJSONString(fileItemSetMap), latestDecAdjSalary.size());

        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long fileId = rowEntity.getLong("dy_adjfile.id");
            long itemId = rowEntity.getLong("dy_standarditem.id");
            Map<Long, DynamicObject> itemLastSalaryObjs = latestDecAdjSalary.get(fileId);
            // Rows without a file, or whose file has no records, are skipped and keep their
            // previous-adjustment fields.
            if (fileId <= 0 || itemLastSalaryObjs == null) {
                continue;
            }

            DynamicObject lastSalaryObj = itemLastSalaryObjs.get(itemId);
            // Rows without an item, or without a record for this item, are skipped too.
            if (itemId <= 0 || lastSalaryObj == null) {
                continue;
            }

            // Copies standard, grade, rank, currency, amount, frequency, ratio, permeability and
            // range text into the dy_pre fields that the range and amount calculations read.
            modelSetValueIfExist(billModel, "dy_presalarystd", lastSalaryObj.getDynamicObject("salarystd"), rowIndex);
            modelSetValueIfExist(billModel, "dy_pregrade", lastSalaryObj.getDynamicObject("grade"), rowIndex);
            modelSetValueIfExist(billModel, "dy_prerank", lastSalaryObj.getDynamicObject("rank"), rowIndex);
            modelSetValueIfExist(billModel, "dy_precurrency", lastSalaryObj.getDynamicObject("currency"), rowIndex);
            modelSetValueIfExist(billModel, "dy_presalary", lastSalaryObj.getBigDecimal("amount"), rowIndex);
            modelSetValueIfExist(billModel, "dy_prefrequency", lastSalaryObj.getDynamicObject("frequency"), rowIndex);
            modelSetValueIfExist(billModel, "dy_presalarypercent", lastSalaryObj.getBigDecimal("salarypercent"), rowIndex);
            modelSetValueIfExist(billModel, "dy_presalaryseeprate", lastSalaryObj.getBigDecimal("salaryseeprate"), rowIndex);
            modelSetValueIfExist(billModel, "dy_preamountstdrange", lastSalaryObj.getString("amountstdrange"), rowIndex);
        }
    }

    /**
     * 判断字段存在后再进行属性set
     *
     * @param billModel 表模型
     * @param key       键
     * @param value     值
     * @param rowIndex  行索引
     */
    public static void modelSetValueIfExist(IDataModel billModel, final String key, final Object value, final int rowIndex) {
        // Every entry write in this class goes through here except the rate fields set directly in
        // getCalPresalary.
        DynamicObjectValueHelper.modelSetValueIfExist(billModel, key, value, rowIndex);
    }

    /**
     * A page counts as an approval page when its show parameters carry any processDefinitionId
     * custom parameter.
     */
    public static boolean isAuditView(FormShowParameter parameter) {
        // 带有流程定义id即为审批页面
        Object processParam = parameter.getCustomParam("processDefinitionId");
        return processParam != null;
    }

    /**
     * 在操作之后的通用重新计算
     *
     * @param rowIndexes 需要重算的明细行号
     * @param billModel 单据模型
     */
    public static void setAdjCalcFieldAfter(int[] rowIndexes, IDataModel billModel) {
        // Recalculates grade, rank, intervals, ratio and permeability from the row amounts after
        // an operation.
        DynamicObject billData = billModel.getDataEntity(true);
        DynamicObjectCollection adjDetailRows = billModel.getEntryEntity("adjapprdetailentry");
        // An empty entry returns before any service call.
        if (CollectionUtils.isEmpty(adjDetailRows)) {
            return;
        }
        // Header exchange table and rate date serve both passes.
        BillExRateManager billExRateManager = new BillExRateManager();
        long exctableId = billData.getLong("exctable.id");
        Date rateDate = billData.getDate("exchangeratedate");
        List<SalaryCountAmountMatchParam> salaryCountAmountMatchParamList = new ArrayList<>(10);
        SalaryCountAmountMatchParam salaryCountAmountMatchParam = null;
        for (int index : rowIndexes) {
            // A new parameter is created for each row; a skipped row simply leaves its parameter
            // out of the list.
            salaryCountAmountMatchParam = new SalaryCountAmountMatchParam();
            DynamicObject row = billModel.getEntryRowEntity("adjapprdetailentry", index);
            long adjFileId = row.getLong("dy_adjfile.id");
            long stdItemId = row.getLong("dy_standarditem.id");
            long coefficientVid = row.getLong("dy_coefficient.id");
            long salaryStdId = row.getLong("dy_salarystd.id");
            long adjCurrencyId = row.getLong("dy_currency.id");
            String matchStrategy = row.getString("dy_matchstrategy");
            String isMatchGradeRank = row.getString("dy_ismatchgraderank");
            Map<Long, List<Long>> gradeRankInfo = null;
            long standardCurrencyId = row.getLong("dy_salarystd.currency.id");
            // When the row type has dy_salargrel, a blank range skips the row in this pass; when
            // it lacks that field, gradeRankInfo stays null.
            if (row.getDataEntityType().getProperties().containsKey("dy_salargrel")) {
                String dySalarygrel = row.getString("dy_salargrel");
                if (StringUtils.isBlank(dySalarygrel)) {
                    // 按照金额匹配， dy_salargrel关联信息为空,跳过该行
                    continue;
                }
                gradeRankInfo = JSON.parseObject(dySalarygrel, new TypeReference<Map<Long, List<Long>>>() { },
                    Feature.OrderedField);
            }
            // The row amount is converted from the row currency into the standard currency before
            // matching.
            BigDecimal finalAmount = row.getBigDecimal("dy_amount");
            ExchangeRateInfo rateInfo =
                DecAdjApprGridHelper.getExchangeRate(billExRateManager, adjCurrencyId, standardCurrencyId, exctableId, rateDate);
            finalAmount =
                DecAdjApprGridHelper.convertAmountByExrate(rateInfo, finalAmount, adjCurrencyId, standardCurrencyId);
            // Rows without a converted amount, standard or item send no parameter and therefore
            // get no result in the second pass.
            if (finalAmount == null || salaryStdId <= 0 || stdItemId <= 0) {
                continue;
            }
            salaryCountAmountMatchParam.setStdTableId(salaryStdId);
            salaryCountAmountMatchParam.setItemId(stdItemId);
            salaryCountAmountMatchParam.setCoeficientVid(coefficientVid);
            salaryCountAmountMatchParam.setAmount(finalAmount);
            // Key fileId_itemId, for example 11_33; the second pass rebuilds it to find the row's
            // result.
            salaryCountAmountMatchParam.setUnionId(String.format("%s_%s", adjFileId, stdItemId));
            // 是否匹配职级
            salaryCountAmountMatchParam.setisMatchGradeRank(isMatchGradeRank);
            // 匹配策略
            salaryCountAmountMatchParam.setMatchStrategy(matchStrategy);
            if (gradeRankInfo != null) {
                // 按照金额匹配时,用来匹配标准表
                salaryCountAmountMatchParam.setGradeRankInfo(gradeRankInfo);
            }
            salaryCountAmountMatchParamList.add(salaryCountAmountMatchParam);
        }
        // One service call matches all parameters against the table ranges.
        SalaryStdApplicationService standardItemService =
            DomainFactory.getInstance(SalaryStdApplicationService.class);
        // 获取匹配结果
        List<SalaryCountAmountMatchResult> results =
            standardItemService.matchTableRangeBySalaryCountOrAmount(salaryCountAmountMatchParamList);
        logger.info("salary count amount match params={}, results={}",
            JSON.toJSONString(salaryCountAmountMatchParamList), JSON.toJSONString(results));
        // Collectors.toMap without a merge function throws IllegalStateException if two results
        // share a unionId.
        Map<String, SalaryCountAmountMatchResult> resultsMap =
            results.stream().collect(Collectors.toMap(SalaryCountAmountMatchResult::getUnionId, Function.identity()));
        Map<Long, List<Pair<Long, Long>>> amountStdRangeMatchMap = new HashMap<>(16);
        List<Pair<Long, Long>> positionInfoOfNotUseRankList = new ArrayList<>(16);
        // 把本次请求的结果，抽取出来
        resultsMap.values().stream().forEach(item -> {
            if (item.isItemUseRank()) {
                Map<Long, List<Pair<Long, Long>>> positionInfo = item.getPositionInfo();
                for (Map.Entry<Long, List<Pair<Long, Long>>> entry : positionInfo.entrySet()) {
                    Long key = entry.getKey();
                    List<Pair<Long, Long>> rankList =
                        amountStdRangeMatchMap.computeIfAbsent(key, k -> Lists.newArrayList());
                    rankList.addAll(entry.getValue());
                }
            } else {
                positionInfoOfNotUseRankList.addAll(item.getPositionInfoOfNotUseRank());
            }

        });
        // Built once from the merged results and reused for every row's display name.
        GradeAndRankNameEntity gradeAndRankNameEntity =
            DecAdjApprGridHelper.getMatchGradeAndRankNameEntity(amountStdRangeMatchMap, positionInfoOfNotUseRankList);
        // Second pass visits every row, including rows skipped in the first pass.
        for (int index : rowIndexes) {
            DynamicObject row = billModel.getEntryRowEntity("adjapprdetailentry", index);
            long adjFileId = row.getLong("dy_adjfile.id");
            long stdItemId = row.getLong("dy_standarditem.id");
            String calcTypeCode = row.getString("dy_calctype");
            CalcType calcType = CalcType.getByCode(calcTypeCode);
            // Only AMOUNT and RATIO rows take grade, rank and intervals from the amount match;
            // other rows keep their grade and current interval values.
            boolean needCalcGradeRankByAmount =
                (calcType != null && (calcType == CalcType.AMOUNT || calcType == CalcType.RATIO));
            String unionId = String.format("%s_%s", adjFileId, stdItemId);
            long adjCurrencyId = row.getLong("dy_currency.id");
            long standardCurrencyId = row.getLong("dy_salarystd.currency.id");
            BigDecimal finalAmount = row.getBigDecimal("dy_amount");
            BigDecimal coefficientValue = getCoefficientValue(row);
            SalaryCountAmountMatchResult result = resultsMap.get(unionId);
            // gradeId starts null for AMOUNT and RATIO rows and stays null when there is no
            // result, which clears ratio and permeability at the end.
            Long gradeId = needCalcGradeRankByAmount ? null : row.getLong("dy_grade.id");
            Long rankId = null;
            // Current interval values are read so that rows of other calculation types recompute
            // their rates from them.
            BigDecimal intervalMin = (BigDecimal)DynamicObjectValueHelper.modelGetValueIfExist(billModel, "dy_intervalmin", index, "dy_intervalmin");
            BigDecimal intervalMax = (BigDecimal)DynamicObjectValueHelper.modelGetValueIfExist(billModel, "dy_intervalmax", index, "dy_intervalmax");
            BigDecimal stdMiddleValue = (BigDecimal)DynamicObjectValueHelper.modelGetValueIfExist(billModel, "dy_stdmiddlevalue", index, "dy_stdmiddlevalue");
            String amountStdRangeDisplayName = null;
            String amountstdrange = null;
            // AMOUNT and RATIO rows have their grade, rank, intervals and range fields rewritten,
            // with null where nothing matched.
            if (needCalcGradeRankByAmount) {
                // 这三项需要置为空
                intervalMin = null;
                intervalMax = null;
                stdMiddleValue = null;
                if (result != null) {
                    // 最终使用的key为官等、value为list<岗位(key为启用rank,否则key是深浅配档职级ID)是本次实际匹配上的>
                    Map<Long, List<Pair<Long, Long>>> amountStdRangeMap = null;
                    List<Pair<Long, Long>> amountStdNoUseRangeList = null;
                    Map<Long, List<Pair<Long, Long>>> positionInfo1 = result.getPositionInfo();

                    List<Pair<Long, Long>> positionInfoOfNotUseRank = result.getPositionInfoOfNotUseRank();
                    gradeId = result.getGradeId();
                    rankId = result.getRankId();
                    // For items using rank, grades having a pair with a zero id are dropped, and
                    // the rest are sorted by grade id ascending into a LinkedHashMap so the
                    // display name lists grades in that order.
                    if (result.isItemUseRank() && MapUtils.isNotEmpty(positionInfo1)) {
                        amountStdRangeMap = getAmountStdRange(positionInfo1);
                        if (MapUtils.isNotEmpty(amountStdRangeMap)) {
                            // 按照官等ID升序排序后的Map，作为中间参数
                            amountStdRangeMap = amountStdRangeMap.entrySet().stream()
                                .sorted(Map.Entry.comparingByKey())
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
                            amountStdRangeDisplayName =
                                DecAdjApprGridHelper.buildMatchGradeAndRankRangeDisplayName(amountStdRangeMap, gradeAndRankNameEntity);
                        }
                    } else if (!CollectionUtils.isEmpty(positionInfoOfNotUseRank)) {
                        // Items not using rank keep only pairs without a zero id and without an id
                        // shared with such a pair.
                        amountStdNoUseRangeList = getAmountStdRange(positionInfoOfNotUseRank);
                        if (!CollectionUtils.isEmpty(amountStdNoUseRangeList)) {
                            // 页面显示的金额系数配档区间
                            amountStdRangeDisplayName =
                                DecAdjApprGridHelper.buildAllMatchGradeRangeName(amountStdNoUseRangeList, gradeAndRankNameEntity);
                        }

                    }
                    // Both parts are stored together as JSON in dy_amountstdrange; either part may
                    // be null.
                    AmountStdRangeEntity amountStdRangeEntity =
                        new AmountStdRangeEntity(amountStdRangeMap, amountStdNoUseRangeList);
                    amountstdrange = JSON.toJSONString(amountStdRangeEntity);
                    // 本次匹配结果=》获取匹配上的官等区间值
                    Map<Long, Map<String, BigDecimal>> gradeIntervalInfo = result.getGradeIntervalInfo();
                    // Intervals for the matched grade; no entry for it leaves all three values
                    // null.
                    Map<String, BigDecimal> gradeIntervalInfoMap = gradeIntervalInfo.get(gradeId);
                    // Note the direction: standard currency to row currency here, the reverse of
                    // the first pass.
                    ExchangeRateInfo rateInfo =
                        DecAdjApprGridHelper.getExchangeRate(billExRateManager, standardCurrencyId, adjCurrencyId, exctableId, rateDate);
                    if (MapUtils.isNotEmpty(gradeIntervalInfoMap)) {
                        intervalMin = DecAdjApprGridHelper.convertAmountByExrate(rateInfo, gradeIntervalInfoMap.get("gradeMin"), standardCurrencyId, adjCurrencyId);
                        intervalMax = DecAdjApprGridHelper.convertAmountByExrate(rateInfo, gradeIntervalInfoMap.get("gradeMax"), standardCurrencyId, adjCurrencyId);
                        stdMiddleValue = DecAdjApprGridHelper.convertAmountByExrate(rateInfo, gradeIntervalInfoMap.get("gradeMiddle"), standardCurrencyId,
                            adjCurrencyId);
                    }
                }
                // These writes happen even when the values are null, clearing old data.
                modelSetValueIfExist(billModel, "dy_grade", gradeId, index);
                modelSetValueIfExist(billModel, "dy_rank", rankId, index);
                modelSetValueIfExist(billModel, "dy_intervalmin", intervalMin, index);
                modelSetValueIfExist(billModel, "dy_intervalmax", intervalMax, index);
                modelSetValueIfExist(billModel, "dy_stdmiddlevalue", stdMiddleValue, index);
                modelSetValueIfExist(billModel, "dy_amountstdrange", amountstdrange, index);
                modelSetValueIfExist(billModel, "dy_amountstdrangedisplay", amountStdRangeDisplayName, index);
            }
            // Ratio and permeability are computed for every row, then cleared below when no grade
            // is set.
            BigDecimal salaryRatio =
                SalaryStdCalculateHelper.calcSalaryRatioNew(finalAmount, stdMiddleValue, coefficientValue);
            BigDecimal salarySeeprate =
                SalaryStdCalculateHelper.calcSalaryPermeability(finalAmount, intervalMin, intervalMax, coefficientValue);
            modelSetValueIfExist(billModel, "dy_salarypercent", salaryRatio, index);
            modelSetValueIfExist(billModel, "dy_salaryseeprate", salarySeeprate, index);
            // 如果不用职级和官等，则自动清空
            String isMatchGradeRank = row.getString("dy_ismatchgraderank");
            // With grade/rank matching off, grade and rank are cleared even if the amount match
            // just set them; ratio and permeability are kept if gradeId is non-zero.
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                modelSetValueIfExist(billModel, "dy_grade", null, index);
                modelSetValueIfExist(billModel, "dy_rank", null, index);
            }
            // For other calculation types gradeId holds the row's current grade, so the ratio and
            // permeability are cleared only when no grade is set.
            if (Objects.isNull(gradeId) || 0L == gradeId) {
                // 自动清空交叉比率和渗透率
                modelSetValueIfExist(billModel, "dy_salarypercent", null, index);
                modelSetValueIfExist(billModel, "dy_salaryseeprate", null, index);
            }
        }
    }

    /**
     * 过滤规则：去掉存在职级ID为0的区间的官等
     */
    private static Map<Long, List<Pair<Long, Long>>> getAmountStdRange(
        Map<Long, List<Pair<Long, Long>>> positionInfoMap) {
        // 存储需要删除得key值
        List<Long> gradeIdList = new ArrayList<>(10);
        // Marks every grade that has a pair with a zero on either side; for example {5: [(1, 2)],
        // 6: [(0, 3)]} drops grade 6 and keeps grade 5.
        positionInfoMap.forEach((key, value) -> {
            List<Pair<Long, Long>> positionInfo = positionInfoMap.get(key);
            positionInfo.forEach(item -> {
                Long minRankId = item.getValue();
                Long maxRankId = item.getKey();
                if (minRankId == 0 || maxRankId == 0) {
                    gradeIdList.add(key);
                }
            });
        });
        // Keys are removed from the map passed in, and that same map is returned.
        positionInfoMap.keySet().removeIf(item -> gradeIdList.contains(item));
        return positionInfoMap;
    }

    /**
     * 获取金额系数官等区间
     */
    private static List<Pair<Long, Long>> getAmountStdRange(List<Pair<Long, Long>> positionInfoOfNotUseRankList) {
        // Pairs with a zero on either side add both their ids to the set, including the zero.
        Set<Long> gradeIdSet = new HashSet<>(16);
        for (Pair<Long, Long> positionInfoOfNotUseRank : positionInfoOfNotUseRankList) {
            Long minGradeId = positionInfoOfNotUseRank.getKey();
            Long maxGradeId = positionInfoOfNotUseRank.getValue();
            if (minGradeId == 0 || maxGradeId == 0) {
                gradeIdSet.add(minGradeId);
                gradeIdSet.add(maxGradeId);
            }
        }
        // Removes every pair sharing an id with the set; for example (0, 5), (3, 5), (2, 4) gives
        // the set {0, 5} and keeps only (2, 4).
        positionInfoOfNotUseRankList
            .removeIf(item -> gradeIdSet.contains(item.getKey()) || gradeIdSet.contains(item.getValue()));
        return positionInfoOfNotUseRankList;
    }

    /**
     * 是否显示控制
     */
    public static void hideControl(String attrButionType, IFormView view) {
        // A null type or DECATTRTYPE hides the scheme, the decision tab, the calc type and
        // flextips. Any other type shows the first three and leaves flextips as it is.
        if ((null == attrButionType) || (AdjAttributionType.DECATTRTYPE.getCode().equals(attrButionType))) {
            /* 减薪或未指定类型时隐藏 */
            view.setVisible(Boolean.FALSE, new String[] {"salaryadjscm", "advconbaritemapdecision", "caltype"});
            view.setVisible(Boolean.FALSE, new String[] {"flextips"});
        } else {
            view.setVisible(Boolean.TRUE, new String[] {"salaryadjscm", "advconbaritemapdecision", "caltype"});
        }

        // The next checks read the bill's status fields directly from the data entity.
        DynamicObject dataEntity = view.getModel().getDataEntity();
        String billStatus = dataEntity.getString("auditstatus");
        String approvalStatus = dataEntity.getString("billstatus");
        // 不是已提交、已审核、审批中 则显示
        if (!StringUtils.equals(billStatus, "B") && !StringUtils.equals(billStatus, "C")
            && !StringUtils.equals(approvalStatus, "E")) {
            // The six entry buttons are shown unless auditstatus is "B" or "C", or billstatus is
            // "E".
            view.setVisible(Boolean.TRUE,
                new String[] {"advconbaritemap", "advconbaritemap1", "advconbaritemap2", "advconbaritemap3",
                    "advconbaritemap4", "advconbaritemap5"});
        } else {
            view.setVisible(Boolean.FALSE,
                new String[] {"advconbaritemap", "advconbaritemap1", "advconbaritemap2", "advconbaritemap3",
                    "advconbaritemap4", "advconbaritemap5"});
        }
        DynamicObject salaryAdjScm = dataEntity.getDynamicObject("salaryadjscm");
        // Runs after the first block, so a missing scheme or isadjdecision false hides the
        // decision tab even when the type showed it.
        if ((salaryAdjScm == null) || (!salaryAdjScm.getBoolean("isadjdecision"))) {
            /* 调薪方案为空或未启用调薪决策时，不显示"调薪决策人评估"tab页 */
            view.setVisible(Boolean.FALSE, new String[] {"advconbaritemapdecision"});
        }
        /* 查看状态时隐藏部分页签 */
        OperationStatus status = view.getFormShowParameter().getStatus();
        // View mode hides four of the buttons last, overriding the status check above.
        if (OperationStatus.VIEW.equals(status)) {
            view.setVisible(Boolean.FALSE, new String[] {"advconbaritemap", "advconbaritemap1", "advconbaritemap2",
                "advconbaritemap5"});
        }
    }

    public static void changeAdjEntryPanelName(String attrButionType, IFormView view) {
        // The panel caption is set for the current language only, by formatting the attribution
        // type's display name into the localized resource string.
        Map<String, Object> panelMap = new HashMap<>(1);
        Map<String, Object> changeTextMap = new HashMap<>(1);
        changeTextMap.put(ResManager.getLanguage(), String.format(Locale.ROOT,ResManager.loadKDString("%1$s\u660e\u7ec6\u4fe1\u606f", "DecAdjApprFormUtils_0", "swc-hcdm-formplugin"),
                AdjAttributionType.getByCode(attrButionType).getDisplayName()));
        panelMap.put("text", changeTextMap);
        // Sends the new caption to the client as a metadata update of flexadj.
        view.updateControlMetadata("flexadj", panelMap);
    }

    public static void changeAdjEntryPanelLabelName(String attrButionType, IFormView view) {
        // The person and amount total labels get captions built from the attribution type's
        // display name.
        Label totalPerson = (Label)view.getControl("labelap3");
        Label totalAmount = (Label)view.getControl("labelap31");

        String totalPersonName = String.format(Locale.ROOT,ResManager.loadKDString("%1$s\u603b\u4eba\u6570", "DecAdjApprFormUtils_1", "swc-hcdm-formplugin"),
            AdjAttributionType.getByCode(attrButionType).getDisplayName());
        String totalAmountName = String.format(Locale.ROOT,ResManager.loadKDString("%1$s\u603b\u91d1\u989d", "DecAdjApprFormUtils_2", "swc-hcdm-formplugin"),
            AdjAttributionType.getByCode(attrButionType).getDisplayName());
        totalPerson.setText(totalPersonName);
        totalAmount.setText(totalAmountName);

        // Default tip for the amount label; DECATTRTYPE bills replace it with their own text.
        String personTip = ResManager.loadKDString("根据“实际调幅（金额）”自动汇总；若明细信息中“本次调薪信息”出现多个币种或多个频度，则相同币种&频度的数据会进行汇总。","DecAdjApprFormUtils_13",
                "swc-hcdm-formplugin");
        //如果是减薪的
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attrButionType)) {
            personTip = ResManager.loadKDString("根据“金额”自动汇总；若明细信息中出现多个币种或多个频度，则相同币种&频度的数据会进行汇总。", "DecAdjApprFormUtils_14",
                    "swc-hcdm-formplugin");
        }
        //总金额标签提示
        Tips tips = new Tips();
        // The tip is plain text attached to the total amount label only.
        tips.setType("text");
        tips.setContent(new LocaleString(personTip));
        totalAmount.addTips(tips);
    }

    /**
     * @描述   修改人员台账添加按钮的名称
     */
    public static void changeAdjEntryOperateButtonName(String attrButionType, IFormView formView) {
        // 人员台账菜单按钮
        Map<String, Object> controlMap = new HashMap(1);
        // Renames the advconbaritemap button for the current language, using the attribution
        // type's display name.
        Map<String, Object> titleMap = new HashMap(1);
        String addAdjPersonTitle = String.format(Locale.ROOT, ResManager.loadKDString("添加%1$s人员", "DecAdjApprFormUtils_3",
            "swc-hcdm-formplugin"), AdjAttributionType.getByCode(attrButionType).getDisplayName());
        titleMap.put(ResManager.getLanguage(), addAdjPersonTitle);
        controlMap.put("text", titleMap);
        // Applied as a client metadata update, like the panel caption.
        formView.updateControlMetadata("advconbaritemap", controlMap);
    }

    /**
    * @描述 修改定调薪汇率提示信息
     **/
    public static void changeExchangeRateDateTips(String attributionType, IFormView formView) {
        // The rate date field gets a help tip that depends on the bill type.
        DateEdit exchangeRateDateEdit = (DateEdit)formView.getControl(DecAdjApprConstants.KEY_EXCHANGERATEDATE);
        Tips tips = new Tips();
        tips.setType("text");
        // DECATTRTYPE and other bills get different texts; placeholders {0} to {4} are each filled
        // with a line break.
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            tips.setContent(new LocaleString(
                ResManager.loadKDString("一、哪种情况会进行汇率换算：{0} 1）当定薪币种与薪酬标准币种不一致，定薪金额会使用汇率进行换算。{1} 2）当定薪币种与薪酬标准币种不一致，薪酬比率、薪酬渗透率会使用汇率进行换算。{2} "
                    + "二、汇率如何进行换算：{3} 1）有直接汇率：优先取汇率表中生效日期<=定调薪汇率日期的直接汇率进行换算。{4} 2）无直接汇率：无直接汇率：取汇率表中生效日期<=定调薪汇率日期的间接汇率进行换算。", "DecAdjApprFormUtils_11",
                    "swc-hcdm-formplugin", (Object[])new String[]{"\r\n", "\r\n", "\r\n", "\r\n", "\r\n"})));
        } else {
            tips.setContent(new LocaleString(ResManager.loadKDString(
                "一、哪种情况会进行汇率换算：{0} 1）当上一次与本次调薪币种不一致，计算调薪金额、金额会使用汇率进行换算。{1} 2）当本次调薪币种与薪酬标准表币种不一致，计算薪酬比率、薪酬渗透率会使用汇率进行换算。{2} "
                    + "二、汇率如何进行换算：{3} 1）有直接汇率：优先取汇率表中生效日期<=调薪汇率日期的直接汇率进行换算。{4} 2）无直接汇率：取汇率表中生效日期<=调薪汇率日期的间接汇率进行换算。",
                "DecAdjApprFormUtils_12", "swc-hcdm-formplugin",
                    (Object[])new String[]{"\r\n", "\r\n", "\r\n", "\r\n", "\r\n"})));
        }
        exchangeRateDateEdit.addTips(tips);
    }

    /**
     * 设置视图中指定字段的控件Enable属性
     */
    public static void setEnable(IFormView view, Boolean value, int rowIndex, String... ctlKeys) {
        // Sets the enable state of the given entry fields for one row.
        for (String ctlKey : ctlKeys) {
            Control ctl = view.getControl(ctlKey);
            // Missing controls are ignored, and so are fields whose property does not belong to an
            // entry type, such as header fields. Every found control is cast to FieldEdit.
            if (ctl != null) {
                IDataEntityProperty iDataEntityProperty = ((FieldEdit)ctl).getProperty();
                if (iDataEntityProperty != null) {
                    IDataEntityType iDataEntityType = iDataEntityProperty.getParent();
                    // 如果是单据体内的，则设置单据体字段的enable
                    if (iDataEntityType instanceof EntryType) {
                        ((FieldEdit)ctl).setEnable("", value, rowIndex);
                    }
                }
            }
        }
    }

    /**
    * @描述 设置基础资料控件事件注册
     **/
    public static void registerListenerForBaseData(AbstractFormPlugin plugin, Collection<String> baseDataFields) {
        // Returns early unless the plugin implements at least one of the select listener
        // interfaces. Each listener interface the plugin implements is attached.
        if (CollectionUtils.isEmpty(baseDataFields)
            || !(plugin instanceof BeforeF7SelectListener || plugin instanceof AfterF7SelectListener)) {
            return;
        }
        // Fields without a control on the view are skipped.
        for (String baseDataField : baseDataFields) {
            BasedataEdit basedataEdit = plugin.getView().getControl(baseDataField);
            if (basedataEdit != null && plugin instanceof BeforeF7SelectListener) {
                basedataEdit.addBeforeF7SelectListener((BeforeF7SelectListener)plugin);
            }
            if (basedataEdit != null && plugin instanceof AfterF7SelectListener) {
                basedataEdit.addAfterF7SelectListener((AfterF7SelectListener)plugin);
            }
        }
    }

    /**
    * @描述 设置分录金额列汇币字段
     **/
    public static void setCurrencySign(int[] rowIndexes, IFormView formView, IDataModel billModel, String buildKey) {
        // The grid is cast to DecAdjApprEntryGrid, which provides the per-row format calls used
        // here.
        DecAdjApprEntryGrid entryGrid = (DecAdjApprEntryGrid)formView.getControl("adjapprdetailentry");
        EntityType entityType = (EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        // The column property is looked up once from the entry type by its key.
        IDataEntityProperty iDataEntityProperty = entityType.getProperties().get(buildKey);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            DynamicObject currencyDyObj =
                (DynamicObject)DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, buildKey, null);
            // Each row passes that property together with the row's own value of the column, for
            // example its currency object.
            entryGrid.setFmtInfo(iDataEntityProperty, currencyDyObj);
        }
    }

    /**
    * @描述 更新单元格格式
    **/
    public static void updateCellFmt(int[] rowIndexes, IFormView formView, List<String> buildKey) {
        // Asks the grid to refresh the format of the given columns for each row.
        DecAdjApprEntryGrid entryGrid = (DecAdjApprEntryGrid)formView.getControl("adjapprdetailentry");
        for (int rowIndex : rowIndexes) {
            entryGrid.updateCellFmt(buildKey, rowIndex);
        }
    }

    /**
     * @描述   更新调薪金额合计结果
     * @param billView
     * @param attributionType
     */
    public static void updateFormatAmountResult(IFormView billView, String attributionType) {
        // Updates the total label from the cached totals and only the changed rows, without
        // recomputing every row.
        IDataModel billModel = billView.getModel();
        List<DynamicObject> changedEntryRows = getChangedEntryRows(billView, billModel);
        Map<String, BigDecimal> changedEntryRowAmountMap = null;
        // DECATTRTYPE bills total dy_amount; other bills total dy_actualamount.
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            changedEntryRowAmountMap = getChangedEntryRowAmountMap(changedEntryRows, "dy_amount");
        } else {
            changedEntryRowAmountMap = getChangedEntryRowAmountMap(changedEntryRows, "dy_actualamount");
        }
        // Cached totals were written by formatAmountResult, keyed currency then frequency.
        Map<Long, Map<Long, BigDecimal>> amountResultMap = parseAmountResultMap(billView.getPageCache());
        // The saved amounts of changed rows are subtracted first, so their new values are not
        // counted twice.
        removeChangedEntryRowAmount(attributionType, billModel, changedEntryRows, amountResultMap);
        // 将两层map转换为一层map
        Map<String, BigDecimal> amountMap = new HashMap<>(amountResultMap.size());
        // Flattens the two-level map back to currencyId_frequencyId keys.
        amountResultMap.keySet().forEach(
            currencyId -> amountResultMap.get(currencyId).keySet().forEach(frequencyId -> amountMap
                .putIfAbsent(String.format("%s_%s", currencyId, frequencyId), amountResultMap.get(currencyId).get(frequencyId))));
        // 调薪金额合计的key=币种期间、value=分录汇总的金额
        // 处理币种期间相同金额累加
        // 数据库中的metadata和页面上修改后的数据metadata来进行累计
        // 先处理页面上修改后数据的amountMap，获取拼接串
        // 后处理数据库中的数据,比较是否存在相同币种期间的,有的话金额累加
        // 但是存在变更分录后的分录行,求值后的数据中又有不存在的币种期间数据
        Iterator<Map.Entry<String, BigDecimal>> iterator = amountMap.entrySet().iterator();
        // Example: cache {"1_2": 1000}, one changed row saved as 200 and now 300 in currency 1,
        // frequency 2. Removal leaves 800, adding gives 1100, and 1_2 is removed from the changed
        // map.
        while (iterator.hasNext()) {
            Map.Entry<String, BigDecimal> amount = iterator.next();
            String amountKey = amount.getKey();
            BigDecimal changedEntryRowAmount = changedEntryRowAmountMap.get(amountKey);
            if (changedEntryRowAmount != null) {
                amountMap.put(amountKey, amount.getValue().add(changedEntryRowAmount));
                changedEntryRowAmountMap.remove(amountKey);
            }
        }
        // amountMap和changedEntryRowAmountMap传入进行两次计算，得到两个结果，在将结果进行合并
        List<String> amountResultList = DecAdjApprGridHelper.getFormatAmountResult(amountMap, billModel);
        // 同上计算changedEntryRowAmountMap
        List<String> propChangeAmountResult =
            DecAdjApprGridHelper.getFormatAmountResult(changedEntryRowAmountMap, billModel);
        // 将两个结果的character放在一个集合中
        amountResultList.addAll(propChangeAmountResult);
        // 排序
        Collections.sort(amountResultList);
        // 调薪金额合计放在统计面板上显示
        Label totalAmountLabel = (Label)billView.getControl("adjtotalamount");
        // Groups that exist only in the changed rows are formatted separately and appended; the
        // combined list is sorted and joined with "+", or "0" when empty.
        totalAmountLabel
            .setText(CollectionUtils.isEmpty(amountResultList) ? "0" : StringUtils.join(amountResultList.toArray(), "+"));
        billView.updateView("statisticpanel");
    }

    /**
     * @描述   根据分录中币种期间、调薪金额分组
     * @param changedEntryRows
     * @return
     */
    private static Map<String, BigDecimal> getChangedEntryRowAmountMap(List<DynamicObject> changedEntryRows,
        String columnKey) {
        // Rows with a null amount are ignored. For example rows (currency 1, frequency 2, 300) and
        // (1, 2, 50) give {"1_2": 350}.
        return changedEntryRows.stream().filter(changedEntryRow -> changedEntryRow.getBigDecimal(columnKey) != null)
            .collect(Collectors.groupingBy(
                key -> String.format("%s_%s", key.getLong("dy_currency.id"),
                    key.getLong("dy_frequency.id")),
                Collectors.mapping(value -> value.getBigDecimal(columnKey),
                    Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
    }

    /**
     * 页面缓存中的合计金额换成两层map，外层key币种id，内层key周期id，内层value金额之和
     * @param pageCache
     * @return
     */
    private static Map<Long, Map<Long, BigDecimal>> parseAmountResultMap(IPageCache pageCache) {
        // Reads the JSON totals that formatAmountResult cached.
        Map<String, BigDecimal> amountResultMap = JSON.parseObject(pageCache.get("amountResultMap"),
            new TypeReference<Map<String, BigDecimal>>() {
            }, Feature.OrderedField);
        // Converts flat keys into a currency-then-frequency map.
        Map<Long, Map<Long, BigDecimal>> newAmountResultMap = new HashMap<>(amountResultMap.size());
        for (Map.Entry<String, BigDecimal> entry : amountResultMap.entrySet()) {
            String currFreqGroupKey = entry.getKey();
            BigDecimal amount = entry.getValue();
            // A key like "12_34" splits into currency 12 and frequency 34.
            Long[] currFreqGroupKeys = (Long[])ConvertUtils.convert(currFreqGroupKey.split("_"), Long.class);
            // putIfAbsent below keeps the first amount if a key repeats.
            newAmountResultMap.computeIfAbsent(currFreqGroupKeys[0], o -> Maps.newHashMap());
            if (newAmountResultMap.get(currFreqGroupKeys[0]) != null) {
                newAmountResultMap.get(currFreqGroupKeys[0]).putIfAbsent(currFreqGroupKeys[1], amount);
            } else {
                Map<Long, BigDecimal> freqToAmountMap = new HashMap<>(1);
                freqToAmountMap.putIfAbsent(currFreqGroupKeys[1], amount);
                newAmountResultMap.put(currFreqGroupKeys[0], freqToAmountMap);
            }
        }
        return newAmountResultMap;
    }

    /**
     * @描述 从metadata合计金额中移除变更的分录行的历史金额（移除变更过的币种期间的历史金额）
     * @param attributionType
     * @param billModel
     * @param changedEntryRows
     * @param currFreqToAmountMap
     */
    private static void removeChangedEntryRowAmount(String attributionType, IDataModel billModel,
        List<DynamicObject> changedEntryRows, Map<Long, Map<Long, BigDecimal>> currFreqToAmountMap) {
        // Changed rows link to saved person entries through adjperentryid and to persons through
        // their own id.
        Set<Long> changeEntryIdSet = changedEntryRows.stream()
            .map(dyObj -> dyObj.getLong("adjperentryid")).collect(Collectors.toSet());
        List<Long> changeAdjPersonIdList = changedEntryRows.stream().map(dyObj -> dyObj.getLong("id"))
            .collect(Collectors.toList());
        // Query by this bill's key and the changed persons' ids.
        AdjApprPerQueryParam adjApprPerQueryParam = new AdjApprPerQueryParam();
        Long pkValue = (Long)billModel.getDataEntity().getPkValue();
        adjApprPerQueryParam.setAdjApprBillIds(Lists.newArrayList(pkValue));
        adjApprPerQueryParam.setAdjPersonIdList(changeAdjPersonIdList);
        // The saved person data is loaded, so the amounts subtracted are those stored earlier, not
        // the edited ones.
        DynamicObject[] adjApprPersonObjs = DecAdjApprGridHelper.getAdjApprPersonData(
            "id, entryentity, entryentity.currency, entryentity.frequency, entryentity.amount, entryentity.actualamount",
            adjApprPerQueryParam);
        for (DynamicObject adjApprPersonObj : adjApprPersonObjs) {
            DynamicObjectCollection adjApprPersonEntryObjs =
                adjApprPersonObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject adjApprPersonEntryObj : adjApprPersonEntryObjs) {
                // Only the entries of changed rows are subtracted from the cached totals.
                if (changeEntryIdSet.contains(adjApprPersonEntryObj.getLong("id"))) {
                    long currencyId = adjApprPersonEntryObj.getLong("currency.id");
                    long frequencyId = adjApprPersonEntryObj.getLong("frequency.id");
                    BigDecimal entryAmount = null;
                    if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                        entryAmount = adjApprPersonEntryObj.getBigDecimal("amount");
                    } else {
                        entryAmount = adjApprPersonEntryObj.getBigDecimal("actualamount");
                    }
                    // 获取到的分录行金额为空跳过此次循环
                    if (Objects.isNull(entryAmount)) {
                        continue;
                    }
                    Map<Long, BigDecimal> freqToAmountMap = currFreqToAmountMap.get(currencyId);
                    // Currencies or frequencies missing from the cache are skipped.
                    if (!MapUtils.isNotEmpty(freqToAmountMap)) {
                        continue;
                    }
                    BigDecimal amount = freqToAmountMap.get(frequencyId);
                    if (Objects.isNull(amount)) {
                        continue;
                    }
                    // Example: cached 1000 minus saved 200 leaves 800; cached 200 minus 200
                    // removes the frequency key.
                    if (amount.subtract(entryAmount).compareTo(BigDecimal.ZERO) == 0) {
                        freqToAmountMap.remove(frequencyId);
                    } else {
                        freqToAmountMap.put(frequencyId, amount.subtract(entryAmount));
                    }
                }
            }
        }
    }

    /**
     * @描述   添加附件前保存修改后的分录行数据
     */
    public static void saveEntryDataBeforeAddFile(IFormView billView, IDataModel billModel) {
        // 保存修改后的分录
        saveAdjApprChangedEntryRows(billView, billModel);
    }

    /**
     * @描述   修改分页信息之前保存数据
     * @param billView    
     * @param billModel    
     */
    public static void saveEntryDataBeforePageInfoChange(IFormView billView, IDataModel billModel) {
        // 保存修改后的分录
        saveAdjApprChangedEntryRows(billView, billModel);
    }

    /**
    * @描述 删除所有分录
    **/
    public static void deleteAllEntryRows(IDataModel billModel) {
        // 获取单据数据
        DynamicObject dataEntity = billModel.getDataEntity(true);
        // 草稿状态
        dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        // The entity is marked as draft before the helper deletes every entry row for this bill
        // key; nothing is saved first.
        Object pkValue = dataEntity.getPkValue();
        DecAdjApprGridHelper.deleteAllEntryRows((Long)pkValue, dataEntity);
    }

    /**
     * @描述   标准项被删除时调用，删除分录行
     */
    public static void doDeleteEntryIfDeleteStdItem(IFormView billView, List<Long> stdItemOldIdList,
        DynamicObject[] adjPersonDyObjs) {
        // 获取单据数据
        DynamicObject dataEntity = billView.getModel().getDataEntity(true);
        // 草稿状态
        dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        // Marks the bill as draft, then lets the helper delete the entry rows of the removed
        // standard items.
        DecAdjApprGridHelper.deleteEntryIfDeleteStdItem(dataEntity, stdItemOldIdList, adjPersonDyObjs);
    }

    /**
    * @描述 定调薪币种发生变更更新分录行
     **/
    public static void updateEntryRowIfCurrencyChange(IFormView billView, String attributionType,
        DynamicObjectType adjPersonEntityType) {
        // Rewrites the rows after the header currency changes.
        IDataModel billModel = billView.getModel();
        Object currency = billModel.getValue("currency");
        DynamicObject dataEntity = billModel.getDataEntity(true);
        EntityType entityType =
            (EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        // Changed rows are saved as a draft before the helper rewrites rows from the entity.
        saveAdjApprChangedEntryRows(billView, billModel);
        // The draft flag is set after the save, on the in-memory entity.
        dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        // DECATTRTYPE bills update row data; others recalculate range and amount with the new
        // currency.
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            DecAdjApprGridHelper.updateEntryRowData(dataEntity, entityType, currency);
        } else {
            DecAdjApprGridHelper.calcAdjRangeAndAmount(dataEntity, entityType, currency);
        }
    }

    /**
     * @描述 更新分录行数据
     */
    public static void updateEntryRowData(IFormView billView) {
        IDataModel billModel = billView.getModel();
        int rowCount = billModel.getEntryRowCount("adjapprdetailentry");
        // Nothing happens when the entry has no rows.
        if (rowCount > 0) {
            DynamicObject dataEntity = billModel.getDataEntity(true);
            EntityType entityType =
                (EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
            saveAdjApprChangedEntryRows(billView, billModel);
            DecAdjApprGridHelper.updateEntryRowData(dataEntity, entityType, null);
        }
    }

    /**
     * @描述   复制分录行
     * @param billView
     * @param billModel
     * @param adjPersonEntityType
     */
    public static void copyEntryRows(IFormView billView, IDataModel billModel, DynamicObjectType adjPersonEntityType) {
        // Copies the selected grid rows.
        EntryGrid entryGrid = (EntryGrid)billView.getControl("adjapprdetailentry");
        // Selection is read before the save so the selected rows are captured first.
        int[] beCopyRows = entryGrid.getSelectRows();
        // 先把所有需要复制的行全部放在集合中一次性完成复制
        List<DynamicObject> beCopyRowDyObjList = new ArrayList<>(10);
        for (int beCopyRowIndex : beCopyRows) {
            beCopyRowDyObjList.add(billModel.getEntryRowEntity("adjapprdetailentry", beCopyRowIndex));
        }
        // The entry type is passed to the helper for building the copies.
        EntityType entityType = (EntityType)billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        // 首先保存修改后的表格数据
        saveAdjApprChangedEntryRows(billView, billModel);
        DynamicObject dataEntity = billModel.getDataEntity(true);
        // With no selection nothing is copied, although the save above still runs.
        if (CollectionUtils.isNotEmpty(beCopyRowDyObjList)) {
            DecAdjApprGridHelper.copyEntryRows(beCopyRowDyObjList, dataEntity, adjPersonEntityType, entityType);
        }
    }

    /**
     *   删除行
     */
    public static void deleteEntryRows(IFormView billView, IDataModel billModel, String selectRowIds) {

        // Saves pending edits before the helper deletes rows by their id string.
        saveAdjApprChangedEntryRows(billView, billModel);

        DynamicObject dataEntity = billModel.getDataEntity(true);

        // The helper works on the whole bill entity.
        DecAdjApprGridHelper.deleteEntryRows(dataEntity, selectRowIds);
    }

    /**
     * 保存表单、单据体改变数据
     */
    public static void saveAdjApprChangedEntryRows(IFormView billView, IDataModel billModel) {

        // Saves the bill as a draft with the changed row indexes, after setting the draft flag and
        // field configuration.
        IPageCache pageCache = billView.getPageCache();
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        // 单据体行数据改变
        String changedEntryRowIndexes = pageCache.get("changedEntryRow");
        DynamicObject dataEntity = billModel.getDataEntity(true);
        // Any recorded changed row marks the bill as draft.
        if (StringUtils.isNotEmpty(changedEntryRowIndexes)) {
            dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
        }

        // 字段数据改变
        Map<Integer, Set<String>> changedPropertyMap = JSON.parseObject(pageCache.get("changedPropertyMap"),
                new TypeReference<Map<Integer, Set<String>>>() {
                }, Feature.OrderedField);

        // 表头行号-1，对应数据主体改变，设置暂存
        if (MapUtils.isNotEmpty(changedPropertyMap)) {
            // Row index -1 stands for the header, so any changed header property also marks draft.
            Set<String> changedPropertySet = changedPropertyMap.get(-1);
            if (CollectionUtils.isNotEmpty(changedPropertySet)) {
                dataEntity.set("isdraft", YesOrNoEnum.YES.getCode());
            }
        }

        // 调整类单据的审批查看页面不设暂存
        boolean isWfApprPage = AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)
                && isAuditView(billView.getFormShowParameter());
        // On an ADJATTRTYPE approval page the flag is forced to NO, overriding both checks above.
        if (isWfApprPage) {
            dataEntity.set("isdraft", YesOrNoEnum.NO.getCode());
        }

        // 调整字段配置
        Long adjFieldCfgId = (Long) billView.getFormShowParameter().getCustomParam("adjfieldcfgid");
        // adjfieldcfg is set from the show parameter on each save; a missing parameter writes
        // null.
        billModel.setValue("adjfieldcfg", adjFieldCfgId);
        OperateOption option = OperateOption.create();
        // The cached changed-row indexes go to the operation as changeEntryRowIndex.
        option.setVariableValue("changeEntryRowIndex", changedEntryRowIndexes);
        OperationServiceImpl operationServiceImpl = new OperationServiceImpl();
        List<DynamicObject> adjApprBillDyObjList = Lists.newArrayList(dataEntity);
        // Runs the savedraft operation in-process on this bill entity.
        operationServiceImpl.localInvokeOperation("savedraft",
                adjApprBillDyObjList.toArray(new DynamicObject[0]), option);
    }

    public static List<DynamicObject> getChangedEntryRows(IFormView billView, IDataModel billModel) {

        // Reads the same cached index set that collectChangeRowIndex fills.
        IPageCache pageCache = billView.getPageCache();
        Set<Integer> changedEntryRowIdSet = JSON.parseObject(pageCache.get("changedEntryRow"),
                new TypeReference<Set<Integer>>() {
                }, Feature.OrderedField);

        List<DynamicObject> changedEntryRows = new ArrayList<>();
        // A missing or empty cache gives an empty list.
        if (!CollectionUtils.isEmpty(changedEntryRowIdSet)) {
            for (Integer rowIndex : changedEntryRowIdSet) {
                DynamicObject entryRowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                changedEntryRows.add(entryRowEntity);
            }
        }
        return changedEntryRows;
    }

    /**
     * 批量复制调薪定级
     */
    public static void batchCopyGradeAndRank(Map<String, List<Tuple<Integer, Object>>> columnMap, IFormView billView) {
        // Applies copied grade, rank or amount cells and recalculates the affected rows in a fixed
        // order.
        IDataModel billModel = billView.getModel();
        // 复制的列
        Set<String> beCopyColumnKeys = columnMap.keySet();

        // Every row index under any copied column is gathered and de-duplicated; for example grade
        // for rows 1 and 2 and rank for row 2 give rows {1, 2}.
        List<Integer> rowIndexesList = new ArrayList<>(columnMap.size());
        columnMap.values().stream().forEach(item -> {
            item.stream().forEach(tuple -> {
                rowIndexesList.add(tuple.item1);
            });
        });

        // 需要计算的行号
        int[] rowIndexes = rowIndexesList.stream().distinct().mapToInt(Integer::intValue).toArray();

        // Recorded first so the next save treats these rows as changed.
        collectChangeRowIndex(rowIndexes, billView);

        // 收集被复制行的薪酬标准
        Set<Long> salaryStdIdSet = getBeCopyEntryRowStdIds(rowIndexes, billModel);

        // 按被复制的薪等或薪级名称设置对应id，匹配不到则清空当前行的薪等或薪级
        compareSetNewGradeOrRankId(columnMap, rowIndexes, salaryStdIdSet, billModel);

        // 获取薪酬项目是否启用薪级
        Map<Long, Map<Long, Boolean>> itemUseRankFlag = getItemUseRankFlag(rowIndexes, billModel);

        // 判断每行的薪酬项目是否启用薪级
        Map<Integer, Boolean> itemUseRankMap = checkItemUseRank(rowIndexes, billModel, itemUseRankFlag);

        // 查询标准金额
        List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult = getStdAmountQueryResult(rowIndexes, billModel);

        // 重新计算调薪定级变更带出的金额
        calcAmountByGradeOrRank(rowIndexes, billModel, itemUseRankMap, salaryStdAmountQueryResult);
        // 计算最终调薪金额
        calcDecAdjFinalAmount(rowIndexes, billModel, null);
        // A copied dy_amount overwrites the amount just computed by calcDecAdjFinalAmount.
        if (beCopyColumnKeys.contains("dy_amount")) {
            setRowAmountByBeCopyedAmount(columnMap, billView);
        }
        // The logic amount is derived back from the final amount, so the later steps read a
        // consistent pair.
        setLogicAmount(rowIndexes, billModel);

        // Rates and intervals are recomputed from the new grade, rank and amount.
        setCalcFieldAfter(rowIndexes, billModel);
        // 调整类单据重新计算调整金额
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        // Only ADJATTRTYPE bills recalculate range and amount from dy_amount.
        if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
            calcAdjAmountWithChangeData("3", "calcWithAmount", rowIndexes, billModel, null, null);
        }

        // 设置超标状态
        setOverStandardType(rowIndexes, billView, billModel);
    }

    public static void setRowAmountByBeCopyedAmount(Map<String, List<Tuple<Integer, Object>>> columnMap, IFormView billView) {
        // The copied dy_amount tuples give each target row its pasted value.
        List<Tuple<Integer, Object>> copyAmountList = columnMap.get("dy_amount");
        // Row indexes are taken from every copied column, not only dy_amount.
        List<Integer> rowIndexesList = new ArrayList<>(copyAmountList.size());
        columnMap.values().stream().forEach(item -> {
            item.stream().forEach(tuple -> {
                rowIndexesList.add(tuple.item1);
            });
        });

        // Nothing is written when no rows were copied.
        if (CollectionUtils.isNotEmpty(rowIndexesList)) {
            int[] rowIndexes = rowIndexesList.stream().distinct().mapToInt(Integer::intValue).toArray();

            Map<Integer, Object> copyAmountMap = new HashMap<>(copyAmountList.size());
            // Maps row index to the pasted amount.
            for (Tuple copyAmountTuple : copyAmountList) {
                copyAmountMap.put((Integer) copyAmountTuple.item1, copyAmountTuple.item2);
            }

            IDataModel billModel = billView.getModel();
            for (int rowIndex : rowIndexes) {
                // The pasted value must be a String. A row without a dy_amount tuple, for example
                // one that only received a grade, gets dy_amount cleared.
                String amount = (String) copyAmountMap.get(rowIndex);
                if (StringUtils.isEmpty(amount)) {
                    modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                } else {
                    modelSetValueIfExist(billModel, "dy_amount", amount, rowIndex);
                }

            }
        }
    }

    /**
     * 按被复制的薪等或薪级名称设置对应id，匹配不到则清空当前行的薪等或薪级及金额
     */
    private static void compareSetNewGradeOrRankId(Map<String, List<Tuple<Integer, Object>>> columnMap, int[] rowIndexes, Set<Long> salaryStdIdSet, IDataModel billModel) {
        // 被复制的薪等或薪级
        List<Tuple<Integer, Object>> gradeTuples = columnMap.get("dy_grade");
        // Either list may be null when that column was not copied.
        List<Tuple<Integer, Object>> rankTuples = columnMap.get("dy_rank");
        // Grade and rank master data are loaded once for every standard involved.
        Map<Long, Map<Long, SalaryGradeEntity>> gradeMap = GradeRankHelper.queryGradeData(salaryStdIdSet);
        Map<Long, Map<Long, SalaryRankEntity>> rankMap = GradeRankHelper.queryRankData(salaryStdIdSet);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long salaryStdId = billEntryRow.getLong("dy_salarystd.id");

            String salaryToGradeAndRankRel = billEntryRow.getString("dy_salargrel");
            Map<Long, List<Long>> matchRangeMap = JSON.parseObject(salaryToGradeAndRankRel,
                    new TypeReference<Map<Long, List<Long>>>() {
                    }, Feature.OrderedField);

            // Rows without a standard or a stored range are skipped.
            if (salaryStdId == 0L || MapUtils.isEmpty(matchRangeMap)) {
                continue;
            }

            // Collectors.toMap throws IllegalStateException if two grades of one standard share a
            // name.
            Map<Long, SalaryGradeEntity> gradeEntityMap = gradeMap.get(salaryStdId);
            // 由名称--》id
            Map<String, Long> gradeNameToIdMap = gradeEntityMap.values().stream()
                    .collect(Collectors.toMap(SalaryGradeEntity::getGradeName, SalaryGradeEntity::getId));
            // No grade column copied, or no grades for the standard, leaves the grade alone.
            if (MapUtils.isNotEmpty(gradeNameToIdMap) && !CollectionUtils.isEmpty(gradeTuples)) {
                // The row keeps a grade only when its own tuple names a grade of its standard that
                // is also a key of dy_salargrel. Tuples for other rows are skipped; an own tuple
                // that does not match clears this row's grade, amount and standard amount and
                // recalculates it.
                for (Tuple<Integer, Object> gradeTuple : gradeTuples) {
                    if (!gradeTuple.item1.equals(rowIndex)) {
                        continue;
                    }
                    Long gradeId = gradeNameToIdMap.get(gradeTuple.item2);
                    Set<Long> gradeIdSet = matchRangeMap.keySet();
                    if (gradeTuple.item1.equals(rowIndex) && !Objects.isNull(gradeId) && gradeIdSet.contains(gradeId)) {
                        modelSetValueIfExist(billModel, "dy_grade", gradeId, rowIndex);
                        break;
                    } else {
                        modelSetValueIfExist(billModel, "dy_grade", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_stdamount", null, rowIndex);
                        calcDataWhenGradeChange(new int[]{rowIndex}, billModel);
                    }
                }
            }

            // Rank names are resolved the same way as grade names.
            Map<Long, SalaryRankEntity> rankEntityMap = rankMap.get(salaryStdId);
            Map<String, Long> rankNameToIdMap = rankEntityMap.values().stream()
                    .collect(Collectors.toMap(SalaryRankEntity::getRankName, SalaryRankEntity::getId));
            if (MapUtils.isNotEmpty(rankNameToIdMap) && !CollectionUtils.isEmpty(rankTuples)) {
                // Tuples of other rows are not skipped here. Each one before this row's matching
                // tuple clears this row's rank, amount and standard amount; the matching tuple
                // sets the rank and stops. With no matching tuple the row ends cleared.
                for (Tuple<Integer, Object> rankTuple : rankTuples) {
                    Long rankId = rankNameToIdMap.get(rankTuple.item2);
                    // Rank ids are not checked against dy_salargrel, unlike grade ids.
                    if (rankTuple.item1.equals(rowIndex) && !Objects.isNull(rankId)) {
                        modelSetValueIfExist(billModel, "dy_rank", rankId, rowIndex);
                        break;
                    } else {
                        modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                        modelSetValueIfExist(billModel, "dy_stdamount", null, rowIndex);
                        calcDataWhenGradeChange(new int[]{rowIndex}, billModel);
                    }
                }
            }
        }
    }

    /**
     * 获取被复制行的薪酬标准
     */
    private static Set<Long> getBeCopyEntryRowStdIds(int[] rowIndexes, IDataModel billModel) {
        // A row without a standard adds 0, which is passed on with the other ids.
        Set<Long> salaryStdIdSet = new HashSet<>(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            Long salaryStdId = billEntryRow.getLong("dy_salarystd.id");
            salaryStdIdSet.add(salaryStdId);
        }
        return salaryStdIdSet;
    }

    /**
     * 收集改变的行，用于暂存审批单
     */
    public static void collectChangeRowIndex(int[] rowIndexes, IFormView billView) {
        // Merges the given rows into the cached changed-row set.
        IPageCache pageCache = billView.getPageCache();
        Set<Integer> changedEntryRowIdSet = JSON.parseObject(pageCache.get("changedEntryRow"),
                new TypeReference<Set<Integer>>() {
                }, Feature.OrderedField);
        // With no cached set a new one is started; for example cached [1, 3] plus rows {3, 4}
        // stores [1, 3, 4].
        if (CollectionUtils.isEmpty(changedEntryRowIdSet)) {
            changedEntryRowIdSet = new HashSet<>(16);
            for (int rowIndex : rowIndexes) {
                changedEntryRowIdSet.add(rowIndex);
            }
        } else {
            for (int rowIndex : rowIndexes) {
                changedEntryRowIdSet.add(rowIndex);
            }
        }
        // Stored as JSON for saveAdjApprChangedEntryRows and getChangedEntryRows.
        pageCache.put("changedEntryRow", JSON.toJSONString(changedEntryRowIdSet));
    }

    /**
     * 暂存改变的行后，计算调整范围和调整金额
     */
    public static void calcAdjRangeAndAmount(IFormView billView, IDataModel billModel) {
        // An empty entry returns without saving.
        DynamicObjectCollection billEntryRows = billModel.getEntryEntity("adjapprdetailentry");
        if (CollectionUtils.isEmpty(billEntryRows)) {
            return;
        }
        DynamicObject dataEntity = billModel.getDataEntity(true);
        EntityType entityType = (EntityType) billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
        // Saves changed rows before the helper recalculates range and amount on the entity.
        saveAdjApprChangedEntryRows(billView, billModel);
        DecAdjApprGridHelper.calcAdjRangeAndAmount(dataEntity, entityType, null);
    }

    /**
     * 单据新增、添加人员时检查基本信息中必填字段
     */
    public static boolean validateAdjApprBillMustInput(IFormView billView, FormOperate source) {
        // Returns true when any required header field is empty, after showing the message; false
        // means all are filled.
        IDataModel billModel = billView.getModel();
        List<LocaleString> checkRequiredList = checkRequired(billModel);
        // Nothing is shown when all fields are filled.
        if (CollectionUtils.isNotEmpty(checkRequiredList)) {
            String content = null;
            // Entry operations and other operations use different resource keys for the message
            // text.
            if ("donothing_addperson".equals(source.getOperateKey())
                    || "donothing_import".equals(source.getOperateKey())
                    || "donothing_export".equals(source.getOperateKey())
                    || "donothing_deleteentryrow".equals(source.getOperateKey())
                    || "donothing_copyentryrow".equals(source.getOperateKey())) {
                content = ResManager.loadKDString("请先填写基本信息中的“%1$s”。", "DecAdjApprFormUtils_6",
                        "swc-hcdm-formplugin", new Object[0]);
            } else {
                content = ResManager.loadKDString("请先填写基本信息中的“%1$s”。", "DecAdjApprFormUtils_8",
                        "swc-hcdm-formplugin", new Object[0]);
            }
            // One missing field shows a tip; several open an operation result form with one
            // message per field.
            if (checkRequiredList.size() == 1) {
                LocaleString localeString = checkRequiredList.get(0);
                String errorMsg = String.format(Locale.ROOT, content, localeString.getLocaleValue());
                billView.showTipNotification(errorMsg);
            } else {
                List<String> errorMsgList = new ArrayList<>(checkRequiredList.size());
                for (LocaleString checkRequired : checkRequiredList) {
                    errorMsgList.add(String.format(Locale.ROOT, content, checkRequired.getLocaleValue()));
                }
                LocaleString operateName = source.getOperateName();
                // For adding persons, the operation name is replaced by one that includes the
                // attribution type's display name.
                if ("donothing_addperson".equals(source.getOperateKey())) {
                    String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
                    operateName = new LocaleString(String.format(Locale.ROOT, ResManager.loadKDString("添加%1$s人员", "DecAdjApprFormUtils_3",
                            "swc-hcdm-formplugin", new Object[]{}), AdjAttributionType.getByCode(attributionType).getDisplayName()));
                }

                // Entry operations get a title with the operation name only; others also include
                // the bill number.
                String title = null;
                if ("donothing_addperson".equals(source.getOperateKey())
                        || "donothing_import".equals(source.getOperateKey())
                        || "donothing_export".equals(source.getOperateKey())
                        || "donothing_deleteentryrow".equals(source.getOperateKey())
                        || "donothing_copyentryrow".equals(source.getOperateKey())) {
                    title = String.format(Locale.ROOT, ResManager.loadKDString("%1$s失败", "DecAdjApprFormUtils_7", "swc-hcdm-formplugin",
                            new Object[]{}), operateName.getLocaleValue());
                } else {
                    String billNo = billView.getModel().getDataEntity().getString("billno");
                    title = String.format(Locale.ROOT, ResManager.loadKDString("“%1$s”%2$s失败", "AdjApproveBillEdit_0", "swc-hcdm-formplugin",
                            new Object[]{}), billNo, operateName.getLocaleValue());
                }
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName.getLocaleValue(), title, errorMsgList);
                billView.showForm(parameters);
            }
            return true;
        }
        return false;
    }

    /**
     * 根据不同的单据类型，来判断需要检验的字段
     */
    private static List<LocaleString> checkRequired(IDataModel billModel) {
        // Checks the required header fields and returns the display name of each empty one.
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        // Required fields come from the header field metadata.
        Map<String, IDataEntityProperty> propertyMap = billModel.getDataEntityType().getFields();
        List<String> mustInputFieldList = DecAdjApprGridHelper.collectMustInputFieldList(propertyMap);
        List<LocaleString> checkRequiredList = new ArrayList<>();
        for (String mustInputField : mustInputFieldList) {
            IDataEntityProperty property = propertyMap.get(mustInputField);
            LocaleString displayName = property.getDisplayName();

            String mustInputValue = billModel.getDataEntity().getString(mustInputField);

            // billname is always required; caltype only on ADJATTRTYPE bills; any other field when
            // its string value is empty.
            if ("billname".equals(mustInputField)) {
                if (StringUtils.isEmpty(mustInputValue)) {
                    checkRequiredList.add(displayName);
                }
                continue;
            }
            // caltype is never reported on other bill types.
            if ("caltype".equals(mustInputField)) {
                if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType) && StringUtils.isEmpty(mustInputValue)) {
                    checkRequiredList.add(displayName);
                }
                continue;
            }
            if (StringUtils.isEmpty(mustInputValue)) {
                checkRequiredList.add(displayName);
            }
        }
        return checkRequiredList;
    }

    /**
     * 按薪酬标准匹配结果清空未匹配的薪等薪级及相关字段
     *
     * @param rowIndexes      变动的行
     */
    public static void setIsMatchStdGradeRankInfo(int[] rowIndexes, IDataModel billModel, Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // Clears grade, rank, ratio and permeability that the new match does not support.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            String isMatchGradeRank = salaryStdMatchResult.getIsMatchGradeRank();
            // Grade and rank are cleared unless the match flag is exactly "1".
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                // 清空薪等和薪级
                modelSetValueIfExist(billModel, "dy_grade", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
            }
            // 匹配结果没有薪等时，清空对应字段
            if (Objects.isNull(salaryStdMatchResult.getGradeId()) || 0L == salaryStdMatchResult.getGradeId().longValue()) {
                modelSetValueIfExist(billModel, "dy_salarypercent", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salaryseeprate", null, rowIndex);
            }
        }
    }

    /**
     * @param excelChangeData 如果是excel计算，存放变动的数据
     */
    public static void calcAdjAmountWithChangeData(String sceneType, String changeType, int[] rowIndexes, IDataModel model, Map<Integer, Map<String, Object>> excelChangeData,
                                                   String operateType) {
        // Dispatches each row to the import-add, import-update or page calculation by scene type.
        DynamicObject billEntity = model.getDataEntity();
        BillExRateManager rateManager = new BillExRateManager();
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);
            if (billEntryRow != null) {
                // Rows that cannot be calculated (no row currency, or differing currencies without
                // exchange table, date or rate) take imported values and then have their amount
                // fields cleared.
                if (!isNeedCalculate(billEntity, billEntryRow, rateManager)) {
                    // 无需计算的行：覆盖导入数据
                    if (MapUtils.isNotEmpty(excelChangeData)) {
                        coverModelDataWithExcel(rowIndex, excelChangeData.get(rowIndex), model);
                    }
                    // 清除数据
                    clearAmountRelateFields(rowIndex, model);
                } else if (sceneType.equals(CalcSceneType.EXCEL_IMPORT_ADD.getCode())) {// 导入上传
                    // Import-add picks the calculation from which values the row holds.
                    excelImportAddCacl(rowIndex, billEntryRow, model, billEntity, rateManager);
                } else if (sceneType.equals(CalcSceneType.EXCEL_IMPORT_UPDATE.getCode())) {
                    // Import-update picks the calculation from what the Excel data changed.
                    excelImportChangeCacl(rowIndex, billEntryRow, model, billEntity, rateManager, excelChangeData);
                } else if (sceneType.equals(CalcSceneType.PAGE_CALC.getCode())) {
                    // Page calculation uses the caller's change type.
                    pageChangeCacl(rowIndex, changeType, model, billEntity, rateManager, billEntryRow, CalcSceneType.PAGE_CALC, operateType);
                }
            }
        }
    }

	/**
	 * Compares a raw value with a decimal numerically. For example "500" against 500.00 is no
	 * change, empty against null is no change, and empty against 0 is a change.
	 */
	private static boolean isChange(Object valInObj1, BigDecimal valInObj2){
		boolean isChange = false;
		if(ObjectUtils.isEmpty(valInObj1)) {
			if(valInObj2 != null) {
				isChange = true;
			}
		}else {
			if(valInObj2 == null) {
				isChange = true;
			}else {
				BigDecimal obj = new BigDecimal(valInObj1.toString());
				if(!(obj.compareTo(valInObj2) == 0)) {
					isChange = true;
				}
			}
		}
		return isChange;
	}

	/** 清除计算金额/幅度相关下标字段*/
	private static void clearAmountRelateFields(int rowIndex,IDataModel model) {
		// Clears the amount fields only; dy_actualrange is kept.
		modelSetValueIfExist(model,"dy_suggestminamount", null,rowIndex);//金额最低
		modelSetValueIfExist(model,"dy_suggestmaxamount", null,rowIndex);//金额最高
		modelSetValueIfExist(model,"dy_actualamount", null,rowIndex);//实际调整--金额
		modelSetValueIfExist(model,"dy_amount", null,rowIndex);//调整后调资总额
	}

	/** EXCEL导入新增调资明细时，根据具体数据判断计算类型 */
	private static void excelImportAddCacl(int rowIndex, DynamicObject billEntryRow,
			IDataModel model, DynamicObject billEntity, BillExRateManager rateManager) {
		// Chooses the calculation for an imported new row from the values it holds.
		String calType=null;
		String calcType = billEntryRow.getString("dy_calctype");
		BigDecimal actualrange = billEntryRow.getBigDecimal("dy_actualrange");
		BigDecimal actualamount = billEntryRow.getBigDecimal("dy_actualamount");
		BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
		// Priority: an amount wins; then a range on RATIO rows; then an actual amount on AMOUNT
		// rows; with none of these calType stays null and nothing is calculated.
		if(amount!=null) {
			calType="calcWithAmount";
		}else if(actualrange!=null && CalcType.RATIO.getCode().equals(calcType)) {
			calType="calcWithActualRange";
		}else if(actualamount!=null && CalcType.AMOUNT.getCode().equals(calcType)) {
			calType="calcWithActualAmount";
		}
		adjEntryCacl(rowIndex, calType, model, billEntity, rateManager, billEntryRow, CalcSceneType.EXCEL_IMPORT_ADD, null);
	}

	/** EXCEL更新时，根据具体数据判断计算类型 */
	private static void excelImportChangeCacl(int rowIndex,DynamicObject billEntryRow,
			IDataModel model, DynamicObject billEntity, BillExRateManager rateManager,Map<Integer, Map<String,Object>> excelChangeData) {
		// Without Excel change data nothing is calculated.
		if(MapUtils.isNotEmpty(excelChangeData)) {
			String calType = judgeCalcType(rowIndex, excelChangeData.get(rowIndex), model);
			if (calType == null){
				return;
			}
			// For a currency-only change the imported figures are not copied, so recalculation
			// starts from the current row values.
			if (!"calcWithCurExchange".equals(calType)) {
				coverModelDataWithExcel(rowIndex, excelChangeData.get(rowIndex), model);
			}
			adjEntryCacl(rowIndex, calType, model, billEntity, rateManager, billEntryRow, CalcSceneType.EXCEL_IMPORT_UPDATE, null);
		}
	}

	/**页面各种变化事件*/
	private static void pageChangeCacl(int rowIndex,String calType, IDataModel model,
			DynamicObject billEntity, BillExRateManager rateManager,DynamicObject billEntryRow,CalcSceneType sceneType, String operateType) {
		// Suggest change types match no branch in adjEntryCacl, so only the follow-up below acts
		// on them.
		adjEntryCacl(rowIndex, calType, model, billEntity, rateManager, billEntryRow,sceneType, operateType);
		if (calType.equals("calcWithSuggestAmount")) {
			calcWithSuggestAmount(model, billEntity, rateManager, rowIndex, billEntryRow);
		}else if (calType.equals("calcWithSuggestRange")) {
			calcWithSuggestRange(model, billEntity, rateManager, rowIndex, billEntryRow);
		}
	}

	/** 统一处理明细计算 */
	private static void adjEntryCacl(int rowIndex, String calType, IDataModel model,
			DynamicObject billEntity, BillExRateManager rateManager,DynamicObject billEntryRow,CalcSceneType sceneType, String operateType) {
		// A null calculation type does nothing.
		if(calType==null) {
			return;
		}
		if (calType.equals("calcWithAmount")) {
			calcWithAmount(model, billEntity, rateManager, rowIndex, billEntryRow,sceneType, operateType);
		}else if (calType.equals("calcWithActualRange")) {
			calcWithActualRange(model, billEntity, rateManager, rowIndex, billEntryRow,sceneType);
		}else if (calType.equals("calcWithActualAmount")) {
			calcWithActualAmount(model, billEntity, rateManager, rowIndex, billEntryRow,sceneType);
		}else if (calType.equals("calcWithCurExchange")) {
			calcWithCurExchange(model, billEntity, rateManager, rowIndex, billEntryRow,operateType);
		}
	}

	/** excel更新时处理*/
	private static void coverModelDataWithExcel(int rowIndex,
			Map<String, Object> excelMap, IDataModel model) {
		// Empty imported cells write null, clearing those values on the row.
		if(MapUtils.isNotEmpty(excelMap)) {
			BigDecimal actualrange =null;
			BigDecimal actualamount=null;
			BigDecimal amount=null;
			Object excActualrange = excelMap.get("dy_actualrange");
			if (ObjectUtils.isNotEmpty(excActualrange)){
				actualrange = new BigDecimal(excActualrange.toString());
			}
			Object excActualamount = excelMap.get("dy_actualamount");
			if (ObjectUtils.isNotEmpty(excActualamount)){
				actualamount = new BigDecimal(excActualamount.toString());
			}
			Object excAmount = excelMap.get("dy_amount");
			if (ObjectUtils.isNotEmpty(excAmount)){
				amount = new BigDecimal(excAmount.toString());
			}

			modelSetValueIfExist(model,"dy_actualrange", actualrange,rowIndex);//实际调整--幅度
			modelSetValueIfExist(model,"dy_actualamount", actualamount,rowIndex);//实际调整--金额
			modelSetValueIfExist(model,"dy_amount", amount,rowIndex);//调整后调资总额
		}
	}

	/** excel更新时，根据具体数据判断计算类型*/
	private static String judgeCalcType(int rowIndex, Map<String, Object> excelMap, IDataModel model) {
		// Without Excel data for the row, null is returned and nothing is recalculated.
		if(MapUtils.isNotEmpty(excelMap)) {
			DynamicObject billEntryRow = (DynamicObject)model.getEntryRowEntity("adjapprdetailentry", rowIndex);
			BigDecimal actualrange = billEntryRow.getBigDecimal("dy_actualrange");
			BigDecimal actualamount = billEntryRow.getBigDecimal("dy_actualamount");
			BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
			Object excelActualrange = excelMap.get("dy_actualrange");
			Object excelActualamount = excelMap.get("dy_actualamount");
			Object excelAmount = excelMap.get("dy_amount");
			Object isCurrencyChange = excelMap.get("dy_currency");
			// Order: a changed amount wins; an unchanged amount with the currency flag gives
			// currency recalculation; then range or actual amount by calc type; finally the
			// currency flag.
			if(ObjectUtils.isNotEmpty(excelAmount)) {
				if(isChange(excelAmount, amount)) {
					return "calcWithAmount";
				}else  {
					// dy_currency in the Excel map holds a Boolean change flag, not a currency.
					if(ObjectUtils.isNotEmpty(isCurrencyChange)&&(boolean) isCurrencyChange) {
						return "calcWithCurExchange";
					}
				}
			}
			// Range changes count only on RATIO rows, actual amount changes only on AMOUNT rows.
			String calcType = billEntryRow.getString("dy_calctype");
			if(CalcType.RATIO.getCode().equals(calcType)) {
				if(isChange(excelActualrange, actualrange)) {
					return "calcWithActualRange";
				}
			}else if(CalcType.AMOUNT.getCode().equals(calcType)) {
				if(isChange(excelActualamount, actualamount)) {
					return "calcWithActualAmount";
				}
			}
			// The currency flag applies last when no value changed.
			if(ObjectUtils.isNotEmpty(isCurrencyChange)&&(boolean) isCurrencyChange) {
				return "calcWithCurExchange";
			}
		}
		return null;
	}

	/** 已知 是否幅度/是否金额 计算另一个*/
	public static void calcWithActualRange(IDataModel model,
			DynamicObject billEntity, BillExRateManager rateManager, int rowIndex,
			DynamicObject billEntryRow,CalcSceneType sceneType) {
		// Only RATIO rows are calculated; other rows are left untouched.
		String calcType = billEntryRow.getString("dy_calctype");
		if(CalcType.RATIO.getCode().equals(calcType)) {
			BigDecimal presalary = (BigDecimal)DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary",null);
			BigDecimal actualrange = billEntryRow.getBigDecimal("dy_actualrange");
			BigDecimal actualAmount = billEntryRow.getBigDecimal("dy_actualamount");
			BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
			// A zero base salary passes this check; a null one skips calculation and only writes
			// the current values back.
			if(presalary != null && presalary.compareTo(BigDecimal.ZERO) >= 0){
				if (actualrange != null) {
					presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model,presalary);
					// Example: base 10000 and range 5 give an actual amount of 10000 × 0.05 = 500
					// and an amount of 10500.
					actualAmount = presalary.multiply(actualrange.multiply(BigDecimal.valueOf(0.01)));
					amount = presalary.add(actualAmount);
				} else  {
					// A missing range clears both actual amount and amount.
					actualAmount=null;
					amount=actualAmount;
				}
			}
			modelSetValueIfExist(model,"dy_actualrange", actualrange,rowIndex);//实际调整--幅度
			modelSetValueIfExist(model,"dy_actualamount", actualAmount,rowIndex);//实际调整--金额
			modelSetValueIfExist(model,"dy_amount", amount,rowIndex);//调整后调资总额
			// Outside page calculation the suggested amounts are also recomputed from the
			// converted base salary.
			if(!CalcSceneType.PAGE_CALC.getCode().equals(sceneType.getCode())) {
				calcAmount(rowIndex, presalary, model, billEntryRow);// 计算推荐金额
			}
		}
	}
	public static void calcWithActualAmount(IDataModel model,
			DynamicObject billEntity, BillExRateManager rateManager, int rowIndex, DynamicObject billEntryRow,CalcSceneType sceneType) {
		// Only AMOUNT rows are calculated.
		String calcType = billEntryRow.getString("dy_calctype");
		if(CalcType.AMOUNT.getCode().equals(calcType)) {
			BigDecimal presalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary",null);
			BigDecimal actualamount = billEntryRow.getBigDecimal("dy_actualamount");
			BigDecimal actualrange = null;
			BigDecimal amount = null;
			// Without a positive base salary, the amount equals the actual amount and the range is
			// empty.
			if (presalary == null || presalary.compareTo(BigDecimal.ZERO) <= 0) {
				actualrange = null;
				amount = actualamount;
			} else{
				if (actualamount != null) {
					presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model,presalary);
					// Example: actual 500 and base 10000 give 500/10000 = 0.05 at scale 10, times
					// 100, a range of 5; the amount is 10500.
					actualrange = (actualamount.divide(presalary, 10, BigDecimal.ROUND_HALF_UP)).multiply(BigDecimal.valueOf(100));
					amount = presalary.add(actualamount);
				}
			}
			modelSetValueIfExist(model,"dy_actualrange", actualrange,rowIndex);//实际调整--幅度
			modelSetValueIfExist(model,"dy_amount", amount,rowIndex);//调整后调资总额
			modelSetValueIfExist(model,"dy_actualamount", actualamount,rowIndex);//实际调整--金额
			// Outside page calculation the suggested ranges are also recomputed.
			if(!CalcSceneType.PAGE_CALC.getCode().equals(sceneType.getCode())) {
				calcRatio(rowIndex, presalary, model, billEntryRow);// 计算推荐幅度
			}
		}
	}

	public static void calcWithCurExchange(IDataModel model, DynamicObject billEntity, BillExRateManager rateManager, int rowIndex, DynamicObject billEntryRow,String operateType) {
		// Recomputes range, actual amount and amount after a currency change, using the base
		// salary converted to the row currency.
		BigDecimal presalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary",null);
		BigDecimal actualrange = billEntryRow.getBigDecimal("dy_actualrange");
		BigDecimal actualamount = billEntryRow.getBigDecimal("dy_actualamount");
		BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
		String calcType = billEntryRow.getString("dy_calctype");
		// With a positive base, the base is converted and RATIO rows derive amounts from the range
		// while AMOUNT rows derive the range from the actual amount.
		if(presalary != null && presalary.compareTo(BigDecimal.ZERO) > 0 ) {
			presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model,presalary);
			if(CalcType.RATIO.getCode().equals(calcType)) {
				if (actualrange != null) {
					// Same formula as calcWithActualRange: actual = base × range/100.
					actualamount = presalary.multiply(actualrange.multiply(BigDecimal.valueOf(0.01)));
					amount = presalary.add(actualamount);
				}
				calcAmount(rowIndex,presalary, model, billEntryRow);//计算推荐金额
			}else if(CalcType.AMOUNT.getCode().equals(calcType)) {
				if (actualamount != null) {
					actualrange = (actualamount.divide(presalary, 10, BigDecimal.ROUND_HALF_UP)).multiply(BigDecimal.valueOf(100));
					amount = presalary.add(actualamount);
				}
				calcRatio(rowIndex,presalary, model, billEntryRow);//计算推荐幅度
			}
		}else if(presalary != null && presalary.compareTo(BigDecimal.ZERO) == 0) {
			if(CalcType.RATIO.getCode().equals(calcType)) {
				if (actualrange != null) {
					// With a zero base, RATIO rows set actual amount and amount to that zero base.
					actualamount = presalary;
					amount = presalary;
				}
				calcAmount(rowIndex,presalary, model, billEntryRow);//计算推荐金额
			}else if(CalcType.AMOUNT.getCode().equals(calcType)) {
				if (actualamount != null) {
					// With a zero base, AMOUNT rows set the amount to the actual amount.
					amount = actualamount;
				}
				calcRatio(rowIndex,presalary, model, billEntryRow);//计算推荐幅度
			}
		}else if((presalary == null || presalary.compareTo(BigDecimal.ZERO) == 0) &&
				operateType != null && operateType.equals("calctypeChange")) {
			// A missing or zero base on a calc type change clears the range.
			actualrange = null;
		}
		modelSetValueIfExist(model,"dy_actualrange", actualrange,rowIndex);//实际调整--幅度
		modelSetValueIfExist(model,"dy_actualamount", actualamount,rowIndex);//实际调整--金额
		modelSetValueIfExist(model,"dy_amount", amount,rowIndex);//调整后调资总额
	}

	/** 已知 实际调整--金额 计算幅度*/
	public static void calcWithAmount(IDataModel model,
			DynamicObject billEntity, BillExRateManager rateManager, int rowIndex, DynamicObject billEntryRow,CalcSceneType sceneType, String operateType) {
		// Derives actual amount and range from the total amount and the base salary.
		String calcType = billEntryRow.getString("dy_calctype");
		BigDecimal presalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary",null);
		BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
		BigDecimal actualrange = billEntryRow.getBigDecimal("dy_actualrange");
		BigDecimal actualamount;
		// Without a positive base the actual amount equals the amount; a calc type change also
		// clears the range.
		if (presalary == null || presalary.compareTo(BigDecimal.ZERO) <= 0) {
			if(operateType != null && operateType.equals("calctypeChange")) {
				actualrange = null;
			}
			actualamount = amount;
		} else{
			if (amount != null) {
				presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model,presalary);
				// Example: amount 10500 and base 10000 give actual 500 and range 500/10000 × 100 =
				// 5.
				actualamount = amount.subtract(presalary);
				actualrange = (actualamount.divide(presalary, 10, BigDecimal.ROUND_HALF_UP)).multiply(BigDecimal.valueOf(100));
			} else {
				actualamount = amount;
				actualrange = null;
			}
		}
		// Outside page calculation the suggested values for the row's calc type are recomputed.
		if(!CalcSceneType.PAGE_CALC.getCode().equals(sceneType.getCode())) {
			if (CalcType.RATIO.getCode().equals(calcType)) {
				calcAmount(rowIndex, presalary, model, billEntryRow);// 计算推荐金额
			} else if (CalcType.AMOUNT.getCode().equals(calcType)) {
				calcRatio(rowIndex, presalary, model, billEntryRow);// 计算推荐幅度
			}
		}
		modelSetValueIfExist(model,"dy_actualrange", actualrange,rowIndex);//实际调整--幅度
		modelSetValueIfExist(model,"dy_actualamount", actualamount,rowIndex);//实际调整--金额
		modelSetValueIfExist(model,"dy_amount", amount,rowIndex);//调整后调资总额
	}

	/**
	 * 计算推荐幅度
	 * @param presalary 调整前工资
	 */
	public static void calcRatio(int rowIndex,BigDecimal presalary, IDataModel model, DynamicObject dataEntity) {
		// Computes suggested min and max ranges from the suggested amounts and the base salary via
		// SalaryStdCalculateHelper.
		BigDecimal minAmount = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(dataEntity,"dy_suggestminamount", null);
		BigDecimal maxAmount = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(dataEntity,"dy_suggestmaxamount", null);
		// Both results are written even when null.
		BigDecimal minRange = SalaryStdCalculateHelper.calcRangeWithAmount(presalary, minAmount);
		BigDecimal maxRange = SalaryStdCalculateHelper.calcRangeWithAmount(presalary, maxAmount);
		modelSetValueIfExist(model,"dy_suggestminrange", minRange,rowIndex);
		modelSetValueIfExist(model,"dy_suggestmaxrange", maxRange,rowIndex);
	}

	/**
	 * 计算推荐金额
	 */
	public static void calcAmount(int rowIndex, BigDecimal presalary, IDataModel model, DynamicObject dataEntity) {
		// Computes suggested min and max amounts from the suggested ranges and the base salary.
		BigDecimal minrange = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(dataEntity,"dy_suggestminrange", null);
		BigDecimal maxrange = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(dataEntity,"dy_suggestmaxrange", null);
		BigDecimal minAmount = SalaryStdCalculateHelper.calcAmountWithRange(presalary, minrange);
		BigDecimal maxAmount = SalaryStdCalculateHelper.calcAmountWithRange(presalary, maxrange);
		modelSetValueIfExist(model,"dy_suggestminamount", minAmount,rowIndex);
		modelSetValueIfExist(model,"dy_suggestmaxamount", maxAmount,rowIndex);
	}

	private static BigDecimal getCalPresalary(int rowIndex, DynamicObject billEntity,
			DynamicObject billEntryRow, BillExRateManager rateManager, IDataModel model,BigDecimal amount) {
		// Converts the base salary from the previous currency into the row currency.
		Long preCurrency = (Long) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_precurrency_id", "dy_precurrency");
		long adjCurrency = billEntryRow.getLong("dy_currency_id");
		// Without a previous currency, the standard table's currency is used.
		if(preCurrency == null || preCurrency <= 0) {
			// 当原币种为空时，取薪酬标准中的原币种。
			DynamicObject salaryStdDyn = (DynamicObject)billEntryRow.getDynamicObject(DecAdjApprCreateGridHelper.buildKey("salarystd"));
			if (salaryStdDyn != null) {
				preCurrency = salaryStdDyn.getLong("currency.id");
			}
		}
		// The ids are compared by value after unboxing; equal currencies return the amount
		// unchanged.
		if(adjCurrency > 0 && preCurrency != null && preCurrency != adjCurrency ){
			long exctableId = billEntity.getLong("exctable.id");
			Date rateDate = (Date) billEntity.getDate("exchangeratedate");
			if(adjCurrency > 0 && preCurrency > 0 && exctableId > 0 && rateDate!= null) {
				// The rate key runs from the row currency to the previous currency with the header
				// table and date.
				ExchangeRateInfo exrateInfo= rateManager.getExRate(new ExRateKey(adjCurrency, preCurrency, rateDate.getTime(), exctableId));
				if(exrateInfo != null){
					Boolean quoteType = exrateInfo.getQuoteType();//汇率类型，相同汇率值，其计算方式相反
					BigDecimal exchangeRate = exrateInfo.getExchangeRate();
					if(exchangeRate != null) {
						// Rate and quote type are stored on the row through setValue directly.
						model.setValue("dy_exratevalue", exchangeRate, rowIndex);
						model.setValue("dy_quotetype", quoteType, rowIndex);
						// Example with rate 7: quote type true gives 7000/7 = 1000.00; false gives
						// 1000 × 7 = 7000, unrounded.
						if(quoteType) {
							amount = amount.divide(exchangeRate, 2, BigDecimal.ROUND_HALF_UP);
						}else {
							amount = amount.multiply(exchangeRate);
						}
					}
				}
			}
		}
		return amount;
	}

	/** 行上字段发生改变触发校验，是否触发重新计算*/
	private static boolean isNeedCalculate(DynamicObject billEntity, DynamicObject billEntryRow, BillExRateManager rateManager) {
		// A row without a currency is never calculated.
		long adjCurrency = billEntryRow.getLong("dy_currency_id");
		if(adjCurrency <= 0) {
			return false;
		}
		// Previous currency falls back to the standard table's currency.
		Long preCurrency = (Long) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_precurrency_id", "dy_precurrency");
		if(preCurrency == null || preCurrency <= 0) {
			// 当原币种为空时，取薪酬标准中的原币种。
			DynamicObject salaryStdDyn = (DynamicObject)billEntryRow.getDynamicObject(DecAdjApprCreateGridHelper.buildKey("salarystd"));
			if (salaryStdDyn != null) {
				preCurrency = salaryStdDyn.getLong("currency.id");
			}
		}
		long exctableId = billEntity.getLong("exctable.id");
		Date rateDate = (Date) billEntity.getDate("exchangeratedate");
		// Differing currencies need both an exchange table and a rate date.
		if(preCurrency !=null && preCurrency > 0 && adjCurrency != preCurrency) {
			if(exctableId <= 0 || ObjectUtils.isEmpty(rateDate)) {
				return false;
			}
		}
		// Differing currencies also need a rate that the manager can find.
		if(preCurrency != null && preCurrency > 0 && adjCurrency != preCurrency && exctableId > 0 && rateDate!= null ) {
			ExchangeRateInfo exrateInfo= rateManager.getExRate(new ExRateKey(adjCurrency, preCurrency, rateDate.getTime(), exctableId));
			if(exrateInfo == null) {
				return false;
			}
		}
		return true;
	}

	public static void calcWithSuggestRange(IDataModel model,
			DynamicObject billEntity, BillExRateManager rateManager, int rowIndex, DynamicObject billEntryRow) {
		// Only RATIO rows recompute suggested amounts from suggested ranges.
		String calcType = billEntryRow.getString("dy_calctype");
		if(CalcType.RATIO.getCode().equals(calcType)) {
			BigDecimal presalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary",null);
			// A zero base salary is accepted; a null one skips the calculation.
			if(presalary != null && presalary.compareTo(BigDecimal.ZERO) >= 0) {
				presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model,presalary);
				calcAmount(rowIndex, presalary, model, billEntryRow);// 计算推荐金额
			}
		}
	}

    // 按金额计算时，根据调整前薪酬计算比例
    public static void calcWithSuggestAmount(IDataModel model, DynamicObject billEntity, BillExRateManager rateManager, int rowIndex, DynamicObject billEntryRow) {
        // Only AMOUNT rows recompute suggested ranges.
        String calcType = billEntryRow.getString("dy_calctype");
        if (CalcType.AMOUNT.getCode().equals(calcType)) {
            BigDecimal presalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary", null);
            // A zero base salary is accepted; a null one skips the calculation.
            if (presalary != null && presalary.compareTo(BigDecimal.ZERO) >= 0) {
                presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model, presalary);
                calcRatio(rowIndex, presalary, model, billEntryRow);
            }
        }
    }

    public static void setLogicAmount(int[] rowIndexes, IDataModel billModel) {
        // Converts each row's final amount back into the standard currency as dy_amountlogic, the
        // inverse of calcDecAdjFinalAmount.
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
            BigDecimal exrateValue = billEntryRow.getBigDecimal("dy_exratevalue");
            Boolean quoteType = billEntryRow.getBoolean("dy_quotetype");
            DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
            DynamicObject preSalaryStdDyObj = billEntryRow.getDynamicObject("dy_presalarystd");
            long stdCurrency;
            // Rows without a standard or amount are skipped.
            if (salaryStdDyObj == null || amount == null) {
                continue;
            }

            // DECATTRTYPE rows use the standard's currency; others prefer the previous standard's
            // currency.
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                stdCurrency = salaryStdDyObj.getLong("currency.id");
            } else {
                if (preSalaryStdDyObj != null) {
                    stdCurrency = preSalaryStdDyObj.getLong("currency.id");
                } else {
                    stdCurrency = salaryStdDyObj.getLong("currency.id");
                }
            }
            long decCurrency = billEntryRow.getLong("dy_currency.id");
            if (billModel == null) {
                continue;
            }
            // Example with rate 7 and quote type false: 7000/7 = 1000.00. With differing
            // currencies and no usable stored rate, the logic amount stays as it was.
            if (stdCurrency == decCurrency) {
                modelSetValueIfExist(billModel, "dy_amountlogic", amount, rowIndex);
            } else if (exrateValue != null && exrateValue.compareTo(BigDecimal.ZERO) != 0) {
                // Quote type true multiplies, the inverse of the division in
                // calcDecAdjFinalAmount.
                if (quoteType) {
                    BigDecimal logicAmount = amount.multiply(exrateValue);
                    modelSetValueIfExist(billModel, "dy_amountlogic", logicAmount, rowIndex);
                } else {
                    BigDecimal logicAmount = amount.divide(exrateValue, 2, BigDecimal.ROUND_HALF_UP);
                    modelSetValueIfExist(billModel, "dy_amountlogic", logicAmount, rowIndex);
                }
            }

        }
    }

    public static void calDataWhenAdjCurrencyChange(int[] rowIndexes, IFormView billView, String operateType) {
        // Order matters: amounts first, then rates and intervals from those amounts, then enable
        // states.
        IDataModel billModel = billView.getModel();
        // 1、调整币种触发汇率计算
        calcAdjAmountWithChangeData("3", "calcWithCurExchange", rowIndexes, billModel, null, operateType);
        // 2、设置计算后的调整字段
        setAdjCalcFieldAfter(rowIndexes, billModel);
        // 3、字段可编辑性控制
        setFieldEnableWithCalcType(rowIndexes, billModel, billView);
    }

    public static void calDataWhenDecCurrencyChange(int[] rowIndexes, IFormView billView) {
        // Final amounts first, then the row currency format, then the refreshed total label.
        IDataModel billModel = billView.getModel();
        // 1、计算定调薪最终金额
        calcDecAdjFinalAmount(rowIndexes, billModel, null);
        // 2、币种标记
        setCurrencySign(rowIndexes, billView, billModel, "dy_currency");
        // 3、金额格式化
        formatAmountResult(billView);
    }

    /**
     * 根据匹配到的等档级等关系更新金额范围显示名称
     */
    public static void setAmountStdRangeIfCalTypeIsGradeRank(int[] rowIndexes, IFormView billView) {

        // Builds the range display name for each row from its stored grade/rank range.
        IDataModel billModel = billView.getModel();
        Map<Long, Map<Long, Boolean>> itemUseRankFlag = getItemUseRankFlag(rowIndexes, billModel);
        Map<Integer, Boolean> itemUseRankMap = checkItemUseRank(rowIndexes, billModel, itemUseRankFlag);

        // Collects every non-empty range so names are loaded once.
        List<String> personRangeList = new ArrayList<>(1);

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            String personRange = (String) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_salargrel", null);
            if (StringUtils.isNotEmpty(personRange)) {
                personRangeList.add(personRange);
            }

        }
        // Without any range, no display name is changed.
        if (CollectionUtils.isNotEmpty(personRangeList)) {
            // 获取等档级等名称，用于金额范围的显示
            GradeAndRankNameEntity gradeAndRankNameEntity = GradeAndRankNameHelper.getGradeAndRankNameFromMatchGradeRankRel(personRangeList);

            for (int rowIndex : rowIndexes) {
                DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                String personRange = (String) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_salargrel", null);
                Boolean isUseRank = itemUseRankMap.get(rowIndex);
                // Converts the range with the row's use-rank flag, then formats it into a display
                // name using the shared names.
                AmountStdRangeEntity amountStdRangeEntity = GradeAndRankNameHelper.convertMatchGradeRankRelToAmountStdRange(personRange, isUseRank, gradeAndRankNameEntity);
                String amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(JSON.toJSONString(amountStdRangeEntity), gradeAndRankNameEntity);
                modelSetValueIfExist(billModel, "dy_amountstdrangedisplay", amountStdRangeName, rowIndex);
            }
        }

    }

    public static void updateEntryRowIfCalTypeChange(IFormView billView, String attributionType, DynamicObjectType adjPersonEntityType) {
        // Saves changed rows before any update.
        IDataModel billModel = billView.getModel();
        saveAdjApprChangedEntryRows(billView, billModel);
        // Only ADJATTRTYPE bills update rows after a calc type change.
        if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
            DynamicObject dataEntity = billModel.getDataEntity(true);
            EntityType entityType = (EntityType) billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
            DecAdjApprGridHelper.updateEntryRowIfCalTypeChange(dataEntity, entityType, attributionType, billModel);
        }
    }

    public static void changeLabelWhenBillnoChange(IFormView billView) {
        // Shows the bill number in billno1 and in the QR code.
        IDataModel billModel = billView.getModel();
        String billNo = (String) billModel.getValue("billno");
        Label billNoLabel = billView.getControl("billno1");
        QRCode qrCode = billView.getControl("qrcodeap");
        billNoLabel.setText(billNo);
        // Without a bill number the QR code gets a run of blanks instead of the number.
        if (!Strings.isNullOrEmpty(billNo)) {
            qrCode.setUrl(billNo);
        } else {
            qrCode.setUrl("            ");
        }


    }

    public static void setCalTypeMustInput(IFormView billView) {
        IDataModel billModel = billView.getModel();
        // Only ADJATTRTYPE bills make caltype required on the page.
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
            ComboEdit calTypeComboEdit = billView.getControl("caltype");
            calTypeComboEdit.setMustInput(true);
        }
    }

    public static void setStdScmRelationInfoFromMatchResult(int[] rowIndexes, IFormView view, IDataModel model,
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // Writes excess control and the grade/rank matching settings from each row's match,
        // showing a notice when no standard table was found.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // 本行的薪酬标准匹配结果
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);

            // 为空记录日志
            if (Objects.isNull(salaryStdMatchResultNew)) {
                // Logs and skips the row when there is no match result.
                logger.info("DecAdjApprFormUtils.setStdScmRelationInfoFromMatchResult salaryStdMatchResultNew is empty");
                continue;
            }

            // 未找到对应的薪酬标准时提示
            if (salaryStdMatchResultNew.getStdTableNotFoundType() != null) {
                // The item name labels the notice so the user can tell which row it concerns.
                showTipNotificationByMatchResult(view, salaryStdMatchResultNew,
                    billEntryRow.getString("dy_standarditem.name"));
            }

            // 设置超标控制值
            modelSetValueIfExist(model, "dy_excesscontrol",
                salaryStdMatchResultNew.getExcessControl(), rowIndex);
            // 设置是否匹配到等档
            modelSetValueIfExist(model, "dy_ismatchgraderank",
                salaryStdMatchResultNew.getIsMatchGradeRank(), rowIndex);
            // 设置匹配策略
            modelSetValueIfExist(model, "dy_matchstrategy",
                salaryStdMatchResultNew.getMatchStrategy(), rowIndex);
        }
    }

    public static void showTipNotificationByMatchResult(IFormView view,
        SalaryStdMatchResultNew salaryStdMatchResultNew, String itemName) {
        // A null result shows nothing.
        if (salaryStdMatchResultNew == null) {
            return;
        }
        // Each of the five not-found types shows its own notice with the item name; any other type
        // shows nothing.
        StdTabNotFoundType stdTableNotFoundType = salaryStdMatchResultNew.getStdTableNotFoundType();
        if (stdTableNotFoundType == StdTabNotFoundType.NOSTDSCM_INBSED) {
            view.showTipNotification(MessageFormat.format(ResManager.loadKDString(
                "{0}：生效日期下没有可用的薪酬体系，相关字段可能会被清空，请关注。",
                "DecAdjRecordRevisionFormPluginHelper_4", "swc-hcdm-formplugin"), itemName));
        } else if (stdTableNotFoundType == StdTabNotFoundType.STD_UNUSEABLE) {
            view.showTipNotification(MessageFormat.format(ResManager.loadKDString(
                "{0}：生效日期下没有可用的薪酬标准表，相关字段可能会被清空，请关注。",
                "DecAdjRecordRevisionFormPluginHelper_5", "swc-hcdm-formplugin"), itemName));
        } else if (stdTableNotFoundType == StdTabNotFoundType.ITEM_NOTEXIST_INSCM) {
            view.showTipNotification(MessageFormat.format(ResManager.loadKDString(
                "{0}：生效日期下薪酬体系中不存在当前薪酬结构的定调薪项目，相关字段可能会被清空，请关注。",
                "DecAdjRecordRevisionFormPluginHelper_6", "swc-hcdm-formplugin"), itemName));
        } else if (stdTableNotFoundType == StdTabNotFoundType.ITEM_NOTEXIST_INSTD) {
            view.showTipNotification(MessageFormat.format(ResManager.loadKDString(
                "{0}：生效日期下薪酬标准表中不存在当前定调薪项目，相关字段可能会被清空，请关注。",
                "DecAdjRecordRevisionFormPluginHelper_7", "swc-hcdm-formplugin"), itemName));
        }else if (stdTableNotFoundType == StdTabNotFoundType.ITEM_NOTSETSTD_INSCM) {
            view.showTipNotification(MessageFormat.format(ResManager.loadKDString(
                    "{0}：生效日期下薪酬体系中定调薪项目未配置薪酬标准表，相关字段可能会被清空，请关注。",
                    "DecAdjRecordRevisionFormPluginHelper_8", "swc-hcdm-formplugin"), itemName));
        }
    }

    public static int[] clearStdTabRelateInfoWhenTableIdChanged(int[] rowIndexes, IDataModel billModel,
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        // Clears a row's standard-related fields when its matched table differs from the current
        // one and returns those rows; the array has the form setStdRelationInfo expects for
        // changedRows.
        DecAdjApprGridHelper.getAttributionType(billModel);
        // Collects the rows whose table changed.
        ArrayList<Integer> changedRows = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // 本行的薪酬标准匹配结果
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            // 标准表 ID 是否逻辑地发生变化
            boolean isTabIdChanged = checkStdTableIsChanged(salaryStdMatchResult, billEntryRow);
            // Changed rows lose their standard, grade, rank, range, amounts and item limits, so
            // nothing from the old table remains.
            if (isTabIdChanged) {
                changedRows.add(rowIndex);
                // 标准表发生变化时把薪酬标准置空
                modelSetValueIfExist(billModel, "dy_salarystd", null, rowIndex);
                // 同时清空以下相关字段
                modelSetValueIfExist(billModel, "dy_intervalmin", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_intervalmax", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salarypercent", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salaryseeprate", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_frequency", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_salargrel", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_grade", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_overstandardtype", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_actualrange", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_actualamount", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_amountstdrangedisplay", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_amountstdrange", null, rowIndex);
                // 清空薪酬项目的最大最小值
                modelSetValueIfExist(billModel, "dy_itemmin", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_itemmax", null, rowIndex);
            }
        }
        return changedRows.stream().mapToInt(o -> o).toArray();
    }

    /**
     * A row's table counts as changed when an existing standard is no longer matched, a new one is
     * matched where none existed, or a different id is matched. Examples: old 0 and new 7 changed;
     * old 7 and new 7 unchanged; old 7 and new 9 changed; old 7 and new null changed. && binds
     * tighter than ||, giving three alternatives.
     */
    private static boolean checkStdTableIsChanged(SalaryStdMatchResultNew salaryStdMatchResultNew,
        DynamicObject billEntryRow) {
        // 本行当前的薪酬标准 ID
        long oldStdTableId = billEntryRow.getLong("dy_salarystd.id");
        // 以下情况视为发生变化
        // 1、原标准表存在，但现在没有匹配到
        // 2、原标准表不存在，但现在匹配到了
        // 3、原标准表存在，现在匹配到的 ID 与原 ID 不同
        return oldStdTableId > 0 // 情况 1
            && (salaryStdMatchResultNew == null || salaryStdMatchResultNew.getStdTableVid() == null
            || salaryStdMatchResultNew.getStdTableVid() == 0) || oldStdTableId == 0 // 情况 2
            && salaryStdMatchResultNew != null && salaryStdMatchResultNew.getStdTableVid() != null
            && salaryStdMatchResultNew.getStdTableVid()  > 0 || oldStdTableId > 0 // 情况 3
            && salaryStdMatchResultNew.getStdTableVid() != null && salaryStdMatchResultNew.getStdTableVid() > 0
            && salaryStdMatchResultNew.getStdTableVid() != oldStdTableId;
    }

    /**
     * Clears the coefficient on rows whose matched coefficient differs from the current one.
     */
    public static void clearCoefficientRelateInfoWhenCoefficientChanged(int[] rowIndexes, IDataModel billModel,
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        DecAdjApprGridHelper.getAttributionType(billModel);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // 本行的薪酬标准匹配结果
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            // 系数 ID 是否逻辑地发生变化
            boolean isCoefficientIdChanged = checkCoefficientIsChanged(salaryStdMatchResult, billEntryRow);
            // Only the coefficient is cleared; other fields stay as they are.
            if (isCoefficientIdChanged) {
                logger.info("clearCoefficientRelateInfoWhenCoefficientChanged");
                // 系数发生变化时把系数置空
                modelSetValueIfExist(billModel, "dy_coefficient", null, rowIndex);
            }
        }
    }

    /**
     * Same three cases as checkStdTableIsChanged, using the coefficient id: old 0 and new 4
     * changed; old 4 and new 4 unchanged; old 4 and new 5 changed; old 4 and new null changed.
     */
    private static boolean checkCoefficientIsChanged(SalaryStdMatchResultNew salaryStdMatchResultNew,
        DynamicObject billEntryRow) {
        // 本行当前的系数 ID
        long oldCoefficientId = billEntryRow.getLong("dy_coefficient.id");
        // 以下情况视为发生变化
        // 1、原系数存在，但现在没有匹配到
        // 2、原系数不存在，但现在匹配到了
        // 3、原系数存在，现在匹配到的 ID 与原 ID 不同
        return oldCoefficientId > 0 // 情况 1
            && (salaryStdMatchResultNew == null || salaryStdMatchResultNew.getCoefficientVid() == null
            || salaryStdMatchResultNew.getCoefficientVid() == 0) || oldCoefficientId == 0 // 情况 2
            && salaryStdMatchResultNew != null && salaryStdMatchResultNew.getCoefficientVid() != null
            && salaryStdMatchResultNew.getCoefficientVid()  > 0 || oldCoefficientId > 0 // 情况 3
            && salaryStdMatchResultNew.getCoefficientVid() != null && salaryStdMatchResultNew.getCoefficientVid() > 0
            && salaryStdMatchResultNew.getCoefficientVid() != oldCoefficientId;
    }
}
