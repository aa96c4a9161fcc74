package kd.swc.hcdm.business.imports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.imports.perm.IPermissionHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers of the Excel imports of the compensation module.
 */
public final class ImportHelper {

    /**
     * Separator of the several values of one cell.
     */
    private static final char VALUE_SEPARATOR = ';';

    /**
     * Separator of the parts of a column id that names its base data entity itself
     * ("entity&fieldType&n").
     */
    private static final String COLUMN_ID_SEPARATOR = "&";

    private static final String DEFAULT_MATCH_FIELD = "name";

    private ImportHelper() {
    }

    /**
     * Loads the base data that the cells of the base data columns refer to. A column is a base data
     * column when the model's property of that key refers to base data, or when its id names the
     * entity itself ("hbjm_joblevelscmhr&mulbasedatafield&1"). The cells (several values split by ";")
     * are matched on the column's field of queryFieldMap, by default the name, and only base data
     * passing the column's permission handler filters is taken.
     *
     * @return per column id, per cell value, the base data with that value (several records may share
     *         a name); values with no match are absent
     */
    public static Map<String, Map<String, List<DynamicObject>>> loadBaseData(Map<Integer, String> colIdMap,
        List<Map<Integer, String>> dataRow, IDataModel model, HashMap<String, IPermissionHandler> customQFilterHandlerMap,
        Map<String, String> queryFieldMap) {
        Map<String, Map<String, List<DynamicObject>>> result = new HashMap<>(colIdMap.size());
        for (Map.Entry<Integer, String> column : colIdMap.entrySet()) {
            String colId = column.getValue();
            String entityName = getBaseEntityName(colId, model);
            if (entityName == null) {
                continue;
            }
            Set<String> values = collectCellValues(dataRow, column.getKey());
            String matchField = queryFieldMap == null ? null : queryFieldMap.get(colId);
            if (StringUtils.isBlank(matchField)) {
                matchField = DEFAULT_MATCH_FIELD;
            }
            Map<String, List<DynamicObject>> valueMap = new HashMap<>(values.size());
            // The map goes in before the empty check, so every base-data column has a map, even
            // one with no cells.
            result.put(colId, valueMap);
            if (values.isEmpty()) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(4);
            // Cell values are matched as written, without trimming, so " A" does not match a
            // record named "A".
            filters.add(new QFilter(matchField, "in", values));
            IPermissionHandler handler = customQFilterHandlerMap == null ? null : customQFilterHandlerMap.get(colId);
            // The handler's filters are added to the match filter, so a record must pass both.
            if (handler != null && handler.getCustomQFilters() != null) {
                filters.addAll(Arrays.asList(handler.getCustomQFilters()));
            }
            DynamicObject[] records = BusinessDataServiceHelper.load(entityName, "id,number,name," + matchField,
                filters.toArray(new QFilter[0]));
            for (DynamicObject record : records) {
                String key = record.getString(matchField);
                if (key != null) {
                    // Every record with the value is kept, in load order, since several may share,
                    // say, a name.
                    valueMap.computeIfAbsent(key, k -> new ArrayList<>(2)).add(record);
                }
            }
        }
        return result;
    }

    /**
     * The base data entity of a column, or null when the column does not refer to base data.
     */
    private static String getBaseEntityName(String colId, IDataModel model) {
        if (StringUtils.isBlank(colId)) {
            return null;
        }
        if (colId.contains(COLUMN_ID_SEPARATOR)) {
            // A column id with "&" names its entity before the first "&":
            // "hbjm_joblevelscmhr&mulbasedatafield&1" gives "hbjm_joblevelscmhr". The model is not
            // asked.
            return colId.substring(0, colId.indexOf(COLUMN_ID_SEPARATOR));
        }
        IDataEntityProperty property = model.getProperty(colId);
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        return null;
    }

    /**
     * The distinct non-blank values (as the cell holds them) of one column over all rows.
     */
    private static Set<String> collectCellValues(List<Map<Integer, String>> dataRow, Integer col) {
        // A LinkedHashSet keeps the first-seen order and drops repeats across rows.
        Set<String> values = new LinkedHashSet<>(16);
        for (Map<Integer, String> row : dataRow) {
            String cell = row.get(col);
            if (StringUtils.isBlank(cell)) {
                continue;
            }
            // StringUtils.split drops empty parts, so "a;;b" yields "a" and "b". Blank-only parts
            // are dropped below.
            for (String value : StringUtils.split(cell, VALUE_SEPARATOR)) {
                if (StringUtils.isNotBlank(value)) {
                    values.add(value);
                }
            }
        }
        return values;
    }
}
