package kd.swc.hcdm.business.adjapprbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.entity.EntryColumnContainer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Reads and template work of the import of adjustment rows into an approval bill (hcdm_adjapprbill, entry
 * "adjapprdetailentry", persons hcdm_adjapprperson): the employees, files, standards, coefficient tables, structures
 * and frequencies the rows name, the salary standard match of the rows, and the columns of the template by
 * attribution type (a decision has no calculation type, ratio or adjustment amount).
 */
public final class AdjBillEntryImpHelper {

    private static final String KEY_STD_TABLE_VID = "stdTableVid";

    private static final String KEY_COEFFICIENT_VID = "coefficientVid";

    /** The progress page of a running import. */
    private static final String PROGRESS_FORM = "hcdm_adjentryimpprogress";

    /** Columns a salary decision does not have. */
    private static final Set<String> ADJUST_ONLY_COLUMNS = new HashSet<>(Arrays.asList("dy_calctype",
        "dy_actualrange", "dy_actualamount", "dy_suggestminrange", "dy_suggestmaxrange", "dy_suggestminamount",
        "dy_suggestmaxamount"));

    /** Columns an adjustment must fill in. */
    private static final Set<String> ADJUST_REQUIRED_COLUMNS = new HashSet<>(Arrays.asList("dy_calctype"));

    /** Rows of the template searched for the column keys and captions. */
    private static final int HEAD_ROWS = 10;

    private AdjBillEntryImpHelper() {
    }

    /**
     * The adjustment files of the employees in the organisation, with the given permission conditions (none when
     * null), as whole records.
     */
    public static DynamicObject[] getAdjFileList(Long orgId, Set<Long> employeeIds, QFilter[] permFilters) {
        // No employees give no files, and no query is made.
        if (employeeIds == null || employeeIds.isEmpty()) {
            return new DynamicObject[0];
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("employee.id", "in", employeeIds));
        // With no organisation (null or 0), files of every organisation are read.
        if (orgId != null && orgId != 0L) {
            filters.add(new QFilter("org.id", "=", orgId));
        }
        if (permFilters != null) {
            for (QFilter filter : permFilters) {
                if (filter != null) {
                    filters.add(filter);
                }
            }
        }
        return BusinessDataServiceHelper.load("hcdm_adjfileinfo", "", filters.toArray(new QFilter[0]));
    }

    /**
     * A template caption without its required mark: the first "*" removed and the text trimmed.
     */
    public static String removeAster(String caption) {
        if (caption == null) {
            return null;
        }
        // replaceFirst takes a regular expression, so "*" is escaped. Only the first mark goes: "
        // *Amount " gives "Amount", "**Amount" gives "*Amount".
        return caption.replaceFirst("\\*", "").trim();
    }

    /**
     * The standard table versions ("stdTableVid") and coefficient table versions ("coefficientVid") of the matches.
     */
    public static Map<String, Set<Long>> getStdSourceVids(Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResults) {
        Set<Long> stdTableVids = new HashSet<>(16);
        Set<Long> coefficientVids = new HashSet<>(16);
        if (matchResults != null) {
            for (Map<Long, SalaryStdMatchResultNew> itemResults : matchResults.values()) {
                for (SalaryStdMatchResultNew result : itemResults.values()) {
                    if (result == null) {
                        continue;
                    }
                    // A version id of 0 counts as no version and is left out, as is null.
                    if (result.getStdTableVid() != null && result.getStdTableVid() != 0L) {
                        stdTableVids.add(result.getStdTableVid());
                    }
                    if (result.getCoefficientVid() != null && result.getCoefficientVid() != 0L) {
                        coefficientVids.add(result.getCoefficientVid());
                    }
                }
            }
        }
        Map<String, Set<Long>> result = new HashMap<>(2);
        result.put(KEY_STD_TABLE_VID, stdTableVids);
        result.put(KEY_COEFFICIENT_VID, coefficientVids);
        return result;
    }

