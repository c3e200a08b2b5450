// Stand-in for the host platform's TextProp: a text field; a new row holds "".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    public TextProp() {
    }

    public TextProp(String name) {
        super(name);
    }

    @Override
    public Object defaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof String ? value : value.toString();
    }
}
