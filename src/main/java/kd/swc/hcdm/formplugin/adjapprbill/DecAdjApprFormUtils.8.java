package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.field.ComboEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapprbill.BillExRateManager;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.GradeAndRankNameHelper;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.common.entity.adjapprbill.AmountStdRangeEntity;
import kd.swc.hcdm.common.entity.adjapprbill.GradeAndRankNameEntity;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DecAdjApprFormUtils {

    private static final Log logger = LogFactory.getLog(DecAdjApprFormUtils.class);

    // 按金额计算时，根据调整前薪酬计算比例
    public static void calcWithSuggestAmount(IDataModel model, DynamicObject billEntity, BillExRateManager rateManager, int rowIndex, DynamicObject billEntryRow) {
        // Only amount-based rows derive a ratio. A missing or negative previous salary leaves the
        // row unchanged, while zero still goes on to the ratio calculation.
        String calcType = billEntryRow.getString("dy_calctype");
        if (CalcType.AMOUNT.getCode().equals(calcType)) {
            BigDecimal presalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary", null);
            if (presalary != null && presalary.compareTo(BigDecimal.ZERO) >= 0) {
                presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model, presalary);
                calcRatio(rowIndex, presalary, model, billEntryRow);
            }
        }
    }

    /**
     * Fills dy_amountlogic, the amount converted into the standard's currency. Rows without a
     * salary standard or an amount are left untouched.
     */
    public static void setLogicAmount(int[] rowIndexes, IDataModel billModel) {
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
            BigDecimal exrateValue = billEntryRow.getBigDecimal("dy_exratevalue");
            Boolean quoteType = billEntryRow.getBoolean("dy_quotetype");
            DynamicObject salaryStdDyObj = billEntryRow.getDynamicObject("dy_salarystd");
            DynamicObject preSalaryStdDyObj = billEntryRow.getDynamicObject("dy_presalarystd");
            long stdCurrency;
            if (salaryStdDyObj == null || amount == null) {
                continue;
            }

            // For the DECATTRTYPE attribution the new standard's currency is the target. Otherwise
            // the previous standard's currency wins, and the new standard's currency is used only
            // when there is no previous standard.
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
            // Same currency copies the amount unchanged. A null or zero rate skips the row and
            // keeps its old logic amount, which also avoids dividing by zero.
            if (stdCurrency == decCurrency) {
                modelSetValueIfExist(billModel, "dy_amountlogic", amount, rowIndex);
            } else if (exrateValue != null && exrateValue.compareTo(BigDecimal.ZERO) != 0) {
                // A direct quote multiplies and keeps full scale. An indirect quote divides and
                // rounds half-up to 2 places. For example, 100 at rate 7.2 gives 720 when quoted
                // directly and 13.89 when quoted indirectly.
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
        IDataModel billModel = billView.getModel();
        // 1、调整币种触发汇率计算
        calcAdjAmountWithChangeData("3", "calcWithCurExchange", rowIndexes, billModel, null, operateType);
        // 2、设置计算后的调整字段
        setAdjCalcFieldAfter(rowIndexes, billModel);
        // 3、字段可编辑性控制
        setFieldEnableWithCalcType(rowIndexes, billModel, billView);
    }

    /**
     * Formatting runs last and covers the whole view, after the final amounts and currency signs
     * are set.
     */
    public static void calDataWhenDecCurrencyChange(int[] rowIndexes, IFormView billView) {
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

        // Rank usage is resolved per row before the loop, so each row's range is built with its
        // own rank flag.
        IDataModel billModel = billView.getModel();
        Map<Long, Map<Long, Boolean>> itemUseRankFlag = getItemUseRankFlag(rowIndexes, billModel);
        Map<Integer, Boolean> itemUseRankMap = checkItemUseRank(rowIndexes, billModel, itemUseRankFlag);

        List<String> personRangeList = new ArrayList<>(1);

        // Person ranges from all rows are gathered first, so grade and rank names are fetched in
        // one lookup instead of once per row.
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            String personRange = (String) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_salargrel", null);
            if (StringUtils.isNotEmpty(personRange)) {
                personRangeList.add(personRange);
            }

        }
        // If no row has a person range, no display value is written and every row keeps its
        // previous range text. Otherwise every row is rewritten, including rows whose range is
        // empty.
        if (CollectionUtils.isNotEmpty(personRangeList)) {
            // 获取等档级等名称，用于金额范围的显示
            GradeAndRankNameEntity gradeAndRankNameEntity = GradeAndRankNameHelper.getGradeAndRankNameFromMatchGradeRankRel(personRangeList);

            for (int rowIndex : rowIndexes) {
                DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
                String personRange = (String) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_salargrel", null);
                Boolean isUseRank = itemUseRankMap.get(rowIndex);
                AmountStdRangeEntity amountStdRangeEntity = GradeAndRankNameHelper.convertMatchGradeRankRelToAmountStdRange(personRange, isUseRank, gradeAndRankNameEntity);
                String amountStdRangeName = GradeAndRankNameHelper.formatGradeAndRankRangeName(JSON.toJSONString(amountStdRangeEntity), gradeAndRankNameEntity);
                modelSetValueIfExist(billModel, "dy_amountstdrangedisplay", amountStdRangeName, rowIndex);
            }
        }

    }

    /**
     * Changed rows are saved for every attribution type. The grid row update then runs only for
     * ADJATTRTYPE.
     */
    public static void updateEntryRowIfCalTypeChange(IFormView billView, String attributionType, DynamicObjectType adjPersonEntityType) {
        IDataModel billModel = billView.getModel();
        saveAdjApprChangedEntryRows(billView, billModel);
        if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
            DynamicObject dataEntity = billModel.getDataEntity(true);
            EntityType entityType = (EntityType) billModel.getDataEntityType().getAllEntities().get("adjapprdetailentry");
            DecAdjApprGridHelper.updateEntryRowIfCalTypeChange(dataEntity, entityType, attributionType, billModel);
        }
    }

    /**
     * The label always mirrors the bill number. The QR code gets the bill number, or a string of
     * spaces when the bill number is null or empty.
     */
    public static void changeLabelWhenBillnoChange(IFormView billView) {
        IDataModel billModel = billView.getModel();
        String billNo = (String) billModel.getValue("billno");
        Label billNoLabel = billView.getControl("billno1");
        QRCode qrCode = billView.getControl("qrcodeap");
        billNoLabel.setText(billNo);
        if (!Strings.isNullOrEmpty(billNo)) {
            qrCode.setUrl(billNo);
        } else {
            qrCode.setUrl("            ");
        }


    }

    /**
     * The calculation type is made mandatory only for the ADJATTRTYPE attribution. For other types
     * the field's setting is left as it is.
     */
    public static void setCalTypeMustInput(IFormView billView) {
        IDataModel billModel = billView.getModel();
        String attributionType = DecAdjApprGridHelper.getAttributionType(billModel);
        if (AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType)) {
            ComboEdit calTypeComboEdit = billView.getControl("caltype");
            calTypeComboEdit.setMustInput(true);
        }
    }

    /**
     * Rows without a match result are logged and skipped, so their excess control, grade-rank flag
     * and match strategy keep their old values.
     */
    public static void setStdScmRelationInfoFromMatchResult(int[] rowIndexes, IFormView view, IDataModel model,
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = model.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // 本行的薪酬标准匹配结果
            SalaryStdMatchResultNew salaryStdMatchResultNew = getSalaryStdMatchResult(matchStdResult, billEntryRow);

            // 为空记录日志
            if (Objects.isNull(salaryStdMatchResultNew)) {
                logger.info("DecAdjApprFormUtils.setStdScmRelationInfoFromMatchResult salaryStdMatchResultNew is empty");
                continue;
            }

            // 未找到对应的薪酬标准时提示
            if (salaryStdMatchResultNew.getStdTableNotFoundType() != null) {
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

    /**
     * A null result, or a not-found type outside these five, shows nothing. Each message is
     * prefixed with the item name through placeholder {0}.
     */
    public static void showTipNotificationByMatchResult(IFormView view,
        SalaryStdMatchResultNew salaryStdMatchResultNew, String itemName) {
        if (salaryStdMatchResultNew == null) {
            return;
        }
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

    /**
     * Returns the indexes of the rows that were cleared, in the order they were given. An empty
     * array means no row's standard table changed.
     */
    public static int[] clearStdTabRelateInfoWhenTableIdChanged(int[] rowIndexes, IDataModel billModel,
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchStdResult) {
        DecAdjApprGridHelper.getAttributionType(billModel);
        ArrayList<Integer> changedRows = Lists.newArrayListWithExpectedSize(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            DynamicObject billEntryRow = billModel.getEntryRowEntity("adjapprdetailentry", rowIndex);
            // 本行的薪酬标准匹配结果
            SalaryStdMatchResultNew salaryStdMatchResult = getSalaryStdMatchResult(matchStdResult, billEntryRow);
            // 标准表 ID 是否逻辑地发生变化
            boolean isTabIdChanged = checkStdTableIsChanged(salaryStdMatchResult, billEntryRow);
            // Once the table changes, every value derived from the old standard is cleared
            // together with it, so no row keeps a grade, range or amount from a table it no longer
            // uses.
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
     * Java's && binds tighter than ||, so this is three separate OR branches. Case 3 is reached
     * only when case 1 is false, which means the match result and its version ID are present and
     * non-zero. That is why case 3 can dereference the result without a null check. The Long
     * version ID is unboxed against the primitive old ID, so the comparison is numeric, not by
     * reference. A negative old ID never counts as changed. Neither does a null or non-positive
     * new version when there was no old table.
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
     * Only the coefficient itself is cleared here. Fields computed from it keep their current
     * values.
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
            if (isCoefficientIdChanged) {
                logger.info("clearCoefficientRelateInfoWhenCoefficientChanged");
                // 系数发生变化时把系数置空
                modelSetValueIfExist(billModel, "dy_coefficient", null, rowIndex);
            }
        }
    }

    /**
     * Same three-branch rule as the standard table check, applied to the coefficient version ID.
     * Case 3 relies on case 1 being false for the match result to be non-null.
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
