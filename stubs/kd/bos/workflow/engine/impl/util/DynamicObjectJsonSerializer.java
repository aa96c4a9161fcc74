// Platform stand-in: a data object to JSON text and back (see DynamicObjectSerializeUtil).
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;

import host.Metadata;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/** One object as a JSON object, read back as an object of a named entity. */
public class DynamicObjectJsonSerializer {
    public static String convertDynamicObjectToJson(DynamicObject obj) {
        return JSON.toJSONString(DynamicObjectSerializeUtil.toPlain(obj));
    }

    public static DynamicObject parseDynamicObjectJson(String json, String entityName) {
        return DynamicObjectSerializeUtil.fromPlain(JSON.parseObject(json), Metadata.type(entityName));
    }
}
