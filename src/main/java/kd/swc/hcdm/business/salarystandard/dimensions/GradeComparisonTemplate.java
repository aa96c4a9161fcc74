/*
 * Supplies the grade wording of the deletion warning. It keeps the inherited isCounted, so the
 * message names each original grade with a nonzero identity that is gone.
 */
package kd.swc.hcdm.business.salarystandard.dimensions;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hcdm.business.vo.salarystandard.SalaryStandardEntryEntity;

/**
 * Warns before grades are deleted in the name designer.
 */
public class GradeComparisonTemplate extends ComparisonTemplate {

    public GradeComparisonTemplate(List<SalaryStandardEntryEntity> originEntities, Set<Long> currentIds) {
        super(originEntities, currentIds);
    }

    @Override
    protected String getMessagePattern() {
        // The single %s receives the deleted grade names joined by "、".
        return ResManager.loadKDString("删除薪等“%s”，将同步删除对应标准表已填充的数据，是否继续？",
            "GradeComparisonTemplate_0", "swc-hcdm-business");
    }
}
