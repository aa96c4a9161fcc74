// Platform stand-in: the list control of a report; the report engine is not part of the run, so it pages and exports nothing.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.Control;

/** Keeps the settings plugins give it; paging loads no rows and an export gives no file. */
public class ReportList extends Control {
    private boolean showSeq;
    private boolean hasSettingRow = true;
    private String reportPluginClassName;
    private List<Map<String, Object>> clientRules = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setHasSettingRow(boolean hasSettingRow) {
        this.hasSettingRow = hasSettingRow;
    }

    public String getReportPluginClassName() {
        return reportPluginClassName;
    }

    public void setReportPluginClassName(String reportPluginClassName) {
        this.reportPluginClassName = reportPluginClassName;
    }

    public List<Map<String, Object>> getClientRules() {
        return clientRules;
    }

    public void setClientRules(List<Map<String, Object>> clientRules) {
        this.clientRules = clientRules;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** The listeners that format the list's cells (the report engine calls them for each cell it shows). */
    public List<PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    public AbstractReportListModel getReportModel() {
        return new AbstractReportListModel(view == null ? null : view.getPageId(), key);
    }

    /** The client asks for rows of a page: none are loaded without the report engine. */
    public void getVirtualData(int startIndex, int length) {
    }

    /** Exports the list to Excel and gives the file's url: none without the report engine. */
    public String exportExcel() {
        return "";
    }
}
