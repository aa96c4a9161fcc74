package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.stdtab.SalaryCountAmountMatchResult;
import kd.swc.hcdm.business.adjapprbill.BillExRateManager;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

public class DecAdjApprFormUtils {
    /** 日志对象 */
    private static final Log logger = LogFactory.getLog(DecAdjApprFormUtils.class);

    /**
     * 在操作之后的通用重新计算
     *
     * @param rowIndexes 需要重算的明细行号
     * @param billModel 单据模型
     */
    public static void setAdjCalcFieldAfter(int[] rowIndexes, IDataModel billModel) {
        // Two passes over the same rows: the first builds one match request per usable row for a
        // single service call, and the second writes the results back by row index. Only
        // rowIndexes are recalculated; an empty entry returns before any lookup.
        DynamicObject billData = billModel.getDataEntity(true);
        DynamicObjectCollection adjDetailRows = billModel.getEntryEntity("adjapprdetailentry");
        if (CollectionUtils.isEmpty(adjDetailRows)) {
            return;
        }
        BillExRateManager billExRateManager = new BillExRateManager();
        long exctableId = billData.getLong("exctable.id");
        Date rateDate = billData.getDate("exchangeratedate");
        List<SalaryCountAmountMatchParam> salaryCountAmountMatchParamList = new ArrayList<>(10);
        SalaryCountAmountMatchParam salaryCountAmountMatchParam = null;
        for (int index : rowIndexes) {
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
            // dy_salargrel is read only when the entry type declares it. A blank value skips the
            // row with no request, so it gets no result and, for AMOUNT or RATIO, has its grade,
            // rank and intervals cleared in the second pass.
            if (row.getDataEntityType().getProperties().containsKey("dy_salargrel")) {
                String dySalarygrel = row.getString("dy_salargrel");
                if (StringUtils.isBlank(dySalarygrel)) {
                    // 按照金额匹配， dy_salargrel关联信息为空,跳过该行
                    continue;
                }
                gradeRankInfo = JSON.parseObject(dySalarygrel, new TypeReference<Map<Long, List<Long>>>() { },
                    Feature.OrderedField);
            }
            BigDecimal finalAmount = row.getBigDecimal("dy_amount");
            // The amount is converted from the adjustment currency into the salary standard's
            // currency before matching. The second pass converts the matched interval values back
            // the other way.
            ExchangeRateInfo rateInfo =
                DecAdjApprGridHelper.getExchangeRate(billExRateManager, adjCurrencyId, standardCurrencyId, exctableId, rateDate);
            finalAmount =
                DecAdjApprGridHelper.convertAmountByExrate(rateInfo, finalAmount, adjCurrencyId, standardCurrencyId);
            // A row whose converted amount is null, or that lacks a standard or item id, sends no
            // request.
            if (finalAmount == null || salaryStdId <= 0 || stdItemId <= 0) {
                continue;
            }
            salaryCountAmountMatchParam.setStdTableId(salaryStdId);
            salaryCountAmountMatchParam.setItemId(stdItemId);
            salaryCountAmountMatchParam.setCoeficientVid(coefficientVid);
            salaryCountAmountMatchParam.setAmount(finalAmount);
            // The union id is "adjFileId_stdItemId" (file 12, item 34 gives "12_34"). The second
            // pass rebuilds it the same way, so the two formats must stay identical.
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
        SalaryStdApplicationService standardItemService =
            DomainFactory.getInstance(SalaryStdApplicationService.class);
        // 获取匹配结果
        List<SalaryCountAmountMatchResult> results =
            standardItemService.matchTableRangeBySalaryCountOrAmount(salaryCountAmountMatchParamList);
        logger.info("salary count amount match params={}, results={}",
            JSON.toJSONString(salaryCountAmountMatchParamList), JSON.toJSONString(results));
        // Each unionId may appear only once in the results, because Collectors.toMap throws
        // IllegalStateException on a repeated key.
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
        GradeAndRankNameEntity gradeAndRankNameEntity =
            DecAdjApprGridHelper.getMatchGradeAndRankNameEntity(amountStdRangeMatchMap, positionInfoOfNotUseRankList);
        for (int index : rowIndexes) {
            DynamicObject row = billModel.getEntryRowEntity("adjapprdetailentry", index);
            long adjFileId = row.getLong("dy_adjfile.id");
            long stdItemId = row.getLong("dy_standarditem.id");
            String calcTypeCode = row.getString("dy_calctype");
            CalcType calcType = CalcType.getByCode(calcTypeCode);
            boolean needCalcGradeRankByAmount =
                (calcType != null && (calcType == CalcType.AMOUNT || calcType == CalcType.RATIO));
            String unionId = String.format("%s_%s", adjFileId, stdItemId);
            long adjCurrencyId = row.getLong("dy_currency.id");
            long standardCurrencyId = row.getLong("dy_salarystd.currency.id");
            BigDecimal finalAmount = row.getBigDecimal("dy_amount");
            BigDecimal coefficientValue = getCoefficientValue(row);
            SalaryCountAmountMatchResult result = resultsMap.get(unionId);
            Long gradeId = null;
            Long rankId = null;
            BigDecimal intervalMin = (BigDecimal)DynamicObjectValueHelper.modelGetValueIfExist(billModel, "dy_intervalmin", index, "dy_intervalmin");
            BigDecimal intervalMax = (BigDecimal)DynamicObjectValueHelper.modelGetValueIfExist(billModel, "dy_intervalmax", index, "dy_intervalmax");
            BigDecimal stdMiddleValue = (BigDecimal)DynamicObjectValueHelper.modelGetValueIfExist(billModel, "dy_stdmiddlevalue", index, "dy_stdmiddlevalue");
            String amountStdRangeDisplayName = null;
            String amountstdrange = null;
            // Only AMOUNT and RATIO rows re-derive grade, rank and interval values. Other calc
            // types keep the stored intervals read above and only recompute the ratio and
            // permeability.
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
                    // Rank-enabled items use the per-grade map. Otherwise the flat pair list is
                    // used.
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
                        amountStdNoUseRangeList = getAmountStdRange(positionInfoOfNotUseRank);
                        if (!CollectionUtils.isEmpty(amountStdNoUseRangeList)) {
                            // 页面显示的金额系数配档区间
                            amountStdRangeDisplayName =
                                DecAdjApprGridHelper.buildAllMatchGradeRangeName(amountStdNoUseRangeList, gradeAndRankNameEntity);
                        }

                    }
                    // Either list may be null here. The serialized form goes to dy_amountstdrange.
                    AmountStdRangeEntity amountStdRangeEntity =
                        new AmountStdRangeEntity(amountStdRangeMap, amountStdNoUseRangeList);
                    amountstdrange = JSON.toJSONString(amountStdRangeEntity);
                    // 本次匹配结果=》获取匹配上的官等区间值
                    Map<Long, Map<String, BigDecimal>> gradeIntervalInfo = result.getGradeIntervalInfo();
                    // A null or unmatched gradeId yields no interval map, so min, max and middle
                    // stay null.
                    Map<String, BigDecimal> gradeIntervalInfoMap = gradeIntervalInfo.get(gradeId);
                    ExchangeRateInfo rateInfo =
                        DecAdjApprGridHelper.getExchangeRate(billExRateManager, standardCurrencyId, adjCurrencyId, exctableId, rateDate);
                    if (MapUtils.isNotEmpty(gradeIntervalInfoMap)) {
                        intervalMin = DecAdjApprGridHelper.convertAmountByExrate(rateInfo, gradeIntervalInfoMap.get("gradeMin"), standardCurrencyId, adjCurrencyId);
                        intervalMax = DecAdjApprGridHelper.convertAmountByExrate(rateInfo, gradeIntervalInfoMap.get("gradeMax"), standardCurrencyId, adjCurrencyId);
                        stdMiddleValue = DecAdjApprGridHelper.convertAmountByExrate(rateInfo, gradeIntervalInfoMap.get("gradeMiddle"), standardCurrencyId,
                            adjCurrencyId);
                    }
                }
                modelSetValueIfExist(billModel, "dy_grade", gradeId, index);
                modelSetValueIfExist(billModel, "dy_rank", rankId, index);
                modelSetValueIfExist(billModel, "dy_intervalmin", intervalMin, index);
                modelSetValueIfExist(billModel, "dy_intervalmax", intervalMax, index);
                modelSetValueIfExist(billModel, "dy_stdmiddlevalue", stdMiddleValue, index);
                modelSetValueIfExist(billModel, "dy_amountstdrange", amountstdrange, index);
                modelSetValueIfExist(billModel, "dy_amountstdrangedisplay", amountStdRangeDisplayName, index);
            }
            // The ratio is computed against the middle value and the permeability against min and
            // max, both with the row's coefficient.
            BigDecimal salaryRatio =
                SalaryStdCalculateHelper.calcSalaryRatioNew(finalAmount, stdMiddleValue, coefficientValue);
            BigDecimal salarySeeprate =
                SalaryStdCalculateHelper.calcSalaryPermeability(finalAmount, intervalMin, intervalMax, coefficientValue);
            modelSetValueIfExist(billModel, "dy_salarypercent", salaryRatio, index);
            modelSetValueIfExist(billModel, "dy_salaryseeprate", salarySeeprate, index);
            // 如果不用职级和官等，则自动清空
            String isMatchGradeRank = row.getString("dy_ismatchgraderank");
            // This runs after the grade and rank writes above, so it overrides them when
            // dy_ismatchgraderank is not "1".
            if (!SWCStringUtils.equals("1", isMatchGradeRank)) {
                modelSetValueIfExist(billModel, "dy_grade", null, index);
                modelSetValueIfExist(billModel, "dy_rank", null, index);
            }
            // gradeId is set only for AMOUNT or RATIO rows that got a match result. Every other
            // row therefore ends with both values cleared.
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
        // A grade is dropped if any of its pairs has 0 at either end. The given map is changed in
        // place and then returned.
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
        positionInfoMap.keySet().removeIf(item -> gradeIdList.contains(item));
        return positionInfoMap;
    }

    /**
     * 获取金额系数官等区间
     */
    private static List<Pair<Long, Long>> getAmountStdRange(List<Pair<Long, Long>> positionInfoOfNotUseRankList) {
        // Both ends of any pair containing 0 are collected, so other pairs that share the non-zero
        // end are removed too. For pairs (0,5), (5,7) and (8,9), the set is {0,5} and only (8,9)
        // remains.
        Set<Long> gradeIdSet = new HashSet<>(16);
        for (Pair<Long, Long> positionInfoOfNotUseRank : positionInfoOfNotUseRankList) {
            Long minGradeId = positionInfoOfNotUseRank.getKey();
            Long maxGradeId = positionInfoOfNotUseRank.getValue();
            if (minGradeId == 0 || maxGradeId == 0) {
                gradeIdSet.add(minGradeId);
                gradeIdSet.add(maxGradeId);
            }
        }
        // The given list is changed in place and then returned.
        positionInfoOfNotUseRankList
            .removeIf(item -> gradeIdSet.contains(item.getKey()) || gradeIdSet.contains(item.getValue()));
        return positionInfoOfNotUseRankList;
    }

    /**
     * 是否显示控制
     */
    public static void hideControl(String attrButionType, IFormView view) {
        // A null type is treated the same as the decrease type.
        if ((null == attrButionType) || (AdjAttributionType.DECATTRTYPE.getCode().equals(attrButionType))) {
            /* 减薪或未指定类型时隐藏 */
            view.setVisible(Boolean.FALSE, new String[] {"salaryadjscm", "advconbaritemapdecision", "caltype"});
            view.setVisible(Boolean.FALSE, new String[] {"flextips"});
        } else {
            // advconbaritemapdecision is shown here but may be hidden again below by the scheme
            // check. Later calls in this method override earlier ones.
            view.setVisible(Boolean.TRUE, new String[] {"salaryadjscm", "advconbaritemapdecision", "caltype"});
        }

        // auditstatus is compared with "B" and "C", and billstatus with "E"; the variable names
        // are the reverse of the fields they hold.
        DynamicObject dataEntity = view.getModel().getDataEntity();
        String billStatus = dataEntity.getString("auditstatus");
        String approvalStatus = dataEntity.getString("billstatus");
        // 不是已提交、已审核、审批中 则显示
        if (!StringUtils.equals(billStatus, "B") && !StringUtils.equals(billStatus, "C")
            && !StringUtils.equals(approvalStatus, "E")) {
            view.setVisible(Boolean.TRUE,
                new String[] {"advconbaritemap", "advconbaritemap1", "advconbaritemap2", "advconbaritemap3",
                    "advconbaritemap4", "advconbaritemap5"});
        } else {
            view.setVisible(Boolean.FALSE,
                new String[] {"advconbaritemap", "advconbaritemap1", "advconbaritemap2", "advconbaritemap3",
                    "advconbaritemap4", "advconbaritemap5"});
        }
        DynamicObject salaryAdjScm = dataEntity.getDynamicObject("salaryadjscm");
        if ((salaryAdjScm == null) || (!salaryAdjScm.getBoolean("isadjdecision"))) {
            /* 调薪方案为空或未启用调薪决策时，不显示"调薪决策人评估"tab页 */
            view.setVisible(Boolean.FALSE, new String[] {"advconbaritemapdecision"});
        }
        /* 查看状态时隐藏部分页签 */
        OperationStatus status = view.getFormShowParameter().getStatus();
        // In view status some tabs stay hidden even when the status check above showed them.
        if (OperationStatus.VIEW.equals(status)) {
            view.setVisible(Boolean.FALSE, new String[] {"advconbaritemap", "advconbaritemap1", "advconbaritemap2",
                "advconbaritemap5"});
        }
    }

    public static void changeAdjEntryPanelName(String attrButionType, IFormView view) {
        Map<String, Object> panelMap = new HashMap<>(1);
        Map<String, Object> changeTextMap = new HashMap<>(1);
        // The text is stored only under the current language. %1$s takes the attribution type's
        // display name, and Locale.ROOT keeps the formatting independent of the user's locale.
        changeTextMap.put(ResManager.getLanguage(), String.format(Locale.ROOT,ResManager.loadKDString("%1$s\u660e\u7ec6\u4fe1\u606f", "DecAdjApprFormUtils_0", "swc-hcdm-formplugin"),
                AdjAttributionType.getByCode(attrButionType).getDisplayName()));
        panelMap.put("text", changeTextMap);
        view.updateControlMetadata("flexadj", panelMap);
    }

    public static void changeAdjEntryPanelLabelName(String attrButionType, IFormView view) {
        Label totalPerson = (Label)view.getControl("labelap3");
        Label totalAmount = (Label)view.getControl("labelap31");

        // Both labels are prefixed with the attribution type's display name.
        String totalPersonName = String.format(Locale.ROOT,ResManager.loadKDString("%1$s\u603b\u4eba\u6570", "DecAdjApprFormUtils_1", "swc-hcdm-formplugin"),
            AdjAttributionType.getByCode(attrButionType).getDisplayName());
        String totalAmountName = String.format(Locale.ROOT,ResManager.loadKDString("%1$s\u603b\u91d1\u989d", "DecAdjApprFormUtils_2", "swc-hcdm-formplugin"),
            AdjAttributionType.getByCode(attrButionType).getDisplayName());
        totalPerson.setText(totalPersonName);
        totalAmount.setText(totalAmountName);

        String personTip = ResManager.loadKDString("根据“实际调幅（金额）”自动汇总；若明细信息中“本次调薪信息”出现多个币种或多个频度，则相同币种&频度的数据会进行汇总。","DecAdjApprFormUtils_13",
                "swc-hcdm-formplugin");
        //如果是减薪的
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attrButionType)) {
            // Decrease bills get a different tip text from other types.
            personTip = ResManager.loadKDString("根据“金额”自动汇总；若明细信息中出现多个币种或多个频度，则相同币种&频度的数据会进行汇总。", "DecAdjApprFormUtils_14",
                    "swc-hcdm-formplugin");
        }
        //总金额标签提示
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(personTip));
        // The tip is attached only to the total amount label.
        totalAmount.addTips(tips);
    }

}
