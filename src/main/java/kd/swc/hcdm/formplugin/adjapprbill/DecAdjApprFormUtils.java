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

/**
 * 决策调整审批单 表单 工具类
 */
public class DecAdjApprFormUtils {

    private static final Log logger = LogFactory.getLog(DecAdjApprFormUtils.class);

    /**
     * 校验 期望值比例相关值的启用、禁用字段
     */
    public static final List<String> ratioEnableFields = Lists.newArrayList(
        DecAdjApprCreateGridHelper.buildKey("suggestminrange"),
        DecAdjApprCreateGridHelper.buildKey("suggestmaxrange"),
        DecAdjApprCreateGridHelper.buildKey("actualrange"));

    /**
     * 校验 期望值金额相关值的启用、禁用字段
     */
    public static final List<String> amountEnableFields = Lists.newArrayList(
        DecAdjApprCreateGridHelper.buildKey("suggestminamount"),
        DecAdjApprCreateGridHelper.buildKey("suggestmaxamount"),
        DecAdjApprCreateGridHelper.buildKey("actualamount"));

    /**
     * 校验 期望值档次/等级相关值的启用、禁用字段
     */
    public static final List<String> enableFields = Lists.newArrayList(
        DecAdjApprCreateGridHelper.buildKey("grade"),
        DecAdjApprCreateGridHelper.buildKey("rank"));

    public static void setStdScmEntryInfo(int[] rowIndexes, IDataModel billModel) {
        ArrayList<DynamicObject> billEntryRows = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            billEntryRows.add(billModel.getEntryRowEntity("adjapprdetailentry", rowIndex));
        }
        // 批量加载分录行引用的调薪档案
        Set<Long> adjFileIds = billEntryRows.stream().map(item -> item.getLong("dy_adjfile.id")).collect(Collectors.toSet());
        BasedataProp adjFileProp = (BasedataProp) billModel.getProperty("dy_adjfile");
        Map<Object, DynamicObject> fileObjMap = billModel.loadReferenceDataBatch(
            (DynamicObjectType) adjFileProp.getComplexType(), adjFileIds.toArray());
        List<AddFileReturnData> addFileReturnDataList = DecAdjApprGridHelper.getAddAdjFileReturnData(fileObjMap);
        // Collectors.toMap throws IllegalStateException on a repeated key, so each
        // file_structure_item key must occur only once in the returned data. For example, file 10,
        // structure 20 and item 30 give the key "10_20_30".
        Map<String, AddFileReturnData> dataMap = addFileReturnDataList.stream()
            .collect(Collectors.toMap(item -> item.getAdjFileId() + "_" + item.getSalayStructureId()
                + "_" + item.getStandardItemId(), item -> item));

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // No null check here. Any row that has a standard item must also reference an
            // adjustment file, or the getLong calls below fail.
            DynamicObject adjFileDy = billEntryRow.getDynamicObject("dy_adjfile");
            // 薪酬项目
            DynamicObject standardItemDyObj = billEntryRow.getDynamicObject("dy_standarditem");
            // Rows without a standard item are skipped, and none of their file-derived fields are
            // filled.
            if (standardItemDyObj != null) {
                Long standardItemId = standardItemDyObj.getLong("id");
                // 薪酬结构
                modelSetValueIfExist(billModel, "dy_salarystructure", adjFileDy.getLong("salaystructure.id"), rowIndex);
                // 标准方案
                modelSetValueIfExist(billModel, "dy_stdscm", adjFileDy.getLong("stdscm.sourcevid"), rowIndex);
                // 调薪档案版本
                modelSetValueIfExist(billModel, "dy_adjfilevid", adjFileDy.getLong("sourcevid"), rowIndex);
                // 异动人
                modelSetValueIfExist(billModel, "dy_depemp", adjFileDy.getLong("depemp.id"), rowIndex);
                // This is read after the structure was set from the adjustment file above, so the
                // lookup key uses the newly assigned structure and not the row's earlier one.
                Long salaryStructureId = billEntryRow.getLong("dy_salarystructure.id");
                Long adjFileId = billEntryRow.getLong("dy_adjfile.id");
                AddFileReturnData addFileReturnData = dataMap.get(adjFileId + "_" + salaryStructureId
                    + "_" + standardItemId);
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

        AdjApprovalApplicationService adjApprovalApplicationService = (AdjApprovalApplicationService) DomainFactory.getInstance(AdjApprovalApplicationService.class);
        // The result is keyed by adjustment file id and then by standard item id, the same two
        // keys getSalaryStdMatchResult looks up.
        Map<Long, Map<Long, SalaryStdMatchResultNew>> stdMatchResult = adjApprovalApplicationService.batchMatchStdTable(matchParams);
        return stdMatchResult;
    }

