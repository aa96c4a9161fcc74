package kd.swc.hcdm.business.imports.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Builds an import template workbook step by step. The first sheet holds the data to import: row 1 the form and
 * template, row 2 the field keys the import reads, row 3 how to fill each field, row 4 the field captions (required
 * fields start with "*"); data goes from row 5 on. Further sheets list the records a base-data column may refer to,
 * and an optional sheet explains the template.
 *
 * @param <T> the concrete builder, returned by every step
 */
public abstract class AbstractImportTemplateBuilder<T extends AbstractImportTemplateBuilder<T>> {

    protected static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    /** Row (0-based) of the field keys on the data sheet. */
    protected static final int KEY_ROW = 1;

    /** Row (0-based) of the fill-in hints on the data sheet. */
    protected static final int HINT_ROW = 2;

    /** Row (0-based) of the field captions on the data sheet. */
    protected static final int FIELD_ROW = 3;

    /**
     * These fields are kept by the system and are never offered as template columns.
     */
    private static final Set<String> SYSTEM_FIELDS = new HashSet<>(Arrays.asList("id", "creator", "createtime",
        "modifier", "modifytime", "status", "enable", "boid", "iscurrentversion", "sourcevid", "datastatus",
        "masterid", "ismodify", "initstatus", "initbatch", "disabler", "disabledate", "auditor", "auditdate",
        "changedescription", "bsled", "firstbsed", "hisversion", "ctrlstrategy", "useorg", "org",
        "srccreateorg", "index", "seq"));

    /**
     * This streaming workbook keeps only a window of rows in memory and moves older rows to
     * temporary files. Rows are therefore written top to bottom, and build returns this same
     * instance.
     */
    protected final SXSSFWorkbook workbook = new SXSSFWorkbook();

    protected final List<TemplateColumn> columns = new ArrayList<>(16);

    /**
     * The style is made once and shared by every caption cell, because a workbook can hold only a
     * limited number of cell styles.
     */
    private CellStyle headStyle;

    /**
     * Returns the concrete builder, so chained steps keep the subclass type.
     */
    protected abstract T self();

    /**
     * The column of a reference sheet: a property path of the referred records and its caption.
     */
    public static ExportSheetProperty propertie(String entityId, String sheetName) {
        // The sheet lists the number and name of each record, with their captions.
        return new ExportSheetProperty(sheetName, new String[] {"number", "name"},
            new String[] {ResManager.loadKDString("编码", "AbstractImportTemplateBuilder_0", SWC_HCDM_BUSINESS),
                ResManager.loadKDString("名称", "AbstractImportTemplateBuilder_1", SWC_HCDM_BUSINESS)});
    }

    /**
     * A reference sheet with the given property paths and their captions, matched by position.
     */
    public static ExportSheetProperty propertie(String sheetName, String[] propertyNames, String[] propertyAliases) {
        return new ExportSheetProperty(sheetName, propertyNames, propertyAliases);
    }

