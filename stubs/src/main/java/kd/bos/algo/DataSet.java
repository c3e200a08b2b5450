// Stand-in for the host platform's DataSet: a cursor over query rows.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements AutoCloseable, Iterable<Row>, Iterator<Row> {
    private final List<DynamicObject> rows;
    private int at;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return at < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(at++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * close does nothing here because the rows are an in-memory list, whereas the platform's
     * DataSet releases its query resources on close.
     */
    @Override
    public void close() {
    }
}
