// Stand-in for the host platform's DynamicObject: a data row; a basedata field "x" keeps its id in "x_id".
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            Object d = ((DynamicProperty) p).defaultValue();
            if (d != null) {
                values.put(p.getName(), d);
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    /**
     * The key is read from the "id" value only; the platform reads it through the entity type's
     * primary key property.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && !values.containsKey(name) && name.indexOf('.') > 0) {
            List<Object> found = Store.path(this, name);
            return found.isEmpty() ? null : found.get(0);
        }
        if (p instanceof BasedataProp && !(p instanceof MulBasedataProp)) {
            Object v = values.get(name);
            if (v == null) {
                Object id = values.get(name + "_id");
                if (!Store.isEmptyId(id)) {
                    v = Store.current().loadRef(((BasedataProp) p).getBaseEntityId(), id);
                    values.put(name, v);
                }
            }
            return v;
        }
        if (p instanceof EntryProp && values.get(name) == null) {
            DynamicObjectCollection rows = ((EntryProp) p).newCollection(this);
            values.put(name, rows);
            return rows;
        }
        if (p == null && name.endsWith("_id") && !values.containsKey(name)) {
            IDataEntityProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base instanceof BasedataProp) {
                return 0L;
            }
        }
        return values.get(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof MulBasedataProp) {
            values.put(name, ((MulBasedataProp) p).toCollection(this, value));
        } else if (p instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                values.put(name, value);
                values.put(name + "_id", ((DynamicObject) value).getPkValue());
            } else {
                values.remove(name);
                values.put(name + "_id", Store.isEmptyId(value) ? 0L : Store.normId(value));
            }
        } else if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            values.remove(name.substring(0, name.length() - 3));
            values.put(name, value);
        } else if (p instanceof EntryProp && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            rows.setParent(this);
            values.put(name, rows);
        } else {
            values.put(name, p instanceof DynamicProperty ? ((DynamicProperty) p).convert(value) : value);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The names this row holds a value under, in the order they were set. */
    public List<String> valueNames() {
        return new ArrayList<>(values.keySet());
    }

    /** The raw value, with no basedata loading. */
    public Object rawValue(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