    /**
     * Opens the progress page of an import in a dialog and returns its parameters.
     */
    public static FormShowParameter showProgressForm(IFormView view, Map<String, Object> customParams) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(PROGRESS_FORM);
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (customParams != null) {
            for (Map.Entry<String, Object> entry : customParams.entrySet()) {
                param.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        view.showForm(param);
        return param;
    }

    /**
     * The salary standard versions (hcdm_salarystandard) by id, as whole records.
     */
    public static Map<Long, DynamicObject> getStdTableInfo(Set<Long> stdTableVids) {
        return loadById("hcdm_salarystandard", stdTableVids);
    }

    /**
     * The coefficient table versions (hcdm_coefficienttab) by id, as whole records.
     */
    public static Map<Long, DynamicObject> getCoefficientInfo(Set<Long> coefficientVids) {
        return loadById("hcdm_coefficienttab", coefficientVids);
    }

    /**
     * The names of the salary standard versions by id.
     */
    public static Map<Long, String> getStdTableIdToNameMap(Set<Long> stdTableVids) {
        Map<Long, String> names = new HashMap<>(16);
        for (Map.Entry<Long, DynamicObject> entry : getStdTableInfo(stdTableVids).entrySet()) {
            names.put(entry.getKey(), entry.getValue().getString("name"));
        }
        return names;
    }

    /**
     * The salary standard each file's standard items match, by file and item.
     */
    public static Map<Long, Map<Long, SalaryStdMatchResultNew>> getMatchStdResult(
        List<MatchStdTableWithAdjFileParam> params) {
        if (params == null || params.isEmpty()) {
            return new HashMap<>(0);
        }
        AdjApprovalApplicationService service = DomainFactory.getInstance(AdjApprovalApplicationService.class);
        Map<Long, Map<Long, SalaryStdMatchResultNew>> result = service.batchMatchStdTable(params);
        // A null result becomes an empty map so callers can iterate it.
        return result == null ? new HashMap<>(0) : result;
    }

    /**
     * For each matched standard table version, whether each of its items uses ranks.
     */
    public static Map<Long, Map<Long, Boolean>> getUseRankFlag(
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResults) {
        Map<Long, List<Long>> stdItemMap = new HashMap<>(16);
        if (matchResults != null) {
            for (Map<Long, SalaryStdMatchResultNew> itemResults : matchResults.values()) {
                for (Map.Entry<Long, SalaryStdMatchResultNew> entry : itemResults.entrySet()) {
                    SalaryStdMatchResultNew result = entry.getValue();
                    if (result == null || result.getStdTableVid() == null || result.getStdTableVid() == 0L) {
                        continue;
                    }
                    List<Long> itemIds = stdItemMap.computeIfAbsent(result.getStdTableVid(), k -> new ArrayList<>(4));
                    // An item matched by several files on one table version is listed once for
                    // that version.
                    if (!itemIds.contains(entry.getKey())) {
                        itemIds.add(entry.getKey());
                    }
                }
            }
        }
        if (stdItemMap.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, Map<Long, Boolean>> flags =
            DomainFactory.getInstance(SalaryStdApplicationService.class).getSalaryItemUseRankFlag(stdItemMap);
        return flags == null ? new HashMap<>(0) : flags;
    }

    /**
     * The current employees (hrpi_employee) with the given employee numbers.
     */
    public static DynamicObject[] getEmployeeByEmpnumber(Set<String> empNumbers) {
        if (empNumbers == null || empNumbers.isEmpty()) {
            return new DynamicObject[0];
        }
        // Only current-version employee rows are read, so older versions with the same number are
        // not returned.
        return new SWCDataServiceHelper("hrpi_employee").query("id,empnumber,person",
            new QFilter[] {new QFilter("empnumber", "in", empNumbers), new QFilter("iscurrentversion", "=", "1")});
    }

    /**
     * The detail rows ("adjapprdetailentry") of the approval bill shown in the view.
     */
    public static DynamicObject[] getDynamicEntryData(IFormView billView) {
        if (billView == null || billView.getModel() == null) {
            return new DynamicObject[0];
        }
        DynamicObjectCollection rows = billView.getModel().getEntryEntity("adjapprdetailentry");
        return rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]);
    }

