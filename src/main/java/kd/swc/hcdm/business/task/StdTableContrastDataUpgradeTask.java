package kd.swc.hcdm.business.task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.swc.hcdm.common.stdtab.ContrastDataEntity;
import kd.swc.hcdm.business.salarystandard.EntityConverter;

/**
 * Upgrade of the contrast data of salary standards. Old contrast data (T_HCDM_CONTRASTDATA) holds one
 * row per value of a contrast property in a contrast row; the upgrade sums them up into one contrast
 * row (entry contrastsumdata) per row index, holding each property's values in sub index order.
 */
public class StdTableContrastDataUpgradeTask extends StdTableUpgradeTaskSupport {

    public StdTableContrastDataUpgradeTask() {
        super("SELECT FID FROM T_HCDM_SALARYSTD",
            "SELECT FID,FCONTRASTIDENTITY,FCONTRASTPARENTIDENTITY,FCONTRASTPROPCONFID,FCONTRASTPROPVALUE,FROWINDEX,"
                + "FSUBINDEX,FCONTRASTPROPLABEL FROM T_HCDM_CONTRASTDATA WHERE FID = ?");
    }

    @Override
    protected boolean upgrade(DynamicObject std, List<Row> oldRows) {
        DynamicObjectCollection sumRows = std.getDynamicObjectCollection(EntityConverter.ENTRY_CONTRAST_DATA);
        if (!sumRows.isEmpty()) {
            return false;
        }
        Map<Integer, List<ContrastDataEntity>> byRow = new TreeMap<>();
        for (Row oldRow : oldRows) {
            ContrastDataEntity data = toEntity(oldRow);
            byRow.computeIfAbsent(data.getRowIndex(), key -> new ArrayList<>(8)).add(data);
        }
        for (Map.Entry<Integer, List<ContrastDataEntity>> row : byRow.entrySet()) {
            List<ContrastDataEntity> values = row.getValue();
            values.sort(Comparator.comparingInt(ContrastDataEntity::getSubIndex));
            Map<Long, List<Long>> propValues = new LinkedHashMap<>(8);
            for (ContrastDataEntity value : values) {
                if (value.getContrastPropConfId() == null || value.getContrastPropValue() == null) {
                    continue;
                }
                List<Long> ids = propValues.computeIfAbsent(value.getContrastPropConfId(), key -> new ArrayList<>(4));
                if (!ids.contains(value.getContrastPropValue())) {
                    ids.add(value.getContrastPropValue());
                }
            }
            DynamicObject sumRow = sumRows.addNew();
            sumRow.set(EntityConverter.SUM_ROW_INDEX, row.getKey());
            sumRow.set(EntityConverter.CONTRAST_DATA, EntityConverter.contrastDataToString(propValues));
        }
        return true;
    }

    private static ContrastDataEntity toEntity(Row oldRow) {
        ContrastDataEntity data = new ContrastDataEntity();
        data.setStdId(oldRow.getLong("FID"));
        data.setContrastIdentity(oldRow.getLong("FCONTRASTIDENTITY"));
        data.setContrastParentIdentity(oldRow.getLong("FCONTRASTPARENTIDENTITY"));
        data.setContrastPropConfId(oldRow.getLong("FCONTRASTPROPCONFID"));
        data.setContrastPropValue(oldRow.getLong("FCONTRASTPROPVALUE"));
        Integer rowIndex = oldRow.getInteger("FROWINDEX");
        Integer subIndex = oldRow.getInteger("FSUBINDEX");
        data.setRowIndex(rowIndex == null ? 0 : rowIndex);
        data.setSubIndex(subIndex == null ? 0 : subIndex);
        data.setContrastPropLabel(oldRow.getString("FCONTRASTPROPLABEL"));
        return data;
    }
}
