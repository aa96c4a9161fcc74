// Platform stand-in: writes a data entity (or any bean) as JSON text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Serializes objects to JSON with fastjson. */
public class DataEntitySerializer {
    /**
     * The option is ignored here, unlike the platform's serializer.
     */
    public static String serializerToString(Object obj, DataEntitySerializerOption option) {
        return JSON.toJSONString(obj);
    }
}
