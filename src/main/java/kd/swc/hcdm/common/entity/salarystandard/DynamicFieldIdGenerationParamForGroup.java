package kd.swc.hcdm.common.entity.salarystandard;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdGridDisplayTypeEnum;

/**
 * Key of an amount field of the grid grouped by item: one column per item, rank and value slot,
 * written "prefix_display_fieldType_itemId_rankId_seq", for example "dgdf_1_decimalfield_1001_2001_0"
 * for the salary count of item 1001 in rank 2001 (seq as in SalaryStdDataEntity: 0 salary count,
 * 1 amount, 2 median, 3 maximum).
 */
public class DynamicFieldIdGenerationParamForGroup extends BaseDynamicGridFieldIdGenerationParam {

    private Long itemId;

    private Long rankId;

    private int seq;

    /**
     * Only parseFrom uses this empty constructor, then fills the fields from the key.
     */
    private DynamicFieldIdGenerationParamForGroup() {
    }

    public DynamicFieldIdGenerationParamForGroup(String prefix, SalaryStdGridDisplayTypeEnum displayType,
        String fieldType, Long itemId, Long rankId, int seq) {
        super(prefix, displayType, fieldType);
        this.itemId = itemId;
        this.rankId = rankId;
        this.seq = seq;
    }

    /**
     * Reads a key made by generateKey.
     */
    public static DynamicFieldIdGenerationParamForGroup parseFrom(String key) {
        String[] parts = key.split(SEPARATOR);
        DynamicFieldIdGenerationParamForGroup param = new DynamicFieldIdGenerationParamForGroup();
        param.fillHead(parts);
        // With fewer than six parts, item and rank stay null and seq stays 0.
        if (parts.length >= 6) {
            param.itemId = decodeId(parts[3]);
            param.rankId = decodeId(parts[4]);
            try {
                param.seq = Integer.parseInt(parts[5]);
            } catch (NumberFormatException e) {
                // -1 lies outside the slots 0 to 3, so the field matches none of them.
                param.seq = -1;
            }
        }
        return param;
    }

    @Override
    public String generateKey() {
        // For example, prefix dgdf, display code 1, item -1, rank 2001 and seq 1 give
        // "dgdf_1_decimalfield_m1_2001_1".
        return joinKey(itemId, rankId, seq);
    }

    /**
     * Whether the field holds the salary count of its cell.
     */
    public boolean isSalaryCountField() {
        return seq == SalaryStdDataEntity.SEQ_SALARY_COUNT;
    }

    /**
     * The property of the amount field of the same item and rank among the given ones; null when
     * there is none.
     */
    public IDataEntityProperty findValueFieldProperty(List<IDataEntityProperty> properties) {
        if (properties == null) {
            return null;
        }
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // A cheap prefix test before parsing skips keys of other prefixes.
            if (name == null || !name.startsWith(getPrefix())) {
                continue;
            }
            DynamicFieldIdGenerationParamForGroup other = parseFrom(name);
            // Matches only the SEQ_MIN slot of the same item and rank, and the first such property
            // wins.
            if (other.seq == SalaryStdDataEntity.SEQ_MIN && same(other.itemId, itemId) && same(other.rankId, rankId)) {
                return property;
            }
        }
        return null;
    }

    private static boolean same(Long a, Long b) {
        // Two null ids count as the same.
        return a == null ? b == null : a.equals(b);
    }

    public Long getItemId() {
        return itemId;
    }

    public Long getRankId() {
        return rankId;
    }

    public int getSeq() {
        return seq;
    }
}
