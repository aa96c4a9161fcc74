package kd.swc.hcdm.business.salarystandard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardBaseEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdGridDisplayTypeEnum;
import kd.swc.hcdm.business.validator.bean.ValidateContext;
import kd.swc.hcdm.business.validator.bean.ValidatorTree;
import kd.swc.hcdm.common.entity.salarystandard.FixedFieldIdGenerationParam;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;

/**
 * Import templates of salary standard grids: the expected header rows, the grade column of the grid
 * and of an uploaded file, the row limits and the sheets describing base data.
 * <p>
 * The header of a template is a row of column keys followed by headHeight rows of captions (a
 * required column's caption may start with "*"); empty cells are left out of the row maps.
 */
public class SalaryStandardImportHelper {

    private static final String RES = "swc-hcdm-business";

    /** Most grades of a standard (the name designer's grade count), also the import row limit. */
    private static final int MAX_GRADE = 200;

    /** Most ranks of a standard (the name designer's rank count). */
    private static final int MAX_RANK = 100;

    /**
     * The limit for any count field other than the two above.
     */
    private static final int MAX_DEFAULT = 1000;

    private SalaryStandardImportHelper() {
    }

    /**
     * The most rows for a count field: "formnumber" grades, "formnumber1" ranks.
     */
    public static int getMaxRow(String key) {
        if ("formnumber".equals(key)) {
            return MAX_GRADE;
        }
        if ("formnumber1".equals(key)) {
            return MAX_RANK;
        }
        return MAX_DEFAULT;
    }

    /**
     * The required design settings that must be complete before a template is downloaded.
     */
    public static ValidatorTree getMustInputValidatorTreeForDesign(ValidateContext<SalaryStandardEntryData> context) {
        return StdValidatorHelper.getMustInputValidatorTreeForDesign(context);
    }

    /**
     * The caption of the template of a standard, e.g. "薪酬标准表：S001 管理序列".
     */
    public static String getTemplateFirstName(SalaryStandardEntryData stdData) {
        // The text is loaded by resource id in the user's language; the Chinese text is the
        // default.
        String title = ResManager.loadKDString("薪酬标准表", "SalaryStandardImportHelper_0", RES);
        if (stdData == null) {
            return title;
        }
        // The base entity is read without a null test whenever stdData is given. With neither
        // number nor name, the result is "薪酬标准表：", because trim keeps the full-width colon.
        SalaryStandardBaseEntity base = stdData.getStdBaseEntity();
        StringBuilder sb = new StringBuilder(title).append('：');
        if (base.getNumber() != null) {
            sb.append(base.getNumber()).append(' ');
        }
        if (base.getName() != null) {
            sb.append(base.getName());
        }
        // With a number and no name, the trailing blank is trimmed: "薪酬标准表：S001".
        return sb.toString().trim();
    }

    /**
     * The header rows a template of the columns has: the keys, then the captions on each of the
     * headHeight caption rows.
     */
    public static List<Map<Integer, String>> getSourceHeadData(List<EntryColumnContainer> containers, int headHeight,
        IDataModel model) {
        List<Map<Integer, String>> head = new ArrayList<>(headHeight + 1);
        Map<Integer, String> keys = new LinkedHashMap<>(containers.size());
        Map<Integer, String> captions = new LinkedHashMap<>(containers.size());
        for (int col = 0; col < containers.size(); col++) {
            EntryColumnContainer container = containers.get(col);
            keys.put(col, container.getKey());
            // A column without a header is captioned with its key. Empty captions are left out,
            // just as empty cells are left out of uploaded rows.
            String caption = container.getHeader() == null ? container.getKey() : container.getHeader().getLocaleValue();
            if (caption != null && !caption.isEmpty()) {
                captions.put(col, caption);
            }
        }
        head.add(keys);
        // There is always at least one caption row, so the list holds max(headHeight, 1) + 1 rows.
        // For example, headHeight 2 gives a key row and 2 caption rows.
        for (int i = 0; i < Math.max(headHeight, 1); i++) {
            // Each caption row is its own copy, so a change to one row leaves the others as they
            // were.
            head.add(new LinkedHashMap<>(captions));
        }
        return head;
    }

    /**
     * Whether two lists of header rows are the same, cell by cell; a leading "*" of a required
     * caption and surrounding blanks are ignored.
     */
    public static boolean isEqualCollection(List<Map<Integer, String>> source, List<Map<Integer, String>> target) {
        if (source == null || target == null) {
            // Two nulls are equal; a null and a list are not.
            return source == target;
        }
        if (source.size() != target.size()) {
            return false;
        }
        for (int i = 0; i < source.size(); i++) {
            // Rows are compared as maps, so the order of the cells doesn't matter, only column and
            // text.
            if (!normalize(source.get(i)).equals(normalize(target.get(i)))) {
                return false;
            }
        }
        return true;
    }

    private static Map<Integer, String> normalize(Map<Integer, String> row) {
        Map<Integer, String> result = new HashMap<>(row == null ? 0 : row.size());
        if (row == null) {
            return result;
        }
        for (Map.Entry<Integer, String> cell : row.entrySet()) {
            // Null or negative column keys and null values are dropped. Text that is blank after
            // trimming is dropped below, so a blank cell equals a missing one.
            if (cell.getKey() == null || cell.getKey() < 0 || cell.getValue() == null) {
                continue;
            }
            String text = cell.getValue().trim();
            // Only one leading "*" is removed: " * 姓名 " gives "姓名", but "**姓名" gives "*姓名".
            if (text.startsWith("*")) {
                text = text.substring(1).trim();
            }
            if (!text.isEmpty()) {
                result.put(cell.getKey(), text);
            }
        }
        return result;
    }