    /**
     * Writes the data sheet with the importable fields of the form.
     *
     * @param appId the application the template is for
     * @param formId the form whose data is imported
     * @param templateId the chosen import template, "0" for none
     * @param importPlugin the import plugin of the form
     * @param extendData extra data of the caller (kept for the caller, not written)
     */
    public T prepareExportData(String appId, String formId, String templateId, String importPlugin,
        String extendData) {
        // Clearing keeps a second call from adding the columns twice. A second call still tries to
        // create a sheet of the same name, which the workbook refuses.
        columns.clear();
        columns.addAll(getTemplateColumns(formId));
        // createSafeSheetName replaces characters Excel forbids in sheet names and cuts the name
        // to 31 characters.
        SXSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(getDataSheetName(formId)));
        SXSSFRow infoRow = sheet.createRow(0);
        infoRow.createCell(0).setCellValue(formId);
        infoRow.createCell(1).setCellValue(templateId);
        // An empty string instead of null still writes the third cell.
        infoRow.createCell(2).setCellValue(importPlugin == null ? "" : importPlugin);
        SXSSFRow keyRow = sheet.createRow(KEY_ROW);
        SXSSFRow hintRow = sheet.createRow(HINT_ROW);
        SXSSFRow fieldRow = sheet.createRow(FIELD_ROW);
        // One drawing per sheet carries all caption comments. It is made once, before the loop.
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        for (int i = 0; i < columns.size(); i++) {
            TemplateColumn column = columns.get(i);
            keyRow.createCell(i).setCellValue(column.getKey());
            hintRow.createCell(i).setCellValue(column.getHint());
            SXSSFCell captionCell = fieldRow.createCell(i);
            captionCell.setCellValue(column.isRequired() ? "*" + column.getCaption() : column.getCaption());
            captionCell.setCellStyle(getHeadStyle());
            // every caption carries a comment with the column's hint; a form's own notes replace its text
            ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
            // The comment box spans three columns and four rows from the caption. For column 2
            // that is columns 2 to 5 and 0-based rows 3 to 7.
            anchor.setCol1(i);
            anchor.setCol2(i + 3);
            anchor.setRow1(FIELD_ROW);
            anchor.setRow2(FIELD_ROW + 4);
            Comment comment = drawing.createCellComment(anchor);
            // A null hint gives an empty comment, not a missing one.
            comment.setString(workbook.getCreationHelper().createRichTextString(column.getHint() == null ? "" : column.getHint()));
            captionCell.setCellComment(comment);
            // Widths are in 1/256 of a character, so this is 20 characters.
            sheet.setColumnWidth(i, 20 * 256);
        }
        return self();
    }

    /**
     * Writes a sheet explaining the template: a title, a text and a table of fields with their rules.
     *
     * @param title the title of the sheet
     * @param message the explaining text
     * @param entries rows of (field, rule)
     * @param rowHeight height in points of each table row
     */
    public T prepareExportExplain(String title, String message, String[][] entries, int rowHeight) {
        // The sheet name is fixed, so this can be called only once per builder.
        SXSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(
            ResManager.loadKDString("导入说明", "AbstractImportTemplateBuilder_2", SWC_HCDM_BUSINESS)));
        sheet.setColumnWidth(0, 30 * 256);
        sheet.setColumnWidth(1, 80 * 256);
        SXSSFCell titleCell = sheet.createRow(0).createCell(0);
        titleCell.setCellValue(title);
        titleCell.setCellStyle(getHeadStyle());
        SXSSFRow messageRow = sheet.createRow(1);
        messageRow.createCell(0).setCellValue(message);
        // A message of only line breaks splits into no parts, hence the Math.max. Three lines give
        // 45 points.
        int lines = message == null ? 1 : message.split("\n").length;
        messageRow.setHeightInPoints(Math.max(1, lines) * 15f);
        // The table starts at 0-based row 3, leaving row 2 empty between the text and the table.
        int rowIndex = 3;
        if (entries != null) {
            for (String[] entry : entries) {
                SXSSFRow row = sheet.createRow(rowIndex++);
                row.setHeightInPoints(rowHeight);
                // Every cell of an entry is written, even beyond the two columns that are sized.
                for (int i = 0; i < entry.length; i++) {
                    row.createCell(i).setCellValue(entry[i]);
                }
            }
        }
        return self();
    }

    /**
     * The finished workbook.
     */
    public SXSSFWorkbook build() {
        // This is the builder's own workbook. CommonExcelWriter.flush disposes and closes it.
        return workbook;
    }

    /**
     * Writes a sheet listing the records of a base-data entity that the current organisation may use.
     *
     * @param baseDataService the base-data sharing rules
     * @param entityId the base-data entity
     * @param property the sheet name and the listed properties
     * @param filters further conditions on the records (may be empty)
     */
    protected T prepareReferenceSheet(IBaseDataService baseDataService, String entityId, ExportSheetProperty property,
        QFilter... filters) {
        List<QFilter> allFilters = new ArrayList<>(4);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        for (QFilter filter : filters) {
            // a condition on a field the entity does not have would leave the sheet empty, so it is left out
            if (filter != null && (type == null || type.getProperty(filter.getProperty()) != null)) {
                allFilters.add(filter);
            }
        }
        // The organisation entity is listed without the sharing filter. Other entities show only
        // what the current organisation may use.
        if (baseDataService != null && !"bos_org".equals(entityId)) {
            QFilter useOrgFilter = baseDataService.getBaseDataFilter(entityId, RequestContext.get().getOrgId());
            if (useOrgFilter != null) {
                allFilters.add(useOrgFilter);
            }
        }
        // Disabled records are left out when the entity has an enable field.
        if (type != null && type.getProperty("enable") != null) {
            allFilters.add(new QFilter("enable", "=", "1"));
        }
        String selectFields = String.join(",", property.getPropertyNames());
        DynamicObjectCollection records = QueryServiceHelper.query(entityId, selectFields,
            allFilters.toArray(new QFilter[0]), "number");
        SXSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(property.getSheetName()));
        SXSSFRow headRow = sheet.createRow(0);
        String[] names = property.getPropertyNames();
        String[] aliases = property.getPropertyAliases();
        for (int i = 0; i < names.length; i++) {
            SXSSFCell cell = headRow.createCell(i);
            // If there are fewer aliases than names, the property name serves as the caption.
            cell.setCellValue(i < aliases.length ? aliases[i] : names[i]);
            cell.setCellStyle(getHeadStyle());
            sheet.setColumnWidth(i, 30 * 256);
        }
        int rowIndex = 1;
        for (DynamicObject record : records) {
            SXSSFRow row = sheet.createRow(rowIndex++);
            for (int i = 0; i < names.length; i++) {
                String value = record.getString(names[i]);
                // Null becomes an empty string, so every row has a cell in every column.
                row.createCell(i).setCellValue(value == null ? "" : value);
            }
        }
        return self();
    }

    /**
     * The importable fields of a form: every field of its entity except system fields, entries and multi-select
     * base data; a base-data field is imported by its number.
     */
    protected List<TemplateColumn> getTemplateColumns(String formId) {
        List<TemplateColumn> result = new ArrayList<>(16);
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        if (type == null) {
            return result;
        }
        for (IDataEntityProperty prop : propertiesOf(type.getProperties())) {
            String name = prop.getName();
            if (SYSTEM_FIELDS.contains(name) || prop instanceof EntryProp || prop instanceof MulBasedataProp) {
                continue;
            }
            String caption = captionOf(prop);
            if (prop instanceof BasedataProp) {
                // A base-data field is imported by number under the key "<field>.number" and is
                // never marked required.
                result.add(new TemplateColumn(name + ".number", caption, false,
                    ResManager.loadKDString("填写编码", "AbstractImportTemplateBuilder_3", SWC_HCDM_BUSINESS)));
            } else if (prop instanceof DateProp) {
                result.add(new TemplateColumn(name, caption, false, "yyyy-MM-dd"));
            } else if (prop instanceof DecimalProp) {
                result.add(new TemplateColumn(name, caption, false,
                    ResManager.loadKDString("填写数值", "AbstractImportTemplateBuilder_4", SWC_HCDM_BUSINESS)));
            } else if (prop instanceof BooleanProp) {
                result.add(new TemplateColumn(name, caption, false,
                    ResManager.loadKDString("是/否", "AbstractImportTemplateBuilder_5", SWC_HCDM_BUSINESS)));
            } else {
                // Among plain fields, only "number" and "name" are marked required.
                result.add(new TemplateColumn(name, caption, "number".equals(name) || "name".equals(name), ""));
            }
        }
        return result;
    }

    /**
     * The name of the data sheet: the caption of the form's entity, or the form id.
     */
    protected String getDataSheetName(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        if (type != null) {
            LocaleString displayName = type.getDisplayName();
            // A blank caption falls back to the form id.
            if (displayName != null && displayName.getLocaleValue() != null
                && !displayName.getLocaleValue().trim().isEmpty()) {
                return displayName.getLocaleValue();
            }
        }
        return formId;
    }

    private CellStyle getHeadStyle() {
        if (headStyle == null) {
            headStyle = workbook.createCellStyle();
            Font font = workbook.createFont();
            font.setBold(true);
            headStyle.setFont(font);
            headStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            headStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return headStyle;
    }

    private static String captionOf(IDataEntityProperty prop) {
        LocaleString displayName = prop.getDisplayName();
        if (displayName != null && displayName.getLocaleValue() != null
            && !displayName.getLocaleValue().trim().isEmpty()) {
            return displayName.getLocaleValue();
        }
        return prop.getName();
    }

    /**
     * The properties of an entity, whether its property collection is a map by name or a list.
     */
    @SuppressWarnings("unchecked")
    private static List<IDataEntityProperty> propertiesOf(Object properties) {
        // Items that are not properties are skipped. A collection that is neither a map nor a list
        // yields no properties.
        Collection<?> items;
        if (properties instanceof Map) {
            items = ((Map<?, ?>) properties).values();
        } else if (properties instanceof Collection) {
            items = (Collection<?>) properties;
        } else {
            return new ArrayList<>(0);
        }
        List<IDataEntityProperty> result = new ArrayList<>(items.size());
        for (Object item : items) {
            if (item instanceof IDataEntityProperty) {
                result.add((IDataEntityProperty) item);
            }
        }
        return result;
    }

    /**
     * A column of the data sheet.
     */
    public static class TemplateColumn {
        private final String key;
        private final String caption;
        private final boolean required;
        private final String hint;

        public TemplateColumn(String key, String caption, boolean required, String hint) {
            this.key = key;
            this.caption = caption;
            this.required = required;
            this.hint = hint;
        }

        public String getKey() {
            return key;
        }

        public String getCaption() {
            return caption;
        }

        public boolean isRequired() {
            return required;
        }

        public String getHint() {
            return hint;
        }
    }

    /**
     * A reference sheet: its name and the properties listed, each with its caption.
     */
    public static class ExportSheetProperty {
        private final String sheetName;
        private final String[] propertyNames;
        private final String[] propertyAliases;

        public ExportSheetProperty(String sheetName, String[] propertyNames, String[] propertyAliases) {
            this.sheetName = sheetName;
            this.propertyNames = propertyNames;
            this.propertyAliases = propertyAliases;
        }

        public String getSheetName() {
            return sheetName;
        }

        public String[] getPropertyNames() {
            return propertyNames;
        }

        public String[] getPropertyAliases() {
            return propertyAliases;
        }
    }
}
