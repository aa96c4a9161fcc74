package kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * Event of the confirmation print extension point: carries the print's query parameters (the confirmation person
 * ids and the query results) and collects the extra values to write into each person's print row.
 */
public class AdjConfirmPrintEvent extends EventObject {

    private static final long serialVersionUID = 2461085395137206724L;

    /** Query parameters of the print: "adjConfirmPersonIds", "queryResultParam" and the caller's own keys. */
    private Map<String, Object> parameterMap;

    /** Extra row values: confirmation person id to (field key to text value). */
    private Map<Long, Map<String, String>> dataRowMap = new HashMap<>(16);

    /**
     * source is the object raising the event; EventObject throws IllegalArgumentException for a
     * null source.
     */
    public AdjConfirmPrintEvent(Object source) {
        super(source);
    }

    public Map<String, Object> getParameterMap() {
        return parameterMap;
    }

    public void setParameterMap(Map<String, Object> parameterMap) {
        this.parameterMap = parameterMap;
    }

    /**
     * The live map, not a copy, and empty at start, so plugins put their rows straight into it.
     * After setDataRowMap(null) this returns null.
     */
    public Map<Long, Map<String, String>> getDataRowMap() {
        return dataRowMap;
    }

    public void setDataRowMap(Map<Long, Map<String, String>> dataRowMap) {
        this.dataRowMap = dataRowMap;
    }
}
