package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.swc.hcdm.business.adjapprbill.BillExRateManager;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.adjapprbill.enums.OverStandardTypeEnum;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryResult;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DecAdjApprFormUtils {

    private static final Log logger = LogFactory.getLog(DecAdjApprFormUtils.class);

    /**
     * Clears standard-derived fields on the given rows. Decision bills also clear the amount and
     * over-standard fields. Other bills additionally clear suggested, actual and pre-adjustment
     * values and range displays.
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
            // Only decision bills clear dy_excesscontrol and dy_overstandardtype here. Adjustment
            // bills keep them.
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                modelSetValueIfExist(billModel, "dy_amount", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_excesscontrol", null, rowIndex);
                modelSetValueIfExist(billModel, "dy_overstandardtype", null, rowIndex);
            } else {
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

    public static void calcAmountByGradeOrRank(int[] rowIndexes, IDataModel billModel, Map<Integer, Boolean> itemUseRankMap,
                                               List<StdAmountAndSalaryCountQueryResult> salaryStdAmountQueryResult) {
        // If two results share a unionId, the first one is kept.
        Map<String, StdAmountAndSalaryCountQueryResult> salaryCountQueryResultMap = salaryStdAmountQueryResult.stream().collect(Collectors.toMap(StdAmountAndSalaryCountQueryResult::getUnionId, Function.identity(), (key1, key2) -> key1));
        // 根据职级及rank取对应金额
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            Long gradeId = billEntryRow.getLong("dy_grade.id");
            Long rankId = billEntryRow.getLong("dy_rank.id");
            Long salaryStdId = billEntryRow.getLong("dy_salarystd.id");
            Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
            // This key must match the one built in getStdAmountQueryResult for results to be
            // found. For example, std 5, item 7, grade 3 and no rank give "5_7_3_0".
            String unionId = String.format("%s_%s_%s_%s", salaryStdId, standardItemId, gradeId, rankId);
            // Rows with no grade are skipped here, so results keyed by a grade derived from
            // dy_salargrel are never written back by this method.
            if (standardItemId == 0 || salaryStdId == 0 || gradeId == 0) {
                continue;
            }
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
            StdAmountAndSalaryCountQueryResult stdAmountQueryResult = salaryCountQueryResultMap.get(unionId);
            if (stdAmountQueryResult != null) {
                BigDecimal standardAmountBD = stdAmountQueryResult.getAmount();
                modelSetValueIfExist(billModel, "dy_stdamount", standardAmountBD, rowIndex);
                BigDecimal coefficientValue = getCoefficientValue(billEntryRow);
                if (standardAmountBD != null) {
                    // The logic amount is coefficient times standard amount. For example, 1.2 ×
                    // 10000 gives 12000.
                    modelSetValueIfExist(billModel, "dy_amountlogic", coefficientValue.multiply(standardAmountBD), rowIndex);
                } else {
                    modelSetValueIfExist(billModel, "dy_amountlogic", null, rowIndex);
                }
            }
        }
    }

        /**
         * Builds one query parameter per row that has a standard and an item, then queries all
         * standard amounts in a single service call.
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
                if (standardItemId == 0 || salaryStdId == 0) {
                    continue;
                }
                // The grade and rank are derived from the relation only when the row has no grade
                // of its own. A row with neither a grade nor a relation is still queried, with
                // grade 0.
                if (gradeId == 0 && !Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
                    // 职级为空时，按匹配策略取关系中最大或最小的职级和rankId
                    Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel, new TypeReference<Map<Long, List<Long>>>() {
                    }, Feature.OrderedField);
                    SalaryStdApplicationService userService = DomainFactory.getInstance(SalaryStdApplicationService.class);
                    Pair<Long, Long> minOrMaxGradeAndRankIdFromRel
                            = userService.getMinOrMaxGradeAndRankIdFromRel(rangeData, salaryStdId, matchStrategy);
                    logger.info("getStdAmountQueryResult invoke getMinOrMaxGradeAndRankIdFromRel rowIndex = [{}], rangeData = [{}], salaryStdId = [{}], matchStrategy = [{}], result = [{}]",
                            rowIndex, rangeData, salaryStdId, matchStrategy, minOrMaxGradeAndRankIdFromRel);
                    // A null grade or rank becomes 0, so the unionId still formats, for example
                    // "5_7_0_0".
                    gradeId = minOrMaxGradeAndRankIdFromRel.getKey() == null ? 0L : minOrMaxGradeAndRankIdFromRel.getKey();
                    rankId = minOrMaxGradeAndRankIdFromRel.getValue() == null ? 0L : minOrMaxGradeAndRankIdFromRel.getValue();
                }
                //唯一id
                String unionId = String.format("%s_%s_%s_%s", salaryStdId, standardItemId, gradeId, rankId);
                // 传入查询标准金额入参
                StdAmountQueryParam stdAmountQueryParam = buildStdAmountQueryParam(gradeId, rankId, salaryStdId, standardItemId, unionId);
                salaryStdAmountParams.add(stdAmountQueryParam);
            }
            // If no row has both a standard and an item, the service call is skipped and an
            // immutable empty list is returned.
            if (salaryStdAmountParams.isEmpty()) {
                return Collections.emptyList();
            }
            SalaryStdApplicationService salaryStdApplicationService = DomainFactory.getInstance(SalaryStdApplicationService.class);
            List<StdAmountAndSalaryCountQueryResult> stdAmountAndSalaryCountQueryResults = salaryStdApplicationService.
                    queryAmountAndSalaryCount(new ArrayList<>(salaryStdAmountParams));
            logger.info("get stdamount Query Result={}", JSON.toJSONString(stdAmountAndSalaryCountQueryResults));
            return stdAmountAndSalaryCountQueryResults;
        }

        /**
         * Collects an over-standard query for each qualifying row, converts the amount into the
         * standard currency first, then writes back the type and the cell color.
         */
        public static void setOverStandardType ( int[] rowIndexes, IFormView formView, IDataModel billModel){
            String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
            //获取汇率管理工具
            BillExRateManager rateManager = new BillExRateManager();
            long exctableId = formView.getModel().getDataEntity().getLong("exctable.id");
            Date rateDate = formView.getModel().getDataEntity().getDate("exchangeratedate");
            List<StdOverStandardQueryParam> params = new ArrayList<>(10);
            boolean isMatchSetOverStdTypeFlag = true;
            for (int rowIndex : rowIndexes) {
                // The flag is reset for every row, so a row that failed the checks does not block
                // the next row.
                isMatchSetOverStdTypeFlag = true;
                DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                String excessControl = billEntryRow.getString("dy_excesscontrol");
                // Rows without excess control are skipped and keep whatever dy_overstandardtype
                // they already had.
                if (StringUtils.isEmpty(excessControl)) {
                    continue;
                }
                DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
                Long adjFileId = billEntryRow.getLong("dy_adjfile.id");
                Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
                long coefficientVid = billEntryRow.getLong("dy_coefficient.id");
                long adjCurrencyId = billEntryRow.getLong("dy_currency.id");
                long stdCurrencyId = 0L;
                // For adjustment bills, the standard currency is the pre-adjustment currency when
                // one is set, and otherwise the standard's own currency.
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
                BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
                String salaryToGradeAndRankRel = billEntryRow.getString("dy_salargrel");
                // Decision bills need only a standard and an amount. Other bills also need the
                // grade and rank relation, because it is parsed into personRange below.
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
                if (isMatchSetOverStdTypeFlag) {
                    //获取汇率并转换
                    ExchangeRateInfo exchangeRate = DecAdjApprGridHelper.getExchangeRate(rateManager, adjCurrencyId, stdCurrencyId, exctableId, rateDate);
                    // The amount is compared in the standard's currency, so it is converted from
                    // the row currency before querying.
                    BigDecimal finalAmountOfStdCurrency = DecAdjApprGridHelper.convertAmountByExrate(exchangeRate, amount, adjCurrencyId, stdCurrencyId);
                    logger.info("set adj cal info rowIndex={}, adjFileId={}, standardItemId={} amount={}, adjCurrencyId={}, stdCurrencyId={}, exchangeRate={}, finalAmountOfStdCurrency={} coefficientVid={}",
                            rowIndex, adjFileId, standardItemId, amount, adjCurrencyId, stdCurrencyId, exchangeRate, finalAmountOfStdCurrency, coefficientVid);
                    // If the amount cannot be converted, no query is sent and the row's existing
                    // over-standard type is neither updated nor cleared.
                    if (finalAmountOfStdCurrency != null) {
                        // The key is adjust file plus item, for example "101_7". The second loop
                        // rebuilds it the same way to match results back to rows.
                        String unionId = String.format("%s_%s", adjFileId, standardItemId);
                        StdOverStandardQueryParam stdOverStandardQueryParam = new StdOverStandardQueryParam();
                        stdOverStandardQueryParam.setCoefficientId(coefficientVid);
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
            // This is called even when params is empty.
            List<StdOverStandardQueryResult> overStandardQueryResults = DomainFactory.getInstance(SalaryStdApplicationService.class).getOverStandardType(params);
            // toMap has no merge function, so the service must return at most one result per
            // unionId. A repeated key throws IllegalStateException.
            Map<String, StdOverStandardQueryResult> stdOverStandardQueryResultMap = overStandardQueryResults.stream().collect(Collectors.toMap(StdOverStandardQueryResult::getUnionId, Function.identity()));
            logger.info("stdOverStandardQueryResultMap result is={}", JSON.toJSONString(stdOverStandardQueryResultMap));
            for (int rowIndex : rowIndexes) {
                DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                Long adjFileId = billEntryRow.getLong("dy_adjfile.id");
                Long standardItemId = billEntryRow.getLong("dy_standarditem.id");
                String unionId = String.format("%s_%s", adjFileId, standardItemId);
                StdOverStandardQueryResult stdOverStandardQueryResult = stdOverStandardQueryResultMap.get(unionId);
                // Rows with no result keep their current value and color.
                if (stdOverStandardQueryResult != null) {
                    String overStandardType = stdOverStandardQueryResult.getOverStandardTypeEnum().getCode();
                    modelSetValueIfExist(billModel, "dy_overstandardtype", overStandardType, rowIndex);
                    String excessControl = billEntryRow.getString("dy_excesscontrol");
                    setColor(formView, rowIndex, excessControl, overStandardType);
                }
            }
        }

        /**
         * Colors are reapplied from the stored dy_overstandardtype, only for rows that have both a
         * standard and an excess control.
         */
        public static void setOverStdTypeColumnColor ( int[] rowIndexs, IFormView formView, IDataModel billModel){
            for (int rowIndex : rowIndexs) {
                DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                String excessControl = billEntryRow.getString("dy_excesscontrol");
                DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
                String overStandardType = billEntryRow.getString("dy_overstandardtype");
                if (!Objects.isNull(salaryStdDyObj) && StringUtils.isNotEmpty(excessControl)) {
                    setColor(formView, rowIndex, excessControl, overStandardType);
                }
            }
        }

        /**
         * Within limit is always black. Otherwise it is red when excess is not allowed and orange
         * when it is. A null or unknown type counts as over the limit.
         */
        private static void setColor (IFormView formView,int rowIndex, String excessControl, String overStandardType){
            List<CellStyle> cellStyleList = null;
            IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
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
            // Only the dy_overstandardtype cell of the given row in adjapprdetailentry is
            // restyled.
            ClientActions.createCellStyle().addAll(cellStyleList)
                    .invokeControlMethod(proxy, "adjapprdetailentry");
        }

        /**
         * Returns a one-element list, styling only the foreground of the over-standard cell.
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
            IDataModel billModel = billView.getModel();
            Object pkValue = billModel.getDataEntity().getPkValue();
            // The primary key is cast to Long, so the bill's pk value must be a Long.
            int adjApprPersonCount = DecAdjApprGridHelper.getAdjApprPersonCount((Long) pkValue);
            Label personNum = (Label) billView.getControl("personnum");
            personNum.setText(String.valueOf(adjApprPersonCount));
            // The same count is shown in the label and stored in totalperson.
            billView.getModel().getDataEntity(true).set("totalperson", adjApprPersonCount);
            billView.updateView("statisticpanel");
        }

        /**
         * 展示金额
         */
        public static void formatAmountResult (IFormView billView){
            IDataModel billModel = billView.getModel();
            //获取金额结果
            Map<String, BigDecimal> amountResultMap = DecAdjApprGridHelper.getAmountResultList(billModel);
            //格式化展示
            List<String> amountResultList = DecAdjApprGridHelper.getFormatAmountResult(amountResultMap, billModel);
            // The strings are sorted lexicographically so the display order does not depend on map
            // iteration order.
            Collections.sort(amountResultList);
            Label totalAmount = (Label) billView.getControl("adjtotalamount");
            if (CollectionUtils.isEmpty(amountResultList)) {
                // When there are no amounts, "0" is shown instead of an empty label.
                totalAmount.setText("0");
            } else {
                // Each formatted amount is joined with "+", for example "A" and "B" become "A+B".
                totalAmount.setText(StringUtils.join(amountResultList.toArray(), "+"));
            }
            billView.updateView("statisticpanel");
            //缓存金额结果
            billView.getPageCache().put("amountResultMap", JSON.toJSONString(amountResultMap));
        }

    }
