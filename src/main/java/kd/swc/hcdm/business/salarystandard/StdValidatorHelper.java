/*
 * Assembles the salary standard checks into a ValidatorTree for each operation, picking the error
 * level per operation. Each check is an IValidator lambda that reads the SalaryStandardEntryData
 * from the context and returns one ValidateResult holding zero or more messages at its level. The
 * required-settings and empty-cell checks both look only at items labelled STANDARD, through
 * standardItems. In every tree that has both, the empty-cell check is attached with addChild under
 * the required-settings check, while the contrast-row check is added as a root of its own.
 */
package kd.swc.hcdm.business.salarystandard;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryItemLabelEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;
import kd.swc.hcdm.business.validator.IValidator;
import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hcdm.business.validator.bean.ValidatorTree;

/**
 * The checks of a salary standard, put together per operation:
 * <ul>
 * <li>required design settings: a type, standard items, grades, ranks (two for a broadband table,
 * set by the user when ranks are used) and the amount of one salary count when counts are used
 * (Error);</li>
 * <li>empty amount cells of the standard items (Warning, or Error when the change is confirmed);</li>
 * <li>contrast rows: a row with values needs a grade/rank range and a range needs values (Error);
 * contrast properties without any row (Warning).</li>
 * </ul>
 */
public class StdValidatorHelper {

    /**
     * Resource project passed to every ResManager.loadKDString call here, together with the
     * message keys StdValidatorHelper_n.
     */
    private static final String RES = "swc-hcdm-business";

    private StdValidatorHelper() {
    }

    /**
     * The required design settings.
     */
    public static ValidatorTree getMustInputValidatorTreeForDesign(ValidateContext<SalaryStandardEntryData> context) {
        ValidatorTree tree = new ValidatorTree();
        // The same required-settings check is built at Error here and at FatalError in
        // getValidatorTreeForCal; only the level of its result differs.
        tree.add(mustInputValidator(ErrorLevel.Error));
        return tree;
    }

    /**
     * Before leaving the design step: the required settings, then the empty cells as warnings.
     */
    public static ValidatorTree getToNextValidatorTreeForDesign(ValidateContext<SalaryStandardEntryData> context,
        SalaryStandardEntryData entryData) {
        ValidatorTree tree = new ValidatorTree();
        // Empty cells only warn at this step, so a half-filled table can still move on;
        // getValidatorTreeForCommonOp raises the same check to Error.
        tree.add(mustInputValidator(ErrorLevel.Error)).addChild(emptyCellValidator(ErrorLevel.Warning));
        return tree;
    }

    /**
     * Before save and calculate: the required settings stop the calculation (FatalError); empty
     * cells are reported as warnings.
     */
    public static ValidatorTree getValidatorTreeForCal(ValidateContext<SalaryStandardEntryData> context) {
        ValidatorTree tree = new ValidatorTree();
        tree.add(mustInputValidator(ErrorLevel.FatalError)).addChild(emptyCellValidator(ErrorLevel.Warning));
        return tree;
    }

    /**
     * Before the change is confirmed: everything must be complete.
     */
    public static ValidatorTree getValidatorTreeForCommonOp(ValidateContext<SalaryStandardEntryData> context,
        SalaryStandardEntryData entryData) {
        ValidatorTree tree = new ValidatorTree();
        tree.add(mustInputValidator(ErrorLevel.Error)).addChild(emptyCellValidator(ErrorLevel.Error));
        // The contrast rows are checked beside the design settings, not under them.
        tree.add(contrastRowValidator());
        return tree;
    }

    /**
     * The required contrast settings.
     */
    public static ValidatorTree getMustValidatorTreeForContrast(ValidateContext<SalaryStandardEntryData> context) {
        ValidatorTree tree = new ValidatorTree();
        tree.add(contrastRowValidator());
        return tree;
    }

    /**
     * Before leaving the contrast step: the required contrast settings, then a warning for contrast
     * properties without rows.
     */
    public static ValidatorTree getValidatorTreeForContrast(ValidateContext<SalaryStandardEntryData> context) {
        ValidatorTree tree = new ValidatorTree();
        tree.add(contrastRowValidator()).addChild(noContrastRowValidator());
        return tree;
    }

    private static IValidator<SalaryStandardEntryData> mustInputValidator(ErrorLevel level) {
        return context -> {
            ValidateResult result = new ValidateResult(level);
            SalaryStandardEntryData data = context.getData();
            // With no data the result carries no message; every check in this class returns early
            // the same way.
            if (data == null) {
                return result;
            }
            SalaryStandardBaseEntity base = data.getStdBaseEntity();
            // A missing type is reported here; the BROADBAND comparison further down still works
            // when the type is null, because it compares with ==.
            if (base.getType() == null) {
                result.addErrorMsg(ResManager.loadKDString("请填写“类型”。", "StdValidatorHelper_0", RES));
            }
            if (standardItems(data).isEmpty()) {
                result.addErrorMsg(ResManager.loadKDString("请设置定调薪项目。", "StdValidatorHelper_1", RES));
            }
            if (data.getGradeEntities().isEmpty()) {
                result.addErrorMsg(ResManager.loadKDString("请设置薪等。", "StdValidatorHelper_2", RES));
            }
            // Ranks are counted only after fetchStandardRank filters them. A broadband table needs
            // at least two whatever isUseSalaryRank says; any other type checks its ranks with
            // checkUserSetRank only when ranks are switched on.
            List<SalaryRankEntity> ranks = GradeRankHelper.fetchStandardRank(data.getRankEntities());
            if (base.getType() == SalaryStandardTypeEnum.BROADBAND) {
                if (ranks.size() < 2) {
                    result.addErrorMsg(ResManager.loadKDString("宽带表请至少设置2个薪档。", "StdValidatorHelper_3", RES));
                }
            } else if (base.isUseSalaryRank() && !GradeRankHelper.checkUserSetRank(ranks)) {
                result.addErrorMsg(ResManager.loadKDString("已启用薪档，请设置薪档。", "StdValidatorHelper_5", RES));
            }
            // The count flag is an int, with 1 meaning on. An amount of null or of any zero, such
            // as 0.00 whose signum is 0, is an error; a negative amount has a non-zero signum and
            // passes this check.
            if (base.getIsUseSalaryCount() == 1) {
                BigDecimal amount = base.getSalaryCountAmount();
                if (amount == null || amount.signum() == 0) {
                    result.addErrorMsg(ResManager.loadKDString("已启用薪点，请填写“薪点值”。", "StdValidatorHelper_6", RES));
                }
            }
            return result;
        };
    }

