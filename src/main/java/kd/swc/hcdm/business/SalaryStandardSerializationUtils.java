package kd.swc.hcdm.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON text of the objects the salary standard pages hand to each other (show parameters, page
 * cache, operation options). Map keys that are not text are kept (e.g. Long keys of a Map).
 */
public class SalaryStandardSerializationUtils {

    private SalaryStandardSerializationUtils() {
    }

    /**
     * The JSON text of an object; null gives null.
     */
    public static String toJsonString(Object obj) {
        if (obj == null) {
            return null;
        }
        // With circular reference detection off, an object met twice is written out in full each
        // time instead of as a "$ref" reference. An object that contains itself cannot be written
        // this way.
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * The object of a class read from JSON text; a blank text gives null.
     */
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        // Null, empty or whitespace-only text gives null without parsing.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }
}
