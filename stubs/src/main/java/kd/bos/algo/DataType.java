// Stand-in for the host platform's DataType: the value types of a data set's columns.
package kd.bos.algo;

public abstract class DataType {
    public static final DataType LongType = new DataType() {
        @Override
        public Object convertValue(Object value) {
            return value == null ? null : (Object) (value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim()));
        }
    };

    public abstract Object convertValue(Object value);
}
