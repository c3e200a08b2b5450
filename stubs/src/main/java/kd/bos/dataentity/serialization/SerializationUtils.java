// Stand-in for the host platform's SerializationUtils: objects to JSON text and back; a data entity is written as its fields (references as ids).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Runner;

public class SerializationUtils {
    private static final ValueFilter ENTITIES = (object, name, value) ->
            value instanceof DynamicObject || value instanceof DynamicObjectCollection ? Runner.plain(value) : value;

    public static String toJsonString(Object value) {
        return JSON.toJSONString(ENTITIES.process(null, null, value), new SerializeFilter[]{ENTITIES});
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }
}
