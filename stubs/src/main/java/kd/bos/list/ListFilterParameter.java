// Stand-in for the host platform's ListFilterParameter: the filters of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The filter and every filter of the list. */
    public List<QFilter> all() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(0, filter);
        }
        return all;
    }

    public ListFilterParameter() {
    }

    /** A list here shows its rows in store order, so the order is not kept. */
    public ListFilterParameter(List<QFilter> filters, String orderBy) {
        qFilters.addAll(filters);
    }
}
