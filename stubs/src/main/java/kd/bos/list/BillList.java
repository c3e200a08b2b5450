// Stand-in for the host platform's BillList: the grid of a list form; it shows the rows that pass the filter panel's values.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public FilterParameter generalFilterParameter() {
        return new FilterParameter(((ListView) view).filterQFilters());
    }
}
