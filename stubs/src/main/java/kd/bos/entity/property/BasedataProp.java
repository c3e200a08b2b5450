// Stand-in for the host platform's BasedataProp: a reference to a record of another entity; its id sits in "<name>_id".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The companion field that keeps the referenced id ("<name>_id"). */
    public IDataEntityProperty getRefIdProp() {
        return new LongProp(getName() + "_id");
    }

    public BasedataProp() {
    }

    /** The referenced type is read from the base entity's metadata, so nothing is kept. */
    public void setComplexType(DynamicObjectType complexType) {
    }

    /** The referenced id always sits in "<name>_id" here (DynamicObject), so the id field is not kept. */
    public void setRefIdProp(kd.bos.dataentity.metadata.IDataEntityProperty refIdProp) {
    }

    public void setRefIdPropName(String refIdPropName) {
    }
}
