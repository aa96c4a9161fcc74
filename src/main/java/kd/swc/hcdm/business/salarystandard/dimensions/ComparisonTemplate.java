package kd.swc.hcdm.business.salarystandard.dimensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.swc.hcdm.business.vo.salarystandard.SalaryStandardEntryEntity;

/**
 * Compares the rows the name designer was opened with against the identities still present when it
 * is saved, to warn before grades or ranks (and the amounts filled in for them) are deleted.
 */
public abstract class ComparisonTemplate {

    private final List<SalaryStandardEntryEntity> originEntities;

    private final Set<Long> currentIds;

    protected ComparisonTemplate(List<SalaryStandardEntryEntity> originEntities, Set<Long> currentIds) {
        // Null inputs become empty collections. No original rows means nothing is deleted, and no
        // current ids means every counted original row is reported as deleted.
        this.originEntities = originEntities == null ? Collections.emptyList() : originEntities;
        this.currentIds = currentIds == null ? Collections.emptySet() : currentIds;
    }

    /**
     * Whether any original row that counts (see isCounted) is gone.
     */
    public boolean hasAnyDeleted() {
        return !getDeletedEntities().isEmpty();
    }

    /**
     * The confirmation text naming the deleted rows.
     */
    public String warningMessage() {
        StringJoiner names = new StringJoiner("、");
        for (SalaryStandardEntryEntity entity : getDeletedEntities()) {
            names.add(entity.getDisplayName());
        }
        // The deleted rows are worked out again on every call, so calling hasAnyDeleted and then
        // this walks the original rows twice.
        return String.format(getMessagePattern(), names.toString());
    }

    /**
     * The original rows with an identity that counts and is no longer present.
     */
    protected List<SalaryStandardEntryEntity> getDeletedEntities() {
        List<SalaryStandardEntryEntity> deleted = new ArrayList<>(originEntities.size());
        for (SalaryStandardEntryEntity entity : originEntities) {
            long id = entity.getId();
            // A row with id 0 is never reported, whatever the current ids hold.
            if (id != 0 && isCounted(id) && !currentIds.contains(id)) {
                deleted.add(entity);
            }
        }
        return deleted;
    }

    /**
     * Whether the deletion of the row with this identity needs a warning.
     */
    protected boolean isCounted(long id) {
        // By default every non-zero id counts; subclasses narrow this.
        return true;
    }

    /**
     * The message pattern with one %s for the joined names.
     */
    protected abstract String getMessagePattern();
}
