package kd.swc.hcdm.business.salarystandard.dimensions;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hcdm.business.vo.salarystandard.SalaryStandardEntryEntity;

/**
 * Warns before ranks are deleted in the name designer. Preset ranks (the rank the system keeps while
 * the user has set none) hold no data of their own, so removing them needs no warning.
 */
public class RankComparisonTemplate extends ComparisonTemplate {

    private final Set<Long> preRankIds;

    public RankComparisonTemplate(List<SalaryStandardEntryEntity> originEntities, Set<Long> currentIds,
        Set<Long> preRankIds) {
        super(originEntities, currentIds);
        // Null means there are no preset ranks, so every removed rank with a non-zero id is warned
        // about.
        this.preRankIds = preRankIds == null ? Collections.emptySet() : preRankIds;
    }

    @Override
    protected boolean isCounted(long id) {
        // Preset rank ids are left out of the deleted list, and so out of both the check and the
        // message.
        return !preRankIds.contains(id);
    }

    @Override
    protected String getMessagePattern() {
        return ResManager.loadKDString("删除薪档“%s”，将同步删除对应标准表已填充的数据，是否继续？",
            "RankComparisonTemplate_0", "swc-hcdm-business");
    }
}
