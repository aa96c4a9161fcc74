package kd.swc.hcdm.business.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hcdm.business.extpoint.report.IAdjDetailRptExtService;
import kd.sdk.swc.hcdm.business.extpoint.report.event.AdjDetailQueryParamEvent;
import kd.swc.hsbp.business.report.RptShowNodeHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * Data plugin of the salary adjustment detail report (hcdm_adjdetailreport): reads the decision-adjustment records
 * (hcdm_salaryadjrecord) through the report's query entity hcdm_adjrecordrptqentity, whose fields
 * "hcdm_decadjrelperson.*" and "hcdm_adjfileinfo.*" reach the record's related person and adjustment file. The
 * filter panel narrows the records (organisations, start and end date of the record's effective date, structure,
 * scheme, group, standard item, department, company, person), and so do the filter grid's conditions on the query
 * entity's fields (e.g. salaryadjrsn.name); extension plugins of IAdjDetailRptExtService add
 * filters. The columns are those the chosen display scheme lists (hcdm_detaildisplay, entry "columnentry"), else all
 * fields set up for the report. When the query is done, the report page learns that all of its data is loaded in one
 * batch ("report_isLoadAll", "report_totalBatch").
 */
public class AdjDetailRptListDataPlugin extends AbstractReportListDataPlugin {

    /** The report form. */
    public static final String REPORT_FORM = "hcdm_adjdetailreport";

    /** The extension point that adds filters. */
    public static final String EXT_POINT = "kd.sdk.swc.hcdm.business.extpoint.report.IAdjDetailRptExtService#addExtFilter";

    /**
     * Rows are read from the record itself; query entity field names are turned into paths on it
     * by toRecordField.
     */
    private static final String RECORD = "hcdm_salaryadjrecord";

    private static final String DISPLAY_SCHEME = "hcdm_detaildisplay";

    /** The report's query entity, which the filter grid filters. */
    private static final String QUERY_ENTITY = "hcdm_adjrecordrptqentity";

    private static final String PERSON_PREFIX = "hcdm_decadjrelperson.";

    private static final String FILE_PREFIX = "hcdm_adjfileinfo.";

    /** Fields each row carries for the report's own formatting, besides the columns. */
    private static final String[] ROW_FIELDS = {"id", "relpersonid", "salarystd.id", "standarditem.id",
        "salaryadjrsn.attributiontype", "amountstdrange", "salargrel"};

    /** Filter panel field to query entity field. */
    private static final Map<String, String> FILTER_FIELDS = new LinkedHashMap<>();

