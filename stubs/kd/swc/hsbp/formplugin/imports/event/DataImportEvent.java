// Outside module stand-in: an import's event with the rows read from the file: header rows, data rows, progress.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

/**
 * An import's event with what was read from the file: the header rows (the first holds the column keys) and the
 * data rows (cells by column, the Excel row under {@link EntryImportContext#EXCEL_ROW_NUMBER}), with the progress
 * and the context of the whole import. The plugin may set the result of its check and the number of real rows.
 */
public class DataImportEvent extends EventObject {
    private final EntryImportContext importContext;
    private final List<Map<Integer, String>> dataHead;
    private final List<Map<Integer, String>> dataRow;
    private final ProgressHandler processHandler;
    private ValidateResults validateResults;
    private int effectiveDataRow = -1;

    public DataImportEvent(Object source, EntryImportContext importContext, List<Map<Integer, String>> dataHead,
        List<Map<Integer, String>> dataRow, ProgressHandler processHandler) {
        super(source);
        this.importContext = importContext;
        this.dataHead = dataHead;
        this.dataRow = dataRow;
        this.processHandler = processHandler;
    }

    public EntryImportContext getImportContext() {
        return importContext;
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public List<Map<Integer, String>> getDataRow() {
        return dataRow;
    }

    public ProgressHandler getProcessHandler() {
        return processHandler;
    }

    public ValidateResults getValidateResults() {
        return validateResults;
    }

    public void setValidateResults(ValidateResults validateResults) {
        this.validateResults = validateResults;
    }

    /** The number of real data rows; -1 until the plugin sets it. */
    public int getEffectiveDataRow() {
        return effectiveDataRow;
    }

    public void setEffectiveDataRow(int effectiveDataRow) {
        this.effectiveDataRow = effectiveDataRow;
    }
}
