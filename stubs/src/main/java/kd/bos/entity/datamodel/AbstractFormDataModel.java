// Stand-in for the host platform's AbstractFormDataModel: keeps the data entity; a user change fires propertyChanged, unless inside beginInit/endInit.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LocaleTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    protected MainEntityType type;
    protected DynamicObject dataEntity;
    protected final Map<String, Integer> currentRows = new HashMap<>();
    protected final List<IDataModelChangeListener> listeners = new ArrayList<>();
    protected int initDepth;
    protected boolean fireEvents;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
    }

    public void setDataEntityType(MainEntityType type) {
        this.type = type;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** From now on a changed value fires propertyChanged (after the form is bound). */
    public void setFireEvents(boolean fire) {
        this.fireEvents = fire;
    }

    /** A new data entity; its bill status field, where it has one, starts at "A" (saved, not yet submitted). */
    public void createNewData() {
        dataEntity = (DynamicObject) type.createInstance();
        String status = Operations.statusField(dataEntity);
        if (status != null) {
            dataEntity.set(status, "A");
        }
    }

    public void load(Object pk) {
        DynamicObject stored = Store.current().load(type.getName(), pk);
        if (stored == null) {
            throw new IllegalArgumentException("no record " + pk + " of " + type.getName());
        }
        dataEntity = Store.copyAs(stored, type);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored here, so this gives the same entity, entry rows included, as
     * getDataEntity(); on the platform, only a true argument asks for the entry rows as well.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entry key a field sits in ("" for the head), or null when no such field. */
    protected String entryOf(String key) {
        String entry = parentEntryOf(key);
        // a basedata field's id ("x_id") sits where the field sits
        return entry == null && key.endsWith("_id") ? entryOf(key.substring(0, key.length() - 3)) : entry;
    }

    /** The key of the entry that holds an entry (the head's "" for a first-level entry). */
    protected String parentEntryOf(String entryKey) {
        return type.getProperty(entryKey) != null ? "" : entryHolding(entryKey);
    }

    /** The entry (or sub-entry) whose rows hold a field or an entry, or null when none does. */
    public String entryHolding(String key) {
        for (Map.Entry<String, kd.bos.entity.EntityType> e : type.getAllEntities().entrySet()) {
            if (!e.getKey().equals(type.getName()) && e.getValue().getProperty(key) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    protected DynamicObject rowOf(String entryKey, int row) {
        if (entryKey == null || entryKey.isEmpty()) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row < 0 || row >= rows.size()) {
            return null;
        }
        return rows.get(row);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObject row = rowOf(entry, entry.isEmpty() ? 0 : getEntryCurrentRowIndex(entry));
        return row == null ? null : row.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        DynamicObject r = rowOf(entry, row);
        return r == null ? null : r.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null || entry.isEmpty() ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject r = entry == null ? dataEntity : rowOf(entry, row);
        if (r == null) {
            return;
        }
        IDataEntityProperty p = r.getDynamicObjectType().getProperty(key);
        Object old = r.get(key);
        if (p instanceof BasedataProp && !(p instanceof MulBasedataProp) && value != null && !(value instanceof DynamicObject)) {
            value = Store.isEmptyId(value) ? null : Store.current().loadRef(((BasedataProp) p).getBaseEntityId(), value);
        }
        r.set(key, value);
        if (fireEvents && initDepth == 0 && p != null && !sameValue(old, r.get(key))) {
            ChangeData change = new ChangeData(row, changeValue(p, old), changeValue(p, r.get(key)));
            change.setParentRowIndex(parentRowIndex(entry));
            PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[]{change});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(args);
            }
        }
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return false;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntryOf(entryKey);
        if (parent == null || parent.isEmpty()) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = rowOf(parent, getEntryCurrentRowIndex(parent));
        if (parentRow == null) {
            DynamicObjectType itemType = ((EntryProp) type.getAllEntities().get(parent).getProperty(entryKey)).getDynamicCollectionItemPropertyType();
            return new DynamicObjectCollection(itemType, null);
        }
        return parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return rowOf(entryKey, row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        int index = addEntryRow(entryKey);
        fireAddRow(entryKey, new int[]{index});
        return index;
    }

    private int addEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        if (Store.isEmptyId(row.getPkValue()) && row.containsProperty("id")) {
            row.set("id", Store.current().newId());
        }
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = addEntryRow(entryKey);
        }
        fireAddRow(entryKey, rows);
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        int current = getEntryCurrentRowIndex(entryKey);
        if (current >= entry.size()) {
            currentRows.put(entryKey, entry.size() - 1);
        }
        if (fireEvents) {
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(entryProp(entryKey), rows);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterDeleteRow(args);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        if (fireEvents) {
            AfterDeleteEntryEventArgs args = new AfterDeleteEntryEventArgs(entryProp(entryKey));
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterDeleteEntry(args);
            }
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    /** The stand-in asks nothing when a form closes, so whether its data changed is not kept. */
    @Override
    public void setDataChanged(boolean changed) {
    }

    /** The row of the holding entry that a sub-entry's rows belong to now (-1 for the head and first-level entries). */
    protected int parentRowIndex(String entryKey) {
        String parent = entryKey == null || entryKey.isEmpty() ? null : parentEntryOf(entryKey);
        return parent == null || parent.isEmpty() ? -1 : getEntryCurrentRowIndex(parent);
    }

    protected EntryProp entryProp(String entryKey) {
        return (EntryProp) type.findProperty(entryKey);
    }

    private void fireAddRow(String entryKey, int[] rows) {
        if (!fireEvents) {
            return;
        }
        RowDataEntity[] added = new RowDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            added[i] = new RowDataEntity(rows[i], parentRowIndex(entryKey));
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.afterAddRow(args);
        }
    }

    /** Runs an action with the holding entry's current row set to parentRow, as a call naming that row does. */
    private <T> T atParentRow(String entryKey, int parentRow, java.util.function.Supplier<T> action) {
        String parent = parentEntryOf(entryKey);
        if (parent == null || parent.isEmpty()) {
            return action.get();
        }
        Integer old = currentRows.get(parent);
        currentRows.put(parent, parentRow);
        try {
            return action.get();
        } finally {
            if (old == null) {
                currentRows.remove(parent);
            } else {
                currentRows.put(parent, old);
            }
        }
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        atParentRow(entryOf(key), parentRow, () -> {
            setValue(key, value, row);
            return null;
        });
    }

    @Override
    public void setValue(IDataEntityProperty property, DynamicObject rowEntity, Object value) {
        rowEntity.set(property.getName(), value);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow) {
        return atParentRow(entryKey, parentRow, () -> rowOf(entryKey, row));
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        return getEntryEntity(entryKey).subList(start, end).toArray(new DynamicObject[0]);
    }

    /** New rows at the end of the entry, one per row of the setter, each field set from it. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = batchCreateNewEntryRow(entryKey, values.getCount());
        for (int i = 0; i < rows.length; i++) {
            for (String field : values.getFields()) {
                setValue(field, values.get(field, i), rows[i]);
            }
        }
        return rows;
    }

    /** A changed value as the change event carries it: a multi-language text as its rows by language. */
    protected static Object changeValue(IDataEntityProperty p, Object value) {
        return p instanceof LocaleTextProp ? LocaleDynamicObjectCollection.of(p.getName(), (LocaleString) value) : value;
    }
}
