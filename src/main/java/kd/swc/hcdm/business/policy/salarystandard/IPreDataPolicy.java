package kd.swc.hcdm.business.policy.salarystandard;

import java.util.List;

/**
 * How the name designer makes the display names of new rows: given how many rows exist and how many
 * are added, it returns one name per new row, each between the prefix and the suffix.
 */
@FunctionalInterface
public interface IPreDataPolicy {

    /**
     * Returns one name per added row, so the list should hold count names.
     */
    List<String> createPreData(int rowCount, int count, String prefix, String suffix);
}
