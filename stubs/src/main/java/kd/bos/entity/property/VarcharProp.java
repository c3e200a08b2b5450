// Stand-in for the host platform's VarcharProp: a string key field (the id of a string-keyed reference).
package kd.bos.entity.property;

public class VarcharProp extends PKFieldProp {
    public VarcharProp() {
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof String ? value : value.toString();
    }
}
