// Stand-in for the host platform's ListView: the list of an entity, run by its list plugins, with the rows the user selected.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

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
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject record = Store.current().load(meta.getNumber(), pk);
            if (record != null && record.containsProperty("number")) {
                row.setName(record.getString("name"));
                row.setNumber(record.getString("number"));
            }
            selectedRows.add(row);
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

    private ControlFilters controlFilters;
    private List<FilterColumn> filterColumns;

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** Opens the list, then sets up its filter panel, where it has one, and shows the rows that pass it. */
    @Override
    public void open() {
        super.open();
        if (!closed && !meta.getFilterColumns().isEmpty()) {
            initFilter();
            showRows("rows");
        }
    }

    /** The plugins fill the panel's columns; a column whose value is blank or not among its items takes its default. */
    private void initFilter() {
        if (filterColumns == null) {
            filterColumns = new ArrayList<>();
            for (String name : meta.getFilterColumns()) {
                filterColumns.add(new FilterColumn(name));
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(filterColumns);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(args);
        }
        ControlFilters filters = controlFilters == null ? new ControlFilters() : controlFilters;
        for (FilterColumn c : filterColumns) {
            List<Object> values = filters.getFilter(c.getFilterField());
            boolean offered = !values.isEmpty() && (c.getComboItems().isEmpty()
                    || c.getComboItems().stream().anyMatch(item -> String.valueOf(values.get(0)).equals(item.getValue())));
            if (!offered && c.getDefaultValue() != null) {
                filters.setFilter(c.getFilterField(), new ArrayList<>(List.of(c.getDefaultValue())));
            }
            log("filter " + c);
        }
        controlFilters = filters;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    /** The user sets filter values (by filter field) and searches: plugins see (and may change) the first one changed, then the panel is set up again. */
    public void search(Map<String, List<Object>> changed) {
        Map<String, List<Object>> values = new LinkedHashMap<>();
        controlFilters.getFilters().forEach((k, v) -> values.put(k, new ArrayList<>(v)));
        Map<String, List<Object>> current = null;
        for (Map.Entry<String, List<Object>> e : changed.entrySet()) {
            values.put(e.getKey(), new ArrayList<>(e.getValue()));
            if (current == null) {
                current = new LinkedHashMap<>();
                current.put("FieldName", new ArrayList<>(List.of(e.getKey())));
                current.put("Value", new ArrayList<>(e.getValue()));
            }
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(current);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerSearchClick(args);
        }
        if (current != null) {
            values.put(current.get("FieldName").get(0).toString(), current.get("Value"));
        }
        controlFilters = new ControlFilters();
        values.forEach(controlFilters::setFilter);
        initFilter();
        showRows("search");
    }

    /** The list's filters: one per filter field with a value ("=" one value, "in" several). */
    public List<QFilter> filterQFilters() {
        List<QFilter> filters = new ArrayList<>();
        if (controlFilters != null) {
            controlFilters.getFilters().forEach((field, values) -> {
                List<Object> set = values.stream().filter(v -> v != null && !v.toString().trim().isEmpty()).collect(Collectors.toList());
                if (!set.isEmpty()) {
                    filters.add(set.size() == 1 ? new QFilter(field, QCP.equals, set.get(0)) : new QFilter(field, QCP.in, set));
                }
            });
        }
        return filters;
    }

    public void showRows(String what) {
        log(what + " " + passing(meta.getNumber(), filterQFilters()));
    }

    /** A lookup opened from a filter column ("x.name" or "x.id" looks up the entity of the list's field x). */
    public void userFilterF7(String fieldName) {
        String entity = ((BasedataProp) meta.getType().getProperty(fieldName.split("\\.")[0])).getBaseEntityId();
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerBeforeF7Select(e);
        }
        if (e.isCancel()) {
            log("filterF7 " + fieldName + ": cancelled");
            return;
        }
        log("filterF7 " + fieldName + ": " + entity + " " + passing(entity, e.getQfilters()));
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
