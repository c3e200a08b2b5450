// Stand-in for the host platform's LocaleTextProp: a multi-language text field; keeps a LocaleString.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class LocaleTextProp extends TextProp {
    public LocaleTextProp(String name) {
        super(name);
    }

    @Override
    public Object defaultValue() {
        return new LocaleString("");
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof LocaleString ? value : new LocaleString(value.toString());
    }
}