    private static IValidator<SalaryStandardEntryData> emptyCellValidator(ErrorLevel level) {
        return context -> {
            ValidateResult result = new ValidateResult(level);
            SalaryStandardEntryData data = context.getData();
            if (data == null) {
                return result;
            }
            List<SalaryRankEntity> ranks = GradeRankHelper.fetchStandardRank(data.getRankEntities());
            // An item that does not use ranks on a non-broadband table needs a cell for the first
            // rank only. Example: 3 grades and 4 ranks give 12 checked cells for an item with
            // ranks and 3 for one without. With no ranks at all, the empty list makes the count 0.
            SalaryRankEntity firstRank = ranks.isEmpty() ? null : ranks.get(0);
            for (SalaryStdItemEntity item : standardItems(data)) {
                List<SalaryRankEntity> itemRanks = item.getItemIsUseSalaryRank() == 1 || data.getStdBaseEntity()
                    .getType() == SalaryStandardTypeEnum.BROADBAND ? ranks
                    : (firstRank == null ? ranks : java.util.Collections.singletonList(firstRank));
                // The count restarts for each item, so every item with gaps gets its own message
                // with its name and number of empty cells.
                int empty = 0;
                for (SalaryGradeEntity grade : data.getGradeEntities()) {
                    for (SalaryRankEntity rank : itemRanks) {
                        if (!hasValue(data.getStdDataEntities(), item, grade, rank)) {
                            empty++;
                        }
                    }
                }
                if (empty > 0) {
                    result.addErrorMsg(String.format(ResManager.loadKDString("定调薪项目“%1$s”有%2$s个标准值未填写。",
                        "StdValidatorHelper_7", RES), item.getItemName(), empty));
                }
            }
            return result;
        };
    }

    /**
     * Scans the cells linearly and lets the first cell matching item, grade and rank decide. That
     * cell is filled when it has a minimum or a salary count. A combination with no cell at all
     * counts as empty. The cost per item is grades times ranks times cells.
     */
    private static boolean hasValue(List<SalaryStdDataEntity> cells, SalaryStdItemEntity item, SalaryGradeEntity grade,
        SalaryRankEntity rank) {
        for (SalaryStdDataEntity cell : cells) {
            if (cell.isSameCell(item.getItemIdentity(), grade.getGradeIdentity(), rank.getRankIdentity())) {
                return cell.getMin() != null || cell.getSalaryCount() != null;
            }
        }
        return false;
    }

    private static IValidator<SalaryStandardEntryData> contrastRowValidator() {
        return context -> {
            ValidateResult result = new ValidateResult(ErrorLevel.Error);
            SalaryStandardEntryData data = context.getData();
            if (data == null) {
                return result;
            }
            List<ContrastRowDataEntity> rows = data.getContrastRowEntities();
            // Rows are reported 1-based, so index 0 appears as row 1 in the message.
            for (int i = 0; i < rows.size(); i++) {
                ContrastRowDataEntity row = rows.get(i);
                // A row has values when any property maps to a non-null, non-empty list. Rows with
                // both values and a range pass, and so do rows with neither, so blank rows are not
                // errors.
                boolean hasValues = row.getStdPropValueMap().values().stream().anyMatch(ids -> ids != null && !ids.isEmpty());
                boolean hasRange = !row.getRangeCode().isEmpty();
                if (hasValues && !hasRange) {
                    result.addErrorMsg(String.format(ResManager.loadKDString("对照关系第%s行：请选择薪等薪档。",
                        "StdValidatorHelper_8", RES), i + 1));
                } else if (!hasValues && hasRange) {
                    result.addErrorMsg(String.format(ResManager.loadKDString("对照关系第%s行：请填写对照属性值。",
                        "StdValidatorHelper_9", RES), i + 1));
                }
            }
            return result;
        };
    }

    private static IValidator<SalaryStandardEntryData> noContrastRowValidator() {
        return context -> {
            ValidateResult result = new ValidateResult(ErrorLevel.Warning);
            SalaryStandardEntryData data = context.getData();
            // Only rows with a range count as set. Rows that have values but no range do not stop
            // this warning; contrastRowValidator reports those rows as errors on its own.
            if (data != null && !data.getContrastPropEntities().isEmpty() && data.getContrastRowEntities().stream()
                .noneMatch(row -> !row.getRangeCode().isEmpty())) {
                result.addErrorMsg(ResManager.loadKDString("已选择对照属性，但未设置对照关系。", "StdValidatorHelper_10", RES));
            }
            return result;
        };
    }

    /**
     * Items with any other label are skipped by both the required-item check and the empty-cell
     * count.
     */
    private static List<SalaryStdItemEntity> standardItems(SalaryStandardEntryData data) {
        return data.getItemEntities().stream().filter(item -> item.getItemLabel() == SalaryItemLabelEnum.STANDARD)
            .collect(Collectors.toList());
    }
}
