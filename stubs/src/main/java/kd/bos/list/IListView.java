// Stand-in for the host platform's IListView: a list form, with its selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    String getBillFormId();

    void refresh();

    /** The filter panel's values; null until the panel is first set up. */
    ControlFilters getControlFilters();
}
