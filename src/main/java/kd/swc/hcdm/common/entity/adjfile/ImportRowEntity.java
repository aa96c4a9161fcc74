package kd.swc.hcdm.common.entity.adjfile;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One row of a batch import on its way to the store: the Excel rows it came from, its values as read (JSON), the
 * objects built from them per entity, the operation that saves it, and values to put on the object before saving.
 */
public class ImportRowEntity {

    /**
     * First and last Excel row of this bill. One bill may span several rows, for example rows 5 to
     * 7 when it spans three.
     */
    private final int startIndex;
    private final int endIndex;
    private final JSONObject data;
    private final Map<String, DynamicObject> entityDyobjs = new HashMap<>(4);
    private final Map<String, Object> storeMap = new HashMap<>(4);
    private String operation;

    public ImportRowEntity(int startIndex, int endIndex, JSONObject data) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.data = data;
    }

    /**
     * The first Excel row of the bill; import logs are kept under it.
     */
    public int getRowIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public DynamicObject getEntityDyobj(String entityId) {
        // Null when nothing was put for that entity.
        return entityDyobjs.get(entityId);
    }

    public void putEntityDyobj(String entityId, DynamicObject dynamicObject) {
        // Replaces any object put earlier for the same entity.
        entityDyobjs.put(entityId, dynamicObject);
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Values set on the built object just before it is saved, by property name.
     */
    public Map<String, Object> getStoreMap() {
        // Returns the map itself, not a copy, so changes made through it show in this row.
        return storeMap;
    }

    public void putStoreMap(String key, Object value) {
        storeMap.put(key, value);
    }
}
