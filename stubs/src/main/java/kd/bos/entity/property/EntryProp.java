// Stand-in for the host platform's EntryProp: an entry (a collection of rows with "id" and "seq").
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    protected DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public DynamicObjectCollection newCollection(DynamicObject parent) {
        return new DynamicObjectCollection(itemType, parent);
    }

    @Override
    public DynamicProperty copyProperty() {
        EntryProp p = (EntryProp) super.copyProperty();
        p.itemType = itemType.copyType();
        return p;
    }
}
