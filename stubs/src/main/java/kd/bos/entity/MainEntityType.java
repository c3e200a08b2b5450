// Stand-in for the host platform's MainEntityType: the type of a form's main data entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity and every entry and sub-entry type, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collect(this, all);
        return all;
    }

    private static void collect(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType() instanceof EntityType) {
                all.put(p.getName(), (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType());
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), all);
            }
        }
    }

    /** Finds a field by key in the entity or any of its entries. */
    public IDataEntityProperty findProperty(String key) {
        for (EntityType t : getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(key);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyType();
    }

    /** Fields are found by name here, so after fields are added there is no index to rebuild and nothing to publish. */
    public void createPropIndexsNoCache() {
    }
}
