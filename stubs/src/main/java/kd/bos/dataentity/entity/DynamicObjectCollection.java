// Stand-in for the host platform's DynamicObjectCollection: the rows of an entry or a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;
    private transient DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = (DynamicObject) parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public void setParent(Object parent) {
        this.parent = (DynamicObject) parent;
    }

    /** A new row with a fresh id and the next seq, added at the end. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        prepare(row, size());
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        prepare(row, index);
        super.add(index, row);
        renumber();
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        renumber();
        return row;
    }

    private void prepare(DynamicObject row, int index) {
        if (itemType != null && itemType.getProperty("seq") != null) {
            row.set("seq", index + 1);
        }
        if (itemType != null && itemType.getProperty("id") != null && Store.isEmptyId(row.getPkValue()) && parent != null) {
            row.set("id", Store.current().newId());
        }
    }

    private void renumber() {
        if (itemType != null && itemType.getProperty("seq") != null) {
            for (int i = 0; i < size(); i++) {
                get(i).set("seq", i + 1);
            }
        }
    }
}
