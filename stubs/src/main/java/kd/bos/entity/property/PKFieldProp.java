// Stand-in for the host platform's PKFieldProp: the primary key "id".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PKFieldProp extends DynamicProperty {
    public PKFieldProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    public PKFieldProp() {
    }
}
