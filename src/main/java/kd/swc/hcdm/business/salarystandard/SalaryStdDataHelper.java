package kd.swc.hcdm.business.salarystandard;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;

/**
 * Keeps the amount cells of a salary standard in step with its items, grades and ranks.
 */
public class SalaryStdDataHelper {

    private SalaryStdDataHelper() {
    }

    /**
     * Removes, in place, the cells whose item, grade or rank is no longer in the standard.
     */
    public static void removeErrorData(List<SalaryStdDataEntity> stdData, List<SalaryStdItemEntity> items,
        List<SalaryGradeEntity> grades, List<SalaryRankEntity> ranks) {
        // Without cells there is nothing to remove. Items, grades and ranks are streamed directly,
        // so they must not be null even when empty.
        if (stdData == null) {
            return;
        }
        Set<Long> itemIds = items.stream().map(SalaryStdItemEntity::getItemIdentity).collect(Collectors.toSet());
        Set<Long> gradeIds = grades.stream().map(SalaryGradeEntity::getGradeIdentity).collect(Collectors.toSet());
        Set<Long> rankIds = ranks.stream().map(SalaryRankEntity::getRankIdentity).collect(Collectors.toSet());
        // A cell goes as soon as any one of its item, grade or rank identities is missing from the
        // standard. Cells left in the list keep their order.
        stdData.removeIf(cell -> !itemIds.contains(cell.getItemIdentity()) || !gradeIds.contains(cell.getGradeIdentity())
            || !rankIds.contains(cell.getRankIdentity()));
    }
}
