// Platform stand-in: data objects to JSON text and back: base data as ids, entries as arrays of rows.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/** Serializes objects of a type to a JSON array and reads them back as objects of that type. */
public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objects, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object obj : objects) {
            array.add(toPlain((DynamicObject) obj));
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(json);
        Object[] objects = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            objects[i] = fromPlain(array.getJSONObject(i), type);
        }
        return objects;
    }

    /** An object's values as a map: base data as ids (lists of ids when multi-select), entries as lists of rows. */
    public static Map<String, Object> toPlain(DynamicObject obj) {
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object value = e.getValue();
            IDataEntityProperty prop = obj.getDataEntityType().getProperty(e.getKey());
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(prop instanceof BasedataProp ? idOfRow(row) : toPlain(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = ((Date) value).getTime();
            }
            plain.put(e.getKey(), value);
        }
        return plain;
    }

    private static Object idOfRow(DynamicObject row) {
        Object id = row.get("fbasedataid_id");
        return id != null ? id : row.get("fbasedataid") instanceof DynamicObject ? ((DynamicObject) row.get("fbasedataid")).getPkValue() : null;
    }

    /** An object of the type from a map made by toPlain: values typed by their fields, base data loaded from the store. */
    public static DynamicObject fromPlain(JSONObject plain, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : plain.entrySet()) {
            IDataEntityProperty prop = type.getProperty(e.getKey());
            Object value = e.getValue();
            if (prop instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, obj);
                for (Object row : (JSONArray) value) {
                    rows.add(fromPlain((JSONObject) row, rowType));
                }
                obj.set(e.getKey(), rows);
            } else if (prop != null) {
                obj.set(e.getKey(), AbstractFormDataModel.convert(prop, value instanceof JSONArray ? ((JSONArray) value).toArray() : value, obj));
            } else {
                obj.set(e.getKey(), value);
            }
        }
        return obj;
    }
}