    /**
     * Adjusts a downloaded template to the attribution type: for a decision the adjustment-only columns are
     * emptied and hidden, for an adjustment the columns it must fill are marked required ("*").
     */
    public static void reDrawColProperty(SXSSFWorkbook workbook, String attributionType) {
        if (workbook == null || workbook.getNumberOfSheets() == 0) {
            return;
        }
        SXSSFSheet sheet = workbook.getSheetAt(0);
        // A type that is neither decision nor adjustment leaves both flags false, and the template
        // is not changed.
        boolean isDecision = AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType);
        boolean isAdjust = AdjAttributionType.ADJATTRTYPE.getCode().equals(attributionType);
        Map<Integer, String> keyColumns = new HashMap<>(8);
        int lastHeadRow = -1;
        // Only the first ten rows are searched; a key placed lower is not found and its column
        // stays as it is. The last of these rows that exists is taken as the caption row.
        for (int rowIndex = 0; rowIndex < HEAD_ROWS; rowIndex++) {
            SXSSFRow row = sheet.getRow(rowIndex);
            if (row == null) {
                continue;
            }
            lastHeadRow = rowIndex;
            for (Iterator<Cell> it = row.cellIterator(); it.hasNext(); ) {
                Cell cell = it.next();
                if (cell.getCellType() == CellType.STRING
                    && (ADJUST_ONLY_COLUMNS.contains(cell.getStringCellValue())
                        || ADJUST_REQUIRED_COLUMNS.contains(cell.getStringCellValue()))) {
                    // Keyed by column index, so a key found in two head rows of one column counts
                    // once.
                    keyColumns.put(cell.getColumnIndex(), cell.getStringCellValue());
                }
            }
        }
        if (keyColumns.isEmpty() || lastHeadRow < 0) {
            return;
        }
        for (Map.Entry<Integer, String> column : keyColumns.entrySet()) {
            int columnIndex = column.getKey();
            if (isDecision && ADJUST_ONLY_COLUMNS.contains(column.getValue())) {
                // Every head row down to the caption row loses its cell in this column, so key and
                // caption go together; data rows below are not touched.
                for (int rowIndex = 0; rowIndex <= lastHeadRow; rowIndex++) {
                    SXSSFRow row = sheet.getRow(rowIndex);
                    if (row != null && row.getCell(columnIndex) != null) {
                        row.removeCell(row.getCell(columnIndex));
                    }
                }
                sheet.setColumnHidden(columnIndex, true);
            } else if (isAdjust && ADJUST_REQUIRED_COLUMNS.contains(column.getValue())) {
                SXSSFRow captionRow = sheet.getRow(lastHeadRow);
                Cell caption = captionRow == null ? null : captionRow.getCell(columnIndex);
                // A caption that already starts with "*" is skipped, so redrawing the same
                // template does not give "**".
                if (caption != null && caption.getCellType() == CellType.STRING
                    && !caption.getStringCellValue().startsWith("*")) {
                    caption.setCellValue("*" + caption.getStringCellValue());
                }
            }
        }
    }

    /**
     * Removes from the template columns those the attribution type does not import: a decision has no
     * adjustment-only columns.
     */
    public static void importTempleExcludeCol(String attributionType, List<EntryColumnContainer> containers) {
        // Only a decision removes columns; any other type imports every column.
        if (containers == null || !AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            return;
        }
        // Null containers are kept; only those keyed by an adjustment-only column are removed.
        containers.removeIf(container -> container != null && ADJUST_ONLY_COLUMNS.contains(container.getKey()));
    }

    /**
     * The persons (hcdm_adjapprperson) already on an approval bill, as whole records with their rows.
     */
    public static DynamicObject[] queryAdjPersonByBillId(Long billId) {
        return BusinessDataServiceHelper.load("hcdm_adjapprperson", "",
            new QFilter[] {new QFilter("adjapprbill.id", "=", billId)});
    }

    /**
     * The salary structures (hcdm_salaystructure) with the given ids, with their standard items.
     */
    public static DynamicObject[] getSalayStructure(Set<Long> structureIds) {
        return BusinessDataServiceHelper.load("hcdm_salaystructure", "",
            new QFilter[] {new QFilter("id", "in", structureIds)});
    }

    /**
     * The calculation frequencies (hsbs_calfrequency) with the given names.
     */
    public static DynamicObject[] getFrequencyByName(Set<String> names) {
        return new SWCDataServiceHelper("hsbs_calfrequency").query("id,number,name",
            new QFilter[] {new QFilter("name", "in", names)});
    }

    private static Map<Long, DynamicObject> loadById(String entityName, Set<Long> ids) {
        Map<Long, DynamicObject> result = new HashMap<>(ids == null ? 0 : ids.size());
        // Null or empty ids load nothing.
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        for (DynamicObject record : BusinessDataServiceHelper.load(entityName, "",
            new QFilter[] {new QFilter("id", "in", ids)})) {
            // Records are keyed by their own id; an id with no record is absent from the map.
            result.put(record.getLong("id"), record);
        }
        return result;
    }
}
