package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * One contrast row of a salary standard (a row of the entry contrastsumdata): the values chosen per
 * contrast property (property config id to the ids of its values) and the grade/rank range those
 * values map to. The values are also kept as an array in the order of the standard's contrast
 * properties (props), which is the form the constraint checks work on; saveChangeFromArr writes the
 * array back into the map. The range is stored as the serialized text of a GradeRankRangeDBEntity.
 */
public class ContrastRowDataEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rowIndex;

    private List<ContrastPropEntity> props;

    /**
     * Insertion order is kept: saveChangeFromArr fills the map in props order. The setter never
     * leaves it null.
     */
    private Map<Long, List<Long>> stdContrastData = new LinkedHashMap<>(16);

    /**
     * Built once, on first read, from the map and props. Later changes to the map or to props do
     * not reach it until it is set again.
     */
    private List<List<Long>> stdContrastArrValue;

    /**
     * Serialized GradeRankRangeDBEntity text. Null means the row has no range.
     */
    private String gradeRankRange;

    public ContrastRowDataEntity() {
    }

    /**
     * The text stored for a grade/rank range; null for no range.
     */
    public static String serializeGradeRank(GradeRankRangeDBEntity rangeDBEntity) {
        if (rangeDBEntity == null) {
            return null;
        }
        return JSON.toJSONString(rangeDBEntity);
    }

    /**
     * The grade/rank range stored as text; null for a blank text.
     */
    public static GradeRankRangeDBEntity deserializeGradeRank(String dbValue) {
        // Whitespace-only text counts as no range, the same as null.
        if (dbValue == null || dbValue.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(dbValue, GradeRankRangeDBEntity.class);
    }

    /**
     * Writes the value array (in props order) back into the property value map; a property whose
     * position holds null or nothing gets no entry.
     */
    public void saveChangeFromArr() {
        if (stdContrastArrValue == null || props == null) {
            return;
        }
        // A fresh map replaces the old one, so properties left empty in the array lose any entry
        // they had before.
        Map<Long, List<Long>> values = new LinkedHashMap<>(props.size());
        // Stops at the shorter list. With 3 props and 2 arrays the third property gets no entry;
        // arrays beyond the props are ignored.
        for (int i = 0; i < props.size() && i < stdContrastArrValue.size(); i++) {
            List<Long> ids = stdContrastArrValue.get(i);
            if (ids != null && !ids.isEmpty()) {
                // The ids are copied, so later edits to the array do not change the map.
                values.put(props.get(i).getPropConfigId(), new ArrayList<>(ids));
            }
        }
        this.stdContrastData = values;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public List<ContrastPropEntity> getProps() {
        return props;
    }

    public void setProps(List<ContrastPropEntity> props) {
        this.props = props;
    }

    public Map<Long, List<Long>> getStdContrastData() {
        return stdContrastData;
    }

    public void setStdContrastData(Map<Long, List<Long>> stdContrastData) {
        // Null becomes an empty map so getStdContrastArrValue can look up keys without a null
        // check.
        this.stdContrastData = stdContrastData == null ? new LinkedHashMap<>(16) : stdContrastData;
    }

    /**
     * Property config id to the ids of the values chosen in this row.
     */
    @JSONField(serialize = false, deserialize = false)
    public Map<Long, List<Long>> getStdPropValueMap() {
        return stdContrastData;
    }

    /**
     * The values in props order; when it was never set it is built from the map.
     */
    public List<List<Long>> getStdContrastArrValue() {
        // Without props there is no order to build from, so null comes back while nothing was set.
        if (stdContrastArrValue == null && props != null) {
            List<List<Long>> values = new ArrayList<>(props.size());
            for (ContrastPropEntity prop : props) {
                List<Long> ids = stdContrastData.get(prop.getPropConfigId());
                // A property with no values gets an empty list, so the array holds one position
                // per prop.
                values.add(ids == null ? new ArrayList<>(0) : new ArrayList<>(ids));
            }
            stdContrastArrValue = values;
        }
        return stdContrastArrValue;
    }

    public void setStdContrastArrValue(List<List<Long>> stdContrastArrValue) {
        this.stdContrastArrValue = stdContrastArrValue;
    }

    public String getGradeRankRange() {
        return gradeRankRange;
    }

    public void setGradeRankRange(String gradeRankRange) {
        this.gradeRankRange = gradeRankRange;
    }

    /**
     * Kept out of JSON so the range is written and read only as the gradeRankRange text.
     */
    @JSONField(serialize = false, deserialize = false)
    public GradeRankRangeDBEntity getGradeRankRangeDBEntity() {
        // Parsed anew on every call. Edits to the returned object are not stored until it is
        // passed to setGradeRankRangeDBEntity.
        return deserializeGradeRank(gradeRankRange);
    }

    @JSONField(serialize = false, deserialize = false)
    public void setGradeRankRangeDBEntity(GradeRankRangeDBEntity rangeDBEntity) {
        this.gradeRankRange = serializeGradeRank(rangeDBEntity);
    }

    /**
     * The grade/rank codes of the row's range; empty when the row has no range.
     */
    @JSONField(serialize = false, deserialize = false)
    public List<GradeRankValue> getRangeCode() {
        GradeRankRangeDBEntity rangeDBEntity = getGradeRankRangeDBEntity();
        if (rangeDBEntity == null || rangeDBEntity.getRuntimeRangeCodeArr() == null) {
            return Collections.emptyList();
        }
        return rangeDBEntity.getRuntimeRangeCodeArr();
    }
}
