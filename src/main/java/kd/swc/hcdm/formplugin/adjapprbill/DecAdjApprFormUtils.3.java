package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.swc.hcdm.business.adjapplication.service.AdjFileApplicationService;
import kd.swc.hcdm.business.adjapprbill.BillExRateManager;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.ExRateKey;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.constants.DecAdjApprConstants;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 定调薪审批单form工具类
 * 1.获取计算后的最终数值
 *
 */
public class DecAdjApprFormUtils {
    private static final Log logger = LogFactory.getLog(DecAdjApprFormUtils.class);
    //按计算类型管控可编辑性的单据体字段
    public static final List<String> ratioEnableFields = Lists.newArrayList(DecAdjApprCreateGridHelper.buildKey("suggestminrange"),
            DecAdjApprCreateGridHelper.buildKey("suggestmaxrange"), DecAdjApprCreateGridHelper.buildKey("actualrange"));

    /**
     * These three are enabled for AMOUNT rows and disabled for RATIO and GRADE_RANK rows.
     */
    public static final List<String> amountEnableFields = Lists.newArrayList(DecAdjApprCreateGridHelper.buildKey("suggestminamount"),
            DecAdjApprCreateGridHelper.buildKey("suggestmaxamount"), DecAdjApprCreateGridHelper.buildKey("actualamount"));

    /**
     * Grade and rank are enabled only for GRADE_RANK rows in the three-argument overload. Every
     * other branch disables them.
     */
    public static final List<String> enableFields = Lists.newArrayList(DecAdjApprCreateGridHelper.buildKey("grade"),
            DecAdjApprCreateGridHelper.buildKey("rank"));

