// Stand-in for the host platform's ListShowParameter: what a list (or a lookup's list) is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    private Object[] selectedRows;

    // How the list looks (title, quick filter, used marks, single or multiple pick) and the org and rights it is
    // shown under are the client's business: the stand-in shows no list, so these options are not kept.
    public void setMultiSelect(boolean multiSelect) {
    }

    public void setUseOrgId(Long useOrgId) {
    }

    public void setHasRight(boolean hasRight) {
    }

    public void setShowUsed(boolean showUsed) {
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public void setIsolationOrg(boolean isolationOrg) {
    }

    /** The rows shown as already picked when the list opens. */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    // Filter panels and filtering on a click are the client's business too.
    public void setShowFilter(boolean showFilter) {
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
    }
}
