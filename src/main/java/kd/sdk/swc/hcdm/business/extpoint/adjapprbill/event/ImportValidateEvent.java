package kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;

/**
 * Event of the bill entry import's validation hook: hands the parsed Excel rows of one batch, with the base data and
 * grade/rank values already resolved for them, to the extension plugins, and collects their error messages per
 * Excel row.
 */
public class ImportValidateEvent extends EventObject {

    private static final long serialVersionUID = -3148302742536810569L;

    /** Attribution type of the bill's adjustment reason (fixed salary or adjustment). */
    private String adjAttributionType;

    /** Column key to Excel column index. */
    private Map<String, Integer> colIdMap;

    /** The batch's rows: column index to cell text. */
    private List<Map<Integer, String>> dataRows;

    /** Base data column key to (display value to matching records). */
    private Map<String, Map<String, List<DynamicObject>>> baseDataMap;

    /** Excel row number to the grade/rank values resolved for it. */
    private Map<Integer, Map<String, Object>> gradeRankMap;

    /** Standard table match results: file id to (standard item id to result); null while validating. */
    private Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResult;

    /** Errors found by the plugins: Excel row number to messages; plugins add to this map. */
    private Map<Integer, List<String>> errorMsg = new HashMap<>(16);

    /**
     * EventObject throws IllegalArgumentException for a null source.
     */
    public ImportValidateEvent(Object source) {
        super(source);
    }

    public String getAdjAttributionType() {
        return adjAttributionType;
    }

    public void setAdjAttributionType(String adjAttributionType) {
        this.adjAttributionType = adjAttributionType;
    }

    public Map<String, Integer> getColIdMap() {
        return colIdMap;
    }

    public void setColIdMap(Map<String, Integer> colIdMap) {
        this.colIdMap = colIdMap;
    }

    /**
     * Cells are read by the index from getColIdMap. For example, colIdMap "x" -> 3 gives
     * row.get(3).
     */
    public List<Map<Integer, String>> getDataRows() {
        return dataRows;
    }

    public void setDataRows(List<Map<Integer, String>> dataRows) {
        this.dataRows = dataRows;
    }

    /**
     * One display value can map to more than one record, which is why each value holds a list.
     */
    public Map<String, Map<String, List<DynamicObject>>> getBaseDataMap() {
        return baseDataMap;
    }

    public void setBaseDataMap(Map<String, Map<String, List<DynamicObject>>> baseDataMap) {
        this.baseDataMap = baseDataMap;
    }

    /**
     * Keyed by Excel row number, the same key errorMsg uses, so a plugin can report against the
     * row it checked.
     */
    public Map<Integer, Map<String, Object>> getGradeRankMap() {
        return gradeRankMap;
    }

    public void setGradeRankMap(Map<Integer, Map<String, Object>> gradeRankMap) {
        this.gradeRankMap = gradeRankMap;
    }

    /**
     * Plugins reading this during validation must handle null.
     */
    public Map<Long, Map<Long, SalaryStdMatchResultNew>> getMatchResult() {
        return matchResult;
    }

    public void setMatchResult(Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResult) {
        this.matchResult = matchResult;
    }

    /**
     * There is no setter and the field is assigned only at creation, so all plugins add to the
     * same map. Append to an existing row's list rather than putting a new one, or earlier
     * messages for that row are lost.
     */
    public Map<Integer, List<String>> getErrorMsg() {
        return errorMsg;
    }
}
