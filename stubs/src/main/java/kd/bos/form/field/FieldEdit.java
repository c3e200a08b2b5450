// Stand-in for the host platform's FieldEdit: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        log("setMustInput " + key + " " + mustInput);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public String getFieldKey() {
        return key;
    }

    private String fieldKey;
    private kd.bos.entity.datamodel.IDataModel model;
    private String entryKey;

    /** Binds a control built at runtime to its field, model and entry. */
    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
        this.model = model;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
