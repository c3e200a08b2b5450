// Stand-in for the host platform's ListView: the list of an entity, run by its list plugins, with the rows the user selected.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Meta;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(Meta meta, ListShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
        if (parameter.getBillFormId() == null) {
            parameter.setBillFormId(meta.getNumber());
        }
    }

    @Override
    protected List<String> pluginClasses() {
        return new ArrayList<>(meta.getPlugins(true));
    }

    @Override
    protected String logName() {
        return meta.getNumber() + " list";
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The user selects rows by primary key. */
    public void select(List<Object> pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    @Override
    public String getBillFormId() {
        return meta.getNumber();
    }

    @Override
    public void refresh() {
        log("refresh");
    }

    /** A lookup list returns the rows the user selected; none selected returns nothing, as a cancel does. */
    @Override
    public void close() {
        if (returnData == null && ((ListShowParameter) parameter).isLookUp() && !selectedRows.isEmpty()) {
            returnData = selectedRows;
        }
        super.close();
    }
}
