// Stand-in for the host platform's BusinessDataServiceHelper: loads and saves whole records of the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.current().load(entity, pk);
    }

    /**
     * The selectFields argument is ignored in this stub, so the whole stored record comes back,
     * whereas the platform loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return Store.current().load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = Store.current().find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.current().load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return Store.current().load(entity, pk);
    }

    /**
     * Here selectFields is ignored too, and each record that passes the filters is returned with
     * all of its fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Store.current().find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = Store.current().find(entity, filters);
        kd.bos.host.Query.sort(found, orderBy);
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return java.util.Arrays.stream(pks).map(pk -> Store.current().load(type.getName(), pk))
                .filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : Store.current().find(entity, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, "", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = Store.current().load(entity, pk);
            if (o != null) {
                map.put(o.getPkValue(), o);
            }
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return Store.current().load(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }
}
