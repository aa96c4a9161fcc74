package kd.swc.hcdm.business.salarystandard.grid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.SalaryStandardSerializationUtils;
import kd.swc.hcdm.business.salarystandard.ContrastConfigHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.common.entity.salarystandard.ContrastDataQueryParam;

/**
 * What a contrast data grid fetches its pages from: the salary standard of the page that opened the
 * grid (from the page cache), the filter the grid was opened with ("contrastFilterParam"), and the
 * grid rows once worked out, as field key to value. The names of contrast property values are read
 * once per entity.
 */
public class ContrastDataPrepareContext {

    private static final String ENTRY_KEY = "entryentity";

    private final IFormView mainView;

    private final IFormView gridView;

    private final String gridType;

    private final SalaryStandardEntryData stdData;

    private final ContrastDataQueryParam queryParam;

    /**
     * Names are cached per base data entity for the life of this context, so a record renamed
     * meanwhile keeps its first name.
     */
    private final Map<String, Map<Long, String>> valueNames = new HashMap<>(8);

    private List<Map<String, Object>> rows;

    public ContrastDataPrepareContext(IFormView mainView, IFormView gridView, String gridType) {
        this.mainView = mainView;
        this.gridView = gridView;
        this.gridType = gridType;
        // The standard is looked up first under the grid's parent page, then under the main view's
        // own page. It stays null if neither has one cached.
        SalaryStandardEntryData data = null;
        if (gridView != null) {
            data = SalaryStandardCacheHelper.getEntryData(gridView.getFormShowParameter().getParentPageId());
        }
        if (data == null && mainView != null) {
            data = SalaryStandardCacheHelper.getEntryData(mainView.getPageId());
        }
        this.stdData = data;
        String filter = gridView == null ? null
            : (String) gridView.getFormShowParameter().getCustomParam("contrastFilterParam");
        // Without the custom parameter there is no filter, and every row and value is accepted.
        this.queryParam = filter == null ? null
            : SalaryStandardSerializationUtils.fromJsonString(filter, ContrastDataQueryParam.class);
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getGridView() {
        return gridView;
    }

    public String getGridType() {
        return gridType;
    }

    /**
     * The salary standard shown; null when the opening page has none cached.
     */
    public SalaryStandardEntryData getStdData() {
        return stdData;
    }

    public ContrastDataQueryParam getQueryParam() {
        return queryParam;
    }

    /**
     * The grid rows worked out so far; null before they are.
     */
    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /**
     * Whether a value of a property passes the filter: a property the filter does not name, or
     * names with no values, lets every value pass.
     */
    public boolean acceptValue(Long propConfigId, Long valueId) {
        List<Long> allowed = filterValues(propConfigId);
        return allowed == null || allowed.contains(valueId);
    }

    /**
     * Whether a contrast row passes the filter: for each filtered property the row holds one of the
     * allowed values.
     */
    public boolean acceptRow(ContrastRowDataEntity row) {
        if (queryParam == null || queryParam.getPropValues() == null) {
            return true;
        }
        for (Long propConfigId : queryParam.getPropValues().keySet()) {
            List<Long> allowed = filterValues(propConfigId);
            if (allowed == null) {
                continue;
            }
            List<Long> values = row.getStdPropValueMap().get(propConfigId);
            // A row that lacks the property, or holds none of the allowed values, fails. One match
            // among several values is enough.
            if (values == null || values.stream().noneMatch(allowed::contains)) {
                return false;
            }
        }
        return true;
    }

    private List<Long> filterValues(Long propConfigId) {
        if (queryParam == null || queryParam.getPropValues() == null) {
            return null;
        }
        List<Long> allowed = queryParam.getPropValues().get(propConfigId);
        // An empty list counts as no filter, not as allowing nothing.
        return allowed == null || allowed.isEmpty() ? null : allowed;
    }

    /**
     * The names of base data values of a contrast property, in the order of the ids; an id whose
     * record is gone is shown as the id.
     */
    public List<String> getValueNames(ContrastPropConfigEntity config, Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        // A missing config or entity id falls back to one shared cache bucket.
        String entity = config == null || config.getObjectTypeIId() == null ? "" : config.getObjectTypeIId();
        Map<Long, String> names = valueNames.computeIfAbsent(entity, key -> new HashMap<>(16));
        // Only ids not yet cached are queried, in one call. Ids the query does not return stay
        // uncached and are queried again next time.
        List<Long> missing = ids.stream().filter(id -> !names.containsKey(id)).collect(Collectors.toList());
        if (!missing.isEmpty()) {
            names.putAll(ContrastConfigHelper.queryValueNames(config, missing));
        }
        // For example, ids [5, 9] where only 5 has a record give [name of 5, "9"].
        return ids.stream().map(id -> names.getOrDefault(id, String.valueOf(id))).collect(Collectors.toList());
    }

    /**
     * New grid rows of the grid's entry for the rows from start (inclusive) to end (exclusive); a
     * value whose field the entry does not have is left out.
     */
    public DynamicObject[] createRows(int startIndex, int endIndex) {
        if (rows == null || gridView == null) {
            return new DynamicObject[0];
        }
        // Indexes are clamped to the worked-out rows. For example, start -2 and end 50 over 30
        // rows give rows 0 to 29, and a start at or past the end gives no rows.
        int from = Math.max(startIndex, 0);
        int to = Math.min(endIndex, rows.size());
        DynamicObjectType rowType = gridView.getModel().getEntryEntity(ENTRY_KEY).getDynamicObjectType();
        List<DynamicObject> result = new ArrayList<>(Math.max(to - from, 0));
        for (int i = from; i < to; i++) {
            DynamicObject row = new DynamicObject(rowType);
            for (Map.Entry<String, Object> value : rows.get(i).entrySet()) {
                // With no row type every value is set; otherwise keys the entry lacks are dropped.
                if (rowType == null || rowType.getProperty(value.getKey()) != null) {
                    row.set(value.getKey(), value.getValue());
                }
            }
            result.add(row);
        }
        return result.toArray(new DynamicObject[0]);
    }
}
