// Stand-in for the host platform's MulBasedataProp: several references, rows of "fbasedataid" and "fbasedataid_id".
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, null);
        this.baseEntityId = baseEntityId;
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.addProperty(new PKFieldProp("pkid"));
        rowType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        this.itemType = rowType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public DynamicObjectCollection newCollection(DynamicObject parent) {
        return new MulBasedataDynamicObjectCollection(itemType, parent);
    }

    /** Rows for a value given as ids (array or collection), records, or a collection of rows. */
    public DynamicObjectCollection toCollection(DynamicObject parent, Object value) {
        DynamicObjectCollection rows = newCollection(parent);
        if (value == null) {
            return rows;
        }
        Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : java.util.Collections.singletonList(value);
        for (Object item : items) {
            DynamicObject row = new DynamicObject(itemType);
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == itemType) {
                row.set("fbasedataid_id", ((DynamicObject) item).get("fbasedataid_id"));
            } else if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                row.set("fbasedataid", ((DynamicObject) item).get("fbasedataid"));
            } else {
                row.set("fbasedataid", item);
            }
            rows.add(row);
        }
        return rows;
    }
}