    static {
        FILTER_FIELDS.put("org", FILE_PREFIX + "org.id");
        FILTER_FIELDS.put("salaystructure", PERSON_PREFIX + "salaystructure.id");
        FILTER_FIELDS.put("stdscm", PERSON_PREFIX + "stdscm.id");
        FILTER_FIELDS.put("empgroup", PERSON_PREFIX + "empgroup.id");
        FILTER_FIELDS.put("salarystditem", "standarditem.id");
        FILTER_FIELDS.put("department", PERSON_PREFIX + "adminorg.id");
        FILTER_FIELDS.put("company", PERSON_PREFIX + "company.id");
        FILTER_FIELDS.put("person", FILE_PREFIX + "person.id");
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        List<QFilter> filters = buildFilters(queryParam.getFilter());
        // Every filter in the list is translated to record paths below, so filters named on the
        // query entity's fields still apply.
        HRPluginProxy<IAdjDetailRptExtService> proxy = HRPlugInProxyFactory.create(new IAdjDetailRptExtService() {
        }, IAdjDetailRptExtService.class, EXT_POINT, null);
        AdjDetailQueryParamEvent event = new AdjDetailQueryParamEvent(queryParam, filters);
        proxy.callAfter(plugin -> {
            plugin.addExtFilter(event);
            return null;
        });
        Set<String> fields = new LinkedHashSet<>();
        for (String field : ROW_FIELDS) {
            fields.add(field);
        }
        // The set puts the row fields first and drops a display column that is already among them.
        fields.addAll(columns(queryParam.getFilter().getValue("displayscheme")));
        List<String> select = new ArrayList<>(fields.size());
        for (String field : fields) {
            // Each path is aliased back to its query entity name. For example,
            // "decadjrelperson.stdscm.id as hcdm_decadjrelperson.stdscm.id" lets rows keep the
            // report's column keys.
            select.add(toRecordField(field) + " as " + field);
        }
        QFilter[] recordFilters = filters.stream().map(AdjDetailRptListDataPlugin::toRecordFilter).toArray(QFilter[]::new);
        List<Map<String, Object>> rows = new ArrayList<>();
        // Ordered by id so rows come back in the same order on every query.
        for (DynamicObject record : QueryServiceHelper.query(RECORD, String.join(",", select), recordFilters, "id")) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : fields) {
                row.put(field, record.get(field));
            }
            rows.add(row);
        }
        // Without a pageid, no page cache is told the data is complete.
        Object pageId = queryParam.getCustomParam().get("pageid");
        if (pageId != null) {
            SWCPageCache pageCache = new SWCPageCache(String.valueOf(pageId));
            // The whole result goes back in one DataSet, hence one batch, all loaded.
            pageCache.put("report_totalBatch", 1);
            pageCache.put("report_isLoadAll", Boolean.TRUE);
            pageCache.saveChanges();
        }
        return new DataSet(rows);
    }

    /** The columns the display scheme lists; all fields set up for the report when it lists none. */
    private static List<String> columns(Object scheme) {
        List<String> columns = new ArrayList<>();
        List<Object> schemeIds = ids(scheme);
        // Columns of several chosen schemes add up in query order; repeats are dropped later by
        // the field set.
        if (!schemeIds.isEmpty()) {
            for (DynamicObject column : QueryServiceHelper.query(DISPLAY_SCHEME, "columnentry.queryfield",
                new QFilter[] {new QFilter("id", "in", schemeIds)})) {
                String field = column.getString("columnentry.queryfield");
                if (field != null && !field.isEmpty()) {
                    columns.add(field);
                }
            }
        }
        // Fallback both when no scheme is chosen and when the chosen schemes list no query field.
        if (columns.isEmpty()) {
            for (DynamicObject node : RptShowNodeHelper.queryRptShowNodeDyns(REPORT_FORM)) {
                columns.add(node.getString("queryfield"));
            }
        }
        return columns;
    }

    /** The filters of the filter panel and the filter grid's conditions, on the query entity's fields. */
    private static List<QFilter> buildFilters(FilterInfo filter) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, String> field : FILTER_FIELDS.entrySet()) {
            List<Object> ids = ids(filter.getValue(field.getKey()));
            // An empty selection adds no filter at all, rather than an "in" on an empty list.
            if (!ids.isEmpty()) {
                filters.add(new QFilter(field.getValue(), "in", ids));
            }
        }
        Object start = filter.getValue("date_startdate");
        // Both bounds are inclusive. A value that is not a Date, such as text, leaves that side
        // open.
        if (start instanceof Date) {
            filters.add(new QFilter("bsed", ">=", start));
        }
        Object end = filter.getValue("date_enddate");
        if (end instanceof Date) {
            filters.add(new QFilter("bsed", "<=", end));
        }
        // Only grid conditions kept under the query entity's key are taken.
        List<QFilter> gridFilters = filter.getGridFilters().get(QUERY_ENTITY);
        if (gridFilters != null) {
            filters.addAll(gridFilters);
        }
        return filters;
    }

    /** The ids a filter value holds: one base data, several (a multi-select value), or plain ids. */
    private static List<Object> ids(Object value) {
        List<Object> ids = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                // Recurses, so nested collections are flattened into one id list.
                ids.addAll(ids(item));
            }
        } else if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            // A multi-select entry holds its base data under fbasedataid. The id taken is that
            // base data's key, not the entry's own key.
            ids.add(obj.containsProperty("fbasedataid") && obj.get("fbasedataid") instanceof DynamicObject
                ? obj.getDynamicObject("fbasedataid").getPkValue() : obj.getPkValue());
        } else if (value != null && !String.valueOf(value).isEmpty()) {
            ids.add(value);
        }
        return ids;
    }

    /** A field of the query entity as a path from the adjustment record. */
    static String toRecordField(String field) {
        // For example, "hcdm_adjfileinfo.org.id" becomes "salaryadjfile.org.id", while
        // "standarditem.id" has no prefix and passes unchanged.
        if (field.startsWith(PERSON_PREFIX)) {
            return "decadjrelperson." + field.substring(PERSON_PREFIX.length());
        }
        if (field.startsWith(FILE_PREFIX)) {
            return "salaryadjfile." + field.substring(FILE_PREFIX.length());
        }
        return field;
    }

    /** A filter on the query entity's fields as one on the record's paths, with the conditions joined to it. */
    private static QFilter toRecordFilter(QFilter filter) {
        // A filter with joined conditions goes through its serialized JSON so that every nested
        // property gets renamed. A plain filter is simply rebuilt from its property, compare and
        // value.
        JSONObject json = JSON.parseObject(filter.toSerializedString());
        JSONArray nests = json.getJSONArray("nests");
        if (nests == null || nests.isEmpty()) {
            return new QFilter(toRecordField(filter.getProperty()), filter.getCP(), filter.getValue());
        }
        renameProperties(json);
        return QFilter.fromSerializedString(json.toJSONString());
    }

    private static void renameProperties(JSONObject json) {
        json.put("property", toRecordField(json.getString("property")));
        JSONArray nests = json.getJSONArray("nests");
        if (nests != null) {
            for (Object nest : nests) {
                // Each nest is a pair whose second element is the joined filter. The recursion
                // also renames nests within nests.
                renameProperties(((JSONArray) nest).getJSONObject(1));
            }
        }
    }
}
