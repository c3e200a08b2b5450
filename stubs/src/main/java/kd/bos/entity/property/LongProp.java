// Stand-in for the host platform's LongProp: a whole-number field; a new row holds 0L.
package kd.bos.entity.property;

public class LongProp extends PKFieldProp {
    public LongProp(String name) {
        super(name);
    }

    @Override
    public Object defaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof Long ? value : (value instanceof Number ? (Long) ((Number) value).longValue() : Long.valueOf(value.toString()));
    }

    public LongProp() {
    }
}