    /**
     * 获取并计算币别换算
     * @param rowIndexes    行索引
     * @param model         模型
     * @param invokeType    调用类型
     */
    public static void calcDecAdjFinalAmount(int[] rowIndexes, IDataModel model, String invokeType) {
        DynamicObject billEntity = model.getDataEntity(true);
        // A single rate manager serves every row in this call.
        BillExRateManager rateManager = new BillExRateManager();
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // Rows without a salary standard are skipped and keep their current dy_amount.
            DynamicObject salaryStdDynamicObject = billEntryRow.getDynamicObject("dy_salarystd");
            if (salaryStdDynamicObject == null) {
                continue;
            }
            BigDecimal logicAmount = billEntryRow.getBigDecimal(DecAdjApprCreateGridHelper.buildKey(DecAdjApprConstants.KEY_AMOUNTLOGIC));
            BigDecimal finalAmount = null;
            // Without a logic amount, finalAmount stays null and dy_amount is cleared as well.
            if (logicAmount != null) {
                // 薪资标准法币依据 币别
                long stdCurrency = salaryStdDynamicObject.getLong("currency.id");
                long decCurrency = billEntryRow.getLong("dy_currency.id");

                // The target currency's precision sets the scale of the converted amount.
                int decCurrencyScale = billEntryRow.getInt("dy_currency.amtprecision");
                // Equal ids, including both being 0, copy the amount unchanged and clear any rate
                // left from an earlier currency. If only one id is positive, neither branch runs
                // and dy_amount ends up null.
                if (stdCurrency == decCurrency) {
                    finalAmount = logicAmount;
                    modelSetValueIfExist(model, "dy_exratevalue", null, rowIndex);
                } else if (stdCurrency > 0 && decCurrency > 0) {
                    long exctableId = billEntity.getLong("exctable.id");
                    Date rateDate = billEntity.getDate("exchangeratedate");

                    if (decCurrency > 0 && stdCurrency > 0 && exctableId > 0 && rateDate != null) {
                        // The key is built from the row currency, the standard currency, the rate
                        // date in milliseconds and the rate table.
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
                            // A failed lookup clears the rate, so the check below produces a null
                            // amount.
                            modelSetValueIfExist(model, "dy_exratevalue", null, rowIndex);
                        }
                    }

                    // This reads the rate back from the row rather than using the lookup result.
                    // When the rate table or rate date is missing, no lookup runs, so whatever
                    // rate and quote type the row already held are used.
                    BigDecimal exrateValue = billEntryRow.getBigDecimal("dy_exratevalue");
                    boolean quoteType = billEntryRow.getBoolean("dy_quotetype");

                    // 未获得汇率时结果为空
                    if (exrateValue != null && exrateValue.compareTo(BigDecimal.ZERO) != 0) {
                        // A true quote type divides and rounds to the row currency's precision.
                        // For example, 1000 / 7.2 at scale 2 gives 138.89. The other branch
                        // multiplies and then rounds, so 1000 * 0.14 gives 140.00.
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
                // On import this returns from the whole method, not just this row. No dy_amount is
                // written, and later rows in rowIndexes are not visited either.
                return;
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
        BigDecimal salaryPercent = null;
        BigDecimal salarySeeprate = null;
        BigDecimal stdIntervalMin = null;
        BigDecimal stdIntervalMax = null;
        BigDecimal stdMiddleValue = null;

        DynamicObject billEntity = model.getDataEntity(true);
        BillExRateManager rateManager = new BillExRateManager();
        // The rate table and date are read once from the bill header and apply to every row.
        long exctableId = billEntity.getLong("exctable.id");
        Date rateDate = billEntity.getDate("exchangeratedate");

        List<StdAmountAndSalaryCountQueryResult> stdAmountAndSalaryCountQueryResult = getStdAmountQueryResult(rowIndexes, model);

        // If two results share a unionId, the first one is kept.
        Map<String, StdAmountAndSalaryCountQueryResult> salaryCountQueryResultMap = stdAmountAndSalaryCountQueryResult.stream().collect(Collectors.toMap(StdAmountAndSalaryCountQueryResult::getUnionId, Function.identity(), (key1, key2) -> key1));

        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);

            long currencyId = billEntryRow.getLong("dy_currency.id");
            long stdCurrencyId = billEntryRow.getLong("dy_salarystd.currency.id");

            // 人员当前信息
            Long gradeId= (Long)DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_grade.id", "dy_grade");
            // A null grade or rank becomes 0 so that it can go into the key and be compared.
            gradeId = null == gradeId ? 0L:gradeId;
            Long rankId=(Long)DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_rank.id", "dy_rank");
            rankId = null == rankId ? 0L:rankId;

            Long salaryStdId = billEntryRow.getLong("dy_salarystd.id");
            Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
            String matchStrategy = billEntryRow.getString("dy_matchstrategy");
            String personRange = billEntryRow.getString("dy_salargrel");
            // Rows without a standard item or a salary standard are skipped and keep their current
            // values. getLong yields 0 for an empty reference.
            if(standardItemId==0||salaryStdId==0){
                continue;
            }
            // Only a missing grade triggers the fallback. A row with a grade but no rank keeps
            // rank 0. The relation JSON maps ids to lists of ids and is parsed with OrderedField,
            // so key order is kept as written.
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
                // When the strategy yields nothing, grade and rank stay at 0, so the lookup key
                // uses 0 for them.
                gradeId = null== minOrMaxGradeAndRankIdFromRel.getKey()?0L: minOrMaxGradeAndRankIdFromRel.getKey();
                rankId = null == minOrMaxGradeAndRankIdFromRel.getValue()?0L: minOrMaxGradeAndRankIdFromRel.getValue();
            }


            // The key must match getUnionId of the query results, or the row finds nothing. A
            // grade or rank that is missing is written as 0, e.g. "101_202_0_0".
            String unionId = String.format("%s_%s_%s_%s",salaryStdId,standardItemId,gradeId,rankId);
            //注意：查询薪资标准下翻及上翻值币别为薪资标准币别，表单计算用定调薪审批单币别依据
            StdAmountAndSalaryCountQueryResult stdAmountQueryResult = salaryCountQueryResultMap.get(unionId);
            // When no standard result matches, the row's rate, permeability and interval fields
            // keep their previous values.
            if(stdAmountQueryResult != null) {
                BigDecimal intervalMin = stdAmountQueryResult.getGradeMinAmount();
                BigDecimal intervalMax = stdAmountQueryResult.getGradeMaxAmount();
                BigDecimal middleValue = stdAmountQueryResult.getGradeMiddleAmount();

                // 最新金额，用来计算率值的
                BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");

                BigDecimal coefficientValue = getCoefficientValue(billEntryRow);

                // A missing bound counts as zero and is not converted. Non-null bounds are
                // converted from the salary standard currency to the row currency before the
                // ratios are computed, so both sides of each ratio are in the same currency.
                stdIntervalMin = intervalMin == null ? BigDecimal.ZERO :
                        DecAdjApprGridHelper.convertAmountByExrate(rateManager, intervalMin, amount, stdCurrencyId, currencyId, exctableId, rateDate, true);
                stdIntervalMax = intervalMax == null ? BigDecimal.ZERO :
                        DecAdjApprGridHelper.convertAmountByExrate(rateManager, intervalMax, amount, stdCurrencyId, currencyId, exctableId, rateDate, true);
                stdMiddleValue = middleValue == null ? BigDecimal.ZERO :
                        DecAdjApprGridHelper.convertAmountByExrate(rateManager, middleValue, amount, stdCurrencyId, currencyId, exctableId, rateDate, true);

                // Both ratios use the row's current dy_amount. That is why calcDecAdjFinalAmount
                // should run first when the amount depends on currency conversion.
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

        DynamicObject coefficientDyobj = row.getDynamicObject("dy_coefficient");

        // With no coefficient reference the factor is 1. If the reference exists but its value is
        // null, null is returned.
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
        // A row whose calc type matches none of the three branches keeps its current editability.
        for (int index : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", index);
            CalcType calctype = CalcType.getByCode(billEntryRow.getString("dy_calctype"));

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
        for (int index : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", index);
            CalcType calctype = CalcType.getByCode(billEntryRow.getString("dy_calctype"));

            // Only RATIO and AMOUNT are handled here. With either of them, grade and rank are
            // always disabled, and rows of any other type are left unchanged.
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
        // Lists become sets so that an item repeated for the same file is queried once.
        Map<Long, List<Long>> fileItemListMap = getFileItemMap(rowIndexes, billModel);
        Map<Long, Set<Long>> fileItemSetMap = Maps.newHashMapWithExpectedSize(fileItemListMap.size());
        for (Map.Entry<Long, List<Long>> entry : fileItemListMap.entrySet()) {
            fileItemSetMap.put(entry.getKey(), Sets.newHashSet(entry.getValue()));
        }

        AdjFileApplicationService service = (AdjFileApplicationService)DomainFactory.getInstance(AdjFileApplicationService.class);
        // key1：调薪档案；key2：标准项目；value：该标准项目最近一次定调薪记录
        Map<Long, Map<Long, DynamicObject>> latestDecAdjSalary = service.getLatestDecAdjSalary(
                "id,standarditem.id,salaryadjfile.id,datastatus,enable,bsed,salarystd,grade,rank,currency,amount,frequency,salarypercent,salaryseeprate,amountstdrange", fileItemSetMap);
        logger.info("get last adj info, fileItemSetMap={}, latestDecAdjSalary size={}", JSON.toJSONString(fileItemSetMap), latestDecAdjSalary.size());

        for (int rowIndex : rowIndexes) {
            DynamicObject rowEntity = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            long fileId = rowEntity.getLong("dy_adjfile.id");
            long itemId = rowEntity.getLong("dy_standarditem.id");
            Map<Long, DynamicObject> itemLastSalaryObjs = latestDecAdjSalary.get(fileId);
            // A file with no record of its own skips the row without touching the
            // previous-adjustment fields.
            if (fileId <= 0 || itemLastSalaryObjs == null) {
                continue;
            }

            DynamicObject lastSalaryObj = itemLastSalaryObjs.get(itemId);
            // This also skips when the file has records but none for this row's item.
            if (itemId <= 0 || lastSalaryObj == null) {
                continue;
            }

            // Each value is written only if the field exists on the form, so fields missing from a
            // layout are ignored.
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
        DynamicObjectValueHelper.modelSetValueIfExist(billModel, key, value, rowIndex);
    }

    /**
     * Any non-null processDefinitionId custom parameter counts as an audit view, whatever its
     * value.
     */
    public static boolean isAuditView(FormShowParameter parameter) {
        // 带有流程定义id即为审批页面
        Object processParam = parameter.getCustomParam("processDefinitionId");
        return processParam != null;
    }
}