    /**
     * 按调薪档案汇总分录行的薪酬项目
     *
     * @return 档案id : 薪酬项目id列表
     */
    private static Map<Long, List<Long>> getFileItemMap(int[] rowIndexes, IDataModel billModel) {
        Map<Long, List<Long>> fileToItemMap = new HashMap<>(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long fileId = rowEntity.getLong("dy_adjfile.id");
            long itemId = rowEntity.getLong("dy_standarditem.id");
            // A file is registered even when no row gives it a valid item, so it can map to an
            // empty list. Items are not deduplicated.
            if (fileId > 0) {
                List<Long> itemIdList = fileToItemMap.computeIfAbsent(fileId, v -> Lists.newArrayList());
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
        long adjFieldCfgId = billModel.getDataEntity().getLong("adjfieldcfg.id");
        // The visible contrast fields depend only on the header field configuration, so they are
        // fetched once for all rows.
        Map<String, Long> visibleContrastAdjFields = DecAdjApprGridHelper.getVisibleContrastAdjFields(adjFieldCfgId);

        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // Each row's page values for those contrast fields become the person property values
            // used to match the standard table.
            Map<Long, List<Long>> customContrastPropValue = DecAdjApprGridHelper.getContrastPropValueFromPage(rowEntity, visibleContrastAdjFields);
            MatchStdTableWithAdjFileParam param = new MatchStdTableWithAdjFileParam();
            long fileId = rowEntity.getLong("dy_adjfile.id");
            long itemId = rowEntity.getLong("dy_standarditem.id");
            // Rows missing a file or an item give no parameter, so the list can be shorter than
            // rowIndexes. Those rows later resolve to an empty match result.
            if (fileId > 0 && itemId > 0) {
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
        Set<Long> stdTableVidSet = new HashSet<>(16);

        // The first pass only collects distinct matched table vids, so all standard tables load in
        // one query instead of one per row.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // 查询匹配的标准表
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            // 单个薪酬标准没有匹配成功的则不穿引用类型的数据
            if (salaryStdMatchResult.getStdTableVid() != null) {
                stdTableVidSet.add(salaryStdMatchResult.getStdTableVid());
            }
        }

        // The elapsed time is only logged and has no effect on the rows.
        long startTime = System.currentTimeMillis();
        Map<Long, DynamicObject> stdMap = new SalaryStdTabService().queryStdObj(stdTableVidSet);
        logger.info("setStdRelationInfo queryStdObj takes {} ",
            System.currentTimeMillis() - startTime);

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // The file is used only for the log lines below, but it must be present whenever a
            // table is found.
            DynamicObject adjFileDyObj = billEntryRow.getDynamicObject("dy_adjfile");
            // 查询匹配的标准表
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            boolean needSetStdRelationInfo = true;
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
                // An unmatched row has a null vid. When no table comes back, the row falls through
                // to the header-currency branch, and the table, currency and frequency stay as
                // they are.
                DynamicObject salaryStdDynamicObject = stdMap.get(stdTableVid);
                if (salaryStdDynamicObject != null) {
                    modelSetValueIfExist(billModel, "dy_salarystd", salaryStdDynamicObject, rowIndex);
                    // 期望值的币别为空时：表头有币别则取表头的币别, 否则取标准表的币别;
                    // 若期望值的币别不为空, 则不变
                    if (billEntryRow.getDynamicObject("dy_currency") == null) {
                        // An empty row currency is filled from the header first and from the
                        // standard table only when the header has none. A currency already on the
                        // row is never overwritten.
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
                // The coefficient is written whenever the match returned one, whether or not the
                // standard table was found.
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
        Long adjFileId = billEntryRow.getLong("dy_adjfile.id");
        Map<Long, SalaryStdMatchResultNew> stdMatchResultMap = matchStdResult.get(adjFileId);
        Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
        // This never returns null. An unmatched row gets a new empty result, so callers can call
        // its getters without a guard but must handle null values from them.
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

        List<Integer> tableIdChangedRow = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // 匹配标准结果
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            Map<Long, List<Long>> rangeResultMap = salaryStdMatchResult.getRangeData();
            boolean needStdGradeRankInfo = true;
            if (needCheckTableIdChanged) {
                // 当前行表是否变化
                boolean stdTableIsChanged = checkStdTableIsChanged(salaryStdMatchResult, billEntryRow);
                // 当前行的表未变化, 不处理
                if (!stdTableIsChanged) {
                    needStdGradeRankInfo = false;
                }
            }
            // Only rows that pass the table check and carry non-empty range data are written and
            // returned. A row whose range is empty keeps its old grade, rank and range.
            if (needStdGradeRankInfo && !MapUtils.isEmpty(rangeResultMap)) {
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
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            Map<Long, List<Long>> rangeResultMap = salaryStdMatchResult.getRangeData();
            // An empty range leaves the stored range value unchanged. It is not cleared.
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
        for (int rowIndex : rowIndexes) {
            setGradeAndRankColumnLock(formView, billModel, rowIndex, itemUseRankMap);
        }
    }

    private static void setGradeAndRankColumnLock(IFormView formView, IDataModel billModel, int rowIndex, Map<Integer, Boolean> itemUseRankMap) {
        String adjAttributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
        DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
        String calctype = (String) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_calctype", null);
        // 计算方式
        CalcType calcType = CalcType.getByCode(calctype);
        // Amount and ratio are linked to grade and rank only for the adjustment attribution type.
        // The decision type always goes through the ismatchgraderank check below.
        boolean needAmountLinkGradeRankWhenAdj = AdjAttributionType.ADJATTRTYPE.getCode()
            .equals(adjAttributionType) && (CalcType.AMOUNT == calcType || CalcType.RATIO == calcType);
        // Without a standard table there is nothing to match against, so grade and rank are both
        // locked whatever the attribution type.
        if (salaryStdDyObj == null) {
            // 标准表为空
            setEnable(formView, Boolean.FALSE, rowIndex, "dy_grade");
            setEnable(formView, Boolean.FALSE, rowIndex, "dy_rank");
        } else if (AdjAttributionType.DECATTRTYPE.getCode().equals(adjAttributionType)
            || !needAmountLinkGradeRankWhenAdj) {
            // 用于决策调整审批单 或 调整项中不支持金额/比例基于档次等级匹配
            String isMatchGradeRank = billEntryRow.getString("dy_ismatchgraderank");
            // Only the string "1" counts as matching by grade and rank. Null or any other value
            // locks both columns.
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                setEnable(formView, Boolean.FALSE, rowIndex, "dy_grade");
                setEnable(formView, Boolean.FALSE, rowIndex, "dy_rank");
            } else {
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
        Map<Integer, Boolean> itemUseRankMap = new HashMap<>(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long stdId = billEntryRow.getLong("dy_salarystd.id");
            long itemId = billEntryRow.getLong("dy_standarditem.id");
            boolean userRank = false;
            // Any missing piece, such as no table, no item, no flag map or no entry, defaults to
            // "rank not used", which locks the rank column.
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
        SalaryStdApplicationService service = (SalaryStdApplicationService) DomainFactory.getInstance(SalaryStdApplicationService.class);

        // 远程查询
        Map<Long, List<Long>> stdItemMap = Maps.newHashMapWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long stdId = billEntryRow.getLong("dy_salarystd.id");
            long itemId = billEntryRow.getLong("dy_standarditem.id");
            // Only rows with both a table and an item are sent to the query. An item repeated
            // under the same table is added again.
            if (stdId > 0 && itemId > 0) {
                List<Long> itemIds = stdItemMap.computeIfAbsent(stdId, v -> Lists.newArrayList());
                itemIds.add(itemId);
            }
        }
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
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
            // Frequency comes from the standard table in setStdRelationInfo, so it is locked while
            // a table is set and editable only when there is none.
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
            // Changing the grade invalidates its interval, percentage, rank and amount logic, so
            // these are cleared and must be derived again.
            modelSetValueIfExist(billModel, "dy_intervalmin", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_intervalmax", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_salarypercent", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_salaryseeprate", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_rank", null, rowIndex);
            modelSetValueIfExist(billModel, "dy_amountlogic", null, rowIndex);
        }
    }
}
