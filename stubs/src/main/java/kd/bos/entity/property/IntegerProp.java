// Stand-in for the host platform's IntegerProp: a whole-number field; a new row holds 0.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    public IntegerProp(String name) {
        super(name);
    }

    @Override
    public Object defaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof Integer ? value : (value instanceof Number ? (Integer) ((Number) value).intValue() : Integer.valueOf(value.toString()));
    }
}