    /**
     * Whether two maps hold the same entries.
     */
    public static boolean chekMapEqual(Map<Integer, String> source, Map<Integer, String> target) {
        // Unlike isEqualCollection, the texts are not normalized. Two nulls are equal.
        return Objects.equals(source, target);
    }

    /**
     * The grade names of the grid rows by the Excel row they take in a template, the first at
     * startRow.
     */
    public static Map<Integer, String> getGradeDataFromEntry(DynamicObjectCollection rows, int startRow) {
        // The key of the grid's grade text column. It must be built exactly as the grid builds its
        // fixed fields, or every grade reads as null.
        String gradeKey = new FixedFieldIdGenerationParam("dgff", SalaryStdGridDisplayTypeEnum.GROUPITEMS, "textfield",
            "grade").generateKey();
        Map<Integer, String> grades = new LinkedHashMap<>(rows.size());
        int row = startRow;
        for (DynamicObject data : rows) {
            // Rows are numbered one after another from startRow, in collection order. A null grade
            // name is kept as null.
            grades.put(row++, data.getString(gradeKey));
        }
        return grades;
    }

    /**
     * The grade names (first column) of the uploaded rows by their Excel row; rows before startRow
     * are left out.
     */
    public static Map<Integer, String> getGradeDataFromExcel(List<Map<Integer, String>> dataRow, int startRow) {
        Map<Integer, String> grades = new LinkedHashMap<>(dataRow.size());
        for (Map<Integer, String> row : dataRow) {
            // Rows without an Excel row number are skipped.
            String excelRow = row.get(EntryImportContext.EXCEL_ROW_NUMBER);
            if (excelRow == null) {
                continue;
            }
            // A row number that is not an integer throws NumberFormatException.
            int index = Integer.parseInt(excelRow);
            if (index >= startRow) {
                // Column 0 holds the grade. A later row with the same row number replaces the
                // earlier one.
                grades.put(index, row.get(0));
            }
        }
        return grades;
    }

    /**
     * The number of uploaded rows holding any value besides their Excel row number.
     */
    public static int getRowDataSize(List<Map<Integer, String>> dataRow) {
        int count = 0;
        for (Map<Integer, String> row : dataRow) {
            // The Excel row number entry is not counted, so a row holding only its number, or only
            // blank cells, counts as empty.
            boolean hasValue = row.entrySet().stream().anyMatch(cell -> cell.getKey() != null
                && !EntryImportContext.EXCEL_ROW_NUMBER.equals(cell.getKey()) && cell.getValue() != null
                && !cell.getValue().trim().isEmpty());
            if (hasValue) {
                count++;
            }
        }
        return count;
    }

    /**
     * What a reference sheet of a template holds: its name, the properties shown and their captions.
     */
    public static Map<String, Object> getPropertiesMap(String sheetName, String[] propertyNames, String[] aliases) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("sheetName", sheetName);
        // The arrays are copied into modifiable lists that don't depend on them. The two arrays
        // are not checked to be the same length.
        map.put("property", new ArrayList<>(Arrays.asList(propertyNames)));
        map.put("alias", new ArrayList<>(Arrays.asList(aliases)));
        return map;
    }

    /**
     * What the reference sheet of a base data entity holds: the sheet is named after the entity, the
     * properties are the comma separated query fields and each caption is the field's caption in the
     * entity, "编码" and "名称" being named after the property (e.g. "职级编码").
     */
    public static Map<String, Object> getPropertiesMap(String entityName, String propName, String queryFields) {
        List<String> properties = new ArrayList<>(8);
        List<String> aliases = new ArrayList<>(8);
        MainEntityType type = entityType(entityName);
        // Blank segments are skipped: "number,,name" gives two properties.
        for (String field : queryFields.split(",")) {
            String property = field.trim();
            if (property.isEmpty()) {
                continue;
            }
            properties.add(property);
            aliases.add(alias(type, propName, property));
        }
        Map<String, Object> map = new HashMap<>(4);
        map.put("sheetName", entityName);
        map.put("property", properties);
        map.put("alias", aliases);
        return map;
    }

    private static MainEntityType entityType(String entityName) {
        try {
            return EntityMetadataCache.getDataEntityType(entityName);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String alias(MainEntityType type, String propName, String property) {
        int dot = property.lastIndexOf('.');
        // The root is the text before the first dot, the last part the text after the last dot.
        // For example, "org.parent.number" gives root "org" and last "number".
        String root = dot < 0 ? property : property.substring(0, property.indexOf('.'));
        String last = dot < 0 ? property : property.substring(dot + 1);
        String owner = propName;
        // For a dotted field, the caption of its root property replaces propName when the entity
        // knows it.
        if (dot >= 0 && type != null) {
            IDataEntityProperty rootProp = type.getProperty(root);
            if (rootProp != null && rootProp.getDisplayName() != null) {
                owner = rootProp.getDisplayName().getLocaleValue();
            }
        }
        // For example, propName "职级" and field "number" give "职级编码". For "grade.name" with root
        // caption "职等", the result is "职等名称".
        if ("number".equals(last)) {
            return owner + ResManager.loadKDString("编码", "SalaryStandardImportHelper_1", RES);
        }
        if ("name".equals(last)) {
            return owner + ResManager.loadKDString("名称", "SalaryStandardImportHelper_2", RES);
        }
        // Only undotted fields look up their own caption. Any other dotted field returns its raw
        // path.
        if (type != null && dot < 0) {
            IDataEntityProperty prop = type.getProperty(property);
            if (prop != null && prop.getDisplayName() != null) {
                return prop.getDisplayName().getLocaleValue();
            }
        }
        return property;
    }
}
