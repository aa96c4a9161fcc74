// Outside module stand-in: how an entry's import template looks and how much an import may take.
package kd.swc.hsbp.business.export.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * How an entry's import template looks (title, warning, file and sheet names, required columns, notes under the
 * captions) and how an import runs (whole or partial, row limit, in batches, header rows).
 */
public class ImportConfig {
    /** Whether an import replaces the whole entry or adds to it. */
    public enum ImportType {
        Complete,
        Partial
    }

    private ImportType importType = ImportType.Partial;
    private int maxRowCount = 10000;
    private String templateCaption;
    private String modelName;
    private String templateFileName;
    private String templateWarningInfo;
    private Set<String> mustInputFields = new HashSet<>();
    private Map<String, String> fieldAnnotation = new HashMap<>();
    private boolean needSplitBatchImport;
    private int headHeight;

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    /** The title written in the template's first row. */
    public String getTemplateCaption() {
        return templateCaption;
    }

    public void setTemplateCaption(String templateCaption) {
        this.templateCaption = templateCaption;
    }

    /** The name of the data, used as the sheet name. */
    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getTemplateFileName() {
        return templateFileName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    /** The warning written in the template's second row. */
    public String getTemplateWarningInfo() {
        return templateWarningInfo;
    }

    public void setTemplateWarningInfo(String templateWarningInfo) {
        this.templateWarningInfo = templateWarningInfo;
    }

    /** The keys of the columns that must be filled; their captions get a "*". */
    public Set<String> getMustInputFields() {
        return mustInputFields;
    }

    public void setMustInputFields(Set<String> mustInputFields) {
        this.mustInputFields = mustInputFields == null ? new HashSet<>() : mustInputFields;
    }

    /** Notes by column key; when there are any, the template gets a row of notes under the captions. */
    public Map<String, String> getFieldAnnotation() {
        return fieldAnnotation;
    }

    public void setFieldAnnotation(Map<String, String> fieldAnnotation) {
        this.fieldAnnotation = fieldAnnotation == null ? new HashMap<>() : fieldAnnotation;
    }

    public boolean isNeedSplitBatchImport() {
        return needSplitBatchImport;
    }

    public void setNeedSplitBatchImport(boolean needSplitBatchImport) {
        this.needSplitBatchImport = needSplitBatchImport;
    }

    /**
     * The header rows under the title and warning rows: the row of column keys, the caption rows and the row of
     * notes. 0 until set: then it follows from the columns.
     */
    public int getHeadHeight() {
        return headHeight;
    }

    public void setHeadHeight(int headHeight) {
        this.headHeight = headHeight;
    }
}
