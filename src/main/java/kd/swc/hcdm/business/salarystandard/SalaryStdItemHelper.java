package kd.swc.hcdm.business.salarystandard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.sdk.swc.hcdm.common.stdtab.SalaryStdItemEntity;

/**
 * Reads of the item list of a salary standard: ids, names and the items that use ranks or salary
 * counts.
 */
public class SalaryStdItemHelper {

    private SalaryStdItemHelper() {
    }

    /**
     * The identities (standard item ids) of the items, in list order.
     */
    public static List<Long> getAllSalaryItemIds(List<SalaryStdItemEntity> items) {
        // Items without an identity are skipped, so the result can be shorter than the item list.
        return items.stream().map(SalaryStdItemEntity::getItemIdentity).filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * The names of the items joined by "、".
     */
    public static String getAllSalaryItemStr(List<SalaryStdItemEntity> items) {
        StringJoiner joiner = new StringJoiner("、");
        for (SalaryStdItemEntity item : items) {
            // Items without a name are skipped, so the text never holds "null". An empty list
            // gives an empty string.
            if (item.getItemName() != null) {
                joiner.add(item.getItemName());
            }
        }
        return joiner.toString();
    }

    /**
     * The identities of the items whose cells have a salary count.
     */
    public static List<Long> getUseCountSalaryItemIds(List<SalaryStdItemEntity> items) {
        // Only the flag value 1 means the item uses salary counts. Any other value leaves the item
        // out.
        return items.stream().filter(item -> item.getItemIsUseSalaryCount() == 1)
            .map(SalaryStdItemEntity::getItemIdentity).collect(Collectors.toList());
    }

    /**
     * The identities of the items whose cells have ranks.
     */
    public static List<Long> getUseRankSalaryItemIds(List<SalaryStdItemEntity> items) {
        // Only the flag value 1 means the item uses ranks.
        return items.stream().filter(item -> item.getItemIsUseSalaryRank() == 1)
            .map(SalaryStdItemEntity::getItemIdentity).collect(Collectors.toList());
    }

    /**
     * The items by identity, in list order.
     */
    public static Map<Long, SalaryStdItemEntity> groupById(List<SalaryStdItemEntity> items) {
        Map<Long, SalaryStdItemEntity> map = new LinkedHashMap<>(items.size());
        for (SalaryStdItemEntity item : items) {
            // When identities repeat, the first item in list order is kept.
            map.putIfAbsent(item.getItemIdentity(), item);
        }
        return map;
    }
}
