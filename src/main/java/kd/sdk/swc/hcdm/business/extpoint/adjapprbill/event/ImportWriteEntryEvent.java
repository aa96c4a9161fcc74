package kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;

/**
 * Event of the bill entry import's write hook: hands the new adjustment persons (with their detail rows) built from
 * one batch to the extension plugins before they are saved, so the plugins can fill their own fields in place.
 */
public class ImportWriteEntryEvent extends EventObject {

    private static final long serialVersionUID = 5830317452410496385L;

    /** Attribution type of the bill's adjustment reason (fixed salary or adjustment). */
    private String adjAttributionType;

    /** Entity type of the adjustment persons (hcdm_adjapprperson). */
    private MainEntityType apprPersonEntityType;

    /** The new adjustment persons, changed in place by the plugins. */
    private List<DynamicObject> dataList;

    /** Standard table match results: file id to (standard item id to result). */
    private Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResult;

    /** True when the write updates rows of an existing bill. */
    private boolean rowUpdate;

    /**
     * EventObject throws IllegalArgumentException for a null source.
     */
    public ImportWriteEntryEvent(Object source) {
        super(source);
    }

    public String getAdjAttributionType() {
        return adjAttributionType;
    }

    public void setAdjAttributionType(String adjAttributionType) {
        this.adjAttributionType = adjAttributionType;
    }

    /**
     * Metadata of the persons in getDataList, for plugins that need to look up their fields.
     */
    public MainEntityType getApprPersonEntityType() {
        return apprPersonEntityType;
    }

    public void setApprPersonEntityType(MainEntityType apprPersonEntityType) {
        this.apprPersonEntityType = apprPersonEntityType;
    }

    /**
     * Returns the list as set, not a copy. Plugins change the persons in it in place, and the
     * caller sees those changes.
     */
    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    public Map<Long, Map<Long, SalaryStdMatchResultNew>> getMatchResult() {
        return matchResult;
    }

    public void setMatchResult(Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResult) {
        this.matchResult = matchResult;
    }

    /**
     * A primitive, so false until set. A write that never sets it reads as not updating existing
     * rows.
     */
    public boolean isRowUpdate() {
        return rowUpdate;
    }

    /**
     * Set before the plugins are called, since they read it to tell updating rows apart from
     * creating them.
     */
    public void setRowUpdate(boolean rowUpdate) {
        this.rowUpdate = rowUpdate;
    }
}
