// Stand-in for the host platform's query engine: flat rows of the selected fields ("a.b", "a.b as c"), one per entry row where a field goes into an entry.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class Query {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            f = f.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+");
            fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        String entry = null;
        for (String[] f : fields) {
            String first = f[0].split("\\.")[0];
            IDataEntityProperty p = main.getProperty(first);
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                entry = first;
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            rowType.addProperty(new DynamicProperty(f[1]));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        // Rows come from the records that the current in-memory Store holds for the entity, not
        // from a database as on the platform, so the query sees only records seeded or saved in
        // this run.
        List<DynamicObject> records = Store.current().find(entity);
        sort(records, orderBy);
        for (DynamicObject o : records) {
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null) {
                views.add(o);
            } else {
                for (DynamicObject r : o.getDynamicObjectCollection(entry)) {
                    DynamicObject view = Store.copy(o);
                    DynamicObjectCollection only = view.getDynamicObjectCollection(entry);
                    only.clear();
                    only.add(Store.copy(r));
                    views.add(view);
                }
            }
            for (DynamicObject v : views) {
                if (!QFilter.matchAll(v, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] f : fields) {
                    List<Object> vals = Store.path(v, f[0]);
                    Object val = vals.isEmpty() ? null : vals.get(0);
                    row.set(f[1], val instanceof DynamicObject ? ((DynamicObject) val).getPkValue() : val);
                }
                out.add(row);
            }
        }
        sort(out, orderBy);
        while (top >= 0 && out.size() > top) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    /** Sorts rows by "a desc, b" on their own field names. */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<DynamicObject> c = (a, b) -> compareValues(a.get(p[0]), b.get(p[0]));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
