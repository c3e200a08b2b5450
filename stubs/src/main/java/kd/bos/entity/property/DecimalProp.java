// Stand-in for the host platform's DecimalProp: a number field; a new row holds 0.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    public DecimalProp(String name) {
        super(name);
    }

    @Override
    public Object defaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof BigDecimal ? value : new BigDecimal(value.toString());
    }
}
