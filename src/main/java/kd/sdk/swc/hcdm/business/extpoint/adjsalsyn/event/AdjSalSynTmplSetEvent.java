package kd.sdk.swc.hcdm.business.extpoint.adjsalsyn.event;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Event of the sync setting's business item selection: the setting being edited, the entry row the selection is
 * made for, and the filters the extension plugins add.
 */
public class AdjSalSynTmplSetEvent extends EventObject {

    private static final long serialVersionUID = -1869543097313215466L;

    /** The sync setting being edited (hcdm_adjsalarysynset). */
    private DynamicObject adjSalSynTmplSetDy;

    /** Index of the entry row the business item is selected for. */
    private int rowIndex;

    /** Filters added by the plugins. */
    private List<QFilter> qFilters = new ArrayList<>(4);

    public AdjSalSynTmplSetEvent(Object source) {
        super(source);
    }

    public DynamicObject getAdjSalSynTmplSetDy() {
        return adjSalSynTmplSetDy;
    }

    public void setAdjSalSynTmplSetDy(DynamicObject adjSalSynTmplSetDy) {
        this.adjSalSynTmplSetDy = adjSalSynTmplSetDy;
    }

    /**
     * A position in the setting's entry, not an id. A primitive, so 0 when unset, which is the
     * same as the first row.
     */
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * The live list, empty at start; the capacity of 4 is only a size hint. Plugins add their
     * filters to it.
     */
    public List<QFilter> getqFilters() {
        return qFilters;
    }

    /**
     * Replaces every filter added so far, including those of earlier plugins.
     */
    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
