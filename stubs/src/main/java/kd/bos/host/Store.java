// Stand-in for the host platform's database: one in-memory store per run, seeded from the scenario's "data".
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class Store {
    private static Store current = new Store();

    private Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final Deque<Map<String, Map<Object, DynamicObject>>> savepoints = new ArrayDeque<>();
    private long nextId = 1_000_000_000_000L;
    private final Map<String, Meta> modelEntities = new LinkedHashMap<>();

    public static Store current() {
        return current;
    }

    public static Store reset() {
        current = new Store();
        return current;
    }

    public long newId() {
        return nextId++;
    }

    /** The data entity built from this store's analysis model of that number (see Meta.ofModel); it lasts as long as this store. */
    public Meta modelEntity(String number) {
        return modelEntities.computeIfAbsent(number, n -> Meta.ofModel(this, n));
    }

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || "0".equals(id.toString()) || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    /** Keys compare as Long where they are numbers, so 5, 5L and "5" name one record. */
    public static Object normId(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) id);
        }
        return id;
    }

    private Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    // ---- seeding ----

    /** Seeds the entities of metadata files first, then the analysis models' data entities built from them. */
    public void seed(JSONObject data) {
        if (data == null) {
            return;
        }
        List<String> entities = new ArrayList<>(data.keySet());
        entities.sort(Comparator.comparing(e -> !Meta.hasFile(e)));
        for (String entity : entities) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject obj = new DynamicObject(type);
                fill(obj, (JSONObject) row);
                save(entity, obj);
            }
        }
    }

    /** Fills a row from JSON: basedata by id, multi-basedata by an array of ids, entries by arrays of rows. */
    public static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp) && v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    fill(row, (JSONObject) r);
                    rows.add(row);
                }
            } else if (p instanceof MulBasedataProp && v instanceof JSONArray) {
                obj.set(e.getKey(), ((JSONArray) v).toArray());
            } else if (v instanceof JSONObject && p == null) {
                obj.set(e.getKey(), v.toString());
            } else {
                obj.set(e.getKey(), v);
            }
        }
    }

    // ---- reading and writing ----

    public DynamicObject load(String entity, Object pk) {
        DynamicObject o = table(entity).get(normId(pk));
        return o == null ? null : copy(o);
    }

    /** A referenced record, for a basedata field; null when the store lacks it. */
    public DynamicObject loadRef(String entity, Object pk) {
        if (!Meta.exists(entity)) {
            return null;
        }
        return load(entity, pk);
    }

    /** Stored records of the entity that pass every filter, in store order (copies). */
    public List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            if (QFilter.matchAll(o, filters)) {
                found.add(copy(o));
            }
        }
        return found;
    }

    public List<DynamicObject> all(String entity) {
        return find(entity);
    }

    public Collection<String> entities() {
        return Collections.unmodifiableCollection(tables.keySet());
    }

    /** Saves a copy; a missing id (also of entry rows) gets a fresh one, written back to the object. */
    public Object save(String entity, DynamicObject obj) {
        assignIds(obj);
        table(entity).put(normId(obj.getPkValue()), copy(obj));
        return obj.getPkValue();
    }

    public boolean delete(String entity, Object pk) {
        return table(entity).remove(normId(pk)) != null;
    }

    /** Gives rows without an id a new one; new ids start past every id saved (the seeded ones too). */
    private void assignIds(DynamicObject obj) {
        if (obj.getDynamicObjectType().getProperty("id") != null && isEmptyId(obj.getPkValue())) {
            obj.set("id", newId());
        } else if (obj.getPkValue() instanceof Long) {
            nextId = Math.max(nextId, (Long) obj.getPkValue() + 1);
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy: entries are copied, basedata keeps its id and is loaded again when read. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        for (String name : src.valueNames()) {
            IDataEntityProperty p = src.getDynamicObjectType().getProperty(name);
            Object v = src.rawValue(name);
            if (p instanceof BasedataProp) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copyRows = p instanceof EntryProp ? ((EntryProp) p).newCollection(dst)
                        : new DynamicObjectCollection(rows.getDynamicObjectType(), dst);
                for (DynamicObject row : rows) {
                    DynamicObject r = copy(row);
                    copyRows.add(r);
                    r.set("seq", row.rawValue("seq"));
                }
                dst.set(name, copyRows);
            } else if (v instanceof LocaleString) {
                dst.set(name, LocaleString.fromMap((LocaleString) v));
            } else {
                dst.set(name, v);
            }
        }
        return dst;
    }

    // ---- transactions ----

    public void begin() {
        Map<String, Map<Object, DynamicObject>> snapshot = new LinkedHashMap<>();
        tables.forEach((k, v) -> snapshot.put(k, new LinkedHashMap<>(v)));
        savepoints.push(snapshot);
    }

    public void end(boolean rollback) {
        Map<String, Map<Object, DynamicObject>> snapshot = savepoints.pop();
        if (rollback) {
            tables = snapshot;
        }
    }

    // ---- paths ----

    /** Every value a dotted path reaches from a row, through references, entries and multi-basedata rows. */
    public static List<Object> path(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.split("\\."), 0, out);
        return out;
    }

    private static void walk(Object at, String[] segs, int i, List<Object> out) {
        if (at == null) {
            if (i == segs.length) {
                out.add(null);
            }
            return;
        }
        if (i == segs.length) {
            if (at instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) at) {
                    out.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid_id") : row);
                }
            } else {
                out.add(at);
            }
            return;
        }
        if (at instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) at) {
                if (row.containsProperty("fbasedataid") && !row.containsProperty(segs[i])) {
                    walk(row.getDynamicObject("fbasedataid"), segs, i, out);
                } else {
                    walk(row, segs, i, out);
                }
            }
            return;
        }
        if (!(at instanceof DynamicObject)) {
            return;
        }
        walk(((DynamicObject) at).get(segs[i]), segs, i + 1, out);
    }

    /** A deep copy whose rows take the given type's row types (a form's runtime type with added fields). */
    public static DynamicObject copyAs(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        DynamicObject copy = copy(src);
        for (String name : copy.valueNames()) {
            Object v = copy.rawValue(name);
            IDataEntityProperty p = type.getProperty(name);
            if (v instanceof DynamicObjectCollection && p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = ((EntryProp) p).newCollection(dst);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = copyAs(row, ((EntryProp) p).getDynamicCollectionItemPropertyType());
                    rows.add(r);
                    r.set("seq", row.rawValue("seq"));
                }
                v = rows;
            }
            dst.set(name, v);
        }
        return dst;
    }
}
